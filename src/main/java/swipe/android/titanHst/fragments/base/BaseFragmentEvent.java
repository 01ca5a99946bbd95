/*
 * Events that fragments send to their host through notifyEvent. Each constant is a single shared
 * instance, so the core and object it carries stay set from the last setter call, by any sender,
 * until they are overwritten.
 */
package swipe.android.titanHst.fragments.base;

import swipe.android.titanHst.model.TitanCore;

public enum BaseFragmentEvent {

    CHAT_UPDATED, TIPS_UPDATED, ALERTS_UPDATED,
    ALERT_SENT, ALERT_ENDED, USER_ALERT_SELECTED, ALERT_SELECTED,
    MEDICAL_REQUEST_SENT, MEDICAL_REQUEST_ENDED, IN_MEDICAL_VIDEO_CALL,
    LEFT_MEDICAL_VIDEO_CALL, BROADCASTS_UPDATED, LOCKDOWNS_UPDATED,
    BROADCAST_MARKED_READ, CHECK_IN_REQUESTS_UPDATED, POLL_REQUESTS_UPDATED,
    ZONE_DENSITY_NOTIFICATIONS_UPDATED;

    private TitanCore relevantCore;
    private Object relevantObject;


    public TitanCore getRelevantCore() {
        return relevantCore;
    }

    public void setRelevantCore(TitanCore relevantCore) {
        this.relevantCore = relevantCore;
    }

    public Object getRelevantObject() {
        return relevantObject;
    }

    public void setRelevantObject(Object object) {
        relevantObject = object;
    }
}
