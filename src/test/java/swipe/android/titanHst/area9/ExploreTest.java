package swipe.android.titanHst.area9;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h2400dp")
public class ExploreTest {
    @Test
    public void explore() {
        App.signIn("admin@example.org", "Admin123!");
        MainActivity main = App.startMain();
        Shadows.shadowOf(main).clickMenuItem(R.id.me);
        App.settle();
        System.out.println("=== me");
        System.out.println(Screen.text(main));
        Screen.tapText(main, "My Devices");
        App.settle();
        System.out.println("=== my devices");
        System.out.println(Screen.text(main));
        main.onBackPressed();
        App.settle();
        for (String s : new String[]{"Beacons", "Gateways", "Alert Buttons", "Location Tags"}) {
            try {
                Screen.tapText(main, s);
                App.settle();
                System.out.println("=== " + s);
                System.out.println(Screen.text(main));
                main.onBackPressed();
                App.settle();
            } catch (Throwable t) { t.printStackTrace(System.out); }
        }
    }
}
