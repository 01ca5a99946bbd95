package swipe.android.titanHst.model.tmed;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

/**
 * The provider a medical request is assigned to. "id" and "name" are required; any failure
 * becomes TitanObjectCreationException.
 */
public class TitanMedicalRequestAssignedUser implements Serializable {
    private final String id;
    private final String name;

    public TitanMedicalRequestAssignedUser(JSONObject json) {
        try {
            this.id = json.getString("id");
            this.name = json.getString("name");
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanMedicalRequestAssignedUser.class);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
