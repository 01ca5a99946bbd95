/*
 * Invisible screen opened by a tapped local notification. It reads the optional
 * TitanPushNotification from its intent. If the application has no current activity, it relaunches
 * the app from SplashActivity in a new task with the notification attached. Otherwise, when the
 * current activity is MainActivity, the notification is handed to it directly. In every case it
 * finishes without showing anything.
 */
package swipe.android.titanHst.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.model.TitanPushNotification;

public class DummyNotificationActivity extends Activity {
    public static final String TAG = "DummyNotificationActivity";

    public static final String TITAN_NOTIFICATION_EXTRA = "TITAN_NOTIFICATION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TitanPushNotification notification = (TitanPushNotification) getIntent().getSerializableExtra(TITAN_NOTIFICATION_EXTRA);
        //if no current activity is set, start again from the splash screen
        TitanApplication application = (TitanApplication) getApplication();
        // A null pointer means no main screen is alive, because BaseActivity sets it only for
        // MainActivity.
        if(application.getCurrentActivity() == null) {
            Intent i = new Intent(this,SplashActivity.class);
            // NEW_TASK allows SplashActivity to start even when no task of the app is in front.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(TITAN_NOTIFICATION_EXTRA, notification);
            startActivity(i);
        }

        if(notification != null) {
            // Reached only when a main screen exists, so the two paths don't both handle the same
            // notification.
            if (application.getCurrentActivity() instanceof MainActivity) {
                ((MainActivity) application.getCurrentActivity()).respondToPushNotification(notification);
            }
        }

        finish();




    }
}
