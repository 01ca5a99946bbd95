/*
 * Keeps peer payloads from the mesh, keyed by clientId, each with an expiry time, and drops them
 * once they expire. addMessage stores a payload the first time its id appears, records its expiry
 * and makes sure the shared timer runs. A repeated id only replaces the payload and keeps the
 * first expiry. The timer task takes the same lock as the synchronized methods: every ten seconds
 * it removes expired ids from all three collections, and it stops the timer once none are left.
 */
package swipe.android.titanHst.data;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import swipe.android.titanHst.model.peers.TitanPeerPayload;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

public class MeshMessagesStore implements Serializable {
    public interface MeshMessagesStoreListener {
        void peerPayloadReady(Date expiresAt);
    }

    /**
     * Period in milliseconds for the expiry check.
     */
    private static final int PERIOD = 10000; // Check for expired payloads every ten seconds

    /**
     * The three collections are kept in step by clientId: each is added to on first arrival, and
     * each loses the id when it expires.
     */
    private Set<String> payloadIds = new HashSet<>();
    private Map<String, TitanPeerPayload> peerPayloads = new HashMap<>();
    private Map<String, Date> payloadExpirationTimes = new HashMap<>();

    private TitanUser user;
    private MeshMessagesStoreListener listener;

    private Timer timer;

    public MeshMessagesStore(TitanUser user) {
        this.user = user;
    }

    public synchronized void addMessage(TitanPeerPayload peerPayload, MeshMessagesStoreListener listener) {
        Log.d("MeshMessagesStore", "Received message: " + peerPayload.clientId + "\t" + peerPayload.content);
        Date newPeerPayloadExpiration = null;

        // Only a new id gets an expiry, so an update can't extend a payload's life.
        if (!payloadIds.contains(peerPayload.clientId)) {
            payloadIds.add(peerPayload.clientId);
            peerPayloads.put(peerPayload.clientId, peerPayload);
            long longExpiration = Long.parseLong(String.valueOf(peerPayload.expiration));
            // The expiration value is read as seconds, so it is multiplied by 1000 for Date's
            // milliseconds.
            payloadExpirationTimes.put(peerPayload.clientId, new Date(longExpiration * 1000));
            checkTimer();
        } else {
            // Already have this payload, but update it in case its newer
            peerPayloads.put(peerPayload.clientId, peerPayload);
            // Only a repeated id passes an expiry to the listener; a new payload passes null.
            newPeerPayloadExpiration = payloadExpirationTimes.get(peerPayload.clientId);
        }

        // This uses the listener argument, not the field of the same name.
        if (listener != null) {
            listener.peerPayloadReady(newPeerPayloadExpiration);
        }
    }

    /**
     * Returns a new list taken under the lock, in hash-map order, so later changes don't alter it.
     */
    public synchronized List<TitanPeerPayload> getPayloads() {
        List<TitanPeerPayload> payloads = new ArrayList<>();
        Set<String> payloadIds = peerPayloads.keySet();
        Iterator<String> iterator = payloadIds.iterator();
        String payloadId;

        while(iterator.hasNext()) {
            payloadId = iterator.next();
            payloads.add(peerPayloads.get(payloadId));
        }

        return payloads;
    }

    private void checkTimer() {
        // Only one timer runs at a time; endTimer nulls the field, so a later new payload starts a
        // fresh timer.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (MeshMessagesStore.this) {
                        Set<String> payloadIds = payloadExpirationTimes.keySet();
                        Iterator<String> payloadIdIterator = payloadIds.iterator();
                        String payloadId;

                        while (payloadIdIterator.hasNext()) {
                            payloadId = payloadIdIterator.next();
                            Date expiresAt = payloadExpirationTimes.get(payloadId);

                            if (TitanUtils.getDateAt(0).after(expiresAt)) {
                                // Removing through the key-set iterator also removes the map
                                // entry, and it avoids the ConcurrentModificationException that
                                // removing straight from the map would raise.
                                payloadIdIterator.remove();
                                MeshMessagesStore.this.payloadIds.remove(payloadId);
                                MeshMessagesStore.this.peerPayloads.remove(payloadId);
                            }
                        }

                        // The timer stops once no payload is left.
                        if (MeshMessagesStore.this.payloadIds.size() == 0) {
                            endTimer();
                        }
                    }
                }
            }, 0, PERIOD);
        }
    }

    private void endTimer() {
        if (timer == null) {
            return;
        }

        timer.cancel();
        timer = null;
    }
}
