/*
 * Joins a local peer-to-peer cluster over Google Nearby Connections and relays byte payloads among
 * the connected endpoints. It advertises and discovers under one service id. When an endpoint is
 * discovered, its id goes into endpointIds and a connection is requested. One shared lifecycle
 * callback accepts connections, records successful ones in connections and sends each new peer the
 * local identity packet. Incoming bytes are first tried as a mesh packet, which is decrypted and
 * handed to the handler; if that throws, the same bytes go to the peer registrar as an identity
 * registration. recognizedMessages holds the client message ids already sent or delivered, so a
 * repeat is not handed on again.
 */
package swipe.android.titanHst.utils.meshNetwork;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;
import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

import swipe.android.titanHst.data.TitanBluetoothPeerRegistrar;
import swipe.android.titanHst.model.peers.TitanPeerIdentity;
import swipe.android.titanHst.model.peers.TitanPeerPacket;
import swipe.android.titanHst.model.peers.TitanPeerPayload;
import swipe.android.titanHst.model.user.TitanUser;

public class MeshNearby implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
    private static final String TAG = "MeshNearby";
    /**
     * Supplies the Context for every Nearby client call and receives decrypted payloads. The
     * constructor and the send methods call it without a null check, so it must be non-null.
     */
    private MeshNearbyHandler handler;
    private TitanUser user;
    /**
     * Tracks peer identities, delivery receipts and packet decryption. The identity paths skip
     * their work when it is null, but sendPacket and receivedMeshPacket call it directly and so
     * require it.
     */
    private TitanBluetoothPeerRegistrar peerRegistrar;

    /**
     * Advertising and discovery both use this id, so only devices using the same string find each
     * other.
     */
    public static final String SERVICE_ID = "TITANHST-Mesh-28405-69483";
    /**
     * P2P_CLUSTER allows many-to-many connections, and the same strategy is given to both the
     * advertising options and the discovery options.
     */
    public static final Strategy STRATEGY = Strategy.P2P_CLUSTER;

    /**
     * Endpoint ids whose connection reported STATUS_OK and has not since been rejected, errored or
     * disconnected. sendPacket fans out to these.
     */
    private Set<String> connections = new HashSet<>();
    /**
     * Currently discovered endpoint ids. They are used to ignore repeated onEndpointFound calls
     * and to decide whether to reconnect after a disconnect.
     */
    private Set<String> endpointIds = new HashSet<>();
    /**
     * Client message ids that this device has already sent or already delivered to the handler.
     */
    private Set<String> recognizedMessages = new HashSet<>();



    /**
     * Owner of the mesh: it provides the Context for Nearby calls and receives each newly seen
     * decrypted payload.
     */
    public interface MeshNearbyHandler {
        void receivedMeshPayload(TitanPeerPayload meshPayload);
        Context getContext();
    }


    /**
     * Starts discovery and then advertising at once, so the handler must already return a usable
     * Context and user.id must be set. The clears act on newly created sets and leave them empty.
     */
    public MeshNearby(MeshNearbyHandler handler, TitanUser user, TitanBluetoothPeerRegistrar peerRegistrar) {
        Log.i(TAG, "Initialize MeshNearby");
        this.handler = handler;
        this.user = user;
        this.peerRegistrar = peerRegistrar;
        this.connections.clear();
        this.endpointIds.clear();
        this.recognizedMessages.clear();

        startDiscovery();
        startAdvertising();
    }

    /**
     * Sends the identity text as raw bytes to one endpoint. getBytes here and new String on
     * receipt both use the platform default charset. The registrar is told that the peer got this
     * device's identity only when the send task succeeds, so a failed send leaves it unconfirmed.
     */
    public void sendIdentity(String identityPacket, String endpointId) {
        Payload bytesPayload = Payload.fromBytes(identityPacket.getBytes());
        Log.i(TAG, "Send identity: " + endpointId + "\t" + identityPacket);

        Task<Void> sendTask = Nearby.getConnectionsClient(handler.getContext()).sendPayload(endpointId, bytesPayload);
        sendTask.addOnCompleteListener((task) -> {
            if (peerRegistrar != null && task.isSuccessful()) {
                Log.i("Main", "Confirmed Received Identity: " + endpointId);
                peerRegistrar.confirmPeerReceivedIdentity(endpointId);
            }
        });
    }
    /**
     * Sends the same encrypted bytes to each connected endpoint that the registrar says has not
     * yet received clientId. For example, with connections {A, B} and B already recorded for this
     * id, only A is sent the bytes. The send tasks are not observed; receipts come from
     * confirmReceipt in receivedMeshPacket.
     */
    public void sendPacket(byte[] encryptedPacket, String clientId) {
        Payload bytesPayload = Payload.fromBytes(encryptedPacket);

        for (String destinationId : connections) {
            if (!peerRegistrar.hasPeerReceived(clientId, destinationId)) {
                Nearby.getConnectionsClient(handler.getContext()).sendPayload(destinationId, bytesPayload);
            }
        }

        // Recorded after sending, so if the message comes back through another peer,
        // receivedMeshPacket drops it before the handler.
        recognizedMessages.add(clientId);
    }

    /**
     * Advertises with user.id as the endpoint name and with the same lifecycle callback that
     * outgoing requests use, so connections started from either side go through one accept path. A
     * failure is only logged and not retried here.
     */
    private void startAdvertising() {
        Log.i(TAG, "Prepare Advertiser");
        Nearby.getConnectionsClient(handler.getContext())
                .startAdvertising(
                        user.id,
                        SERVICE_ID,
                        mEndpointAdvertiserCallback,
                        new AdvertisingOptions.Builder().setStrategy(STRATEGY).build())
                .addOnSuccessListener(
                        result -> Log.i(TAG, "Advertising: onSuccess as: " + SERVICE_ID + " " + user.id))
                .addOnFailureListener(
                        e -> {
                            Log.i(TAG, "Advertising: onFailure");
                        });
    }

    /**
     * Found and lost endpoints are reported to mEndpointDiscoveryCallback; a failure to start is
     * only logged.
     */
    private void startDiscovery() {
        Log.i(TAG, "Prepare Discoverer");
        Nearby.getConnectionsClient(handler.getContext())
                .startDiscovery(
                        SERVICE_ID,
                        mEndpointDiscoveryCallback,
                        new DiscoveryOptions.Builder().setStrategy(STRATEGY).build())
                .addOnSuccessListener(
                        result -> {
                            Log.i(TAG, "Discovery: onSuccess as: " + SERVICE_ID + " " + user.id);
                        })
                .addOnFailureListener(
                        e -> {
                            Log.i(TAG, "Discovery: onFailure");
                        });
    }


    /**
     * Requests one connection per newly discovered endpoint id, and a repeated onEndpointFound for
     * a known id returns early. onEndpointLost forgets the id, so a later rediscovery requests a
     * connection again.
     */
    private final EndpointDiscoveryCallback mEndpointDiscoveryCallback =
            new EndpointDiscoveryCallback() {
                @Override
                public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                    Log.i(TAG, endpointId + " onEndpointFound");
                    if (endpointIds.contains(endpointId)) {
                        Log.i(TAG, " ----- Already know: " + endpointId);
                        return;
                    }
                    endpointIds.add(endpointId);

                    requestConnection(endpointId);
                }

                @Override
                public void onEndpointLost(String endpointId) {
                    Log.i(TAG, endpointId + " onEndpointLost");
                    // Removing the id also stops onDisconnected from requesting a new connection
                    // to this endpoint.
                    endpointIds.remove(endpointId);
                }
            };

    /**
     * Asks Nearby to connect to the endpoint with user.id as the local name. The outcome arrives
     * asynchronously through mEndpointAdvertiserCallback; the task listeners here only log.
     */
    private void requestConnection(String endpointId) {

        Log.i(TAG, "Requesting connection to: " + endpointId);
        Task<Void> requestConnectionTask = Nearby.getConnectionsClient(handler.getContext())
                .requestConnection(user.id, endpointId, mEndpointAdvertiserCallback)
                .addOnSuccessListener(result -> Log.i(TAG, "onEndpointFound: onSuccess as: " + endpointId + " " + user.id))
                .addOnFailureListener(e -> Log.i(TAG, "onEndpointFound: onFailure as: " + endpointId + " " + user.id + " error: " + e.getMessage()));

        requestConnectionTask.addOnCanceledListener(() -> {
            Log.i(TAG, "requestConnectionTask CANCELLED!");
        });
        requestConnectionTask.addOnCompleteListener((task) -> {
            Log.i(TAG, "requestConnectionTask COMPLETE!");
        });

        Handler delayRequest = new Handler(Looper.getMainLooper());
        Runnable endCall = () -> {

        };
        delayRequest.postDelayed(endCall,400);
    }

    /** Callbacks for connections to other devices. */
    private final ConnectionLifecycleCallback mEndpointAdvertiserCallback =
            new ConnectionLifecycleCallback() {
                // Accepts each initiated connection whose id is not already in connections,
                // whether this side requested it or was found while advertising. Both sides must
                // accept before onConnectionResult reports STATUS_OK, and payloads then arrive at
                // mPayloadCallback.
                @Override
                public void onConnectionInitiated(String endpointId, ConnectionInfo info) {
                    Log.i(TAG, endpointId + " onConnectionInitiated");

                    if (!connections.contains(endpointId)) {
                        // Automatically accept the connection on both sides.
                        Nearby.getConnectionsClient(handler.getContext()).acceptConnection(endpointId, mPayloadCallback);
                    }
                }

                @Override
                public void onConnectionResult(String endpointId, ConnectionResolution result) {
                    Log.i(TAG, endpointId + " onConnectionResult");
                    // Only STATUS_OK adds the id and triggers the identity send. Rejection and
                    // error remove the id, and any other code leaves the state unchanged.
                    switch (result.getStatus().getStatusCode()) {
                        case ConnectionsStatusCodes.STATUS_OK:
                            // We're connected! Can now start sending and receiving data.
                            Log.i(TAG, endpointId + " onConnectionResult - STATUS_OK");
                            addConnection(endpointId);
                            break;
                        case ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED:
                            // The connection was rejected by one or both sides.
                            Log.i(TAG, endpointId + " onConnectionResult - STATUS_CONNECTION_REJECTED");
                            connections.remove(endpointId);
                            break;
                        case ConnectionsStatusCodes.STATUS_ERROR:
                            // The connection broke before it was able to be accepted.
                            Log.i(TAG, endpointId + " onConnectionResult - STATUS_ERROR");
                            connections.remove(endpointId);
                            break;
                        default:
                            // Unknown status code
                    }
                }

                // Drops the endpoint from connections. If the endpoint is still discovered and has
                // not been lost, a new connection is requested, so a broken link to a visible peer
                // is retried.
                @Override
                public void onDisconnected(String endpointId) {
                    Log.i(TAG, endpointId + " onDisconnected");
                    connections.remove(endpointId);

                    if (endpointIds.contains(endpointId)) {
                        requestConnection(endpointId);
                    }
                }
            };

    /**
     * Starts advertising again with the same settings the constructor uses.
     */
    @Override
    public void onConnected(Bundle bundle) {

        startAdvertising();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Any exception from receivedMeshPacket sends the same bytes to registerNearbyPeer instead. A
     * non-null result counts as a registered peer and null counts as a failure. Exceptions from
     * registration are printed and swallowed. Payloads that are not bytes have a null asBytes and
     * are only logged.
     */
    private final PayloadCallback mPayloadCallback =
            new PayloadCallback() {
                @Override
                public void onPayloadReceived(String endpointId, Payload payload) {
                    if (payload != null && payload.asBytes() != null) {
                        String payloadAsString = new String(payload.asBytes());
                        Log.i(TAG, endpointId + "\t"+ payload.getId() + " onPayloadReceived: " + payloadAsString);


                        try {
                            receivedMeshPacket(payload.asBytes(), endpointId);
                        } catch (Exception e) {
                            try {
                                if (peerRegistrar != null && peerRegistrar.registerNearbyPeer(endpointId, payload.asBytes()) != null) {
                                    Log.i("Main", "Successfully registered peer: " + endpointId + "\n\n" + new String(payload.asBytes()) + "\n\n");
                                } else {
                                    Log.i("Main", "Failed to register peer: " + endpointId + "\n\n" + new String(payload.asBytes()) + "\n\n");
                                }
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                        }
                    } else {
                        Log.i(TAG, endpointId + " onPayloadReceived");
                    }

                }

                // Only logs the transfer progress; delivery state is not tracked from these
                // updates.
                @Override
                public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
                    switch (update.getStatus()) {
                        case PayloadTransferUpdate.Status.IN_PROGRESS:
                            Log.i(TAG, endpointId + "\t"+ update.getPayloadId() + " onPayloadTransferUpdate IN_PROGRESS Length(B): " + update.getBytesTransferred() + " Total: " + update.getTotalBytes());
                            break;
                        case PayloadTransferUpdate.Status.FAILURE:
                            Log.i(TAG, endpointId + "\t"+ update.getPayloadId() + " onPayloadTransferUpdate FAILURE Length(B): " + update.getBytesTransferred() + " Total: " + update.getTotalBytes());
                            break;
                        case PayloadTransferUpdate.Status.SUCCESS:
                            Log.i(TAG, endpointId + "\t"+ update.getPayloadId() + " onPayloadTransferUpdate SUCCESS Length(B): " + update.getBytesTransferred() + " Total: " + update.getTotalBytes());
                            break;
                    }
                }
            };

    /**
     * Marks the endpoint as connected. When a registrar exists, it also sends the endpoint the
     * local identity packet right away, so that the peer can register this device.
     */
    private void addConnection(String endpointId) {
        connections.add(endpointId);
        if (peerRegistrar != null) {
            byte[] identityBytes = peerRegistrar.localIdentity.buildPacket();
            sendIdentity(new String(identityBytes), endpointId);
        }
    }

    /**
     * Looks up the sender's identity, parses the bytes into a packet and decrypts it with that
     * identity. A payload with a clientId is recorded as held by fromId, so a later sendPacket for
     * that id skips fromId. For example, message m from A gives confirmReceipt(m, A) and is
     * delivered once; the same m arriving later from B is only recorded for B and then dropped.
     */
    private void receivedMeshPacket(byte[] packet, String fromId) {
        Log.i(TAG, "Received Nearby MeshPayload: " + new String(packet));

        TitanPeerIdentity identity = peerRegistrar.nearbyIdentity(fromId);
        TitanPeerPacket peerPacket = peerRegistrar.receivedNearbyPacket(packet);

        TitanPeerPayload payload = peerRegistrar.decryptPacketIntoPayload(peerPacket, identity);

        if (peerPacket == null) return;


        if (payload.clientId != null) {
            peerRegistrar.confirmReceipt(payload.clientId, fromId);
            Log.i(TAG,"\tDecrypted to payload: " + payload.clientId);
        }

        Log.i(TAG,"Received clientMessageId: " + payload.clientId + " from  id: " + fromId);


        //    Do not allow recursion if message already received.
        if (recognizedMessages.contains(payload.clientId)) return;
        // Added before delivery, so any later copy returns at the check above.
        recognizedMessages.add(payload.clientId);

        if (handler != null) handler.receivedMeshPayload(payload);
    }
}
