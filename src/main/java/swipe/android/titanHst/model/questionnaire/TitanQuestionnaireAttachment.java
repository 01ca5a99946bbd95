/*
 * Pairs an attachment kind with either a local file attachment or a server media id. Each
 * constructor sets only one of the two, leaving the other null until its setter is called, so
 * callers must check which one is present.
 */
package swipe.android.titanHst.model.questionnaire;

import swipe.android.titanHst.model.TitanFileAttachment;

public class TitanQuestionnaireAttachment {

    private String mediaId;
    private TitanFileAttachment fileAttachment;
    private TitanQuestionnaireAttachmentType attachmentType;


    public TitanQuestionnaireAttachment(TitanFileAttachment fileAttachment, TitanQuestionnaireAttachmentType attachmentType){
        this.fileAttachment = fileAttachment;
        this.attachmentType = attachmentType;

    }

    /**
     * Takes the type first and the id second, the reverse of the order in the other constructor.
     */
    public TitanQuestionnaireAttachment(TitanQuestionnaireAttachmentType attachmentType, String mediaId){
        this.mediaId = mediaId;
        this.attachmentType = attachmentType;
    }

    public void setFileAttachment(TitanFileAttachment fileAttachment) {
        this.fileAttachment = fileAttachment;
    }

    public String getMediaId() {
        return mediaId;
    }

    public TitanFileAttachment getFileAttachment() {
        return fileAttachment;
    }

    public TitanQuestionnaireAttachmentType getAttachmentType() {
        return attachmentType;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }
}
