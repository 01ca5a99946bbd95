package swipe.android.titanHst.utils.chat.commons.models;

/**
 * Marks a message that can carry content other than text. Custom content types registered in
 * MessageHolders are matched against messages of this type.
 */
public interface MessageContentType extends IMessage {

    /**
     * A message shown in an image row when its image URL is not null.
     */
    interface Image extends IMessage {
        String getImageUrl();
    }
}
