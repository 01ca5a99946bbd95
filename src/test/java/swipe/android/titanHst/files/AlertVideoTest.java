package swipe.android.titanHst.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.VideoActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.alerts.Server;
import swipe.android.titanHst.stubserver.StubServer;

/** J12: an alert's live video, from its sender's camera to a user who watches it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AlertVideoTest {

    private static ActivityController<VideoActivity> video(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(VideoActivity.class, intent).setup();
    }

    /** J12: the sender streams (the server marks the alert's video call), another user opens the alert's video and sees it until the sender stops. */
    @Test
    public void viewerWatchesTheAlertVideoUntilTheSenderStops() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        App.signIn("teacher@example.org", "Teacher123!");
        for (JSONObject alert : StubServer.store().alerts()) {
            alert.put("active", false);
        }
        Server.sendAlert("teacher@example.org", "at-medical");
        // On the teacher's phone the alert is active; they start its video.
        MainActivity senderMain = App.startMain();
        // Without a camera the sender is told so and does not go live.
        Screen.tap(senderMain, "video_icon");
        App.settle();
        ActivityController<VideoActivity> noCamera = video(senderMain);
        App.waitFor(() -> Screen.text(noCamera.get()).contains("No camera is available."));
        App.settle();
        assertFalse(Screen.text(noCamera.get()).contains("LIVE"));
        noCamera.pause().stop().destroy();
        ShadowCamera.addCameraInfo(0, back);
        Screen.tap(senderMain, "video_icon");
        App.settle();
        ActivityController<VideoActivity> sender = video(senderMain);
        App.waitFor(() -> Screen.text(sender.get()).contains("LIVE"));
        assertTrue(StubServer.store().alerts().get(0).getBoolean("ongoingVideoCall"));
        assertTrue(Screen.text(sender.get()).contains("0 viewers"));

        // The admin, on another phone, opens the alert from the inbox and picks its video.
        App.signIn("admin@example.org", "Admin123!");
        MainActivity main = App.startMain();
        main.getTablayout().getTabAt(main.getTabTypes().indexOf(TabType.INBOX)).select();
        App.settle();
        Screen.tapText(main, "ALERTS");
        App.settle();
        Ui.tap(main, "Medical Alert");
        Ui.menu(main, R.id.video);
        ActivityController<VideoActivity> viewer = video(main);
        App.waitFor(() -> Screen.text(sender.get()).contains("1 viewers"));
        String screen = Screen.text(viewer.get());
        assertTrue(screen, screen.contains("Taylor Reed") && screen.contains("LIVE"));
        assertEquals("Live video of: Taylor Reed", Screen.find(viewer.get(), "video_view").getContentDescription());
        assertNull(Screen.find(viewer.get(), "toggle_camera"));
        // Recreated (e.g. turned), the viewer's screen still shows whose video it is.
        viewer.recreate();
        App.settle();
        assertEquals("Live video of: Taylor Reed", Screen.find(viewer.get(), "video_view").getContentDescription());

        // The teacher stops streaming: the admin is told the video is no longer broadcast.
        App.signIn("teacher@example.org", "Teacher123!");
        Screen.tap(sender.get(), "close");
        Screen.tapText(sender.get(), "Stop streaming");
        assertTrue(sender.get().isFinishing());
        sender.pause().stop().destroy();
        App.waitFor(() -> Screen.text(viewer.get()).contains("Taylor Reed is not broadcasting video"));
    }
}
