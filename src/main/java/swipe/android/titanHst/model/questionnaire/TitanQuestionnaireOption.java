/*
 * Parses one answer option from JSON and holds the text a user enters for it, which starts empty
 * and changes only through setAnswerText. Parse errors are printed, not thrown, so a bad entry
 * still yields an option holding whatever fields were read before the failing key.
 */
package swipe.android.titanHst.model.questionnaire;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import swipe.android.titanHst.utils.TitanUtils;

public class TitanQuestionnaireOption implements Serializable {
    private String id;
    private Date createdDate;
    private TitanQuestionnaireOptionType type;
    private String optionValue;
    private String optionText;
    private String answerText;
    private boolean warningSign;

    public TitanQuestionnaireOption(JSONObject obj) {
        try{
            // Set first so that answerText is an empty string, not null, even when a later read
            // throws.
            answerText = "";
            id = obj.getString("id");
            createdDate = TitanUtils.extractDate(obj.getString("created"));
            type = getType(obj.getString("type"));
            // A missing optionValue or optionText becomes an empty string rather than null.
            optionValue = obj.optString("optionValue","");
            optionText = obj.optString("optionText","");
            warningSign = obj.getBoolean("warningSign");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getOptionValue() {
        return optionValue;
    }

    public String getOptionText() {
        return optionText;
    }

    public String getId() {
        return id;
    }

    public boolean isWarningSign() {
        return warningSign;
    }

    /**
     * Any word besides "text" or "choice" yields a null type.
     */
    private TitanQuestionnaireOptionType getType(String type) {
        switch (type) {
            case "text":
                return TitanQuestionnaireOptionType.TEXT;
            case "choice":
                return TitanQuestionnaireOptionType.CHOICE;
        }
        return null;
    }

    public TitanQuestionnaireOptionType getType(){
        return type;
    }

    /**
     * Compares by id alone, so two options with the same id but different text or answerText
     * compare equal.
     */
    @Override
    public boolean equals(Object o) {
        TitanQuestionnaireOption option = (TitanQuestionnaireOption)o;
        if(!id.equals(option.id))
            return false;

        return true;
    }

    public enum TitanQuestionnaireOptionType {
        TEXT,
        CHOICE,
    }

    public void setAnswerText(String answerText){
        this.answerText = answerText;
    }

    public String getAnswerText(){
        return answerText;
    }
}
