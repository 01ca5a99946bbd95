/*
 * Common parent for the app's activities. It keeps the TitanApplication's current-activity pointer
 * on the main screen while that screen is alive, builds local notifications that open
 * DummyNotificationActivity, and answers whether contact tracing applies using a data store set by
 * callers. The pointer is set in onCreate and onResume and cleared in onDestroy, and only
 * MainActivity instances touch it, so other subclasses leave it unchanged.
 * DummyNotificationActivity reads that pointer to decide where a tapped notification goes.
 */
package swipe.android.titanHst.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.data.TitanDataStore;
import swipe.android.titanHst.utils.TitanUtils;

/**
 * The BaseActivity class serves as a base for Activities Titan.
 *
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Set in onCreate and used only for the current-activity bookkeeping.
     */
    private TitanApplication application;
    /**
     * Null until setDataStore is called; while null, the geofence check returns false.
     */
    private TitanDataStore dataStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (TitanApplication)getApplication();
        // Set activity when created
        setCurrentActivity();
    }

    @Override
    protected void onResume() {
        // Setting the pointer again on resume puts the main screen back as current when it returns
        // to the foreground.
        super.onResume();
        // Set activity when resumed
        setCurrentActivity();
    }

    @Override
    protected void onDestroy() {
        // This runs for every subclass, but only destroying the main screen leaves the application's
        // current activity null.
        super.onDestroy();
        // Set activity to null when destroyed to avoid leaks.
        if (this instanceof MainActivity) {
            application.setCurrentActivity(null);
        }
    }

    public void setCurrentActivity() {
        if (this instanceof MainActivity) {
            // Only the main screen is tracked as current activity
            application.setCurrentActivity(this);
        }
    }

    public void setDataStore(TitanDataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * Posts only for a non-null, non-empty message. Tapping the notification opens
     * DummyNotificationActivity, which routes the tap, and posting again with the same
     * notificationId replaces the earlier notification.
     */
    public void generateLocalNotification(String notificationTitle, String notificationMessage, int notificationId) {
        if (notificationMessage != null && notificationMessage.length() != 0) {

            String shortenedTicker = notificationMessage;
            // Example: a 50-character message becomes its first 35 characters plus "..." (38
            // characters) as the short text, while the big-text style still shows the whole
            // message.
            if (shortenedTicker.length() > 35) {
                shortenedTicker = shortenedTicker.substring(0, 35) + "...";
            }

            Intent intent = new Intent(this, DummyNotificationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With request code 0 and an equal intent, every notification built here gets the same
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }

            // On Android 8.0 and later the notification goes to a fixed channel id, and that
            // channel's settings govern it; older versions set priority, lights and vibration on
            // the notification itself.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "com.titanhst.criticalNotifications";
                Notification notification = new NotificationCompat.Builder(BaseActivity.this, channelId)
                        .setSmallIcon(R.mipmap.notification_icon)
                        .setContentTitle(notificationTitle)
                        .setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/tone"))
                        .setContentText(shortenedTicker)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
                        .build();

                nm.notify(notificationId, notification);
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                builder.setContentIntent(pendingIntent)
                        .setTicker(shortenedTicker)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setPriority(Notification.PRIORITY_MAX)
                        .setSmallIcon(R.mipmap.notification_icon)
                        .setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/tone"))
                        .setContentTitle(notificationTitle)
                        .setContentText(shortenedTicker)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage));

                Notification notification = builder.build();
                // Assigned after build, this turns on default lights and vibration, while the
                // custom tone set on the builder is kept.
                notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
                nm.notify(notificationId, notification);
            }
        }
    }

    public boolean userIsInGeofenceAndTrackingEnabled(){
        // True only when all four conditions hold: a data store was set, it has an interaction
        // store, the user is inside an active tracing geofence, and the stored tracking preference
        // is on. The null checks come first so the later calls never run on a missing store.
        return (dataStore != null &&
                dataStore.getUserInteractionStore() != null &&
                dataStore.getUserInteractionStore().isUserInActiveTracingGeofences() &&
                TitanUtils.getCovidTrackingEnabled(this));
    }
}
