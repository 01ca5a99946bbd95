/*
 * Sends the registration and account-completion calls to the hub server over Volley. Every public
 * method builds a URL from the hub base URL plus an endpoint path, optionally packs its input into
 * a JSON body, wraps it in a NoContentJsonObjectRequest with response caching off and adds it to
 * the application's shared request queue, so on the normal path the result arrives later through a
 * callback. Two callback interfaces carry the outcome: a null argument means success and an enum
 * constant names the failure. Each method reports failures either as one fixed constant or as the
 * server's "errorCode" string matched to an enum name. The class keeps no state, so calls are
 * independent and need no set order.
 */
package swipe.android.titanHst.api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.model.registration.TitanRegisterUser;
import swipe.android.titanHst.requests.NoContentJsonObjectRequest;
import swipe.android.titanHst.utils.TitanUtils;

public class RegisterApi {

    /**
     * Callback for the sign-up steps; registrationRequestCompleted receives null when the request
     * succeeded and a RegistrationError otherwise.
     */
    public interface RegistrationRequestResult {
        void registrationRequestCompleted(RegistrationError error);
    }


    /**
     * Callback for the token-based completion, link-resend and merge calls; null again means
     * success, otherwise a CompleteRegistrationError.
     */
    public interface CompleteRegistrationRequestResult {
        void completeRegistrationRequestCompleted(CompleteRegistrationError error);
    }

    /**
     * Failure codes for the completion flow, set by parseCompleteRegistrationError from the
     * server's errorCode, or to BAD_REQUEST when the request body cannot be built; UNKNOWN covers
     * anything unmatched.
     */
    public enum CompleteRegistrationError {

        ALREADY_EXISTS, NOT_FOUND, BAD_REQUEST, UNKNOWN;

        /**
         * ALREADY_EXISTS shares the default branch, so every constant yields the same expired-link
         * text; to branch on the kind of failure, compare the constant itself rather than this
         * message.
         */
        public String message(Context context) {
            switch (this) {
                case ALREADY_EXISTS:
                default:
                    return context.getString(R.string.registration_link_expired_sent_new);
            }
        }
    }

    /**
     * Sign-up failure codes; names must match the server's errorCode strings exactly, because
     * parseRegistrationError looks them up with valueOf, which is case-sensitive, so renaming a
     * constant turns that server code into UNKNOWN.
     */
    public enum RegistrationError {
        ALREADY_EXISTS,
        INVALID_EMAIL_ADDRESS,
        PASSWORD_LENGTH,
        INVALID_SITE_CODE,
        USER_NOT_VERIFIED,
        MISSING_FIRST_NAME,
        MISSING_LAST_NAME,
        BAD_REQUEST,
        PHONE_NEEDS_VERIFICATION,
        MISSING_SITE_CODE,
        INVALID_PHONE_NUMBER,
        INVALID_COUNTRY_CODE,
        UNAUTHORIZED,
        UNKNOWN;


        /**
         * Six codes have their own string; the rest, such as MISSING_FIRST_NAME, BAD_REQUEST or
         * UNKNOWN, get the generic registration_error text.
         */
        public String message(Context context) {
            switch (this) {
                case ALREADY_EXISTS:
                    return context.getResources().getString(R.string.user_already_exists);
                case INVALID_EMAIL_ADDRESS:
                    return context.getResources().getString(R.string.invalid_email);
                case PASSWORD_LENGTH:
                    return context.getResources().getString(R.string.password_length);
                case INVALID_SITE_CODE:
                    return context.getResources().getString(R.string.invalid_site_code);
                case USER_NOT_VERIFIED:
                    return context.getResources().getString(R.string.please_verify_account);
                case INVALID_PHONE_NUMBER:
                    return context.getResources().getString(R.string.invalid_phone_number);
                default:
                    return context.getResources().getString(R.string.registration_error);
            }
        }

    }

    /**
     * Checks a site code with a GET on /v2/orgunits/{code}/valid. A success response reports null;
     * any error, whether a rejection by the server or a network failure, is reported as
     * INVALID_SITE_CODE without looking at the error details.
     */
    public void isOrgUnitCodeValid(String orgUnitCode, final RegistrationRequestResult registrationRequestResult) {
        // The code goes into the path as given, e.g. "ABC1" gives "/v2/orgunits/ABC1/valid".
        String registrationEndpoint = "/v2/orgunits/" + orgUnitCode + "/valid";
        final String registrationUrl = TitanUtils.getHubUrl(TitanApplication.getContext()) + registrationEndpoint;

        NoContentJsonObjectRequest request = new NoContentJsonObjectRequest(Request.Method.GET, registrationUrl, null, response -> {
            registrationRequestResult.registrationRequestCompleted(null);
        }, error -> {
            registrationRequestResult.registrationRequestCompleted(RegistrationError.INVALID_SITE_CODE);
        });
        // Caching is off so each validity check reaches the server instead of replaying a stored
        // answer.
        request.setShouldCache(false);
        TitanApplication.requestQueue().add(request);

    }

