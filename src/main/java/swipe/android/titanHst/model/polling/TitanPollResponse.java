/*
 * Parses one user's reply to a poll from JSON: timestamp, id, counters, optional user details, an
 * optional map location and the chosen choice ids. getChoices resolves those ids against the
 * request's choices. Any parse failure is rethrown as TitanObjectCreationException. Equality and
 * hashing use the id alone.
 */
package swipe.android.titanHst.model.polling;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.hardware.TitanBeaconDiscovery;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusResponse;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanPollResponse implements Serializable {

	public final Date timestamp;
	public final String id;
	public final int totalComments;
	public final int totalUpdates;
	public String userId;
    public String userRole;
	public String name;
    public String firstName;
    public String lastName;
    public String phoneNumber;
    public List<String> choices;
    public List<TitanBeaconDiscovery> beacons = new ArrayList<>();

    public TitanLocation location;

    public TitanPollResponse(JSONObject response) {
        try {
            this.timestamp = TitanUtils.extractDate(response.getString("timestamp"));
            // Missing counters default to 0.
            this.totalComments = response.optInt("totalComments");
            this.totalUpdates = response.optInt("totalUpdates",0);
            JSONObject userObject = response.optJSONObject("user");

            if (userObject != null) {
                this.userId = userObject.optString("id");
                // Missing name parts become empty strings, so a user with neither part gets a
                // single space. The firstName and lastName fields are left unset.
                this.name = userObject.optString("firstName") + " " + userObject.optString("lastName");
                this.userRole = userObject.optString("role");
                // phone is required whenever a user object is present. A JSON null comes back as
                // the text "null", which is changed to Java null.
                String phoneNumber = userObject.getString("phone");
                this.phoneNumber = phoneNumber.equals("null") ? null : phoneNumber;
            }

            this.id = response.getString("id");

            JSONObject locationObject = response.optJSONObject("location");
            if (locationObject != null) {
                // optDouble returns NaN for values that are absent or not numeric, and the check
                // below rejects NaN.
                double longitude = locationObject.optDouble("longitude");
                double latitude = locationObject.optDouble("latitude");
                double altitude = locationObject.optDouble("altitude");

                // Coordinates of exactly 0,0 are treated as having no location. For example,
                // latitude 0 with longitude 12.5 is kept.
                if (!Double.isNaN(longitude) && !Double.isNaN(latitude) && !(latitude == 0 && longitude == 0)) {
                    this.location = new TitanLocation(longitude, latitude, altitude, 0);
                }else{
                    this.location = null;
                }
            }

            List<String> choices = new ArrayList<>();
            JSONArray choicesArray = response.optJSONArray("choice");
            if (choicesArray != null) {
                for (int i = 0; i < choicesArray.length(); i++) {
                    // Each element must be a string; a numeric id fails the cast and the whole
                    // response.
                    String choice = (String) choicesArray.get(i);
                    choices.add(choice);
                }
            }

            this.choices = choices;
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanPopulationStatusResponse.class);
        }
    }

	/**
	 * Results follow the request's choice order, not the reply's. For example, request choices 1,
	 * 2, 3 and reply ["3","1"] give [1, 3]. An id repeated in the reply adds that choice twice.
	 */
	public List<TitanPollChoice> getChoices(TitanPollRequest request) {
		List<TitanPollChoice> results = new ArrayList<>();
		for (TitanPollChoice choice : request.choices) {
			for (String choiceString : choices) {
				if (choice.id.equals(choiceString)) {
					results.add(choice);
				}
			}
		}
		return results;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object object) {
		// Compares ids only.
		return object != null && object instanceof TitanPollResponse && (object == this || ((TitanPollResponse) object).id.equals(id));
	}
}
