/*
 * Parses one media item's id, type, URL and preview URL from JSON into final fields and writes
 * them back under the same keys.
 */
package swipe.android.titanHst.model.hardware;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanDocumentType;

public class TitanDeviceMedia implements Serializable {

    public final String url;
    public final String id;
    public final String previewUrl;
    public final TitanDocumentType type;

    public TitanDeviceMedia(final JSONObject source) throws TitanObjectCreationException {
        try {
            // url and previewUrl become empty strings when absent. id and type use getString, so a
            // missing one aborts construction with TitanObjectCreationException.
            url = source.optString("url");
            id = source.getString("id");
            previewUrl = source.optString("previewUrl");
            type = TitanDocumentType.fromValue(source.getString("type"));
        } catch (final Exception e) {
            throw new TitanObjectCreationException(TitanDeviceMedia.class);
        }
    }

    public JSONObject toJSON() {
        try {
            final JSONObject result = new JSONObject();
            result.put("url", url);
            result.put("id", id);
            result.put("previewUrl", previewUrl);
            result.put("type", type);
            return result;
        } catch (Exception ignore) {
            ignore.printStackTrace();
            // A null return means building the JSON failed, so callers must check for it.
            return null;
        }
    }
}
