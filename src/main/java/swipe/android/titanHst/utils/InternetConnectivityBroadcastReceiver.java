/*
 * Forwards connectivity-change broadcasts to a responder as a single has-internet flag.
 */
package swipe.android.titanHst.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetConnectivityBroadcastReceiver extends BroadcastReceiver {
    public interface InternetConnectivityNotificationResponder {
        void internetConnectivityNotification(boolean hasInternet);
    }

    /**
     * May be null; broadcasts are then received and dropped.
     */
    private InternetConnectivityNotificationResponder responder;

    public InternetConnectivityBroadcastReceiver(InternetConnectivityNotificationResponder responder) {
        this.responder = responder;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only EXTRA_NO_CONNECTIVITY decides the flag passed on. When that extra is absent it
        // defaults to false, so the responder is told there is internet.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        NetworkInfo currentNetworkInfo = intent.getParcelableExtra (ConnectivityManager.EXTRA_NETWORK_INFO);
        NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
        String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
        boolean isNetworkFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

        if (responder != null) {
            responder.internetConnectivityNotification(!noConnectivity);
        }
    }
}
