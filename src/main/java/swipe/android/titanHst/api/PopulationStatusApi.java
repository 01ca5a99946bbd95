/*
 * Builds the REST calls for population status requests and for the replies to them, all under the
 * "populationstatus" path. Managing requests (list, send, resend, end) and sending a reply go
 * through makeV1Request with a single-object listener. The two list calls unwrap "_embedded"
 * before the caller sees the result. Report, no-reply, stats and comment lookups build a full URL
 * with urlWithEndpoint and use makeJsonArrayRequest, which turns any error into (false, null). The
 * report queries take their ordering from a sort method and can add a role filter built by
 * buildFilterByRolesList.
 */
package swipe.android.titanHst.api;

import android.net.Uri;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanIdentifier;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatus;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusRequest;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusResponse;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusSortByMethod;

public class PopulationStatusApi extends CoreApi {

    public PopulationStatusApi(TitanCore core) { super(core); }

    /*************************************
     * POPULATION STATUS REQUESTS
     ************************************/
    // Get all population status requests, paginated
    public void getPopulationStatusRequests(int page, int limit, TitanApi.TitanResponseListener listener) {
        // The page argument goes into the offset query parameter as given. On success only the
        // "_embedded" object reaches the listener, and optJSONObject gives null when that key is
        // absent. A failure passes the raw response through.
        makeV1Request(Request.Method.GET, "populationstatus?offset=" + page + "&limit=" + limit, null, (success, response) -> {
            if (success) listener.responseCompleted(success, response.optJSONObject("_embedded"));
            else listener.responseCompleted(success, response);
        });
    }

    // Get all active population status requests
    public void getActivePopulationStatusRequests(TitanApi.TitanResponseListener listener) {
        // Asks only for active requests, as one page of up to 100 with no offset, and unwraps
        // "_embedded" on success in the same way as the paged list.
        makeV1Request(Request.Method.GET, "populationstatus?active=1&limit=100", null, (success, response) -> {
            if (success) listener.responseCompleted(success, response.optJSONObject("_embedded"));
            else listener.responseCompleted(success, response);
        });
    }

    // Send a population status request
    public void sendPopulationStatusRequest(TitanOrgUnit orgUnit, Set<TitanRole> selectedRoles, TitanApi.TitanResponseListener listener) {
        // The result has the shape {"populationStatusReport": {"orgUnit": id, "roles": [ids]}},
        // with params as the outer object and body as the inner one.
        JSONObject params = new JSONObject();
        JSONObject body = new JSONObject();

        try {
            // Create array of role IDs
            JSONArray rolesArray = new JSONArray();
            // The set is copied to a list so each role id can be put at its index. The order
            // follows the set's iteration order, and an empty set gives an empty roles array.
            List<TitanRole> selectedRolesAsList = new ArrayList<>(selectedRoles);
            for (int i = 0; i < selectedRolesAsList.size(); i++) {
                rolesArray.put(i, selectedRolesAsList.get(i).id);
            }

            body.put("orgUnit", orgUnit.id);
            body.put("roles", rolesArray);
            params.put("populationStatusReport", body);
        } catch (JSONException ex) {
            // If JSON building fails, the listener gets (false, null) and no request is sent.
            listener.responseCompleted(false, null);
            return;
        }

        makeV1Request(Request.Method.POST, "populationstatus", params, listener);
    }

    // Resend a population status request
    public void resendPopulationStatusRequest(TitanPopulationStatusRequest populationStatusRequest, TitanApi.TitanResponseListener listener) {
        // A plain resend with no body, so no statuses are named.
        makeV1Request(Request.Method.PUT, "populationstatus/" + populationStatusRequest.id + "/resend", null, listener);
    }

