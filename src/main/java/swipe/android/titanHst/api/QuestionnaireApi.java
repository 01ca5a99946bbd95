/*
 * Reads and submits questionnaire answers and posts QR check-ins. Submitting flattens a map of
 * each question to its chosen options into one JSON entry per option, adds optional attachment
 * media ids, and posts through makeV1RequestIgnoreResponse. The group-member variant posts a
 * similar body to the same endpoint, marked by a "groupMember" key. Reads go through makeV1Request
 * and pass results on unchanged, while doEntryCheck posts to a full URL supplied by the caller and
 * passes errors through extractErrorResponse.
 */
package swipe.android.titanHst.api;

import com.android.volley.Request;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaire;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaireAttachment;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaireOption;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaireQuestion;

public class QuestionnaireApi extends CoreApi {

    public QuestionnaireApi(TitanCore core) {
        super(core);
    }

    // Get all questionnaires for the given user
    public void getAllQuestionnaires(int offset, int limit,TitanApi.TitanResponseListener listener){
        // Lists questionnaires newest first by creation time, with canManage=0, using the caller's
        // offset and limit.
        String endpoint = "covid/questionnaires?orderBy=created&orderType=desc&canManage=0&limit=" + limit + "&offset=" + offset;

        makeV1Request(Request.Method.GET, endpoint, null, (success, response) -> {
            if (success) listener.responseCompleted(success, response);
            else listener.responseCompleted(success, response);
        });
    }

