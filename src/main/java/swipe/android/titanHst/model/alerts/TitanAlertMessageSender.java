package swipe.android.titanHst.model.alerts;

import java.io.Serializable;

import swipe.android.titanHst.utils.chat.commons.models.IUser;

/**
 * Sender of an alert or medical request chat message, as the chat UI shows it. It has no avatar.
 */
public class TitanAlertMessageSender implements IUser, Serializable {
    public final String name;
    public final String role;
    public final String id;

    public TitanAlertMessageSender(String name, String role, String id) {
        this.name = name;
        this.role = role;
        this.id = id;
    }

    public String getRole() {
        return role;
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
