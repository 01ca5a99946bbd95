/*
 * A Robolectric test of zone density notifications, in which two users are placed in the gym by
 * device location and a beacon, and the admin's inbox must then list the one notification raised.
 * inTheGym() runs one user's session until the server holds that user's location fix, then
 * finishes the activity before the next user signs in. The store's notification count is read
 * before and after to isolate the new entry.
 */
package swipe.android.titanHst.polls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.broadcasts.Ui;
import swipe.android.titanHst.fragments.ZoneDensityNotificationListFragment;
import swipe.android.titanHst.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ZoneDensityTest {

    /** The user's phone, in the gym, sees a location beacon until its fix reaches the server. */
    private static void inTheGym(String email, String password, String userId) {
        App.signIn(email, password);
        Ui.locateDevice(40.0016, -75.0026);
        MainActivity main = App.startMain();
        // The beacon is reported only after the activity has a last known location.
        App.waitFor(() -> main.getLastKnownLocation() != null);
        List<Beacon> near = Collections.singletonList(new Beacon.Builder()
                .setId1("0x731e1ce8f1cdd4f24cba").setId2("0x00000000b0c1").setRssi(-60).build());
        // The beacon is reported again on every poll, not once, until the server holds this user's
        // latitude.
        App.waitFor(() -> {
            BeaconManager.reportBeacons(near);
            JSONObject fix = StubServer.store().location(userId);
            return fix != null && fix.optDouble("latitude") == 40.0016;
        });
        main.finish();
    }

    // J19: two users in the gym pass its threshold of one; the admin's inbox lists the notification
    @Test
    public void j19_crowdedZoneIsListed() {
        StubServer.start();
        // The count is taken first, so notifications from earlier tests do not affect the check.
        int before = StubServer.store().zoneNotifications().size();
        inTheGym("teacher@example.org", "Teacher123!", "u-teacher");
        inTheGym("student@example.org", "Student123!", "u-student");
        // The second user in the gym passes its threshold of one, adding exactly one notification.
        assertEquals(before + 1, StubServer.store().zoneNotifications().size());
        // Its thresholdPassed value is two, one for each user in the gym.
        assertEquals(2, StubServer.store().zoneNotifications().get(0).optInt("thresholdPassed"));

        App.signIn("admin@example.org", "Admin123!");
        MainActivity admin = App.startMain();
        Ui.openTab(admin, TabType.INBOX);
        // The zone_notifications item is visible to the admin in the inbox menu.
        assertTrue(Ui.menu(admin).findItem(R.id.zone_notifications).isVisible());
        Ui.tapMenu(admin, "zone_notifications");
        ZoneDensityNotificationListFragment list = Ui.waitTop(admin, ZoneDensityNotificationListFragment.class);
        App.waitFor(() -> Ui.text(list.getView()).contains("Gym\n"));
        assertTrue(Ui.text(list.getView()).contains("Density threshold passed: 2"));
    }
}
