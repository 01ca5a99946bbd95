/*
 * Declares one no-argument callback, onQuestionnairesUpdated, with no return value.
 */
package swipe.android.titanHst.fragments.questionnaire;

public interface QuestionnaireUpdateListener {
    void onQuestionnairesUpdated();
}
