/*
 * Registers and removes this device's push token with the server, using HubApi's
 * makeRequestToEndpoint on the "v2/users/pushtokens" path. Registration posts a "pushToken" object
 * holding the token, the device type, and the OS and app versions when they are known. When a
 * Context is given, the object also carries the per-type critical notification settings read
 * through TitanUtils. Removal sends a DELETE with the token in the path.
 */
package swipe.android.titanHst.api;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.utils.TitanUtils;

public class PushNotificationsApi extends HubApi {

    public void registerPushToken(Context context, String pushToken, TitanApi.TitanResponseListener listener) {
        JSONObject body = new JSONObject();

        try {
            JSONObject jsonPushToken = new JSONObject();
            jsonPushToken.put("token", pushToken);
            jsonPushToken.put("deviceType", "android");

            // The OS version and the app version are each added only when non-null, so either key
            // can be missing from the body.
            String osVersion = Build.VERSION.RELEASE; // Get the OS version
            if (osVersion != null) {
                jsonPushToken.put("osVersion", osVersion);
            }

            String currentAppVersion = TitanUtils.getCurrentAppVersion(context);
            if (currentAppVersion != null) {
                jsonPushToken.put("appVersion", currentAppVersion);
            }

            // Add a JSONObject containing the critical notification settings if the device has got a context object (can take system notification settings)
            if (context != null) {
                JSONObject criticalNotificationSettings = new JSONObject();
                criticalNotificationSettings.put("alerts", TitanUtils.getCriticalNotificationsSettings(context, TitanUtils.CriticalNotificationType.ALERTS));
                criticalNotificationSettings.put("lockdowns", TitanUtils.getCriticalNotificationsSettings(context, TitanUtils.CriticalNotificationType.LOCKDOWNS));
                criticalNotificationSettings.put("safetyStatus", TitanUtils.getCriticalNotificationsSettings(context, TitanUtils.CriticalNotificationType.SAFETY_STATUS_REQUESTS));
                criticalNotificationSettings.put("emergencyBroadcasts", TitanUtils.getCriticalNotificationsSettings(context, TitanUtils.CriticalNotificationType.EMERGENCY_BROADCASTS));

                jsonPushToken.put("criticalNotificationSettings", criticalNotificationSettings);
            }

            body.put("pushToken", jsonPushToken);
        }
        catch (JSONException e) {
            // If JSON building fails, the listener gets (false, null) and no request is sent.
            listener.responseCompleted(false, null);
            return;
        }

        makeRequestToEndpoint(com.android.volley.Request.Method.POST,"v2/users/pushtokens", body, listener);
    }

    public void removePushToken(String pushToken, TitanApi.TitanResponseListener listener) {
        // There is no body; the token in the path names the registration to delete.
        makeRequestToEndpoint(com.android.volley.Request.Method.DELETE, "v2/users/pushtokens/" + pushToken, null, listener);
    }
}