    /**
     * The username is URL encoded into the path. Failures are mapped from the server's errorCode,
     * not fixed to one constant.
     */
    public void isUsernameValid(String username, final RegistrationRequestResult registrationRequestResult) {
        String registrationEndpoint = "/v2/users/" + Uri.encode(username) + "/valid";
        final String registrationUrl = TitanUtils.getHubUrl(TitanApplication.getContext()) + registrationEndpoint;

        NoContentJsonObjectRequest request = new NoContentJsonObjectRequest(Request.Method.GET, registrationUrl, null, response -> {
            registrationRequestResult.registrationRequestCompleted(null);
        }, error -> {
            registrationRequestResult.registrationRequestCompleted(parseRegistrationError(error));
        });
        request.setShouldCache(false);
        TitanApplication.requestQueue().add(request);
    }

    /**
     * Asks the server to send a code to a phone. The body is
     * {"phoneNumber":{"number":...,"countryCode":...}} and uses countryCodeString; any error is
     * reported as BAD_REQUEST.
     */
    public void sendPhoneVerificationCode(String phoneNumberString, String countryCodeString, String phoneCountryCodeString, final RegistrationRequestResult registrationRequestResult) {
        JSONObject parameters = new JSONObject();
        try {
            JSONObject phoneNumber = new JSONObject();
            phoneNumber.put("number", phoneNumberString);
            phoneNumber.put("countryCode", countryCodeString);

            parameters.put("phoneNumber", phoneNumber);
        } catch (JSONException e) {
            registrationRequestResult.registrationRequestCompleted(RegistrationError.BAD_REQUEST);
            return;
        }

        String registrationEndpoint = "/v2/users/phonenumbers/verification/send";
        final String sendNumberVerificationUrl = TitanUtils.getHubUrl(TitanApplication.getContext()) + registrationEndpoint;

        NoContentJsonObjectRequest request = new NoContentJsonObjectRequest(Request.Method.POST, sendNumberVerificationUrl, parameters, response -> {
            registrationRequestResult.registrationRequestCompleted(null);
        }, error -> {
            registrationRequestResult.registrationRequestCompleted(RegistrationError.BAD_REQUEST);
        });
        request.setShouldCache(false);
        TitanApplication.requestQueue().add(request);
    }

