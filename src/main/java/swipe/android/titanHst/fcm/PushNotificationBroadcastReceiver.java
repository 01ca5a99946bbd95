/*
 * Handles in-app broadcasts that carry a TitanPushNotification under
 * TitanFirebaseMessagingService.NOTIFICATION_KEY and lets a responder decide what happens with
 * each one. The constructor removes unknown notification channels and then sets up the default and
 * critical channels on Android 8.0 and later. On first delivery, onReceive calls
 * receivedPushNotification. If the responder reports the notification as pending, onReceive tags
 * the same intent with PENDING and posts it as a critical notification whose tap target
 * rebroadcasts to this receiver. When that tap comes back with the flag set, the PendingIntent is
 * cancelled and respondToPushNotification is called. The Context given at construction backs every
 * system-service, resource and notification call.
 */
package swipe.android.titanHst.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.utils.meshNetwork.MeshBLEService;

@SuppressWarnings("JavaDoc")
public class PushNotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * The two channel IDs defined here and the mesh service's channel ID are the only ones
     * deleteOldChannels keeps; a channel with any other ID is deleted the next time this receiver
     * is constructed.
     */
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "com.titanhst.defaultNotifications";
    public static final String DEFAULT_NOTIFICATION_CHANNEL_NAME = "Notifications";
    public static final String EMERGENCY_NOTIFICATION_CHANNEL_ID = "com.titanhst.criticalNotifications";
    private static final String TAG = PushNotificationBroadcastReceiver.class.getSimpleName();
    private static final String EMERGENCY_NOTIFICATION_CHANNEL_NAME = "Critical Notifications";
    /**
     * Boolean extra that marks an intent as coming from a tap on a notification this receiver
     * posted; getBoolean yields false when the extra is absent, so fresh pushes count as not
     * pending.
     */
    private static final String PENDING_EXTRA = "PENDING";
    /**
     * Also used in onReceive's chat check, which casts it to MainActivity.
     */
    private Context context;
    private PushNotificationResponder responder;

    public PushNotificationBroadcastReceiver(Context context, PushNotificationResponder responder) {
        this.context = context;
        this.responder = responder;


        deleteOldChannels();

        createChannel(PushNotificationChannelType.DEFAULT);
        createChannel(PushNotificationChannelType.CRITICAL);
    }

    private void deleteOldChannels() {
        // Notification channels exist only from API 26, so on older versions there is nothing to
        // prune.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null){
            return;
        }

        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        for(NotificationChannel channel : channels){
            // Keeps only the default, emergency and mesh channel IDs; for example, a channel left
            // under an earlier ID is removed here.
            if(!channel.getId().equals(DEFAULT_NOTIFICATION_CHANNEL_ID) &&
                    !channel.getId().equals(EMERGENCY_NOTIFICATION_CHANNEL_ID) &&
                    !channel.getId().equals(MeshBLEService.MESH_NOTIFICATION_CHANNEL_ID)){
                Log.d(TAG, "Delete unrecognized notification channel: " + channel.getId() + "\t" + channel.getName());
                notificationManager.deleteNotificationChannel(channel.getId());
            }
            else{
                Log.d(TAG, "Keep notification channel: " + channel.getId() + "\t" + channel.getName());
            }
        }
    }

    /**
     * This method deletes every notification channel of the app
     */
    public void deleteAllNotificationChannels(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null){
            return;
        }
        // Unlike deleteOldChannels, no ID is kept, not even the mesh channel. Each deletion is
        // wrapped on its own, so an exception on one channel does not stop the loop.
        for(NotificationChannel channel : notificationManager.getNotificationChannels()){
            try {
                Log.d(TAG, "Delete notification channel: " + channel.getId() + "\t" + channel.getName());
                notificationManager.deleteNotificationChannel(channel.getId());
            }
            catch (Exception e){

            }
        }
    }

    /**
     * Create a necessary channel for notifications
     * This is only necessary for Oreo and higher SDK versions
     *
     * Once channel is created, the settings can not be changed by the developer
     * If changes are made, new channel IDs MUST be made
     * SDK version: 26
     *
     * @param channelType  Creates a channel of the specified PushNotificationChannelType
     */
    private void createChannel(PushNotificationChannelType channelType){
        // Below API 26 nothing is created; on those versions sound, vibration and lights are set
        // per notification in generateNotification instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Both enum constants assign a channel in the switch, so the shared configuration
            // below always has an object to work on.
            NotificationChannel channel = null;

            switch (channelType){
                case DEFAULT:
                    //Create Default Channel
                    channel =
                            new NotificationChannel(
                                    DEFAULT_NOTIFICATION_CHANNEL_ID,
                                    DEFAULT_NOTIFICATION_CHANNEL_NAME,
                                    NotificationManager.IMPORTANCE_HIGH);

                    //Configure Default Channel
                    channel.setDescription("Titan HST Notification Channel");

                    break;
                case CRITICAL:
                    //Create Emergency Channel
                    channel =
                            new NotificationChannel(
                                    EMERGENCY_NOTIFICATION_CHANNEL_ID,
                                    EMERGENCY_NOTIFICATION_CHANNEL_NAME,
                                    NotificationManager.IMPORTANCE_HIGH);

                    //Configure Emergency Channel
                    channel.setDescription("Emergency Titan HST Notification Channel");
                    channel.setBypassDnd(true);
                    channel.setShowBadge(true);

                    break;
            }

            // The channel sound is the app's raw "tone" resource, addressed by an android.resource
            // URI built from the package name and played with notification usage.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            channel.enableLights(true);
            channel.setSound(Uri.parse(
                    String.format("android.resource://%s/raw/tone", context.getPackageName())
            ), audioAttributes);
            channel.setLightColor(ContextCompat.getColor(context, R.color.red));
            // Vibration timing in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(true);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);

            //Post the channels in the manager
            if(manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "receive action => " + intent.getAction());

        Bundle extras = intent.getExtras();
        // Broadcasts with no extras cannot carry a notification and are ignored.
        if (extras == null){
            return;
        }

        Serializable notificationObj;
        // Any exception while reading the serialized extra drops the broadcast after the stack
        // trace is printed.
        try {
            notificationObj = extras.getSerializable(TitanFirebaseMessagingService.NOTIFICATION_KEY);
        } catch (Exception e){
            e.printStackTrace();
            return;
        }

        // instanceof is also false for null, so a missing NOTIFICATION extra ends here too.
        if(!(notificationObj instanceof TitanPushNotification)){
            Log.e(TAG, "onReceive: object is not a " + TitanPushNotification.class.getSimpleName());

            return;
        }

        TitanPushNotification pushNotification = (TitanPushNotification)notificationObj;
        // False for broadcasts from the messaging service, true only when the tap on a
        // notification posted below comes back.
        boolean isAlreadyPending = extras.getBoolean(PENDING_EXTRA);

        // don't show chat messages if we are currently chatting
        if (pushNotification.type == TitanPushNotification.PushNotificationType.CHAT && this.context != null && !((MainActivity)this.context).isDestroyed()) {
            Log.d(TAG, "onReceive: notification is chat message, while app is open, not going to show it.");

            return;
        }

        if (isAlreadyPending) {
            Log.d(TAG, "onReceive: isAlreadyPending");

            // Request code 0 plus an intent that matches the original (extras are not part of
            // PendingIntent matching) resolves to the token the notification held, so cancelling
            // it invalidates that tap target before the responder acts.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
            pi.cancel();

            this.responder.respondToPushNotification(pushNotification);

        }
        else {
            Log.d(TAG, "onReceive: !isAlreadyPending");

            // Runs for every first delivery that was not filtered above, before the responder is
            // asked whether the notification is pending.
            this.responder.receivedPushNotification(pushNotification);

            if (this.responder.isPendingNotification(pushNotification)) {
                Log.d(TAG, "onReceive: responder.isPendingNotification(pushNotification)");


                // Tagging the received intent means the notification's tap rebroadcasts it with
                // PENDING true, which routes it into the branch above.
                intent.putExtra(PENDING_EXTRA, true);

                // FLAG_UPDATE_CURRENT replaces the extras of any existing request-code-0
                // PendingIntent. A later pending push therefore overwrites the payload an earlier
                // notification would deliver.
                PendingIntent actionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Pending notifications are always posted on the critical channel, whatever their
                // push type.
                generateNotification(actionIntent, pushNotification.message, PushNotificationChannelType.CRITICAL);
            }
            else{
                Log.d(TAG, "onReceive: !responder.isPendingNotification(pushNotification)");

            }
        }
    }

    private void generateNotification(final PendingIntent actionIntent,
                                      final String message,
                                      PushNotificationChannelType channelType) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // DEFAULT_NOTIFICATION_CHANNEL_ID is used for every type other than CRITICAL
        String channelID = DEFAULT_NOTIFICATION_CHANNEL_ID;

        Log.d(TAG, "generateNotification: " + message);

        // Only CRITICAL changes the channel. DEFAULT, and any other value, keeps the default
        // channel ID.
        switch (channelType){
            case CRITICAL:
                //Get notification channel from manager
                channelID = EMERGENCY_NOTIFICATION_CHANNEL_ID;
                break;
            //Don't create a new case for DEFAULT because it should be the resulting case
            //for all other cases with no existing channel
        }

        // Without a NotificationManager nothing is posted.
        if(notificationManager == null){
            return;
        }

        // From API 26 the channel supplies sound, lights and vibration. The fixed ID 1 makes each
        // new notification replace the one shown before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.notify(1, new NotificationCompat.Builder(this.context, channelID)
                    .setSmallIcon(R.mipmap.notification_icon)
                    .setContentIntent(actionIntent)
                    .setColor(context.getColor(R.color.colorPrimary))
                    .setAutoCancel(true)
                    .setContentTitle(this.context.getString(R.string.app_name))
                            .setNumber(1)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .build());
        }
        else{
            // Before API 26 there is no channel, so maximum priority and the tone sound are set on
            // the notification itself.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.context);
            notificationBuilder.setContentIntent(actionIntent)
                    .setTicker(message)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSmallIcon(R.mipmap.notification_icon)
                    .setSound(Uri.parse(
                            String.format(
                                    "android.resource://%s/raw/tone",
                                    context.getPackageName()
                            ))
                    )
                    .setContentTitle(this.context.getString(R.string.app_name))
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            Notification notification = notificationBuilder.build();
            // Vibration and lights come from the device defaults. DEFAULT_SOUND is left out so the
            // explicit tone set on the builder is kept.
            notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            int pushID = 0;

            notificationManager.notify(pushID, notification);
        }
    }

    /**
     * CRITICAL maps to the emergency channel ID; DEFAULT maps to the default channel ID.
     */
    public enum PushNotificationChannelType{
        CRITICAL, DEFAULT
    }

    /**
     * Call order used by onReceive: receivedPushNotification on arrival, then
     * isPendingNotification to decide whether a critical notification is shown, then
     * respondToPushNotification when that notification is tapped.
     */
    public interface PushNotificationResponder {
        void respondToPushNotification(TitanPushNotification pushNotification);
        boolean isPendingNotification(TitanPushNotification pushNotification);
        void receivedPushNotification(TitanPushNotification pushNotification);
    }

}