    // Resend a population status request to users with no reply
    public void resendPopulationStatusRequest_ToNoReplyUsers(TitanPopulationStatusRequest populationStatusRequest, TitanApi.TitanResponseListener listener) {
        // Uses the same resend endpoint as the plain resend, but sends the body {"statuses":
        // ["NoReply"]} to name the reply status the resend is aimed at.
        String endpoint = "populationstatus/" + populationStatusRequest.id + "/resend";
        try {
            JSONObject params = new JSONObject();

            JSONArray array = new JSONArray();
            array.put("NoReply");
            params.put("statuses", array);

            makeV1Request(Request.Method.PUT, endpoint, params, listener);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Resend a population status request to users who are not safe on campus
    public void resendPopulationStatusRequest_ToNotSafeUsers(TitanPopulationStatusRequest populationStatusRequest, TitanApi.TitanResponseListener listener) {
        // Same as the no-reply resend, except the statuses array holds "UnsafeOnCampus".
        String endpoint = "populationstatus/" + populationStatusRequest.id + "/resend";
        try {
            JSONObject params = new JSONObject();

            JSONArray array = new JSONArray();
            array.put("UnsafeOnCampus");
            params.put("statuses", array);

            makeV1Request(Request.Method.PUT, endpoint, params, listener);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // End a population status request
    public void endPopulationStatusRequest(TitanPopulationStatusRequest populationStatusRequest, TitanApi.TitanResponseListener listener){
        // Deactivates the request with a PUT that has no body.
        makeV1Request(Request.Method.PUT, "populationstatus/" + populationStatusRequest.id + "/deactivate", null, listener);
    }


    /*************************************
     * POPULATION STATUS RESPONSE
     ************************************/
    // Send a population status
    public void sendPopulationStatus(TitanPopulationStatus populationStatus, TitanLocation location, String message, String userWho, TitanPopulationStatusRequest populationStatusRequest, TitanApi.TitanResponseListener listener) {
        // NO_REPLY is turned away locally: the listener gets (false, null) before any body is
        // built or request is sent.
        if (populationStatus == TitanPopulationStatus.NO_REPLY) {
            listener.responseCompleted(false, null);
            return;
        }

        // The reply is posted to the request's own path, with the body shaped as
        // {"statusResponse": {...}}.
        String endpoint = "populationstatus/" + populationStatusRequest.id;
        JSONObject body = new JSONObject();
        JSONObject params = new JSONObject();
        try {

            // Latitude, longitude and altitude are added only when a location is given, and all
            // three are added together.
            if (location != null) {
                params.put("latitude", location.latitude);
                params.put("longitude", location.longitude);
                params.put("altitude", location.altitude);
            }

            // The "user" key is present only when userWho is non-null.
            if (userWho != null) {
                params.put("user", userWho);
            }

            // The enum's getValue supplies the wire value. A null message leaves out the "message"
            // key, because org.json's put removes a key when given null.
            params.put("status", populationStatus.getValue());
            params.put("message", message);

            body.put("statusResponse", params);
        } catch (JSONException e) {
            listener.responseCompleted(false, null);
            return;
        }

        makeV1Request(Request.Method.POST, endpoint, body, listener);
    }

    // Fetch population status reports matching search
    public void getPopulationStatusReport_SearchName(TitanPopulationStatusSortByMethod sortDetails, Set<TitanIdentifier> selectedRoles , TitanPopulationStatusRequest populationStatusRequest , String searchName , TitanApi.TitanArrayResponseListener listener) {
        // Both the sort field and the sort direction come from the sort method and go straight
        // into the query.
        String orderBy = sortDetails.orderBy();
        String orderType = sortDetails.orderType();

        // The search name is URI-encoded because it is free text; for example "Ann Lee" becomes
        // "Ann%20Lee". This query sets limit=100 and has no replied filter, so it matches both
        // replied and unreplied entries.
        String endpoint = "populationstatus/" + populationStatusRequest.id + "?orderBy=" + orderBy + "&orderType=" + orderType + "&limit=100&name=" + Uri.encode(searchName) + buildFilterByRolesList(selectedRoles);

        // Set up request to get population status reports
        makeJsonArrayRequest(Request.Method.GET, urlWithEndpoint(endpoint),
                response -> listener.responseCompleted(true, response),
                error -> listener.responseCompleted(false, null));
    }

    // Fetch all replied population status reports
    public void getPopulationStatusReport(TitanPopulationStatusSortByMethod sortDetails, Set<TitanIdentifier> selectedRoles , TitanPopulationStatusRequest populationStatusRequest , TitanApi.TitanArrayResponseListener listener) {
        String orderBy = sortDetails.orderBy();
        String orderType = sortDetails.orderType();


        // Restricts the results to entries that have replied (replied=1) and sets no offset or
        // limit.
        String endpoint = "populationstatus/" + populationStatusRequest.id + "?orderBy=" + orderBy + "&orderType=" + orderType + "&replied=1" + buildFilterByRolesList(selectedRoles);

        // Set up request to get population status reports
        makeJsonArrayRequest(Request.Method.GET, urlWithEndpoint(endpoint),
                response -> listener.responseCompleted(true, response),
                error -> listener.responseCompleted(false, null));
    }

    // Fetch population status entries without a reply, paginated
    public void getPopulationStatusNoReplies(TitanPopulationStatusSortByMethod sortDetails, Set<TitanIdentifier> selectedRoles, TitanPopulationStatusRequest populationStatusRequest, int offset, int limit, TitanApi.TitanArrayResponseListener listener) {
        String orderBy = sortDetails.orderBy();
        String orderType = sortDetails.orderType();

        // The unreplied counterpart of the report query (replied=0), paged by the caller's offset
        // and limit.
        String endpoint = "populationstatus/" + populationStatusRequest.id + "?orderBy=" + orderBy + "&orderType=" + orderType + "&replied=0&offset=" + offset + "&limit=" + limit + buildFilterByRolesList(selectedRoles);

        // Set up request to get population status reports
        makeJsonArrayRequest(Request.Method.GET, urlWithEndpoint(endpoint),
                response -> listener.responseCompleted(true, response),
                error -> listener.responseCompleted(false, null));
    }


    // Fetch population status report summary stats
    public void getPopulationStatusRequestStats(Set<TitanIdentifier> selectedRoles , TitanPopulationStatusRequest populationStatusRequest, TitanApi.TitanArrayResponseListener listener) {
        // The role filter is appended straight after "?", so with roles the query becomes
        // "stats?&roles=...", and with no roles the URL ends in "stats?".
        String endpoint = "populationstatus/" + populationStatusRequest.id + "/stats?" + buildFilterByRolesList(selectedRoles);

        // Set up request to get population status reports
        makeJsonArrayRequest(Request.Method.GET, urlWithEndpoint(endpoint),
                response -> listener.responseCompleted(true, response),
                error -> listener.responseCompleted(false, null));
    }

    // Get a population status responses comments
    public void getPopulationStatusRequestComments(TitanPopulationStatusRequest populationStatusRequest, TitanPopulationStatusResponse response, TitanApi.TitanArrayResponseListener listener){
        // Comments belong to one response, so the path nests the response id under the request id.
        String endpoint = "populationstatus/" + populationStatusRequest.id + "/responses/" + response.id + "/comments";

        // Set up request to get population status request comments
        makeJsonArrayRequest(Request.Method.GET, urlWithEndpoint(endpoint),
                responseEndPoint -> listener.responseCompleted(true, responseEndPoint),
                error -> listener.responseCompleted(false, null));
    }

    /**
     *
     * @param selectedRoles
     * Builds filter for responses from roles
     *
     * @return A string in format of a param for the request
     */

    private String buildFilterByRolesList(Set<TitanIdentifier> selectedRoles) {
        // A null or empty set returns "", which leaves the roles parameter out of the URL.
        if (selectedRoles == null || selectedRoles.size() == 0) {
            return "";
        }

        // Each id is followed by a comma. For ids 3 and 7 this builds "&roles=3,7,", and the last
        // character is then cut to give "&roles=3,7".
        StringBuilder filter = new StringBuilder("&roles=");
        for (TitanIdentifier role : selectedRoles) {
            filter.append(role.id + ",");
        }

        return filter.toString().substring(0, filter.toString().length() - 1);
    }
}
