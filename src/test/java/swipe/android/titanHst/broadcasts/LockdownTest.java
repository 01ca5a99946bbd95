/*
 * Robolectric tests of the lockdown screen: the admin picks a role, confirms, and the StubServer
 * store records which roles are locked down for which site. Tapping the same role again ends the
 * lockdown, so toggleNorthHighStudents both starts and ends it. Users of a locked-down role see
 * the main screen's lockdown banner. A refused update must leave the admin on the lockdown screen
 * with nothing stored. A cancelled countdown must also leave nothing stored.
 */
package swipe.android.titanHst.broadcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import swipe.android.titanHst.App;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.fragments.LockdownFragment;
import swipe.android.titanHst.fragments.SendFragment;
import swipe.android.titanHst.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class LockdownTest {

    /** As the admin, toggles the North High students in the lockdown screen and confirms. */
    private static void toggleNorthHighStudents() {
        App.signIn("admin@example.org", "Admin123!");
        MainActivity main = App.startMain();
        Ui.tapText(Ui.openTab(main, TabType.SEND).getView(), "Lockdown");
        LockdownFragment lockdown = Ui.waitTop(main, LockdownFragment.class);
        Ui.tapText(lockdown.getView(), "Student");
        Screen.tap(main, "update_status");
        // "Yes" confirms the dialog; the screen returns to Send only after the update goes
        // through.
        Screen.tapText(main, "Yes");
        Ui.waitTop(main, SendFragment.class);
        // The admin is not in the locked-down role, so the admin's own banner stays hidden.
        assertFalse(main.getLockdownBanner().isVisible());
    }

    // J15: a lockdown starts, the locked-down student sees the banner; it ends, the banner goes
    @Test
    public void j15_startAndEndALockdownWithItsBanner() {
        toggleNorthHighStudents();
        // The store maps each site to its locked-down role ids; after the first toggle North High
        // holds exactly role-student.
        assertEquals(Collections.singletonList("role-student"), StubServer.store().lockdowns().get("ou-north"));

        App.signIn("student@example.org", "Student123!");
        MainActivity student = App.startMain();
        // The banner shows for a user whose role is locked down at their site.
        assertTrue(student.getLockdownBanner().isVisible());

        // The same toggle run a second time ends the lockdown, which leaves the map empty.
        toggleNorthHighStudents();
        assertTrue(StubServer.store().lockdowns().isEmpty());
        App.signIn("student@example.org", "Student123!");
        assertFalse(App.startMain().getLockdownBanner().isVisible());
    }

    // An update the server refuses is reported as failed, and the user stays on the lockdown screen
    @Test
    public void aRefusedLockdownUpdateIsReportedAsFailed() throws Exception {
        App.signIn("admin@example.org", "Admin123!");
        MainActivity main = App.startMain();
        Ui.tapText(Ui.openTab(main, TabType.SEND).getView(), "Lockdown");
        LockdownFragment lockdown = Ui.waitTop(main, LockdownFragment.class);
        Ui.tapText(lockdown.getView(), "Student");
        // Removing the lockdownOrgunits permission from the admin role makes the server refuse the
        // update.
        StubServer.store().role("role-admin").put("lockdownOrgunits", false);
        try {
            Screen.tap(main, "update_status");
            Screen.tapText(main, "Yes");
            App.waitFor(() -> Screen.text(main).contains("Unable to update lockdowns"));
            // On failure the app stays on the lockdown screen instead of returning to Send.
            assertTrue(Ui.top(main) instanceof LockdownFragment);
            assertFalse(StubServer.store().lockdowns().containsKey("ou-north"));
        } finally {
            // Restores the permission even when an assertion fails.
            StubServer.store().role("role-admin").put("lockdownOrgunits", true);
        }
    }

    // Update needs a change; the countdown before the update can be cancelled, and nothing is sent
    @Test
    public void lockdownNeedsAChangeAndItsCountdownCanBeCancelled() {
        App.signIn("admin@example.org", "Admin123!");
        MainActivity main = App.startMain();
        Ui.tapText(Ui.openTab(main, TabType.SEND).getView(), "Lockdown");
        LockdownFragment lockdown = Ui.waitTop(main, LockdownFragment.class);
        // With no role picked there is nothing to change, so update_status starts out disabled.
        assertFalse(Screen.find(main, "update_status").isEnabled());
        Ui.tapText(lockdown.getView(), "Staff");
        assertTrue(Screen.find(main, "update_status").isEnabled());
        Screen.tap(main, "update_status");
        Screen.tapText(main, "Yes");
        // Cancel is tapped during the countdown that follows the confirmation.
        Screen.tapText(main, "Cancel");
        App.settle();
        // Two settles let any queued work run, so the checks below see whether an update still
        // went out.
        App.settle();
        assertTrue(Ui.top(main) instanceof LockdownFragment);
        assertFalse(StubServer.store().lockdowns().containsKey("ou-north"));
    }
}
