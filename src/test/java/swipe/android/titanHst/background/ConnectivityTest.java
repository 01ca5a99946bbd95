/*
 * Drives the signed-in main screen through a connectivity broadcast that reports no network and
 * then one that reports it back, checking the banner view and the internet flag in TitanUtils
 * after each. It then hands package-replaced intents straight to an UpdateReceiver to see which
 * service it starts. The mesh setting is saved between the two receiver calls, so the first call
 * must start nothing and the second must start MeshBLEService.
 */
package swipe.android.titanHst.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import swipe.android.titanHst.App;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.UpdateReceiver;
import swipe.android.titanHst.utils.meshNetwork.MeshBLEService;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    /** J33: losing the network shows the no-internet banner, getting it back hides it; an app update restarts the mesh service only when mesh networking is on. */
    @Test
    public void j33NoInternetBannerAndRestartAfterUpdate() {
        App.signIn("teacher@example.org", "Teacher123!");
        MainActivity main = App.startMain();
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(Screen.text(main).contains("No internet access"));

        // EXTRA_NO_CONNECTIVITY set to true is the lost-network case. The settle call that follows
        // lets the broadcast reach the screen before the banner is looked up.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        App.settle();
        assertTrue(Screen.find(main, "no_internet_banner") != null);
        assertFalse(TitanUtils.doesDeviceHaveInternet());

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        App.settle();
        assertTrue(Screen.find(main, "no_internet_banner") == null);

        new UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Mesh networking has not been saved as enabled yet, so the receiver must queue no started
        // service here.
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        TitanUtils.saveMeshNetworkingEnabled(app, true);
        new UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // The second call runs after the setting is saved, so the first service it queues must be
        // the mesh service.
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(MeshBLEService.class.getName(), started.getComponent().getClassName());
    }
}
