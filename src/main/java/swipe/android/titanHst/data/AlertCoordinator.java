/*
 * Keeps the signed-in user's active alerts, grouped by org unit, and keeps that map in step with
 * the server through AlertsApi calls. Each call goes to the core that owns the alert's org unit,
 * and the map is changed only inside the API callbacks. sendAlert, endAlert and refreshAlert each
 * change one alert, while updateActiveAlerts asks every core the user has and rebuilds the whole
 * map once all of them have answered. activeUserAlert is tracked alongside and holds the alert
 * this user sent. Results reach callers through the ActiveAlertStatusUpdate and
 * AlertActionCompletion callbacks.
 */
package swipe.android.titanHst.data;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.api.AlertsApi;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanOrgUnitConfiguration;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.model.alerts.TitanAlertType;
import swipe.android.titanHst.model.alerts.TitanNewAlert;
import swipe.android.titanHst.model.hardware.TitanBeaconDiscovery;
import swipe.android.titanHst.model.user.TitanUser;

public class AlertCoordinator implements Serializable {

    private static final String TAG = "AlertCoordinator";

    /**
     * Maps each org unit to the set of its active alerts. A unit without alerts is expected to
     * have no key at all, because hasActiveAlert and sendAlert test for a non-null set rather than
     * an empty one, and removeAlert drops keys whose sets become empty.
     */
    private Map<TitanOrgUnit, Set<TitanAlert>> activeAlertsMap = new HashMap<>();
    /**
     * Keyed by alert id. It is read by getAlertBeacons and emptied by clearData.
     */
    private Map<String, List<TitanBeaconDiscovery>> activeAlertBeacons = new HashMap<>();
    private TitanUser user;
    /**
     * Set when sendAlert succeeds or a refresh finds an alert whose sender is this user. Cleared
     * when such an alert ends or when a refresh finds no alerts at all.
     */
    private TitanAlert activeUserAlert;
    /**
     * Makes a second updateActiveAlerts call return at once while core responses are still
     * pending. It is reset to false only in the callback where every core has answered.
     */
    private boolean isRefreshingStatus;

    public AlertCoordinator(TitanUser user) {
        this.user = user;
    }

    /**
     * Merges every unit's set into one HashSet, so an alert stored under two units appears once.
     * It then sorts by creation date ascending, oldest first, and returns a new list whose changes
     * do not reach the map.
     */
    public List<TitanAlert> currentlyActiveAlerts() {
        Set<TitanAlert> alertSet = new HashSet<>();
        for (TitanOrgUnit unit : activeAlertsMap.keySet()) {
            Set<TitanAlert> alerts = activeAlertsMap.get(unit);
            alertSet.addAll(alerts);
        }
        List<TitanAlert> activeAlerts = new ArrayList<>(alertSet);
        Collections.sort(activeAlerts, (o1, o2) -> o1.getCreationDate().compareTo(o2.getCreationDate()));
        return activeAlerts;
    }

    public void alertEnded(TitanAlert alert) {
        // With a null alert or no user, nothing changes.
        if (alert == null || user == null) {
            return;
        }
        if (alert.getSenderId().equals(user.id)) {
            setActiveUserAlert(null);
        }
        // Drops the whole key for the alert's org unit, so any other alerts stored for that unit
        // are removed with it.
        activeAlertsMap.remove(alert.getOrgUnit());
    }

