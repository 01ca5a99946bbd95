// Stand-in for AltBeacon's BeaconParser: keeps the layout; there are no radio bytes to parse.
package org.altbeacon.beacon;

public class BeaconParser {
    private String layout;

    public BeaconParser setBeaconLayout(String beaconLayout) {
        if (beaconLayout == null || !beaconLayout.matches("([a-z]:[0-9]+-[0-9]+[^,]*)(,[a-z]:[0-9]+-[0-9]+[^,]*)*")) {
            throw new IllegalArgumentException("Cannot parse beacon layout term: " + beaconLayout);
        }
        layout = beaconLayout;
        return this;
    }
}
