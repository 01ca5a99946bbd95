/*
 * Robolectric tests of the medical request flow between a staff user who sends a request and an
 * admin provider who takes it, checked against the stub server's alert store. Each test signs in
 * as one user, starts the main activity, acts on the TMED tab, and then polls the server's JSON,
 * because the app's requests finish asynchronously. requestFromTeacher() sends a request through
 * MedicalRequestCoordinator rather than the screens, so provider tests start with a waiting
 * request. activeRequestOf() finds that request by its sender.
 */
package swipe.android.titanHst.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.ExoPlayerActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.chat.Tab;
import swipe.android.titanHst.data.MedicalRequestCoordinator;
import swipe.android.titanHst.fragments.tmed.MedicalRequestVideoConferenceFragment;
import swipe.android.titanHst.fragments.tmed.ViewMedicalRequestChatFragment;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.stubserver.StubServer;
import swipe.android.titanHst.utils.chat.messages.MessageInput;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MedicalRequestTest {

    /** J22: a staff member agrees to the consent form and waits in the provider's virtual waiting room. */
    @Test
    public void j22SendMedicalRequestAfterConsent() {
        // Signing in before startMain() makes the activity start as this user.
        App.signIn("teacher@example.org", "Teacher123!");
        // Granted before the activity starts, so the call screen finds the permissions already
        // held.
        grantCallPermissions();
        MainActivity main = App.startMain();
        Tab tmed = new Tab(main, TabType.TMED);
        tmed.tap(R.id.button);
        tmed.waitForText("I agree");
        tmed.tapText("I agree");
        tmed.waitForText("virtual waiting room");
        // The request must now be stored as the teacher's active medical alert, and
        // activeRequestOf() throws if it is not.
        JSONObject request = activeRequestOf("u-teacher");
        assertEquals("ou-north", request.optString("orgUnit"));
        // No provider has taken the request yet, so no assignedUser is embedded.
        assertFalse(request.optJSONObject("_embedded").has("assignedUser"));

        // The sender ends the visit from the call screen.
        tmed.tap(R.id.end_call);
        // tapInDialog matches the visible label, so the string resource is resolved through the
        // activity to get the app's own text.
        Tab.tapInDialog(main.getString(R.string.end_visit));
        // Polls the JSONObject read earlier until its active flag reads false.
        App.waitFor(() -> !request.optBoolean("active"));
    }

    /** J22: a provider takes a waiting request with recording, chats, calls again, ends the visit and finds both recordings. */
    @Test
    public void j22ProviderTreatsRequest() throws Exception {
        // Created by the teacher before the admin signs in, so the request is already waiting when
        // the admin's list loads.
        JSONObject request = requestFromTeacher();

        App.signIn("admin@example.org", "Admin123!");
        grantCallPermissions();
        MainActivity main = App.startMain();
        Tab tmed = new Tab(main, TabType.TMED);
        tmed.waitForText("Taylor Reed");
        tmed.tapText("Taylor Reed");
        // Tapping a waiting request opens the video conference screen.
        assertTrue(tmed.top() instanceof MedicalRequestVideoConferenceFragment);
        // Answering yes turns recording on, which the server then shows as recordingVideo.
        Tab.tapInDialog(main.getString(R.string.yes));
        App.waitFor(() -> request.optBoolean("recordingVideo"));
        // Taking the request assigns it to the admin by user id.
        assertEquals("u-admin", request.getJSONObject("_embedded").getJSONObject("assignedUser").getString("id"));

        tmed.tap(R.id.messages_button);
        // The message is typed and sent through the MessageInput widget itself, then the test
        // waits until the server holds a message under the request id.
        MessageInput input = tmed.top().getView().findViewById(R.id.message_input);
        input.getInputEditText().setText("How are you feeling?");
        input.getButton().performClick();
        App.waitFor(() -> !StubServer.store().alertMessages(request.optString("id")).isEmpty());
        // get(0) is the first stored message, which is the only one this test sends.
        assertEquals("How are you feeling?", StubServer.store().alertMessages(request.optString("id")).get(0).getString("message"));

        // The video menu item leads from the chat back to the call.
        tmed.menu(R.id.video);
        // A second call from the TREATING list is recorded too.
        tmed.tap(R.id.end_call);
        // Placing the call on hold lists the request under TREATING, and tapping it there starts
        // the second call.
        Tab.tapInDialog("Place on Hold");
        tmed.tapText("TREATING");
        tmed.tapText("Taylor Reed");
        // One file per recorded call, so two once the second call is recorded.
        App.waitFor(() -> request.optJSONArray("files").length() == 2);
        tmed.tap(R.id.end_call);
        Tab.tapInDialog(main.getString(R.string.end_visit));
        App.waitFor(() -> !request.optBoolean("active"));
        // After the visit ends, the request is listed under DISCHARGED.
        tmed.waitForText("DISCHARGED");
        tmed.tapText("DISCHARGED");
        tmed.tapText("Taylor Reed");
        assertTrue(tmed.top() instanceof ViewMedicalRequestChatFragment);
        tmed.waitForText("How are you feeling?");
        tmed.menu(R.id.recording);
        RecyclerView recordings = tmed.top().getView().findViewById(R.id.recycler_view);
        // Both recordings are listed.
        assertEquals(2, recordings.getAdapter().getItemCount());
        // Child 1 is the second row on screen, and the player intent must carry the url of
        // files[1].
        recordings.getChildAt(1).performClick();
        // Robolectric records started activities instead of launching them, so the next recorded
        // one is read here.
        Intent player = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(request.getJSONArray("files").getJSONObject(1).getString("url"), player.getStringExtra("VIDEO_URL_ARGUMENT"));
    }

    /** A provider who refuses the camera still joins the waiting request, and it is recorded. */
    @Test
    public void providerWithoutCameraJoinsRequest() {
        JSONObject request = requestFromTeacher();

        App.signIn("admin@example.org", "Admin123!");
        // Only audio is granted, and the camera is not, so opening the call asks for the camera.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = App.startMain();
        Tab tmed = new Tab(main, TabType.TMED);
        tmed.waitForText("Taylor Reed");
        tmed.tapText("Taylor Reed");
        // The pending request is answered as denied, with one result passed back under the request
        // code the app used.
        ShadowActivity.PermissionsRequest camera = Shadows.shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Lets the app react to the denial before the test checks which screen is on top.
        App.settle();
        assertTrue(tmed.top() instanceof MedicalRequestVideoConferenceFragment);
        Tab.tapInDialog(main.getString(R.string.yes));
        App.waitFor(() -> request.optBoolean("recordingVideo"));
    }

    /** Declining the consent form leaves the request unsent. */
    @Test
    public void declinedConsentSendsNothing() {
        App.signIn("teacher@example.org", "Teacher123!");
        grantCallPermissions();
        Tab tmed = new Tab(App.startMain(), TabType.TMED);
        // The count is taken first, so the check below holds whatever alerts earlier tests stored.
        int before = StubServer.store().alerts().size();
        tmed.tap(R.id.button);
        tmed.waitForText("I agree");
        tmed.tapText("Cancel");
        // Cancel returns to the starting screen.
        tmed.waitForText("Your provider");
        assertEquals(before, StubServer.store().alerts().size());
    }

    /** The teacher sends a medical request; returns it as the server holds it. */
    private static JSONObject requestFromTeacher() {
        TitanUser teacher = App.signIn("teacher@example.org", "Teacher123!");
        // Set to true only when the callback reports no error, and waitFor polls it until then.
        AtomicBoolean sent = new AtomicBoolean();
        // Sends for the first org unit in the teacher's list of units that allow sending medical
        // requests.
        new MedicalRequestCoordinator(teacher).sendMedicalRequest(teacher.orgUnitsWithSendMedicalRequests().get(0), null,
                error -> sent.set(error == null));
        App.waitFor(sent::get);
        return activeRequestOf("u-teacher");
    }

    /**
     * Package-private so other tests in this package can reuse it.
     */
    static void grantCallPermissions() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static JSONObject activeRequestOf(String userId) {
        for (JSONObject alert : StubServer.store().alerts()) {
            // Takes the first alert that is medical, active and sent by userId. Ended requests are
            // skipped, so after a visit ends this lookup throws for that sender.
            if (alert.optBoolean("medical") && alert.optBoolean("active") && alert.optString("senderId").equals(userId)) {
                return alert;
            }
        }
        throw new AssertionError("No active medical request of " + userId);
    }
}
