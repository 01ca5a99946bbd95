package swipe.android.titanHst.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.fragments.ChatFragment;
import swipe.android.titanHst.fragments.ContactMapFragment;
import swipe.android.titanHst.fragments.alerts.ActiveAlertChatFragment;
import swipe.android.titanHst.fragments.alerts.ViewAlertChatFragment;
import swipe.android.titanHst.stubserver.Store;
import swipe.android.titanHst.stubserver.StubServer;
import swipe.android.titanHst.utils.chat.messages.MessageInput;

/** Area 2: SOS and alerts, from the SOS tab and the inbox's alerts, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AlertsTest {

    private static JSONObject lastAlert() {
        return StubServer.store().alerts().get(0);
    }

    private static Activity start(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static GoogleMap mapOf(androidx.fragment.app.Fragment fragment) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        for (androidx.fragment.app.Fragment child : fragment.getChildFragmentManager().getFragments()) {
            if (child instanceof SupportMapFragment) {
                ((SupportMapFragment) child).getMapAsync(map::set);
            }
        }
        App.settle();
        return map.get();
    }

    /** J9: the user picks an alert type on the SOS tab and sends it with the device's location. */
    @Test
    public void j9_sendAlertFromSosTab() throws Exception {
        MainActivity main = Sos.open("teacher@example.org", "Teacher123!");
        int before = StubServer.store().alerts().size();
        // The server refuses the first try; the user is told, and a second tap sends it.
        StubServer.store().role("role-staff").put("sendAlerts", false);
        Sos.pickType(main, "Fire");
        Sos.here();
        Screen.tap(main, "send_alert_button");
        App.waitFor(() -> Screen.text(main).contains("The alert could not be sent."));
        StubServer.store().role("role-staff").put("sendAlerts", true);
        Sos.dismissDialog(main);
        Screen.tap(main, "send_alert_button");
        App.waitFor(() -> Screen.find(main, "end_alert_button") != null);

        String screen = Screen.text(main);
        assertTrue(screen, screen.contains("FIRE ALERT") && screen.contains("Alert sent."));
        assertEquals(before + 1, StubServer.store().alerts().size());
        JSONObject alert = lastAlert();
        assertEquals("at-fire", alert.getJSONObject("type").getString("id"));
        assertEquals("ou-north", alert.getString("orgUnit"));
        assertEquals("u-teacher", alert.getString("senderId"));
        assertEquals(40.0, alert.getDouble("latitude"), 1e-9);
        assertTrue(alert.getBoolean("validLocation"));
    }

    /** J9: an alert type that prompts for an emergency call offers the site's numbers; a pick dials it. */
    @Test
    public void j9_emergencyCallNumbersOfTheSite() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        MainActivity main = Sos.open("teacher@example.org", "Teacher123!");
        Sos.sendAlert(main, "Medical");
        Sos.dismissDialog(main);

        Screen.tapText(main, "Call help");
        App.settle();
        Sos.tapRow(Sos.dialog(), "Call Campus police");
        App.settle();
        Intent call = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15550199", call.getDataString());
    }

    /** J9: from the active alert's screen the user opens the add-alert page and sends a second alert at a site that allows several. */
    @Test
    public void j9_secondAlertFromTheActiveAlertScreen() throws Exception {
        MainActivity main = Sos.open("admin@example.org", "Admin123!");
        Sos.sendAlert(main, "Fire");
        Sos.dismissDialog(main);
        String first = lastAlert().getString("id");
        ((androidx.viewpager.widget.ViewPager) Screen.find(main, "view_pager")).setCurrentItem(1);
        App.settle();
        Screen.tap(main, "add_alert_icon");
        App.settle();
        assertTrue(Screen.text(main).contains("South Middle School\n[text] Select your alert"));
        Sos.pickType(Sos.dialog(), "Medical");
        Sos.dialog().findViewById(R.id.send_alert_button).performClick();
        App.waitFor(() -> Screen.text(main).contains("Alert sent."));

        String screen = Screen.text(main);
        assertTrue(screen, screen.contains("MEDICAL ALERT\n[text] South Middle School\n[text] Alert 2 of 2"));
        assertEquals("at-medical", lastAlert().getJSONObject("type").getString("id"));
        assertEquals("ou-south", lastAlert().getString("orgUnit"));
        assertTrue(lastAlert().getBoolean("active") && StubServer.store().alerts().get(1).getBoolean("active"));
        assertEquals(first, StubServer.store().alerts().get(1).getString("id"));
    }

    /** J9: South Middle stops taking several alerts while the add-alert page is open, and the user's alert there is already active: the page closes, and the active alert screen brings in that alert. */
    @Test
    @SuppressWarnings("unchecked")
    public void j9_alertThatExistsClosesTheAddAlertPage() throws Exception {
        MainActivity main = Sos.open("admin@example.org", "Admin123!");
        Sos.sendAlert(main, "Fire");
        Sos.dismissDialog(main);
        ((androidx.viewpager.widget.ViewPager) Screen.find(main, "view_pager")).setCurrentItem(1);
        App.settle();
        Screen.tap(main, "add_alert_icon");
        App.settle();
        Sos.pickType(Sos.dialog(), "Medical");
        Server.call("admin@example.org", "POST", "alerts", new JSONObject().put("alert", new JSONObject().put("type", "at-medical").put("orgUnit", "ou-south").put("latitude", 40.0).put("longitude", -75.0)));
        Field orgUnits = Store.class.getDeclaredField("orgUnits");
        orgUnits.setAccessible(true);
        JSONObject south = ((Map<String, JSONObject>) orgUnits.get(StubServer.store())).get("ou-south").getJSONObject("configuration").put("allowMultipleAlerts", false);
        int before = StubServer.store().alerts().size();
        Sos.dialog().findViewById(R.id.send_alert_button).performClick();
        App.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        south.put("allowMultipleAlerts", true);
        assertEquals(before, StubServer.store().alerts().size());
        App.waitFor(() -> Screen.text(main).contains("MEDICAL ALERT\n[text] South Middle School\n[text] Alert 2 of 2"));
    }

    /** J10: the active alert's chat sends a typed message, shows one from another user, and invites a user. */
    @Test
    public void j10_activeAlertChatAndInvitees() throws Exception {
        MainActivity main = Sos.open("teacher@example.org", "Teacher123!");
        String id = openOwnAlertChat(main);
        assertTrue(Sos.top(main) instanceof ActiveAlertChatFragment);

        ((MessageInput) Screen.find(main, "message_input")).getInputEditText().setText("Student fainted in room 4");
        Screen.tap(main, "messageSendButton");
        App.waitFor(() -> StubServer.store().alertMessages(id).size() == 1);
        assertEquals("Student fainted in room 4", StubServer.store().alertMessages(id).get(0).getString("message"));
        assertEquals("u-teacher", StubServer.store().alertMessages(id).get(0).getJSONObject("_embedded").getJSONObject("user").getString("id"));

        Server.message("admin@example.org", id, "Nurse is coming");
        App.waitFor(() -> Screen.text(main).contains("Nurse is coming"));
        String screen = Screen.text(main);
        // Newest first from the top of the list's views, once each.
        assertTrue(screen, screen.indexOf("Nurse is coming") < screen.indexOf("Student fainted in room 4"));
        assertEquals(screen, screen.indexOf("Student fainted in room 4"), screen.lastIndexOf("Student fainted in room 4"));

        Sos.menu(main, "add_or_remove_users");
        App.settle();
        ((androidx.appcompat.widget.SearchView) Sos.find(Sos.dialog(), androidx.appcompat.widget.SearchView.class)).setQuery("Alex", false);
        App.settle();
        Sos.tapRow(Sos.dialog(), "Alex Morgan");
        Screen.tapText(main, "Save");
        App.waitFor(() -> lastAlert().optJSONArray("addedUsers").length() == 1);
        assertEquals("u-admin", lastAlert().getJSONArray("addedUsers").getString(0));
    }

    /** Sends a medical alert from the SOS tab and opens its chat; gives the alert's id. */
    private static String openOwnAlertChat(MainActivity main) throws Exception {
        Sos.sendAlert(main, "Medical");
        Sos.dismissDialog(main);
        Screen.tap(main, "chat_icon");
        App.settle();
        return lastAlert().getString("id");
    }

    /** Attaches a photo from the device's files with the chat's attachment button, as the file picker returns it. */
    private static void attachPhoto(MainActivity main) throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Screen.tap(main, "attachmentButton");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, ChatFragment.FILES_OPTION, 0);
        File photo = new File(main.getCacheDir(), "room4.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent picker = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        App.settle();
    }

    /** The shown image of a message in the chat on top, or null. */
    private static android.widget.ImageView chatImage(MainActivity main) {
        View image = Sos.top(main).getView().findViewById(R.id.messages_list).findViewById(R.id.image);
        return image != null && image.isShown() ? (android.widget.ImageView) image : null;
    }

    /** J10: a photo attached in the active alert's chat goes up to the media service, into the alert, and shows in the chat. */
    @Test
    public void j10_photoInTheAlertChat() throws Exception {
        MainActivity main = Sos.open("teacher@example.org", "Teacher123!");
        String id = openOwnAlertChat(main);
        attachPhoto(main);
        Screen.tap(main, "messageSendButton");
        App.waitFor(() -> StubServer.store().alertMessages(id).size() == 1);

        JSONObject message = StubServer.store().alertMessages(id).get(0);
        assertEquals("image", message.getString("contentMimeType"));
        byte[] photo = StubServer.store().mediaBytes(message.getString("contentPath").replaceAll(".*/", ""));
        assertEquals(40, android.graphics.BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
        App.waitFor(() -> chatImage(main) != null && chatImage(main).getDrawable() != null);
    }

    /** J10: a photo that can't reach the media service is reported as not uploaded. */
    @Test
    public void photoThatCannotBeUploadedIsReported() throws Exception {
        MainActivity main = Sos.open("teacher@example.org", "Teacher123!");
        openOwnAlertChat(main);
        attachPhoto(main);
        String base = System.getProperty(StubServer.URL_PROPERTY);
        StubServer.stop();
        System.setProperty(StubServer.URL_PROPERTY, base);
        Screen.tap(main, "messageSendButton");
        App.waitFor(() -> Screen.text(main).contains(main.getString(R.string.could_not_upload_attachment)));
    }

    /** A photo sent as another user ends the alert is refused by the server: the user is told, and the chat shows no photo. */
    @Test
    public void refusedPhotoIsNotShownAsSent() throws Exception {
        App.signIn("admin@example.org", "Admin123!");
        Sos.endAllAlerts();
        // A second alert keeps the active alert's screen open once the first one ends.
        Server.sendAlert("admin@example.org", "at-fire");
        Server.call("admin@example.org", "POST", "alerts", new JSONObject().put("alert", new JSONObject().put("type", "at-medical").put("orgUnit", "ou-south").put("latitude", 40.0).put("longitude", -75.0)));
        MainActivity main = App.startMain();
        Screen.tap(main, "chat_icon");
        App.settle();
        String id = ((ActiveAlertChatFragment) Sos.top(main)).alert.getId();
        attachPhoto(main);
        Server.call("admin@example.org", "DELETE", "alerts/" + id, null);
        Screen.tap(main, "messageSendButton");
        App.waitFor(() -> "Could not upload attachment!".equals(ShadowToast.getTextOfLatestToast()));
        App.settle();
        assertEquals("event/ended", StubServer.store().alertMessages(id).get(0).getString("contentMimeType"));
        assertEquals(1, StubServer.store().alertMessages(id).size());
        assertEquals(null, chatImage(main));
    }

    /** J10: the alert's map shows the sender, takes a marker with a note, and the alert is ended. */
    @Test
    public void j10_alertMapMarkerAndEnd() throws Exception {
        MainActivity main = Sos.open("teacher@example.org", "Teacher123!");
        Sos.sendAlert(main, "Medical");
        Sos.dismissDialog(main);
        mapOf(Sos.top(main)).performMapClick(new LatLng(40, -75));
        App.settle();
        assertTrue(Sos.top(main) instanceof ContactMapFragment);
        GoogleMap map = mapOf(Sos.top(main));
        assertEquals(1, map.getMarkers().size());

        Sos.menu(main, "add_marker");
        App.settle();
        Sos.menu(main, "add");
        App.settle();
        ((android.widget.EditText) Sos.dialog().findViewById(R.id.edit_text)).setText("Nurse station");
        Sos.dialog().findViewById(R.id.submit_btn).performClick();
        App.waitFor(() -> map.getMarkers().size() == 2);
        assertEquals("Nurse station", lastAlert().getJSONArray("markers").getJSONObject(0).getString("message"));

        main.onBackPressed();
        App.settle();
        Sos.dismissDialog(main);
        Screen.tap(main, "end_alert_button");
        Screen.tapText(main, "End alert");
        App.waitFor(() -> Screen.find(main, "send_alert_button") != null);
        assertFalse(lastAlert().getBoolean("active"));
    }

    /** An alert that another user ends reaches the sender's screen as a push, which says it is resolved. */
    @Test
    public void alertEndedElsewhereIsAnnounced() throws Exception {
        MainActivity main = Sos.open("teacher@example.org", "Teacher123!");
        Sos.sendAlert(main, "Medical");
        Sos.dismissDialog(main);
        String id = lastAlert().getString("id");
        Server.call("admin@example.org", "DELETE", "alerts/" + id, null);
        java.util.Map<String, String> data = new java.util.HashMap<>();
        data.put("type", "2");
        data.put("subType", id);
        data.put("message", "The alert was resolved");
        Robolectric.buildService(swipe.android.titanHst.fcm.TitanFirebaseMessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data, new com.google.firebase.messaging.RemoteMessage.Notification("Titan", "The alert was resolved")));
        App.waitFor(() -> Screen.text(main).contains(main.getString(R.string.alert_resolved)));
    }

    /** J11: an ended alert is listed under resolved alerts; its chat shows the history in order with a date header. */
    @Test
    public void j11_endedAlertChatFromTheAlertsList() throws Exception {
        App.signIn("admin@example.org", "Admin123!");
        Sos.endAllAlerts();
        String id = Server.sendAlert("teacher@example.org", "at-fire");
        Server.message("teacher@example.org", id, "Smoke in room 12");
        Server.message("admin@example.org", id, "Leave by the east stairs");
        Server.call("teacher@example.org", "DELETE", "alerts/" + id, null);
        MainActivity main = Sos.open("admin@example.org", "Admin123!");
        main.getTablayout().getTabAt(main.getTabTypes().indexOf(TabType.INBOX)).select();
        App.settle();
        Screen.tapText(main, "ALERTS");
        App.settle();
        assertTrue(Screen.text(main).contains("Resolved alerts"));

        Sos.tapRow(main, "Fire Alert");
        App.waitFor(() -> Screen.text(main).contains("Smoke in room 12"));
        assertTrue(Sos.top(main) instanceof ViewAlertChatFragment);
        String screen = Screen.text(main);
        assertTrue(screen, screen.contains("SOS chat history"));
        int date = screen.indexOf(new java.text.SimpleDateFormat("d MMMM yyyy").format(new java.util.Date()));
        int first = screen.indexOf("Smoke in room 12");
        int second = screen.indexOf("Leave by the east stairs");
        int ended = screen.indexOf("Taylor Reed ended the alert");
        assertTrue(screen, date >= 0 && first >= 0 && second >= 0 && ended >= 0);
        // The list runs newest first from the top of its view: the end, the reply, the first message, the day.
        assertTrue(screen, ended < second && second < first && first < date);
    }

    /** J12: the alert's voice conference starts on the server and connects through the voice library. */
    @Test
    public void j12_voiceConference() throws Exception {
        MainActivity main = Sos.open("teacher@example.org", "Teacher123!");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Sos.sendAlert(main, "Medical");
        Sos.dismissDialog(main);
        Screen.tap(main, "audio_icon");
        App.waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(lastAlert().getBoolean("conference"));

        Activity voice = start(Shadows.shadowOf(main).getNextStartedActivity());
        App.waitFor(main::isInActiveCall);
        String screen = Screen.text(voice);
        assertTrue(screen, screen.contains("Your alert") && screen.contains("End"));
        Server.call("admin@example.org", "POST", "alerts/" + lastAlert().getString("id") + "/conference", null);
        App.waitFor(() -> !Screen.text(voice).contains("Waiting for others"));
    }

    /** Without a location fix the alert is not sent: after the wait the user is told the location is inaccurate. */
    @Test
    public void alertWithoutLocationIsNotSent() {
        MainActivity main = Sos.open("teacher@example.org", "Teacher123!");
        int before = StubServer.store().alerts().size();
        Sos.pickType(main, "Medical");
        Screen.tap(main, "send_alert_button");
        App.waitFor(() -> Screen.text(main).contains("The location is inaccurate."));
        assertEquals(before, StubServer.store().alerts().size());
    }

    /** The server refuses a second alert at a site while the user has one there: the app shows the one that is active. */
    @Test
    public void secondAlertAtTheSameSiteLeadsToTheActiveOne() throws Exception {
        MainActivity main = Sos.open("teacher@example.org", "Teacher123!");
        String id = Server.sendAlert("teacher@example.org", "at-intruder");
        int before = StubServer.store().alerts().size();
        Sos.sendAlert(main, "Fire");
        assertEquals(before, StubServer.store().alerts().size());
        assertEquals(id, lastAlert().getString("id"));
        assertTrue(Screen.text(main).contains("INTRUDER ALERT"));
    }
}
