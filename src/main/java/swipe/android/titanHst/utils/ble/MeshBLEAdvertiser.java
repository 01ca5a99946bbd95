/*
 * Runs the peripheral side of a Bluetooth LE mesh link. It advertises one service UUID and hosts a
 * GATT server with two readable, notifying output characteristics and two writable input
 * characteristics, and it moves compressed byte payloads to and from connected centrals. Outgoing
 * identities and messages are cut into MTU-sized chunks framed by empty packets. They go out as
 * notifications through a task queue that advances one send per onNotificationSent callback.
 * Incoming writes are reassembled per device address with the same framing, decompressed and
 * handed to a ConnectionsCallback. Message data moves in either direction only after
 * addIdentifiedDevice maps the address to a peer UUID, and receipts are checked and recorded
 * through the registrar given to setPeerRegistrar.
 */
package swipe.android.titanHst.utils.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.data.TitanBluetoothPeerRegistrar;
import swipe.android.titanHst.utils.Compressor;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.meshNetwork.MeshBLEService;
import swipe.android.titanHst.utils.meshNetwork.MeshMessage;

/**
 * The GATT callbacks, the executor thread and public callers all touch the maps below, which is
 * why they are concurrent or synchronized collections.
 */
public class MeshBLEAdvertiser {
    private static final String TAG = "BLEAdvertiser";

    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    private BluetoothGattServer mGattServer;
    private AdvertiseCallback mAdvertiseCallback;

    private static final UUID myRandomUUID = UUID.randomUUID();

    private BluetoothManager mBtManager;
    private Context mContext;
    /**
     * The advertising restart period: 20 minutes in milliseconds, 1,200,000, the unit
     * Handler.postDelayed expects.
     */
    private long timeout = TimeUnit.MILLISECONDS.convert(20, TimeUnit.MINUTES);
    private Handler mHandler;
    private Runnable timeoutRunnable;
    private TitanBluetoothPeerRegistrar mPeerRegistrar;
    private byte[] mLocalIdentity;
    private BluetoothAdapter mBtAdapter;

    /**
     * A single worker thread, so queued notification sends and reassembly of incoming writes run
     * one after another in submission order.
     */
    private ScheduledExecutorService taskExecutor;
    /**
     * Pending notification sends, touched only inside synchronized methods, so this object's
     * monitor guards it together with queueIsRunning.
     */
    private Queue<Runnable> taskQueue = new LinkedList<>();
    /**
     * Messages to broadcast, keyed by message id. Entries stay after sending so devices identified
     * later still get them, and expired ones are skipped at send time.
     */
    private Map<UUID, MeshMessage> dataToSend = new ConcurrentHashMap<>();
    /**
     * The MTU reported for each device address, filled by onMtuChanged.
     */
    private Map<String, Integer> mtuMapping = new ConcurrentHashMap<>();
    /**
     * Reassembly buffers per sender address. A null value means no transfer is in progress, which
     * is also the state after an end packet.
     */
    private Map<String, byte[]> receivedData = Collections.synchronizedMap(new HashMap<>());
    private Map<String, byte[]> receivedIdentities = Collections.synchronizedMap(new HashMap<>());
    /**
     * Maps a device address to a peer identity UUID and is filled only by addIdentifiedDevice.
     * Message chunks are neither accepted from nor streamed to an address missing here.
     */
    private Map<String, UUID> addressIdentityMapping = Collections.synchronizedMap(new HashMap<>());
    /**
     * Keys are the address concatenated with the message id. A key is held from queuing a transfer
     * until its last task runs, so one message is not queued twice to one device.
     */
    private Set<String> queuedTransfers = Collections.synchronizedSet(new HashSet<>());
    /**
     * Once this many centrals are connected, advertising stops so no further device is invited.
     */
    private int maxClientConnections = 7;

    private ConnectionsCallback mConnectionsCallback;

    /**
     * True while a batch from taskQueue is being drained; guarded by this object's monitor.
     */
    private boolean queueIsRunning = false;

