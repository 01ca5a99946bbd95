/*
 * Sends two password calls to the hub API. One posts a token with a new password to the reset
 * endpoint; the other posts a token alone to the forgot/exchange endpoint.
 */
package swipe.android.titanHst.api;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordsApi extends HubApi {

    public PasswordsApi() {
        super();
    }

    public void resetPassword(String token, String password, TitanResponseListener responseListener) {
        JSONObject cred = new JSONObject();
        // If the JSON body can't be built, the listener gets (false, null) and no request is sent;
        // both methods follow this rule.
        try {
            cred.put("token", token);
            cred.put("password", password);
        } catch (JSONException ignored) {
            responseListener.responseCompleted(false, null);
            return;
        }

        makeRequestToEndpoint(Request.Method.POST, "v2/users/password/reset", cred, responseListener);
    }


    public void exchangeToken(String token, TitanResponseListener responseListener) {
        JSONObject cred = new JSONObject();
        try {
            cred.put("token", token);
        }
        catch (JSONException ignored) {
            responseListener.responseCompleted(false, null);
            return;
        }

        makeRequestToEndpoint(Request.Method.POST, "v2/users/password/forgot/exchange", cred, responseListener);
    }

}
