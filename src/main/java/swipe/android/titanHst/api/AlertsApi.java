/*
 * Wraps the core server's alert endpoints: creating alerts, starting conferences and video calls,
 * managing invited users, placing and removing map markers, ending or reactivating alerts, and
 * listing them. Every call goes through makeV1Request from CoreApi. For list calls a lambda sits
 * between the response and the caller and passes on just the relevant part: the "_embedded"
 * object, or an array for the calls that take a TitanArrayResponseListener. Failures from body
 * building are reported through the same listener as false with a null body, so callers handle one
 * callback path.
 */
package swipe.android.titanHst.api;

import android.net.Uri;

import com.android.volley.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.model.alerts.TitanAlertAddedUser;
import swipe.android.titanHst.model.alerts.TitanAlertType;
import swipe.android.titanHst.model.alerts.TitanNewAlert;
import swipe.android.titanHst.model.user.TitanUser;

public class AlertsApi extends CoreApi {

    public AlertsApi(TitanCore core) {
        super(core);
    }

    public void sendAlert(TitanNewAlert newAlert, final TitanApi.TitanResponseListener listener) {

        // Creating an alert from a TitanNewAlert depends on getJSON. A null result counts as
        // failure and sends no request.
        JSONObject requestParams = newAlert.getJSON();
        if (requestParams != null) {
            makeV1Request(Request.Method.POST, "alerts", requestParams, listener);
        } else {
            listener.responseCompleted(false, null);
        }
    }

    public void sendAlert(TitanAlertType alertType, TitanOrgUnit orgUnit, TitanLocation location, final TitanApi.TitanResponseListener listener) {
        JSONObject requestJSON = new JSONObject();
        JSONObject alertJSON = new JSONObject();
        try {
            // With a location, the alert carries longitude, latitude and altitude. Without one, it
            // carries validLocation false instead of any coordinates.
            if (location != null) {
                alertJSON.put("longitude", location.longitude);
                alertJSON.put("latitude", location.latitude);
                alertJSON.put("altitude", location.altitude);
            } else {
                alertJSON.put("validLocation", false);
            }
            // alertType and orgUnit are dereferenced directly, so both must be non-null or a
            // NullPointerException is thrown before any request.
            alertJSON.put("type", alertType.id);
            alertJSON.put("orgUnit", orgUnit.id);
            requestJSON.put("alert", alertJSON);
        } catch (JSONException e) {
            listener.responseCompleted(false, null);
            return;
        }
        String endPoint = "alerts";
        makeV1Request(Request.Method.POST, endPoint, requestJSON, listener);
    }

    public void startAlertConference(TitanAlert alert, final TitanApi.TitanResponseListener listener) {
        // POST on "alerts/<id>/conference" starts the conference. The same path with GET, in
        // getAlertConferenceParticipants, lists its participants.
        String endPoint = "alerts/" + alert.getId() + "/conference";
        makeV1Request(Request.Method.POST, endPoint, null, listener);
    }

    public void startVideoCall(TitanAlert alert, TitanApi.TitanResponseListener listener) {
        String endPoint = "alerts/" + alert.getId() + "/videocall";
        // The video call is requested with GET on the alert's videocall path, with no body.
        makeV1Request(Request.Method.GET, endPoint, null, listener);
    }

    public void getAlertConferenceParticipants(TitanAlert alert, final TitanArrayResponseListener listener) {
        String endPoint = "alerts/" + alert.getId() + "/conference";

        makeV1Request(Request.Method.GET, endPoint, null, (boolean success, JSONObject responseJSON) -> {
            if (success) {
                // On success the listener gets the "participants" array. On failure it gets null,
                // not the error body as the getActiveAlerts and getAlerts paths pass.
                JSONArray participants = responseJSON.optJSONArray("participants");
                listener.responseCompleted(success, participants);
            } else {
                listener.responseCompleted(success, null);
            }
        });

    }

    public void searchInvitableAlertUsers(TitanAlert currentAlert, String searchString, final TitanResponseListener listener) {
        // Results are capped at 20, sorted by first name ascending, and restricted to the alert's
        // org unit and to people holding receiveAlertInvitations. The search text is URL-encoded
        // before it is appended.
        String endPoint = "people?" +
                "limit=20&orderBy=firstName&orderType=ASC&" +
                "search=" + Uri.encode(searchString) +
                "&orgUnits=" + currentAlert.getOrgUnit().id + "&enabledPermissions=receiveAlertInvitations&manage=1";
        // On success only the "_embedded" object of the people response is forwarded. On failure
        // null is forwarded.
        makeV1Request(Request.Method.GET, endPoint, null, (boolean success, JSONObject responseJSON) -> {
            if (success) {
                JSONObject users = responseJSON.optJSONObject("_embedded");
                listener.responseCompleted(success, users);
            } else {
                listener.responseCompleted(success, null);
            }
        });
    }