    public TitanAlert getAlert(String alertId) {
        for (TitanOrgUnit unit : activeAlertsMap.keySet()) {
            Set<TitanAlert> alertsForUnit = activeAlertsMap.get(unit);
            for (TitanAlert a : alertsForUnit) {
                if (a.getId().equals(alertId)) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * Returns null, not an empty list, for an id with no recorded beacons.
     */
    public List<TitanBeaconDiscovery> getAlertBeacons(String alertId) {
        if (activeAlertBeacons.containsKey(alertId)) {
            return activeAlertBeacons.get(alertId);
        } else {
            return null;
        }
    }

    /**
     * Fetches the alert again, updates the same object in place from the response, and removes its
     * unit once the server reports it inactive. statusUpdate is called in both the success and the
     * failure outcome.
     */
    public void refreshAlert(TitanAlert alert, ActiveAlertStatusUpdate statusUpdate) {
        if (alert == null) {
            return;
        }
        AlertsApi alertsApi = ApiCache.coreApi(alert.getOrgUnit().core, AlertsApi.class);
        alertsApi.getAlert(alert.getId(), (success, resp) -> {
            if (success && resp != null) {
                alert.update(resp);
                if (!alert.isActive()) {
                    activeAlertsMap.remove(alert.getOrgUnit());
                }
            }
            statusUpdate.activeAlertsUpdated();
        });
    }

    public void sendAlert(TitanOrgUnit orgUnit, TitanAlertType alertType, TitanLocation location, AlertActionCompletion completion) {
        // Without ALLOW_MULTIPLE_ALERTS, a unit that already has a set is refused locally with no
        // request. The completion then receives null, the same value a successful send reports.
        if (!orgUnit.hasConfiguration(TitanOrgUnitConfiguration.ALLOW_MULTIPLE_ALERTS) &&
                activeAlertsMap.get(orgUnit) != null) {
            completion.alertActionComplete(null);
            return;
        }
        AlertsApi alertsApi = ApiCache.coreApi(orgUnit.core, AlertsApi.class);
        String sentAlertId = UUID.randomUUID().toString();
        TitanNewAlert newAlert = new TitanNewAlert(alertType, sentAlertId, orgUnit, location);
        alertsApi.sendAlert(newAlert, (success, resp) -> {
            if (success && resp != null) {
                try {
                    // If building the alert from the response throws, nothing is stored and
                    // UNKNOWN is reported.
                    TitanAlert alert = new TitanAlert(resp, orgUnit);
                    setActiveUserAlert(alert);
                    Set<TitanAlert> alerts = activeAlertsMap.get(alert.getOrgUnit());
                    alerts = (alerts == null) ? new HashSet<>() : alerts;
                    alerts.add(alert);
                    activeAlertsMap.put(orgUnit, alerts);
                    completion.alertActionComplete(null);
                } catch (Exception e) {
                    completion.alertActionComplete(AlertActionError.UNKNOWN);
                }
            } else {
                try {
                    // The server message is matched by substring: text containing "geofence" gives
                    // OUTSIDE_GEOFENCE and text containing "already" gives ALERT_EXISTS. Any other
                    // text gives UNKNOWN, and so does a null response, which throws here and is
                    // swallowed.
                    String err = resp.optString("message");
                    if (err.contains("geofence")) {
                        completion.alertActionComplete(AlertActionError.OUTSIDE_GEOFENCE);
                        return;
                    } else if (err.contains("already")) {
                        completion.alertActionComplete(AlertActionError.ALERT_EXISTS);
                        return;
                    }
                } catch (Exception e) {}
                completion.alertActionComplete(AlertActionError.UNKNOWN);
            }
        });
    }

    /**
     * Unlike alertEnded, success removes only this alert through removeAlert, so other alerts of
     * the same unit stay. A failure leaves local state untouched.
     */
    public void endAlert(TitanAlert alert, AlertActionCompletion completion) {
        AlertsApi alertsApi = ApiCache.coreApi(alert.getOrgUnit().core, AlertsApi.class);
        alertsApi.endAlert(alert, (success, resp) -> {
            if (success) {
                // On success the user's alert is cleared only when this user sent the ended alert.
                if (user != null && alert.getSenderId().equals(user.id)) {
                    setActiveUserAlert(null);
                }
                removeAlert(alert);
                completion.alertActionComplete(null);
            }
            else {
                completion.alertActionComplete(AlertActionError.UNKNOWN);
            }
        });
    }

    /**
     * Removes the alert from every unit's set and drops a unit's key when its set becomes
     * empty.
     */
    private void removeAlert(TitanAlert alert) {
        // Iterator.remove is used because removing keys from the key set inside a for-each loop
        // would throw ConcurrentModificationException.
        for (Iterator<TitanOrgUnit> it = activeAlertsMap.keySet().iterator(); it.hasNext(); ) {
            Set<TitanAlert> alertSet = activeAlertsMap.get(it.next());
            alertSet.remove(alert);
            if (alertSet.isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * Asks each of the user's cores for its active alerts in parallel, collects the parsed alerts,
     * and replaces the map with them in the last callback.
     */
    public void updateActiveAlerts(ActiveAlertStatusUpdate statusUpdate) {
        if (this.isRefreshingStatus || user == null) {
            return;
        }
        // With no cores there is nothing to ask, so local state is emptied and the callback fires
        // at once. Without this branch, the completion check below would never run.
        if (user.allCores().isEmpty()) {
            activeAlertsMap.clear();
            setActiveUserAlert(null);
            statusUpdate.activeAlertsUpdated();
            return;
        }
        // refreshedAlerts and doneFetching are shared by all the callbacks. For example, with
        // three cores the map is rebuilt only in whichever callback brings doneFetching to 3.
        isRefreshingStatus = true;
        List<TitanAlert> refreshedAlerts = new ArrayList<>();
        Set<TitanCore> doneFetching = new HashSet<>();
        for (TitanCore core : user.allCores()) {
            ApiCache.coreApi(core, AlertsApi.class).getActiveAlerts(user, (success, response) -> {
                // The core is counted before parsing, so a failed or malformed response still
                // counts toward completion. The rebuild then uses whatever the other cores
                // returned.
                doneFetching.add(core);
                if (success && response != null) {
                    try {
                        JSONArray embedded = response.getJSONArray("alerts");
                        for (int i = 0; i < embedded.length(); i++) {
                            JSONObject alertResp = embedded.getJSONObject(i);
                            // Alerts whose org unit the user lacks, or that fail to parse, come
                            // back null and are dropped.
                            TitanAlert parsedAlert = parseAlert(alertResp);
                            if (parsedAlert != null) {
                                refreshedAlerts.add(parsedAlert);
                            }
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "updateActiveAlerts: " + e.getMessage());
                    }
                }
                // Rebuild the map only once every core has answered
                if (user != null && doneFetching.size() == user.allCores().size()) {
                    // The old map is discarded whole, so alerts that ended on the server vanish
                    // here.
                    activeAlertsMap.clear();
                    Log.d(TAG, "updateActiveAlerts: alerts list size: " + refreshedAlerts.size());
                    for (TitanAlert alert : refreshedAlerts) {
                        // If several refreshed alerts were sent by this user, the last one in the
                        // list is kept.
                        if (alert.getSenderId().equals(user.id)) {
                            setActiveUserAlert(alert);
                        }
                        Set<TitanAlert> currentUnitAlerts = activeAlertsMap.get(alert.getOrgUnit());
                        currentUnitAlerts = currentUnitAlerts == null ? new HashSet<>() : currentUnitAlerts;
                        currentUnitAlerts.add(alert);
                        activeAlertsMap.put(alert.getOrgUnit(), currentUnitAlerts);
                    }
                    isRefreshingStatus = false;
                    // When no alerts exist at all, a leftover user alert is cleared. When alerts
                    // exist but none are the user's, the previous activeUserAlert is kept.
                    if (activeAlertsMap.size() == 0) {
                        setActiveUserAlert(null);
                    }
                    statusUpdate.activeAlertsUpdated();
                }
            });
        }
    }

    /**
     * Reads the org unit id from _embedded.orgUnit.id and looks it up among the user's units. A
     * missing path, an unknown unit or a constructor failure gives null, and exceptions are
     * logged.
     */
    public TitanAlert parseAlert(JSONObject resp) {
        try {
            String orgUnitId = resp.getJSONObject("_embedded").getJSONObject("orgUnit").getString("id");
            TitanOrgUnit orgUnit = user.getOrgUnit(orgUnitId);
            if (orgUnit != null) {
                return new TitanAlert(resp, orgUnit);
            }
        } catch (Exception e) {
            Log.e(TAG, "parseAlert: FAILED TO PARSE ALERT", e);
        }
        return null;
    }

    /**
     * Takes either a wrapper with an "alerts" array, using element 0, or a bare alert object. An
     * empty array gives null, and the rest follows parseAlert.
     */
    public TitanAlert parseFirstAlertFromList(JSONObject resp) {
        try {
            JSONObject alertObject = resp;
            if (resp.has("alerts")) {
                JSONArray alertArray = resp.getJSONArray("alerts");
                if (alertArray.length() == 0) {
                    return null;
                }
                alertObject = alertArray.getJSONObject(0);
            }
            String orgUnitId = alertObject.getJSONObject("_embedded").getJSONObject("orgUnit").getString("id");
            TitanOrgUnit orgUnit = user.getOrgUnit(orgUnitId);
            if (orgUnit != null) {
                return new TitanAlert(alertObject, orgUnit);
            }
        } catch (Exception e) {
            Log.e(TAG, "parseAlert: FAILED TO PARSE ALERT", e);
        }
        return null;
    }

    private void setActiveUserAlert(TitanAlert alert) {
        this.activeUserAlert = alert;
    }

    public TitanAlert getActiveUserAlert() {
        return this.activeUserAlert;
    }

    /**
     * True when any set is stored for the unit. This relies on empty sets having been removed.
     */
    public boolean hasActiveAlert(TitanOrgUnit unit) {
        return (activeAlertsMap.get(unit) != null);
    }

    public boolean isRefreshingStatus() {
        return isRefreshingStatus;
    }

    /**
     * Passing o2 first to Double.compare sorts rssi in descending order, so -50 comes before -70.
     * As a non-static inner class, it needs an AlertCoordinator instance to be created.
     */
    public class BeaconComparator implements Comparator<TitanBeaconDiscovery> {
        // Strongest signal first
        @Override
        public int compare(TitanBeaconDiscovery o1, TitanBeaconDiscovery o2) {
            return Double.compare(o2.rssi, o1.rssi);
        }
    }

    /**
     * Resets alerts, beacons and the user alert. isRefreshingStatus and the user are left as they
     * are.
     */
    protected void clearData() {
        activeAlertsMap.clear();
        activeAlertBeacons.clear();
        activeUserAlert = null;
    }

    public static interface ActiveAlertStatusUpdate {
        void activeAlertsUpdated();
    }

    public interface AlertActionCompletion {
        void alertActionComplete(AlertActionError error);
    }

    public enum AlertActionError {
        OUTSIDE_GEOFENCE,
        ALERT_EXISTS,
        UNKNOWN;

        /**
         * Maps each error to a string resource; UNKNOWN falls to the default, send_alert_error.
         */
        public String message(Context context) {
            switch (this) {
                case OUTSIDE_GEOFENCE:
                    return context.getResources().getString(R.string.outside_geofence);
                case ALERT_EXISTS:
                    return context.getResources().getString(R.string.alert_already_active);
                default:
                    return context.getResources().getString(R.string.send_alert_error);
            }
        }
    }

}
