/*
 * Models one chat conversation as the client sees it: fixed identity fields from the server plus
 * mutable state for the latest message, last activity, read position, mute, archive and ongoing
 * calls. Unread status comes from comparing lastReadTimestamp with lastActivity, which
 * updateLatestMessage and readConversation move forward. toJSON writes the keys the JSON
 * constructor reads, and equality and hashing use the id alone.
 */
package swipe.android.titanHst.model.userchat;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class UserChatConversation implements Serializable {

    public final static String TAG = UserChatConversation.class.getSimpleName();
    public final String id;
    public final String name;
    public final UserChatConversationContext conversationContext;
    public final String orgUnitId;
    public final String starterUserId;
    public final boolean userIsConversationAdmin;
    private Date lastReadTimestamp;
    private Date lastActivity;
    private UserChatMessage latestMessage;
    private boolean notificationsMuted;
    private boolean archived;
    private boolean ongoingAudioConference;
    private boolean ongoingVideoConference;

    public UserChatConversation(JSONObject jsonObject) {
        try {
            id = jsonObject.getString("id");
            name = jsonObject.getString("name");
            // context must match a UserChatConversationContext name exactly. Otherwise valueOf
            // throws and the conversation is rejected.
            conversationContext = UserChatConversationContext.valueOf(jsonObject.getString("context"));
            starterUserId = jsonObject.getString("starterUserId");
            orgUnitId = jsonObject.optString("orgUnitId");
            // A missing lastActivityTimestamp becomes 0, giving a Date at the epoch.
            lastActivity = new Date(jsonObject.optLong("lastActivityTimestamp"));
            userIsConversationAdmin = jsonObject.optBoolean("conversationAdmin", false);

            try {
                // A missing or malformed latest message is not fatal. The conversation is kept
                // with latestMessage null.
                latestMessage = new UserChatMessage(jsonObject.getJSONObject("latestMessage"), id);
            } catch (Exception e) {
                latestMessage = null;
            }

            long lastReadTimestampEpoch = jsonObject.optLong("lastReadTimestamp");
            // optLong returns zero for a missing key, and zero means never read, so isUnread then
            // reports true.
            if (lastReadTimestampEpoch == 0L) {
                lastReadTimestamp = null;
            } else {
                lastReadTimestamp = new Date(lastReadTimestampEpoch);
            }
            notificationsMuted = jsonObject.optBoolean("muted", false);
            archived = jsonObject.optBoolean("archived", false);
            ongoingAudioConference = jsonObject.optBoolean("ongoingAudioConference", false);
            ongoingVideoConference = jsonObject.optBoolean("ongoingVideoConference", false);

        } catch (Exception e) {
            throw new TitanObjectCreationException(UserChatConversation.class);
        }

    }

    public void updateLatestMessage(UserChatMessage message) {
        latestMessage = message;
        // Only user messages move lastActivity. Other types, such as conversation events, replace
        // latestMessage without making the conversation look unread.
        if (message.type == UserChatMessageType.USER_MESSAGE) {
            lastActivity = message.creationDate;       // include this message in the last activity timestamp
        }
    }

    public void readConversation() {
        // With a latest message, the read position is set exactly to lastActivity, and isUnread
        // uses a strict before, so equal times count as read. Example: lastActivity 1000 ms gives
        // lastReadTimestamp 1000, and isUnread stays false until a user message at 2000 arrives.
        if (this.latestMessage != null) {
            this.lastReadTimestamp = this.lastActivity;
        } else {
            // Without a latest message the current time is used, which is not before lastActivity
            // unless lastActivity lies in the future.
            this.lastReadTimestamp = new Date();
        }
    }

    public boolean hasActiveAudioConference() {
        return ongoingAudioConference;
    }

    public void setOngoingAudioConference(boolean hasOngoingAudioConference) {
        this.ongoingAudioConference = hasOngoingAudioConference;
    }

    public boolean hasActiveVideoConference() {
        return ongoingVideoConference;
    }

    public void setOngoingVideoConference(boolean hasOngoingVideoConference) {
        this.ongoingVideoConference = hasOngoingVideoConference;
    }

    public boolean isUnread() {
        if (lastReadTimestamp == null) {
            return true;
        } else {
            return lastReadTimestamp.before(lastActivity);
        }
    }

    public Date getLastActivity() {
        return lastActivity;
    }

    public UserChatMessage getLatestMessage() {
        return latestMessage;
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isNotificationsMuted() {
        return notificationsMuted;
    }

    public void setNotificationsMuted(boolean notificationsMuted) {
        this.notificationsMuted = notificationsMuted;
    }

    public JSONObject toJSON() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("id", id);
            jo.put("name", name);
            jo.put("context", conversationContext);
            jo.put("orgUnitId", orgUnitId);
            jo.put("starterUserId", starterUserId);
            jo.put("conversationAdmin", userIsConversationAdmin);
            jo.put("lastActivityTimestamp", lastActivity.getTime());
            if (latestMessage != null) {
                jo.put("latestMessage", latestMessage.toJSON());
            } else {
                // An empty object is written rather than omitting the key. Reading it back fails
                // on the missing id and yields a null latestMessage again.
                jo.put("latestMessage", new JSONObject());
            }
            // lastReadTimestamp is omitted when null; the constructor reads that back as 0 and
            // therefore as null.
            if (lastReadTimestamp != null) {
                jo.put("lastReadTimestamp", lastReadTimestamp.getTime());
            }
            jo.put("muted", notificationsMuted);
            jo.put("archived", archived);
            jo.put("ongoingAudioConference", ongoingAudioConference);
            jo.put("ongoingVideoConference", ongoingVideoConference);
            return jo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserChatConversation)) {
            return false;
        }
        UserChatConversation conversation = (UserChatConversation) obj;
        return id.equals(conversation.id);
    }

}
