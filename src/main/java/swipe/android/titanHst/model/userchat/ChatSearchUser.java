/*
 * Parses a user returned by a chat user search, with identity fields and the memberships that tie
 * the user to roles and org units. A user is built only when all five string fields and the
 * memberships array are present and at least one membership parses. Equality and hashing use the
 * id alone, so repeated users in a set of results collapse into one.
 */
package swipe.android.titanHst.model.userchat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class ChatSearchUser {

    public final String id;
    public final String token;
    public final String email;
    public final String lastName;
    public final String firstName;
    public final ArrayList<ChatSearchUserMembership> memberships;

    public ChatSearchUser(JSONObject jsonObject) {
        try {
            id = jsonObject.getString("id");
            token = jsonObject.getString("token");
            email = jsonObject.getString("email");
            lastName = jsonObject.getString("lastName");
            firstName = jsonObject.getString("firstName");

            memberships = new ArrayList<>();
            // memberships is a required array. If it is missing, the outer catch fails the whole
            // user.
            JSONArray membershipsJSON = jsonObject.getJSONArray("memberships");
            for (int i = 0; i < membershipsJSON.length(); i++) {
                try {
                    JSONObject obj = membershipsJSON.getJSONObject(i);
                    memberships.add(new ChatSearchUserMembership(obj));
                } catch (Exception e) {
                    // memberships that fail to parse are skipped
                }
            }
            if (memberships.isEmpty()) {
                // A user whose array was empty, or whose memberships all failed, is rejected. This
                // exception is caught just below and rethrown as the same type.
                throw new TitanObjectCreationException(ChatSearchUser.class);
            }
        } catch (Exception e) {
            throw new TitanObjectCreationException(ChatSearchUser.class);
        }
    }

    /**
     * Identity is the id alone. equals compares the ids themselves.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof ChatSearchUser && id.equals(((ChatSearchUser) obj).id);
    }

    /**
     * This is a non-static inner class, so each membership holds a reference to its enclosing
     * ChatSearchUser. All four string fields are required.
     */
    public class ChatSearchUserMembership {
        public String role;
        public String orgUnit;
        public String roleName;
        public String orgUnitName;

        public ChatSearchUserMembership(JSONObject jsonObject) {
            try {
                role = jsonObject.getString("role");
                orgUnit = jsonObject.getString("orgUnit");
                roleName = jsonObject.getString("roleName");
                orgUnitName = jsonObject.getString("orgUnitName");
            } catch (Exception e) {
                throw new TitanObjectCreationException(ChatSearchUserMembership.class);
            }
        }
    }
}
