package swipe.android.titanHst.utils.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.model.user.TitanUser;

/**
 * This class scans for beacons and returns them in a list
 */
public class BeaconScanner implements BeaconConsumer, RangeNotifier
{

    private static final String TAG = "BeaconScanner";
    private BeaconManager beaconManager;
    private BackgroundPowerSaver backgroundPowerSaver;
    private RegionBootstrap regionBootstrap;
    private BeaconScannerHandler handler;
    private Priority currentPriority;
    //Region used during scan
    private Region region;
    /**
     * True from the moment setScan posts a delayed start until startScan runs, so that a newer
     * setScan can cancel the pending start.
     */
    private boolean tryingToStartScan = false;
    private Handler startScanHandler = new Handler();
    /**
     * The comparison is strict: a beacon at -89 is kept and one at -90 is dropped.
     */
    private static final int BEACON_RSSI_THRESHOLD = -90;

    //List of class interested in being alerted when a beacon is found during a scan
    private Set<BeaconScannerListener> listeners = new HashSet<>();

    // handler listener to receive messages
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            int errorCode = intent.getIntExtra("errorCode", -1);
            Log.d(TAG, "Got message: " + errorCode);
            //Error code = 2 corresponds with SCAN_FAILED_APPLICATION_REGISTRATION_FAILED (See: ScanCallback)
            if(errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED && TitanApplication.isAppInForeground()) {
                TitanApplication.log(TAG + "Got message with error code: " + errorCode);
                //Attempt to reset bluetooth adapter
                TitanApplication.log("Resetting device bluetooth adapter.");
                Log.e(TAG, "Resetting device bluetooth adapter.");
                // The reset runs only while the app is in the foreground. The adapter is disabled,
                // then re-enabled 500 ms later on the main looper.
                BluetoothAdapter.getDefaultAdapter().disable();
                //Wait then attempt to re-enable
                new Handler(Looper.getMainLooper()).postDelayed(()->{
                    TitanApplication.log("Attempting to re enable bluetooth adapter");
                    Log.e(TAG, "Attempting to re enable bluetooth adapter");
                    BluetoothAdapter.getDefaultAdapter().enable();
                }, 500);
            }
        }
    };

    /**
     * Every priority scans for 5000 ms. They differ only in the pause between scans: HIGH 0 s,
     * MEDIUM 10 s, LOW and anything else 30 s. OFF is handled in setScan and never reaches
     * startScan from there.
     */
    public enum Priority {
        HIGH,
        MEDIUM,
        LOW,
        OFF;

        public long getScanPeriod() {
            return 5000;
        }

        public long getDelayPeriod() {
            long delay;
            switch (this) {
                case HIGH:
                    delay = 0;
                    break;
                case MEDIUM:
                    delay = 10 * 1000;
                    break;
                case LOW:
                default:
                    delay = 30 * 1000;
                    break;
            }
            return delay;
        }
    }

    public interface BeaconScannerListener {
        void foundBeacons(ArrayList<Beacon> foundBeacons);
    }

    public interface BeaconScannerHandler {

        Activity getActivity();

        TitanUser getCurrentUser();

    }

    /**
     * The receiver is registered against the handler's activity. The region has no identifiers, so
     * it matches any beacon the parsers decode.
     */
    public BeaconScanner(BeaconScannerHandler handler) {
        this.handler = handler;
        LocalBroadcastManager.getInstance(handler.getActivity()).registerReceiver((mMessageReceiver),
                new IntentFilter("onScanFailed"));
        //In scanning mode
        region = new Region("all-beacons-region", null, null, null);
    }

    //Adds class to the list of listeners
    public void addListener(BeaconScannerListener foundBeaconsListener) {
        if(listeners != null)
            listeners.add(foundBeaconsListener);
    }

    //Removes class from the list of listeners
    public void removeListener(BeaconScannerListener foundBeaconsListener) {
        if(listeners != null)
            listeners.remove(foundBeaconsListener);
    }

    public void setScan(Priority priority) {
        // Asking for the priority already held in currentPriority returns without touching the
        // scan.
        if (currentPriority == priority) {
            return;
        }

        try {
            // stopScan unbinds and nulls the manager 2 s later. The 5 s delay below lets that
            // finish first, so startScan sees a null manager and builds a fresh one.
            stopScan();
            currentPriority = priority;
            if(priority != Priority.OFF) {
                if (tryingToStartScan) {
                    // Only the latest requested priority gets started; any earlier pending start
                    // is dropped.
                    startScanHandler.removeCallbacksAndMessages(null);
                }
                tryingToStartScan = true;
                Log.d(TAG, "setScan() " + priority);

                //Wait 5 seconds before starting scan for possible race conditions with
                //stopping and starting the scan
                startScanHandler.postDelayed(() -> {
                    startScan(priority);
                }, 5000);
            } else {
                startScanHandler.removeCallbacksAndMessages(null);
                tryingToStartScan = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startScan(Priority priority) {
        // Devices at API 24 or below take the RegionBootstrap path, which rebuilds the manager
        // every time.
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N) {
            startScanForOldDevices(priority);
            return;
        }
        tryingToStartScan = false;
        // Configuration and binding happen only when no manager is held. If stopScan's delayed
        // unbind has not run yet, this call does nothing.
        if (beaconManager == null) {
            beaconManager
                    = BeaconManager.getInstanceForApplication(handler.getActivity());
            // Replace the default layouts with Eddystone-UID, iBeacon and the ffe1 service layout
            beaconManager.getBeaconParsers().clear();
            beaconManager.getBeaconParsers().add(
                    new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
            beaconManager.getBeaconParsers().add(
                    new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            beaconManager.getBeaconParsers().add(new BeaconParser().
                    setBeaconLayout("s:0-1=ffe1"));
            // For MEDIUM this gives a 5 s scan, then a 10 s pause, in both foreground and
            // background.
            beaconManager.setForegroundScanPeriod(priority.getScanPeriod());
            beaconManager.setBackgroundScanPeriod(priority.getScanPeriod());
            beaconManager.setForegroundBetweenScanPeriod(priority.getDelayPeriod());
            beaconManager.setBackgroundBetweenScanPeriod(priority.getDelayPeriod());
            beaconManager.applySettings();
            beaconManager.bind(this);
        }
    }

    private void startScanForOldDevices(Priority priority) {
        Log.d(TAG, "startScanForOldDevices: with priority: " + priority);
        //Captured for the bootstrap notifier below
        final  Context context = getApplicationContext();
        beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
        beaconManager.getBeaconParsers().clear();
        //Sets beacon layout for eddystone format
        beaconManager.getBeaconParsers().add(
                new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
        //Sets beacon layout for iBeacon format
        beaconManager.getBeaconParsers().add(
                new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        Region region = new Region("all-beacons-region", null, null, null);
        // Detect beacons in the background:
        regionBootstrap = new RegionBootstrap(new BootstrapNotifier() {
            @Override
            public Context getApplicationContext() {
                return context;
            }

            //Interface implementation for entering a region, only logs
            @Override
            public void didEnterRegion(Region region) {
                Log.d(TAG, "BeaconScanner: did enter region.");
            }

            //Interface implementation for exiting a region, only logs
            @Override
            public void didExitRegion(Region region) {
                Log.d(TAG, "BeaconScanner: didExitRegion: ");
            }

            //Interface implementation for determining if in a region, only logs
            @Override
            public void didDetermineStateForRegion(int state, Region region) {
                Log.d(TAG, "BeaconScanner: Current region state is: "
                        + (state == MonitorNotifier.INSIDE ? "INSIDE" : "OUTSIDE (" + state + ")"));
            }

        }, region);

        beaconManager.setForegroundScanPeriod(priority.getScanPeriod());
        beaconManager.setBackgroundScanPeriod(priority.getScanPeriod());
        beaconManager.setForegroundBetweenScanPeriod(priority.getDelayPeriod());
        beaconManager.setBackgroundBetweenScanPeriod(priority.getDelayPeriod());
        beaconManager.applySettings();
        backgroundPowerSaver = new BackgroundPowerSaver(getApplicationContext());
        beaconManager.bind(this);
    }

    //Return priority
    public Priority getScanPriority() {
        return currentPriority;
    }

    /**
     * Ranging and monitoring stop at once, but unbinding is deferred 2 s. The Handler needs a
     * looper on the calling thread.
     */
    public void stopScan() {
        try {
            if (regionBootstrap != null) {
                regionBootstrap.disable();
                regionBootstrap = null;
            }
            if (beaconManager != null) {
                Log.d(TAG, "stopScan() " + handler.getActivity());
                beaconManager.stopRangingBeaconsInRegion(region);
                beaconManager.stopMonitoringBeaconsInRegion(region);
                beaconManager.removeAllRangeNotifiers();
                beaconManager.removeAllMonitorNotifiers();
                beaconManager.applySettings();
                new Handler().postDelayed(() -> {
                    // Checked again because two stopScan calls within 2 s each post an unbind, and
                    // the first one clears the manager.
                    if(beaconManager != null) {
                        beaconManager.unbind(BeaconScanner.this);
                        beaconManager = null;
                    }
                }, 2000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once binding completes. It starts ranging on the catch-all region, and results arrive
     * in didRangeBeaconsInRegion.
     */
    @Override
    public void onBeaconServiceConnect() {
        try {
                beaconManager.startRangingBeaconsInRegion(region);
                beaconManager.setRangeNotifier(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

        //Remove any beacon that has rssi value below a specified threshold
        ArrayList<Beacon> sortedBeaconsArray = sortBeaconsByRSSI(beacons);
        if(listeners != null) {
            for (BeaconScannerListener listener : listeners) {
                // Each listener gets its own copy, so one listener changing its list cannot affect
                // the others.
                listener.foundBeacons(new ArrayList<>(sortedBeaconsArray));
            }
        }
    }

    //Removes any beacon with a rssi value not above some threshold value
    private ArrayList<Beacon> sortBeaconsByRSSI(Collection<Beacon> beaconArrayList){
        // Input order is kept; the method only filters and does not sort.
        ArrayList<Beacon> sortedBeaconArrayList = new ArrayList<>();
        for(Beacon beacon : beaconArrayList){
            if(beacon.getRssi() > BEACON_RSSI_THRESHOLD){
                sortedBeaconArrayList.add(beacon);
            }
        }
        return sortedBeaconArrayList;
    }

    /**
     * The library receives the handler's activity here, not the application context, or null when
     * there is no handler.
     */
    @Override
    public Context getApplicationContext() {
        if (handler != null) {
            return handler.getActivity();
        } else {
            return null;
        }
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        Log.d(TAG, "unbindService()");
    }

    /**
     * Both service hooks only log, and bindService always reports false.
     */
    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        Log.d(TAG, "bindService()");
        return false;
    }

    /**
     * Returns true if beacon is a valid tracing server.
     * Compares the beacons first identifier to the known tracing server identifier
     * @param beacon Beacon object to check
     * @return Returns true if beacon is a valid tracing server and false if it isn't
     */
    public static boolean isBeaconValidForIdentifier(Beacon beacon){
        if(beacon == null){
            return false;
        }
        // Only the first "0x" is stripped. The rest must equal this hex text exactly, in both case
        // and length.
        return "731e1ce8f1cdd4f24cba".equals(beacon.getId1().toString().replaceFirst("0x", ""));
    }

    /**
     * Returns true if beacon is an alert device.
     * Compares the beacons first identifier to the known alert device identifier
     * @param beacon Beacon object to check
     * @return Returns true if beacon is an alert device and false if it isn't
     */
    public static boolean isBeaconAnAlertDevice(Beacon beacon){

        if(beacon == null){
            return false;
        }
        // Same exact match as isBeaconValidForIdentifier, against a different identifier.
        return "74636f0a5ddd1af593f4".equals(beacon.getId1().toString().replaceFirst("0x", ""));
    }

    /**
     * Returns true if beacon is an asset tag.
     * Compares the beacons first identifier to the known asset tag identifier
     * @param beacon Beacon object to check
     * @return Returns true if beacon is an asset tag and false if it isn't
     */
    public static boolean isBeaconAnAssetTag(Beacon beacon){

        if(beacon == null){
            return false;
        }
        // Same exact match as isBeaconValidForIdentifier, against a different identifier.
        return "7a64fcb12f6295dd3da3".equals(beacon.getId1().toString().replaceFirst("0x", ""));
    }

        /**
     * Returns true if beacon is a user tag.
     * Compares the beacons first identifier to the known user tag identifier
     * @param beacon Beacon object to check
     * @return Returns true if beacon is a user tag and false if it isn't
     */
    public static boolean isBeaconAUserTagTag(Beacon beacon){

        if(beacon == null){
            return false;
        }
        // Same exact match as isBeaconValidForIdentifier, against a different identifier.
        return "77768f0e9146b6ccbc78".equals(beacon.getId1().toString().replaceFirst("0x", ""));
    }


}
