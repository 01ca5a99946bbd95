/*
 * Drives LoginActivity through Robolectric against StubServer, checking both what the screens show
 * and what ends up in StubServer's store and in UserManager. Each test starts from the state the
 * @Before method builds: signed out, with the e-mail field showing. The tests step through the
 * screens with LoginScreen helpers and use App.waitFor on text or views, because the app's answers
 * arrive asynchronously. Most tests assert on the intent the log-in screen starts rather than
 * building that activity; the session timeout test builds the new LoginActivity from its intent.
 */
package swipe.android.titanHst.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static swipe.android.titanHst.account.LoginScreen.enterEmail;
import static swipe.android.titanHst.account.LoginScreen.enterPassword;
import static swipe.android.titanHst.account.LoginScreen.waitForText;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.LoginActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.model.TitanRegion;
import swipe.android.titanHst.stubserver.StubServer;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.App;
import swipe.android.titanHst.Host;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Replaced before every test, so no screen state carries from one test to the next.
     */
    private LoginActivity login;

    @Before
    public void openLogIn() {
        // open also starts StubServer and logs any user out, so each test begins signed out
        // whatever the previous test left.
        login = LoginScreen.open();
    }

    // J2: region choice, a wrong password shown as an error, then the right one reaches the main screen.
    @Test
    public void logInWithRegionAndPasswordAfterAWrongOne() {
        Screen.tap(login, "region_text");
        // Tapping the region text shows an AlertDialog list, and getLatestDialog returns it
        // because it is the most recently shown dialog.
        ListView regions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row position is looked up in selectableRegions, so the test still picks UK if the
        // list order changes.
        int uk = TitanRegion.selectableRegions().indexOf(TitanRegion.UK);
        // performItemClick needs the row's view, so the adapter builds it at that position; the
        // position is passed again as the row id.
        regions.performItemClick(regions.getAdapter().getView(uk, null, regions), uk, uk);
        assertTrue(Screen.text(login).contains(TitanRegion.UK.name(login)));

        enterEmail(login, "teacher@example.org");
        enterPassword(login, "Wrong-123");
        // The error must be showing before Try again is tapped; the second enterPassword then
        // waits for the password field to show again before typing.
        waitForText(login, R.string.you_have_entered_incorrect_password);
        Screen.tapText(login, login.getString(R.string.try_again));
        enterPassword(login, "Teacher123!");

        // mainAfterLogIn passes over the permission onboarding intent when a first log-in starts
        // it, so this holds whether or not the teacher has logged in before.
        assertEquals(MainActivity.class.getName(), LoginScreen.className(LoginScreen.mainAfterLogIn(login)));
        assertTrue(login.isFinishing());
        assertEquals("u-teacher", UserManager.getInstance().getUser().id);
        assertEquals(TitanRegion.UK, TitanUtils.getRegion(login));
        // The device's push token reaches the server after log-in, not during it, so the test
        // waits for the array rather than asserting at once.
        App.waitFor(() -> StubServer.store().user("teacher@example.org").rec.optJSONArray("pushTokens") != null);
    }

    // J2: forgot password from the password step sends a reset link to the prefilled address.
    @Test
    public void forgotPasswordSendsAResetLink() {
        // The link count is taken first, so links made earlier in the run do not upset the +1
        // check below.
        int links = StubServer.store().links().size();
        enterEmail(login, "student@example.org");
        App.waitFor(() -> Screen.find(login, "forgot_password") != null);
        Screen.tap(login, "forgot_password");
        Dialog forgot = ShadowDialog.getLatestDialog();
        // The dialog's address field is prefilled from the e-mail step, with no typing in the
        // dialog.
        assertEquals("student@example.org", ((EditText) forgot.findViewById(R.id.email_txt)).getText().toString());
        forgot.findViewById(R.id.submit_btn).performClick();
        waitForText(login, R.string.forgot_password_success);
        assertEquals(links + 1, StubServer.store().links().size());
        // The links map's values hold user ids, so this shows that the new link is the student's.
        assertTrue(StubServer.store().links().containsValue("u-student"));
    }

    // An unknown user is told so and offered sign-up; an incomplete registration is offered a new link.
    @Test
    public void unknownAndIncompleteUsersAreToldWhy() throws Exception {
        // The record is marked incomplete before any e-mail is entered, so the server answers the
        // pending address as an incomplete registration.
        StubServer.store().user("pending@example.org").rec.put("complete", false);
        enterEmail(login, "nobody@example.org");
        waitForText(login, R.string.user_not_found_message);
        assertTrue(Screen.text(login).contains(login.getString(R.string.sign_up_with_site_code)));
        // Dismissing the not-found message returns to the e-mail field that the next enterEmail
        // types into.
        Screen.tapText(login, login.getString(R.string.dismiss));

        enterEmail(login, "pending@example.org");
        waitForText(login, R.string.thank_you_for_subscribing);
        // Counted only after the message shows, so the +1 below comes from the Send link tap
        // alone.
        int links = StubServer.store().links().size();
        Screen.tapText(login, login.getString(R.string.send_link));
        waitForText(login, R.string.a_registration_link_was_sent_to);
        assertEquals(links + 1, StubServer.store().links().size());
        // Neither path signs anyone in.
        assertFalse(UserManager.getInstance().isAuthenticated());
    }

    // J2: the session times out while the app is away; back in it, the user logs in again with biometrics.
    @Test
    public void timedOutSessionLogsBackInWithBiometrics() throws Exception {
        // put returns the same role object, so role holds the live record, and the finally block
        // can take the short timeout back out even when an assertion fails.
        JSONObject role = StubServer.store().role("role-student").put("sessionTimeoutInterval", 1);
        try {
            App.signIn("student@example.org", "Student123!");
            Host.bindServices();
            Host.online();
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            App.settle();
            // The activity is paused for about 2.5 seconds of wall-clock time, then resumed, so
            // that on resume the app finds the session has timed out.
            main.pause();
            long back = System.currentTimeMillis() + 2500;
            App.waitFor(() -> System.currentTimeMillis() > back);
            main.resume();
            // The resumed main screen starts LoginActivity, and start builds it from that intent
            // as Android would.
            LoginActivity relogin = LoginScreen.start(LoginScreen.next(main.get()));
            waitForText(relogin, R.string.your_session_timeout_message);
            Screen.tapText(relogin, relogin.getString(R.string.login_with_biometrics));
            // settle lets the biometric prompt come up before Robolectric's shadow reports a
            // successful authentication to it.
            App.settle();
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            assertEquals(MainActivity.class.getName(), LoginScreen.className(LoginScreen.mainAfterLogIn(relogin)));
            assertEquals("u-student", UserManager.getInstance().getUser().id);
        } finally {
            role.remove("sessionTimeoutInterval");
        }
    }
}
