/*
 * Keeps the client-side record of which medical requests are open, at most one per org unit, and
 * which of them the signed-in user sent. Sending, ending and refreshing go through the TMed core
 * API of the org unit's core; they change the shared activeMedicalRequests map and
 * activeUserMedicalRequest inside the API callbacks, then report through a completion interface.
 * medicalRequestEnded applies an end locally without any API call. updateActiveMedicalRequests
 * rebuilds both from scratch by asking every core of the user and waiting for all answers, with
 * the isRefreshingStatus flag stopping a second rebuild from starting while one runs. Send and end
 * failures are reported as MedicalRequestActionError values that turn into user-facing text.
 */
package swipe.android.titanHst.data;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.TMedCoreApi;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.hardware.TitanBeaconDiscovery;
import swipe.android.titanHst.model.tmed.TitanMedicalRequest;
import swipe.android.titanHst.model.user.TitanUser;

public class MedicalRequestCoordinator implements Serializable {
    private static final String TAG = "MedicalRequestCoordinator";

    private TitanUser user;

    private TitanMedicalRequest activeUserMedicalRequest;

    private boolean isRefreshingStatus;

    /**
     * One entry per org unit, so a second request for the same org unit replaces the first when
     * put, and sendMedicalRequest refuses to send while an entry exists.
     */
    private Map<TitanOrgUnit, TitanMedicalRequest> activeMedicalRequests = new HashMap<>();
    /**
     * Keyed by medical request id; read by getMedicalRequestBeacons and emptied by clearData.
     */
    private Map<String, List<TitanBeaconDiscovery>> activeAlertBeacons = new HashMap<>();

    public MedicalRequestCoordinator(TitanUser user) {
        this.user = user;
    }

    /**
     * Returns a fresh list, so callers can change it without touching the map; order follows the
     * HashMap and is not stable.
     */
    public List<TitanMedicalRequest> currentlyActiveMedicalRequests() {
        return new ArrayList<>(activeMedicalRequests.values());
    }

    public void medicalRequestEnded(TitanMedicalRequest medicalRequest) {
        if (medicalRequest == null || user == null) {
            return;
        }

        // The user's own request is cleared only when the ended request's sender id equals the
        // user's id.
        if (medicalRequest.getSenderId().equals(user.id)) {
            setActiveUserMedicalRequest(null);
        }

        // Removal is by org unit, which frees that slot for a new sendMedicalRequest.
        activeMedicalRequests.remove(medicalRequest.getOrgUnit());
    }

