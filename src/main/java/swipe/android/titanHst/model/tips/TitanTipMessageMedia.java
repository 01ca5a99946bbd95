/*
 * Describes a file attached to a tip message. It is built either from server JSON or as a local
 * placeholder during upload. The chat UI reads its URLs and type through the ChatMessageMedia
 * getters, and toJSON serializes it back out.
 */
package swipe.android.titanHst.model.tips;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.ChatMessageMedia;
import swipe.android.titanHst.model.TitanDocumentType;

public class TitanTipMessageMedia extends ChatMessageMedia implements Serializable
{
    public final String id;
    public final String url;
    public final String status;
    public final String previewUrl;
    public final TitanDocumentType type;

    /**
     * The keys id, url, status and type are required. previewUrl becomes null when the key is
     * absent or JSON null, because isNull covers both cases.
     */
    public TitanTipMessageMedia(JSONObject jsonObject)
    {
        try
        {
            id = jsonObject.getString("id");
            url = jsonObject.getString("url");
            status = jsonObject.getString("status");
            previewUrl = jsonObject.isNull("previewUrl") ? null : jsonObject.optString("previewUrl");
            type = TitanDocumentType.fromValue(jsonObject.getString("type"));
        } catch (Exception e)
        {
            throw new TitanObjectCreationException(TitanTipMessageMedia.class);
        }
    }

    /**
     * Placeholder for a file that has not been uploaded yet. The single id value, in practice a
     * local file path, also serves as url and previewUrl, so the UI can show the file before the
     * server returns real URLs.
     */
    public TitanTipMessageMedia(String id, String status, TitanDocumentType type)
    {
        try
        {
            this.id = id;
            this.url = id;
            this.status = status;
            this.previewUrl = id;
            this.type = type;
        } catch (Exception e)
        {
            throw new TitanObjectCreationException(TitanTipMessageMedia.class);
        }
    }

    /**
     * Writes the type under "fileType" and leaves out status. previewUrl is included only when it
     * is non-null.
     */
    public JSONObject toJSON()
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("id", id);
            jsonObject.put("url", url);
            if (previewUrl != null)
                jsonObject.put("previewUrl", previewUrl);
            jsonObject.put("fileType", type.toString());
        } catch (Exception e)
        {
            throw new TitanObjectCreationException(TitanTipMessageMedia.class);
        }

        return jsonObject;
    }

    @Override
    public TitanDocumentType getType()
    {
        return type;
    }

    @Override
    public String getMediaUrl()
    {
        return url;
    }

    @Override
    public String getMediaPreviewUrl()
    {
        return previewUrl;
    }
}
