/*
 * Holds one signal-strength reading (rssi) with its timestamp. Readings are ordered by rssi. Both
 * fields travel through a Parcel in a fixed order: int, then long.
 */
package org.altbeacon.beacon.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A class to represent a measured value
 *
 */
public class Measurement implements Comparable<Measurement>, Parcelable, Serializable {

    protected Measurement() {
    }

    @Override
    public int compareTo(Measurement o) {
        // The weakest reading sorts first; unboxing throws NullPointerException if either rssi is
        // null.
        return rssi.compareTo(o.rssi);
    }

    public Integer rssi;
    public long timestamp;

    protected Measurement(Parcel in) {
        rssi = in.readInt();
        timestamp = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unboxing rssi throws on null, and this write order must match the reads in the Parcel
        // constructor.
        dest.writeInt(rssi);
        dest.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Measurement> CREATOR = new Parcelable.Creator<Measurement>() {
        @Override
        public Measurement createFromParcel(Parcel in) {
            return new Measurement(in);
        }

        @Override
        public Measurement[] newArray(int size) {
            return new Measurement[size];
        }
    };
}
