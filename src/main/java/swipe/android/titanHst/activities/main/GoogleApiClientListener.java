/*
 * Joins location updates and the API client's connection and failure callbacks into one listener
 * type.
 */
package swipe.android.titanHst.activities.main;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

public interface GoogleApiClientListener extends LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
}
