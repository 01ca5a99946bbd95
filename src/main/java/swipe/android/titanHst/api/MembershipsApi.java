/*
 * Joins and leaves organisation units for the current user through the hub API, reporting each
 * outcome as a MembershipError where null means success. Each call sends a POST or DELETE to a
 * users/memberships endpoint. Its callback turns a failure body into a specific error through
 * parseMembershipError, or into the generic join or remove error when there is no body.
 */
package swipe.android.titanHst.api;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class MembershipsApi extends HubApi {

    /**
     * Outcomes a membership call can report; listeners get null instead when the call succeeded.
     */
    public enum MembershipError {
        NO_DEFAULT_ROLE,
        INVALID_ORG_UNIT_CODE,
        JOIN_ERROR,
        REMOVE_ERROR,
    }

    public interface MembershipOperationListener {
        void membershipOperationComplete(MembershipError error);
    }

    public MembershipsApi() {
        super();
    }

    public void addMembership(String codeString, MembershipOperationListener listener) {
        JSONObject cred = new JSONObject();
        try {
            // The code is sent as orgUnitCode. If building the body throws, the listener gets
            // JOIN_ERROR at once and no request is made.
            cred.put("orgUnitCode", codeString);
        } catch (JSONException ignored) {
            listener.membershipOperationComplete(MembershipError.JOIN_ERROR);
            return;
        }

        makeRequestToEndpoint(Request.Method.POST, "users/memberships", cred, (success, object) -> {
            if(!success) {
                // A failure with no body can't be parsed, so it falls back to the generic error
                // for the operation.
                if(object == null) {
                    listener.membershipOperationComplete(MembershipError.JOIN_ERROR);
                    return;
                }

                listener.membershipOperationComplete(parseMembershipError(object, false));
            } else {
                listener.membershipOperationComplete(null);
            }
        });

    }

    /**
     * Sends a single DELETE with identifier appended unencoded as the orgUnitId query value.
     */
    public void removeAllMemberships(String identifier, MembershipOperationListener listener) {
        String endpoint = "v2/users/memberships" + "?orgUnitId=" + identifier;

        makeRequestToEndpoint(Request.Method.DELETE, endpoint, null, (success, object) -> {
            if(!success) {
                if(object == null) {
                    listener.membershipOperationComplete(MembershipError.REMOVE_ERROR);
                    return;
                }

                listener.membershipOperationComplete(parseMembershipError(object, true));
            } else {
                listener.membershipOperationComplete(null);
            }
        });
    }

    /**
     * Unlike removeAllMemberships, the identifier goes in the path rather than the query; the
     * callback handling is the same.
     */
    public void removeMembership(String identifier, MembershipOperationListener listener) {
        String endpoint = "v2/users/memberships/" + identifier;

        makeRequestToEndpoint(Request.Method.DELETE, endpoint, null, (success, object) -> {
            if(!success) {
                if(object == null) {
                    listener.membershipOperationComplete(MembershipError.REMOVE_ERROR);
                    return;
                }

                listener.membershipOperationComplete(parseMembershipError(object, true));
            } else {
                listener.membershipOperationComplete(null);
            }
        });

    }

    /**
     * Maps the server's errorCode: "TITAN_CORE_ERROR" gives NO_DEFAULT_ROLE and "NOT_FOUND" gives
     * INVALID_ORG_UNIT_CODE. Anything else, or a missing errorCode, falls to the default case:
     * REMOVE_ERROR when remove is true, JOIN_ERROR otherwise.
     */
    private MembershipError parseMembershipError(JSONObject obj, boolean remove) {
        String code = obj.optString("errorCode", "");
        switch (code) {
            case "TITAN_CORE_ERROR":
                return MembershipError.NO_DEFAULT_ROLE;
            case "NOT_FOUND":
                return MembershipError.INVALID_ORG_UNIT_CODE;
            default: return remove ? MembershipError.REMOVE_ERROR : MembershipError.JOIN_ERROR;
        }
    }
}
