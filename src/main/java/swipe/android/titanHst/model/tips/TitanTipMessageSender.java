package swipe.android.titanHst.model.tips;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.utils.chat.commons.models.IUser;

/**
 * Sender of a tip message, as the chat UI shows it. It has no avatar.
 */
public class TitanTipMessageSender implements IUser, Serializable {
    public final String id;
    public final String name;
    public final String email;
    public final String phone;
    public final String role;

    public TitanTipMessageSender(String id, String name, String email, String phone, String role) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.role = role;
    }

    /**
     * Every key is optional and becomes "" when absent, as an anonymous sender may carry none.
     */
    public TitanTipMessageSender(JSONObject json) {
        this.id = json.optString("id", "");
        this.name = json.optString("name", "");
        this.email = json.optString("email", "");
        this.phone = json.optString("phone", "");
        this.role = json.optString("role", "");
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
