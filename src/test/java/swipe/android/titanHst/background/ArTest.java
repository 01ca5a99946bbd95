/*
 * Sends an alert as the teacher through the app's alerts API, then signs in as an admin placed
 * just west of the sender and follows the inbox's alert to its map and on to the AR view. The test
 * draws the AR scene inside waits so that markers get placed, then reads the labels hung on the
 * scene's nodes to check name, distance and direction arrows. Finally it pauses and resumes the AR
 * fragment and checks that the sender still has exactly one label.
 */
package swipe.android.titanHst.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.google.ar.core.ArCoreApk;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.rendering.ViewRenderable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.api.AlertsApi;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.devices.Devices;
import swipe.android.titanHst.fragments.ArFragment;
import swipe.android.titanHst.fragments.ContactMapFragment;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.user.TitanUser;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ArTest {

    /**
     * Builds a GPS fix stamped with the current time and 5 m accuracy, so that code which rejects
     * old or vague fixes still takes it.
     */
    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** The label the AR scene shows over the marker of the alert's sender, once placed. */
    private static View markerLabel(ArSceneView scene) {
        List<View> labels = markerLabels(scene);
        return labels.isEmpty() ? null : labels.get(0);
    }

    /** The labels the AR scene shows over its markers, once placed. */
    private static List<View> markerLabels(ArSceneView scene) {
        List<View> labels = new ArrayList<>();
        // Looks one level below each top child of the scene and keeps only nodes whose renderable
        // is a view; the list follows the scene's child order, so markerLabel takes the first or
        // null.
        for (Node anchor : scene.getScene().getChildren()) {
            for (Node node : anchor.getChildren()) {
                if (node.getRenderable() instanceof ViewRenderable) {
                    labels.add(((ViewRenderable) node.getRenderable()).getView());
                }
            }
        }
        return labels;
    }

    /** J34: a responder opens an active alert's map and its AR view, which shows the sender with the distance and points the way. */
    @Test
    public void j34ArShowsTheSenderOfAnActiveAlert() {
        TitanUser teacher = App.signIn("teacher@example.org", "Teacher123!");
        TitanOrgUnit north = teacher.getOrgUnit("ou-north");
        AtomicBoolean sent = new AtomicBoolean();
        // Uses the second type the teacher may send at North High; the callback's success flag is
        // what the wait below polls, so a refused send never lets the wait pass.
        ApiCache.coreApi(north.core, AlertsApi.class).sendAlert(teacher.getSendableAlertTypesByOrg(north).get(1), north,
                new TitanLocation(fix(40.0, -75.0)), (success, response) -> sent.set(success));
        App.waitFor(sent::get);

        App.signIn("admin@example.org", "Admin123!");
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // With AR reported as supported and installed, and the camera permission granted, the map
        // can offer its AR view.
        ArCoreApk.setAvailability(ArCoreApk.Availability.SUPPORTED_INSTALLED);
        // The responder stands about 100 m west of the sender.
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(40.0, -75.0012));
        MainActivity main = App.startMain();
        main.getTablayout().getTabAt(main.getTabTypes().indexOf(TabType.INBOX)).select();
        App.settle();
        Screen.tapText(main, "ALERTS");
        App.settle();
        Devices.tapRow(main, "Fire Alert");
        App.settle();
        // Selecting the location menu item on the alert's screen is what brings up the contact
        // map.
        Shadows.shadowOf(main).clickMenuItem(R.id.location);
        App.settle();
        assertTrue(Devices.top(main) instanceof ContactMapFragment);

        Screen.tap(main, "ar_view");
        App.settle();
        assertTrue(Devices.top(main) instanceof ArFragment);
        ArSceneView scene = (ArSceneView) Screen.find(main, "arSceneView");
        // The 8 by 8 bitmap only gives draw a surface; the pixels are never checked.
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Each poll draws one frame so the scene can place its anchors, and it passes only once
        // the distance text is filled in.
        App.waitFor(() -> {
            scene.draw(canvas);
            View label = markerLabel(scene);
            return label != null && ((TextView) label.findViewById(R.id.distanceText)).getText().length() > 0;
        });
        View label = markerLabel(scene);
        assertEquals("Taylor Reed", ((TextView) label.findViewById(R.id.nameText)).getText().toString());
        // An offset of 0.0012 degrees of longitude at latitude 40 is roughly 100 m, which the app
        // shows in feet.
        assertEquals("Distance: 334.6 ft", ((TextView) label.findViewById(R.id.distanceText)).getText().toString());
        // The sender lies east of the responder, so only the right arrow should show.
        assertTrue(Screen.find(main, "right_arrow") != null);
        assertTrue(Screen.find(main, "left_arrow") == null);

        // The screen goes off and on again: the sender still has one marker.
        Fragment ar = Devices.top(main);
        // Capping the fragment at STARTED pauses it, and raising the cap to RESUMED resumes it;
        // commitNow applies each step at once.
        ar.getParentFragmentManager().beginTransaction().setMaxLifecycle(ar, Lifecycle.State.STARTED).commitNow();
        ar.getParentFragmentManager().beginTransaction().setMaxLifecycle(ar, Lifecycle.State.RESUMED).commitNow();
        // Five rounds of settling and drawing give the resumed scene time to place markers again,
        // so a duplicate marker would show up in the count.
        for (int i = 0; i < 5; i++) {
            App.settle();
            scene.draw(canvas);
        }
        assertEquals(1, markerLabels(scene).size());
    }
}
