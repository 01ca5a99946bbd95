/*
 * Parses one question and its options from JSON, keeping the options in array order for lookup by
 * id through getOption. Parsing is strict for the question's own keys: a missing or mistyped key
 * ends construction with an exception. Options are lenient, since TitanQuestionnaireOption catches
 * its own parse errors and still returns an object.
 */
package swipe.android.titanHst.model.questionnaire;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.utils.TitanUtils;

public class TitanQuestionnaireQuestion implements Serializable {
    private String id;
    private Date createdDate;
    private TitanQuestionnaireQuestionType type;
    private String questionText;
    private boolean allowMultipleChoice;
    private boolean hidden;
    private boolean required;
    private int order;
    private List<TitanQuestionnaireOption> options;
    private boolean enabled;

    /**
     * JSONException and ParseException are rethrown as IllegalArgumentException. These and other
     * runtime errors propagate to TitanQuestionnaire, which converts them.
     */
    public TitanQuestionnaireQuestion(JSONObject obj) {
        try{
            id = obj.getString("id");
            createdDate = TitanUtils.extractDate(obj.getString("created"));
            enabled = obj.getBoolean("enabled");
            questionText = obj.getString("questionText");
            hidden = obj.getBoolean("hidden");
            order = obj.getInt("order");
            allowMultipleChoice = obj.getBoolean("allowMultipleChoice");
            required = obj.getBoolean("required");
            // An unknown type word leaves type null rather than failing the question.
            type = getType(obj.getString("type"));

            JSONArray options = obj.getJSONArray("options");
            List<TitanQuestionnaireOption> rawOptions = new ArrayList<TitanQuestionnaireOption>();
            for(int i = 0; i < options.length(); i++) {
                // A non-object entry makes this cast throw ClassCastException, which is not caught
                // here and reaches the caller unchanged.
                JSONObject option =  (JSONObject) options.get(i);
                TitanQuestionnaireOption tOption = new TitanQuestionnaireOption(option);
                rawOptions.add(tOption);
            }
            this.options = rawOptions;
        } catch (JSONException | ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
    /**
     * Returns the first option whose id equals optionId, or null when none does; this is a linear
     * scan over the options.
     */
    public TitanQuestionnaireOption getOption(String optionId){
        for(TitanQuestionnaireOption option:options){
            if(option.getId().equals(optionId))
                return option;
        }
        return null;

    }


    /**
     * Maps the four server type words to the enum and gives null for anything else; it neither
     * reads nor changes this question.
     */
    public TitanQuestionnaireQuestionType getType(String type) {
        switch (type) {
            case "text":
                return TitanQuestionnaireQuestionType.TEXT;
            case "choice":
                return TitanQuestionnaireQuestionType.CHOICE;
            case "covid":
                return TitanQuestionnaireQuestionType.COVID;
            case "covid_symptoms":
                return TitanQuestionnaireQuestionType.COVID_SYMPTOMS;
        }
        return null;
    }

    public TitanQuestionnaireQuestionType getType(){
        return type;
    }

    public String getId() {
        return id;
    }
    public int getOrder() { return order; }
    public String getQuestionText() { return questionText; }
    public List<TitanQuestionnaireOption> getOptions() { return options; }
    public boolean allowMultipleChoice() { return allowMultipleChoice;}
    public boolean isHidden() { return hidden;}
    public boolean isRequired() { return required;}

    public enum TitanQuestionnaireQuestionType {
        TEXT,
        COVID,
        CHOICE,
        COVID_SYMPTOMS
    }
}