    /**
     * Checks a received code. Unlike the send step, the body is flat
     * {"phone","countryCode","code"}, the country code comes from phoneCountryCodeString, and the
     * path "/phone/verification/check" has no version prefix. Every failure becomes BAD_REQUEST.
     */
    public void verifyPhoneVerificationCode(String verificationCodeString, String phoneNumberString, String phoneCountryCodeString, final RegistrationRequestResult registrationRequestResult) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("phone", phoneNumberString);
            parameters.put("countryCode", phoneCountryCodeString);
            parameters.put("code", verificationCodeString);

        } catch (JSONException e) {
            registrationRequestResult.registrationRequestCompleted(RegistrationError.BAD_REQUEST);
            return;
        }

        String verify = "/phone/verification/check";
        String verificationUrl = TitanUtils.getHubUrl(TitanApplication.getContext()) + verify;

        NoContentJsonObjectRequest request = new NoContentJsonObjectRequest(Request.Method.POST, verificationUrl, parameters, response -> {
            registrationRequestResult.registrationRequestCompleted(null);
        }, error -> {
            registrationRequestResult.registrationRequestCompleted(RegistrationError.BAD_REQUEST);
        });
        request.setShouldCache(false);
        TitanApplication.requestQueue().add(request);

    }

    /**
     * Requests a new verification email; the address goes in the "username" field of the body.
     */
    public void resendVerificationEmail(String email, final RegistrationRequestResult registrationRequestResult) {
        JSONObject parameters = new JSONObject();

        String getRegistrationEmail = "/users/verify/resend";
        final String registrationUrl = TitanUtils.getHubUrl(TitanApplication.getContext()) + getRegistrationEmail;

        try {
            parameters.put("username", email);
        } catch (JSONException e) {
            registrationRequestResult.registrationRequestCompleted(RegistrationError.BAD_REQUEST);
            return;
        }

        NoContentJsonObjectRequest request = new NoContentJsonObjectRequest(Request.Method.POST, registrationUrl, parameters, response -> {
            // The response and error handlers skip the callback when it is null, so these two
            // paths tolerate a caller passing no listener.
            if (registrationRequestResult != null) {
                registrationRequestResult.registrationRequestCompleted(null);
            }
        },  error -> {
            if (registrationRequestResult != null) {
                registrationRequestResult.registrationRequestCompleted(RegistrationError.BAD_REQUEST);
            }
        });
        request.setShouldCache(false);
        TitanApplication.requestQueue().add(request);


    }

    /**
     * Submits the full sign-up as
     * {"user":{"email","password","orgUnit","name":{"firstName","lastName"},"phoneNumber":{"number","verificationCode","countryCode","useForSms":true,"useForVoice":true}}};
     * the phone is always flagged for both SMS and voice. Server error codes are mapped through
     * parseRegistrationError.
     */
    public void registerUser(TitanRegisterUser registerUser, final RegistrationRequestResult registrationRequestResult) {
        JSONObject object = new JSONObject();
        JSONObject userJson = new JSONObject();
        JSONObject nameJson = new JSONObject();
        JSONObject phoneJson = new JSONObject();

        try {
            // With org.json, putting a null value removes the key, so unset fields of registerUser
            // are left out of the body rather than sent as JSON null.
            userJson.put("email", registerUser.email);
            userJson.put("password", registerUser.password);
            userJson.put("orgUnit", registerUser.orgUnitCode);
            nameJson.put("firstName", registerUser.firstName);
            nameJson.put("lastName", registerUser.lastName);
            userJson.put("name", nameJson);
            phoneJson.put("number", registerUser.phoneNumber);
            phoneJson.put("verificationCode", registerUser.phoneVerificationCode);
            phoneJson.put("countryCode", registerUser.countryCode);
            phoneJson.put("useForSms", true);
            phoneJson.put("useForVoice", true);
            userJson.put("phoneNumber", phoneJson);
            object.put("user", userJson);
        } catch (JSONException e) {
            registrationRequestResult.registrationRequestCompleted(RegistrationError.BAD_REQUEST);
            return;
        }

        String registrationEndpoint = "/v2/users/register";
        final String registrationUrl = TitanUtils.getHubUrl(TitanApplication.getContext()) + registrationEndpoint;

        NoContentJsonObjectRequest request = new NoContentJsonObjectRequest(Request.Method.POST, registrationUrl, object, response -> {
            registrationRequestResult.registrationRequestCompleted(null);
        }, error -> {
            registrationRequestResult.registrationRequestCompleted(parseRegistrationError(error));
        });
        request.setShouldCache(false);
        TitanApplication.requestQueue().add(request);
    }

    /**
     * Reads the error body as text, parses it as JSON and returns the constant named by its
     * "errorCode". Example: {"errorCode":"PASSWORD_LENGTH"} gives PASSWORD_LENGTH. No response, no
     * body, non-JSON text, a missing key, or an unknown or differently cased name such as
     * "password_length" all throw inside the try and end as UNKNOWN.
     */
    private RegistrationError parseRegistrationError(VolleyError error) {
        NetworkResponse response = error.networkResponse;

        if (response != null && response.data != null) {
            try {
                // new String(bytes) decodes with the platform default charset.
                return RegistrationError.valueOf(new JSONObject(new String(response.data)).getString("errorCode"));
            } catch (Exception e) {
                // Ignore
            }
        }
        return RegistrationError.UNKNOWN;
    }

    /**
     * Same lookup against CompleteRegistrationError; a code that exists only in RegistrationError,
     * such as "INVALID_EMAIL_ADDRESS", is not a constant here and so gives UNKNOWN.
     */
    private CompleteRegistrationError parseCompleteRegistrationError(VolleyError error) {
        NetworkResponse response = error.networkResponse;

        if (response != null && response.data != null) {
            try {
                return CompleteRegistrationError.valueOf(new JSONObject(new String(response.data)).getString("errorCode"));
            } catch (Exception e) {
                // Ignore
            }
        }
        return CompleteRegistrationError.UNKNOWN;
    }

    /**
     * Finishes an account identified by token. The body is
     * {"user":{"name":{"firstName","lastName"},"email","password"},"token":...}, with the token
     * beside the user object rather than inside it; failures come from the server's errorCode.
     */
    public void completeRegisterUser(TitanRegisterUser completeUser, String token, final CompleteRegistrationRequestResult registrationRequestResult) {
        JSONObject object = new JSONObject();
        JSONObject nameJson = new JSONObject();
        JSONObject userJson = new JSONObject();

        try {

            nameJson.put("firstName", completeUser.firstName);
            nameJson.put("lastName", completeUser.lastName);
            userJson.put("name", nameJson);
            userJson.put("email", completeUser.email);
            userJson.put("password", completeUser.password);
            object.put("user", userJson);
            object.put("token", token);

        } catch (JSONException e) {
            registrationRequestResult.completeRegistrationRequestCompleted(CompleteRegistrationError.BAD_REQUEST);
            return;
        }

        String registrationEndpoint = "/v2/users/complete";
        final String completeUrl = TitanUtils.getHubUrl(TitanApplication.getContext()) + registrationEndpoint;

        NoContentJsonObjectRequest request = new NoContentJsonObjectRequest(Request.Method.POST, completeUrl, object, response -> {
            registrationRequestResult.completeRegistrationRequestCompleted(null);
        }, error -> {
            registrationRequestResult.completeRegistrationRequestCompleted(parseCompleteRegistrationError(error));
        });
        request.setShouldCache(false);
        TitanApplication.requestQueue().add(request);

    }

    /**
     * Posts {"token":...} to /v2/users/complete/check; null means the server accepted the token,
     * and a failure is mapped to a CompleteRegistrationError, whose message is the expired-link
     * text.
     */
    public void verifyCompleteRegisterTokenValid(String token, final CompleteRegistrationRequestResult registrationRequestResult) {
        JSONObject object = new JSONObject();

        try {
            object.put("token", token);
        } catch (JSONException e) {
            registrationRequestResult.completeRegistrationRequestCompleted(CompleteRegistrationError.BAD_REQUEST);
            return;
        }

        final String verifyEndpoint = "/v2/users/complete/check";
        String verifyUrl = TitanUtils.getHubUrl(TitanApplication.getContext()) + verifyEndpoint;

        NoContentJsonObjectRequest request = new NoContentJsonObjectRequest(Request.Method.POST, verifyUrl, object, response -> {
            registrationRequestResult.completeRegistrationRequestCompleted(null);
        }, error -> {
            registrationRequestResult.completeRegistrationRequestCompleted(parseCompleteRegistrationError(error));
        });
        request.setShouldCache(false);
        TitanApplication.requestQueue().add(request);
    }

    /**
     * Posts the same {"token"} body to /v2/users/complete/exchange. The listener is not declared
     * final but is never reassigned, which the lambdas require.
     */
    public void resendRegistrationLink(String token, CompleteRegistrationRequestResult registrationRequestResult) {
        JSONObject object = new JSONObject();

        try {
            object.put("token", token);
        } catch (JSONException e) {
            registrationRequestResult.completeRegistrationRequestCompleted(CompleteRegistrationError.BAD_REQUEST);
            return;
        }

        final String verifyEndpoint = "/v2/users/complete/exchange";
        String verifyUrl = TitanUtils.getHubUrl(TitanApplication.getContext()) + verifyEndpoint;

        NoContentJsonObjectRequest request = new NoContentJsonObjectRequest(Request.Method.POST, verifyUrl, object, response -> {
            registrationRequestResult.completeRegistrationRequestCompleted(null);
        }, error -> {
            registrationRequestResult.completeRegistrationRequestCompleted(parseCompleteRegistrationError(error));
        });
        request.setShouldCache(false);
        TitanApplication.requestQueue().add(request);
    }

    /**
     * Sends {"token","emailAddress"} to /v2/users/subscription/merge/request and reports through
     * the completion callback with the same error mapping.
     */
    public void mergeEmailRequest(String token, String emailAddress, CompleteRegistrationRequestResult registrationRequestResult ) {
        JSONObject object = new JSONObject();

        try {
            object.put("token", token);
            object.put("emailAddress", emailAddress);
        } catch (JSONException e) {
            registrationRequestResult.completeRegistrationRequestCompleted(CompleteRegistrationError.BAD_REQUEST);
            return;
        }

        final String verifyEndpoint = "/v2/users/subscription/merge/request";
        String verifyUrl = TitanUtils.getHubUrl(TitanApplication.getContext()) + verifyEndpoint;

        NoContentJsonObjectRequest request = new NoContentJsonObjectRequest(Request.Method.POST, verifyUrl, object, response -> {
            registrationRequestResult.completeRegistrationRequestCompleted(null);
        }, error -> {
            registrationRequestResult.completeRegistrationRequestCompleted(parseCompleteRegistrationError(error));
        });
        request.setShouldCache(false);
        TitanApplication.requestQueue().add(request);
    }
}
