/*
 * Robolectric tests of polls, in which the admin composes and sends one, the teacher answers, and
 * the admin reads the report or ends the poll. pollForm() signs the admin in and fills the
 * question and the numbered responses, and each caller then adds recipients and sends. The second
 * test ends the poll while the teacher's answer screen stays open in its earlier activity, then
 * sends from that screen and expects a refusal with no reply stored.
 */
package swipe.android.titanHst.polls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.broadcasts.Ui;
import swipe.android.titanHst.fragments.PollReportMapFragment;
import swipe.android.titanHst.fragments.SendFragment;
import swipe.android.titanHst.fragments.polling.PollReportFragment;
import swipe.android.titanHst.fragments.polling.PollReportResponseFragment;
import swipe.android.titanHst.fragments.polling.PollResponseFragment;
import swipe.android.titanHst.fragments.polling.SendPollFragment;
import swipe.android.titanHst.fragments.populationstatus.PopulationStatusFragment;
import swipe.android.titanHst.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PollsTest {

    /** Signs the admin in and fills the poll form up to its recipients. */
    private static MainActivity pollForm(String question, String... responses) {
        App.signIn("admin@example.org", "Admin123!");
        MainActivity main = App.startMain();
        Ui.tapText(Ui.openTab(main, TabType.SEND).getView(), "Polling");
        SendPollFragment form = Ui.waitTop(main, SendPollFragment.class);
        Ui.typeInto(form.getView(), "Type a question", question);
        // Response fields are matched by their hint and numbered from 1, so responses[0] goes into
        // Response 1 (required).
        for (int i = 0; i < responses.length; i++) {
            Ui.typeInto(form.getView(), "Response " + (i + 1) + " (required)", responses[i]);
        }
        return main;
    }

    /** Opens the check-in screen from the inbox's menu, on its polls tab. */
    static PopulationStatusFragment openPolls(MainActivity main) {
        Ui.openTab(main, TabType.INBOX);
        Ui.tapMenu(main, "check_in");
        PopulationStatusFragment polls = Ui.waitTop(main, PopulationStatusFragment.class);
        // Switches the same screen to its POLLS tab, so the returned fragment is the check-in
        // screen now showing polls.
        Ui.tapText(polls.getView(), "POLLS");
        return polls;
    }

    // J17: send a poll asking for location (it needs a question, two responses and recipients),
    // answer it, and read the report, its responses and map
    @Test
    public void j17_sendAnswerAndReportAPoll() {
        MainActivity main = pollForm("Bus or car?", "Bus");
        // With a question and only one response, send stays disabled.
        assertFalse(Ui.menu(main).findItem(R.id.send_item).isEnabled());
        Ui.typeInto(Ui.top(main).getView(), "Response 2 (required)", "Car");
        // A question and two responses are still not enough without recipients.
        assertFalse(Ui.menu(main).findItem(R.id.send_item).isEnabled());
        Ui.toggle(Ui.top(main).getView(), "Request location");
        Ui.tapText(Ui.top(main).getView(), "Choose recipients");
        Ui.tapText(Ui.top(main).getView(), "Staff");
        Screen.tap(main, "button_done");
        // Send is enabled only once recipients are chosen.
        assertTrue(Ui.menu(main).findItem(R.id.send_item).isEnabled());
        Ui.tapMenu(main, "send_item");
        Ui.waitTop(main, SendFragment.class);
        assertTrue(Screen.text(main).contains("Poll sent."));
        // The first stored poll is taken as the one just sent.
        JSONObject poll = StubServer.store().polls().get(0);
        assertEquals("Bus or car?", poll.optString("question"));
        assertTrue(poll.optBoolean("requestLocation"));

        App.signIn("teacher@example.org", "Teacher123!");
        Ui.locateDevice(40.001, -75.002);
        MainActivity teacher = App.startMain();
        Ui.tapText(openPolls(teacher).getView(), "Bus or car?");
        PollResponseFragment answer = Ui.waitTop(teacher, PollResponseFragment.class);
        Ui.tapText(answer.getView(), "Car");
        // Without the location permission the user may decline to send, and can send later
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Ui.tapMenu(teacher, "send_item");
        Screen.tapText(teacher, "Don't send");
        // Declining leaves the answer unsent and send still enabled, so it can be tried again.
        assertTrue(Ui.menu(teacher).findItem(R.id.send_item).isEnabled());
        // The location is set again before the second send, which must reach the server.
        Ui.locateDevice(40.001, -75.002);
        Ui.tapMenu(teacher, "send_item");
        App.waitFor(() -> Screen.text(teacher).contains("Your response was sent."));
        JSONObject reply = StubServer.store().pollReplies(poll.optString("id")).get("u-teacher");
        // Car is the second response, so the choice is stored as the string 2 inside an array.
        assertEquals("[\"2\"]", reply.optJSONArray("choice").toString());
        assertEquals(40.001, reply.optJSONObject("location").optDouble("latitude"), 1e-6);

        App.signIn("admin@example.org", "Admin123!");
        MainActivity admin = App.startMain();
        Ui.tapText(openPolls(admin).getView(), "Sent to: Staff");
        PollReportFragment report = Ui.waitTop(admin, PollReportFragment.class);
        // The report lists each numbered response with its count on the next line.
        App.waitFor(() -> Ui.text(report.getView()).contains("2. Car\n1"));
        Ui.tapText(report.getView(), "2. Car");
        PollReportResponseFragment responses = Ui.waitTop(admin, PollReportResponseFragment.class);
        App.waitFor(() -> Ui.text(responses.getView()).contains("Taylor Reed"));
        admin.onBackPressed();
        Ui.waitTop(admin, PollReportFragment.class);
        Ui.tapMenu(admin, "all_location");
        PollReportMapFragment map = Ui.waitTop(admin, PollReportMapFragment.class);
        App.waitFor(() -> Ui.map(map.getView()).getMarkers().size() == 1);
        assertEquals(-75.002, Ui.map(map.getView()).getMarkers().get(0).getPosition().longitude, 1e-6);
    }

    // An answer to a poll that ended meanwhile is refused, and the user is told so
    @Test
    public void answerToAnEndedPollIsRefused() {
        MainActivity main = pollForm("Lunch at noon?", "Yes", "No");
        Ui.tapText(Ui.top(main).getView(), "Choose recipients");
        Ui.tapText(Ui.top(main).getView(), "Staff");
        Screen.tap(main, "button_done");
        Ui.tapMenu(main, "send_item");
        Ui.waitTop(main, SendFragment.class);
        // Kept so the check after ending can confirm that the same poll was ended.
        String pollId = StubServer.store().polls().get(0).optString("id");

        App.signIn("teacher@example.org", "Teacher123!");
        MainActivity teacher = App.startMain();
        Ui.tapText(openPolls(teacher).getView(), "Lunch at noon?");
        PollResponseFragment answer = Ui.waitTop(teacher, PollResponseFragment.class);
        // The teacher picks an answer but does not send, and this activity stays open while the
        // admin ends the poll.
        Ui.tapText(answer.getView(), "Yes");

        App.signIn("admin@example.org", "Admin123!");
        MainActivity admin = App.startMain();
        // The first End tap is in the polls list, and the second confirms it.
        Ui.tapText(openPolls(admin).getView(), "End");
        Screen.tapText(admin, "End");
        App.waitFor(() -> !StubServer.store().polls().get(0).optBoolean("active"));
        assertEquals(pollId, StubServer.store().polls().get(0).optString("id"));

        // Signed back in as the teacher before sending from the activity left open earlier.
        App.signIn("teacher@example.org", "Teacher123!");
        Ui.tapMenu(teacher, "send_item");
        App.waitFor(() -> Screen.text(teacher).contains("This poll has ended."));
        // No reply is stored for the ended poll.
        assertTrue(StubServer.store().pollReplies(pollId).isEmpty());
    }
}
