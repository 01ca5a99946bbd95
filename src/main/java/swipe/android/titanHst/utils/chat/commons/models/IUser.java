package swipe.android.titanHst.utils.chat.commons.models;

/**
 * Sender of a chat message. The id tells own messages from incoming ones; the avatar is an image
 * URL and may be null.
 */
public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
