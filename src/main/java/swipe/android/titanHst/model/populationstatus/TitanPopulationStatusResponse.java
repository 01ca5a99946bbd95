/*
 * Parses one user's reply to a status request from server JSON, reading user details, timestamp,
 * counts, location, beacon sightings and status. The status is resolved through the request's org
 * unit, so an unknown status string fails the whole parse. Identity is the response id alone, so
 * sets and maps such as a report's comment map match responses by id.
 */
package swipe.android.titanHst.model.populationstatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.hardware.TitanBeaconDiscovery;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanPopulationStatusResponse implements Serializable {

    public final String userId;
    public final String name;
    public final String id;
    public final TitanPopulationStatus status;
    public final Date timestamp;
    public final int commentCount;
    public final int statusUpdateCount;
    public final String phoneNumber;
    public final TitanLocation location;
    public List<TitanBeaconDiscovery> beacons = new ArrayList<>();

    public TitanPopulationStatusResponse(JSONObject jsonObject, TitanPopulationStatusRequest request) {

        try {
            // The embedded user object and its name and id are required; a missing one throws and
            // becomes a creation exception.
            JSONObject user = jsonObject.getJSONObject("_embedded").getJSONObject("user");
            name = user.getString("name");
            userId = user.getString("id");
            timestamp = TitanUtils.extractDate(jsonObject.getString("timestamp"));
            commentCount = jsonObject.optInt("totalComments");
            // Missing counts default to 0.
            statusUpdateCount = jsonObject.optInt("totalStatusUpdates", 0);
            String number = user.getString("phoneNumber");
            // A phone number sent as the literal text null is stored as a real null.
            phoneNumber = number.equals("null") ? null : number; //avoid "null" strings being used as a number
            // The id must be an integer in the JSON and is kept as its decimal string for equality
            // and hashing.
            this.id = String.valueOf(jsonObject.getInt("id"));
            JSONObject locationJson = jsonObject.getJSONObject("location");
            double longitude = locationJson.optDouble("longitude");
            double latitude = locationJson.optDouble("latitude");
            double altitude = locationJson.optDouble("altitude");
            // NaN means a coordinate was missing or not numeric, and exactly 0,0 is also treated
            // as no position; both give a null location.
            if(Double.isNaN(longitude) || Double.isNaN(latitude) || (longitude == 0 && latitude == 0)) {
                this.location = null;
            } else {
                this.location = new TitanLocation(longitude, latitude, altitude, 0d);
            }
            JSONArray beaconData = jsonObject.optJSONArray("beaconData");
            // A missing or empty beaconData array leaves beacons as the empty list from the field
            // initialiser.
            if(beaconData != null && beaconData.length()>0){
                beacons.clear();
                for(int i = 0; i < beaconData.length();i++){
                    JSONObject beaconJson = beaconData.getJSONObject(i);
                    TitanBeaconDiscovery beaconDiscovery = new TitanBeaconDiscovery(beaconJson, null);
                    beacons.add(beaconDiscovery);
                }
            }
            // Status is required and resolved last, so an unknown value discards everything parsed
            // above.
            String statusString = jsonObject.getString("status");
            status = TitanPopulationStatus.fromValue(statusString, request.orgUnit);
        } catch (Exception ex) {
            throw new TitanObjectCreationException(TitanPopulationStatusResponse.class);
        }
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(o == null || !(o instanceof  TitanPopulationStatusResponse)) return false;
        return o == this || ((TitanPopulationStatusResponse) o).id.equals(id);
    }
}
