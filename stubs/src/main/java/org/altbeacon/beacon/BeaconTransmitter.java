// Stand-in for AltBeacon's BeaconTransmitter: "advertises" the beacon it is given (nothing is
// sent over the air) and reports the start to the callback.
package org.altbeacon.beacon;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BeaconTransmitter {
    public static final int SUPPORTED = 0;
    public static final int NOT_SUPPORTED_MIN_SDK = 1;
    public static final int NOT_SUPPORTED_BLE = 2;
    public static final int NOT_SUPPORTED_CANNOT_GET_ADVERTISER = 4;

    private final BeaconParser beaconParser;
    private Beacon beacon;
    private boolean started;

    public BeaconTransmitter(Context context, BeaconParser parser) {
        this.beaconParser = parser;
    }

    public static int checkTransmissionSupported(Context context) {
        return SUPPORTED;
    }

    public void startAdvertising(Beacon beacon, AdvertiseCallback callback) {
        this.beacon = beacon;
        this.started = true;
        if (callback != null) {
            AdvertiseSettings settings = new AdvertiseSettings.Builder().build();
            new Handler(Looper.getMainLooper()).post(() -> callback.onStartSuccess(settings));
        }
    }

    public void stopAdvertising() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** The beacon last given to startAdvertising. */
    public Beacon getBeacon() {
        return beacon;
    }
}
