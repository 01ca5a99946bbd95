// Stand-in for Play services' Nearby ConnectionsClient. There is no radio: the clients of one
// process find each other when one advertises and another discovers the same service id, and
// connect and pass payloads between themselves. Callbacks are posted to the main thread.
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionsClient {
    private static final List<ConnectionsClient> ALL = new ArrayList<>();
    private static int nextId = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String endpointId;
    private String advertisingName;
    private String advertisingServiceId;
    private ConnectionLifecycleCallback advertisingCallback;
    private String discoveryServiceId;
    private EndpointDiscoveryCallback discoveryCallback;
    private final Map<String, ConnectionLifecycleCallback> lifecycle = new HashMap<>();
    private final Map<String, PayloadCallback> accepted = new HashMap<>();
    private final List<String> connected = new ArrayList<>();

    private ConnectionsClient(String endpointId) {
        this.endpointId = endpointId;
    }

    /** Made by Nearby.getConnectionsClient. */
    public static synchronized ConnectionsClient create() {
        ConnectionsClient client = new ConnectionsClient(String.format("E%03d", nextId++));
        ALL.add(client);
        return client;
    }

    private static synchronized ConnectionsClient find(String endpointId) {
        for (ConnectionsClient client : ALL) {
            if (client.endpointId.equals(endpointId)) {
                return client;
            }
        }
        return null;
    }

    private static synchronized List<ConnectionsClient> others(ConnectionsClient self) {
        List<ConnectionsClient> list = new ArrayList<>(ALL);
        list.remove(self);
        return list;
    }

    /**
     * The options are ignored, so every strategy behaves the same here, whereas Play services use
     * the strategy to limit how endpoints may connect.
     */
    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        if (advertisingServiceId != null) {
            // Failures here and below come as an IllegalStateException with the code in its
            // message, while Play services fail the task with an ApiException that carries the
            // status code.
            return Tasks.forException(new IllegalStateException(ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING + ": STATUS_ALREADY_ADVERTISING"));
        }
        advertisingName = name;
        advertisingServiceId = serviceId;
        advertisingCallback = callback;
        for (ConnectionsClient other : others(this)) {
            if (serviceId.equals(other.discoveryServiceId)) {
                EndpointDiscoveryCallback found = other.discoveryCallback;
                handler.post(() -> found.onEndpointFound(endpointId, new DiscoveredEndpointInfo(serviceId, name)));
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        if (discoveryServiceId != null) {
            return Tasks.forException(new IllegalStateException(ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING + ": STATUS_ALREADY_DISCOVERING"));
        }
        discoveryServiceId = serviceId;
        discoveryCallback = callback;
        for (ConnectionsClient other : others(this)) {
            if (serviceId.equals(other.advertisingServiceId)) {
                String otherId = other.endpointId;
                String otherName = other.advertisingName;
                handler.post(() -> callback.onEndpointFound(otherId, new DiscoveredEndpointInfo(serviceId, otherName)));
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        ConnectionsClient target = find(endpointId);
        if (target == null || target == this || target.advertisingCallback == null) {
            return Tasks.forException(new IllegalStateException(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN + ": STATUS_ENDPOINT_UNKNOWN"));
        }
        if (connected.contains(endpointId)) {
            return Tasks.forException(new IllegalStateException(ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT + ": STATUS_ALREADY_CONNECTED_TO_ENDPOINT"));
        }
        lifecycle.put(endpointId, callback);
        target.lifecycle.put(this.endpointId, target.advertisingCallback);
        String targetName = target.advertisingName;
        handler.post(() -> {
            callback.onConnectionInitiated(endpointId, new ConnectionInfo(targetName, false));
            target.advertisingCallback.onConnectionInitiated(this.endpointId, new ConnectionInfo(name, true));
        });
        return Tasks.forResult(null);
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback payloadCallback) {
        ConnectionsClient peer = find(endpointId);
        if (peer == null || !lifecycle.containsKey(endpointId)) {
            return Tasks.forException(new IllegalStateException(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN + ": STATUS_ENDPOINT_UNKNOWN"));
        }
        accepted.put(endpointId, payloadCallback);
        if (peer.accepted.containsKey(this.endpointId)) {
            connected.add(endpointId);
            peer.connected.add(this.endpointId);
            ConnectionLifecycleCallback mine = lifecycle.get(endpointId);
            ConnectionLifecycleCallback theirs = peer.lifecycle.get(this.endpointId);
            ConnectionResolution ok = new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_OK));
            handler.post(() -> {
                mine.onConnectionResult(endpointId, ok);
                theirs.onConnectionResult(this.endpointId, ok);
            });
        }
        return Tasks.forResult(null);
    }

    public Task<Void> sendPayload(String endpointId, Payload payload) {
        ConnectionsClient peer = find(endpointId);
        if (peer == null || !connected.contains(endpointId)) {
            return Tasks.forException(new IllegalStateException(ConnectionsStatusCodes.STATUS_NOT_CONNECTED_TO_ENDPOINT + ": STATUS_NOT_CONNECTED_TO_ENDPOINT"));
        }
        PayloadCallback receiver = peer.accepted.get(this.endpointId);
        PayloadCallback sender = accepted.get(endpointId);
        long size = payload.asBytes() == null ? 0 : payload.asBytes().length;
        handler.post(() -> {
            receiver.onPayloadReceived(this.endpointId, payload);
            receiver.onPayloadTransferUpdate(this.endpointId, new PayloadTransferUpdate(payload.getId(), PayloadTransferUpdate.Status.SUCCESS, size, size));
            sender.onPayloadTransferUpdate(endpointId, new PayloadTransferUpdate(payload.getId(), PayloadTransferUpdate.Status.SUCCESS, size, size));
        });
        return Tasks.forResult(null);
    }
}
