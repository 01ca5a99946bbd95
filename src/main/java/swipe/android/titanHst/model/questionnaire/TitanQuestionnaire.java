/*
 * Builds an in-memory questionnaire from a server JSON object, keeping only the org units and
 * roles that the given user belongs to. It also parses each question, and through the question
 * each option, in array order. The constructor is the only parse step, and any exception inside
 * it, including one thrown while building a question, surfaces as a TitanObjectCreationException.
 * After construction, updateWithAnswerResult folds an answer response into completionStatus and
 * userResult, so callers read those getters after applying a result. The core reference is stored
 * as passed and is only handed back by getCore.
 */
package swipe.android.titanHst.model.questionnaire;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanQuestionnaire {
    private String id;
    private Date createdDate;
    private int version;
    private int order;
    private TitanQuestionnaireType type;
    private String name;
    private TitanQuestionnaireCompletionStatus completionStatus;
    private boolean allowsRetake;
    private String customFailedMessage;
    private String customSuccessMessage;
    private boolean vaccinePassportRequired;
    private boolean covidTestResultRequired;
    private String vaccinePassportPrompt;
    private String covidTestPrompt;

    /**
     * Holds only the roles found in org units the user has, collected by the nested loop in the
     * constructor.
     */
    private Set<TitanRole> roles;
    private Set<TitanOrgUnit> orgUnits;
    /**
     * Kept in the order of the JSON array; each question's own order field is stored but not used
     * to sort here.
     */
    private List<TitanQuestionnaireQuestion> questions;
    private TitanQuestionnaireResult userResult;
    private boolean enabled;
    private boolean scheduled;
    private Date scheduledTime;
    private Date scheduledEndTime;
    private String scheduleInterval;
    private TitanCore core;

    /**
     * obj must carry every key read with getString, getBoolean, getInt or getJSONArray, because a
     * missing key throws and is wrapped below; the opt-reads fall back instead. user is
     * dereferenced once for each entry in orgUnits.
     */
    public TitanQuestionnaire(JSONObject obj, TitanUser user, TitanCore core) {
        this.core = core;

        try {
            id = obj.getString("id");
            createdDate = TitanUtils.extractDate(obj.getString("created"));
            enabled = obj.getBoolean("enabled");
            version = obj.getInt("version");
            order = obj.getInt("order");
            type = getType(obj.getString("type"));
            scheduled = obj.getBoolean("scheduled");
            name = obj.getString("name");
            completionStatus = getCompletionStatus(obj.getString("completionStatus"));
            allowsRetake = obj.getBoolean("allowsRetake");
            // org.json's optString without a default gives an empty string when the key is absent,
            // while the two prompts below go through TitanUtils.optString with null passed as the
            // fallback.
            customFailedMessage = obj.optString("customFailedMessage");
            customSuccessMessage = obj.optString("customSuccessMessage");
            vaccinePassportRequired = obj.optBoolean("vaccinePassportRequired", false);
            covidTestResultRequired = obj.optBoolean("covidTestResultRequired", false);
            vaccinePassportPrompt = TitanUtils.optString(obj,"vaccinePassportPrompt",null);
            covidTestPrompt = TitanUtils.optString(obj,"covidTestPrompt",null);

            JSONArray rolesJSON = obj.getJSONArray("roles");
            JSONArray orgUnitsJSON = obj.getJSONArray("orgUnits");
            Set<TitanRole> questionnaireRoles = new HashSet<TitanRole>();
            Set<TitanOrgUnit> questionnaireOrgUnits = new HashSet<TitanOrgUnit>();
            // get the roles and orgUnits that belong to the current user
            for(int i = 0; i < orgUnitsJSON.length(); i++) {
                JSONObject orgUnitJSONObject =  (JSONObject) orgUnitsJSON.get(i);
                // When user.getOrgUnit returns null, the unit is skipped, so neither it nor any
                // role under it is recorded.
                TitanOrgUnit currOrgUnit = user.getOrgUnit(orgUnitJSONObject.getString("id"));
                if (currOrgUnit != null) {
                    questionnaireOrgUnits.add(currOrgUnit);

                    // Every role id of the questionnaire is looked up in every matching unit: two
                    // matching units and three role ids make six lookups, and the HashSet keeps
                    // only entries distinct under TitanRole's equality.
                    for(int ii = 0; ii < rolesJSON.length(); ii++) {
                        JSONObject roleJSONObject =  (JSONObject) rolesJSON.get(ii);
                        // roleJSONObject = role format
                        TitanRole currRole = currOrgUnit.getRole(roleJSONObject.getString("id"));
                        questionnaireRoles.add(currRole);
                    }
                }


            }
            roles = questionnaireRoles;
            orgUnits = questionnaireOrgUnits;

            // Each element is cast to JSONObject, so a non-object entry throws and fails the whole
            // questionnaire through the catch below.
            JSONArray questionsJSON = obj.getJSONArray("questions");
            List<TitanQuestionnaireQuestion> rawQuestions = new ArrayList<TitanQuestionnaireQuestion>();
            for(int i = 0; i < questionsJSON.length(); i++) {
                JSONObject questionJSONObject =  (JSONObject) questionsJSON.get(i);
                TitanQuestionnaireQuestion question = new TitanQuestionnaireQuestion(questionJSONObject);
                rawQuestions.add(question);
            }
            questions = rawQuestions;

        }  catch (Exception e) {
            // The original cause is not passed on. A question that fails to parse fails the
            // whole questionnaire here.
            throw new TitanObjectCreationException(TitanQuestionnaire.class);
        }
    }

    /**
     * Scans linearly and returns the first question whose id equals questionId, or null when none
     * does.
     */
    public TitanQuestionnaireQuestion getQuestion(String questionId){
        for( TitanQuestionnaireQuestion question:questions){
            if(question.getId().equals(questionId))
                return question;
        }
        return null;
    }

    /**
     * Static so TitanQuestionnaireUser can share it. Matching is case-sensitive, so "Passed" gives
     * null, as does any unknown word, and a null argument throws NullPointerException from the
     * string switch.
     */
    public static TitanQuestionnaireCompletionStatus getCompletionStatus(String result) {
        switch (result) {
            case "passed":
                return TitanQuestionnaireCompletionStatus.PASSED;
            case "failed":
                return TitanQuestionnaireCompletionStatus.FAILED;
            case "pending":
                return TitanQuestionnaireCompletionStatus.PENDING;
        }
        return null;
    }

    /**
     * Expects a "result" object whose "questionnaire" names this questionnaire; a response for any
     * other id returns without changing anything. If "result" is absent, optJSONObject yields null
     * and the next call throws NullPointerException, which the catch prints and swallows.
     */
    public void updateWithAnswerResult(JSONObject json){
        try {
            JSONObject jsonObject = json.optJSONObject("result");
            String questionnaireId = jsonObject.getString("questionnaire");
            if(!id.equals(questionnaireId))
                return;
            TitanQuestionnaireCompletionStatus status = getCompletionStatus(jsonObject.getString("result"));
            // An unrecognised result word leaves completionStatus unchanged, but userResult is
            // still replaced below.
            if(status != null){
                if(completionStatus != status)
                    completionStatus = status;
            }
            // The whole response is passed, not only the inner result, so TitanQuestionnaireResult
            // can also read the top-level qrMedia and profile objects.
            userResult = new TitanQuestionnaireResult(json);

        } catch (Exception e) {
            // Failures are only printed. Because the status is assigned first, a
            // TitanQuestionnaireResult that throws leaves the new status in place with the
            // previous userResult.
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }
    public int getOrder() { return order; }
    public String getName() { return name; }
    public TitanCore getCore() { return core; }
    public Set<TitanRole> getRoles() { return roles; }
    public TitanQuestionnaireType getType() { return type; }
    public Set<TitanOrgUnit> getOrgUnits() { return orgUnits; }
    public List<TitanQuestionnaireQuestion> getQuestions() { return questions; }
    public TitanQuestionnaireCompletionStatus getCompletionStatus() {return completionStatus;}
    public boolean allowsRetake(){ return allowsRetake;}
    public Date getCreatedDate() { return createdDate;}
    public String getCustomFailedMessage() { return customFailedMessage;}
    public String getCustomSuccessMessage() { return customSuccessMessage;}
    public String getVaccinePassportPrompt() {return vaccinePassportPrompt;}
    public String getCovidTestPrompt() {return covidTestPrompt;}
    public boolean isVaccinePassportRequired() {return vaccinePassportRequired;}
    public boolean isCovidTestResultRequired() {return covidTestResultRequired;}

    public TitanQuestionnaireResult getUserResult() {return userResult;}
    public enum TitanQuestionnaireCompletionStatus {
        PENDING,
        PASSED,
        FAILED
    }
    /**
     * Unlike getCompletionStatus this is an instance method; any word besides "regular" or "covid"
     * yields null, which the constructor stores without failing.
     */
    public TitanQuestionnaireType getType(String type) {
        switch (type) {
            case "regular":
                return TitanQuestionnaireType.REGULAR;
            case "covid":
                return TitanQuestionnaireType.COVID;
        }
        return null;
    }

    public enum TitanQuestionnaireType {
        REGULAR,
        COVID
    }
}
