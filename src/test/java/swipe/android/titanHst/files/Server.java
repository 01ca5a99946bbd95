package swipe.android.titanHst.files;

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
        String body = text(path);
        try {
            return body == null ? null : new JSONObject(body);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sends a request as the signed-in user, to put back what a test changed; the answer is not read. */
    public static void send(String method, String path, JSONObject body) {
        okhttp3.RequestBody content = body == null ? null
                : okhttp3.RequestBody.create(body.toString(), okhttp3.MediaType.get("application/json"));
        Request request = new Request.Builder().url(System.getProperty("titan.serverUrl") + path).method(method, content)
                .header("Authorization", "Bearer " + UserManager.getInstance().getCredentials().getAccessToken()).build();
        try (Response ignored = new OkHttpClient().newCall(request).execute()) {
            // done
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The body of the answer to GET base + path, or null when the server answers with an error. */
    public static String text(String path) {
        Request request = new Request.Builder().url(System.getProperty("titan.serverUrl") + path)
                .header("Authorization", "Bearer " + UserManager.getInstance().getCredentials().getAccessToken()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
