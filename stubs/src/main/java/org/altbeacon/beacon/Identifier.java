// Stand-in for AltBeacon's Identifier: one identifier of a beacon, held as bytes.
package org.altbeacon.beacon;

import java.io.Serializable;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

public class Identifier implements Comparable<Identifier>, Serializable {
    private static final Pattern HEX = Pattern.compile("^0x[0-9A-Fa-f]*$");
    private static final Pattern DECIMAL = Pattern.compile("^0|[1-9][0-9]*$");
    private static final Pattern UUID_DASHED = Pattern.compile("^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}$");
    private static final Pattern UUID_PLAIN = Pattern.compile("^[0-9A-Fa-f]{32}$");

    private final byte[] value;

    protected Identifier(byte[] value) {
        if (value == null) {
            throw new NullPointerException("Identifiers cannot be constructed from null pointers but \"value\" is null.");
        }
        this.value = value;
    }

    public static Identifier parse(String stringValue) {
        if (stringValue == null) {
            throw new NullPointerException("Identifiers cannot be constructed from null pointers but \"stringValue\" is null.");
        }
        if (HEX.matcher(stringValue).matches()) {
            return fromHex(stringValue.substring(2));
        }
        if (UUID_DASHED.matcher(stringValue).matches()) {
            return fromHex(stringValue.replace("-", ""));
        }
        if (UUID_PLAIN.matcher(stringValue).matches()) {
            return fromHex(stringValue);
        }
        if (DECIMAL.matcher(stringValue).matches()) {
            int v = Integer.parseInt(stringValue);
            if (v > 65535) {
                throw new IllegalArgumentException("Identifier integer value is too large: " + stringValue);
            }
            return fromInt(v);
        }
        throw new IllegalArgumentException("Unable to parse Identifier: " + stringValue);
    }

    private static Identifier fromHex(String hex) {
        String even = hex.length() % 2 == 1 ? "0" + hex : hex;
        byte[] bytes = new byte[even.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(even.substring(2 * i, 2 * i + 2), 16);
        }
        return new Identifier(bytes);
    }

    public static Identifier fromInt(int intValue) {
        if (intValue < 0 || intValue > 0xFFFF) {
            throw new IllegalArgumentException("Identifiers can only be constructed from integers between 0 and 65535 (inclusive).");
        }
        return new Identifier(new byte[]{(byte) (intValue >> 8), (byte) intValue});
    }

    public byte[] toByteArray() {
        return value.clone();
    }

    public int toInt() {
        if (value.length > 2) {
            throw new UnsupportedOperationException("Only supported for Identifiers with max byte length of 2");
        }
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    public String toHexString() {
        StringBuilder sb = new StringBuilder("0x");
        for (byte b : value) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public UUID toUuid() {
        if (value.length != 16) {
            throw new UnsupportedOperationException("Only Identifiers backed by a byte array with length of exactly 16 can be UUIDs.");
        }
        String hex = toHexString().substring(2);
        return UUID.fromString(hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20));
    }

    @Override
    public String toString() {
        if (value.length == 2) {
            return Integer.toString(toInt());
        }
        if (value.length == 16) {
            return toUuid().toString();
        }
        return toHexString();
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof Identifier && Arrays.equals(value, ((Identifier) that).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public int compareTo(Identifier that) {
        if (value.length != that.value.length) {
            return value.length < that.value.length ? -1 : 1;
        }
        for (int i = 0; i < value.length; i++) {
            if (value[i] != that.value[i]) {
                return (value[i] & 0xFF) < (that.value[i] & 0xFF) ? -1 : 1;
            }
        }
        return 0;
    }
}
