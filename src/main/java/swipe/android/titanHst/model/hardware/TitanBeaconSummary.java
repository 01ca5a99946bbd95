/*
 * Summarises a beacon parsed from JSON: its id, status, configuration and last-seen time. Errors
 * are logged and swallowed, so the fields after the point of failure stay null. Identity is the id
 * alone, with a hash that matches it.
 */
package swipe.android.titanHst.model.hardware;

import android.util.Log;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import swipe.android.titanHst.utils.TitanUtils;

public class TitanBeaconSummary implements Serializable {

    public static final String TAG = TitanBeaconSummary.class.getSimpleName();

    private TitanDeviceConfiguration configuration;
    private String id;
    private TitanDeviceStatus status;
    private Date lastSeen;

    public TitanBeaconSummary(JSONObject source) {
        try {
            this.id = source.getString("id");
            // The status is upper-cased with Locale.ROOT before valueOf, and defaults to "alive",
            // which becomes ALIVE. An unknown value throws and is caught.
            this.status = TitanDeviceStatus.valueOf(source.optString("status", "alive").toUpperCase(Locale.ROOT));
            // TitanDeviceConfiguration throws when it cannot parse. That exception is caught
            // below, leaving configuration and lastSeen null.
            this.configuration = new TitanDeviceConfiguration(source.getJSONObject("configuration"));

            String lastSeenStr = source.optString("lastSeen", null);
            // The literal text "null" means the beacon was never seen, so lastSeen stays null.
            if (lastSeenStr == null || lastSeenStr.equals("null")) {
                this.lastSeen = null;
            } else {
                this.lastSeen = TitanUtils.extractDate(lastSeenStr);
            }

        } catch (Exception e) {
            Log.d(TAG, "TitanBeaconSummary: failed to parse due to: " + source + "\n" + e.getMessage());
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public TitanDeviceStatus getStatus() {
        return status;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public TitanDeviceConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Only ids are compared, and hashCode agrees with this, giving 0 for a null id.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof  TitanBeaconSummary){
            return ((TitanBeaconSummary)obj).id.equals(this.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
