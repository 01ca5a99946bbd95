/*
 * Issues the relationship calls through the inherited makeRequestToEndpoint, passing an HTTP
 * method, a path under "relationships", an optional JSON body and the caller's listener, which
 * receives the outcome. The class holds no state of its own.
 */
package swipe.android.titanHst.api;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class RelationshipsApi extends HubApi {

    public void getRelationships(final TitanApi.TitanResponseListener titanResponseListener) {
        String getRelationshipsEndpoint = "relationships";
        makeRequestToEndpoint(Request.Method.GET, getRelationshipsEndpoint, null, titanResponseListener);
    }


    /**
     * The body is {"username":...}; if building it fails, the listener gets (false, null) at once
     * and nothing is sent.
     */
    public void requestRelationship(String username, final TitanApi.TitanResponseListener titanResponseListener) {
        String requestRelationshipEndpoint = "relationships";
        JSONObject params = new JSONObject();

        try {
            params.put("username", username);
        } catch (JSONException e) {
            titanResponseListener.responseCompleted(false, null);
            return;
        }
        makeRequestToEndpoint(Request.Method.POST, requestRelationshipEndpoint, params, titanResponseListener);
    }

    /**
     * relationshipId is put into the path as given; accepting is a POST to
     * relationships/{id}/accept with no body.
     */
    public void acceptRelationshipRequest(String relationshipId, final TitanApi.TitanResponseListener titanResponseListener) {
        String acceptRequestRelationshipEndpoint = "relationships/" + relationshipId + "/accept";
        makeRequestToEndpoint(Request.Method.POST, acceptRequestRelationshipEndpoint, null, titanResponseListener);
    }

    /**
     * Denial is a DELETE of the relationship resource itself, e.g. DELETE relationships/17.
     */
    public void denyRelationshipRequest(String relationshipId, final TitanApi.TitanResponseListener titanResponseListener) {
        String denyRequestRelationshipEndpoint = "relationships/" + relationshipId;
        makeRequestToEndpoint(Request.Method.DELETE, denyRequestRelationshipEndpoint, null, titanResponseListener);
    }

    /**
     * Blocking is a POST to relationships/{id}/block with no body.
     */
    public void blockRelationshipRequests(String relationshipId, final TitanApi.TitanResponseListener titanResponseListener) {
        String denyRequestRelationshipEndpoint = "relationships/" + relationshipId + "/block";
        makeRequestToEndpoint(Request.Method.POST, denyRequestRelationshipEndpoint, null, titanResponseListener);
    }
}
