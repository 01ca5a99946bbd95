/*
 * Holds the name, room and floor read from a beacon JSON object through TitanUtils.optString, and
 * formats them into one display line. Any exception during parsing is rethrown as
 * TitanObjectCreationException.
 */
package swipe.android.titanHst.model;

import android.content.Context;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanUserBeaconLocation implements Serializable {

    private String name;

    private String room;

    private String floor;

    public TitanUserBeaconLocation(JSONObject json) {
        try {
            this.name = TitanUtils.optString(json, "name");
            this.room = TitanUtils.optString(json, "room");
            this.floor = TitanUtils.optString(json, "floor");
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanUserBeaconLocation.class);
        }
    }

    public String getName() {
        return name;
    }

    public String getRoom() {
        return room;
    }

    public String getFloor() {
        return floor;
    }

    /**
     * Example: name "Lobby", room "101", floor "2" gives "Lobby, 101, " plus the localized floor
     * word and " 2"; room only gives "Lobby, 101"; neither gives "Lobby". A null context returns
     * null because the floor label is a string resource.
     */
    public String getDisplayString(Context context) {
        if (context == null) return null;

        String display = name;

        // One separator is added when either part is non-blank, and exactly one of the branches
        // below then appends text in that same case.
        if (StringUtils.isNotBlank(room) || StringUtils.isNotBlank(floor)) {
            display += ", ";
        }

        if (StringUtils.isNotBlank(room) && StringUtils.isNotBlank(floor)) {
            display += room + ", " + context.getString(R.string.floor) + " " + floor;
        } else if (StringUtils.isNotBlank(room)) {
            display += room;
        } else if (StringUtils.isNotBlank(floor)) {
            display += context.getString(R.string.floor) + " " + floor;
        }

        return display;
    }
}
