/*
 * Pairs a required user identifier with an optional role identifier, each built as a
 * TitanIdentifier from a nested JSON object.
 */
package swipe.android.titanHst.model.usergroups;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanIdentifier;

public class TitanUserGroupMember {
    private TitanIdentifier user;
    private TitanIdentifier role;

    public TitanIdentifier getUser() {
        return user;
    }

    public TitanIdentifier getRole() {
        return role;
    }

    public TitanUserGroupMember(JSONObject jsonObject) {
        try {
            // A missing or non-object user throws and is rethrown with its message.
            JSONObject userObject = jsonObject.getJSONObject("user");
            this.user = new TitanIdentifier(userObject);
            // An absent or non-object role leaves role null, so getRole callers must handle null.
            JSONObject roleObject = jsonObject.optJSONObject("role");
            if (roleObject != null) {
                role = new TitanIdentifier(roleObject);
            } else {
                role = null;
            }
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanUserGroupMember.class, e.getMessage());
        }
    }
}
