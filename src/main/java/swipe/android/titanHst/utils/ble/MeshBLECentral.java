/*
 * Acts as the Bluetooth LE central side of a mesh link: it connects to peer GATT servers by
 * address, requests a 512-byte MTU, discovers the mesh service, exchanges identities and pushes
 * messages over its characteristics. GATT callbacks hand their work to a BLE-Worker handler
 * thread, which reassembles notification chunks per device address and decompresses completed
 * payloads for the registered callbacks. Outgoing writes become Runnables in runnableQueue, and
 * each finished descriptor or characteristic write polls the next one onto a single-thread
 * executor, so writes go out one after another. setPeerRegistrar must run before sendIdentity or
 * pushMessage, because both read the registrar and the prepared identity chunks.
 */
package swipe.android.titanHst.utils.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import swipe.android.titanHst.data.TitanBluetoothPeerRegistrar;
import swipe.android.titanHst.utils.Compressor;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.meshNetwork.MeshBLEService;
import swipe.android.titanHst.utils.meshNetwork.MeshMessage;

/**
 * Implements Handler.Callback so that handleMessage runs every reassembly step on the BLE-Worker
 * looper.
 */
public class MeshBLECentral implements Handler.Callback {
    private static final String TAG = "MeshBLECentral";
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Asked for on every new connection, and also used to size the local identity chunks whatever
     * MTU a peer actually grants.
     */
    private int requestMTU = 512;
    /**
     * The what codes for bleHandler messages. Each carries either a BluetoothGatt or a SimpleEntry
     * of gatt and notified bytes in msg.obj.
     */
    private static final int MSG_DISCOVER_SERVICES = 1;
    private static final int MSG_SERVICES_DISCOVERED = 2;
    private static final int MSG_DATA_READ = 3;
    private static final int MSG_IDENTITY_DATA_READ = 4;

    private Handler bleHandler;
    /**
     * Has a single thread, so scheduled GATT operations never run at the same time.
     */
    private ScheduledExecutorService mWriteExecutor;

    /**
     * Pending GATT operations, each doing at most one write. Write-completion callbacks pull the
     * next one, so a task starts only after the previous write has finished.
     */
    private Queue<Runnable> runnableQueue = new ConcurrentLinkedQueue<>();

    /**
     * Keyed by device address. connect adds entries, and the STATE_DISCONNECTED callback removes
     * them.
     */
    private Map<String, BluetoothGatt> connections = new ConcurrentHashMap<>();
    private Map<String, Integer> negotiatedMTU = new ConcurrentHashMap<>();
    /**
     * Maps a device address to the peer UUID given to sendIdentity. Only peers present here
     * receive pushMessage traffic.
     */
    private Map<String, UUID> addressIdentityMapping = new ConcurrentHashMap<>();
    private byte[][] mLocalIdentityChunks;

    /**
     * True only while connect runs. isReadyForNewConnections reports it.
     */
    private boolean connecting = false;

    private TitanBluetoothPeerRegistrar mPeerRegistrar;

    /**
     * Builds the compressed identity chunks right away, so mPeerRegistrar.localIdentity must be
     * set before this call.
     */
    public void setPeerRegistrar(TitanBluetoothPeerRegistrar registrar) {
        mPeerRegistrar = registrar;
        setIdentity(mPeerRegistrar.localIdentity.buildPacket());
    }

    public MeshBLECentral(Context context, BluetoothAdapter bluetoothAdapter) {
        mContext = context;
        mBluetoothAdapter = bluetoothAdapter;
        initialize();
    }

    /**
     * When the adapter is null, it returns before creating the worker thread or the executor. The
     * constructor ignores the returned value.
     */
    private boolean initialize() {
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        HandlerThread t = new HandlerThread("BLE-Worker");
        t.start();
        bleHandler = new Handler(t.getLooper(), this);

        mWriteExecutor = Executors.newSingleThreadScheduledExecutor();

        return true;
    }

