package swipe.android.titanHst.model;

public enum TitanScheduledBroadcastRepeatInterval {
    /***
     * Broadcast does not recur
     */
    NEVER,

    /***
     * Broadcast repeats each day
     */
    DAILY,

    /***
     * Broadcast repeats each week
     */
    WEEKLY,

    /***
     * Broadcast repeats each month on the same day number
     */
    MONTHLY,

    /***
     * Broadcast repeats each year
     */
    ANNUALLY,

    ;

    /**
     * Empty text and "null" mean NEVER. Any other unrecognised text, including "weekly", maps to
     * WEEKLY. A null value throws NullPointerException from the switch.
     */
    public static TitanScheduledBroadcastRepeatInterval fromValue(String value) {
        switch (value) {
            case "":
            case "null": {
                return TitanScheduledBroadcastRepeatInterval.NEVER;
            }

            case "daily": {
                return TitanScheduledBroadcastRepeatInterval.DAILY;
            }

            case "monthly": {
                return TitanScheduledBroadcastRepeatInterval.MONTHLY;
            }
            case "yearly": {
                return TitanScheduledBroadcastRepeatInterval.ANNUALLY;
            }
            default: {
                return TitanScheduledBroadcastRepeatInterval.WEEKLY;
            }
        }
    }

    /**
     * ANNUALLY is written as "yearly" to match fromValue. NEVER produces the empty string.
     */
    public String getValue() {
        switch (this) {
            case DAILY:
            case MONTHLY:
            case WEEKLY:
                return this.name().toLowerCase();

            case ANNUALLY:
                return "yearly";

            default:
                return "";
        }
    }
}
