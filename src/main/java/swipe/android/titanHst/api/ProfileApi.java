/*
 * Fetches the signed-in user's profile with a GET to "profile" and passes the success flag and
 * response to the listener unchanged in either case.
 */
package swipe.android.titanHst.api;

import com.android.volley.Request;

import org.json.JSONObject;

import swipe.android.titanHst.model.TitanCore;

public class ProfileApi extends CoreApi {

    public ProfileApi(TitanCore core) {
        super(core);
    }

    // Get the logged in user's profile
    public void getProfile(TitanApi.TitanResponseListener listener) {
        makeV1Request(Request.Method.GET, "profile", null, (success, response) -> {
            if (success) listener.responseCompleted(success, response);
            else listener.responseCompleted(success, response);
        });
    }

}
