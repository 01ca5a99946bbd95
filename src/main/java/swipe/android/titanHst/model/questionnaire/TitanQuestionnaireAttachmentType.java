/*
 * Names the two kinds of file a questionnaire attachment can hold.
 */
package swipe.android.titanHst.model.questionnaire;

public enum TitanQuestionnaireAttachmentType {
    VACCINE_PASSPORT,
    COVID_TEST_RESULT
}
