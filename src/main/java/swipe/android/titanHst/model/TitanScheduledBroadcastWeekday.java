/*
 * Maps the seven weekdays to and from the three-letter lowercase abbreviations used for scheduled
 * broadcasts. getWeekdayAbbreviation and fromAbbreviation are inverses for every constant.
 */
package swipe.android.titanHst.model;

/***
 * Representation of a given day of the week
 */
public enum  TitanScheduledBroadcastWeekday {
    /**
     * Declaration order puts SUNDAY first, so ordinal() runs from 0 for Sunday to 6 for Saturday.
     */
    SUNDAY,
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY
    
    ;

    public String getWeekdayAbbreviation() {
        switch(this) {
            case SUNDAY: {
                return "sun";
            }
            case MONDAY: {
                return "mon";
            }
            case TUESDAY: {
                return "tue";
            }
            case WEDNESDAY: {
                return "wed";
            }
            case THURSDAY: {
                return "thu";
            }
            case FRIDAY: {
                return "fri";
            }
            case SATURDAY: {
                return "sat";
            }
            // Every constant has a case, so this branch is not reached; the method still needs a
            // return after the switch.
            default:
                return "";
        }
    }

    /**
     * A null argument throws NullPointerException from the string switch, and any other spelling
     * such as "Mon" or "monday" returns null.
     */
    public static TitanScheduledBroadcastWeekday fromAbbreviation(String weekday) {
        switch(weekday) {
            case "sun": {
                return SUNDAY;
            }
            case "mon": {
                return MONDAY;
            }
            case "tue": {
                return TUESDAY;
            }
            case "wed": {
                return WEDNESDAY;
            }
            case "thu": {
                return THURSDAY;
            }
            case "fri": {
                return FRIDAY;
            }
            case "sat": {
                return SATURDAY;
            }
            default: {
                return null;
            }
        }
    }
}
