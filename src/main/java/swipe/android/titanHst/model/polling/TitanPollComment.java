package swipe.android.titanHst.model.polling;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanPollComment implements Serializable {

    public final String
            id,
            message;

    public final Date timestamp;

    private final JSONObject metadata;

    /**
     * id, message and timestamp are required; metadata is optional. Any failure throws
     * TitanObjectCreationException.
     */
    public TitanPollComment(JSONObject commentJson) {
        try {
            this.id = commentJson.getString("id");
            this.message = commentJson.getString("message");
            this.timestamp = TitanUtils.extractDate(commentJson.getString("timestamp"));
            this.metadata = commentJson.optJSONObject("metadata");
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanPollComment.class);
        }
    }

    /**
     * Returns null when there is no metadata. Returns an empty string when metadata lacks the key.
     */
    public String metadataValue(String key) {
        if (this.metadata != null) {
            return metadata.optString(key);
        }
        return null;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        return object != null && object instanceof TitanPollComment && (object == this || object.hashCode() == hashCode());
    }
}
