/*
 * Maps group type strings to constants ignoring case, with UNKNOWN for anything else.
 */
package swipe.android.titanHst.model.usergroups;

public enum TitanUserGroupType {
    FAMILY, CARPOOL, UNKNOWN;

    public static TitanUserGroupType fromString(String value) {
        // Null returns UNKNOWN before toLowerCase could throw.
        if (value == null) {
            return UNKNOWN;
        }
        switch (value.toLowerCase()) {
            case "family":
                return FAMILY;
            case "carpool":
                return CARPOOL;
            default:
                return UNKNOWN;
        }
    }
}