    /**
     * Linear scan over the open requests; returns null when no open request has this id.
     */
    public TitanMedicalRequest getMedicalRequest(String medicalRequestId) {
        for (Map.Entry<TitanOrgUnit, TitanMedicalRequest> e : activeMedicalRequests.entrySet()) {
            if (e.getValue().getId().equals(medicalRequestId)) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Returns null both for an unknown id and for an id mapped to null.
     */
    public List<TitanBeaconDiscovery> getMedicalRequestBeacons(String medicalRequestId) {
        if (activeAlertBeacons.containsKey(medicalRequestId)) {
            return activeAlertBeacons.get(medicalRequestId);
        } else {
            return null;
        }
    }

    public void refreshMedicalRequest(TitanMedicalRequest request, ActiveMedicalRequestStatusUpdate completion) {
        // On every outcome the completion is called once at the end, whether the request was
        // updated, dropped, or left as it was.
        ApiCache.coreApi(request.getOrgUnit().core, TMedCoreApi.class).getMedicalRequest(request.getId(), (success, response) -> {
            if (!success || response == null) {
                JSONObject errorObject = null;
                if (response != null) {
                    errorObject = response.optJSONObject("error");
                    // The error may come nested under "error" or as the top-level body itself when
                    // that body carries both "code" and "message".
                    if (errorObject == null && response.has("code") && response.has("message")) {
                        errorObject = response;
                    }
                }

                if (errorObject != null) {
                    int errorCode = errorObject.optInt("code", 0);
                    String errorMessage = errorObject.optString("message", "");

                    // Only a 403 with one of these two exact messages marks the request inactive
                    // and drops it; any other failure leaves the map unchanged.
                    if (errorCode == 403 && (errorMessage.equals("Forbidden") ||
                            errorMessage.equals("Unauthorized access"))) {
                        request.setActive(false);
                        activeMedicalRequests.remove(request.getOrgUnit());
                    }
                }
            } else {
                // The request is updated in place from the response, so the same object held in
                // the map sees the new state.
                request.update(response);

                if (!request.isActive()) {
                    activeMedicalRequests.remove(request.getOrgUnit());
                }
            }

            completion.activeMedicalRequestsUpdated();
        });
    }

    public void sendMedicalRequest(TitanOrgUnit orgUnit, TitanLocation location, MedicalRequestActionCompletion completion) {
        // A request already open for this org unit ends the call at once with a null error, the
        // same as a success, and nothing is sent.
        TitanMedicalRequest alreadyActiveMedicalRequest = activeMedicalRequests.get(orgUnit);
        if (alreadyActiveMedicalRequest != null) {
            completion.medicalRequestActionComplete(null);
            return;
        }

        final JSONObject medicalRequestBody = buildNewMedicalRequestJSON(orgUnit, location);

        ApiCache.coreApi(orgUnit.core, TMedCoreApi.class).sendMedicalRequest(medicalRequestBody, (success, response) -> {
            if (!success || response == null) {
                // Check for common error messages.
                try {
                    // When response is null this call throws, and the catch lets control fall
                    // through to UNKNOWN.
                    String errorMessage = response.optString("message");
                    // Classification is by substring of the server message: "already" maps to
                    // MEDICAL_REQUEST_EXISTS and "geofence" to OUTSIDE_GEOFENCE, checked in that
                    // order.
                    if (errorMessage.contains("already")) {
                        completion.medicalRequestActionComplete(MedicalRequestActionError.MEDICAL_REQUEST_EXISTS);
                        return;
                    } else if (errorMessage.contains("geofence")) {
                        completion.medicalRequestActionComplete(MedicalRequestActionError.OUTSIDE_GEOFENCE);
                        return;
                    }
                } catch (Exception ignored) {}

                completion.medicalRequestActionComplete(MedicalRequestActionError.UNKNOWN);
            } else {
                try {
                    // If the response cannot be parsed into a request, neither the map nor the
                    // user's active request is changed and UNKNOWN is reported.
                    final TitanMedicalRequest medicalRequest = new TitanMedicalRequest(response, orgUnit);
                    setActiveUserMedicalRequest(medicalRequest);
                    activeMedicalRequests.put(orgUnit, medicalRequest);
                    completion.medicalRequestActionComplete(null);
                } catch (Exception e) {
                    completion.medicalRequestActionComplete(MedicalRequestActionError.UNKNOWN);
                }
            }
        });
    }

    /**
     * Builds {"alert": {...}}; with a location it holds validLocation true plus longitude,
     * latitude and altitude, without one only validLocation false, and orgUnit is always added.
     * Returns null if any put throws JSONException.
     */
    public JSONObject buildNewMedicalRequestJSON(final TitanOrgUnit orgUnit, final TitanLocation location) {
        final JSONObject alertObject = new JSONObject();
        final JSONObject result = new JSONObject();
        try {
            if (location != null) {
                alertObject.put("validLocation", true);
                alertObject.put("longitude", location.longitude);
                alertObject.put("latitude", location.latitude);
                alertObject.put("altitude", location.altitude);
            } else {
                alertObject.put("validLocation", false);
            }

            alertObject.put("orgUnit", orgUnit.id);

            result.put("alert", alertObject);
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * On success this clears the user's active request when this user sent the ended one, then
     * frees the org unit slot.
     */
    public void endMedicalRequest(TitanMedicalRequest medicalRequest, MedicalRequestActionCompletion completion) {
        ApiCache.coreApi(medicalRequest.getOrgUnit().core, TMedCoreApi.class).endAlert(medicalRequest, (success, response) -> {
            if (success) {
                if (user != null && medicalRequest.getSenderId().equals(user.id)) {
                    setActiveUserMedicalRequest(null);
                }

                activeMedicalRequests.remove(medicalRequest.getOrgUnit());
                completion.medicalRequestActionComplete(null);
            } else {
                completion.medicalRequestActionComplete(MedicalRequestActionError.UNKNOWN);
            }
        });
    }

    public void updateActiveMedicalRequests(ActiveMedicalRequestStatusUpdate statusUpdate) {
        // A refresh already in progress, or no user, makes this return without calling
        // statusUpdate.
        if (isRefreshingStatus || user == null) {
            return;
        }
        // With no cores there is nothing to wait for, so the callback fires at once and the flag
        // is never set.
        if (user.allCores().isEmpty()) {
            statusUpdate.activeMedicalRequestsUpdated();
            return;
        }
        isRefreshingStatus = true;

        final List<TitanMedicalRequest> allMedicalRequests = new ArrayList<>();
        // Completion is detected by counting distinct cores that have answered, not by counting
        // successes, so a failed core still counts as checked.
        final Set<TitanCore> checkedCores = new HashSet<>();

        for (final TitanCore core : user.allCores()) {
            ApiCache.coreApi(core, TMedCoreApi.class).getActiveMedicalRequests(user, (success, response) -> {
                checkedCores.add(core);

                if (success && response != null) {
                    TitanMedicalRequest parsedAlert = parseMedicalRequest(response);
                    if (parsedAlert != null) {
                        allMedicalRequests.add(parsedAlert);
                    }
                }

                // Example: with three cores, the map is rebuilt only in the callback that adds the
                // third core to checkedCores, whatever order the answers arrive in.
                if (user != null && checkedCores.size() == user.allCores().size()) {
                    // All of the alerts for the user have been retrieved. Set a property for the active user alert if found.
                    activeMedicalRequests.clear();
                    setActiveUserMedicalRequest(null);
                    for (TitanMedicalRequest medicalRequest : allMedicalRequests) {
                        // If more than one fetched request was sent by this user, the last one in
                        // list order becomes the active user request.
                        if (medicalRequest.getSenderId().equals(user.id)) {
                            setActiveUserMedicalRequest(medicalRequest);
                        }

                        activeMedicalRequests.put(medicalRequest.getOrgUnit(), medicalRequest);
                    }

                    isRefreshingStatus = false;
                    statusUpdate.activeMedicalRequestsUpdated();
                }
            });
        }
    }

    /**
     * Only the first entry of "alerts" is used, so at most one request per core response is kept.
     */
    public TitanMedicalRequest parseMedicalRequest(JSONObject response) {
        try {
            JSONArray alertDicts = response.getJSONArray("alerts");
            if (alertDicts.length() == 0) {
                return null;
            }

            JSONObject firstAlertJson = alertDicts.getJSONObject(0);

            String orgUnitId = firstAlertJson
                    .getJSONObject("_embedded")
                    .getJSONObject("orgUnit")
                    .getString("id");

            // A request whose org unit the user does not hold, or any missing key or parse error,
            // yields null.
            TitanOrgUnit orgUnit = user.getOrgUnit(orgUnitId);
            if (orgUnit != null) {
                return new TitanMedicalRequest(firstAlertJson, orgUnit);
            }
        } catch (Exception e) { }
        return null;
    }

    private void setActiveUserMedicalRequest(TitanMedicalRequest activeRequest) {
        this.activeUserMedicalRequest = activeRequest;
    }

    public TitanMedicalRequest getActiveUserMedicalRequest() {
        return activeUserMedicalRequest;
    }

    public boolean hasActiveMedicalRequest(TitanOrgUnit orgUnit) {
        return activeMedicalRequests.get(orgUnit) != null;
    }

    public boolean isRefreshingStatus() {
        return isRefreshingStatus;
    }

    public interface ActiveMedicalRequestStatusUpdate {
        void activeMedicalRequestsUpdated();
    }

    public interface MedicalRequestActionCompletion {
        void medicalRequestActionComplete(MedicalRequestActionError error);
    }

    public enum MedicalRequestActionError {
        MEDICAL_REQUEST_EXISTS, OUTSIDE_GEOFENCE, UNKNOWN;

        /**
         * OUTSIDE_GEOFENCE reads a string resource and needs a Context; the other two return fixed
         * text.
         */
        public String message(Context context) {
            switch (this) {
                case OUTSIDE_GEOFENCE: return context.getResources().getString(R.string.outside_geofence_medical_request);
                case MEDICAL_REQUEST_EXISTS: return "You already have a medical request active!";
                default: return "There was a problem sending your medical request. Please try again.";
            }
        }
    }

    public class BeaconComparator implements Comparator<TitanBeaconDiscovery> {
        @Override
        public int compare(TitanBeaconDiscovery b1, TitanBeaconDiscovery b2) {
            // Sorts by rssi in descending order: for rssi -50 and -70, b1 greater than b2 gives
            // -1, so -50 comes first.
            return b1.rssi < b2.rssi ? 1 : (b1.rssi > b2.rssi ? -1 : 0);
        }
    }

    /**
     * Resets the open requests, the beacon lists and the user's active request; the user and
     * isRefreshingStatus are left as they are.
     */
    protected void clearData() {
        activeMedicalRequests.clear();
        activeAlertBeacons.clear();
        activeUserMedicalRequest = null;
    }
}
