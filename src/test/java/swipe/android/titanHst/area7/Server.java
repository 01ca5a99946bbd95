package swipe.android.titanHst.area7;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import swipe.android.titanHst.data.UserManager;

/** Asks the stand-in server, as the signed-in user, what it now holds. */
public final class Server {

    private Server() {
    }

    /** The JSON answer to GET base + path, or null when the server answers with an error. */
    public static JSONObject get(String path) {
        Request request = new Request.Builder().url(System.getProperty("titan.serverUrl") + path)
                .header("Authorization", "Bearer " + UserManager.getInstance().getCredentials().getAccessToken()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.isSuccessful() ? new JSONObject(response.body().string()) : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
