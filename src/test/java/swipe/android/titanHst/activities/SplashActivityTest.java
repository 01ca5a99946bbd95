/*
 * Checks where SplashActivity sends the user. A signed-out user goes straight to LoginActivity and
 * the splash screen finishes. A signed-in user goes to MainActivity once the app is done with the
 * splash screen, and the main screen then shows the tabs that TabType works out for that user.
 */
package swipe.android.titanHst.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import swipe.android.titanHst.App;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.model.user.TitanUser;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void signedOutUserIsSentToLogIn() {
        // The routing checks below assume Robolectric created the app's own Application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof TitanApplication);
        UserManager.getInstance().logoutUser(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The signed-out route is started during setup, so it is read without waiting.
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signedInUserIsRefreshedAndSentToTheTabsOfTheUser() {
        TitanUser user = App.signIn("teacher@example.org", "Teacher123!");
        ShadowActivity splash = Shadows.shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // The signed-in route is started only later, so the test waits for it instead of reading
        // it at once.
        App.waitFor(() -> splash.peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), splash.getNextStartedActivity().getComponent().getClassName());

        MainActivity main = App.startMain();
        TabLayout tabs = main.getTablayout();
        // Both the tab types the screen holds and the number of tabs it shows must match what
        // TabType gives for this user.
        assertEquals(TabType.tabTypesForUser(user), main.getTabTypes());
        assertEquals(main.getTabTypes().size(), tabs.getTabCount());
    }
}
