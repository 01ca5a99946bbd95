/*
 * Checks the push path with the Firebase messaging service built directly. A new token must reach
 * the stub server's user record. Messages received while the main screen is paused are posted or
 * dropped by their type. The posted notification's tap intent, sent after resume, must select the
 * inbox tab. Two helpers build a RemoteMessage with both a data map and a notification part, and
 * read a posted notification by id from the shadow NotificationManager.
 */
package swipe.android.titanHst.background;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import swipe.android.titanHst.App;
import swipe.android.titanHst.Host;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.fcm.TitanFirebaseMessagingService;
import swipe.android.titanHst.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static Notification posted(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing is posted under this id; the unknown-type check relies on
        // that.
        return Shadows.shadowOf(manager).getNotification(id);
    }

    private static RemoteMessage push(String type, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("message", message);
        // Type and text go in the data map. The notification part repeats the text under a fixed
        // title.
        return new RemoteMessage(data, new RemoteMessage.Notification("Titan", message));
    }

    /** J30: the push token reaches the server; a lockdown pushed while the app is away is posted, and its tap opens the inbox. */
    @Test
    public void j30PushWhileAwayIsPostedAndItsTapOpensTheInbox() throws Exception {
        App.signIn("teacher@example.org", "Teacher123!");
        Host.bindServices();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TitanFirebaseMessagingService messaging = Robolectric.buildService(TitanFirebaseMessagingService.class).create().get();

        messaging.onNewToken("device-token-1");
        // The wait ends when the user record has a pushTokens array at all. The next line then
        // requires its first entry's token to be the one just given.
        App.waitFor(() -> StubServer.store().user("teacher@example.org").rec.optJSONArray("pushTokens") != null);
        assertEquals("device-token-1", StubServer.store().user("teacher@example.org").rec.optJSONArray("pushTokens").getJSONObject(0).getString("token"));

        // Pausing sends the app to the background before any message arrives, so both messages
        // take the path used while the app is away.
        controller.pause();
        messaging.onMessageReceived(push("999", "Unknown kind"));
        App.settle();
        // An unknown type posts nothing under id 1, which is the id the next, known-type message
        // is posted under.
        assertEquals(null, posted(1));
        messaging.onMessageReceived(push("5", "Lockdown at North High School"));
        App.settle();
        Notification shown = posted(1);
        assertEquals("Lockdown at North High School", shown.extras.getString(Notification.EXTRA_TEXT));

        controller.resume();
        // The screen is resumed before the tap is sent, so the tap reaches a live main screen. The
        // pager's current item must then equal the inbox tab's index.
        shown.contentIntent.send();
        App.settle();
        assertEquals(main.getTabTypes().indexOf(TabType.INBOX), main.getViewPager().getCurrentItem());
    }
}
