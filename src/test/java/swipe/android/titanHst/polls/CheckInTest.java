/*
 * Robolectric tests of safety status requests. An admin sends one to the staff role, the teacher
 * answers with a status, a comment and the device location, and the admin reads the report, its
 * responses and the map. Users switch by signing in again and starting a new main activity, while
 * the stub server's store keeps the data between them. Results are checked both on screen and in
 * the store's JSON.
 */
package swipe.android.titanHst.polls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.broadcasts.Ui;
import swipe.android.titanHst.fragments.SendFragment;
import swipe.android.titanHst.fragments.PopulationStatusReportMapFragment;
import swipe.android.titanHst.fragments.populationstatus.CheckInResponseFragment;
import swipe.android.titanHst.fragments.populationstatus.PopulationCustomStatusReportFragment;
import swipe.android.titanHst.fragments.populationstatus.PopulationCustomStatusReportResponseFragment;
import swipe.android.titanHst.fragments.populationstatus.PopulationStatusFragment;
import swipe.android.titanHst.fragments.populationstatus.SendPopulationStatusRequestFragment;
import swipe.android.titanHst.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class CheckInTest {

    /** Opens the check-in screen from the inbox's menu, on its status tab. */
    static PopulationStatusFragment openStatuses(MainActivity main) {
        // The check_in menu item is reached from the inbox tab.
        Ui.openTab(main, TabType.INBOX);
        Ui.tapMenu(main, "check_in");
        // Returns once the status screen is on top, so the caller can tap inside its view.
        return Ui.waitTop(main, PopulationStatusFragment.class);
    }

    // J18: a status request to the staff, a check-in with location and comment, the report of the
    // site's statuses (custom ones too), its responses and map
    @Test
    public void j18_requestAnswerAndReportSafetyStatus() {
        App.signIn("admin@example.org", "Admin123!");
        MainActivity main = App.startMain();
        Ui.tapText(Ui.openTab(main, TabType.SEND).getView(), "Safety status");
        // Staff is the role picked as recipient.
        Ui.tapText(Ui.top(main).getView(), "Staff");
        Screen.tap(main, "update_status");
        Screen.tapText(main, "Send");
        Ui.waitTop(main, SendFragment.class);
        assertTrue(Screen.text(main).contains("Status request sent."));
        // The test takes the first stored status request as the one it sent.
        JSONObject request = StubServer.store().statusRequests().get(0);
        // Picking Staff puts only role-staff in the request's role ids.
        assertEquals("[\"role-staff\"]", request.optJSONArray("roleIds").toString());

        App.signIn("teacher@example.org", "Teacher123!");
        // The location is set before the teacher's activity starts, and the assertion below
        // expects it in the response.
        Ui.locateDevice(40.002, -75.001);
        MainActivity teacher = App.startMain();
        Ui.tapText(openStatuses(teacher).getView(), "North High School");
        CheckInResponseFragment checkIn = Ui.waitTop(teacher, CheckInResponseFragment.class);
        Ui.tapText(checkIn.getView(), "Safe status");
        Ui.typeInto(checkIn.getView(), "Comment (optional)", "In room 12");
        Ui.tapMenu(teacher, "send_item");
        App.waitFor(() -> Screen.text(teacher).contains("Check-in sent."));
        // Responses are kept per request id and keyed by user id.
        JSONObject response = StubServer.store().statusResponses(request.optString("id")).get("u-teacher");
        assertEquals("Safe", response.optString("status"));
        assertEquals("In room 12", response.optString("message"));
        // A tolerance of 1e-6 is used to compare the latitude as a double.
        assertEquals(40.002, response.optJSONObject("location").optDouble("latitude"), 1e-6);

        App.signIn("admin@example.org", "Admin123!");
        MainActivity admin = App.startMain();
        Ui.tapText(openStatuses(admin).getView(), "Sent to: Staff");
        PopulationCustomStatusReportFragment report = Ui.waitTop(admin, PopulationCustomStatusReportFragment.class);
        // The report reads each status followed by its count: one Safe, and none Unsafe or
        // Sheltering.
        App.waitFor(() -> Ui.text(report.getView()).contains("Safe\n1\nUnsafe\n0\nSheltering\n0"));
        Ui.tapText(report.getView(), "Safe");
        PopulationCustomStatusReportResponseFragment responses = Ui.waitTop(admin, PopulationCustomStatusReportResponseFragment.class);
        App.waitFor(() -> Ui.text(responses.getView()).contains("Taylor Reed"));
        // Goes back from the responses to the report, whose menu leads to the map.
        admin.onBackPressed();
        Ui.waitTop(admin, PopulationCustomStatusReportFragment.class);
        Ui.tapMenu(admin, "all_location");
        PopulationStatusReportMapFragment map = Ui.waitTop(admin, PopulationStatusReportMapFragment.class);
        // One marker for the single located response, and its longitude must match the teacher's
        // device location.
        App.waitFor(() -> Ui.map(map.getView()).getMarkers().size() == 1);
        assertEquals(-75.001, Ui.map(map.getView()).getMarkers().get(0).getPosition().longitude, 1e-6);
    }

    // A role picked for a status request with select all, then taken back, leaves nothing to send
    @Test
    public void statusRequestRoleSelectedAndDeselectedLeavesNothingToSend() {
        App.signIn("admin@example.org", "Admin123!");
        MainActivity main = App.startMain();
        Ui.tapText(Ui.openTab(main, TabType.SEND).getView(), "Safety status");
        SendPopulationStatusRequestFragment form = Ui.waitTop(main, SendPopulationStatusRequestFragment.class);
        Ui.tapText(form.getView(), "Add by role");
        Ui.tapText(form.getView(), "Select all");
        // With a role selected the update button is enabled, and deselecting all disables it
        // again.
        assertTrue(form.getView().findViewById(R.id.update_status).isEnabled());
        Ui.tapText(form.getView(), "Deselect all");
        assertFalse(form.getView().findViewById(R.id.update_status).isEnabled());
    }
}
