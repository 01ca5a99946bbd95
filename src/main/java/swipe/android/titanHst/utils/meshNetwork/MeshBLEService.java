/*
 * Runs this device as a Bluetooth LE mesh node inside a foreground service. initialize builds the
 * peer registrar, adapter, message store, central, scan and Nearby link, and onCreate calls it
 * before startAdvertising. Scan results become outgoing central connections, tracked in
 * connectedServers, while peers that connect to the advertiser are tracked in connectedClients.
 * Both roles exchange identities through the registrar and drop peers whose identity fails.
 * Outgoing payloads flow sendMessage, registrar packet, then pushMeshPacket to both roles plus
 * Nearby; incoming data from either role converges on onDataReceived, which decrypts, deduplicates
 * and forwards to the handler.
 */
package swipe.android.titanHst.utils.meshNetwork;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.activities.DummyNotificationActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.data.MeshMessagesStore;
import swipe.android.titanHst.data.TitanBluetoothPeerRegistrar;
import swipe.android.titanHst.data.UserCredentialsStore;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.model.peers.TitanPeerIdentity;
import swipe.android.titanHst.model.peers.TitanPeerPacket;
import swipe.android.titanHst.model.peers.TitanPeerPayload;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.Compressor;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.ble.MeshBLEAdvertiser;
import swipe.android.titanHst.utils.ble.MeshBLECentral;

/**
 * Foreground service that runs the Bluetooth LE mesh network: it scans for and connects to
 * nearby peers as a central and advertises itself as a peripheral.
 */
public class MeshBLEService extends Service implements MeshNearby.MeshNearbyHandler {

    private static final int FOREGROUND_NOTIFICATION_ID = 1337;

    /**
     * Used as the scan filter in startScan, so only devices advertising this service are reported.
     */
    public static final UUID MAIN_SERVICE_UUID = TitanUtils.get_BLE_MAIN_SERVICE_UUID();
    public static final UUID INPUT_IDENTITY_CHARACTERISTIC = UUID.fromString("C4132BA7-3E5F-49CD-A8EA-1E20807D7F98");
    public static final UUID OUTPUT_IDENTITY_CHARACTERISTIC = UUID.fromString("21627BC2-66E2-47EB-A924-37473EBC112E");

    public static final UUID INPUT_CHARACTERISTIC = UUID.fromString("FD727A14-D1EB-4239-B6E0-90FF71235E40");
    public static final UUID OUTPUT_CHARACTERISTIC = UUID.fromString("3DE1E107-E04D-4140-A4EE-76A18FC2FB9E");


    private static final String TAG = MeshBLEService.class.getSimpleName();
    /**
     * Maps a peer identity id to every device address it has been identified on; addIdentity keeps
     * each list free of duplicates.
     */
    private Map<String, List<String>> identityAddressMapping = new HashMap<>();

    /**
     * Client message ids already handed to the handler, so the same message relayed by several
     * peers or both roles is forwarded once.
     */
    private Set<String> recognizedMessages = new HashSet<>();

    /**
     * Implemented by the bound client; receivedMeshPayload gets new BLE payloads and Nearby
     * payloads, and meshServiceDestroyed is called from onDestroy just before the handler is
     * cleared.
     */
    public interface MeshBLEHandler {

        void receivedMeshPayload(TitanPeerPayload payload);

        void meshServiceDestroyed();
    }

    /**
     * Only one handler is held; a later call replaces the earlier one, and null is accepted
     * because every use checks for it.
     */
    public void setHandler(MeshBLEHandler handler) {
        this.handler = handler;
    }

    private MeshBLEHandler handler;
    private MeshMessagesStore meshMessagesStore;
    private TitanBluetoothPeerRegistrar mPeerRegistrar;
    /**
     * Single-thread scheduler created in onCreate; the central disconnect callback uses it to
     * delay removing an address.
     */
    private ScheduledExecutorService executorService;
    private final IBinder mBinder = new LocalBinder();

    private MeshNearby meshNearby;

    // Advertising
    private boolean advertisingIsSupported = true;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;


