/*
 * Describes a stored file or media item, read from JSON or built from a chat media object, and
 * written back with toJSON using the same keys the JSON constructor reads, so a serialized file
 * parses back to the same values. url is the one field that can be reassigned after construction.
 */
package swipe.android.titanHst.model;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanFile implements Serializable {
    public final String id;
    public final String name;
    public String url;
    public final String previewUrl;
    public final String mediaId;
    public final TitanDocumentType type;
    protected boolean editable;

    public TitanFile(JSONObject jsonFile) {
        try {
            this.id = jsonFile.getString("id");
            this.url = jsonFile.getString("url");
            this.name = jsonFile.getString("name");
            // editable is optional and defaults to false; the media constructor never sets it, so
            // media files are never editable.
            this.editable = jsonFile.optBoolean("editable", false);
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // leaves the field null.
            this.mediaId = jsonFile.isNull("mediaId") ? null : jsonFile.optString("mediaId");
            this.previewUrl = jsonFile.isNull("previewUrl") ? null : jsonFile.optString("previewUrl");
            // fileType is required, but an unknown value still parses and becomes IMAGE.
            this.type = TitanDocumentType.fromValue(jsonFile.getString("fileType"));
        } catch (Exception e) {
            // Exception is caught rather than JSONException, so runtime failures during parsing
            // are wrapped as well.
            throw new TitanObjectCreationException(TitanFile.class);
        }
    }

    /**
     * The same id fills both id and mediaId, and the name is the fixed label "Media".
     */
    public TitanFile(ChatMessageMedia media, String id) {
        try {
            this.id = id;
            this.url = media.getMediaUrl();
            this.name = "Media";
            this.mediaId = id;
            this.previewUrl = media.getMediaPreviewUrl();
            this.type = media.getType();
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanFile.class);
        }
    }

    public JSONObject toJSON() {
        JSONObject jsonFile = new JSONObject();
        try {
            jsonFile.put("id", this.id);
            jsonFile.put("url", this.url);
            jsonFile.put("name", this.name);
            jsonFile.put("editable", this.editable);
            // Null optional fields are left out, so the JSON constructor reads them back as null.
            if (this.mediaId != null) jsonFile.put("mediaId", this.mediaId);
            if (this.previewUrl != null) jsonFile.put("previewUrl", this.previewUrl);
            jsonFile.put("fileType", this.type.toString());
            return jsonFile;
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanFile.class);
        }
    }

    public boolean isEditable() {
        return editable;
    }

}
