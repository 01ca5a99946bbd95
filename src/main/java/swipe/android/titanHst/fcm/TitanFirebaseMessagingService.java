/*
 * Receives Firebase Cloud Messaging callbacks and keeps the device token registered with the
 * backend for authenticated users. Sent tokens are recorded through TitanUtils so unsent ones can
 * be retried. Incoming messages that have a notification payload become TitanPushNotification
 * objects, and each is rebroadcast inside this app under PUSH_BROADCAST_KEY for
 * PushNotificationBroadcastReceiver.
 */
package swipe.android.titanHst.fcm;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.api.PushNotificationsApi;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * PUSH_BROADCAST_KEY is the broadcast action; NOTIFICATION_KEY is the extra that
     * PushNotificationBroadcastReceiver reads back with getSerializable.
     */
    public static final String PUSH_BROADCAST_KEY = "PUSH_BROADCAST";
    public static final String NOTIFICATION_KEY = "NOTIFICATION";

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        Log.e(TAG, "TOKEN received");

        // StringUtils.isEmpty is true for both null and "", so neither case is processed.
        if (StringUtils.isEmpty(s)) {
            return;
        }

        String previousToken = TitanUtils.getFireBaseToken(this.getApplicationContext());
        if (s.equals(previousToken)) {
            // For an unchanged token, registration is retried only if this token was never marked
            // as sent and a user is logged in; otherwise nothing happens.
            if (!TitanUtils.hasSentFirebaseToken(this.getApplicationContext(), s) && UserManager.getInstance().isAuthenticated()) {
                new PushNotificationsApi().registerPushToken(this.getApplicationContext(), s, (success, data) -> {
                    if (success) {
                        TitanUtils.sentFirebaseToken(this.getApplicationContext(), s);
                    }
                }) ;
            }

            return;
        }

        // save the new fireBaseToken
        TitanUtils.saveFirebaseToken(this.getApplicationContext(), s);

        if (UserManager.getInstance().isAuthenticated()) {
            new PushNotificationsApi().registerPushToken(this.getApplicationContext(), s, (success, data) -> {
                if (success) {
                    // now that we have registered the new token, delete the old one
                    new PushNotificationsApi().removePushToken(previousToken, null);
                    TitanUtils.sentFirebaseToken(this.getApplicationContext(), s);
                }
            }) ;
        }

    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // only messages with a notification payload are handled
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notification Message Title: " + remoteMessage.getNotification().getTitle());
            Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());

            try {
                TitanPushNotification pushNotification = new TitanPushNotification(remoteMessage);
                sendPushNotificationIntent(pushNotification);

            } catch (TitanObjectCreationException e) {
                Log.d(TAG, "Unable to parse push notification: " + e.getMessage());
            }
        }
    }

    private void sendPushNotificationIntent(TitanPushNotification pushNotification) {
        Intent broadcastIntent = new Intent(PUSH_BROADCAST_KEY);
        // setPackage limits delivery to receivers inside this app. The notification goes in as a
        // Serializable extra, matching how the receiver reads it.
        broadcastIntent.setPackage(getApplicationContext().getPackageName());
        broadcastIntent.putExtra(NOTIFICATION_KEY, pushNotification);
        getApplicationContext().sendBroadcast(broadcastIntent);
    }


}
