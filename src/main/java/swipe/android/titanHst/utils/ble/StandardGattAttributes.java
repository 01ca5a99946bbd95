package swipe.android.titanHst.utils.ble;

/**
 * UUIDs of the standard GATT descriptors that the mesh advertiser and central use.
 */
public class StandardGattAttributes {
    /** Characteristic Extended Properties descriptor (0x2900). */
    public static final String EXTENDED_PROPERTIES_CONFIG = "00002900-0000-1000-8000-00805f9b34fb";
    /** Client Characteristic Configuration descriptor (0x2902), written to turn notifications on. */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    private StandardGattAttributes() {
    }
}
