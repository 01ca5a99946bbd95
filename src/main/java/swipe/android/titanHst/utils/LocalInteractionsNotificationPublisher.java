/*
 * Receives a broadcast and posts a reminder notification about interactions tracing. Tapping it
 * opens DummyNotificationActivity with a LOCAL_TRACING push-notification object attached.
 */
package swipe.android.titanHst.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.DummyNotificationActivity;
import swipe.android.titanHst.model.TitanPushNotification;

public class LocalInteractionsNotificationPublisher extends BroadcastReceiver {
    /**
     * Fixed id, so each broadcast replaces the notification left by the previous one instead of
     * adding another.
     */
    public static final int NOTIFICATION_ID = 31814;
    /**
     * On Android O and later the notification is shown only if a channel with this id has been
     * created.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "com.titanhst.defaultNotifications";


    @Override
    public void onReceive(Context context, Intent intent) {
        TitanPushNotification titanPushNotification = new TitanPushNotification(TitanPushNotification.PushNotificationType.LOCAL_TRACING);

        Intent resultIntent = new Intent(context, DummyNotificationActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The push-notification object travels to the opened activity under the key
        // TITAN_NOTIFICATION.
        resultIntent.putExtra("TITAN_NOTIFICATION", titanPushNotification);
        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent and creates a new one, so
        // the activity receives the extra from this broadcast.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        String title = context.getResources().getString(R.string.interactions_tracing);
        String message = context.getResources().getString(R.string.interactions_tracing_reminder_message);

        Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setColor(context.getResources().getColor(R.color.colorPrimary))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSmallIcon(R.mipmap.notification_icon)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .build();


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
