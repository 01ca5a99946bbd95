/*
 * Abstract chat message built on the chat UI's MessageContentType, including its Image variant. It
 * adds the app's own members: message kind, whether the message was generated, sender role, media
 * URLs and whether a translation is loading. Subclasses supply all the data.
 */
package swipe.android.titanHst.model;

import java.io.Serializable;
import java.util.Date;

import swipe.android.titanHst.utils.chat.commons.models.IUser;
import swipe.android.titanHst.utils.chat.commons.models.MessageContentType;

public abstract class TitanChatMessage implements MessageContentType, Serializable, MessageContentType.Image {
    public abstract MessageType messageType();
    public abstract boolean isGeneratedMessage();
    public abstract String senderRole();

    @Override
    public abstract String getId();

    @Override
    public abstract IUser getUser();

    @Override
    public abstract Date getCreatedAt();

    @Override
    public abstract String getText();

    /**
     * Media state is reported separately from messageType(), so subclasses must keep the two
     * consistent.
     */
    public abstract boolean isMediaMessage();

    public abstract String mediaUrl();

    public abstract String mediaPreviewUrl();

    public abstract boolean isLoadingTranslation();

    @Override
    public abstract String getImageUrl();

    /**
     * Content kinds a message can have; IMAGE, VIDEO and DOCUMENT carry media, while TEXT does
     * not.
     */
    public enum MessageType {
        TEXT,
        IMAGE,
        VIDEO,
        DOCUMENT
    }
}
