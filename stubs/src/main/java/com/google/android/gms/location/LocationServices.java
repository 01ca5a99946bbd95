// Stand-in for Play services' LocationServices. The fused location provider has no GPS: its
// location is the one a test (or the app's start-up) sets with setLastLocation; each new one is
// passed, on the main thread, to the listeners and PendingIntents asking for updates.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final List<LocationListener> LISTENERS = new ArrayList<>();
    private static final Map<PendingIntent, Context> INTENTS = new LinkedHashMap<>();
    private static Location lastLocation;

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            checkConnected(client);
            synchronized (LocationServices.class) {
                return lastLocation == null ? null : new Location(lastLocation);
            }
        }

        // The LocationRequest is ignored here: updates come only from setLastLocation, not at the
        // interval or priority that Play services would honour.
        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            checkConnected(client);
            Location now;
            synchronized (LocationServices.class) {
                if (!LISTENERS.contains(listener)) {
                    LISTENERS.add(listener);
                }
                now = lastLocation;
            }
            if (now != null) {
                Location fix = new Location(now);
                // Posted to the main looper whatever thread asked, whereas Play services calls a
                // listener on the requesting thread's looper.
                HANDLER.post(() -> {
                    if (isListening(listener)) {
                        listener.onLocationChanged(fix);
                    }
                });
            }
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
            checkConnected(client);
            Location now;
            synchronized (LocationServices.class) {
                INTENTS.put(callbackIntent, client.getContext().getApplicationContext());
                now = lastLocation;
            }
            if (now != null) {
                send(callbackIntent, client.getContext().getApplicationContext(), new Location(now));
            }
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            synchronized (LocationServices.class) {
                LISTENERS.remove(listener);
            }
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            synchronized (LocationServices.class) {
                INTENTS.remove(callbackIntent);
            }
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }
    };

    private LocationServices() {
    }

    private static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    private static synchronized boolean isListening(LocationListener listener) {
        return LISTENERS.contains(listener);
    }

    private static void send(PendingIntent intent, Context context, Location location) {
        HANDLER.post(() -> {
            synchronized (LocationServices.class) {
                if (!INTENTS.containsKey(intent)) {
                    return;
                }
            }
            Intent fill = new Intent();
            fill.putExtra(LocationResult.EXTRA_LOCATION_RESULT, LocationResult.create(Collections.singletonList(location)));
            try {
                intent.send(context, 0, fill);
            } catch (PendingIntent.CanceledException e) {
                synchronized (LocationServices.class) {
                    INTENTS.remove(intent);
                }
            }
        });
    }

    /** Stand-in only: the device is now here; requesters of updates are told. */
    public static void setLastLocation(Location location) {
        List<LocationListener> listeners;
        Map<PendingIntent, Context> intents;
        synchronized (LocationServices.class) {
            lastLocation = location == null ? null : new Location(location);
            listeners = new ArrayList<>(LISTENERS);
            intents = new LinkedHashMap<>(INTENTS);
        }
        if (location == null) {
            return;
        }
        for (LocationListener listener : listeners) {
            Location fix = new Location(location);
            HANDLER.post(() -> {
                if (isListening(listener)) {
                    listener.onLocationChanged(fix);
                }
            });
        }
        for (Map.Entry<PendingIntent, Context> e : intents.entrySet()) {
            send(e.getKey(), e.getValue(), new Location(location));
        }
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
