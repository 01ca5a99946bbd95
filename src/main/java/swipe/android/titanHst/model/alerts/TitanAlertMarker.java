/*
 * Parses one alert marker from JSON: a required id and message, a position, and an optional
 * author. Missing coordinates default to 0.0 instead of failing. A missing or non-object user
 * leaves user null, so callers must check getUser() before using it. Any parse failure, including
 * one from TitanAlertMarkerUser, is rethrown as TitanObjectCreationException.
 */
package swipe.android.titanHst.model.alerts;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanLocation;

public class TitanAlertMarker implements Serializable {

    private final String id;
    private String message;
    private TitanAlertMarkerUser user;
    private TitanLocation location;

    public TitanAlertMarker(JSONObject data) {
        try {
            this.id = data.getString("id");
            this.message = data.getString("message");

            double longitude = data.optDouble("longitude", 0.0);
            double latitude = data.optDouble("latitude", 0.0);
            double altitude = data.optDouble("altitude", 0.0);
            // The fourth TitanLocation argument is fixed at 0.0 for markers.
            this.location = new TitanLocation(longitude, latitude, altitude, 0.0);

            JSONObject userObj = data.optJSONObject("user");
            if(userObj != null)
            {
                this.user = new TitanAlertMarkerUser(userObj);
            }
            else
            {
                this.user = null;
            }

        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanAlertMarker.class);
        }
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public TitanAlertMarkerUser getUser() {
        return user;
    }

    public TitanLocation getLocation() {
        return location;
    }
}
