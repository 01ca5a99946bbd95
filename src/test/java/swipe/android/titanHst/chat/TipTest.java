/*
 * Follows an anonymous tip through two users: the teacher fills in the tip form from the SOS tab,
 * the test checks the SMS intent the app starts and hands its body to the stub server as an
 * incoming SMS, then the administrator signs in, answers the tip in its chat and resolves it from
 * the tip list. Each step is checked both on screen and in the stub server's tip store.
 */
package swipe.android.titanHst.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.fragments.tips.TipChatFragment;
import swipe.android.titanHst.stubserver.StubServer;
import swipe.android.titanHst.utils.chat.messages.MessageInput;

/**
 * The tall screen keeps more list rows laid out so they can be found by their text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class TipTest {

    /** J20: a staff member texts an anonymous tip; a responder answers it in its chat and resolves it. */
    @Test
    public void j20SendAnswerAndResolveTip() throws Exception {
        App.signIn("teacher@example.org", "Teacher123!");
        MainActivity main = App.startMain();
        Tab sos = new Tab(main, TabType.SOS);
        sos.menu(R.id.send_tip);
        sos.tapText("North High School");
        sos.tap(R.id.update_status);
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.input_form)).setText("Someone is vaping in the gym");
        form.findViewById(R.id.submit_btn).performClick();
        // The app sends the tip by starting an SMS activity; the test reads the body it would send
        // instead of sending anything.
        Intent sms = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("TIP NORTHHS Someone is vaping in the gym", sms.getStringExtra("sms_body"));
        // Delivers that body to the stub server as an SMS from this number, which creates the tip
        // and returns it with its id.
        JSONObject tip = StubServer.receiveSms("5550101002", sms.getStringExtra("sms_body"));
        main.finish();

        // The second sign-in replaces the teacher's session, so the next main screen belongs to
        // the administrator.
        App.signIn("admin@example.org", "Admin123!");
        MainActivity main2 = App.startMain();
        Tab inbox = new Tab(main2, TabType.INBOX);
        inbox.tapText("TIPS");
        inbox.tapText("Anonymous tip");
        assertTrue(inbox.top() instanceof TipChatFragment);
        inbox.waitForText("Someone is vaping in the gym");
        MessageInput input = inbox.top().getView().findViewById(R.id.message_input);
        input.getInputEditText().setText("Thanks, on our way");
        input.getButton().performClick();
        String id = tip.getString("id");
        // Two messages: the tip's own text is the first and the reply the second, so the reply is
        // read at index 1.
        App.waitFor(() -> StubServer.store().tipMessages(id).size() == 2);
        assertEquals("Thanks, on our way", StubServer.store().tipMessages(id).get(1).getString("text"));

        // Going back shows the tip list, where the tip is under Active tips until resolved.
        main2.onBackPressed();
        inbox.waitForText("Active tips");
        // The first tap is the row's Resolve action, the second confirms it in the dialog.
        inbox.tapText("Resolve");
        Tab.tapInDialog("Resolve");
        inbox.waitForText("Resolved tips");
        assertTrue(StubServer.store().tips().stream().anyMatch(t -> t.optString("id").equals(id) && t.optBoolean("resolved")));
    }
}
