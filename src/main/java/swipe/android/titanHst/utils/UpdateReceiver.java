/*
 * Restarts MeshBLEService as a foreground service after this app has been updated, when mesh
 * networking is enabled and Bluetooth conditions allow. Any exception is logged and not rethrown.
 */
package swipe.android.titanHst.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import swipe.android.titanHst.utils.meshNetwork.MeshBLEService;

public class UpdateReceiver extends BroadcastReceiver {

    private static final String TAG = UpdateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            // All other broadcast actions are ignored.
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                // The service starts only when mesh networking is enabled, and on a BLE-capable
                // device only if Bluetooth is on.
                if (TitanUtils.getMeshNetworkingEnabled(context) && TitanUtils.doesDeviceSupportBLE(context)) {
                    if (TitanUtils.isBluetoothEnabled()) {
                        // If Bluetooth is off on a BLE-capable device, nothing is started and
                        // nothing is logged.
                        ContextCompat.startForegroundService(context, new Intent(context.getApplicationContext(), MeshBLEService.class));
                    }
                } else if (TitanUtils.getMeshNetworkingEnabled(context)) {
                    ContextCompat.startForegroundService(context, new Intent(context.getApplicationContext(), MeshBLEService.class));
                }
            }
        }
        catch (Exception e){
            // A failure to start the service is only logged; nothing retries it.
            Log.e(TAG,"Exception: ",e);
        }
    }
}
