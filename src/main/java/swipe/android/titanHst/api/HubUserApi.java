/*
 * Calls on the hub service for the signed-in user, mostly rooted at v2/users/me: reading the
 * profile, changing the cache-size preference, the name and the translation language, and changing
 * the password. Each call builds a nested JSON body; a JSONException reports false with null to
 * the listener, and no request is sent.
 */
package swipe.android.titanHst.api;

import com.android.volley.Request.Method;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.model.TitanLanguage;

public class HubUserApi extends HubApi {

	private final String endpoint;

	public HubUserApi() {
		// Fixed path for the current user; the preferences, name and language calls build on it.
		endpoint = "v2/users/me";
	}

	public void getUserData(final TitanResponseListener listener) {
		makeRequestToEndpoint(Method.GET, endpoint, null, listener);
	}

	public void updatePreferences(Integer appFilesCacheSizeMegabytes, final TitanResponseListener listener) {
		JSONObject param = new JSONObject();
		String maxCacheSize;
		if (appFilesCacheSizeMegabytes != null) {
			maxCacheSize = appFilesCacheSizeMegabytes.toString();
		} else {
			maxCacheSize = "null";
		}
		try {
			JSONObject args = new JSONObject();
			// The size is sent as a JSON string, not a number; 250 becomes "250".
			args.put("appFilesCacheSizeMegabytes", maxCacheSize);
			param.put("preferences", args);
		} catch (JSONException e) {
			listener.responseCompleted(false, null);
			return;
		}

		// Preferences are PATCHed to v2/users/me/preferences.
		String specificEndpoint = endpoint + "/preferences";

		makeRequestToEndpoint(Method.PATCH, specificEndpoint, param, listener);
	}

	public void updatePassword(String currPassword, String newPassword, final TitanResponseListener listener) {
		JSONObject param = new JSONObject();

		try {
			JSONObject args = new JSONObject();
			args.put("currentPassword", currPassword);
			args.put("newPassword", newPassword);
			param.put("password", args);
		} catch (JSONException e) {
			listener.responseCompleted(false, null);
			return;
		}

		// The password change sits outside the v2/users/me path and goes to users/password/change
		// on the hub base.
		String specificEndpoint = "users/password/change";

		makeRequestToEndpoint(Method.POST, specificEndpoint, param, listener);
	}

	public void updateUserName(String firstName, String lastName, final TitanResponseListener listener) {
		JSONObject param = new JSONObject();
		try {
			JSONObject user = new JSONObject();
			JSONObject name = new JSONObject();
			name.put("firstName", firstName);
			name.put("lastName", lastName);
			user.put("name", name);
			param.put("user", user);
		} catch (JSONException e) {
			listener.responseCompleted(false, null);
			return;
		}

		// The name change is a POST to v2/users/me with the body {"user": {"name": {...}}}.
		makeRequestToEndpoint(Method.POST, endpoint, param, listener);
	}
	
	public void updateLanguageSetting(boolean translate, TitanLanguage language, final TitanResponseListener listener) {
		JSONObject param = new JSONObject();
		try {
			JSONObject user = new JSONObject();
			// language is read only when translate is true, so it may be null when translation is
			// being switched off; then only translateContent: false is sent.
			if (translate) {
				user.put("translateContent", true);
				user.put("language", language.code());
			} else {
				user.put("translateContent", false);
			}

			param.put("user", user);
		} catch (JSONException e) {
			listener.responseCompleted(false, null);
			return;
		}

		makeRequestToEndpoint(Method.POST, endpoint, param, listener);
	}
	
}
