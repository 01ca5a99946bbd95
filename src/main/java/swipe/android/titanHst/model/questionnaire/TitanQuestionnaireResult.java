/*
 * Builds the user's latest outcome for a questionnaire from an answer response. It reads the
 * submission time and upload flags from the "result" object, a QR media URL from the top-level
 * "qrMedia" object, and upload URLs from the "profile" object. Any exception inside is rethrown as
 * a TitanObjectCreationException carrying its message.
 */
package swipe.android.titanHst.model.questionnaire;

import java.util.Date;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanQuestionnaireResult {

    private Date timestamp;
    private String qrMediaURL;
    private String vaccinePassportURL;
    private String covidTestResultURL;
    /**
     * These default to false and stay false when the constructor returns early.
     */
    private boolean vaccinePassportSubmitted = false;
    private boolean covidTestResultSubmitted = false;

    public TitanQuestionnaireResult(JSONObject obj){
        try {
            // With no result object the constructor returns at once, leaving timestamp and every
            // URL null.
            JSONObject jsonObject = obj.optJSONObject("result");
            if(jsonObject == null)
                return;

            timestamp = TitanUtils.extractDate(jsonObject.getString("timestamp"));

            // qrMedia is read from the outer object, as a sibling of result, not from inside it.
            JSONObject qrMediaObject = obj.optJSONObject("qrMedia");
            if(qrMediaObject != null){
                qrMediaURL = TitanUtils.optString(qrMediaObject, "url", null);
            }

            vaccinePassportSubmitted = jsonObject.optBoolean("vaccinePassportSubmitted",false);
            covidTestResultSubmitted = jsonObject.optBoolean("covidTestResultSubmitted",false);

            // jsonObject is reused for the profile; when there is none, both upload URLs stay null
            // while the values read above are kept.
            jsonObject = obj.optJSONObject("profile");
            if(jsonObject == null)
                return;

            JSONObject profileObject = jsonObject.optJSONObject("vaccinePassport");
            if(profileObject != null){
                vaccinePassportURL = TitanUtils.optString(profileObject, "url", null);
            }

            profileObject = jsonObject.optJSONObject("covidTestResult");
            if(profileObject != null){
                covidTestResultURL = TitanUtils.optString(profileObject, "url", null);
            }

        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanQuestionnaireResult.class, e.getMessage());
        }
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getQrMediaURL() {
        return qrMediaURL;
    }

    public String getVaccinePassportURL() {
        return vaccinePassportURL;
    }

    public String getCovidTestResultURL() {
        return covidTestResultURL;
    }

    public boolean isVaccinePassportSubmitted() {
        return vaccinePassportSubmitted;
    }

    public boolean isCovidTestResultSubmitted() {
        return covidTestResultSubmitted;
    }
}
