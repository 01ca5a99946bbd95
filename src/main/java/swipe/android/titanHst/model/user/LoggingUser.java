/*
 * Captures one log entry with the user, app version, OS version and device it came from, stamped
 * at construction, and turns it into a JSON string with snake_case keys.
 */
package swipe.android.titanHst.model.user;

import java.util.Date;

import org.json.JSONObject;

public class LoggingUser {

    private String log;
    private String userId;
    private String appVersion;
    private String osVersion;
    private String device;
    private String timestamp;

    public LoggingUser(String log, String userId, String appVersion, String osVersion, String device) {
        // The timestamp is fixed when the object is built, not when it is serialized, and is
        // stored as the text form of java.util.Date.
        this.timestamp = new Date().toString();
        this.log = log;
        this.userId = userId;
        this.appVersion = appVersion;
        this.osVersion = osVersion;
        this.device = device;
    }

    public String buildJSONString() {
        try {
            JSONObject requestObject = new JSONObject();
            requestObject.put("timestamp", timestamp);
            requestObject.put("log", log);
            requestObject.put("user_id", userId);
            requestObject.put("app_version", appVersion);
            requestObject.put("os_version", osVersion);
            requestObject.put("device", device);
            return requestObject.toString();

        }catch (Exception e){
            e.printStackTrace();
        }
        // Reached only when building the JSON throws, so callers get null instead of an exception.
        return null;
    }
}
