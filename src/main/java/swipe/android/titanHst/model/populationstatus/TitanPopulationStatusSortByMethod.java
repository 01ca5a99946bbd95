/*
 * Maps each sort choice to a field name through orderBy and a direction through orderType.
 */
package swipe.android.titanHst.model.populationstatus;

import java.io.Serializable;

public enum TitanPopulationStatusSortByMethod implements Serializable {

    FIRST_NAME, LAST_NAME, MOST_RECENT, OLDEST;

    public String orderBy() {
        switch (this) {
            case FIRST_NAME:
                return "firstName";
            case LAST_NAME:
                return "lastName";
            // OLDEST and MOST_RECENT both sort on timestamp and differ only in direction, asc
            // versus desc.
            case OLDEST:
            case MOST_RECENT:
                return "timestamp";
            // None of the four constants reaches the default branch, so the trailing empty string
            // is not returned for them.
            default:
                break;
        }
        return "";
    }

    public String orderType() {
        switch (this) {
            case FIRST_NAME:
                return "asc";
            case LAST_NAME:
                return "asc";
            case OLDEST:
                return "asc";
            case MOST_RECENT:
                return "desc";
            default:
                break;
        }
        return "";
    }
}
