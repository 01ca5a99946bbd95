/*
 * Pairs a status with its response count, storing a null count as zero.
 */
package swipe.android.titanHst.model.populationstatus;

public class TitanPopulationStatusResult {
    public TitanPopulationStatus status;
    public int numberOfResponses;

    public TitanPopulationStatusResult(TitanPopulationStatus status, Integer numberOfResponses) {
        this.status = status;
        this.numberOfResponses = numberOfResponses == null ? 0 : numberOfResponses;
    }
}
