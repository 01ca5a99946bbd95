/*
 * Holds one text answer option of a poll. The one-argument constructor leaves id null, for choices
 * that have not been numbered yet.
 */
package swipe.android.titanHst.model.polling;

import java.io.Serializable;

public class TitanPollChoice  implements Serializable{

    public enum OptionType {
        TEXT
    }
    public String id;
    public OptionType type;
    public String value;

    public TitanPollChoice(String value) {
        this.value = value;
        this.type = OptionType.TEXT;
    }

    public TitanPollChoice(String id, String value) {
        this.id = id;
        this.value = value;
        this.type = OptionType.TEXT;
    }
}
