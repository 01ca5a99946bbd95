/*
 * Zone in an org unit, with a name and a density threshold. The two JSON constructors differ only
 * in where the org unit comes from, and equality and hashing use only the id.
 */
package swipe.android.titanHst.model.hardware;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanOrgUnit;

public class TitanZone implements Serializable {
    private String id;
    private String name;
    private String orgUnitId;
    private String orgUnitName;
    private Integer densityThreshold;

    public TitanZone(String id, String name, String orgUnitId, String orgUnitName) {
        this.id = id;
        this.name = name;
        this.orgUnitId = orgUnitId;
        this.orgUnitName = orgUnitName;
    }

    /**
     * The org unit is read from a nested "orgUnit" object whose id and name are required. Any
     * missing required key ends in TitanObjectCreationException.
     */
    public TitanZone(JSONObject json) {
        try {
            id = json.getString("id");
            name = json.getString("name");
            JSONObject orgUnitObj = json.getJSONObject("orgUnit");
            orgUnitId = orgUnitObj.getString("id");
            orgUnitName = orgUnitObj.getString("name");
            // optInt gives 0 when the key is absent, so a zone built from JSON never has a null
            // threshold, while the four-argument constructor leaves it null.
            densityThreshold = json.optInt("densityThreshold");
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanZone.class);
        }
    }

    /**
     * The org unit comes from the given TitanOrgUnit, and a null orgUnit also ends in
     * TitanObjectCreationException.
     */
    public TitanZone(JSONObject json, TitanOrgUnit orgUnit) {
        try {
            id = json.getString("id");
            name = json.getString("name");
            orgUnitId = orgUnit.id;
            orgUnitName = orgUnit.name;
            densityThreshold = json.optInt("densityThreshold");
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanZone.class);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOrgUnitId() {
        return orgUnitId;
    }

    public String getOrgUnitName() {
        return orgUnitName;
    }

    /**
     * id is dereferenced here and in equals, so any zone that is compared or hashed needs a
     * non-null id.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TitanZone)) {
            return false;
        } else {
            return this.id.equals(((TitanZone)o).id);
        }
    }

}
