package swipe.android.titanHst.model;

import java.io.Serializable;

/***
 * Collection of information regarding the number of things
 */
public class TitanStats implements Serializable {

    /**
     * Counters are public and not final, so they can be changed after construction.
     */
    public int activeAlerts;

    public int activeTips;

    public int activeMedicalAlerts;

    public int activeLockdowns;

    public int unreadBroadcasts;

    public int activeCheckInRequests;

    public int activeStatusRequests;

    public int activePollCheckInRequests;

    public int activePollRequests;

    public int unreadZoneNotifications;

    public int pendingQuestionnaires;

    /**
     * Default constructor
     * @param activeAlerts                  Number of active alerts
     * @param activeTips                    Number of active tips
     * @param activeMedicalAlerts           Number of active medical alerts
     * @param activeLockdowns               Number of active lockdowns
     * @param unreadBroadcasts              Number of broadcasts that have not been read
     * @param activeCheckInRequests         Number of active check-in alerts
     * @param activeStatusRequests          Number of active status alerts
     * @param activePollCheckInRequests     Number of active poll check-in requests
     * @param activePollRequests            Number of active poll requests
     * @param unreadZoneNotifications       Number of unread zone notifications
     * @param pendingQuestionnaires         Number of pending questionnaires (COVID 19 related)
     */
    public TitanStats(int activeAlerts, int activeTips, int activeMedicalAlerts, int activeLockdowns,
                      int unreadBroadcasts, int activeCheckInRequests, int activeStatusRequests,
                      int activePollCheckInRequests, int activePollRequests, int unreadZoneNotifications,
                      int pendingQuestionnaires) {
        // All eleven counts are taken positionally in field order. Because every parameter is an
        // int, swapped arguments still compile, so call sites must follow the documented order
        // exactly. Adding a counter changes the signature for every caller.
        this.activeAlerts = activeAlerts;
        this.activeTips = activeTips;
        this.activeMedicalAlerts = activeMedicalAlerts;
        this.activeLockdowns = activeLockdowns;
        this.unreadBroadcasts = unreadBroadcasts;
        this.activeCheckInRequests = activeCheckInRequests;
        this.activeStatusRequests = activeStatusRequests;
        this.activePollCheckInRequests = activePollCheckInRequests;
        this.activePollRequests = activePollRequests;
        this.unreadZoneNotifications = unreadZoneNotifications;
        this.pendingQuestionnaires = pendingQuestionnaires;
    }
}