    private MeshBLECentral bleCentral;
    private MeshBLEAdvertiser meshBleAdvertiser;
    /**
     * Address to GATT for links this device opened as central; a null value is a placeholder put
     * in by attemptConnection while the connection is still being set up.
     */
    Map<String, BluetoothGatt> connectedServers = new HashMap<>();
    /**
     * Address to device for peers that connected to our advertiser; attemptConnection skips these
     * so a pair of devices is not linked in both directions.
     */
    Map<String, BluetoothDevice> connectedClients =  new HashMap<>();

    List<String> rejectedClients = new ArrayList<>();
    /**
     * Addresses whose identity was refused on the central side; attemptConnection skips them and
     * nothing in this class removes entries, so they stay excluded while the service lives.
     */
    List<String> rejectedServers = new ArrayList<>();

    private BluetoothLeScanner bleScanner;


    /**
     * Routes data received by the central into the same onDataReceived used by the advertiser
     * side, unless setOnMessageReceivedCallBack replaces it.
     */
    private MeshBLECentral.MessageReceivedCallback mBleMessageReceivedCallback = this::onDataReceived;
    private MeshBLECentral.ConnectionsCallback mClientConnectionsCallback = new MeshBLECentral.ConnectionsCallback() {
        @Override public void onConnected(BluetoothGatt gatt) {
            // Replaces the null placeholder from attemptConnection with the live GATT.
            connectedServers.put(gatt.getDevice().getAddress(), gatt);
            logConnectedDevices();
        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            // Keep the address marked as connected for a while before it can be reconnected
            executorService.schedule(() -> {
                // Returning the removed value makes the lambda a Callable; the result is not used.
                return connectedServers.remove(device.getAddress());
            }, 5, TimeUnit.SECONDS);

            Log.e("bluetoothaddress", "Dropped our connection: " + device.getAddress());
            // Restarts scanning so a freed slot can be filled; because removal is delayed 5
            // seconds, attemptConnection may still count the address toward the seven-entry cap
            // and stop the scan again.
            startScan();
            logConnectedDevices();
        }

        @Override
        public void onIdentityReceived(BluetoothGatt gatt, byte[] data) {
            String address = gatt.getDevice().getAddress();
            // registerPeer returns null when the identity bytes are not accepted, which selects
            // the drop branch below.
            TitanPeerIdentity identity = mPeerRegistrar.registerPeer(data);
            if (bleCentral != null && identity != null) {
                // Success, received valid identity.
                addIdentity(identity, address);
                connectedServers.put(address, gatt);
                // Replies with our identity only after theirs was accepted, keyed by the peer's
                // id.
                bleCentral.sendIdentity(UUID.fromString(identity.id), gatt);
                Log.e(TAG, "Received valid identity from " + address + " sending ours");
            } else if (bleCentral != null && !connectedClients.containsKey(address)) {
                // Drop connection if necessary.
                bleCentral.dropConnection(address);
                rejectedServers.add(address);
                Log.e(TAG, "Received invalid identity or already connected, dropping connection");
            }
        }
    };

    /**
     * Peripheral-side events from the advertiser, mirroring the central callbacks above but keyed
     * by BluetoothDevice.
     */
    private MeshBLEAdvertiser.ConnectionsCallback mServerConnectionsCallback = new MeshBLEAdvertiser.ConnectionsCallback() {
        @Override
        public void onDataReceived(UUID id, String message) {
            MeshBLEService.this.onDataReceived(id, message);
            Log.e(TAG, "Received data as bleAdvertiser");
        }

        @Override
        public void onConnected(BluetoothDevice device) {
            connectedClients.put(device.getAddress(), device);
            logConnectedDevices();
        }

        @Override
        public void onDisconnected(BluetoothDevice device) {
            connectedClients.remove(device.getAddress());
            logConnectedDevices();
        }

        @Override
        public void onIdentityReceived(BluetoothDevice device, byte[] data) {
            // The identity is registered before the advertiser null check, so registration happens
            // even if no advertiser exists.
            TitanPeerIdentity identity = mPeerRegistrar.registerPeer(data);
            if (meshBleAdvertiser == null) {
                return;
            }
            if (identity != null) {
                addIdentity(identity, device.getAddress());
                // Hands the accepted peer id and device to the advertiser; an invalid identity
                // drops the link but, unlike the central side, does not add the address to a
                // rejected list.
                meshBleAdvertiser.addIdentifiedDevice(UUID.fromString(identity.id), device);
                Log.e(TAG, "Received valid identity");
            } else {
                meshBleAdvertiser.dropConnection(device);
                Log.e(TAG, "Received invalid identity, dropping connection");
            }
        }
    };

