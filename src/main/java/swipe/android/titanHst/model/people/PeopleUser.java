/*
 * Builds a person record from one of two JSON shapes, chosen by the order of the arguments. The
 * short shape has a name, an id and an optional single roleId. The full shape has contact details,
 * a location timestamp and a memberships array. In both shapes role ids are resolved against the
 * org unit's roles through getRole, and ids that match no role are dropped. Equality and hashing
 * use only the id.
 */
package swipe.android.titanHst.model.people;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.utils.TitanUtils;

public class PeopleUser implements Serializable
{
    private static final String TAG = "PeopleUser";


	private String
		name,
		id,
		firstName,
		email,
		lastName,
		phone,
		manageToken;

    private Date
            locationUpdateTimestamp = null;

	private List<TitanMembership>
			memberships = new ArrayList<>();

	public PeopleUser(TitanOrgUnit orgUnit, JSONObject user) {
		// A JSONException is only printed here, so a missing name or id leaves the object partly
		// filled instead of failing.
		try {

			name = user.getString("name");
			id = user.getString("id");
			// A JSON null roleId becomes an empty string and skips the membership step. The
			// membership created below has an empty id because this shape carries none.
			String roleId = user.isNull("roleId") ? "" : user.getString("roleId");
			if (StringUtils.isNotEmpty(roleId)) {
				TitanRole role = getRole(roleId, orgUnit);
				if (role != null) {
					memberships.add(new TitanMembership("", role, orgUnit));
				}
			}
		} catch (JSONException e) { e.printStackTrace();}
	}

	/**
	 * Scans the org unit's roles in order for an exact id match. Returns null for a blank id, a
	 * null org unit or no match.
	 */
	private TitanRole getRole(String roleId, TitanOrgUnit orgUnit) {

		TitanRole matchingRole = null;

		if (StringUtils.isNotBlank(roleId) && orgUnit != null) {
			for (TitanRole tempRole : orgUnit.roles) {
				if (roleId.equals(tempRole.id)) {
					matchingRole = tempRole;
					break;
				}
			}
		}
		return matchingRole;
	}
	public PeopleUser(JSONObject user, TitanOrgUnit orgUnit) {
		try {
			id = user.getString("id");
			firstName = user.getString("firstName");
			email = user.getString("email");
			lastName = user.getString("lastName");
			phone = user.getString("phone");

            // A blank or absent timestamp leaves locationUpdateTimestamp null.
            String tempTimestamp = TitanUtils.optString(user, "locationUpdateTimestamp");
            if (StringUtils.isNotBlank(tempTimestamp)) {
                locationUpdateTimestamp = TitanUtils.extractDate(tempTimestamp);
            }

			JSONArray membershipArray = user.optJSONArray("memberships");
			if (membershipArray != null && membershipArray.length() > 0) {
				for(int i = 0; i < membershipArray.length(); i++) {
					JSONObject tempObject = membershipArray.getJSONObject(i);
					// Each membership entry must have id and role strings; if either is missing,
					// the whole user fails.
					String membershipId = tempObject.getString("id");
					String roleId = tempObject.getString("role");

					TitanRole role = getRole(roleId, orgUnit);
					if (role != null) {
						memberships.add(new TitanMembership(membershipId, role, orgUnit));
					}
				}
			}

			// optString gives an empty string when manageToken is absent.
			manageToken = user.optString("manageToken");

		} catch(Exception e) {
            // Unlike the short shape, any parse error here is logged with the full input and
            // rethrown as TitanObjectCreationException.
            Log.e(TAG, TAG + ". Problem parsing: " + user.toString(),e);
			e.printStackTrace();
			throw new TitanObjectCreationException(PeopleUser.class);
		}
	}

	public String getName() {
		// Full-shape users have no name field, so the name falls back to first and last name
		// joined by a space. For example, "Ann" and "Lee" give "Ann Lee".
		return StringUtils.isNotEmpty(name) ? name : firstName+" "+lastName;
	}

	public String getId() {return id;}
	public String getFirstName() {return firstName;}
	public String getEmail() {return email;}
	public String getLastName() {return lastName;}
	public String getPhone() {return phone;}
	/**
	 * Returns the live list, so changes made by callers affect this user.
	 */
	public List<TitanMembership> getMemberships() { return memberships; }

    public Date getLocationUpdateTimestamp()
    {
        return locationUpdateTimestamp;
    }
	public String getManageToken() {return manageToken;}

	@Override
	public boolean equals(Object object){
		// Compares ids only; the id on this object must be non-null.
		return object!=null && object instanceof PeopleUser && (object == this || id.equals(((PeopleUser) object).id));
	}

	@Override public int hashCode() {
		return id.hashCode();
	}
}
