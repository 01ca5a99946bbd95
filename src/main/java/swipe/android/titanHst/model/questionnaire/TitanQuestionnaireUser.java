/*
 * Parses one entry of a questionnaire's per-user completion list into public fields. Errors are
 * printed and swallowed, so any field read after a failing key stays null.
 */
package swipe.android.titanHst.model.questionnaire;

import java.util.Date;

import org.json.JSONObject;

import swipe.android.titanHst.utils.TitanUtils;

public class TitanQuestionnaireUser{
    public TitanQuestionnaire.TitanQuestionnaireCompletionStatus result;
    public Date completionDate;

    public String userName;
    public String userId;
    public String orgUnitName;

    public TitanQuestionnaireUser(JSONObject jsonObject) {
        try {
            // A missing key gives an empty string, which getCompletionStatus maps to a null
            // result.
            result = TitanQuestionnaire.getCompletionStatus(jsonObject.optString("result"));
            String dateText = jsonObject.optString("completionDate");
            // A JSON null reaches here as the text "null" through optString, and an absent key
            // reaches here as an empty string; both leave no date.
            if(dateText.equals("null") || dateText.isEmpty()){
                completionDate = null;
            }else{
                completionDate = TitanUtils.extractDate(jsonObject.getString("completionDate"));
            }

            JSONObject userObject = jsonObject.optJSONObject("user");
            // User and org unit objects are optional, but when one is present its name is
            // required; a name missing from "user" also leaves userId null.
            if(userObject != null){
                userName = userObject.getString("name");
                userId = userObject.getString("id");
            }

            JSONObject orgUnitObject = jsonObject.optJSONObject("orgUnit");
            if(orgUnitObject != null){
                orgUnitName = orgUnitObject.getString("name");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
