/*
 * Follows one student location from a fused location fix, through the background location service
 * and a beacon scan, to the stub server. It then signs in as an admin and reads the marker on the
 * user-locations map. The two halves share only the stub server's store, because the student
 * screen is finished before the admin signs in. Polled waits carry each stage forward: the fix
 * reaching the activity, the location reaching the server, the map fragment opening and its
 * markers appearing.
 */
package swipe.android.titanHst.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.BackgroundLocationListener;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.devices.Devices;
import swipe.android.titanHst.fragments.UserLocationsMapFragment;
import swipe.android.titanHst.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class LocationTest {

    /** J31: a background fix and a location beacon put the student on the map of a user-tracking admin. */
    @Test
    public void j31BackgroundLocationShowsOnTheUserLocationsMap() {
        App.signIn("student@example.org", "Student123!");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity student = App.startMain();

        Location fix = new Location("fused");
        fix.setLatitude(40.0016);
        fix.setLongitude(-75.0024);
        fix.setTime(System.currentTimeMillis());
        // The student's role requires tracing: the app asks for background updates from its start.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        LocationServices.setLastLocation(fix);
        App.settle();
        Intent update = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundLocationListener.class.getName(), update.getComponent().getClassName());
        // Robolectric records started services without running them, so the test builds the
        // listener from the captured intent and runs one start command (flags 0, start id 1).
        Robolectric.buildService(BackgroundLocationListener.class, update).create().startCommand(0, 1);
        // The latitude is compared with == against the value set above, so the fix must reach the
        // activity without rounding.
        App.waitFor(() -> student.getLastKnownLocation() != null && student.getLastKnownLocation().getLatitude() == 40.0016);

        // A location beacon stays in range: each scan cycle reports it, until the fix reaches the server.
        List<Beacon> near = Collections.singletonList(new Beacon.Builder()
                .setId1("0x731e1ce8f1cdd4f24cba").setId2("0x00000000b0c1").setRssi(-62).build());
        // Reporting inside the condition repeats the beacon on every poll for as long as the
        // upload takes. The wait ends once the store holds a location for the student's user id.
        App.waitFor(() -> {
            BeaconManager.reportBeacons(near);
            return StubServer.store().location("u-student") != null;
        });
        student.finish();

        App.signIn("admin@example.org", "Admin123!");
        MainActivity admin = App.startMain();
        Devices.open(admin, "User tracking");
        Menu menu = Shadows.shadowOf(admin).getOptionsMenu();
        Menu sites = menu.findItem(R.id.select_organization_option).getSubMenu();
        // Walks the organization submenu and clicks each item whose title equals the site name. If
        // no title matches, no site is clicked.
        for (int i = 0; i < sites.size(); i++) {
            MenuItem site = sites.getItem(i);
            if ("North High School".contentEquals(site.getTitle())) {
                Shadows.shadowOf(admin).clickMenuItem(site.getItemId());
            }
        }
        App.settle();
        Devices.tapRow(admin, "Sam Lee");
        App.waitFor(() -> Devices.top(admin) instanceof UserLocationsMapFragment);
        App.settle();

        UserLocationsMapFragment map = (UserLocationsMapFragment) Devices.top(admin);
        AtomicReference<GoogleMap> shown = new AtomicReference<>();
        ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map_fragment_container)).getMapAsync(shown::set);
        App.waitFor(() -> shown.get() != null && !shown.get().getMarkers().isEmpty());
        List<Marker> markers = shown.get().getMarkers();
        // Exactly one marker, at the coordinates of the student's single fix, within 1e-6 degrees
        // on each axis.
        assertEquals(1, markers.size());
        assertEquals(40.0016, markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(-75.0024, markers.get(0).getPosition().longitude, 1e-6);
    }
}
