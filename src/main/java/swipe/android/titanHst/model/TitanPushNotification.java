/*
 * Turns an incoming push payload, either a Firebase RemoteMessage data map or an Android Bundle,
 * into an immutable value holding the message text, sub-type, optional JSON content and a resolved
 * PushNotificationType. Both parsing constructors read the numeric "type" string and pass it
 * through getType, which throws TitanObjectCreationException for any code it does not list.
 * Because getType reads the message field for code 2, each constructor assigns message before
 * calling getType. getJSONObject parses the stored content on every call and returns null instead
 * of throwing.
 */
package swipe.android.titanHst.model;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

/***
 * Class that represents a push notification that was sent to the device
 */
public class TitanPushNotification implements Serializable {

    private static final String TYPE_KEY = "type";

    private static final String SUB_TYPE_KEY = "subType";

    private static final String MESSAGE_KEY = "message";

    private static final String RESOLVED = "resolved";

    private static final String CONTENT_KEY = "content";

    public enum PushNotificationType {
        CHAT,
        BROADCAST,
        ALERT_START,
        ALERT_END,
        UNRESOLVED_ALERT,
        ALERT_MESSAGE,
        TIP_START,
        TIP_MESSAGE,
        TIP_RESOLVED,
        LOCKDOWN,
        AUDIO_CALL_START,
        AUDIO_CALL_END,
        VIDEO_CALL_START,
        VIDEO_CALL_END,
        POPULATION_STATUS,
        POLL,
        MEDICAL_ALERT_START,
        MEDICAL_ALERT_MESSAGE,
        MEDICAL_ALERT_RESOLVED,
        ZONE_DENSITY,
        COVID_QUESTIONNAIRE,
        LOCAL_TRACING
    }

    /***
     * Maps the numeric push notification type to a {@link PushNotificationType}
     * @param type Type of push notification received
     * @return
     */
    private PushNotificationType getType(int type){
        // Codes are not contiguous: for example 4 or 6 fall to the default and throw, while 91
        // through 95 all become MEDICAL_ALERT_MESSAGE. LOCAL_TRACING has no numeric code here and
        // can only come from the type-only constructor.
        switch (type) {
            case 1:
                return TitanPushNotification.PushNotificationType.BROADCAST;

            case 2:
                // Code 2 splits on the message text with a case-sensitive match, so "alert
                // resolved" gives ALERT_END while a null message or "Resolved" gives ALERT_START.
                if (message != null && message.contains(RESOLVED)){
                    return TitanPushNotification.PushNotificationType.ALERT_END;
                }
                return TitanPushNotification.PushNotificationType.ALERT_START;

            case 3:
                return TitanPushNotification.PushNotificationType.ALERT_MESSAGE;

            case 5:
                return TitanPushNotification.PushNotificationType.LOCKDOWN;

            case 7:
                return TitanPushNotification.PushNotificationType.POPULATION_STATUS;

            case 80:
                return TitanPushNotification.PushNotificationType.TIP_START;

            case 81:
                return TitanPushNotification.PushNotificationType.TIP_MESSAGE;

            case 82:
                return TitanPushNotification.PushNotificationType.TIP_RESOLVED;

            case 90:
                return TitanPushNotification.PushNotificationType.MEDICAL_ALERT_START;

            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
                return TitanPushNotification.PushNotificationType.MEDICAL_ALERT_MESSAGE;

            case 96:
                return TitanPushNotification.PushNotificationType.MEDICAL_ALERT_RESOLVED;

            case 100:
                return TitanPushNotification.PushNotificationType.CHAT;

            case 200:
                return TitanPushNotification.PushNotificationType.POLL;

            case 300:
                return TitanPushNotification.PushNotificationType.COVID_QUESTIONNAIRE;

            case 1400:
                return TitanPushNotification.PushNotificationType.ZONE_DENSITY;

            case 21:
                return TitanPushNotification.PushNotificationType.AUDIO_CALL_START;

            case 22:
                return TitanPushNotification.PushNotificationType.AUDIO_CALL_END;

            case 23:
                return TitanPushNotification.PushNotificationType.VIDEO_CALL_START;

            case 24:
                return TitanPushNotification.PushNotificationType.VIDEO_CALL_END;

            case 25:
                return TitanPushNotification.PushNotificationType.UNRESOLVED_ALERT;

            default:
                throw new TitanObjectCreationException(TitanPushNotification.class);
        }
    }

    public final String message;
    public final String subType;
    public final String json;
    public final PushNotificationType type;

    /***
     * Builds a notification that only carries a type.
     * @param type
     */
    public TitanPushNotification(PushNotificationType type){
        // Fields are empty strings rather than null, so getJSONObject on this instance attempts
        // the parse and returns null.
        this.message = "";
        this.subType = "";
        this.json = "";
        this.type = type;
    }

    /***
     * Builds a TitanPushNotification from a Bundle
     * @param extras Bundle containing the push notification information
     */
    public TitanPushNotification(Bundle extras) {
        this.message = extras.getString(MESSAGE_KEY);
        // A missing or non-numeric "type" makes parseInt throw NumberFormatException, which is not
        // converted into TitanObjectCreationException.
        int type = Integer.parseInt(extras.getString(TYPE_KEY));
        this.type = getType(type);
        this.subType = extras.getString(SUB_TYPE_KEY);
        // Bundle payloads never carry content here, so getJSONObject always returns null for them.
        this.json = null;
    }

    /**
     * Builds a TitanPushNotification from the RemoteMessage
     * @param message RemoteMessage received
     */
    public TitanPushNotification(RemoteMessage message) {

        // Valid push notification has a data element
        if (message == null || message.getData() == null) {
            throw new TitanObjectCreationException(TitanPushNotification.class);
        }
        Map<String, String> data = message.getData();

        // Same parse as the Bundle path: a missing or non-numeric "type" escapes as
        // NumberFormatException.
        int type = Integer.parseInt(data.get(TYPE_KEY));
        this.subType = data.get(SUB_TYPE_KEY);
        this.message = data.get(MESSAGE_KEY);
        // Content is optional; when the key is absent json stays null and getJSONObject returns
        // null.
        if(data.containsKey(CONTENT_KEY)){
            this.json = data.get(CONTENT_KEY);
        }else{
            this.json = null;
        }
        this.type = getType(type);
    }

    /***
     * Parses the `content` portion of the notification as JSON
     * @return
     */
    public JSONObject getJSONObject(){
        // Callers must null-check the result, which is null both when there is no content and when
        // the content is not a valid JSON object.
        if (json == null){
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
