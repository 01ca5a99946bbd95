/*
 * Builds a chat participant from JSON, storing the "id" field as userId and defaulting the admin
 * flag to false.
 */
package swipe.android.titanHst.model.userchat;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class UserChatParticipant {
    public String name;
    public String userId;
    public boolean isConversationAdmin;

    public UserChatParticipant(JSONObject object) {
        // A missing name or id, or a null object, becomes TitanObjectCreationException carrying
        // only the class.
        try {
            name = object.getString("name");
            userId = object.getString("id");
            isConversationAdmin = object.optBoolean("conversationAdmin", false);
        } catch (Exception e) {
            throw new TitanObjectCreationException(UserChatParticipant.class);
        }
    }

    public static final String TAG = "UserChatParticipant";
}
