/*
 * Robolectric tests of the broadcast flows: an admin composes a broadcast or preset through the
 * Send tab, and the test checks what the stub server stored. Recipients are then checked in their
 * inbox under their own account. Each step goes through Ui, which settles the app after every tap
 * and throws an AssertionError when a label, field or enabled menu item is missing, so a tap also
 * acts as a check. App.signIn must come before App.startMain, since the screen opens for whoever
 * signed in last. The StubServer store is the shared state between the sending and the receiving
 * half of each test.
 */
package swipe.android.titanHst.broadcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import swipe.android.titanHst.App;
import swipe.android.titanHst.alerts.Server;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.ExoPlayerActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.fragments.SendFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.broadcasts.BroadcastCommentsFragment;
import swipe.android.titanHst.fragments.broadcasts.ScheduledBroadcastsListFragment;
import swipe.android.titanHst.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class BroadcastsTest {

    /** Signs the admin in and opens the broadcast form from the Send tab. */
    static MainActivity openBroadcastForm(String subject, String message) {
        // Signing in before startMain makes the main screen open for the admin; InboxTest also
        // reuses this helper.
        App.signIn("admin@example.org", "Admin123!");
        MainActivity main = App.startMain();
        // The broadcast form is reached from the Send tab's list, so the tab is opened first and
        // its view searched for the label.
        Ui.tapText(Ui.openTab(main, TabType.SEND).getView(), "Broadcast message");
        Ui.typeInto(Ui.top(main).getView(), "Enter subject", subject);
        Ui.typeInto(Ui.top(main).getView(), "Type message", message);
        return main;
    }

    // J14: form (Next needs a message, sending needs a recipient), recipients by site and role and
    // one individual user; it reaches their lists
    @Test
    public void j14_broadcastToStaffAndOneStudentReachesThem() {
        MainActivity main = openBroadcastForm("Fire drill", "");
        // With an empty message the form's send_item is disabled, which is the "Next needs a
        // message" rule.
        assertFalse(Ui.menu(main).findItem(R.id.send_item).isEnabled());
        Ui.typeInto(Ui.top(main).getView(), "Type message", "Drill at ten");
        // Ui.tapMenu throws unless the item is enabled, so this tap also proves that typing a
        // message enabled it.
        Ui.tapMenu(main, "send_item");
        BaseFragment recipients = Ui.top(main);
        // On the recipients screen the same item is disabled again until at least one recipient is
        // chosen.
        assertFalse(Ui.menu(main).findItem(R.id.send_item).isEnabled());
        Ui.tapText(recipients.getView(), "Staff");
        assertTrue(Ui.menu(main).findItem(R.id.send_item).isEnabled());
        Ui.tapText(recipients.getView(), "Select individual users");
        Ui.tapText(Ui.top(main).getView(), "North High School");
        ((SearchView) Ui.top(main).getView().findViewById(R.id.searchView)).setQuery("Sam", false);
        // The search filters the user list, so the list has to settle before "Sam Lee" can be
        // found and tapped.
        App.settle();
        Ui.tapText(Ui.top(main).getView(), "Sam Lee");
        Ui.tapMenu(main, "done_item");
        // Returning with done_item must leave a per-site summary on the recipients screen; one
        // user picked gives "1 users selected".
        assertTrue(Ui.text(recipients.getView()).contains("North High School: 1 users selected"));
        Ui.tapMenu(main, "send_item");
        Ui.waitTop(main, SendFragment.class);
        assertTrue(Screen.text(main).contains("Broadcast sent."));

        // Reads index 0, so this test relies on the send above being the first broadcast in the
        // store.
        JSONObject sent = StubServer.store().broadcasts().get(0);
        assertEquals("Fire drill", sent.optString("subject"));
        assertEquals("ou-north", sent.optString("orgUnit"));
        // recipientIds is matched as text, so order and any extra ids do not matter; both the role
        // choice and the single pick must appear.
        assertTrue(sent.optJSONArray("recipientIds").toString().contains("u-teacher"));
        assertTrue(sent.optJSONArray("recipientIds").toString().contains("u-student"));

        // A second sign-in switches accounts in the same test, so the student sees the inbox the
        // server now holds.
        App.signIn("student@example.org", "Student123!");
        BaseFragment inbox = Ui.openTab(App.startMain(), TabType.INBOX);
        assertTrue(Ui.text(inbox.getView()).contains("Drill at ten"));
    }

    // J13: a recipient opens a broadcast's comments and writes one, and translates the message
    @Test
    public void j13_recipientCommentsOnAndTranslatesABroadcast() {
        MainActivity admin = openBroadcastForm("Lunch", "Lunch moves to noon");
        Ui.tapMenu(admin, "send_item");
        Ui.tapText(Ui.top(admin).getView(), "Staff");
        Ui.tapMenu(admin, "send_item");
        Ui.waitTop(admin, SendFragment.class);
        // The id is kept so the comment written later can be looked up on the server.
        String id = StubServer.store().broadcasts().get(0).optString("id");

        App.signIn("teacher@example.org", "Teacher123!");
        MainActivity main = App.startMain();
        BaseFragment inbox = Ui.openTab(main, TabType.INBOX);
        Ui.tapText(inbox.getView(), "🌎 Translate");
        // The language list opens in a popup window outside the inbox view, so it is taken from
        // the application shadow.
        PopupWindow languages = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Ui.tapText(languages.getContentView(), "Spanish");
        // Translation completes later, so the test polls until the inbox shows the text with the
        // "[es]" prefix.
        App.waitFor(() -> Ui.text(inbox.getView()).contains("[es] Lunch moves to noon"));

        Ui.tapText(inbox.getView(), "Comments");
        BroadcastCommentsFragment comments = Ui.waitTop(main, BroadcastCommentsFragment.class);
        // The comment field's hint comes from a string resource, so it is looked up instead of
        // written out.
        Ui.typeInto(comments.getView(), main.getString(R.string.tap_to_leave_comment), "Noted");
        Screen.tap(main, "messageSendButton");
        App.waitFor(() -> StubServer.store().comments(id).size() == 1);
        // After the server has the comment, a settle lets the screen refresh before its text is
        // checked.
        App.settle();
        assertEquals("Noted", StubServer.store().comments(id).get(0).optString("message"));
        assertTrue(Ui.text(comments.getView()).contains("Noted"));
    }

    // J14: a scheduled broadcast is held back and listed among the scheduled broadcasts
    @Test
    public void j14_scheduledBroadcastIsListedAndHeldBack() {
        MainActivity main = openBroadcastForm("Assembly", "Assembly tomorrow");
        Ui.tapText(Ui.top(main).getView(), "Schedule later");
        Ui.tapMenu(main, "send_item");
        Ui.tapText(Ui.top(main).getView(), "Student");
        Ui.tapMenu(main, "send_item");
        // The scheduled path takes one more send_item tap than an immediate send before the
        // broadcast goes out.
        Ui.tapMenu(main, "send_item");
        Ui.waitTop(main, SendFragment.class);
        assertTrue(Screen.text(main).contains("Broadcast scheduled."));
        // The stored broadcast carries scheduled=true, which keeps it out of recipients' inboxes.
        assertTrue(StubServer.store().broadcasts().get(0).optBoolean("scheduled"));

        Ui.tapMenu(main, "schedule");
        ScheduledBroadcastsListFragment list = Ui.waitTop(main, ScheduledBroadcastsListFragment.class);
        App.waitFor(() -> Ui.text(list.getView()).contains("Assembly tomorrow"));

        App.signIn("student@example.org", "Student123!");
        BaseFragment inbox = Ui.openTab(App.startMain(), TabType.INBOX);
        // A scheduled broadcast must not reach the student yet.
        assertTrue(!Ui.text(inbox.getView()).contains("Assembly tomorrow"));
    }

    // J14: a preset is created from the preset list, then chosen to fill the form and sent
    @Test
    public void j14_presetIsCreatedThenUsed() {
        // Empty subject and message leave the form blank, so any text that shows later comes from
        // the preset.
        MainActivity main = openBroadcastForm("", "");
        Ui.tapText(Ui.top(main).getView(), "Or choose preset");
        // add_item on the preset list opens a new preset form with the same subject and message
        // fields.
        Ui.tapMenu(main, "add_item");
        Ui.typeInto(Ui.top(main).getView(), "Enter subject", "Evacuate");
        Ui.typeInto(Ui.top(main).getView(), "Type message", "Leave the building now");
        Ui.tapMenu(main, "send_item");
        Ui.tapText(Ui.top(main).getView(), "North High School");
        Ui.tapMenu(main, "send_item");
        Ui.tapText(Ui.top(main).getView(), "Staff");
        // save_item stores the preset instead of sending it; the wait below covers the server
        // round trip.
        Ui.tapMenu(main, "save_item");
        App.waitFor(() -> Ui.text(Ui.top(main).getView()).contains("Evacuate"));
        List<JSONObject> presets = StubServer.store().presets();
        assertEquals("Evacuate", presets.get(0).optString("title"));

        // Tapping a preset fills the broadcast form with its message.
        Ui.tapText(Ui.top(main).getView(), "Evacuate");
        assertTrue(Ui.text(Ui.top(main).getView()).contains("Leave the building now"));
        Ui.tapMenu(main, "send_item");
        // On the preset path the last step is save_item, and it sends the filled broadcast.
        Ui.tapMenu(main, "save_item");
        Ui.waitTop(main, SendFragment.class);
        JSONObject sent = StubServer.store().broadcasts().get(0);
        assertEquals("Leave the building now", sent.optString("message"));
        assertTrue(sent.optJSONArray("recipientIds").toString().contains("u-teacher"));
    }

    // J14: the admin records an audio message in the form and sends it; the server holds the recording
    @Test
    public void j14_recordedAudioMessageIsSentWithItsRecording() {
        // Granting the permissions up front means recording starts without a permission prompt.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Counts every sample handed to the app; the expected file length is derived from it.
        AtomicInteger heard = new AtomicInteger();
        // Replaces the microphone, so the recording holds a known value and a known length.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                // A microphone hands over a hum as it hears it, 16000 samples a second
                Arrays.fill(samples, offset, offset + size, (short) 3000);
                try {
                    // At 16000 samples a second, size samples last size/16 ms; 1600 samples sleep
                    // 100 ms, so recording runs at real-time pace.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    // An interrupted read hands over no samples, which keeps heard equal to what
                    // the app received.
                    return 0;
                }
                heard.addAndGet(size);
                return size;
            }
        });
        MainActivity main = openBroadcastForm("Chime", "");
        View form = Ui.top(main).getView();
        Ui.tapText(form, "Audio message");
        // The first click starts recording and the second stops it; settling between them lets
        // samples be read.
        form.findViewById(R.id.record).performClick();
        App.settle();
        form.findViewById(R.id.record).performClick();
        App.settle();
        // play_pause becomes enabled once a recording exists, so this proves one was made.
        assertTrue(form.findViewById(R.id.play_pause).isEnabled());
        Ui.tapMenu(main, "send_item");
        Ui.tapText(Ui.top(main).getView(), "Staff");
        Ui.tapMenu(main, "send_item");
        Ui.waitTop(main, SendFragment.class);
        assertTrue(Screen.text(main).contains("Broadcast sent."));

        JSONObject sent = StubServer.store().broadcasts().get(0);
        // WAV data is little-endian, so the buffer is set to that order before shorts are read.
        ByteBuffer wav = ByteBuffer.wrap(StubServer.store().mediaBytes(sent.optString("recordingMediaId"))).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        // The canonical WAV header is 44 bytes, so the first 16-bit sample sits at offset 44 and
        // must be the 3000 fed in.
        assertEquals(3000, wav.getShort(44));
        // Two bytes per sample after the header; 8000 samples heard gives 44 + 16000 = 16044
        // bytes.
        assertEquals(44 + 2 * heard.get(), wav.capacity());
        assertTrue(sent.optString("recordingURL").endsWith(sent.optString("recordingMediaId")));
    }

    // J14: a preset that carries a recording is edited and saved; the server still holds it with its recording
    @Test
    public void j14_editedPresetKeepsItsRecording() throws Exception {
        // The preset is created straight through the server API, so it already points at the media
        // "media-chime".
        Server.call("admin@example.org", "POST", "presetbroadcasts", new JSONObject().put("presetBroadcast", new JSONObject()
                .put("orgUnit", "ou-north").put("title", "Bell").put("message", "").put("recordingMediaId", "media-chime")
                .put("recipients", new JSONObject().put("roles", new JSONArray().put("role-staff")))));
        MainActivity main = openBroadcastForm("", "");
        Ui.tapText(Ui.top(main).getView(), "Or choose preset");
        App.waitFor(() -> Ui.text(Ui.top(main).getView()).contains("Bell"));
        // The edit button belongs to the row holding "Bell", so the row is found first and the
        // button looked up inside it.
        row(Ui.top(main), "Bell").findViewById(R.id.edit_button).performClick();
        App.settle();
        Ui.tapMenu(main, "send_item");
        // The preset is saved without changes to the form.
        Ui.tapMenu(main, "save_item");
        // Looks the preset up by title each time; findFirst().get() throws if no preset has that
        // title.
        Supplier<JSONObject> bell = () -> StubServer.store().presets().stream().filter(p -> p.optString("title").equals("Bell")).findFirst().get();
        // Saving gives the preset a new recordingMediaId, so the test waits until it differs from
        // "media-chime".
        App.waitFor(() -> !bell.get().optString("recordingMediaId").equals("media-chime"));

        byte[] wav = StubServer.store().mediaBytes(bell.get().optString("recordingMediaId"));
        // The new media must exist and start with the WAV "RIFF" tag, so the recording survived
        // the edit.
        assertTrue(wav != null && new String(wav, 0, 4).equals("RIFF"));
    }

    /** The row of the shown list that holds this text. */
    private static View row(BaseFragment list, String text) {
        // Climbs from the view holding the text up to its ancestor whose parent is the
        // RecyclerView, that is, the list row.
        View v = Screen.withText(list.getView(), text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    // J13/J14/J25: a broadcast carrying a recording (sent by the admin's device) is played by its recipient;
    // a broadcast's video shows in the inbox and its full-screen control opens the player
    @Test
    public void j25_recipientPlaysABroadcastsRecordingAndVideo() throws Exception {
        // The teacher signs in first so the main screen opens for the recipient; the broadcasts
        // are posted straight to the server as the admin.
        App.signIn("teacher@example.org", "Teacher123!");
        JSONObject broadcast = new JSONObject().put("orgUnit", "ou-north").put("subject", "Chime").put("message", "Listen")
                .put("roles", new JSONArray().put("role-staff")).put("recordingMediaId", "media-chime");
        Server.call("admin@example.org", "POST", "broadcasts", new JSONObject().put("broadcast", broadcast));
        // The server assigns recordingURL, which is needed below to register the media with the
        // media player shadow.
        String url = StubServer.store().broadcasts().get(0).optString("recordingURL");
        // The same JSON is reused for a second broadcast, now with a video attachment instead of a
        // recording.
        broadcast.remove("recordingMediaId");
        broadcast.put("message", "Watch").put("attachments", new JSONArray().put(new JSONObject().put("mediaId", "media-drill").put("type", "video")));
        Server.call("admin@example.org", "POST", "broadcasts", new JSONObject().put("broadcast", broadcast));
        // ShadowMediaPlayer only plays registered sources; this one lasts 2000 ms and needs no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        AtomicReference<MediaPlayer> player = new AtomicReference<>();
        // Captures each MediaPlayer the app creates, so its state can be checked after play.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player.set(mp));

        MainActivity main = App.startMain();
        BaseFragment inbox = Ui.openTab(main, TabType.INBOX);
        row(inbox, "Watch").findViewById(R.id.play_image).performClick();
        row(inbox, "Watch").findViewById(R.id.exo_fullscreen).performClick();
        // The full-screen control must start ExoPlayerActivity; the shadow records the intent
        // instead of launching it.
        assertEquals(ExoPlayerActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Ui.tapText(row(inbox, "Listen"), "Comments");
        BroadcastCommentsFragment opened = Ui.waitTop(main, BroadcastCommentsFragment.class);
        // The play control appears only after the recording is loaded, so the test waits for it
        // before clicking.
        App.waitFor(() -> opened.getView().findViewById(R.id.play_pause).isShown());
        opened.getView().findViewById(R.id.play_pause).performClick();
        assertTrue(player.get().isPlaying());
    }
}
