// Stand-in for Play services' GeofencingClient: keeps the registered geofences (one registry per
// process) and sends their PendingIntent when told that a transition happened.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final Map<String, PendingIntent> REGISTERED = new LinkedHashMap<>();

    GeofencingClient(Context context) {
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (REGISTERED) {
            for (Geofence geofence : request.getGeofences()) {
                REGISTERED.put(geofence.getRequestId(), pendingIntent);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (REGISTERED) {
            for (String id : requestIds) {
                REGISTERED.remove(id);
            }
        }
        return Tasks.forResult(null);
    }

    /** Stand-in only: the request ids now registered. */
    public static List<String> getRegisteredRequestIds() {
        synchronized (REGISTERED) {
            return new ArrayList<>(REGISTERED.keySet());
        }
    }

    /**
     * Stand-in only: the device crossed a registered geofence. Sends its PendingIntent with the
     * extras that GeofencingEvent.fromIntent reads. Returns false if the id is not registered.
     */
    public static boolean reportTransition(Context context, String requestId, int transition) {
        PendingIntent pendingIntent;
        synchronized (REGISTERED) {
            pendingIntent = REGISTERED.get(requestId);
        }
        if (pendingIntent == null) {
            return false;
        }
        Intent fill = new Intent();
        fill.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        fill.putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[]{requestId});
        try {
            pendingIntent.send(context, 0, fill);
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }
}
