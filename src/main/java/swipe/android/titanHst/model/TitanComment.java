/*
 * Immutable comment parsed from JSON. It holds the message and timestamp, author details from
 * "_embedded"."user", and an optional metadata object read later by key. Because JSONObject is not
 * Serializable, metadata is transient, and custom writeObject and readObject methods carry it as a
 * JSON string. Equality and hash code use only id.
 */
package swipe.android.titanHst.model;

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

public class TitanComment implements Serializable {
    public final String id;
    public final String message;
    public final Date timestamp;
    public final String userId;
    public final String userLastName;
    public final String userFirstName;
    public final String userPhoneNumber;
    public final String roleName;

    /**
     * Kept out of default serialization; writeObject and readObject store and rebuild it from its
     * string form.
     */
    private transient JSONObject metadata;

    public TitanComment(JSONObject object) {
        try {
            this.id = object.getString("id");
            this.message = object.getString("message");
            this.timestamp = TitanUtils.extractDate(object.getString("timestamp"));
            this.metadata = object.optJSONObject("metadata");

            JSONObject userObject = object.getJSONObject("_embedded").getJSONObject("user");
            this.userId = userObject.getString("id");
            this.userLastName = userObject.getString("lastName");
            this.userFirstName = userObject.getString("firstName");
            // isNull is also true for a missing key, so both an absent phone and an explicit JSON
            // null give null.
            this.userPhoneNumber = userObject.isNull("phone") ? null : userObject.optString("phone");
            // A missing role gives null. The other user fields are required and throw if absent.
            this.roleName = userObject.optString("role", null);
        } catch (Exception ex) {
            // Any missing required field or bad timestamp surfaces as this single exception type,
            // and the cause is not attached.
            throw new TitanObjectCreationException(TitanComment.class);
        }
    }

    /**
     * Metadata is written after the default fields, as a string or null. readObject must read in
     * this same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(this.metadata != null ? this.metadata.toString() : null);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String json = (String) in.readObject();
        try {
            // A stored string that is not valid JSON fails deserialization with
            // InvalidObjectException.
            this.metadata = json != null ? new JSONObject(json) : null;
        } catch (JSONException ex) {
            throw new InvalidObjectException("metadata");
        }
    }

    /**
     * Returns null when there is no metadata. When metadata exists, a missing key yields
     * optString's empty string instead.
     */
    public String metadataValue(String key) {
        if (this.metadata != null) {
            return this.metadata.optString(key);
        }

        return null;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof TitanComment)) {
            return false;
        } else if (obj == this) {
            return true;
        } else {
            return this.id.equals(((TitanComment) obj).id);
        }
    }
}
