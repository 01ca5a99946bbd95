/*
 * Manages the user's phone numbers through the hub API: sending a verification code, then adding,
 * editing or deleting a number. Each method nests its fields under a "phoneNumber" object, and a
 * JSON build failure reports (false, null) without sending anything. The verification send is
 * built directly as a NoContentJsonObjectRequest and queued on the application request queue. The
 * other calls go through makeRequestToEndpoint.
 */
package swipe.android.titanHst.api;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.model.TitanNewPhoneNumber;
import swipe.android.titanHst.model.TitanPhoneType;
import swipe.android.titanHst.requests.NoContentJsonObjectRequest;

public class PhoneNumbersApi extends HubApi {

    public PhoneNumbersApi() {
        super();
    }


    /**
     * sendCallVerification is sent as the voice flag. The listener only ever receives null data:
     * (true, null) on any response and (false, null) on any error. Callers therefore learn whether
     * the call succeeded but get no server detail.
     */
    public void sendPhoneVerificationCode(String countryCode, String newPhoneNumber, boolean sendCallVerification, TitanResponseListener responseListener) {
        JSONObject params = new JSONObject();
        JSONObject phoneNumberParams = new JSONObject();

        try {
            phoneNumberParams.put("number", newPhoneNumber);
            phoneNumberParams.put("countryCode", countryCode);
            phoneNumberParams.put("voice", sendCallVerification);
            params.put("phoneNumber", phoneNumberParams);
        } catch (JSONException ignored) {
            responseListener.responseCompleted(false, null);
            return;
        }

        // urlWithEndpoint is called here directly because this request is built and queued by hand
        // instead of through makeRequestToEndpoint.
        String phoneNumberUrl = urlWithEndpoint("v2/users/phonenumbers/verification/send");

        NoContentJsonObjectRequest sendVerificationCodeRequest = new NoContentJsonObjectRequest(
                Request.Method.POST, phoneNumberUrl,
                params,
                response -> responseListener.responseCompleted(true, null),
                error -> responseListener.responseCompleted(false, null));
        // setShouldCache(false) keeps Volley from storing this response in its cache.
        sendVerificationCodeRequest.setShouldCache(false);

        TitanApplication.requestQueue().add(sendVerificationCodeRequest);

    }


    /**
     * phoneType must be non-null because its value() is read unconditionally, while extension is
     * sent only when present.
     */
    public void addPhoneNumber(TitanNewPhoneNumber newNumber, TitanResponseListener responseListener) {
        JSONObject params = new JSONObject();
        JSONObject numberParams = new JSONObject();
        try {
            numberParams.put("number", newNumber.number);
            numberParams.put("countryCode", newNumber.countryCode);
            numberParams.put("useForSms", newNumber.useForSms);
            numberParams.put("useForVoice", newNumber.useForVoice);
            numberParams.put("verificationCode", newNumber.verificationCode);
            numberParams.put("label", newNumber.phoneType.value());

            if(newNumber.extension != null) {
                numberParams.put("extension", newNumber.extension);
            }

            params.put("phoneNumber", numberParams);
        } catch (JSONException ignored) {
            responseListener.responseCompleted(false, null);
            return;
        }

        makeRequestToEndpoint(Request.Method.POST, "v2/users/phonenumbers", params, responseListener);
    }

    /**
     * Builds a partial update: the two usage flags are always sent, while extension, label and the
     * new number are included only when non-null. A new number puts its verificationCode on the
     * phoneNumber object and its number and country code in a nested newNumber object. The update
     * is a POST to the number's own path.
     */
    public void editPhoneNumber(String phoneNumberId, TitanNewPhoneNumber newPhone, String extension, boolean useForSms, boolean useForVoice, TitanPhoneType type, TitanResponseListener responseListener) {
        JSONObject params = new JSONObject();
        JSONObject phoneParams = new JSONObject();
        try {
            phoneParams.put("useForSms", useForSms);
            phoneParams.put("useForVoice", useForVoice);

            if(extension != null) {
                phoneParams.put("extension", extension);
            }

            if(newPhone != null) {
                phoneParams.put("verificationCode", newPhone.verificationCode);
                JSONObject newNumberParams = new JSONObject();
                newNumberParams.put("number", newPhone.number);
                newNumberParams.put("countryCode", newPhone.countryCode);
                phoneParams.put("newNumber", newNumberParams);
            }

            if(type != null) {
                phoneParams.put("label", type.value());
            }
            params.put("phoneNumber", phoneParams);
        } catch (JSONException ignored) {
            responseListener.responseCompleted(false, null);
            return;
        }

        makeRequestToEndpoint(Request.Method.POST, "v2/users/phonenumbers/" + phoneNumberId, params, responseListener);
    }

    public void deletePhoneNumber(String phoneNumberId, TitanResponseListener responseListener) {
        makeRequestToEndpoint(Request.Method.DELETE, "v2/users/phonenumbers/" + phoneNumberId, null, responseListener);
    }
}