    public void getAlertInvitees(TitanAlert alert, final TitanArrayResponseListener listener) {
        String endPoint = "alerts/" + alert.getId() + "/addedusers";

        makeV1Request(Request.Method.GET, endPoint, null, (boolean success, JSONObject responseJSON) -> {
            if (success) {
                // Invitees are read from the "users" array of the addedusers response.
                JSONArray participants = responseJSON.optJSONArray("users");
                listener.responseCompleted(success, participants);
            } else {
                listener.responseCompleted(success, null);
            }
        });
    }

    public void removeAlertInvitee(TitanAlert alert, TitanAlertAddedUser invitee, final TitanApi.TitanResponseListener listener) {
        // Removing and adding an invitee use the same path, keyed by invitee.userId. DELETE
        // removes the invitee and POST adds them, and neither sends a body.
        String endPoint = "alerts/" + alert.getId() + "/addedusers/" + invitee.userId;
        makeV1Request(Request.Method.DELETE, endPoint, null, listener);
    }

    public void addAlertInvitee(TitanAlert alert, TitanAlertAddedUser invitee, final TitanApi.TitanResponseListener listener) {
        String endPoint = "alerts/" + alert.getId() + "/addedusers/" + invitee.userId;
        makeV1Request(Request.Method.POST, endPoint, null, listener);
    }

    public void getAlert(String alertId, final TitanApi.TitanResponseListener listener) {
        String endPoint = "alerts/" + alertId;
        makeV1Request(Request.Method.GET, endPoint, null, listener);
    }

    public void getActiveAlerts(TitanUser user, final TitanResponseListener listener) {
        // Restricts the listing to active alerts for the given user's id. The listener then gets
        // the "_embedded" object, or the error body on failure.
        String endPoint = "alerts?active=1&user=" + user.id;
        makeV1Request(Request.Method.GET, endPoint, null, (boolean success, JSONObject responseJSON) -> {
            if (success) {
                JSONObject alerts = responseJSON.optJSONObject("_embedded");
                listener.responseCompleted(success, alerts);
            } else {
                listener.responseCompleted(success, responseJSON);
            }
        });
    }

    /**
     * location is dereferenced, so it must be non-null. Unlike sendAlert, a marker carries no
     * altitude, only message, longitude and latitude, wrapped under "marker".
     */
    public void addAlertMarker(String alertId, String markerComment, TitanLocation location, final TitanResponseListener listener) {
        JSONObject markerJSON = new JSONObject();
        JSONObject requestJSON = new JSONObject();

        String domainEndpoint = "alerts/" + alertId + "/markers";
        try {
            markerJSON.put("message", markerComment);
            markerJSON.put("longitude", location.longitude);
            markerJSON.put("latitude", location.latitude);
            requestJSON.put("marker", markerJSON);
        } catch (JSONException e) {
            listener.responseCompleted(false, null);
            return;
        }
        makeV1Request(Request.Method.POST, domainEndpoint, requestJSON, listener);
    }

    public void removeAlertMarker(String alertId, String markerId, final TitanResponseListener listener) {
        String endPoint = "alerts/" + alertId + "/markers/" + markerId;

        makeV1Request(Request.Method.DELETE, endPoint, null, listener);
    }

    public void endAlert(TitanAlert alert, final TitanResponseListener listener) {
        // Ending an alert is a DELETE on the alert resource itself. Reactivating it is the PUT on
        // its reactivate path below.
        String endPoint = "alerts/" + alert.getId();
        makeV1Request(Request.Method.DELETE, endPoint, null, listener);
    }

    public void unresolveAlert(TitanAlert alert, final TitanResponseListener listener) {
        String endPoint = "alerts/" + alert.getId() + "/reactivate";
        makeV1Request(Request.Method.PUT, endPoint, null, listener);
    }

    public void getAlerts(int skip, int limit, boolean activeAlerts, final TitanResponseListener listener) {
        // For example, skip 0, limit 25 and activeAlerts true give
        // "alerts?offset=0&limit=25&active=1". With false the last parameter becomes "active=0".
        String endpoint = "alerts?offset=" + skip + "&limit=" + limit + "&active=" + (activeAlerts?"1":"0");
        makeV1Request(Request.Method.GET, endpoint, null, (boolean success, JSONObject responseJSON) -> {
            if (success) {
                JSONObject alerts = responseJSON.optJSONObject("_embedded");
                listener.responseCompleted(success, alerts);
            } else {
                listener.responseCompleted(success, responseJSON);
            }
        });
    }
}
