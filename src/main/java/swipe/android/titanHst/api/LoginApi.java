/*
 * Handles sign-in against the hub service: username checks; password, token, verification-code,
 * Google, Microsoft and Okta logins; token exchange and refresh; registration-completion and
 * password-reset requests; and account merging. Each method builds a Volley request to a hub URL
 * from TitanUtils, turns off response caching and adds the request to the application request
 * queue, so it returns before any result arrives. Outcomes come back through the LoginResponse,
 * AuthenticationResponse, ForgotPasswordResponse or TitanResponseListener callbacks. Most failures
 * are turned by parseLoginError into a LoginError read from the errorCode field of the error body.
 * Only verifyUserName and the region-taking login choose the hub by region; the other methods use
 * the hub for the application context.
 */
package swipe.android.titanHst.api;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Credentials;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.model.TitanRegion;
import swipe.android.titanHst.requests.NoContentJsonObjectRequest;
import swipe.android.titanHst.utils.TitanUtils;

public class LoginApi {

    private static final String TAG = "LoginApi";

    public void verifyUserName(String username, TitanRegion region, LoginResponse response) {
        // The region alone decides which hub receives the check.
        String hubUrl = TitanUtils.getHubUrlForRegion(region);
        // Uri.encode escapes the username so characters such as spaces or slashes cannot alter the
        // path; "a b" becomes "a%20b".
        String endpoint = "v2/users/" + Uri.encode(username) + "/check";
        String urlStr = hubUrl + "/" + endpoint;

        NoContentJsonObjectRequest loginRequest = new NoContentJsonObjectRequest(
                Request.Method.GET,
                urlStr,
                null,
                response::receivedResponse,
                error -> response.receivedError(parseLoginError(error))
        ) {
        };
        // Caching is turned off so a repeated call always reaches the server instead of reusing a
        // stored Volley response; every request in this class does the same.
        loginRequest.setShouldCache(false);

        // The request runs asynchronously; the method returns before either callback fires.
        TitanApplication.requestQueue().add(loginRequest);
    }

    public void login(String username, String password, TitanRegion region, LoginResponse response) {
        String hubUrl = TitanUtils.getHubUrlForRegion(region);
        String endpoint = "v2/users/authenticate?secure=true";
        String urlStr = hubUrl + "/" + endpoint;

        JsonObjectRequest loginRequest = new JsonObjectRequest(
                Request.Method.POST,
                urlStr,
                null,
                response::receivedResponse,
                error -> response.receivedError(parseLoginError(error))
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The credentials travel only in a Basic Authorization header built by OkHttp, not
                // in the URL or the body.
                headers.put("Authorization", Credentials.basic(username, password));
                return headers;
            }
        };
        loginRequest.setShouldCache(false);

