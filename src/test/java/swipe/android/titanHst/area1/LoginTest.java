package swipe.android.titanHst.area1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import swipe.android.titanHst.App;
import swipe.android.titanHst.Host;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.LoginActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.model.TitanRegion;
import swipe.android.titanHst.stubserver.StubServer;
import swipe.android.titanHst.utils.TitanUtils;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity login;

    @Before
    public void openLogInSignedOut() {
        StubServer.start();
        Host.allowPatch();
        UserManager.getInstance().logoutUser(false);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        App.waitFor(() -> Screen.find(login, "lets_go_button") != null);
        Screen.tap(login, "lets_go_button");
        App.waitFor(() -> Screen.find(login, "edit_email") != null);
    }

    private void enterEmail(String email) {
        Screen.type(login, "edit_email", email);
        Screen.tap(login, "next_button");
    }

    private void enterPassword(String password) {
        App.waitFor(() -> Screen.find(login, "edit_password") != null);
        Screen.type(login, "edit_password", password);
        Screen.tap(login, "login_button");
        Screen.tapText(login, login.getString(R.string.agree));
    }

    private void waitForText(int stringId) {
        String text = login.getString(stringId);
        App.waitFor(() -> Screen.text(login).contains(text));
    }

    // J2: region choice, a wrong password shown as an error, then the right one reaches the main screen.
    @Test
    public void logInWithRegionAndPasswordAfterAWrongOne() {
        Screen.tap(login, "region_text");
        AlertDialog regions = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = regions.getListView();
        int uk = TitanRegion.selectableRegions().indexOf(TitanRegion.UK);
        list.performItemClick(list.getAdapter().getView(uk, null, list), uk, uk);
        assertTrue(Screen.text(login).contains(TitanRegion.UK.name(login)));

        enterEmail("teacher@example.org");
        enterPassword("Wrong-123");
        waitForText(R.string.you_have_entered_incorrect_password);
        Screen.tapText(login, login.getString(R.string.try_again));
        enterPassword("Teacher123!");

        App.waitFor(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("u-teacher", UserManager.getInstance().getUser().id);
        assertEquals(TitanRegion.UK, TitanUtils.getRegion(login));
        App.waitFor(() -> StubServer.store().user("teacher@example.org").rec.optJSONArray("pushTokens") != null);
    }

    // J2: forgot password from the password step sends a reset link to the prefilled address.
    @Test
    public void forgotPasswordSendsAResetLink() {
        int links = StubServer.store().links().size();
        enterEmail("student@example.org");
        App.waitFor(() -> Screen.find(login, "forgot_password") != null);
        Screen.tap(login, "forgot_password");
        Dialog forgot = ShadowDialog.getLatestDialog();
        assertEquals("student@example.org", ((android.widget.EditText) forgot.findViewById(R.id.email_txt)).getText().toString());
        forgot.findViewById(R.id.submit_btn).performClick();
        waitForText(R.string.forgot_password_success);
        assertEquals(links + 1, StubServer.store().links().size());
        assertTrue(StubServer.store().links().containsValue("u-student"));
    }

    // An unknown user is told so and offered sign-up; an incomplete registration is offered a new link.
    @Test
    public void unknownAndIncompleteUsersAreToldWhy() {
        enterEmail("nobody@example.org");
        waitForText(R.string.user_not_found_message);
        assertTrue(Screen.text(login).contains(login.getString(R.string.sign_up_with_site_code)));
        Screen.tapText(login, login.getString(R.string.dismiss));

        enterEmail("pending@example.org");
        waitForText(R.string.thank_you_for_subscribing);
        int links = StubServer.store().links().size();
        Screen.tapText(login, login.getString(R.string.send_link));
        waitForText(R.string.a_registration_link_was_sent_to);
        assertEquals(links + 1, StubServer.store().links().size());
        assertFalse(UserManager.getInstance().isAuthenticated());
    }
}