    // Submit a user's answers to a questionnaire
    public void submitAnswers(Map<TitanQuestionnaireQuestion, List<TitanQuestionnaireOption>> answers, TitanQuestionnaireAttachment vaccinationPassport, TitanQuestionnaireAttachment testResult, String questionnaireID, TitanApi.TitanResponseListener listener) {
        String endpoint = "questionnaires/" + questionnaireID + "/answers";
        JSONObject body = new JSONObject();

        JSONArray jsonArrayAnswers = new JSONArray();

        try {
            // Produces one answer entry per chosen option, so a question with two options gives
            // two entries with the same question id. A question mapped to an empty list adds
            // nothing.
            for (TitanQuestionnaireQuestion question : answers.keySet()) {
                for (TitanQuestionnaireOption option : answers.get(question)) {
                    JSONObject answer = new JSONObject();
                    answer.put("question", question.getId());
                    answer.put("option", option.getId());
                    answer.put("answer_value", option.getAnswerText());

                    jsonArrayAnswers.put(answer);
                }
            }
            // The attachments object is built only when at least one attachment is given. A given
            // attachment without a media id is sent as an explicit JSON null instead of being left
            // out.
            JSONObject jsonAttachments = null;
            if (vaccinationPassport != null || testResult != null) {
                jsonAttachments = new JSONObject();
                if (vaccinationPassport != null) {
                    if (vaccinationPassport.getMediaId() == null) {
                        jsonAttachments.put("vaccinePassportMediaId", JSONObject.NULL);
                    } else {
                        jsonAttachments.put("vaccinePassportMediaId", vaccinationPassport.getMediaId());
                    }
                }
                if (testResult != null) {
                    if (testResult.getMediaId() == null) {
                        jsonAttachments.put("testResultMediaId", JSONObject.NULL);
                    } else {
                        jsonAttachments.put("testResultMediaId", testResult.getMediaId());
                    }
                }
            }

            body.put("questionnaireId", questionnaireID);
            body.put("answers", jsonArrayAnswers);

            if (jsonAttachments != null) {
                body.put("attachments", jsonAttachments);
            }

            // createQR is always false in this body.
            body.put("createQR", false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Sends through the ignore-response variant; whatever success flag and response it reports
        // reach the listener unchanged.
        makeV1RequestIgnoreResponse(Request.Method.POST, endpoint, body, (success, response) -> {
            if (success) listener.responseCompleted(success, response);
            else listener.responseCompleted(success, response);
        });
    }

    //  Submit a user's answers to a questionnaire on a group bases
    public void submitAnswersForGroupMember(String groupMemberID, Map<TitanQuestionnaireQuestion, List<TitanQuestionnaireOption>> answers, TitanQuestionnaireAttachment vaccinationPassport, TitanQuestionnaireAttachment testResult, String questionnaireID, TitanApi.TitanResponseListener listener){
        String endpoint = "questionnaires/" + questionnaireID + "/answers";
        JSONObject body = new JSONObject();

        JSONArray jsonArrayAnswers = new JSONArray();

        try {
            // Flattens the answers in the same way as submitAnswers, with one entry per chosen
            // option.
            for (TitanQuestionnaireQuestion question : answers.keySet()) {
                for (TitanQuestionnaireOption option : answers.get(question)) {
                    JSONObject answer = new JSONObject();
                    answer.put("question", question.getId());
                    answer.put("option", option.getId());
                    answer.put("answer_value", option.getAnswerText());

                    jsonArrayAnswers.put(answer);
                }
            }

            // Unlike submitAnswers, this body has no "questionnaireId". The group member is named
            // in "groupMember", and a null id drops that key. Attachments go as submitAnswers
            // sends them, a missing media id as an explicit JSON null.
            body.put("answers", jsonArrayAnswers);
            body.put("groupMember", groupMemberID);
            if (vaccinationPassport != null || testResult != null) {
                JSONObject jsonAttachments = new JSONObject();
                if (vaccinationPassport != null) {
                    jsonAttachments.put("vaccinePassportMediaId", vaccinationPassport.getMediaId() == null ? JSONObject.NULL : vaccinationPassport.getMediaId());
                }
                if (testResult != null) {
                    jsonAttachments.put("testResultMediaId", testResult.getMediaId() == null ? JSONObject.NULL : testResult.getMediaId());
                }
                body.put("attachments", jsonAttachments);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        makeV1RequestIgnoreResponse(Request.Method.POST, endpoint, body, (success, response) -> {
            if (success) listener.responseCompleted(success, response);
            else listener.responseCompleted(success, response);
        });
    }

    // Get a user's answers for a questionnaire on a group basis
    public void getQuestionnaireAnswersForGroupMember(TitanQuestionnaire questionnaire, String groupMemberID, TitanApi.TitanResponseListener listener) {
        // The path names both the questionnaire and the group member whose answers are read.
        String endpoint = "questionnaires/" + questionnaire.getId() + "/group/" + groupMemberID +"/answers";

        makeV1Request(Request.Method.GET, endpoint, null, (success, response) -> {
            if (success) {
                listener.responseCompleted(success, response);
            }
            else {
                listener.responseCompleted(success, response);
            }
        });
    }

    // Get current logged in user's answers for a questionnaire
    public void getQuestionnaireAnswersForMe(String questionnaireID, TitanApi.TitanResponseListener listener) {
        // The "me" path segment selects the caller's own answers, so no user id is sent.
        String endpoint = "questionnaires/" + questionnaireID + "/me/answers";

        makeV1Request(Request.Method.GET, endpoint, null, (success, response) -> {
            if (success) {
                listener.responseCompleted(success, response);
            }
            else {
                listener.responseCompleted(success, response);
            }
        });
    }

    // Submit QR Check Ins to the given URL
    public void doEntryCheck(String QRcheckInID, String QRcheckInUrl, TitanApi.TitanResponseListener listener) {
        JSONObject body = new JSONObject();
        try {
            // The body has the shape {"code": id, "checkStatus": {"type": "checkIn"}}.
            body.put("code", QRcheckInID);
            JSONObject source = new JSONObject();
            source.put("type", "checkIn");
            body.put("checkStatus", source);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // QRcheckInUrl is used as the full URL and is not joined to the API base. On failure the
        // listener gets extractErrorResponse(error) instead of null.
        makeJsonRequest(Request.Method.POST, QRcheckInUrl,  body,
                response -> listener.responseCompleted(true, response),
                error -> listener.responseCompleted(false, extractErrorResponse(error)));

    }
}
