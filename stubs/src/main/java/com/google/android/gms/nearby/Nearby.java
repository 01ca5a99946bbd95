// Stand-in for Play services' Nearby: one ConnectionsClient stand-in per context.
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

import java.util.Map;
import java.util.WeakHashMap;

public final class Nearby {
    private static final Map<Context, ConnectionsClient> CLIENTS = new WeakHashMap<>();

    private Nearby() {
    }

    public static synchronized ConnectionsClient getConnectionsClient(Context context) {
        ConnectionsClient client = CLIENTS.get(context);
        if (client == null) {
            client = ConnectionsClient.create();
            CLIENTS.put(context, client);
        }
        return client;
    }
}
