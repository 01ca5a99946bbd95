/*
 * Runs a Bluetooth LE scan for one device whose address, without colons, equals a target serial
 * number, and tells a listener whether that device is close enough. The constructor calls
 * initialize, which finds the system adapter and starts scanning, and every result from the
 * callback passes through foundDevice. A match with a signal above RSSI_FILTER is reported once
 * and triggers stopScan. stopScan releases every reference, turns the device's Bluetooth off and
 * shuts down the executor, so the instance is single-use: later startScan calls return at the null
 * adapter check.
 */
package swipe.android.titanHst.utils.hardware;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HardwareScanner {
    private static final String TAG = HardwareScanner.class.getSimpleName();


    /**
     * Bluetooth
     */
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner bleScanner;
    private Context context;

    private HardwareScannerListener listener;

    /**
     * RSSI threshold in dBm. A reading must be strictly above it, so -40 counts as in range while
     * -45 or -60 does not.
     */
    public static final int RSSI_FILTER = -45;

    private ScheduledExecutorService executorService;

    private String targetSerialNumber;

    public interface HardwareScannerListener {
        //returns titan hardware serial number
        void foundTargetSerialNumber(String serialNumber);
        void targetDeviceOutOfRange();
    }

    public HardwareScanner(Context context, String targetSerialNumber, HardwareScannerListener listener)
    {
        this.context = context;
        // Created before initialize so that startScan can schedule its retry when Bluetooth is
        // off.
        executorService = Executors.newSingleThreadScheduledExecutor();
        this.targetSerialNumber = targetSerialNumber;
        this.listener = listener;

        initialize();
    }

    /**
     * Returns false when context is null (as after stopScan), when no BluetoothManager is
     * available, or when no adapter exists. A true result means startScan was called, not that a
     * scan is running.
     */
    public boolean initialize() {
        if (context == null) {
            return false;
        }

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        startScan();
        return true;
    }

    // Device scan callback.
    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e(TAG, "Scan Failed code " + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            foundDevice(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            if (results.isEmpty()) {
                return;
            }

            for(ScanResult result : results)
                foundDevice(result);

        }

        private void foundDevice(ScanResult result)
        {
            // Without a listener nothing can be reported, so scanning is ended.
            if(listener == null) {
                stopScan();
                return;
            }

            if(result != null
                    && result.getDevice() != null
                    && result.getDevice().getAddress().replaceAll(":","").toUpperCase().equals(targetSerialNumber.toUpperCase())){
                if(result.getRssi() > RSSI_FILTER) {
                    listener.foundTargetSerialNumber(result.getDevice().getAddress().replaceAll(":", ""));
                    stopScan();
                }
                else{
                    // A matching but weaker device is reported on every such result, and the scan
                    // keeps running until the device comes closer.
                    if(listener != null){
                        listener.targetDeviceOutOfRange();
                    }
                }
            }
        }
    };

    public void startScan() {
        if (mBluetoothAdapter == null) {
            return;
        }

        // If Bluetooth is off, it is switched on and startScan retries on the executor after 5
        // seconds, repeating until the adapter reports enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
            executorService.schedule(() -> {
                startScan();
            }, 5, TimeUnit.SECONDS);
            return;
        }

        if (bleScanner == null) {
            bleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

        ScanSettings.Builder scanSettingBuilder = new ScanSettings.Builder();
        scanSettingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        // A delay of zero delivers each result through onScanResult rather than in batches.
        scanSettingBuilder.setReportDelay(0);

        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
        List<ScanFilter> scanFilters = new ArrayList<>();
        // A filter with no criteria matches every advertisement; matching on the address happens
        // in foundDevice.
        scanFilters.add(scanFilterBuilder.build());

        Log.e(TAG, "Start BLE Scan.");
        // Check state to start scanning
        if ((bleScanner != null) && (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)) {
            bleScanner.startScan(scanFilters, scanSettingBuilder.build(), scanCallback);
        }
    }

    /**
     * Tears everything down in one pass. Each step is null-guarded, so a repeated call does
     * nothing more.
     */
    public void stopScan() {

        mBluetoothManager = null;
        if (bleScanner != null) {
            if (scanCallback != null) {
                bleScanner.stopScan(scanCallback);
            }
            bleScanner = null;
        }
        if (mBluetoothAdapter != null) {
            // We should cancel discovery when we are done with it.
            mBluetoothAdapter.cancelDiscovery();
            // Turns off the device's Bluetooth radio as well, not only this scan.
            mBluetoothAdapter.disable();
            mBluetoothAdapter = null;
        }

        if(executorService != null){
            executorService.shutdown();
            executorService = null;
        }

        context = null;
        // With context and callback cleared, neither initialize nor startScan can restart scanning
        // on this instance.
        scanCallback = null;
    }

}
