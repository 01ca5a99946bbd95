/*
 * Moves a device's location between three forms: JSON, a display string and a copied object. The
 * JSON constructor and getJson use the same five keys. updateGPSCoords overwrites only the
 * coordinates, and equals compares all five values.
 */
package swipe.android.titanHst.model.hardware;

import android.content.Context;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanLocation;

/**
 * Room, floor, address and GPS coordinates of a device.
 */
public class TitanDeviceLocation implements Serializable {
    /**
     * Text fields start as empty strings, but the JSON constructor stores null for a missing or
     * JSON-null key, so readers must handle both.
     */
    public String room = "";
    public String floor = "";
    public String address = "";
    public double latitude = 0.0d;
    public double longitude = 0.0d;

    public TitanDeviceLocation() {

    }

    public TitanDeviceLocation(String room, String floor, String address, double latitude, double longitude) {
        this.room = room;
        this.floor = floor;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public TitanDeviceLocation(TitanDeviceLocation previous) {
        this.room = previous.room;
        this.floor = previous.floor;
        this.address = previous.address;
        this.latitude = previous.latitude;
        this.longitude = previous.longitude;
    }

    public TitanDeviceLocation(JSONObject json) throws TitanObjectCreationException {
        try {
            // The optString helper below turns both an absent key and a JSON null into null.
            room = optString(json, "room", null);
            floor = optString(json, "floor", null);
            address = optString(json, "address", null);

            // optDouble yields NaN when the key is missing or not numeric, so a location without
            // coordinates holds NaN here.
            latitude = json.optDouble("latitude");
            longitude = json.optDouble("longitude");
        } catch (Exception pe) {
            throw new TitanObjectCreationException(TitanDeviceLocation.class);
        }
    }

    /**
     * A null gpsLocation leaves the coordinates unchanged; room, floor and address are never
     * touched.
     */
    public void updateGPSCoords(TitanLocation gpsLocation) {
        if (gpsLocation != null) {
            this.latitude = gpsLocation.latitude;
            this.longitude = gpsLocation.longitude;
        }
    }

    /**
     * Room comes first: room "12" with floor "3" gives "12, ", the localized floor label and " 3".
     * Blank or whitespace-only values count as absent. Null is returned when both are absent or
     * context is null.
     */
    public String getDisplayString(Context context) {
        if (context == null) {
            return null;
        }

        if (StringUtils.isNotBlank(room) && StringUtils.isNotBlank(floor)) {
            return room + ", " + context.getString(R.string.floor) + " " + floor;
        } else if (StringUtils.isNotBlank(room)) {
            return room;
        } else if (StringUtils.isNotBlank(floor)) {
            return context.getString(R.string.floor) + " " + floor;
        } else {
            return null;
        }
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    private String optString(JSONObject json, String key, String defValue) {
        if (json.isNull(key)) {
            return null;
        } else {
            return json.optString(key, defValue);
        }
    }

    /**
     * A null field is left out, because JSONObject.put with a null value removes the key. A NaN
     * coordinate makes put throw, and the partly filled object is then returned after the stack
     * trace is printed.
     */
    public JSONObject getJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("room", room);
            jsonObject.put("floor", floor);
            jsonObject.put("address", address);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof TitanDeviceLocation)) {
            return false;
        } else {
            TitanDeviceLocation that = (TitanDeviceLocation) o;
            // Strings are compared null-safely, and coordinates must match exactly as doubles.
            return StringUtils.equals(this.room, that.room) &&
                    StringUtils.equals(this.floor, that.floor) &&
                    StringUtils.equals(this.address, that.address) &&
                    this.latitude == that.latitude &&
                    this.longitude == that.longitude;
        }
    }
}
