// Stand-in for AltBeacon's Region: the beacons whose identifiers match (null matches anything).
package org.altbeacon.beacon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements Serializable only, and keeps no Bluetooth address, whereas AltBeacon's Region is also
 * Parcelable and can carry an address.
 */
public class Region implements Serializable {
    private final String uniqueId;
    private final List<Identifier> identifiers;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        if (uniqueId == null) {
            throw new NullPointerException("uniqueId may not be null");
        }
        this.uniqueId = uniqueId;
        this.identifiers = new ArrayList<>(Arrays.asList(id1, id2, id3));
    }

    public Identifier getId1() {
        return identifiers.get(0);
    }

    public Identifier getId2() {
        return identifiers.get(1);
    }

    public Identifier getId3() {
        return identifiers.get(2);
    }

    /**
     * Compares identifiers only; AltBeacon's version also rejects a beacon whose Bluetooth address
     * differs from one set on the Region.
     */
    public boolean matchesBeacon(Beacon beacon) {
        for (int i = 0; i < identifiers.size(); i++) {
            Identifier wanted = identifiers.get(i);
            if (wanted == null) {
                continue;
            }
            if (i >= beacon.getIdentifiers().size() || !wanted.equals(beacon.getIdentifier(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Region && ((Region) other).uniqueId.equals(uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "id1: " + getId1() + " id2: " + getId2() + " id3: " + getId3();
    }
}
