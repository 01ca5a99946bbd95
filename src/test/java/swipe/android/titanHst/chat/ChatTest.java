/*
 * Drives the chat tab end to end under Robolectric against the stub server: each test signs in,
 * selects the chat tab through Tab, creates a conversation with startConversation, then works
 * through menus, views and dialogs and checks the result both on screen and in the stub server's
 * store. The first test also brings in a second user as a Participant on the live WebSocket
 * session, joins an audio conference through the REST endpoint, and stops the server so the
 * conversation must open from the device's saved copy. conversationNamed finds conversations by
 * their current name, so after a rename a test must look up the new name.
 */
package swipe.android.titanHst.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.VideoConferenceActivity;
import swipe.android.titanHst.activities.VoiceConferenceActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.fragments.ChatFragment;
import swipe.android.titanHst.fragments.userchat.ConversationsChatFragment;
import swipe.android.titanHst.fragments.userchat.ConversationsFragment;
import swipe.android.titanHst.stubserver.StubServer;
import swipe.android.titanHst.utils.chat.messages.MessageInput;

/**
 * The very tall screen (400 by 1600 dp) lets RecyclerView lay out many rows at once, so text
 * lookups, which see only laid-out and shown views, can reach rows far down a list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ChatTest {

    /** J21: start a conversation with a student, talk with her over the live session. */
    @Test
    public void j21StartConversationAndTalkLive() throws Exception {
        App.signIn("teacher@example.org", "Teacher123!");
        // The student's socket is opened before the message is sent, so it is already listening
        // when the live message goes out.
        Participant student = new Participant("student@example.org");
        Tab chat = new Tab(App.startMain(), TabType.CHAT);

        startConversation(chat, "Field trip");

        MessageInput input = chat.top().getView().findViewById(R.id.message_input);
        input.getInputEditText().setText("Bus leaves at 8");
        input.getButton().performClick();
        // Polls until the student's socket has received a receive_user_message whose text matches;
        // this proves live delivery, separate from the store check that follows.
        App.waitFor(() -> student.texts().contains("Bus leaves at 8"));

        JSONObject conversation = conversationNamed("Field trip");
        List<JSONObject> stored = StubServer.store().chatMessages(conversation.getString("id"));
        // Index 0 is the first message the store holds for this conversation, which here is the
        // only one sent so far.
        assertEquals("Bus leaves at 8", stored.get(0).getString("text"));

        student.say(conversation.getString("id"), "See you there");
        chat.waitForText("See you there");
        String shown = chat.text();
        // The assertion message is the whole screen text, so a failure shows what the chat
        // actually displayed.
        assertTrue(shown, shown.indexOf("Bus leaves at 8") < shown.indexOf("See you there"));
        // The socket is closed before the offline part, where the server is stopped.
        student.close();
        // The teacher's message is from two days ago.
        long sent = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(51);
        // Holding the store's monitor keeps this change from interleaving with any other code that
        // synchronizes on the store. 51 hours is two days plus three hours, so the message's clock
        // time differs from the current one by three hours, and the offline check below can tell
        // the stored time from the current time.
        synchronized (StubServer.store()) {
            stored.get(0).put("timestamp", sent);
        }

        // Reopened on a new main screen, the history comes from the server in the same order.
        MainActivity main = App.startMain();
        // A fresh MainActivity has none of the first screen's state, so the history shown must be
        // loaded again.
        Tab again = new Tab(main, TabType.CHAT);
        again.tapText("Field trip");
        again.waitForText("Bus leaves at 8");
        shown = again.text();
        assertTrue(shown, shown.indexOf("Bus leaves at 8") < shown.indexOf("See you there"));

        // Its video call opens the video screen; its voice call lists the student once she joins.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        again.menu(R.id.video);
        // peekNextStartedActivity leaves the intent queued; getNextStartedActivity on the next
        // line removes it, so the wait after the audio menu waits for a new intent rather than
        // this one.
        App.waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(VideoConferenceActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        again.menu(R.id.audio);
        App.waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        // Builds and starts the voice screen from the intent the app asked for, since Robolectric
        // only records started activities.
        Activity voice = Robolectric.buildActivity(VoiceConferenceActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        // The student joins the audio conference through the REST endpoint with her own token and
        // an empty body; the response is closed at once because only the side effect matters.
        new OkHttpClient().newCall(new Request.Builder().url(System.getProperty(StubServer.URL_PROPERTY) + "/chat/v1/conversations/" + conversation.getString("id") + "/audioconference")
                .header("Authorization", "Bearer " + StubServer.store().accessToken("student@example.org")).post(RequestBody.create(new byte[0])).build()).execute().close();
        App.waitFor(() -> !Screen.text(voice).contains("Waiting for others"));

        // With the server out of reach, the conversation opens from what the device saved, the message at its own time.
        String base = System.getProperty(StubServer.URL_PROPERTY);
        // Stopping the server makes every later request from the app fail.
        StubServer.stop();
        // The saved address is put back after the stop, so the app keeps targeting the old server
        // address, which no longer answers.
        System.setProperty(StubServer.URL_PROPERTY, base);
        Tab offline = new Tab(App.startMain(), TabType.CHAT);
        offline.waitForText("Field trip");
        offline.tapText("Field trip");
        offline.waitForText("Bus leaves at 8");
        // The time is formatted with the same pattern and default locale as the check expects,
        // from the stored timestamp; with the three-hour offset this passes only if the screen
        // shows the message's own time and not the current one.
        assertTrue(offline.text(), offline.text().contains(new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(sent))));
    }

    /** J21: participants, add a user, rename, archive and the archived list. */
    @Test
    public void j21ManageConversation() {
        App.signIn("teacher@example.org", "Teacher123!");
        MainActivity main = App.startMain();
        Tab chat = new Tab(main, TabType.CHAT);
        startConversation(chat, "Lab group");
        // Kept so the rename can be checked to keep the same conversation rather than create a new
        // one.
        String id = conversationNamed("Lab group").optString("id");

        chat.menu(R.id.participants);
        assertTrue(chat.text(), chat.text().contains("Sam Lee"));
        // Turning notifications off, once confirmed, mutes the conversation for the teacher.
        chat.tap(R.id.switch_item);
        Tab.tapInDialog("Disable");
        // mutedBy is read as text and searched for the teacher's id, so the check does not depend
        // on the array's order.
        App.waitFor(() -> conversationNamed("Lab group").optJSONArray("mutedBy").toString().contains("u-teacher"));
        chat.menu(R.id.add_person);
        SearchView search = chat.top().getView().findViewById(R.id.searchView);
        search.setQuery("Alex", false);
        chat.waitForText("Alex Morgan");
        chat.tapText("Alex Morgan");
        chat.waitForText("Alex Morgan");
        // Three participants: the user chosen in startConversation, the one just added, and, by
        // this count, the teacher who created it.
        assertEquals(3, conversationNamed("Lab group").optJSONArray("participants").length());

        chat.tapText("EDIT");
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.conversation_name_txt)).setText("Chemistry lab");
        rename.findViewById(R.id.submit_btn).performClick();
        chat.waitForText("Chemistry lab");
        assertEquals(id, conversationNamed("Chemistry lab").optString("id"));

        // Two back presses leave the conversation's screens; settle between them lets the first
        // transaction finish before the second.
        main.onBackPressed();
        App.settle();
        main.onBackPressed();
        App.waitFor(() -> chat.top() instanceof ConversationsFragment && chat.text().contains("Chemistry lab"));
        // The first tap is the row's Archive action, the second confirms it in the dialog.
        chat.tapText("Archive");
        Tab.tapInDialog("Archive");
        App.waitFor(() -> !chat.text().contains("Chemistry lab"));
        assertTrue(conversationNamed("Chemistry lab").optJSONArray("archivedBy").toString().contains("u-teacher"));
        // The archive menu switches to the archived list, where the conversation must show up
        // again.
        chat.menu(R.id.archive);
        chat.waitForText("Chemistry lab");
    }

    /** J21: a document picked on the device goes up to the media service and into the conversation. */
    @Test
    public void j21SendAttachment() throws Exception {
        App.signIn("teacher@example.org", "Teacher123!");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = App.startMain();
        Tab chat = new Tab(main, TabType.CHAT);
        startConversation(chat, "Permission slips");
        String id = conversationNamed("Permission slips").optString("id");

        chat.tap(R.id.attachmentButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, ChatFragment.FILES_OPTION, 0);
        File slip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slip.pdf");
        Files.write(slip.toPath(), "%PDF-1.4 slip".getBytes(StandardCharsets.UTF_8));
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(main).getNextStartedActivityForResult();
        // Answers the picker with a file URI; the intent taken from the recorded start lets
        // Robolectric route the result to the same request.
        Shadows.shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(slip)));
        chat.waitForText("Document");
        ((MessageInput) chat.top().getView().findViewById(R.id.message_input)).getButton().performClick();

        App.waitFor(() -> !StubServer.store().chatMessages(id).isEmpty());
        JSONObject media = StubServer.store().chatMessages(id).get(0).getJSONObject("media");
        // The stored media bytes must equal the file's bytes, proving the document went up to the
        // media service unchanged.
        assertEquals("%PDF-1.4 slip", new String(StubServer.store().mediaBytes(media.getString("mediaId")), StandardCharsets.UTF_8));

        // Back in the list, the conversation's latest message is the teacher's own attachment.
        main.onBackPressed();
        App.waitFor(() -> chat.top() instanceof ConversationsFragment && chat.text().contains("sent a picture"));
        assertTrue(chat.text(), chat.text().contains("You sent a picture"));
    }

    /**
     * Builds a conversation with one user through the new-conversation flow and fails unless it
     * ends on the open conversation screen.
     */
    private static void startConversation(Tab chat, String name) {
        chat.menu(R.id.new_conversation);
        chat.tapText("Add users...");
        chat.tapText("Student");
        chat.tapText("Sam Lee");
        chat.menu(R.id.done_item);
        ((EditText) chat.top().getView().findViewById(R.id.edit_text)).setText(name);
        chat.menu(R.id.start_item);
        assertTrue(chat.top() instanceof ConversationsChatFragment);
    }

    /**
     * Linear scan of the store's conversations; returns the first whose name matches and fails the
     * test if none does.
     */
    private static JSONObject conversationNamed(String name) {
        for (JSONObject c : StubServer.store().conversations()) {
            if (c.optString("name").equals(name)) {
                return c;
            }
        }
        throw new AssertionError("No conversation " + name + " on the server");
    }
}
