package swipe.android.titanHst.model.userchat;

import java.io.Serializable;

import swipe.android.titanHst.utils.chat.commons.models.IUser;

/**
 * Sender of a user chat message, as the chat UI shows it. It has no avatar.
 */
public class ChatMessageSender implements IUser, Serializable {
    private final String id;
    private final String name;

    public ChatMessageSender(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return null;
    }
}
