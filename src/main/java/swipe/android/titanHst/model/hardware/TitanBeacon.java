/*
 * Represents a beacon parsed from JSON as a TitanLocatedDevice. Its name and location come from
 * the required configuration object, and status comes from "status" in upper case with "alive" as
 * the default. Parse failures are logged and swallowed, leaving later fields null.
 */
package swipe.android.titanHst.model.hardware;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import swipe.android.titanHst.model.user.TitanUser;

public class TitanBeacon extends TitanLocatedDevice implements Serializable {

    public static final String TAG = TitanBeacon.class.getSimpleName();
    private String id;
    private String advertisingUrl;
    private TitanDeviceStatus status;
    private TitanDeviceConfiguration configuration;
    private Date lastSeen;

    public TitanBeacon(JSONObject source, TitanUser user) {
        try {
            this.id = source.getString("id");
            this.advertisingUrl = source.optString("advertisingUrl", "");
            // For example, "alive" becomes "ALIVE" before valueOf. Locale.ROOT keeps the
            // upper-casing independent of the device's language. An unknown status throws, is
            // caught, and leaves the configuration null.
            this.status = TitanDeviceStatus.valueOf(source.optString("status", "alive").toUpperCase(Locale.ROOT));
            // A missing "configuration" throws here. getName, getLocation and getFullDescription
            // all read the configuration and so need this parse to succeed.
            JSONObject configObj = source.getJSONObject("configuration");
            this.configuration = new TitanDeviceConfiguration(configObj);
        } catch (Exception e) {
            Log.d(TAG, "TitanBeacon: failed to parse due to: " + source);
            e.printStackTrace();
        }
    }

    /**
     * Puts the configuration name, a newline, and then the text from the inherited
     * getConfigurationDescription.
     */
    public String getFullDescription(Context context) {
        return configuration.getName() + "\n" + getConfigurationDescription(context);
    }

    public String getAdvertisingUrl() {
        return advertisingUrl;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return configuration.getName();
    }

    @Override
    public Date getLastSeenDate() {
        return lastSeen;
    }

    @Override
    public TitanDeviceStatus getStatus() {
        return status;
    }

    @Override
    public TitanDeviceLocation getLocation() {
        return configuration.getLocation();
    }

    @Override
    public TitanDeviceConfiguration getConfiguration() {
        return configuration;
    }
}
