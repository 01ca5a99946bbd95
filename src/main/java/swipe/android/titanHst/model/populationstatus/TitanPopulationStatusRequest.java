/*
 * Parses a status request from server JSON against a given org unit, reading the id, active flag,
 * timestamp, the roles it was sent to, and the sender's name and role. Role ids are resolved
 * through the org unit, while role names from the JSON are kept in a separate list. Any parse
 * failure becomes a creation exception. The role getters return copies, so callers cannot change
 * the request's collections.
 */
package swipe.android.titanHst.model.populationstatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanIdentifier;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanPopulationStatusRequest implements Serializable {

    public final Date creationDate;
    public final TitanOrgUnit orgUnit;
    public final String id;
    public final boolean active;
    private Set<TitanRole> roles;
    private List<String> sentToRoles;
    public String senderName;
    public String senderRole;


    public TitanPopulationStatusRequest(JSONObject jsonObject, TitanOrgUnit orgUnit) {

        this.orgUnit = orgUnit;

        try {
            // getString and getBoolean throw when the key is missing, unlike the opt calls below,
            // so id, active and timestamp are required.
            id = jsonObject.getString("id");
            active = jsonObject.getBoolean("active");
            creationDate = TitanUtils.extractDate(jsonObject.getString("timestamp"));
            Set<TitanRole> roles = new HashSet<>();
            List<String> sentRoles = new ArrayList<>();
            // Without _embedded, roles and sentToRoles stay empty and senderName and senderRole
            // stay null.
            JSONObject embeddedJsonObject = jsonObject.optJSONObject("_embedded");
            if (embeddedJsonObject != null) {
                JSONArray jsonRoles = embeddedJsonObject.optJSONArray("roles");
                if (jsonRoles != null) {
                    for (int i = 0; i < jsonRoles.length(); i++) {
                        JSONObject roleJson = jsonRoles.getJSONObject(i);
                        //role names are kept separately, since a role id may not resolve
                        //to a role of the org unit
                        String roleName = roleJson.optString("name");
                        TitanIdentifier role = new TitanIdentifier(roleJson);
                        // A role id the org unit does not know is left out of roles, though its
                        // name can still be added to sentToRoles.
                        TitanRole orgRole = orgUnit.getRole(role.id);
                        if (orgRole != null) {
                            roles.add(orgRole);
                        }
                        if (!StringUtils.isEmpty(roleName)) {
                            sentRoles.add(roleName);
                        }

                    }
                }
                JSONObject userJSON = embeddedJsonObject.optJSONObject("user");
                // If user is missing, optJSONObject returns null and this call throws, so the
                // whole request fails to build; optString gives an empty string for a missing name
                // or role.
                senderName = userJSON.optString("name");
                senderRole = userJSON.optString("role");
            }
            // The fields are assigned only after parsing completes, with whatever roles and names
            // were collected.
            this.roles = roles;
            this.sentToRoles = sentRoles;
        } catch (Exception ex) {
            throw new TitanObjectCreationException(TitanPopulationStatusRequest.class);
        }
    }

    public Set<TitanRole> getRoles() {
        return new HashSet<>(roles);
    }

    /**
     * Builds a fresh identifier from the id and name of each resolved role.
     */
    public Set<TitanIdentifier> getRoleIdentifiers() {
        Set<TitanIdentifier> result = new HashSet<>();
        for (TitanRole role : this.roles) {
            result.add(new TitanIdentifier(role.id, role.name));
        }

        return result;
    }

    public List<String> getSentToRoles() {
        return new ArrayList<>(sentToRoles);
    }
}
