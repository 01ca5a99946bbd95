/*
 * The processing state of a media item. Its string form is lowercase.
 */
package swipe.android.titanHst.model;

public enum TitanMediaStatus {
    READY, PROCESSING, FAILED;

    public String toString() {
        return name().toLowerCase();
    }

    /**
     * Matches only the exact uppercase names; any other string gives FAILED.
     */
    public static TitanMediaStatus fromValue(String value) {
        switch (value) {
            case "READY":
                return READY;
            case "PROCESSING":
                return PROCESSING;
            case "FAILED":
            default:
                return FAILED;
        }
    }
}
