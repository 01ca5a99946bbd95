/*
 * Carries what is needed to raise a new alert and turns it into the request body {"alert": {...}}.
 * The client id is kept for callers but is never written into the JSON.
 */
package swipe.android.titanHst.model.alerts;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.TitanOrgUnit;

public class TitanNewAlert implements Serializable {
    private String clientId;
    private TitanOrgUnit orgUnit;
    private TitanLocation location;
    private TitanAlertType alertType;

    public TitanNewAlert(TitanAlertType alertType, String clientId, TitanOrgUnit orgUnit, TitanLocation location) {
        this.clientId = clientId;
        this.orgUnit = orgUnit;
        this.alertType = alertType;
        this.location = location;
    }

    /**
     * With a location, longitude, latitude and altitude are written; without one, only
     * validLocation false marks the absence. Any exception makes the method return null instead of
     * throwing. Examples are a null alert type or org unit, or a NaN coordinate that org.json
     * rejects.
     */
    public JSONObject getJSON() {
        JSONObject alertData = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {
            if (this.location != null) {
                alertData.put("longitude", this.location.longitude);
                alertData.put("latitude", this.location.latitude);
                alertData.put("altitude", this.location.altitude);
            } else {
                alertData.put("validLocation", false);
            }
            alertData.put("type", this.alertType.id);
            alertData.put("orgUnit", this.orgUnit.id);
            jsonObject.put("alert", alertData);
            return jsonObject;
        } catch (Exception e) {
            return null;
        }
    }

    public String getClientId() {
        return clientId;
    }

    public TitanOrgUnit getOrgUnit() {
        return orgUnit;
    }

    public String getAlertTypeName() {
        return alertType.name;
    }

    public String getAlertTypeIcon() {
        return alertType.icon;
    }
}
