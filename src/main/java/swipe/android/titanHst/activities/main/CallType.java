/*
 * Kinds of voice call a session can belong to.
 */
package swipe.android.titanHst.activities.main;

public enum CallType {
    ALERT,
    CHAT,
    SINGLE
}
