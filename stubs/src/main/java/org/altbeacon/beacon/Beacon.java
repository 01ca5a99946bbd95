// Stand-in for AltBeacon's Beacon, with the two members the code needs that no published version
// has: getParsedId2() (id2 as hex without "0x") and getRssiMeasurementList().
package org.altbeacon.beacon;

import org.altbeacon.beacon.service.Measurement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps a beacon's identifiers and signal readings, but with Object's identity-based equals and
 * hashCode, unlike AltBeacon's Beacon, which compares beacons by their identifiers, so two beacons
 * built here with the same ids are unequal.
 */
public class Beacon implements Serializable {
    protected List<Identifier> mIdentifiers = new ArrayList<>();
    protected int mRssi;
    protected double mRunningAverageRssi;
    protected int mTxPower;
    protected String mBluetoothAddress;
    protected int mServiceUuid = -1;
    protected int mBeaconTypeCode;
    protected int mManufacturer;
    protected final List<Measurement> mRssiMeasurements = new ArrayList<>();

    protected Beacon() {
    }

    public Identifier getIdentifier(int i) {
        return mIdentifiers.get(i);
    }

    public Identifier getId1() {
        return mIdentifiers.get(0);
    }

    public Identifier getId2() {
        return mIdentifiers.get(1);
    }

    public Identifier getId3() {
        return mIdentifiers.get(2);
    }

    public List<Identifier> getIdentifiers() {
        return Collections.unmodifiableList(mIdentifiers);
    }

    /** id2 as lower-case hex without the "0x" prefix. */
    public String getParsedId2() {
        return getId2().toHexString().substring(2);
    }

    /** The rssi readings that make up the running average, oldest first. */
    public List<Measurement> getRssiMeasurementList() {
        return new ArrayList<>(mRssiMeasurements);
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    public double getRunningAverageRssi() {
        return mRunningAverageRssi;
    }

    public void setRunningAverageRssi(double rssi) {
        mRunningAverageRssi = rssi;
    }

    public String getBluetoothAddress() {
        return mBluetoothAddress;
    }

    public int getServiceUuid() {
        return mServiceUuid;
    }

    public int getBeaconTypeCode() {
        return mBeaconTypeCode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mIdentifiers.size(); i++) {
            sb.append(i == 0 ? "" : " ").append("id").append(i + 1).append(": ").append(mIdentifiers.get(i));
        }
        return sb.toString();
    }

    public static class Builder {
        private final Beacon beacon = new Beacon();
        private Identifier id1;
        private Identifier id2;
        private Identifier id3;
        private List<Identifier> identifiers;

        public Builder setId1(String id1String) {
            id1 = Identifier.parse(id1String);
            return this;
        }

        public Builder setId2(String id2String) {
            id2 = Identifier.parse(id2String);
            return this;
        }

        public Builder setId3(String id3String) {
            id3 = Identifier.parse(id3String);
            return this;
        }

        /**
         * Unlike AltBeacon's builder, which only stores the rssi, this also overwrites the running
         * average and appends a timestamped measurement, so calling it twice leaves two readings
         * in getRssiMeasurementList.
         */
        public Builder setRssi(int rssi) {
            beacon.mRssi = rssi;
            beacon.mRunningAverageRssi = rssi;
            Measurement measurement = new Measurement() {
            };
            measurement.rssi = rssi;
            measurement.timestamp = System.currentTimeMillis();
            beacon.mRssiMeasurements.add(measurement);
            return this;
        }

        public Builder setRunningAverageRssi(double rssi) {
            beacon.mRunningAverageRssi = rssi;
            return this;
        }

        public Builder setTxPower(int txPower) {
            beacon.mTxPower = txPower;
            return this;
        }

        public Builder setBluetoothAddress(String bluetoothAddress) {
            beacon.mBluetoothAddress = bluetoothAddress;
            return this;
        }

        public Builder setManufacturer(int manufacturer) {
            beacon.mManufacturer = manufacturer;
            return this;
        }

        public Beacon build() {
            if (identifiers != null) {
                beacon.mIdentifiers.addAll(identifiers);
            } else {
                if (id1 != null) {
                    beacon.mIdentifiers.add(id1);
                    if (id2 != null) {
                        beacon.mIdentifiers.add(id2);
                        if (id3 != null) {
                            beacon.mIdentifiers.add(id3);
                        }
                    }
                }
            }
            return beacon;
        }
    }
}
