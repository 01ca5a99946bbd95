/*
 * Defines the three request states and converts in both directions: toString gives each state its
 * on-screen label, and fromValue maps a lowercase status string to a state.
 */
package swipe.android.titanHst.model.tmed;

public enum MedicalRequestStatusType {
    WAITING, TREATING, DISCHARGED;

    @Override
    public String toString() {
        switch (this) {
            case WAITING:
                return "Waiting Room";
            case TREATING:
                return "Treating";
            case DISCHARGED:
            default:
                return "Discharged";
        }
    }

    public static MedicalRequestStatusType fromValue(String value) {
        switch (value) {
            case "waiting":
                return WAITING;
            case "treating":
                return TREATING;
            // Any other string, including "Waiting" in a different case, becomes DISCHARGED; a
            // null value throws NullPointerException from the string switch.
            default:
                return DISCHARGED;
        }
    }
}
