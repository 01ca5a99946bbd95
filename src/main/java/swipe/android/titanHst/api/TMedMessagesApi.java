/*
 * Sends and fetches the chat messages of a medical alert through CoreApi's makeV1Request. Text
 * messages go to "alertmessages" with the alert id in the body, while media messages and the
 * message list use paths under "alerts/{id}/messages". A language selects a translation: single
 * fetches send "original" when none is given, while list fetches leave the parameter out.
 */
package swipe.android.titanHst.api;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.tmed.TitanMedicalRequest;

public class TMedMessagesApi extends CoreApi {

    public TMedMessagesApi(TitanCore titanCore) {
        super(titanCore);
    }

    /**
     * The body is
     * {"alertMessage":{"contentMimeType":"text/plain","alert":id,"clientMessageId":...,"message":text}};
     * a JSON failure gives (false, null) at once.
     */
    public void sendMedicalRequestMessage(String text, String clientMessageId, TitanMedicalRequest medicalRequest, final TitanApi.TitanResponseListener titanResponseListener) {
        JSONObject params = new JSONObject();
        JSONObject message = new JSONObject();
        try {
            message.put("contentMimeType", "text/plain");
            message.put("alert", medicalRequest.getId());
            message.put("clientMessageId", clientMessageId);
            message.put("message", text);
            params.put("alertMessage", message);
        } catch (JSONException e) {
            titanResponseListener.responseCompleted(false, null);
            return;
        }
        String sendMedicalRequestMessageEndpoint = "alertmessages";
        makeV1Request(Request.Method.POST, sendMedicalRequestMessageEndpoint, params, titanResponseListener);
    }

    public void getMedicalRequestMessage(String messageId, TitanLanguage language, final TitanApi.TitanResponseListener titanResponseListener) {
        String languageCode = language == null ? "original" : language.code();
        String messageEndpoint = "alertmessages/" + messageId + "?language=" + languageCode;
        makeV1Request(Request.Method.GET, messageEndpoint, null, titanResponseListener);
    }

    /**
     * Example: limit 20, offset 0 and after "m5" give
     * "alerts/{id}/messages?limit=20&offset=0&fromMessage=m5"; a success passes on only
     * "_embedded".
     */
    public void getMedicalRequestMessages(TitanMedicalRequest medicalRequest, TitanLanguage language, int offset, int limit, String after, final TitanApi.TitanResponseListener titanResponseListener) {
        String getMedicalRequestMessagesEndpoint = "alerts/" + medicalRequest.getId() + "/messages?limit=" + limit + "&offset=" + offset;
        if (after != null) {
            getMedicalRequestMessagesEndpoint += "&fromMessage=" + after;
        }
        if (language != null) {
            getMedicalRequestMessagesEndpoint += "&language=" + language.code();
        }
        makeV1Request(Request.Method.GET, getMedicalRequestMessagesEndpoint, null, (responseSuccess, response) -> {
            if (responseSuccess) {
                titanResponseListener.responseCompleted(responseSuccess, response.optJSONObject("_embedded"));
            } else {
                titanResponseListener.responseCompleted(responseSuccess, response);
            }
        });
    }

    /**
     * The body puts clientMessageId beside a "media" object {"id","type"}, unlike the text form,
     * which nests everything under "alertMessage".
     */
    public void sendMedicalRequestMessageWithMedia(String mediaId, String contentType, TitanMedicalRequest medicalRequest, String clientMessageId, final TitanApi.TitanResponseListener titanResponseListener) {
        String messageEndpoint = "alerts/" + medicalRequest.getId() + "/messages";
        JSONObject params = new JSONObject();
        try {
            params.put("clientMessageId", clientMessageId);
            JSONObject media = new JSONObject();
            media.put("id", mediaId);
            media.put("type", contentType);
            params.put("media", media);
        } catch (JSONException e) {
            titanResponseListener.responseCompleted(false, null);
            return;
        }
        makeV1Request(Request.Method.POST, messageEndpoint, params, titanResponseListener);
    }
}
