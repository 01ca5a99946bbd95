/*
 * Checks the account steps that follow a log-in: the permission onboarding and log-out, and the
 * phone number prompt reached from the splash screen. Both tests mix taps on screens with checks
 * on user records in StubServer's store. Device state that a screen reads, a notification channel
 * or a shared preference, is set just before that screen's step. Intents are read with
 * LoginScreen.next, which takes the most recently started activity first.
 */
package swipe.android.titanHst.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static swipe.android.titanHst.account.LoginScreen.className;
import static swipe.android.titanHst.account.LoginScreen.enterEmail;
import static swipe.android.titanHst.account.LoginScreen.enterPassword;
import static swipe.android.titanHst.account.LoginScreen.next;
import static swipe.android.titanHst.account.LoginScreen.start;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.LoginActivity;
import swipe.android.titanHst.activities.PermissionsActivity;
import swipe.android.titanHst.activities.PhoneNumberActivity;
import swipe.android.titanHst.activities.SplashActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.stubserver.Store;
import swipe.android.titanHst.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    // J8: the first log-in starts the permission onboarding on top of the main screen, where the
    // critical notifications are saved; then the user logs out from Me and the device's token and
    // the saved user are gone.
    @Test
    public void permissionOnboardingThenLogOut() {
        // No @Before here, because the phone number test signs in directly and never opens the
        // log-in screen.
        LoginActivity login = LoginScreen.open();
        enterEmail(login, "admin@example.org");
        enterPassword(login, "Admin123!");
        // The onboarding is started on top of the main screen, so next returns its intent first;
        // the second call then returns MainActivity's.
        PermissionsActivity permissions = start(next(login));
        assertEquals(MainActivity.class.getName(), className(next(login)));
        Screen.tap(permissions, "got_it_button");
        // The first Got it asks for fine location, and only the first requested permission is
        // checked.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, Shadows.shadowOf(permissions).getLastRequestedPermission().requestedPermissions[0]);
        // The phone lets critical notifications through Do Not Disturb: the next prompt offers their settings.
        NotificationChannel critical = new NotificationChannel("com.titanhst.criticalNotifications", "Critical", NotificationManager.IMPORTANCE_HIGH);
        // The channel must exist with Do Not Disturb bypass before Skip is tapped, because the
        // next prompt reads it to decide what to offer.
        critical.setBypassDnd(true);
        permissions.getSystemService(NotificationManager.class).createNotificationChannel(critical);
        Screen.tap(permissions, "skip_button");
        // After Skip, the test waits for the next step's Skip button to show before tapping on;
        // the two Got it taps then finish the onboarding.
        App.waitFor(() -> Screen.find(permissions, "skip_button") != null);
        Screen.tap(permissions, "got_it_button");
        Screen.tap(permissions, "got_it_button");
        App.waitFor(permissions::isFinishing);

        Store.User admin = StubServer.store().user("admin@example.org");
        // As in LoginTest, the push token is registered after log-in, so the test waits for it.
        App.waitFor(() -> admin.rec.optJSONArray("pushTokens") != null);
        MainActivity main = App.startMain();
        File savedUser = new File(main.getFilesDir(), "userv2");
        // Waiting until the saved user file exists makes the final check show that log-out deleted
        // it, not that it was never written.
        App.waitFor(savedUser::exists);
        LoginScreen.menu(main, R.id.me);
        LoginScreen.tapRow(main, main.getString(R.string.logout));
        // The logout row opens a confirmation whose button carries the same text, so the same
        // string is tapped twice.
        Screen.tapText(main, main.getString(R.string.logout));
        assertEquals(LoginActivity.class.getName(), className(next(main)));
        assertFalse(UserManager.getInstance().isAuthenticated());
        // The key stays, but the array is empty: log-out removes this device's token from the
        // record.
        assertEquals(0, admin.rec.optJSONArray("pushTokens").length());
        assertFalse(savedUser.exists());
    }

    // J7: after ten starts without a phone number the app asks for one and verifies it by SMS code.
    @Test
    public void phoneNumberPromptAddsAVerifiedNumber() throws Exception {
        App.signIn("student@example.org", "Student123!");
        Store.User student = StubServer.store().user("student@example.org");
        // The original numbers are kept, because the number typed below is checked against the
        // first of them at the end.
        JSONArray phones = student.rec.getJSONArray("phoneNumbers");
        student.rec.put("phoneNumbers", new JSONArray());
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The count is set to 10, so the prompt is due on this start; commit writes at once,
        // before SplashActivity reads it.
        app.getSharedPreferences("com.titanhst.preferences", Context.MODE_PRIVATE).edit().putInt("com.titanhst.phonePromptCount", 10).commit();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // As in the onboarding, the phone number screen is started on top of main, so its intent
        // comes out first.
        PhoneNumberActivity phone = start(next(splash));
        assertEquals(MainActivity.class.getName(), className(next(splash)));
        Screen.type(phone, "edit_text", "5550101003");
        Shadows.shadowOf(phone).clickMenuItem(R.string.next);
        Screen.tapText(phone, phone.getString(R.string.verify_by_text_message));
        // Another dialog may show first, so the test waits until the latest dialog has the code
        // field.
        App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.edit_code) != null);
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.edit_code)).setText("1234");
        code.findViewById(R.id.right_bottom_button).performClick();
        App.waitFor(phone::isFinishing);
        // Only the number is compared, not the whole phone entry.
        assertEquals(phones.getJSONObject(0).getString("number"), student.rec.getJSONArray("phoneNumbers").getJSONObject(0).getString("number"));
    }
}