    /**
     * Only logs the outcome. A failed start is not retried here, though the timeout and disconnect
     * paths call startAdvertising again.
     */
    private class SampleAdvertiseCallback extends AdvertiseCallback {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);

            Log.d(TAG, "Advertising failed " + errorCode);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);

            Log.d(TAG, "Advertising successfully started");
        }
    }

    /**
     * Starts advertising and the restart timer at once. The Handler built in restartTimeout binds
     * to the calling thread's Looper, so construction has to happen on a thread that has one.
     */
    public MeshBLEAdvertiser(Context c, BluetoothManager btManager, BluetoothAdapter adapter) {
        mContext = c;
        mBtManager = btManager;
        mBtAdapter = adapter;
        initialize();
        startAdvertising();
        restartTimeout();
    }

    /**
     * Takes effect at the next connect, disconnect or timeout check; it does not start or stop
     * advertising by itself.
     */
    public void setMaxClientConnections(int maxConnections) {
        this.maxClientConnections = maxConnections;
    }

    public void setConnectionsCallback(ConnectionsCallback connectionsCallback) {
        this.mConnectionsCallback = connectionsCallback;
    }

    /**
     * Opens the GATT server, with mGattServerCallback handling every client request, and publishes
     * the service only if the server opened.
     */
    private void initialize(){
        if (mBluetoothLeAdvertiser == null && mBtManager != null) {
            if (mBtAdapter == null) {
                Log.e("BLEAdvertiser", "BTAdapter is NULL, COULD NOT CREATE GATT SERVER");
                return;
            }
            mBluetoothLeAdvertiser =  mBtAdapter.getBluetoothLeAdvertiser();

            if(mGattServer == null) {
                if (null == (mGattServer = mBtManager.openGattServer(mContext, mGattServerCallback))) {
                    Log.e("bluetooth", "COULD NOT CREATE GATT SERVER");
                }else {
                    Log.e("bluetooth", "Created gatt server!");
                    createDefaultServices();
                }
            }
        }
        taskExecutor = Executors.newScheduledThreadPool(1);
    }


    /**
     * Only appends. Callers follow with startQueue so the batch actually drains.
     */
    private synchronized void queue(Runnable task) {
        taskQueue.add(task);
    }

    /**
     * Begins draining only when idle: it schedules the head task and appends stopQueue behind
     * everything already queued, so that marker runs after this batch. Later sends advance through
     * runNextInQueue. Example: [start, c1, c2, end] becomes [c1, c2, end, stopQueue] once the
     * start packet is scheduled, and tasks queued meanwhile land behind stopQueue.
     */
    private synchronized void startQueue() {
        if (queueIsRunning) {
            return;
        }
        if (!taskQueue.isEmpty()) {
            queueIsRunning = true;
            taskExecutor.schedule(taskQueue.remove(), 1, TimeUnit.MILLISECONDS);
            queue(this::stopQueue);
        } else {
            queueIsRunning = false;
        }
    }

    /**
     * Runs as the end-of-batch marker. It clears the flag and at once starts a new batch if more
     * tasks arrived. It calls startQueue directly because it sends no notification and so gets no
     * onNotificationSent.
     */
    private synchronized void stopQueue() {
        queueIsRunning = false;
        startQueue();
    }

    /**
     * Schedules exactly one next task 1 ms later. With nothing left it clears the flag so the next
     * startQueue can begin again.
     */
    private synchronized void runNextInQueue() {
        if (!taskQueue.isEmpty()) {
            taskExecutor.schedule(taskQueue.remove(), 1, TimeUnit.MILLISECONDS);
        } else {
            queueIsRunning = false;
        }
    }

    /**
     * Stops advertising and the restart timer before closing the server. Any exception while
     * closing the server, including a server that never opened, is logged so the executor is still
     * shut down.
     */
    public void close() {
        stopAdvertising();
        if (mHandler != null) {
            mHandler.removeCallbacks(timeoutRunnable);
        }
        try {
            mGattServer.close();
        } catch (Exception ee) {
            Log.e(TAG, "Close ignoring " + ee);
        }
        if (taskExecutor != null) {
            taskExecutor.shutdown();
        }
    }

    /**
     * Also stores the registrar's local identity packet in compressed form. Until this runs,
     * mLocalIdentity is null and identity requests send nothing.
     */
    public void setPeerRegistrar(TitanBluetoothPeerRegistrar registrar) {
        mPeerRegistrar = registrar;
        setIdentity(registrar.localIdentity.buildPacket());
    }

    /**
     * Each run builds a new Handler and reposts itself, so the cycle repeats every 20 minutes
     * until close removes the pending runnable. Advertising restarts only while fewer than
     * maxClientConnections devices are connected.
     */
    private void restartTimeout() {
        mHandler = new Handler();
        timeoutRunnable = () -> {
            Log.d(TAG, "AdvertiserService has reached timeout of " +
                    TimeUnit.MINUTES.convert(timeout, TimeUnit.MILLISECONDS) + " minutes, restarting advertising.");
            stopAdvertising();
            if (connectedDevices.size() < maxClientConnections) {
                startAdvertising();
            }

            restartTimeout();
        };
        mHandler.postDelayed(timeoutRunnable, timeout);
    }

    /**
     * Retries getBluetoothLeAdvertiser if an earlier attempt got null, and returns quietly if it
     * still cannot get one. Synchronous start errors are printed, and asynchronous results reach
     * SampleAdvertiseCallback.
     */
    public void startAdvertising() {
        Log.d(TAG, "Service: Starting Advertising");

        // The same callback instance is reused because stopAdvertising identifies the advertising
        // set by this callback.
        if (mAdvertiseCallback == null) {
            mAdvertiseCallback = new SampleAdvertiseCallback();
        }

        if (mBluetoothLeAdvertiser == null) {
            if (mBtAdapter == null) {
                return;
            }
            mBluetoothLeAdvertiser = mBtAdapter.getBluetoothLeAdvertiser();
            if (mBluetoothLeAdvertiser == null) {
                return;
            }
        }

        AdvertiseSettings settings = buildAdvertiseSettings();
        AdvertiseData data = buildAdvertiseData();
        try {
            mBluetoothLeAdvertiser.startAdvertising(settings, data,
                    mAdvertiseCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopAdvertising() {
        Log.d(TAG, "Service: Stopping Advertising");
        if (mBluetoothLeAdvertiser != null) {
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    /**
     * Cancels using the BluetoothDevice stored for that address and ignores unknown addresses. The
     * map entry is removed later by the disconnect callback.
     */
    public void dropConnection(BluetoothDevice device) {
        if (connectedDevices.containsKey(device.getAddress())) {
            mGattServer.cancelConnection(connectedDevices.get(device.getAddress()));
            Log.e(TAG, "Dropping connection of " + device.getAddress());
        }
    }

    /**
     * Carries only the main service UUID, which scanners can filter on.
     */
    private AdvertiseData buildAdvertiseData() {
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        dataBuilder.addServiceUuid(new ParcelUuid(MeshBLEService.MAIN_SERVICE_UUID));
        return dataBuilder.build();
    }

    /**
     * Connectable so centrals can open a GATT link. Timeout 0 keeps advertising on until stopped;
     * periodic restarts come from restartTimeout instead.
     */
    private AdvertiseSettings buildAdvertiseSettings() {
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM);
        settingsBuilder.setConnectable(true);
        settingsBuilder.setTimeout(0);
        return settingsBuilder.build();
    }


    /**
     * Clears and re-adds one primary service holding the two output and two input characteristics.
     * Any failure closes the whole advertiser.
     */
    private void createDefaultServices() {
        try {
            if (mGattServer == null) {
                return;
            }
            mGattServer.clearServices();

            BluetoothGattService service = new BluetoothGattService(MeshBLEService.MAIN_SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(createOutputCharacteristic(MeshBLEService.OUTPUT_CHARACTERISTIC));
            service.addCharacteristic(createOutputCharacteristic(MeshBLEService.OUTPUT_IDENTITY_CHARACTERISTIC));
            service.addCharacteristic(createInputCharacteristic(MeshBLEService.INPUT_IDENTITY_CHARACTERISTIC));
            service.addCharacteristic(createInputCharacteristic(MeshBLEService.INPUT_CHARACTERISTIC));
            mGattServer.addService(service);
        }catch (Exception e) {
            e.printStackTrace();
            TitanApplication.log("Failure on createDefaultServices() in BLEAdvertiser " + e.getMessage());
            close();
        }
    }

    /**
     * Clients write chunks to these characteristics; the extended-properties descriptor is
     * read-only.
     */
    private BluetoothGattCharacteristic createInputCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS,
                BluetoothGattCharacteristic.PERMISSION_WRITE);

        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(UUID.fromString(StandardGattAttributes.EXTENDED_PROPERTIES_CONFIG), BluetoothGattDescriptor.PERMISSION_READ);
        characteristic.addDescriptor(descriptor);
        return characteristic;
    }

    /**
     * The client configuration descriptor is writable so centrals can subscribe, and that write is
     * what starts streaming in onDescriptorWriteRequest.
     */
    private BluetoothGattCharacteristic createOutputCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);

        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(UUID.fromString(StandardGattAttributes.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        characteristic.addDescriptor(descriptor);
        return characteristic;
    }

    /**
     * Connected centrals keyed by address; its size is compared with maxClientConnections to pause
     * and resume advertising.
     */
    private Map<String, BluetoothDevice> connectedDevices = new ConcurrentHashMap<>();

    private final BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionUpdated(BluetoothDevice device, int interval, int latency, int timeout, int status) {
            Log.e(TAG, "Device: " + device.getAddress() + " interval " + interval + " latency " + latency + " timeout " + timeout + " status " + status);
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                Log.d(TAG, "Device  " + device.getAddress() + " connected to us");
                // A repeated connect event for a known address returns early, so the limit check
                // and the callback run once per connection.
                if (connectedDevices.containsKey(device.getAddress())) {
                    return;
                }
                connectedDevices.put(device.getAddress(), device);
                // Example: with the default limit of 7, the seventh connection stops advertising,
                // and the next disconnect, leaving 6, restarts it.
                if (connectedDevices.size() >= maxClientConnections) {
                    stopAdvertising();
                }
                if (mConnectionsCallback != null) {
                    mConnectionsCallback.onConnected(device);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "Device  " + device.getAddress() + " disconnected from us");
                connectedDevices.remove(device.getAddress());
                if (mConnectionsCallback != null) {
                    mConnectionsCallback.onDisconnected(device);
                }
                if (connectedDevices.size() < maxClientConnections) {
                    startAdvertising();
                }
            } else {
                Log.d(TAG, "Device " + device.getAddress() + " connection changed to " + newState);
            }
            super.onConnectionStateChange(device, status, newState);
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            Log.d(TAG, "Our gatt server service was added.");
            super.onServiceAdded(status, service);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "Our gatt characteristic was read: " + characteristic.getUuid().toString());
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            // Every read succeeds with an empty value, since content moves only by notification.
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, new byte[0]);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            if (characteristic.getUuid().equals(MeshBLEService.INPUT_CHARACTERISTIC)) {
                Log.e(TAG, device.getAddress() + " wrote to us: " + new String(value) + " with a size of:" + value.length);
                // Message chunks from a device without a mapped identity are refused with
                // GATT_FAILURE and dropped, whether or not a response was requested.
                if (!addressIdentityMapping.containsKey(device.getAddress())) {
                    mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, value);
                    return;
                }
                // Hands reassembly to the executor thread, where chunks are processed in
                // submission order.
                taskExecutor.schedule(() -> onDataReceived(device.getAddress(), value), 1, TimeUnit.MILLISECONDS);
            }
            Log.e(TAG, "requestId " + requestId + " offset: " + offset + " and " + (responseNeeded ? "response is needed" : "NO response is needed") + " and " + (preparedWrite ? " is prepared write" : "is not prepared write"));
            if (responseNeeded) {
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
            // Identity chunks are accepted from any device, identified or not.
            if (characteristic.getUuid().equals(MeshBLEService.INPUT_IDENTITY_CHARACTERISTIC)) {
                taskExecutor.schedule(() -> onIdentityDataReceived(device, value), 1, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            super.onMtuChanged(device, mtu);
            // Later transfers to this device are split by this value; transfers already queued
            // keep their earlier chunk size.
            mtuMapping.put(device.getAddress(), mtu);
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            Log.d(TAG, "onNotificationSent to" + device.getAddress() + " with status " + status);
            super.onNotificationSent(device, status);
            // Each delivered notification triggers the next queued send, keeping at most one
            // notification in flight.
            runNextInQueue();
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            Log.d(TAG, "Our gatt server descriptor was read.");
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
            // Every descriptor read gets the same fixed one-byte value, whichever descriptor is
            // read.
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, "1".getBytes());
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            Log.d(TAG, "Our gatt server descriptor was written.");
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

            Log.e(TAG, "Descriptor: " + descriptor.getUuid() + " written with " + new String(value));

            if (responseNeeded) {
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
            }

            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

            // Only an enable-notifications write on the client configuration descriptor starts
            // streaming; any other value just gets the response.
            if (descriptor.getUuid().equals(UUID.fromString(StandardGattAttributes.CLIENT_CHARACTERISTIC_CONFIG)) &&
                    Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                // The identity goes to any subscriber, while message data also needs a mapped
                // identity, checked inside streamDataToDevice.
                if (characteristic.getUuid().equals(MeshBLEService.OUTPUT_IDENTITY_CHARACTERISTIC)) {
                    streamIdentityToDevice(device);
                    Log.d(TAG, "Device requested identity: " + device.getAddress());
                }
                if (characteristic.getUuid().equals(MeshBLEService.OUTPUT_CHARACTERISTIC)) {
                    streamDataToDevice(device, characteristic);
                    Log.d(TAG, "Identified Device requested data: " + device.getAddress());
                }
            }
            // Harmless when nothing was queued, since startQueue then leaves the flag false.
            startQueue();

            descriptor.setValue(value);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            Log.d(TAG, "Our gatt server on execute write.");
            super.onExecuteWrite(device, requestId, execute);
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, new byte[0]);
        }
    };


    /**
     * Stored compressed so the receiver's decompress step restores the packet.
     */
    private void setIdentity(byte[] identity) {
        mLocalIdentity = Compressor.compress(identity);
    }

    /**
     * Falls back to 30 when no MTU was reported; after the 10 bytes callers subtract, that gives a
     * chunk size of 20. A reported MTU of 185 gives a chunk size of 175.
     */
    private int getMtuSizeForDevice(BluetoothDevice device) {
        return mtuMapping.containsKey(device.getAddress()) ?
                mtuMapping.get(device.getAddress()) : 30;
    }

    /**
     * Queues the message only to connected, identified devices the registrar says lack it, then
     * starts the queue. Returns early if the server or its service is missing.
     */
    public void advertiseMessage(MeshMessage message) {
        if (mGattServer == null) {
            Log.e(TAG, "Could not advertise message, GATT server is dead");
            return;
        }

        BluetoothGattService gattService = mGattServer.getService(MeshBLEService.MAIN_SERVICE_UUID);
        if (gattService == null) {
            Log.e(TAG, "Could not advertise message, GATT server is dead");
            return;
        }

        BluetoothGattCharacteristic outputCharacteristic = gattService.getCharacteristic(MeshBLEService.OUTPUT_CHARACTERISTIC);
        // Stored even when no device gets it now, so a later subscribe or identification still
        // sends it.
        dataToSend.put(message.id, message);

        for (Map.Entry<String, BluetoothDevice> entry : connectedDevices.entrySet()) {
            if (addressIdentityMapping.containsKey(entry.getKey()) &&
                    !hasDeviceReceivedMessage(entry.getValue().getAddress(), message.id)) {
                streamDataToDevice(entry.getValue(), outputCharacteristic);
            }
        }
        startQueue();
    }

    /**
     * Queues the compressed local identity as one framed transfer with a null id. No receipt is
     * recorded, so it is resent on every subscribe.
     */
    private void streamIdentityToDevice(BluetoothDevice device) {
        Log.e(TAG, "Sending identity to: " + device.getAddress());
        if (mLocalIdentity != null) {
            createNotificationTask(
                    device,
                    mGattServer.getService(MeshBLEService.MAIN_SERVICE_UUID)
                            .getCharacteristic(MeshBLEService.OUTPUT_IDENTITY_CHARACTERISTIC),
                    TitanUtils.splitArray(mLocalIdentity, getMtuSizeForDevice(device) - 10),
                    null
            );
        }
    }

    /**
     * Queues one framed transfer for each pending message this device still needs. It only queues,
     * so each caller calls startQueue afterwards.
     */
    private void streamDataToDevice(BluetoothDevice device,
                                    BluetoothGattCharacteristic outputCharacteristic) {
        if (outputCharacteristic == null) {
            return;
        }
        if (!addressIdentityMapping.containsKey(device.getAddress())) {
            return;
        }
        for (Map.Entry<UUID, MeshMessage> messageEntry : dataToSend.entrySet()) {
            if (messageEntry.getValue().isExpired()) {
                continue;
            }
            if (hasDeviceReceivedMessage(device.getAddress(), messageEntry.getKey())) {
                continue;
            }
            // Set.add returns false if the address-plus-id key exists, meaning this transfer is
            // already queued, for example by advertiseMessage racing a subscribe.
            if (!queuedTransfers.add(device.getAddress() + messageEntry.getKey())) {
                continue;
            }
            Log.d(TAG, "Advertising clientMessageId: " + messageEntry.getValue().id.toString() + " to " + device.getAddress() + " with id: " + addressIdentityMapping.get(device.getAddress()).toString());
            createNotificationTask(
                    device,
                    outputCharacteristic,
                    TitanUtils.splitArray(
                            messageEntry.getValue().data,
                            getMtuSizeForDevice(device) - 10
                    ),
                    messageEntry.getKey()
            );
        }
    }

    /**
     * Records delivery with the device UUID in lower case, the same form hasDeviceReceivedMessage
     * queries. Identity transfers pass a null id and record nothing.
     */
    private void confirmDeviceReceivedData(String deviceAddress, UUID dataId) {
        UUID deviceUUID = addressIdentityMapping.get(deviceAddress);
        if (deviceUUID == null || dataId == null) {
            return;
        }
        mPeerRegistrar.confirmReceipt(dataId.toString(), deviceUUID.toString().toLowerCase());
    }

    private boolean hasDeviceReceivedMessage(String deviceAddress, UUID dataId) {
        UUID deviceUUID = addressIdentityMapping.get(deviceAddress);
        // An unidentified device counts as not having received anything.
        if (deviceUUID == null) return false;
        return mPeerRegistrar.hasPeerReceived(
                deviceUUID.toString().toLowerCase(),
                dataId.toString());
    }

    /**
     * Sets the shared characteristic value and sends it; the queue runs one send at a time, so the
     * value is not overwritten before it goes out. The final true requests an indication. A false
     * return advances the queue here rather than waiting for onNotificationSent. An exception
     * advances the queue, cancels the link and is rethrown to the running task.
     */
    private void sendNotification(BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        try {
            if (!mGattServer.notifyCharacteristicChanged(device, characteristic, true)) {
                runNextInQueue();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to notify " + device.getAddress());
            runNextInQueue();
            mGattServer.cancelConnection(device);
            throw e;
        }
    }

    /**
     * Queues one transfer as consecutive tasks: an empty start packet, each chunk, then an empty
     * end packet. It holds the same monitor as queue, so no other transfer's tasks land between
     * them. Example: chunks of 20, 20 and 5 bytes become five sends: empty, 20, 20, 5, empty.
     */
    private synchronized void createNotificationTask(BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[][] data, UUID dataId) {
        // Leading empty packet resets the receiver's buffer
        queue(() -> sendNotification(device, characteristic, new byte[0]));

        for (byte[] d : data) {
            queue(() -> sendNotification(device, characteristic, d));
        }

        // Trailing empty packet marks the end of the transfer
        queue(() -> {
            // If the end packet fails, no receipt is recorded and the link is cancelled. Either
            // way the queued-transfer key is cleared, so the message can be queued again later.
            try {
                sendNotification(device, characteristic, new byte[0]);
                confirmDeviceReceivedData(device.getAddress(), dataId);
            } catch (Exception e) {
                Log.e(TAG, "Failed to notify " + device.getAddress());
                mGattServer.cancelConnection(device);
            }
            queuedTransfers.remove(device.getAddress() + dataId);
        });
    }

    /**
     * Non-empty writes are appended to the sender's buffer; an empty write delivers any buffered
     * bytes and resets the buffer to null. A start packet after a finished transfer therefore
     * delivers nothing. Example: writes "ab", "cd" and then an empty one deliver the four bytes
     * abcd once.
     */
    private void onDataReceived(String address, byte[] data) {
        Log.e(TAG, "Received " + new String(data) + " from " + address);
        if (data.length > 0) {
            if (receivedData.containsKey(address) && receivedData.get(address) != null) {
                byte[] r = receivedData.get(address);
                receivedData.put(address, TitanUtils.combineArrays(r, data));
            } else {
                receivedData.put(address, data);
            }
        } else {
            if (receivedData.containsKey(address) && receivedData.get(address) != null) {
                receivedEntity(address, receivedData.get(address));
            }
            receivedData.put(address, null);
        }
    }

    private void receivedEntity(String address, byte[] received) {
        // Decompresses the whole buffer and reports it under the sender's identity UUID; without a
        // callback the data is discarded.
        if (received != null && mConnectionsCallback != null) {
            mConnectionsCallback.onDataReceived(addressIdentityMapping.get(address),
                    Compressor.decompress(received));
        }
    }

    /**
     * Uses the same empty-packet framing as onDataReceived, but a separate buffer, so identity and
     * message transfers from one device do not mix.
     */
    private void onIdentityDataReceived(BluetoothDevice device, byte[] data) {
        String senderAddress = device.getAddress();
        Log.e(TAG, "Received identity part " + new String(data) + " from " + senderAddress + " with a size of:" + data.length);
        if (data.length > 0) {
            if (receivedIdentities.containsKey(senderAddress) && receivedIdentities.get(senderAddress) != null) {
                byte[] r = receivedIdentities.get(senderAddress);
                receivedIdentities.put(senderAddress, TitanUtils.combineArrays(r, data));
            } else {
                receivedIdentities.put(senderAddress, data);
            }
        } else {
            if (receivedIdentities.containsKey(senderAddress) && receivedIdentities.get(senderAddress) != null) {
                receivedIdentity(device, receivedIdentities.get(senderAddress));
            }
            receivedIdentities.put(senderAddress, null);
        }
    }

    /**
     * Mapping the address lets the device's message chunks in and pending messages out. Any
     * messages it has not yet received are queued and the queue is started at once.
     */
    public void addIdentifiedDevice(UUID identity, BluetoothDevice device) {
        addressIdentityMapping.put(device.getAddress(), identity);
        streamDataToDevice(device,
                mGattServer.getService(MeshBLEService.MAIN_SERVICE_UUID)
                        .getCharacteristic(MeshBLEService.OUTPUT_CHARACTERISTIC));
        startQueue();
    }

    private void receivedIdentity(BluetoothDevice device, byte[] received) {
        if (mConnectionsCallback == null || received == null) {
            return;
        }
        // Decompresses the identity to text and passes its bytes to the callback.
        mConnectionsCallback.onIdentityReceived(device, Compressor.decompress(received).getBytes());
        Log.e(TAG, "Received complete identity from " + device.getAddress());
    }

    /**
     * onConnected and onDisconnected run on the GATT callback thread, while onDataReceived and
     * onIdentityReceived run on the executor thread with fully reassembled, decompressed content.
     */
    public interface ConnectionsCallback {
        void onConnected(BluetoothDevice device);
        void onDisconnected(BluetoothDevice device);
        void onDataReceived(UUID uuid, String data);
        void onIdentityReceived(BluetoothDevice device, byte[] identity);
    }
}
