/*
 * Document record that extends TitanFile and is parsed from JSON together with its owning org
 * unit. It holds the name, editable flag, optional media status, creation date, and the roles with
 * access, which are resolved by id through orgUnit.getRole. toJSON adds these fields to
 * TitanFile's JSON, writing the org unit as "orgUnitId" and each role as an object holding only
 * "id". isReady treats a missing media status as ready. Equality and hash code use only id.
 */
package swipe.android.titanHst.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanDocument extends TitanFile implements Serializable {
    public final String name;
    public final TitanOrgUnit orgUnit;
    public final String mediaStatus;

    /**
     * Only role ids the org unit knows end up here. getRolesWithAccess returns this same set, so
     * changes made by callers affect the document.
     */
    private Set<TitanRole> rolesWithAccess = new HashSet<>();
    public final Date creationDate;


    public TitanDocument(TitanOrgUnit orgUnit, JSONObject object) {
        super(object);

        try {
            this.name = object.getString("name");
            // editable is inherited from TitanFile and defaults to false when the key is absent.
            this.editable = object.optBoolean("editable", false);
            this.orgUnit = orgUnit;
            // An explicit JSON null or a missing key both give null, which isReady counts as
            // ready.
            this.mediaStatus = object.isNull("mediaStatus") ? null : object.optString("mediaStatus", null);
            this.creationDate = TitanUtils.extractDate(object.optString("createdAt", null));

            JSONArray rolesArray = object.optJSONArray("roles");
            if (rolesArray != null && rolesArray.length() > 0) {
                for (int i = 0; i < rolesArray.length(); i++) {
                    // orgUnit must be non-null when "roles" has entries; otherwise the resulting
                    // exception becomes TitanObjectCreationException.
                    TitanRole currentRole = orgUnit.getRole(rolesArray.getJSONObject(i).getString("id"));
                    if (currentRole != null) {
                        rolesWithAccess.add(currentRole);
                    }
                }
            }
        } catch (Exception ex) {
            throw new TitanObjectCreationException(TitanDocument.class);
        }
    }

    public Set<TitanRole> getRolesWithAccess() {
        return rolesWithAccess;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject documentJSON = super.toJSON();
        // A failure here is only printed, and the JSON is returned with whatever fields were added
        // before the failure.
        try {
            documentJSON.put("name", this.name);
            documentJSON.put("mediaStatus", this.mediaStatus);
            documentJSON.put("orgUnitId", this.orgUnit.id);
            documentJSON.put("createdAt", TitanUtils.convertToCoreDateFormat(this.creationDate));

            JSONArray rolesArray = new JSONArray();
            for (TitanRole role : rolesWithAccess) {
                JSONObject roleObject = new JSONObject();
                roleObject.put("id", role.id);
                rolesArray.put(roleObject);
            }

            documentJSON.put("roles", rolesArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return documentJSON;
    }

    /**
     * Examples: a null status gives true, "READY" gives true, and any other value gives false.
     */
    public boolean isReady() {
        if (this.mediaStatus == null) {
            return true;
        } else {
            return "READY".equals(this.mediaStatus);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TitanDocument)) return false;
        TitanDocument that = (TitanDocument) o;
        // Objects.equals and Objects.hash accept a null id, so two documents with null ids compare
        // equal.
        return Objects.equals(this.id, that.id);

    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id);
    }

}