        TitanApplication.requestQueue().add(loginRequest);
    }

    /**
     * Logs in with a token placed in the JSON body; the hub comes from the application context,
     * not from a region.
     */
    public void login(String token, LoginResponse response) {
        JSONObject body = new JSONObject();
        String url = TitanUtils.getHubUrl(TitanApplication.getContext()) + "/v2/users/authenticate/logintoken?secure=true";

        try {
            body.put("token", token);
        } catch (JSONException e) {
            // If the body cannot be built, the failure is reported as UNKNOWN and nothing is sent.
            response.receivedError(LoginError.UNKNOWN);
            return;
        }

        JsonObjectRequest loginRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                body,
                response::receivedResponse,
                error -> response.receivedError(parseLoginError(error))
        ) {
        };
        loginRequest.setShouldCache(false);

        TitanApplication.requestQueue().add(loginRequest);
    }

    /**
     * Works like the region login, but appends the verification code to the query string and uses
     * the context hub.
     */
    public void login(String username, String password, String verificationCode, LoginResponse response) {
        String hubUrl = TitanUtils.getHubUrl(TitanApplication.getContext());
        String endpoint = "v2/users/authenticate?secure=true&verificationCode=" + verificationCode;
        String urlStr = hubUrl + "/" + endpoint;

        JsonObjectRequest loginRequest = new JsonObjectRequest(
                Request.Method.POST,
                urlStr,
                null,
                response::receivedResponse,
                error -> response.receivedError(parseLoginError(error))
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String auth = username + ":" + password;
                // NO_WRAP keeps the Base64 output on one line, because a line break would corrupt
                // the header. The "username:password" string is turned into bytes with the
                // platform default charset.
                headers.put("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
                return headers;
            }
        };
        loginRequest.setShouldCache(false);

        TitanApplication.requestQueue().add(loginRequest);
    }

    public void exchangeLoginToken(String token, TitanApi.TitanResponseListener listener) {
        String hubUrl = TitanUtils.getHubUrl(TitanApplication.getContext());
        String endpoint = "v2/users/authenticate/logintoken/exchange";
        String urlStr = hubUrl + "/" + endpoint;
        JSONObject body = new JSONObject();

        try {
            body.put("token", token);
        } catch (JSONException e) {
            listener.responseCompleted(false, null);
            return;
        }

        NoContentJsonObjectRequest request = new NoContentJsonObjectRequest(
                Request.Method.POST,
                urlStr,
                body,
                response -> listener.responseCompleted(true, response),
                error -> listener.responseCompleted(false, null)
        );
        request.setShouldCache(false);

        TitanApplication.requestQueue().add(request);
    }

    public void loginWithGoogle(String code, final LoginResponse response) {
        // The Google code travels in the query string of a GET. The Microsoft and Okta methods
        // instead send their code as a Bearer header on a POST.
        String endpoint = "v2/users/authenticate/google?code=" + code + "&secure=1";
        String urlStr = TitanUtils.getHubUrl(TitanApplication.getContext()) + "/" + endpoint;

        JsonObjectRequest loginRequest = new JsonObjectRequest(
                Request.Method.GET,
                urlStr,
                null,
                response::receivedResponse,
                error -> response.receivedError(parseLoginError(error))
        );
        loginRequest.setShouldCache(false);

        TitanApplication.requestQueue().add(loginRequest);
    }

    public void loginWithMicrosoft(String authCode, final LoginResponse response) {
        String endpoint = "v2/users/authenticate/microsoft?secure=1";
        String urlStr = TitanUtils.getHubUrl(TitanApplication.getContext()) + "/" + endpoint;

        JsonObjectRequest loginRequest = new JsonObjectRequest(
                Request.Method.POST,
                urlStr,
                null,
                response::receivedResponse,
                error -> response.receivedError(parseLoginError(error))
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The Microsoft authorization code is sent as a Bearer token, not in the URL.
                headers.put("Authorization", "Bearer " + authCode);
                return headers;
            }
        };
        loginRequest.setShouldCache(false);

        TitanApplication.requestQueue().add(loginRequest);
    }

    public void loginWithOkta(String authCode, String issuerId, final LoginResponse response) {
        // The issuer id goes in the query string, and the Okta authorization code goes in the
        // Bearer header below.
        String endpoint = "v2/users/authenticate/okta?secure=1&issuer=" + issuerId;
        String urlStr = TitanUtils.getHubUrl(TitanApplication.getContext()) + "/" + endpoint;

        JsonObjectRequest loginRequest = new JsonObjectRequest(
                Request.Method.POST,
                urlStr,
                null,
                response::receivedResponse,
                error -> response.receivedError(parseLoginError(error))
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + authCode);
                return headers;
            }
        };
        loginRequest.setShouldCache(false);

        TitanApplication.requestQueue().add(loginRequest);
    }

    public void sendCompleteRegistrationLink(String username, LoginResponse response) {
        JSONObject json = new JSONObject();
        String hubUrl = TitanUtils.getHubUrl(TitanApplication.getContext());
        String endpoint = "v2/users/complete/request";
        String urlStr = hubUrl + "/" + endpoint;

        try {
            json.put("username", username);
        } catch (JSONException e) {
            response.receivedError(LoginError.UNKNOWN);
            return;
        }

        NoContentJsonObjectRequest request = new NoContentJsonObjectRequest(
                Request.Method.POST,
                urlStr,
                json,
                object -> response.receivedResponse(null),
                error -> response.receivedError(parseLoginError(error))
        );
        request.setShouldCache(false);

        TitanApplication.requestQueue().add(request);
    }

    public void sendPasswordResetRequest(String username, ForgotPasswordResponse response) {
        JSONObject json = new JSONObject();
        String hubUrl = TitanUtils.getHubUrl(TitanApplication.getContext());
        String endpoint = "v2/users/password/forgot";
        String urlStr = hubUrl + "/" + endpoint;

        try {
            json.put("username", username);
        } catch (JSONException e) {
            response.forgotPasswordRequestResult(LoginError.UNKNOWN);
            return;
        }

        NoContentJsonObjectRequest request = new NoContentJsonObjectRequest(
                Request.Method.POST,
                urlStr,
                json,
                object -> response.forgotPasswordRequestResult(null),
                error -> response.forgotPasswordRequestResult(parseLoginError(error))
        );
        request.setShouldCache(false);

        TitanApplication.requestQueue().add(request);
    }

    /**
     * Intermediate codes that mirror the server's errorCode strings; parseLoginError maps them
     * onto the public LoginError.
     */
    private enum ErrorCode {NOT_FOUND, INCORRECT_PASSWORD, UNAUTHORIZED_ACCESS, USER_NOT_COMPLETE,
        PHONE_NEEDS_VERIFICATION, DUPLICATE, UNKNOWN}

    private LoginError parseLoginError(VolleyError error) {
        // With no network response, as on a timeout or lost connection, the result is UNKNOWN.
        if (error.networkResponse == null) {
            return LoginError.UNKNOWN;
        }

        if (error.networkResponse.data != null) {
            try {
                String responseBody = new String(error.networkResponse.data);
                JSONObject json = new JSONObject(responseBody);
                // getString throws JSONException when errorCode is missing, and that case falls
                // through to UNKNOWN, just as a non-JSON body does.
                String errorCode = json.getString("errorCode");

                ErrorCode code = ErrorCode.UNKNOWN;
                switch (errorCode) {
                    case "NOT_FOUND": code = ErrorCode.NOT_FOUND;
                        break;
                    case "INCORRECT_PASSWORD": code = ErrorCode.INCORRECT_PASSWORD;
                        break;
                    case "UNAUTHORIZED_ACCESS": code = ErrorCode.UNAUTHORIZED_ACCESS;
                        break;
                    case "USER_NOT_COMPLETE": code = ErrorCode.USER_NOT_COMPLETE;
                        break;
                    case "PHONE_NEEDS_VERIFICATION": code = ErrorCode.PHONE_NEEDS_VERIFICATION;
                        break;
                    case "DUPLICATE": code = ErrorCode.DUPLICATE;
                        break;
                    default:
                        break;
                }

                // INCORRECT_PASSWORD and UNAUTHORIZED_ACCESS both map to WRONG_PASSWORD, and
                // DUPLICATE maps to DUPLICATE_PHONE. A body of {"errorCode":"UNAUTHORIZED_ACCESS"}
                // therefore yields WRONG_PASSWORD, while an unlisted code yields UNKNOWN.
                if (code == ErrorCode.NOT_FOUND) {
                    return LoginError.USER_NOT_FOUND;
                } else if (code == ErrorCode.USER_NOT_COMPLETE) {
                    return LoginError.USER_NOT_COMPLETE;
                } else if (code == ErrorCode.INCORRECT_PASSWORD || code == ErrorCode.UNAUTHORIZED_ACCESS) {
                    return LoginError.WRONG_PASSWORD;
                } else if (code == ErrorCode.PHONE_NEEDS_VERIFICATION) {
                    return LoginError.PHONE_NEEDS_VERIFICATION;
                } else if (code == ErrorCode.DUPLICATE) {
                    return LoginError.DUPLICATE_PHONE;
                } else {
                    return LoginError.UNKNOWN;
                }
            } catch (JSONException ignored) {
            }
        }

        return LoginError.UNKNOWN;
    }

    /**
     * These are the failure reasons callers see; UNKNOWN covers network failures, unreadable
     * bodies and unlisted codes.
     */
    public enum LoginError {USER_NOT_FOUND, WRONG_PASSWORD, PHONE_NEEDS_VERIFICATION,
        USER_NOT_COMPLETE, UNKNOWN, DUPLICATE_PHONE}

    /**
     * Sends the current token in headers built by TitanUtils.authenticationHeader. Any failure
     * calls receivedResponse(null), so callers must treat a null response as a failed refresh.
     */
    public void refreshAuthentication(final String token, AuthenticationResponse response) {
        String hubUrl = TitanUtils.getHubUrl(TitanApplication.getContext());
        String endpoint = "v2/users/authenticate/refresh?secure=true";
        String urlStr = hubUrl + "/" + endpoint;

        JsonObjectRequest refreshRequest = new JsonObjectRequest(
                Request.Method.POST,
                urlStr,
                null,
                response::receivedResponse,
                error -> response.receivedResponse(null)
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return TitanUtils.authenticationHeader(token);
            }
        };
        refreshRequest.setShouldCache(false);
        TitanApplication.requestQueue().add(refreshRequest);
    }

    /**
     * The result is only written to the debug log; no caller is notified of success or failure.
     */
    public void confirmRefreshAuthentication(final String token) {
        String hubUrl = TitanUtils.getHubUrl(TitanApplication.getContext());
        String endpoint = "v2/users/authenticate/refresh/confirm";
        String urlStr = hubUrl + "/" + endpoint;

        NoContentJsonObjectRequest refreshRequest = new NoContentJsonObjectRequest(
                Request.Method.POST,
                urlStr,
                null,
                object -> Log.d(TAG, "Done"),
                error -> Log.d(TAG, error.toString())
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return TitanUtils.authenticationHeader(token);
            }
        };
        refreshRequest.setShouldCache(false);
        TitanApplication.requestQueue().add(refreshRequest);
    }

    /**
     * Sends the token together with a phone verification code. Failures are parsed into a
     * LoginError in the same way as for the login calls.
     */
    public void mergeRequest(String token, String phoneVerificationCode, LoginResponse response) {
        JSONObject body = new JSONObject();
        try {
            body.put("token", token);
            body.put("phoneVerificationCode", phoneVerificationCode);
        } catch (JSONException e) {
            response.receivedError(LoginError.UNKNOWN);
            return;
        }

        String url = TitanUtils.getHubUrl(TitanApplication.getContext()) + "/v2/users/subscription/merge";
        JsonObjectRequest mergeRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                body,
                response::receivedResponse,
                error -> response.receivedError(parseLoginError(error))
        );
        mergeRequest.setShouldCache(false);
        TitanApplication.requestQueue().add(mergeRequest);
    }

    /**
     * Single-callback form used by refreshAuthentication, where a null response stands for
     * failure.
     */
    public interface AuthenticationResponse {
        void receivedResponse(JSONObject response);
    }

    /**
     * A login request calls either receivedResponse on success or receivedError on failure; one
     * listener object handles both outcomes.
     */
    public interface LoginResponse extends AuthenticationResponse {
        void receivedError(LoginError error);
    }

    /**
     * Receives null on success and a LoginError otherwise.
     */
    public interface ForgotPasswordResponse {
        void forgotPasswordRequestResult(LoginError error);
    }
}
