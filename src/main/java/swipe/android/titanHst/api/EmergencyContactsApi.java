/*
 * Manages emergency contacts on the hub service: listing them for the current user or a named
 * user, and creating, updating and deleting them. Create and update share parametersForContact,
 * which nests the fields as {"emergencyContact": {name, relationship, phoneNumber: {number,
 * countryCode}}}. If that body cannot be built, the listener gets false with null and no request
 * is made.
 */
package swipe.android.titanHst.api;

import com.android.volley.Request.Method;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.model.TitanEmergencyContact;

public class EmergencyContactsApi extends HubApi {

	private static final String TAG = "EmergencyContactsApi";

	/**
	 * Base path for the current user's contacts; single contacts are reached by appending "/" and
	 * the contact id.
	 */
	private String endpoint = "v2/users/emergencycontacts";

	public void getEmergencyContactsForCurrentUser(final TitanResponseListener listener) {
		makeRequestToEndpoint(Method.GET, endpoint, null, listener);
	}

	public void getEmergencyContactsForUsername(String username, final TitanResponseListener listener) {
		// The username is put into the path without encoding.
		String endpointContact = "v2/users/"+username+"/emergencycontacts";
		makeRequestToEndpoint(Method.GET, endpointContact, null, listener);
	}

	public void createEmergencyContact(TitanEmergencyContact emergencyContact, final TitanResponseListener listener) {
		JSONObject param = parametersForContact(emergencyContact);
		if (param == null) {
			listener.responseCompleted(false, null);
			return;
		}

		makeRequestToEndpoint(Method.POST, endpoint, param, listener);
	}

	public void saveEmergencyContact(TitanEmergencyContact emergencyContact, final TitanResponseListener listener) {
		JSONObject param = parametersForContact(emergencyContact);
		if (param == null) {
			listener.responseCompleted(false, null);
			return;
		}

		// Updates go to the contact's own path, e.g. id 5 gives v2/users/emergencycontacts/5,
		// using PUT with the full body.
		String specificEndpoint = endpoint + "/" + emergencyContact.id;
		makeRequestToEndpoint(Method.PUT, specificEndpoint, param, listener);
	}

	public void deleteEmergencyContact(TitanEmergencyContact emergencyContact, final TitanResponseListener listener) {
		// A null contact answers false with null, so no DELETE is sent.
		if (emergencyContact == null) {
			listener.responseCompleted(false, null);
			return;
		}

		String specificEndpoint = endpoint + "/" + emergencyContact.id;
		makeRequestToEndpoint(Method.DELETE, specificEndpoint, null, listener);
	}

	private JSONObject parametersForContact(TitanEmergencyContact emergencyContact) {
		JSONObject param = new JSONObject();
		JSONObject ec = new JSONObject();
		JSONObject pn = new JSONObject();
		try {
			ec.put("name", emergencyContact.name);
			ec.put("relationship", emergencyContact.relationship);
			pn.put("number", emergencyContact.phoneNumber);
			pn.put("countryCode", emergencyContact.countryCode);
			ec.put("phoneNumber", pn);
			param.put("emergencyContact", ec);
		} catch (JSONException e) {
			// Returning null signals the callers to report failure instead of sending a request.
			return null;
		}
		return param;
	}
}
