/*
 * Kinds of chat conversation. UserChatConversation matches the JSON context string to these names
 * exactly.
 */
package swipe.android.titanHst.model.userchat;

public enum UserChatConversationContext {
    STANDARD,
    TMED
}
