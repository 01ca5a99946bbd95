/*
 * Describes a file attached to a chat message: its media id, full URL, preview URL and document
 * type. It is read from server JSON or built locally for an upload, and toJSON writes it back
 * under the same keys.
 */
package swipe.android.titanHst.model.userchat;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.ChatMessageMedia;
import swipe.android.titanHst.model.TitanDocumentType;

public class UserChatMessageMedia extends ChatMessageMedia implements Serializable {
    public final String mediaId;
    public final String previewUrl;
    public final String url;
    public final TitanDocumentType type;

    public UserChatMessageMedia(JSONObject jsonObject) {
        try {
            // url and previewUrl are optional and become empty strings when absent. getString
            // makes mediaId and the type string required.
            url = jsonObject.optString("url");
            mediaId = jsonObject.getString("mediaId");
            previewUrl = jsonObject.optString("previewUrl");
            type = TitanDocumentType.fromValue(jsonObject.getString("type"));
        } catch (Exception e) {
            throw new TitanObjectCreationException(UserChatMessageMedia.class);
        }
    }

    /**
     * Locally built media has no separate preview, so the preview URL is set to the full URL.
     */
    public UserChatMessageMedia(String mediaId, TitanDocumentType type, String url) {
        this.type = type;
        this.url = url;
        this.mediaId = mediaId;
        this.previewUrl = url;
    }

    public JSONObject toJSON() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("url", url);
            jo.put("mediaId", mediaId);
            jo.put("previewUrl", previewUrl);
            jo.put("type", type);
            return jo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getMediaUrl() {
        return url;
    }

    @Override
    public String getMediaPreviewUrl() {
        return previewUrl;
    }

    @Override
    public TitanDocumentType getType() {
        return type;
    }
}
