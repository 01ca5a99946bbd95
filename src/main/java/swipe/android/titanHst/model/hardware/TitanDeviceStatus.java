/*
 * Liveness states of a device, parsed by upper-casing a "status" string.
 */
package swipe.android.titanHst.model.hardware;

public enum TitanDeviceStatus {
    ALIVE,
    DYING,
    DEAD
}
