/*
 * A started service that posts one local notification about the app being closed on each start
 * command, then stops itself shortly after. On Android O and later it starts in the foreground and
 * detaches at once, so the notification outlives the service. On older versions it posts directly
 * through NotificationManager. Both paths use the same notification id, so a new post replaces the
 * previous one.
 */
package swipe.android.titanHst.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.activities.DummyNotificationActivity;

public class InteractionsNotificationService extends Service {
    private static final int APP_CLOSED_NOTIFICATION_ID = 6;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        generateLocalNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    public void generateLocalNotification() {
        String notificationTitle = getString(R.string.app_closed);
        // Only the first 35 characters are used for the short text: a 50-character message becomes
        // 35 characters plus "..." (38 in all), and one of 35 or fewer passes unchanged.
        // BigTextStyle still shows the full message.
        String notificationMessage = getString(R.string.interactions_app_notification);
        // Grab just the first 35 characters to display in short description.
        String shortNotificationMessage = notificationMessage.length() > 35 ? notificationMessage.substring(0, 35) + "..." : notificationMessage;
        Intent intent = new Intent(this, DummyNotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Uses request code 0 and no flags, so an existing matching PendingIntent is returned as
        // it is.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Relies on a notification channel with this id already existing on Android O and
            // later.
            Notification notification = new NotificationCompat.Builder(this, "com.titanhst.criticalNotifications")
                    .setSmallIcon(R.mipmap.notification_icon)
                    .setContentTitle(notificationTitle)
                    .setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/tone"))
                    .setContentText(shortNotificationMessage)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
                    .build();
            startForeground(APP_CLOSED_NOTIFICATION_ID, notification);
            // Detached, the notification stays posted when the service stops below.
            stopForeground(STOP_FOREGROUND_DETACH);
        } else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setContentIntent(pendingIntent)
                    .setTicker(shortNotificationMessage)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_MAX)
                    .setSmallIcon(R.mipmap.notification_icon)
                    .setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/tone"))
                    .setContentTitle(notificationTitle)
                    .setContentText(shortNotificationMessage)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage));
            Notification notification = notificationBuilder.build();
            // Set after build so vibration and lights come from the defaults, while the custom
            // tone set above stays in place.
            notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            manager.notify(APP_CLOSED_NOTIFICATION_ID, notification);
        }

        TitanApplication.log("Sending a local notification to user about covid tracing. Message: " + shortNotificationMessage);

        // The Handler binds to the main looper that runs onStartCommand; stopSelf fires 200 ms
        // after the notification is posted.
        Handler h = new Handler();
        h.postDelayed (() -> stopSelf(), 200);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