    /**
     * Advances the write chain by one task. It is called from the write-completion callbacks, from
     * failed writes and from tasks that do no GATT write of their own. With an empty queue it does
     * nothing, and the chain stops until something schedules a task again.
     */
    private void runNextTaskInQueue() {
        Runnable next = runnableQueue.poll();
        if (next != null) {
            mWriteExecutor.schedule(next, 1, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Connection flow: onMtuChanged posts MSG_DISCOVER_SERVICES, onServicesDiscovered posts
        // MSG_SERVICES_DISCOVERED, and notifications post the two read codes. Unknown codes return
        // false, so the Handler falls back to its default handling.
        switch (msg.what) {
            case MSG_SERVICES_DISCOVERED:
                readCharacteristics((BluetoothGatt) msg.obj);
                return true;
            case MSG_DISCOVER_SERVICES:
                BluetoothGatt g = (BluetoothGatt) msg.obj;
                g.discoverServices();
                return true;
            case MSG_DATA_READ:
                AbstractMap.SimpleEntry<BluetoothGatt, byte[]> result = (AbstractMap.SimpleEntry) msg.obj;
                onDataReceived(result.getKey(), result.getValue());
                return true;
            case MSG_IDENTITY_DATA_READ:
                AbstractMap.SimpleEntry<BluetoothGatt, byte[]> result2 = (AbstractMap.SimpleEntry) msg.obj;
                onIdentityDataReceived(result2.getKey(), result2.getValue());
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * A plain HashMap is enough here because onDataReceived, its only user, runs only on the
     * BLE-Worker thread through handleMessage.
     */
    private Map<String, byte[]> receivedData = new HashMap<>();

    // TODO: Potential for memory leak if messages never end
    private void onDataReceived(BluetoothGatt g, byte[] data) {
        String endpointAddress = g.getDevice().getAddress();
        if (data.length > 0) {
            if (receivedData.containsKey(endpointAddress) && receivedData.get(endpointAddress) != null) {
                byte[] arr = receivedData.get(endpointAddress);
                byte[] combinedArr = TitanUtils.combineArrays(arr, data);
                receivedData.put(endpointAddress, combinedArr);
            } else {
                receivedData.put(endpointAddress, data);
            }
        } else {
            if (receivedData.containsKey(endpointAddress) && receivedData.get(endpointAddress) != null) {
                receivedEntity(endpointAddress, receivedData.get(endpointAddress));
            }
            // Resetting to null rather than removing makes the next non-empty chunk start a new
            // buffer through the else branch.
            receivedData.put(endpointAddress, null);

        }
    }

    /**
     * The sender UUID comes from addressIdentityMapping and is null for an address that never
     * completed sendIdentity. The payload is decompressed to a String before the callback receives
     * it.
     */
    private void receivedEntity(String endpoint, byte[] data) {
        if (data != null && mMessageReceivedCallback != null) {
            UUID id = addressIdentityMapping.get(endpoint);
            mMessageReceivedCallback.onReceive(id, Compressor.decompress(data));
        }
    }

    /**
     * Kept apart from receivedData so that identity chunks and message chunks from the same
     * address never mix. Only the worker thread touches it.
     */
    private Map<String, byte[]> receivedIdentityData = new HashMap<>();

    /**
     * Uses the same empty-chunk framing as onDataReceived, but delivers to receivedIdentity.
     */
    private void onIdentityDataReceived(BluetoothGatt g, byte[] data) {
        String endpointAddress = g.getDevice().getAddress();
        Log.e(TAG, "Received identity of size: " + data.length);
        if (data.length > 0) {
            if (receivedIdentityData.containsKey(endpointAddress) && receivedIdentityData.get(endpointAddress) != null) {
                byte[] arr = receivedIdentityData.get(endpointAddress);
                byte[] combinedArr = TitanUtils.combineArrays(arr, data);
                receivedIdentityData.put(endpointAddress, combinedArr);
            } else {
                receivedIdentityData.put(endpointAddress, data);
            }
        } else {
            if (receivedIdentityData.containsKey(endpointAddress) && receivedIdentityData.get(endpointAddress) != null) {
                receivedIdentity(g, receivedIdentityData.get(endpointAddress));
            }
            receivedIdentityData.put(endpointAddress, null);
        }
    }

    /**
     * A payload that decompresses to null is only logged, and onIdentityReceived is not called. A
     * good identity is passed on as the String's bytes in the platform default charset.
     */
    private void receivedIdentity(BluetoothGatt mBluetoothGatt, byte[] data) {
        if (mConnectionsCallback != null && data != null) {
            String id = Compressor.decompress(data);
            if (id != null) {
                mConnectionsCallback.onIdentityReceived(mBluetoothGatt, id.getBytes());
            } else {
                Log.d(TAG, "Received bad identity!"+mBluetoothGatt.getDevice().getAddress());
            }
        }
    }

    //Central callbacks
    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    // Requests the MTU before anything else. Service discovery starts only from
                    // onMtuChanged, so every later step waits for MTU negotiation.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.d(TAG, "Connected to GATT server: " + gatt.getDevice().getAddress());
                        gatt.requestMtu(requestMTU);
                        if (mConnectionsCallback != null) {
                            mConnectionsCallback.onConnected(gatt);
                        }
                        gatt.readRemoteRssi();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (gatt != null) {
                            connections.remove(gatt.getDevice().getAddress());
                            if (mConnectionsCallback != null) {
                                mConnectionsCallback.onDisconnected(gatt.getDevice());
                            }
                            gatt.close();
                            Log.d(TAG, "Disconnected from GATT server: " + gatt.getDevice().getAddress());
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // On a failed discovery it only logs, so no subscription is queued and the
                    // peer's identity is never read.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        bleHandler.obtainMessage(MSG_SERVICES_DISCOVERED, gatt).sendToTarget();
                        Log.w(TAG, "onServicesDiscovered");
                    } else {
                        Log.w(TAG, "onServicesDiscovered received: " + status);
                    }
                }

                @Override
                public void onCharacteristicChanged(
                        BluetoothGatt gatt,
                        BluetoothGattCharacteristic characteristic) {
                    Log.e(TAG, "Characteristic changed " + characteristic.getUuid().toString());
                    Log.e(TAG, "Characteristic changed to " + new String(characteristic.getValue()));
                    super.onCharacteristicChanged(gatt, characteristic);

                    // Only the two output characteristics are forwarded. The value travels with
                    // its gatt so the worker thread can key the buffer by device address.
                    if (characteristic.getUuid().equals(MeshBLEService.OUTPUT_CHARACTERISTIC)) {
                        AbstractMap.SimpleEntry<BluetoothGatt, byte[]> result = new AbstractMap.SimpleEntry<>(gatt, characteristic.getValue());
                        bleHandler.obtainMessage(MSG_DATA_READ, result).sendToTarget();
                    }

                    if (characteristic.getUuid().equals(MeshBLEService.OUTPUT_IDENTITY_CHARACTERISTIC)) {
                        AbstractMap.SimpleEntry<BluetoothGatt, byte[]> result = new AbstractMap.SimpleEntry<>(gatt, characteristic.getValue());
                        bleHandler.obtainMessage(MSG_IDENTITY_DATA_READ, result).sendToTarget();
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorWrite(gatt, descriptor, status);
                    // Completion of a CCCD write queued by subscribeToCharacteristic moves the
                    // write chain forward.
                    runNextTaskInQueue();
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                    // Completion of a chunk write moves the chain forward, whatever the status.
                    runNextTaskInQueue();
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);
                    // Records the granted MTU, which getMTUForDevice later uses to size message
                    // chunks for this peer.
                    negotiatedMTU.put(gatt.getDevice().getAddress(), mtu);
                    bleHandler.obtainMessage(MSG_DISCOVER_SERVICES, gatt).sendToTarget();
                }
            };

    /**
     * onConnected fires once the link is up, before MTU negotiation. onIdentityReceived fires
     * after a complete identity payload has been decompressed.
     */
    public interface ConnectionsCallback {
        void onConnected(BluetoothGatt gatt);
        void onDisconnected(BluetoothDevice device);
        void onIdentityReceived(BluetoothGatt g, byte[] data);
    }

    public interface MessageReceivedCallback {
        void onReceive(UUID from, String message);
    }

    private ConnectionsCallback mConnectionsCallback;
    private MessageReceivedCallback mMessageReceivedCallback;

    public void setMessageReceiverCallback(MessageReceivedCallback mr) {
        mMessageReceivedCallback = mr;
    }
    public void setConnectionsCallback(ConnectionsCallback mrc) {
        mConnectionsCallback = mrc;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(final String address) {
        // Set first so isReadyForNewConnections reports busy during the call. Every return path
        // clears it.
        connecting = true;
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            connecting = false;
            return false;
        }

        // An address already in connections counts as success, and no second gatt is opened.
        if (connections.containsKey(address)) {
            connecting = false;
            return true;
        }

        // Previously connected device.  Try to reconnect.
        if (connections.get(address) != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            connecting = false;
            return connections.get(address).connect();
        }

        // If connectGatt returns null, nothing is stored, but the method still returns true.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            connecting = false;
            return false;
        }

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        BluetoothGatt mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        if (mBluetoothGatt != null) {
            connections.put(address, mBluetoothGatt);
        }
        Log.d(TAG, "Trying to create a new connection.");

        connecting = false;
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        // Asks every known connection to disconnect. The entries are removed and the gatts closed
        // later, in onConnectionStateChange.
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        if (connections != null && !connections.isEmpty()) {
            for (Map.Entry<String, BluetoothGatt> gattPair : connections.entrySet()) {
                try {
                    gattPair.getValue().disconnect();
                } catch (Exception e) {
                    Log.d(TAG, "Tried disconnecting from an already disconnected device");
                }
            }
        }
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        // Does not close gatts directly. That happens in the disconnect callback.
        disconnect();
    }

    /**
     * Sets notifications locally, then writes the CCCD descriptor on the executor.
     * onDescriptorWrite resumes the queue. When the descriptor is missing, no write takes place.
     */
    private void subscribeToCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Boolean shouldBeEnabled) {
        gatt.setCharacteristicNotification(characteristic, shouldBeEnabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString(StandardGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(shouldBeEnabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mWriteExecutor.schedule(() -> {
                gatt.writeDescriptor(descriptor);
            }, 1, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Compressed once when the registrar is set. The chunk size is requestMTU minus 10, so 502
     * bytes with the 512 default.
     */
    private void setIdentity(byte[] data) {
        byte[] compressedData = Compressor.compress(data);
        mLocalIdentityChunks = TitanUtils.splitArray(compressedData, requestMTU - 10);
    }

    /**
     * Queues a subscription to the identity output characteristic, then starts the chain. If the
     * main service or that characteristic is missing, it only starts whatever is already queued.
     */
    private void readCharacteristics(BluetoothGatt gatt) {
        if (gatt.getServices() == null) {
            return;
        }
        BluetoothGattService mainService = gatt.getService(MeshBLEService.MAIN_SERVICE_UUID);
        if (mainService != null) {
            BluetoothGattCharacteristic outputIdentity = mainService.getCharacteristic(MeshBLEService.OUTPUT_IDENTITY_CHARACTERISTIC);
            if (outputIdentity != null) {
                runnableQueue.add(() -> subscribeToCharacteristic(gatt, outputIdentity, true));
            }
        }
        runNextTaskInQueue();
    }

    /**
     * Falls back to 30 when onMtuChanged has not reported for this address, which gives 20-byte
     * chunks after the 10-byte margin used by callers.
     */
    private int getMTUForDevice(String endpointId) {
        if (negotiatedMTU.containsKey(endpointId)) {
            return negotiatedMTU.get(endpointId);
        } else {
            return 30;
        }
    }

    /**
     * Sends to each connected peer that has an identity mapping and whose registrar record lacks
     * this message id. Peers without the main service or the input characteristic are skipped.
     */
    public void pushMessage(MeshMessage message) {
        // Read before enqueuing. If the queue was empty, nothing would later poll the new tasks,
        // so the first one is scheduled at the end. Otherwise the running chain reaches them.
        boolean idle = runnableQueue.isEmpty();
        for (Map.Entry<String, BluetoothGatt> endpoint : connections.entrySet()) {
            if (!addressIdentityMapping.containsKey(endpoint.getKey())) {
                continue;
            }
            UUID idOfEndpoint = addressIdentityMapping.get(endpoint.getKey());

            // The registrar is looked up with the lowercased peer UUID string and the message id
            // string.
            if (!mPeerRegistrar.hasPeerReceived(idOfEndpoint.toString().toLowerCase(), message.id.toString())) {
                BluetoothGatt gatt = connections.get(endpoint.getKey());
                BluetoothGattService mainService = gatt.getService(MeshBLEService.MAIN_SERVICE_UUID);
                if (mainService == null) {
                    continue;
                }
                BluetoothGattCharacteristic inputCharacteristic = mainService.getCharacteristic(MeshBLEService.INPUT_CHARACTERISTIC);
                if (inputCharacteristic == null) {
                    continue;
                }

                // Chunk size follows the per-peer MTU. A peer that granted 512 gets 502-byte
                // chunks, and one with no recorded MTU gets 20-byte chunks.
                byte[][] splitData = TitanUtils.splitArray(message.data, getMTUForDevice(endpoint.getKey()) - 10);
                Log.d(TAG, "Pushing clientMessageId: " + message.id.toString() + " to " + gatt.getDevice().getAddress() + " with id: " + addressIdentityMapping.get(gatt.getDevice().getAddress()).toString());
                createWriteTask(gatt, inputCharacteristic, splitData, message.id);
            }
        }

        if (idle) {
            Runnable next = runnableQueue.poll();
            if (next != null) {
                mWriteExecutor.schedule(next, 10, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Ready only when no connect call is running and no GATT task is waiting in the queue.
     */
    public boolean isReadyForNewConnections() {
        return !connecting && runnableQueue.isEmpty();
    }

    /**
     * A rejected or throwing write still advances the chain before the exception propagates,
     * because no onCharacteristicWrite callback would follow it.
     */
    private void writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic inputCharacteristic, byte[] data) {
        inputCharacteristic.setValue(data);
        boolean accepted;
        try {
            accepted = gatt.writeCharacteristic(inputCharacteristic);
        } catch (Exception e) {
            runNextTaskInQueue();
            throw e;
        }
        if (!accepted) {
            runNextTaskInQueue();
            throw new IllegalStateException("Write not accepted by " + gatt.getDevice().getAddress());
        }
        Log.e(TAG, "Sending " + new String(data));
    }

    /**
     * Does nothing when the address has no identity mapping. Otherwise the registrar records the
     * message as received by that peer.
     */
    private void confirmDeviceReceivedData(String address, UUID messageID) {
        UUID idOfEndpoint = addressIdentityMapping.get(address);
        if (idOfEndpoint == null) {
            return;
        }

        mPeerRegistrar.confirmReceipt(messageID.toString(), idOfEndpoint.toString());
    }

    /**
     * Enqueues a leading empty write, one write per chunk, and a trailing empty write. Together
     * they match the framing that onDataReceived and onIdentityDataReceived apply to incoming
     * data. The shared failed flag lets the trailing task confirm receipt only when every chunk
     * write went through.
     */
    private void createWriteTask(BluetoothGatt gatt, BluetoothGattCharacteristic inputCharacteristic, byte[][] splitData, UUID messageID) {
        List<Runnable> runnables = new ArrayList<>();
        boolean[] failed = {false};
        // The leading empty write does not catch its exception. writeCharacteristic has already
        // advanced the chain when it throws.
        runnables.add(() -> {
            writeCharacteristic(gatt, inputCharacteristic, new byte[0]);
        });
        for (byte[] dataChunk : splitData) {
            runnables.add(() -> {
                try {
                    writeCharacteristic(gatt, inputCharacteristic, dataChunk);
                } catch (Exception e) {
                    failed[0] = true;
                    Log.e(TAG, "Failed to write to " + gatt.getDevice().getAddress());
                }
            });
        }
        runnables.add(() -> {
            try {
                writeCharacteristic(gatt, inputCharacteristic, new byte[0]);
                if (!failed[0]) {
                    confirmDeviceReceivedData(gatt.getDevice().getAddress(), messageID);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to write to " + gatt.getDevice().getAddress());
            }
        });

        // Tasks are only queued here. Callers decide whether to start the chain.
        runnableQueue.addAll(runnables);
    }

    private void addIdentifiedServer(UUID data, BluetoothGatt endpointId) {
        addressIdentityMapping.put(endpointId.getDevice().getAddress(), data);
    }

    /**
     * The entry stays in connections until the STATE_DISCONNECTED callback removes it.
     */
    public void dropConnection(String endpointId) {
        if (connections.containsKey(endpointId)) {
            connections.get(endpointId).disconnect();
        }
    }

    /**
     * Queues, in order: the framed identity write, an unsubscribe from the identity output, a
     * subscribe to the main output, and a task that records the peer UUID. The peer therefore
     * receives messages only after it is subscribed to the main output.
     */
    public void sendIdentity(UUID data, BluetoothGatt endpointId) {
        String endpointAddress = endpointId.getDevice().getAddress();
        BluetoothGattCharacteristic characteristic = getCharacteristic(endpointId, MeshBLEService.INPUT_IDENTITY_CHARACTERISTIC);

        if (characteristic == null) {
            Log.e(TAG, "Couldn't get characteristic from device " + endpointAddress);
            return;
        }

        // The local identity id serves as the message id. The mapping is added only by a later
        // task, so on a first exchange no receipt is recorded for this write.
        createWriteTask(endpointId, characteristic, mLocalIdentityChunks, UUID.fromString(mPeerRegistrar.localIdentity.id));

        // Unsubscribe from identity output channel
        BluetoothGattCharacteristic outputCharacteristic = getCharacteristic(endpointId, MeshBLEService.OUTPUT_IDENTITY_CHARACTERISTIC);
        if (outputCharacteristic != null) {
            runnableQueue.add(() -> subscribeToCharacteristic(endpointId, outputCharacteristic, false));
        }

        // Subscribe to main characteristic
        BluetoothGattCharacteristic mainCharacteristic = getCharacteristic(endpointId, MeshBLEService.OUTPUT_CHARACTERISTIC);
        if (mainCharacteristic != null) {
            runnableQueue.add(() -> subscribeToCharacteristic(endpointId, mainCharacteristic, true));
            // This task performs no GATT write and so gets no completion callback. It calls
            // runNextTaskInQueue itself to keep the chain going.
            runnableQueue.add(() -> {
                addIdentifiedServer(data, endpointId);
                runNextTaskInQueue();
            });
        }

        // Starts the chain after a 10 ms delay, whether or not tasks were already queued.
        Runnable next = runnableQueue.poll();
        if (next != null) {
            mWriteExecutor.schedule(next, 10, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Returns null when the main mesh service or the requested characteristic is absent on this
     * gatt.
     */
    private BluetoothGattCharacteristic getCharacteristic(BluetoothGatt endpointId, UUID characteristicId) {
        BluetoothGattService mainService = endpointId.getService(MeshBLEService.MAIN_SERVICE_UUID);
        if (mainService == null) {
            return null;
        }
        return mainService.getCharacteristic(characteristicId);
    }
}
