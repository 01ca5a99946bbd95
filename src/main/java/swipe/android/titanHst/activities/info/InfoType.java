/*
 * Lists the kinds of info screen and maps each one to the resource id of its description text.
 * ALERT and SOS share the same text.
 */
package swipe.android.titanHst.activities.info;

import swipe.android.titanHst.R;

public enum InfoType {
    WELCOME,
    ALERT,
    SOS,
    POPULATION_STATUS,
    LOCKDOWN,
    SITES;

    public int descriptionStringId() {
        switch(this) {
            case WELCOME:
                return R.string.welcome_info;
            case ALERT:
            case SOS:
                return R.string.alerts_info;
            case POPULATION_STATUS:
                return R.string.status_info;
            case LOCKDOWN:
                return R.string.lockdown_info;
            case SITES:
                return R.string.sites_info;
        }
        return 0;
    }
}
