// Stand-in for Play services' Nearby ConnectionInfo.
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {
    private final String endpointName;
    private final boolean incoming;

    ConnectionInfo(String endpointName, boolean incoming) {
        this.endpointName = endpointName;
        this.incoming = incoming;
    }
}