    // Code to manage Service lifecycle.
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        // Returns LocalBinder so clients in the same process can call getService and reach this
        // instance directly.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind()");
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  In this particular example, close() is
        // invoked when the UI is disconnected from the Service.
        close();
        // close shuts the central and advertiser on every unbind, while the service object itself
        // keeps running.
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        TitanApplication.log("ForegroundService is being created.");
        // Created first because the central disconnect callback schedules work on it.
        executorService = Executors.newSingleThreadScheduledExecutor();
        // Puts the service in the foreground before initialize, so the notification appears even
        // when initialization fails.
        displayForegroundNotification();
        if (!this.initialize()) {
            TitanApplication.log("MeshBLEService.onCreate(): Service failed to initialize. Ending Service.");
            onDestroy();
        } else {
            // meshBleAdvertiser is only built lazily by advertiseMessage, so until a message is
            // pushed this call does nothing.
            startAdvertising();
            new HandlerThread("MESH_BLE").start();
            super.onCreate();
        }
    }

    /**
     * Gives in-process clients the running service instance; it works only across a local bind.
     */
    public class LocalBinder extends Binder {
        public MeshBLEService getService() {
            return MeshBLEService.this;
        }
    }

    @Override
    public void onDestroy() {
        TitanApplication.log("Mesh ForegroundService is being destroyed.");
        // Callbacks are detached and the scan is stopped first, so the disconnects below are not
        // reported back into the maps and do not restart scanning.
        stopAdvertising();
        stopScan();
        stopCentral();
        // Runs after the callbacks are detached, so the disconnects it triggers do not update the
        // maps or restart scanning.
        disconnectAll();
        // Passing true also removes the foreground notification.
        stopForeground(true);
        if (connectedServers != null) {
            connectedServers.clear();
        }
        if (connectedClients != null) {
            connectedClients.clear();
        }
        if (handler != null) {
            // Notified before the reference is cleared, so no payload reaches the handler after
            // this point.
            handler.meshServiceDestroyed();
            handler = null;
        }
        super.onDestroy();
    }

    /**
     * Closes every live link: GATT entries still holding a null placeholder are skipped, and
     * connected clients are dropped only if an advertiser was built.
     */
    private void disconnectAll() {
        if (connectedServers != null) {
            for (String key : connectedServers.keySet()) {
                BluetoothGatt gatt = connectedServers.get(key);
                if (gatt != null) {
                    gatt.disconnect();
                    // Called once per live server entry, in addition to the GATT's own disconnect.
                    bleCentral.disconnect();
                }
            }
        }

        if (connectedClients != null && meshBleAdvertiser != null) {
            for (String key : connectedClients.keySet()) {
                BluetoothDevice device = connectedClients.get(key);
                if (device != null) {
                    meshBleAdvertiser.dropConnection(device);
                }
            }
        }
    }

    /**
     * Does nothing until advertiseMessage has built the advertiser, and nothing when advertising
     * is unsupported.
     */
    public void startAdvertising() {
        if (meshBleAdvertiser != null) {
            Log.d(TAG, "startAdvertising");
            meshBleAdvertiser.startAdvertising();
        }
    }

    public void stopAdvertising() {
        if (meshBleAdvertiser != null) {
            // The callback is detached before stopping, so any disconnect events that follow do
            // not reach connectedClients.
            meshBleAdvertiser.setConnectionsCallback(null);
            meshBleAdvertiser.stopAdvertising();
        }
    }

    /**
     * Creates a new central on each call and wires it to this service's callbacks and the shared
     * registrar; initialize calls it once.
     */
    private void startCentral() {
        bleCentral = new MeshBLECentral(this, mBluetoothAdapter);
        bleCentral.setMessageReceiverCallback(mBleMessageReceivedCallback);
        bleCentral.setConnectionsCallback(mClientConnectionsCallback);
        bleCentral.setPeerRegistrar(mPeerRegistrar);
    }

    /**
     * Only detaches callbacks; the central's connections are closed by disconnectAll and close.
     */
    private void stopCentral() {
        if (bleCentral != null) {
            bleCentral.setMessageReceiverCallback(null);
            bleCentral.setConnectionsCallback(null);
        }
    }

    /**
     * Replaces mBleMessageReceivedCallback, so data the central receives goes to the caller
     * instead of onDataReceived and skips its decryption and deduplication.
     */
    public void setOnMessageReceivedCallBack(MeshBLECentral.MessageReceivedCallback callBack) {
        if (bleCentral != null) {
            bleCentral.setMessageReceiverCallback(callBack);
        }
    }

    public void close() {
        if (bleCentral != null) {
            bleCentral.close();
        }
        if (meshBleAdvertiser != null) {
            meshBleAdvertiser.close();
        }
    }

    /**
     * Steps run in order: user, registrar, Bluetooth manager, adapter, advertising support, store,
     * central, scan, Nearby. A false return leaves the fields set so far in place, for example the
     * registrar when no adapter is found.
     */
    public boolean initialize() {
        TitanUser user = UserManager.getInstance().getUser();
        if (user == null) {
            Log.d(TAG, "failed to initialize: user cannot be parsed. Cannot initialize service.");
            return false;
        }

        // Create a new peer registrar
        UserCredentialsStore store = UserManager.getInstance().getCredentialStore();
        mPeerRegistrar = new TitanBluetoothPeerRegistrar(store.sessionIdentifier(), store.getCredentials(), this);
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        // getBluetoothLeAdvertiser returns null when LE advertising is unavailable or Bluetooth is
        // off, so the flag is fixed from the adapter state at this moment.
        advertisingIsSupported = mBluetoothAdapter.getBluetoothLeAdvertiser() != null ? true : false;

        meshMessagesStore = new MeshMessagesStore(user);

        startCentral();
        // Actually scans only if the adapter is already on, because startScan checks STATE_ON.
        startScan();
        meshNearby = new MeshNearby(this, user, mPeerRegistrar);

        return true;
    }

    /**
     * Android O and later need a notification channel, handled by startUpdatedForeground; older
     * versions use a plain notification that opens MainActivity.
     */
    private void displayForegroundNotification() {
        Log.d(TAG, "displayForegroundNotification");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startUpdatedForeground();
        } else {
            Intent notificationIntent = new Intent(this, MainActivity.class);

            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Notification notification =
                    new Notification.Builder(this)
                            .setContentTitle(getString(R.string.advertising_device_via_bluetooth))
                            .setContentText(getString(R.string.this_device_is_discoverable_to_others_nearby))
                            .setContentIntent(pendingIntent).build();

            startForeground(FOREGROUND_NOTIFICATION_ID, notification);
        }
    }

    /**
     * Used both to create the channel and to build the notification, so both must use this same
     * value.
     */
    public static  String MESH_NOTIFICATION_CHANNEL_ID = "titan_hst_mesh_network";

    /**
     * Displays the foreground notification on Android O and above, using a notification channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startUpdatedForeground() {

        CharSequence name = getString(R.string.mesh_network);

        NotificationChannel channel = new NotificationChannel(MESH_NOTIFICATION_CHANNEL_ID,
                name,
                NotificationManager.IMPORTANCE_NONE);

        // getContext returns this service, so the colour is resolved from the service's own
        // resources.
        channel.setLightColor(ContextCompat.getColor(getContext(), R.color.blue));
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        String description = getString(R.string.titan_hst_uses_mesh_networking_for_emergency_notifications);
        channel.setDescription(description);

        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        channel.setShowBadge(false);

        channel.setBypassDnd(false);

        // Register the channel with the system
        manager.createNotificationChannel(channel);

        // Create a dummy intent that goes nowhere
        Intent dummyIntent = new Intent(this, DummyNotificationActivity.class);
        // Reuses an existing DummyNotificationActivity on top of the task instead of stacking a
        // new one.
        dummyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent dummyPendingIntent = PendingIntent.getActivity(this,
                0, dummyIntent, 0);

        String title = getString(R.string.titan_hst_uses_mesh_networking_for_emergency_alerts);
        // On exactly API 26 the content text becomes the short mesh networking string; newer
        // versions keep the longer description.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            title = getString(R.string.mesh_networking);
        }
        // Build the notification
        Notification notification = new NotificationCompat.Builder(this, MESH_NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.notification_icon) // This is important, otherwise the notification does not show up
                .setColor(this.getColor(R.color.colorPrimary))
                .setContentTitle(getString(R.string.mesh_networking))
                .setContentText(title)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(dummyPendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(title))
                .build();

        // Check that the channel has been configured properly
        if (manager.getNotificationChannel(MESH_NOTIFICATION_CHANNEL_ID) == null) {
            manager.createNotificationChannel(channel);
        }

        // Display the notification and place the service in the foreground
        int id = FOREGROUND_NOTIFICATION_ID;  //  Cannot be 0
        Log.d(TAG, "startUpdatedForeground");
        startForeground(id, notification);
    }

    /**
     * Returns null when advertising is unsupported; advertiseMessage then retries this on each
     * call because the field stays null.
     */
    private MeshBLEAdvertiser buildAdvertiser() {
        if (!advertisingIsSupported) { return null; }
        
        // Build advertiser if advertising is supported.
        MeshBLEAdvertiser advertiser = new MeshBLEAdvertiser(this, mBluetoothManager, mBluetoothAdapter);
        advertiser.setConnectionsCallback(mServerConnectionsCallback);
        advertiser.setPeerRegistrar(mPeerRegistrar);

        // Devices whose model string matches either prefix are limited to one client connection on
        // the advertiser.
        boolean isS7orS8 = (Build.MODEL.startsWith("SM-G93") ||  // S7 prefix
                Build.MODEL.startsWith("SM-G950U"));            // S8 prefix
        if (isS7orS8) {
            Log.e(TAG, "S7/S8 detected :(");
            advertiser.setMaxClientConnections(1);
        }
        return advertiser;
    }

    /**
     * Builds the advertiser on first use, so advertising state depends on a message having been
     * sent.
     */
    private void advertiseMessage(MeshMessage message) {
        if (meshBleAdvertiser == null) {
            meshBleAdvertiser = buildAdvertiser();
        }
        if (meshBleAdvertiser != null) {
            meshBleAdvertiser.advertiseMessage(message);
        }
    }

    /**
     * UUID.fromString throws IllegalArgumentException when messageId is not a UUID string. The
     * packet bytes are compressed once and the same MeshMessage goes to both the advertiser and
     * the central.
     */
    public void pushMeshPacket(String messageId, TitanPeerPacket packet, Date messageExpiration) {
        /*
         * Create mesh message, advertise and push the messages
         */
        MeshMessage message = new MeshMessage(UUID.fromString(messageId.toLowerCase()), Compressor.compress(packet.build()), messageExpiration);
        advertiseMessage(message);
        if (bleCentral != null) {
            bleCentral.pushMessage(message);
        }
    }

    /**
     * Does nothing when meshMessagesStore is null, which happens when initialize failed. The work
     * runs inside the store's callback, whose uuid argument is not used.
     */
    public void sendMessage(TitanPeerPayload payload, Date messageExpiration) {
        if (meshMessagesStore != null) {
            meshMessagesStore.addMessage(payload, uuid -> {
                if (payload == null || payload.clientId == null) { return; }
                byte[] fullMessage = payload.build();
                if (fullMessage == null) { return; }

                Log.d(TAG, "sendMessage: " + payload.content);
                // A null packet from the registrar stops the send for every transport.
                TitanPeerPacket packet = mPeerRegistrar.preparePeerPacket(fullMessage);
                if (packet != null) {
                    pushMeshPacket(payload.clientId, packet, messageExpiration);

                    if (meshNearby != null) {
                        // Nearby receives the uncompressed packet bytes, while pushMeshPacket
                        // compresses them for BLE.
                        meshNearby.sendPacket(packet.build(), payload.clientId);
                    }

                }
            });
        }
    }

    /**
     * The scanner is cached after its first lookup; the filter limits results to
     * MAIN_SERVICE_UUID, and a report delay of 0 delivers each result through onScanResult instead
     * of in batches.
     */
    public void startScan() {
        if (mBluetoothAdapter == null) { return; }
        if (bleScanner == null) {
            bleScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
        scanSettingsBuilder.setReportDelay(0);

        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
        ParcelUuid uuid = new ParcelUuid(MAIN_SERVICE_UUID);
        scanFilterBuilder.setServiceUuid(uuid);
        List<ScanFilter> mScanFilters = new ArrayList<>();
        mScanFilters.add(scanFilterBuilder.build());

        Log.e(TAG, "Start BLE Scan.");
        if (bleScanner != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            bleScanner.startScan(mScanFilters, scanSettingsBuilder.build(), leScanCallback);
        }
    }

    public void stopScan() {
        // Both calls require STATE_ON; when the adapter is off, neither starting nor stopping the
        // scan happens.
        if (bleScanner != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            bleScanner.stopScan(leScanCallback);
        }
    }

    ScanCallback leScanCallback =
            new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Log.e(TAG, "Scan Failed code " + errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    attemptConnection(result.getDevice());
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    if (results.isEmpty()) {
                        return;
                    }
                    for (ScanResult result : results) {
                        attemptConnection(result.getDevice());
                    }
                }

                // Connects only when the central can take a connection and the address is not
                // rejected, connected as a client, or already in connectedServers. The null entry
                // reserves the address before connect returns, so repeated scan results for the
                // same device do not start a second attempt.
                private void attemptConnection(BluetoothDevice bluetoothDevice) {
                    if (bleCentral != null
                            && bleCentral.isReadyForNewConnections()
                            && !rejectedServers.contains(bluetoothDevice.getAddress())
                            && !connectedClients.containsKey(bluetoothDevice.getAddress())
                            && !connectedServers.containsKey(bluetoothDevice.getAddress())) {
                        connectedServers.put(bluetoothDevice.getAddress(), null);
                        bleCentral.connect(bluetoothDevice.getAddress());
                        Log.e(TAG, "Connecting to " + bluetoothDevice.getAddress());
                    }
                    // The cap counts placeholders and addresses still waiting out the 5-second
                    // removal; for example, six entries plus one new device make seven and stop
                    // the scan.
                    if (connectedServers.size() >= 7) {
                        Log.d(TAG, "Too many connected servers. Stopping Scan.");
                        stopScan();
                    }
                }
            };


    /**
     * Shared entry point for data from both roles: the sender id is lowercased to look up its
     * identity, and the text is parsed into a packet and decrypted with that identity.
     */
    private void onDataReceived(UUID id, String data) {
        try {
            TitanPeerIdentity identity = mPeerRegistrar.identity(id.toString().toLowerCase());
            TitanPeerPacket packet = mPeerRegistrar.receivedPacket(data.getBytes());
            TitanPeerPayload payload = mPeerRegistrar.decryptPacketIntoPayload(packet, identity);

            // When the payload is null, the field reads below throw, and the catch block prints
            // the exception so nothing escapes into the Bluetooth callback.
            if (packet == null) { return; }
            if (payload.clientId != null) {
                // Receipt is confirmed to the registrar before deduplication, so duplicates from
                // other senders are still confirmed.
                mPeerRegistrar.confirmReceipt(payload.clientId, id.toString().toLowerCase());
                Log.d(TAG, "\tDecrypted to payload: " + payload.clientId);
            }

            Log.d(TAG, "Received clientMessageId: " + payload.clientId + " from  id: " + id.toString());

            // HashSet accepts null, so the first payload with a null clientId is forwarded and
            // later ones are dropped.
            if (recognizedMessages.contains(payload.clientId)) {
                return;
            }
            recognizedMessages.add(payload.clientId);
            if (handler != null) {
                handler.receivedMeshPayload(payload);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void receivedMeshPayload(TitanPeerPayload payload) {
        if (handler != null) {
            handler.receivedMeshPayload(payload);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    private void logConnectedDevices() {
        // Lists what the system reports as connected on the GATT server profile, not the contents
        // of connectedServers or connectedClients.
        List<BluetoothDevice> devices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
        StringBuilder builder = new StringBuilder();
        for (BluetoothDevice device : devices) {
            builder.append(" ").append(device.getAddress());
        }
        Log.e(TAG, "Connected devices bluetooth devices: " + builder);
    }

    /**
     * One identity can map to several addresses. For example, adding id A at address X twice keeps
     * [X], and adding it again at Y gives [X, Y].
     */
    private void addIdentity(TitanPeerIdentity identity, String address) {
        List<String> addresses;
        if (identityAddressMapping.containsKey(identity.id)) {
            addresses = identityAddressMapping.get(identity.id);
            if (addresses.contains(address)) { return; }
        } else {
             addresses = new ArrayList<>();
        }
        addresses.add(address);
        identityAddressMapping.put(identity.id, addresses);
    }
}
