/*
 * Manages a user's email addresses through hub endpoints under the relative path v2/users/emails:
 * adding, resending verification, verifying by token and deleting. Every request goes through the
 * inherited makeRequestToEndpoint. Only addEmailAddress turns a failure into a UserEmailError,
 * which message turns into a localized string.
 */
package swipe.android.titanHst.api;

import android.content.Context;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.R;

public class UserEmailApi extends HubApi
{
	private final String endpoint = "v2/users/emails";

	public void addEmailAddress(String emailAddress, UserEmailRequestResult result)
	{
		JSONObject requestJson = new JSONObject();
		JSONObject emailJson = new JSONObject();

		try
		{
			emailJson.put("emailAddress", emailAddress);
			requestJson.put("email", emailJson);
		}
		catch (JSONException e)
		{
			// If the body cannot be built, this is reported as UNKNOWN with a null response, and
			// no request is sent.
			result.responseCompleted(false, null, UserEmailError.UNKNOWN);
			return;
		}

		// On failure the errorCode field is read from the response. ALREADY_EXISTS and
		// INVALID_EMAIL_ADDRESS map to their enum values, and a missing or other code maps to
		// UNKNOWN. A null result receives nothing.
		makeRequestToEndpoint(Request.Method.POST, endpoint, requestJson, (successful, response) ->
		{
			if (successful && result != null)
			{
				result.responseCompleted(true, response, null);
			}
			else if (result != null)
			{
				String errorCode = response.optString("errorCode", null);
				if (errorCode != null && errorCode.equals("ALREADY_EXISTS"))
				{
					result.responseCompleted(false, response, UserEmailError.ALREADY_EXISTS);
				}
				else if (errorCode != null && errorCode.equals("INVALID_EMAIL_ADDRESS"))
				{
					result.responseCompleted(false, response, UserEmailError.INVALID_EMAIL_ADDRESS);
				}
				else
				{
					result.responseCompleted(false, response, UserEmailError.UNKNOWN);
				}
			}
		});
	}

	public void resendVerificationEmail(String emailId, TitanApi.TitanResponseListener responseListener)
	{
		// Example: email id 42 gives v2/users/emails/42/resend, sent as a POST with no body.
		String resendEndpoint = endpoint + "/" + emailId + "/resend";
		makeRequestToEndpoint(Request.Method.POST, resendEndpoint, null, responseListener);
	}

	public void verifyEmail(String token, TitanApi.TitanResponseListener responseListener)
	{
		JSONObject requestJson = new JSONObject();
		try
		{
			requestJson.put("token", token);
		}
		catch (JSONException e)
		{
			responseListener.responseCompleted(false, null);
			return;
		}

		String verifyEndpoint = endpoint + "/verify";
		makeRequestToEndpoint(Request.Method.POST, verifyEndpoint, requestJson, responseListener);
	}

	public void deleteEmailAddress(String emailId, TitanApi.TitanResponseListener responseListener)
	{
		String deleteEndpoint = endpoint + "/" + emailId;
		makeRequestToEndpoint(Request.Method.DELETE, deleteEndpoint, null, responseListener);
	}

	public enum UserEmailError
	{
		ALREADY_EXISTS,
		INVALID_EMAIL_ADDRESS,
		UNKNOWN;

		/**
		 * The default branch covers UNKNOWN and any constant added later.
		 */
		public String message(Context context)
		{
			switch (this)
			{
				case ALREADY_EXISTS:
					return context.getResources().getString(R.string.this_email_already_exists_to_other_user);
				case INVALID_EMAIL_ADDRESS:
					return context.getResources().getString(R.string.invalid_email);
				default:
					return context.getResources().getString(R.string.generic_error);
			}
		}
	}

	public interface UserEmailRequestResult
	{
		void responseCompleted(boolean successful, JSONObject response, UserEmailError error);
	}
}
