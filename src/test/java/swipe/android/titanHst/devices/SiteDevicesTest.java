/*
 * Robolectric tests that drive the device screens of MainActivity for the gateway list and the
 * location tags. They tap rows and menu items, then check both the text on screen and what
 * StubServer's store now holds. App.settle runs after each tap or menu click so the next fragment
 * is on top before Devices.top is checked. App.waitFor is used wherever the screen depends on a
 * server answer.
 */
package swipe.android.titanHst.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.fragments.hardware.AssetDetailsFragment;
import swipe.android.titanHst.fragments.hardware.EditAssetsDetailsFragment;
import swipe.android.titanHst.fragments.hardware.EditDeviceDetailsFragment;
import swipe.android.titanHst.fragments.hardware.EditDeviceSelectCategoryFragment;
import swipe.android.titanHst.fragments.hardware.LocationTagsMapFragment;
import swipe.android.titanHst.fragments.hardware.GatewayDetailsFragment;
import swipe.android.titanHst.stubserver.StubServer;

/**
 * Every test in the class runs on the same 400dp by 2400dp screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SiteDevicesTest {

    /** J29: an IoT manager opens a site's gateway, edits its name and room, and the server keeps them. */
    @Test
    public void j29EditAGatewaysDetails() {
        App.signIn("admin@example.org", "Admin123!");
        MainActivity main = App.startMain();
        Devices.open(main, "Gateways");
        // The gateway list fills only after the server answers, so the test waits for a known row
        // before tapping another.
        App.waitFor(() -> Screen.text(main).contains("Library Gateway"));
        assertTrue(Screen.text(main).contains("Library Gateway"));
        Devices.tapRow(main, "Main Office Gateway");
        App.settle();
        assertTrue(Devices.top(main) instanceof GatewayDetailsFragment);
        assertTrue(Screen.text(main).contains("Above the front desk"));

        // The edit item is clicked on the activity's options menu through its shadow, as the
        // toolbar would click it.
        Shadows.shadowOf(main).clickMenuItem(R.id.edit);
        App.settle();
        assertTrue(Devices.top(main) instanceof EditDeviceDetailsFragment);
        ((EditText) Devices.withText(main, "Main Office Gateway")).setText("Front Desk Gateway");
        ((EditText) Devices.withText(main, "101")).setText("102");
        Shadows.shadowOf(main).clickMenuItem(R.id.save_item);
        // Saving goes through the server before the details screen returns, so a settle alone is
        // not enough here.
        App.waitFor(() -> Devices.top(main) instanceof GatewayDetailsFragment);
        App.settle();
        assertTrue(Screen.text(main).contains("Front Desk Gateway"));

        // The gateway's name and room are nested in its configuration object, with the room one
        // level deeper under location.
        JSONObject config = StubServer.store().devices("gateways").get(0).optJSONObject("configuration");
        assertEquals("Front Desk Gateway", config.optString("name"));
        assertEquals("102", config.optJSONObject("location").optString("room"));
    }

    /** J29: an IoT manager gives an asset tag another category, then sees the asset tags on the map. */
    @Test
    public void j29AssetCategoryAndMap() {
        App.signIn("admin@example.org", "Admin123!");
        MainActivity main = App.startMain();
        Devices.open(main, "Location tags");
        // Swiping to the asset tags page selects its tab as tapping it does.
        ((ViewPager) Devices.top(main).getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        App.settle();
        // The asset page's search field text confirms that page 1 of the pager is the one showing.
        assertTrue(Screen.text(main).contains("[field] Search assets"));
        App.waitFor(() -> Devices.withText(main, "AED Main Hall") != null);
        Devices.tapRow(main, "AED Main Hall");
        App.settle();
        assertTrue(Devices.top(main) instanceof AssetDetailsFragment);

        Shadows.shadowOf(main).clickMenuItem(R.id.edit);
        App.settle();
        assertTrue(Devices.top(main) instanceof EditAssetsDetailsFragment);
        // Tapping the category row opens the category picker, whose rows load from the server
        // before "Laptop cart" can be tapped.
        Devices.tapRow(main, "AED");
        App.waitFor(() -> Devices.top(main) instanceof EditDeviceSelectCategoryFragment && Devices.withText(main, "Laptop cart") != null);
        Devices.tapRow(main, "Laptop cart");
        App.settle();
        Shadows.shadowOf(main).clickMenuItem(R.id.save_item);
        App.waitFor(() -> Devices.top(main) instanceof AssetDetailsFragment);
        App.settle();
        assertTrue(Screen.text(main).contains("Laptop cart"));
        // The first asset in the store is checked, and its category name must now be the picked
        // one.
        JSONObject asset = StubServer.store().devices("assets").get(0);
        assertEquals("Laptop cart", asset.optJSONObject("category").optString("name"));

        // Going back from the details returns to the list, where the location menu item opens the
        // map.
        main.onBackPressed();
        App.settle();
        Shadows.shadowOf(main).clickMenuItem(R.id.location);
        App.settle();
        assertTrue(Devices.top(main) instanceof LocationTagsMapFragment);
        // getMapAsync hands over the map in a later callback, so an AtomicReference carries it
        // into the wait condition.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) Devices.top(main).getChildFragmentManager().getFragments().get(0)).getMapAsync(map::set);
        // Exactly one marker is expected once the map holds the asset tags.
        App.waitFor(() -> map.get() != null && map.get().getMarkers().size() == 1);
    }
}
