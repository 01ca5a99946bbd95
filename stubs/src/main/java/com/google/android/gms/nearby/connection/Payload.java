// Stand-in for Play services' Nearby Payload: a bytes payload.
package com.google.android.gms.nearby.connection;

import java.util.concurrent.atomic.AtomicLong;

public class Payload {
    public static final int BYTES = 1;

    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final long id;
    private final byte[] bytes;

    private Payload(byte[] bytes) {
        this.id = NEXT_ID.getAndIncrement();
        this.bytes = bytes;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(bytes);
    }

    public long getId() {
        return id;
    }

    public byte[] asBytes() {
        return bytes;
    }
}
