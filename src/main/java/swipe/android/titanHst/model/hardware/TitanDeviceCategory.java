/*
 * An immutable pair of category id and name, built directly or from JSON where both keys are
 * required. Identity is the id alone.
 */
package swipe.android.titanHst.model.hardware;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanDeviceCategory {

    public final String id;
    public final String name;

    public TitanDeviceCategory(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Both final fields are assigned inside the try, and a missing key throws a
     * TitanObjectCreationException instead of returning a partial object.
     */
    public TitanDeviceCategory(JSONObject source) {
        try {
            this.id = source.getString("id");
            this.name = source.getString("name");

        } catch (JSONException e) {
            throw new TitanObjectCreationException(TitanDeviceCategory.class);
        }
    }

    /**
     * The name is ignored here. The hash uses the id and gives 0 for a null id.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof TitanDeviceCategory) {
            return ((TitanDeviceCategory) other).id.equals(id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
