package swipe.android.titanHst.model.alerts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.user.TitanUser;

/**
 * A user added to an alert as an invitee, or found by an invitee search. Equality and hash go by
 * userId alone.
 */
public class TitanAlertAddedUser implements Serializable {
    public final String userId;
    public final String firstName;
    public final String lastName;
    public final List<TitanMembership> memberships = new ArrayList<>();

    /**
     * id, firstName and lastName are required. Each entry of the optional "memberships" array
     * names an org unit and a role by id; entries whose org unit or role the app user does not
     * know are dropped. Any failure becomes TitanObjectCreationException.
     */
    public TitanAlertAddedUser(JSONObject json, TitanUser appUser) {
        try {
            this.userId = json.getString("id");
            this.firstName = json.getString("firstName");
            this.lastName = json.getString("lastName");

            JSONArray membershipArray = json.optJSONArray("memberships");
            if (membershipArray != null && appUser != null) {
                for (int i = 0; i < membershipArray.length(); i++) {
                    JSONObject item = membershipArray.getJSONObject(i);
                    TitanOrgUnit orgUnit = appUser.getOrgUnit(item.optString("orgUnit"));
                    TitanRole role = orgUnit == null ? null : orgUnit.getRole(item.optString("role"));
                    if (role != null) {
                        memberships.add(new TitanMembership(item.optString("id"), role, orgUnit));
                    }
                }
            }
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanAlertAddedUser.class);
        }
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TitanAlertAddedUser)) {
            return false;
        }
        return ((TitanAlertAddedUser) obj).userId.equals(userId);
    }
}
