/*
 * Holds one comment on a poll response, parsed from JSON, with optional free-form metadata.
 * JSONObject is not Serializable, so metadata is transient. The custom writeObject and readObject
 * pair carries it as its JSON string after the default fields, and the two must write and read in
 * the same order. Equality and hashing use the id.
 */
package swipe.android.titanHst.model.polling;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanPollComment implements Serializable {

    public final String
            id,
            message;

    public final Date timestamp;

    private transient JSONObject metadata;

    public TitanPollComment(JSONObject commentJson) {
        try {
            this.id = commentJson.getString("id");
            this.message = commentJson.getString("message");
            this.timestamp = TitanUtils.extractDate(commentJson.getString("timestamp"));
            // Metadata that is absent or not an object becomes null.
            this.metadata = commentJson.optJSONObject("metadata");
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanPollComment.class);
        }
    }

    /**
     * Returns null when there is no metadata at all, but an empty string when metadata exists
     * without the key.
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
        return object != null && object instanceof TitanPollComment && (object == this || id.equals(((TitanPollComment) object).id));
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Writes null when there is no metadata, so readObject always has one object to read.
        out.writeObject(metadata != null ? metadata.toString() : null);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String json = (String) in.readObject();
        try {
            metadata = json != null ? new JSONObject(json) : null;
        } catch (JSONException e) {
            // Stored JSON that is not valid fails deserialization instead of giving a comment
            // without metadata.
            throw new InvalidObjectException("metadata");
        }
    }
}
