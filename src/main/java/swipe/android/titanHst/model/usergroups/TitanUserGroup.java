/*
 * Parses a user group from JSON: id and type strings, an org unit looked up through the supplied
 * TitanUser, and admin and member lists built entry by entry as TitanUserGroupMember objects. Any
 * exception during parsing is rethrown as TitanObjectCreationException with the original message,
 * so one bad entry rejects the whole group.
 */
package swipe.android.titanHst.model.usergroups;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanUserGroup {

    private String id;
    private TitanUserGroupType type;
    private TitanOrgUnit orgUnit;
    /**
     * Start empty so a group without admins or members arrays gets empty lists, not null; the
     * getters return these same lists.
     */
    private List<TitanUserGroupMember> admins = new ArrayList<>();
    private List<TitanUserGroupMember> members = new ArrayList<>();

    public String getId() {
        return id;
    }

    public TitanOrgUnit getOrgUnit() {
        return orgUnit;
    }

    public TitanUserGroupType getType() {
        return type;
    }

    public List<TitanUserGroupMember> getAdmins() {
        return admins;
    }

    public List<TitanUserGroupMember> getMembers() {
        return members;
    }

    public TitanUserGroup(JSONObject json, TitanUser titanUser) {
        try {
            id = TitanUtils.optString(json, "id", null);
            // If the type string comes back null, fromString yields UNKNOWN rather than null.
            type = TitanUserGroupType.fromString(TitanUtils.optString(json, "type", null));
            // These locals shadow the fields, which is why the loops add through this.admins and
            // this.members.
            JSONArray admins = json.optJSONArray("admins");
            JSONArray members = json.optJSONArray("members");
            // A null titanUser throws here and surfaces as TitanObjectCreationException.
            orgUnit = titanUser.getOrgUnit(TitanUtils.optString(json, "orgUnit", null));
            if (admins != null) {
                for (int i = 0; i < admins.length(); i++) {
                    JSONObject userObject = admins.getJSONObject(i);
                    TitanUserGroupMember member = new TitanUserGroupMember(userObject);
                    this.admins.add(member);
                }
            }
            if (members != null) {
                for (int i = 0; i < members.length(); i++) {
                    JSONObject userObject = members.getJSONObject(i);
                    TitanUserGroupMember member = new TitanUserGroupMember(userObject);
                    this.members.add(member);
                }
            }
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanUserGroup.class, e.getMessage());
        }
    }
}
