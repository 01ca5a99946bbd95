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

    public BeaconTransmitter(Context context, BeaconParser parser) {
    }

    public static int checkTransmissionSupported(Context context) {
        return SUPPORTED;
    }

    public void startAdvertising(Beacon beacon, AdvertiseCallback callback) {
        if (callback != null) {
            AdvertiseSettings settings = new AdvertiseSettings.Builder().build();
            new Handler(Looper.getMainLooper()).post(() -> callback.onStartSuccess(settings));
        }
    }

    public void stopAdvertising() {
    }
}
