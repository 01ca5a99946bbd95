/*
 * Gateway data identified by id. equals and hashCode use only the id, which
 * TitanDevices.updateGateway relies on. The constructor parses id, status, configuration and date
 * in that order, and this order decides which failures are fatal.
 */
package swipe.android.titanHst.model.hardware;

import android.util.Log;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import swipe.android.titanHst.utils.TitanUtils;

public class TitanGatewaySummary implements Serializable {

    public static final String TAG = "TitanGatewaySummary";

    private String id;
    private TitanDeviceStatus status;
    private Date lastStatusUpdate;
    private TitanDeviceConfiguration configuration;

    /**
     * Same parsing as TitanGateway without the registration code. id and configuration are
     * required and an IllegalArgumentException is thrown without them; any other failure is only
     * logged while later fields stay null.
     */
    public TitanGatewaySummary(JSONObject jsonObject) {
        try {
            id = jsonObject.getString("id");
            // Locale.ROOT keeps "alive" upper-casing to ALIVE whatever the device's language
            // settings.
            status = TitanDeviceStatus.valueOf(jsonObject.optString("status", "alive").toUpperCase(Locale.ROOT));
            configuration = new TitanDeviceConfiguration(jsonObject.getJSONObject("configuration"));

            String statusUpdate = jsonObject.optString("lastStatusUpdate", null);
            if (statusUpdate != null) {
                lastStatusUpdate = TitanUtils.extractDate(statusUpdate);
            } else {
                lastStatusUpdate = null;
            }
        } catch (Exception ex) {
            Log.d(TAG, "TitanBeaconSummary: failed to parse due to: " + jsonObject + "\n" + ex.getMessage());
            ex.printStackTrace();
            // Status is parsed before configuration, so a bad status such as "sleeping" leaves
            // configuration null and also ends in IllegalArgumentException. Only a failing date is
            // survived, with lastStatusUpdate left null.
            if (id == null || configuration == null) {
                throw new IllegalArgumentException("TitanGatewaySummary: missing id or configuration", ex);
            }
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

    public TitanDeviceConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public boolean equals(final Object o) {
        // Two summaries with the same id are equal even when their status or configuration differ.
        if (o instanceof TitanGatewaySummary) {
            final TitanGatewaySummary anotherGateway = (TitanGatewaySummary) o;
            return anotherGateway.id.equals(id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
