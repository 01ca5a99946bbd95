/*
 * Forwards location and Google API client callbacks to a listener held only through a weak
 * reference. Registering this wrapper therefore does not stop the real listener from being garbage
 * collected. Once the listener has been collected, every callback returns without doing anything.
 */
package swipe.android.titanHst.activities.main;

import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

import java.lang.ref.WeakReference;

public class WeakGoogleApiClientListener implements GoogleApiClientListener {

    /**
     * Set once. The referent may turn null at any time after construction.
     */
    private final WeakReference<GoogleApiClientListener> listener;

    public WeakGoogleApiClientListener(GoogleApiClientListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null means the listener has been collected, so the callback is ignored.
        if (this.listener.get() == null) {
            return;
        }

        this.listener.get().onLocationChanged(location);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (this.listener.get() == null) {
            return;
        }

        this.listener.get().onConnected(bundle);
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (this.listener.get() == null) {
            return;
        }

        this.listener.get().onConnectionSuspended(i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (this.listener.get() == null) {
            return;
        }

        this.listener.get().onConnectionFailed(connectionResult);
    }
}
