/*
 * Receives location-update intents on a worker thread and takes the most recent location from the
 * result. It rebroadcasts that location under LOCATION_BROADCAST_NAME, with the location stored in
 * LOCATION_EXTRA_KEY.
 */
package swipe.android.titanHst.activities.main;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import androidx.annotation.Nullable;

import com.google.android.gms.location.LocationResult;

public class BackgroundLocationListener extends IntentService {

    public static final String LOCATION_BROADCAST_NAME = "com.titanhst.LOCATION_BROADCAST";
    public static final String LOCATION_EXTRA_KEY = "LOCATION";

    public BackgroundLocationListener() {
        super("BackgroundLocationReceiver");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // An intent with no location result, or with no last location, is dropped and nothing is
        // sent. setPackage limits delivery to receivers in this app.
        if(LocationResult.hasResult(intent)) {
            LocationResult result = LocationResult.extractResult(intent);
            Location location = result.getLastLocation();
            if(location != null) {
                Intent broadcastIntent = new Intent(LOCATION_BROADCAST_NAME);
                broadcastIntent.setPackage(getPackageName());
                broadcastIntent.putExtra(LOCATION_EXTRA_KEY, location);
                getApplicationContext().sendBroadcast(broadcastIntent);
            }
        }
    }
}
