/*
 * Reads the URLs of a user's vaccine passport and COVID test result from the profile object of a
 * JSON response. Each URL stays null when its sub-object or url field is absent. Construction
 * fails only when the profile object is missing or parsing throws.
 */
package swipe.android.titanHst.model.user;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.utils.TitanUtils;

public class UserCoreProfile implements Serializable {

	private static final String TAG = UserCoreProfile.class.getSimpleName();

	String vaccinePassportURL = null;
	String covidTestResultURL = null;

	public UserCoreProfile(JSONObject jsonObject) {
		try {
			// getJSONObject throws when profile is absent, which lands in the catch below. The two
			// nested objects are optional.
			JSONObject profileObject = jsonObject.getJSONObject("profile");

			JSONObject vaccinePassport = profileObject.optJSONObject("vaccinePassport");
			if (vaccinePassport != null) {
				vaccinePassportURL = TitanUtils.optString(vaccinePassport, "url", null);
			}

			JSONObject covidTestResult = profileObject.optJSONObject("covidTestResult");
			if (covidTestResult != null) {
				covidTestResultURL = TitanUtils.optString(covidTestResult, "url", null);
			}

		} catch (Exception e) {
			// The whole input JSON is logged before rethrowing, because the thrown exception
			// carries only the class.
			Log.e(TAG, TAG + ". Problem parsing: " + jsonObject.toString(), e);
			e.printStackTrace();
			throw new TitanObjectCreationException(UserCoreProfile.class);
		}
	}

	public String getVaccinePassportURL() {
		return vaccinePassportURL;
	}

	public String getCovidTestResultURL() {
		return covidTestResultURL;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (!(obj instanceof UserCoreProfile)) {
			return false;
		} else if (obj == this) {
			return true;
		} else return obj.hashCode() == hashCode();
	}

}
