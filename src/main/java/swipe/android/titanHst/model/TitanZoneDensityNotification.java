/*
 * Parses a zone density notification in which id, timestamp, zone, thresholdPassed and
 * thresholdPassedDurationSeconds are all required. A failure from a JSON getter, from date parsing
 * or from TitanZone construction is rethrown as TitanObjectCreationException. The fields stay
 * public and mutable after construction.
 */
package swipe.android.titanHst.model;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.hardware.TitanZone;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanZoneDensityNotification implements Serializable {

    public String id;
    public Date timestamp;
    public TitanZone zone;
    public int thresholdPassed;
    public int thresholdPassedDurationSeconds;

    public TitanZoneDensityNotification(JSONObject json) {
        try {
            id = json.getString("id");
            timestamp = TitanUtils.extractDate(json.getString("timestamp"));
            zone = new TitanZone(json.getJSONObject("zone"));
            thresholdPassed = json.getInt("thresholdPassed");
            thresholdPassedDurationSeconds = json.getInt("thresholdPassedDurationSeconds");
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanZoneDensityNotification.class);
        }
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public TitanZone getZone() {
        return zone;
    }
}
