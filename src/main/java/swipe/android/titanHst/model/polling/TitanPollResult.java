/*
 * Pairs one poll choice with the number of responses it received, as a plain mutable holder.
 */
package swipe.android.titanHst.model.polling;

public class TitanPollResult {
    public TitanPollChoice choice;
    public int numberOfResponses;

    public TitanPollResult(TitanPollChoice choice, int numberOfResponses) {
        this.choice = choice;
        this.numberOfResponses = numberOfResponses;
    }
}
