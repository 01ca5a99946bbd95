/*
 * Builds the request bodies and endpoint paths for alert-message calls and hands each one to the
 * v1 request helper inherited from CoreApi. Results reach the caller only through the
 * TitanResponseListener it passes in. Each public method issues at most one request. The only
 * state an instance carries is the core it was built with, which sets the server every path is
 * resolved against.
 */
package swipe.android.titanHst.api;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.model.alerts.TitanAlertMessage;

public class AlertMessagesApi extends CoreApi {

    private static final String TAG = "AlertMessagesApi";

    public AlertMessagesApi(TitanCore core) {
        super(core);
    }

    // ---- SEND ----

    public void sendAlertMessage(String message, String clientMessageId, TitanAlert alert, final TitanApi.TitanResponseListener listener) {
        // The body nests the message fields under one key, as {"alertMessage": {contentMimeType,
        // alert, clientMessageId, message}}, with the MIME type fixed to plain text.
        JSONObject requestJSON = new JSONObject();
        JSONObject messageJSON = new JSONObject();
        try {
            messageJSON.put("contentMimeType", "text/plain");
            messageJSON.put("alert", alert.getId());
            messageJSON.put("clientMessageId", clientMessageId);
            messageJSON.put("message", message);
            requestJSON.put("alertMessage", messageJSON);
        } catch (JSONException e) {
            listener.responseCompleted(false, null);
            return;
        }
        String endPoint = "alertmessages";
        makeV1Request(Request.Method.POST, endPoint, requestJSON, listener);
    }

    // ---- GET ----

    public void getAlertMessage(String alertId, TitanLanguage language, final TitanApi.TitanResponseListener listener) {
        // When no language is given, the query asks for "original" instead of leaving the
        // parameter out.
        String languageString = "original";
        if (language != null) {
            languageString = language.code();
        }
        String endPoint = "alertmessages/" + alertId + "?language=" + languageString;
        makeV1Request(Request.Method.GET, endPoint, null, listener);
    }

    public void getAlertMessages(TitanAlert alert, TitanLanguage language, int offset, int limit, String fromMessage, final TitanApi.TitanResponseListener listener) {
        // For example, offset 40 and limit 20 give "alerts/<id>/messages?limit=20&offset=40". Then
        // "&fromMessage=..." and "&language=..." are appended only when those arguments are
        // non-null.
        String endPoint = "alerts/" + alert.getId() + "/messages?limit=" + limit + "&offset=" + offset;
        if (fromMessage != null) {
            endPoint += "&fromMessage=" + fromMessage;
        }
        if (language != null) {
            endPoint += "&language=" + language.code();
        }
        makeV1Request(Request.Method.GET, endPoint, null, (boolean success, JSONObject responseJSON) -> {
            if (success) {
                // On success the caller gets only the "_embedded" object, which optJSONObject
                // returns as null when it is absent. On failure the caller gets the error body
                // unchanged.
                JSONObject alertMessages = responseJSON.optJSONObject("_embedded");
                listener.responseCompleted(success, alertMessages);
            } else {
                listener.responseCompleted(success, responseJSON);
            }
        });
    }

    public void sendAlertMessageWithMedia(String mediaId, TitanAlertMessage alertMessage, final TitanApi.TitanResponseListener listener) {
        // Media messages are posted to the alert's own messages collection, not to
        // "alertmessages". The body is not wrapped under an outer key.
        String domainEndpoint = "alerts/" + alertMessage.alert.getId() + "/messages";
        JSONObject media = new JSONObject();
        JSONObject mediaWrapper = new JSONObject();

        try {
            media.put("id", mediaId);
            media.put("type", alertMessage.contentType);
            mediaWrapper.put("media", media);
            mediaWrapper.put("clientMessageId", alertMessage.clientMessageId);
        } catch (JSONException e) {
            listener.responseCompleted(false, null);
            return;
        }
        makeV1Request(Request.Method.POST, domainEndpoint, mediaWrapper, listener);
    }

}
