/*
 * Extends the device location with the data of one asset sighting: a place name, signal strength,
 * time and altitude. It can be built from explicit values or from JSON, where "name" and "rssi"
 * are required. getDisplayString joins name, room and floor into readable text. equals compares
 * only the inherited room, floor, address and coordinates.
 */
package swipe.android.titanHst.model.hardware;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanAssetLocation extends TitanDeviceLocation implements Serializable {

    private String name;
    private int rssi;
    private Date timestamp;
    private double altitude;

    /**
     * Building, floor, an empty string and the coordinates go to the parent. Name, rssi, timestamp
     * and altitude are held here.
     */
    public TitanAssetLocation(String name, String building, String floor, int rssi,
                              Date timestamp, double altitude, double lat, double lng) {
        super(building, floor, "", lat, lng);

        this.name = name;
        this.rssi = rssi;
        this.timestamp = timestamp;
        this.altitude = altitude;
    }

    /**
     * A missing or malformed "name" or "rssi" throws a TitanObjectCreationException that names
     * only this class. Missing coordinates and altitude default to 0.
     */
    public TitanAssetLocation(JSONObject source) {
        try {
            this.name = source.getString("name");
            this.rssi = source.getInt("rssi");

            String dateStr = TitanUtils.optString(source, "timestamp", null);
            // The literal text "null" counts as no timestamp, so the value stays null.
            if (dateStr == null || dateStr.equals("null")) {
                this.timestamp = null;
            } else {
                this.timestamp = TitanUtils.extractDate(dateStr);
            }

            this.altitude = source.optDouble("altitude", 0);

            this.room = TitanUtils.optString(source, "room");
            this.floor = TitanUtils.optString(source, "floor");
            // Address is always null here. equals compares it with Objects.equals, so two nulls
            // match.
            this.address = null;

            this.latitude = source.optDouble("latitude", 0);
            this.longitude = source.optDouble("longitude", 0);

        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanAssetLocation.class);
        }
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public double getAltitude() {
        return altitude;
    }

    /**
     * Returns null for a null context. For example, with includeName true, name "Lobby", room
     * "101" and floor "2", it gives "Lobby, 101, " + floor label + " 2". Floor alone gives floor
     * label + " 3".
     */
    public String getDisplayString(Context context, boolean includeName) {
        if (context == null) {
            return null;
        }

        String description = "";

        if (includeName) {
            description = name;
        }

        // The comma after the name is added only when a room or floor part follows. A name alone
        // therefore has no trailing separator.
        if (StringUtils.isNotBlank(room) || StringUtils.isNotBlank(floor)) {

            if (includeName) {
                description += ", ";
            }
        }

        if (StringUtils.isNotBlank(room) && StringUtils.isNotBlank(floor)) {
            description += room + ", " +
                    context.getString(R.string.floor) + " " + floor;

        } else if (StringUtils.isNotBlank(room)) {
            description += room;

        } else if (StringUtils.isNotBlank(floor)) {
            description += context.getString(R.string.floor) + " " + floor;
        }

        return description;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TitanAssetLocation)) {
            return false;
        }

        TitanAssetLocation otherLocation = (TitanAssetLocation)obj;
        // Name, rssi, timestamp and altitude are ignored here, and coordinates must match exactly
        // as doubles.
        return this.room.equals(otherLocation.room) &&
                this.floor.equals(otherLocation.floor) &&
                Objects.equals(this.address, otherLocation.address) &&
                this.latitude == otherLocation.latitude &&
                this.longitude == otherLocation.longitude;
    }
}
