/*
 * Callback contract for fragments that receive device location updates.
 */
package swipe.android.titanHst.fragments;

import android.location.Location;

public interface LocationAwareFragment {

    void locationReceived(Location location);

}
