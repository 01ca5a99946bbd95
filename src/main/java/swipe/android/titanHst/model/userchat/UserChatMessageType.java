/*
 * Converts chat message type strings to constants and back; fromValue and toString are inverses
 * for both constants.
 */
package swipe.android.titanHst.model.userchat;

public enum UserChatMessageType {
    USER_MESSAGE, CONVERSATION_EVENT;

    public static UserChatMessageType fromValue(String value) {
        // Exact, case-sensitive match: unknown strings give null, and a null value throws
        // NullPointerException.
        switch (value) {
            case "user_message":
                return USER_MESSAGE;
            case "conversation_event":
                return CONVERSATION_EVENT;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case USER_MESSAGE:
                return "user_message";
            case CONVERSATION_EVENT:
                return "conversation_event";
            default:
                return null;
        }
    }
}
