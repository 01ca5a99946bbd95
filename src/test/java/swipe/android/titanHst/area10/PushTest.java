package swipe.android.titanHst.area10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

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
import swipe.android.titanHst.activities.DummyNotificationActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.fcm.TitanFirebaseMessagingService;
import swipe.android.titanHst.stubserver.StubServer;
import swipe.android.titanHst.utils.LocalInteractionsNotificationPublisher;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static Notification posted(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(manager).getNotification(id);
    }

    private static RemoteMessage push(String type, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("message", message);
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
        App.waitFor(() -> StubServer.store().user("teacher@example.org").rec.optJSONArray("pushTokens") != null);
        assertEquals("device-token-1", StubServer.store().user("teacher@example.org").rec.optJSONArray("pushTokens").getJSONObject(0).getString("token"));

        controller.pause();
        messaging.onMessageReceived(push("999", "Unknown kind"));
        App.settle();
        assertEquals(null, posted(1));
        messaging.onMessageReceived(push("5", "Lockdown at North High School"));
        App.settle();
        Notification shown = posted(1);
        assertEquals("Lockdown at North High School", shown.extras.getString(Notification.EXTRA_TEXT));

        controller.resume();
        shown.contentIntent.send();
        App.settle();
        assertEquals(main.getTabTypes().indexOf(TabType.INBOX), main.getViewPager().getCurrentItem());
    }

    /** The tracing reminder is a local notification; its tap goes through DummyNotificationActivity to the main screen. */
    @Test
    public void localReminderTapReachesTheMainScreen() throws Exception {
        App.signIn("student@example.org", "Student123!");
        MainActivity main = App.startMain();
        new LocalInteractionsNotificationPublisher().onReceive(main, new Intent());
        Notification reminder = posted(LocalInteractionsNotificationPublisher.NOTIFICATION_ID);
        assertTrue(reminder.extras.getString(Notification.EXTRA_TEXT).length() > 0);

        reminder.contentIntent.send();
        Intent tap = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DummyNotificationActivity.class.getName(), tap.getComponent().getClassName());
        DummyNotificationActivity dummy = Robolectric.buildActivity(DummyNotificationActivity.class, tap).setup().get();
        assertTrue(dummy.isFinishing());
        assertEquals(main.getTabTypes().indexOf(TabType.SCREENING), main.getViewPager().getCurrentItem());
    }
}
