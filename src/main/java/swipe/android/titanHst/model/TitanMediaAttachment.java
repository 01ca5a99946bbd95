/*
 * A media attachment read from a JSON object or copied from a TitanFile. The JSON uses different
 * key names from TitanFile: mediaId, filename and type.
 */
package swipe.android.titanHst.model;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanMediaAttachment implements Serializable {
    public final String id;
    public final String name;
    public final String url;
    public final String previewUrl;
    public final TitanDocumentType type;

    public TitanMediaAttachment(JSONObject jsonMediaAttachment) {
        try {
            this.id = jsonMediaAttachment.getString("mediaId");
            this.name = jsonMediaAttachment.getString("filename");
            this.url = jsonMediaAttachment.getString("url");
            // An absent previewUrl gives null rather than an empty string.
            this.previewUrl = jsonMediaAttachment.optString("previewUrl", null);
            // type is required; an unknown value becomes IMAGE.
            this.type = TitanDocumentType.fromValue(jsonMediaAttachment.getString("type"));
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanMediaAttachment.class);
        }
    }

    public TitanMediaAttachment(TitanFile titanFile) {
        try {
            // The id comes from the file's mediaId, which can be null.
            this.id = titanFile.mediaId;
            this.name = titanFile.name;
            this.url = titanFile.url;
            this.previewUrl = titanFile.previewUrl;
            this.type = titanFile.type;
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanMediaAttachment.class);
        }

    }
}
