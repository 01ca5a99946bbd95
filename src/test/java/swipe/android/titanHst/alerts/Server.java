package swipe.android.titanHst.alerts;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import swipe.android.titanHst.stubserver.StubServer;

/** Another user's device: calls to the stand-in server's core as that user, outside the app under test. */
public final class Server {

    private Server() {
    }

    /** Sends a request to core1 as the user and returns the answer's JSON; fails on an error status. */
    public static JSONObject call(String username, String method, String path, JSONObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(StubServer.start() + "/core/core1/api/v1/" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + StubServer.store().accessToken(username));
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (c.getResponseCode() >= 400) {
                throw new AssertionError(method + " " + path + ": " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return new JSONObject(bytes.toString(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The user sends an alert of this type at North High, with the device's fix, and gets its id. */
    public static String sendAlert(String username, String type) throws Exception {
        JSONObject alert = new JSONObject().put("type", type).put("orgUnit", "ou-north").put("latitude", 40.0).put("longitude", -75.0);
        return call(username, "POST", "alerts", new JSONObject().put("alert", alert)).getString("id");
    }

    static void message(String username, String alertId, String text) throws Exception {
        JSONObject message = new JSONObject().put("alert", alertId).put("message", text).put("contentMimeType", "text/plain");
        call(username, "POST", "alertmessages", new JSONObject().put("alertMessage", message));
    }
}
