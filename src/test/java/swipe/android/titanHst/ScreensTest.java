/*
 * Smoke tests that sign a seeded user in through App. One test walks every tab of the main screen.
 * The other starts every activity the manifest declares, and it fails only on a missing resource
 * or a layout that cannot inflate.
 */
package swipe.android.titanHst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.InflateException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.fragments.base.BaseFragment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Each tab of the main screen shows its root fragment when the user switches to it. */
    @Test
    public void everyTabShowsItsRootFragment() {
        App.signIn("admin@example.org", "Admin123!");
        MainActivity main = App.startMain();
        // For each tab in order, it selects the tab and lets the pager settle. It then checks that
        // the pager page matches the tab index and that the page's container holds an added
        // fragment with a view.
        for (int i = 0; i < main.getTabTypes().size(); i++) {
            main.getTablayout().getTabAt(i).select();
            App.settle();
            assertEquals(i, main.getViewPager().getCurrentItem());
            BaseFragment root = main.getViewPagerAdapter().containerAt(i).getTopFragment();
            assertNotNull(main.getTabTypes().get(i).name(), root);
            assertTrue(main.getTabTypes().get(i).name(), root.isAdded() && root.getView() != null);
        }
    }

    /** Each activity that the manifest declares inflates its screen without a missing resource. */
    @Test
    public void everyActivityOfTheManifestFindsItsResources() throws Exception {
        App.signIn("teacher@example.org", "Teacher123!");
        // The mesh service binder is registered so that activities which bind MeshBLEService get
        // one.
        Host.bindServices();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<String> missing = new ArrayList<>();
        for (ActivityInfo info : pm.getPackageInfo(BuildConfig.APPLICATION_ID, PackageManager.GET_ACTIVITIES).activities) {
            try {
                // setup() runs create, start and resume, so a resource error in any of these
                // surfaces here.
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class)).setup();
            } catch (RuntimeException e) {
                // One started without the extras that its caller gives may fail otherwise: only
                // a missing resource counts here.
                for (Throwable t = e; t != null; t = t.getCause()) {
                    // Walks the whole cause chain, because Robolectric usually wraps an inflation
                    // error. A chain holding both kinds adds two entries for one activity.
                    if (t instanceof Resources.NotFoundException || t instanceof InflateException) {
                        missing.add(info.name + ": " + t);
                    }
                }
                // Every failure is printed, including the ones that are not counted.
                System.out.println(info.name + ": " + e);
            }
        }
        // Comparing against an empty list makes a failure print every collected entry.
        assertEquals(new ArrayList<String>(), missing);
    }
}
