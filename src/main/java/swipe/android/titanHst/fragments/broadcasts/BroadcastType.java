/*
 * Tells normal broadcasts apart from emergency ones, which use separate permissions.
 */
package swipe.android.titanHst.fragments.broadcasts;

public enum BroadcastType {

    NORMAL, EMERGENCY
}
