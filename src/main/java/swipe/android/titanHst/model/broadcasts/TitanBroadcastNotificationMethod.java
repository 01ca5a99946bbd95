/*
 * Lists the broadcast delivery channels. Each constant maps to three separate values: a display
 * string resource, an integer code, and the JSON key that TitanBroadcastMessage.parseJson looks up
 * under "notificationMethods". The static helpers return fresh arrays of selected subsets, so
 * callers may change them without side effects.
 */
package swipe.android.titanHst.model.broadcasts;

import swipe.android.titanHst.R;

public enum TitanBroadcastNotificationMethod {
    PUSH,
    EMAIL,
    TEXT_MESSAGE,
    AUTOCALL,
    FACEBOOK,
    TWITTER,
    PAGING,
    CONFERENCE;

    /**
     * Every constant has a case here, so the trailing 0 is reached by no current constant.
     */
    public int displayStringId() {
        switch (this) {
            case PUSH: return R.string.push;
            case EMAIL: return R.string.email;
            case TEXT_MESSAGE:return R.string.text_message_sms;
            case AUTOCALL: return R.string.autocall;
            case TWITTER: return R.string.twitter;
            case FACEBOOK: return R.string.facebook;
            case PAGING: return R.string.paging;
            case CONFERENCE: return R.string.CONFERENCE_BRIDGE;
        }
        return 0;
    }

    /**
     * PUSH has no case and falls through to 0. The codes do not follow declaration order;
     * CONFERENCE is 4 while FACEBOOK is 5. So ordinal() cannot stand in for this value.
     */
    public int rawValue() {
        switch (this) {
            case EMAIL: return 1;
            case TEXT_MESSAGE: return 2;
            case AUTOCALL: return 3;
            case CONFERENCE: return 4;
            case FACEBOOK: return 5;
            case TWITTER: return 6;
            case PAGING: return 7;
        }
        return 0;
    }

    /**
     * The keys differ from the constant names in two cases: TEXT_MESSAGE is "sms" and AUTOCALL is
     * "voice".
     */
    public String key() {
        switch (this) {
            case PUSH: return "push";
            case EMAIL: return "email";
            case TEXT_MESSAGE: return "sms";
            case AUTOCALL: return "voice";
            case TWITTER: return "twitter";
            case FACEBOOK: return "facebook";
            case PAGING: return "paging";
            case CONFERENCE: return "conference";
        }
        return null;
    }

    public static TitanBroadcastNotificationMethod[] socialMediaMethods() {
        return new TitanBroadcastNotificationMethod[] {
                TitanBroadcastNotificationMethod.TWITTER,
                TitanBroadcastNotificationMethod.FACEBOOK
        };
    }

    /**
     * parseJson iterates this array to read flags, so any method left out here can never be
     * enabled from JSON.
     */
    public static TitanBroadcastNotificationMethod[] allMethods() {
        // Paging and conference are not included here:
        return new TitanBroadcastNotificationMethod[] {
                TitanBroadcastNotificationMethod.PUSH,
                TitanBroadcastNotificationMethod.EMAIL,
                TitanBroadcastNotificationMethod.TEXT_MESSAGE,
                TitanBroadcastNotificationMethod.AUTOCALL,
                TitanBroadcastNotificationMethod.FACEBOOK,
                TitanBroadcastNotificationMethod.TWITTER
        };
    }
}
