/*
 * Parses a gateway's id, status, configuration, registration code and last status update from JSON
 * and exposes them only through getters.
 */
package swipe.android.titanHst.model.hardware;

import android.util.Log;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import swipe.android.titanHst.utils.TitanUtils;

public class TitanGateway implements Serializable {

    public static final String TAG = "TitanGateway";

    private String id;
    private TitanDeviceStatus status;
    private Date lastStatusUpdate;
    private String registrationCode;
    private TitanDeviceConfiguration configuration;

    public TitanGateway(JSONObject jsonObject) {
        try {
            id = jsonObject.getString("id");
            // A missing status defaults to "alive", which upper-cases to ALIVE. Any value that
            // names no constant makes valueOf throw.
            status = TitanDeviceStatus.valueOf(jsonObject.optString("status", "alive").toUpperCase());
            configuration = new TitanDeviceConfiguration(jsonObject.getJSONObject("configuration"));
            registrationCode = jsonObject.getString("registrationCode");

            // The date is parsed only when the key is present; otherwise lastStatusUpdate stays
            // null.
            String statusUpdate = jsonObject.optString("lastStatusUpdate", null);
            if (statusUpdate != null) {
                lastStatusUpdate = TitanUtils.extractDate(statusUpdate);
            } else {
                lastStatusUpdate = null;
            }
        } catch (Exception ex) {
            Log.d(TAG, "TitanBeaconSummary: failed to parse due to: " + jsonObject + "\n" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public TitanDeviceStatus getStatus() {
        return status;
    }

    public Date getLastStatusUpdate() {
        return lastStatusUpdate;
    }

    public String getRegistrationCode() {
        return registrationCode;
    }

    public TitanDeviceConfiguration getConfiguration() {
        return configuration;
    }
}
