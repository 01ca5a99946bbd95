/*
 * Sends and fetches the messages of a tip through CoreApi. Posts and single fetches go through
 * makeV1Request with paths under "tips/{id}/messages"; the list fetch instead builds the full URL
 * with urlWithEndpoint and uses makeJsonArrayRequest, reporting through an array listener. A
 * language picks a translation, and single fetches default to "original".
 */
package swipe.android.titanHst.api;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.tips.TitanTip;
import swipe.android.titanHst.model.tips.TitanTipMessage;

public class TipMessagesApi extends CoreApi {

    public static final String TAG = "TipMessagesApi";

    public TipMessagesApi(TitanCore titanCore) {
        super(titanCore);
    }

    /**
     * The body is {"message":{"clientMessageId":...,"text":...}}; a JSON failure reports (false,
     * null) without a request.
     */
    public void sendTipMessage(String text, String clientMessageId, TitanTip tip, final TitanApi.TitanResponseListener titanResponseListener) {
        String tipMessageEndpoint = "tips/" + tip.getId() + "/messages";

        JSONObject params = new JSONObject();
        JSONObject messageObject = new JSONObject();
        try {
            messageObject.put("clientMessageId", clientMessageId);
            messageObject.put("text", text);
            params.put("message", messageObject);
        } catch (JSONException e) {
            titanResponseListener.responseCompleted(false, null);
            return;
        }
        makeV1Request(Request.Method.POST, tipMessageEndpoint, params, titanResponseListener);
    }

    /**
     * Reads the tip, media id and media type from tipMessage; the type is sent as its toString()
     * form, nested as {"message":{"clientMessageId","media":{"id","type"}}}.
     */
    public void sendTipMessageWithMedia(TitanTipMessage tipMessage, final TitanApi.TitanResponseListener titanResponseListener) {
        String tipMessageEndpoint = "tips/" + tipMessage.getTip().getId() + "/messages";

        JSONObject params = new JSONObject();
        JSONObject messageObject = new JSONObject();
        JSONObject mediaObject = new JSONObject();

        try {
            messageObject.put("clientMessageId", tipMessage.getClientMessageId());
            mediaObject.put("id", tipMessage.getMedia().id);
            mediaObject.put("type", tipMessage.getMedia().type.toString());
            messageObject.put("media", mediaObject);
            params.put("message", messageObject);
        } catch (JSONException e) {
            titanResponseListener.responseCompleted(false, null);
            return;
        }

        makeV1Request(Request.Method.POST, tipMessageEndpoint, params, titanResponseListener);
    }

    public void getTipMessage(String tipId, String messageId, TitanLanguage language, final TitanApi.TitanResponseListener titanResponseListener) {
        // A null language asks for "original".
        String languageCode = language == null ? "original" : language.code();
        String getMessageEndpoint = "tips/" + tipId + "/messages/" + messageId + "?language=" + languageCode;
        makeV1Request(Request.Method.GET, getMessageEndpoint, null, titanResponseListener);
    }

    /**
     * Paging uses an "after" parameter here rather than the "fromMessage" used for alert messages.
     * A success always reports true with the array; any error reports (false, null), dropping its
     * details.
     */
    public void getTipMessages(TitanTip tip, TitanLanguage language, int offset, int limit, String after, final TitanApi.TitanArrayResponseListener titanResponseListener) {
        String getTipMessagesEndpoint = "tips/" + tip.getId() + "/messages?limit=" + limit + "&offset=" + offset;
        if (after != null) {
            getTipMessagesEndpoint += "&after=" + after;
        }
        if (language != null) {
            getTipMessagesEndpoint += "&language=" + language.code();
        }
        makeJsonArrayRequest(Request.Method.GET, urlWithEndpoint(getTipMessagesEndpoint), response -> {
            titanResponseListener.responseCompleted(true, response);
        }, error -> {
            titanResponseListener.responseCompleted(false, null);
        });
    }
}
