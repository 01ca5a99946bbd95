package swipe.android.titanHst.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static swipe.android.titanHst.account.LoginScreen.className;
import static swipe.android.titanHst.account.LoginScreen.enterEmail;
import static swipe.android.titanHst.account.LoginScreen.next;
import static swipe.android.titanHst.account.LoginScreen.waitForText;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.microsoft.identity.client.PublicClientApplication;
import com.okta.oidc.Okta;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.LoginActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.data.UserManager;

/** The sign-in stand-ins hand over a code or token; the stand-in server takes it as the user name. */
@RunWith(RobolectricTestRunner.class)
public class SingleSignOnTest {

    private LoginActivity login;

    @Before
    public void openLogIn() {
        login = LoginScreen.open();
    }

    private void chooseFromOptions(String name) {
        enterEmail(login, "taylor@sso.example.org");
        waitForText(login, R.string.how_would_you_like_to_login);
        Screen.tapText(login, login.getString(R.string.login_with) + " " + name);
    }

    private void assertSignedInAs(String userId) {
        assertEquals(MainActivity.class.getName(), className(LoginScreen.mainAfterLogIn(login)));
        assertEquals(userId, UserManager.getInstance().getUser().id);
    }

    /** Android hands the Google sign-in screen's result back to the activity that asked. */
    private void returnFromGoogleSignIn() {
        ShadowActivity shadow = Shadows.shadowOf(login);
        App.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        shadow.getNextStartedActivity();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
    }

    // J3: Okta, offered for the user's domain, after the privacy policy is agreed.
    @Test
    public void oktaSignIn() {
        Okta.setSignInAnswer("teacher@example.org");
        chooseFromOptions("Okta");
        waitForText(login, R.string.agree);
        Screen.tapText(login, login.getString(R.string.agree));
        assertSignedInAs("u-teacher");
    }

    // J3: Microsoft from the log-in screen's button.
    @Test
    public void microsoftSignIn() {
        PublicClientApplication.setSignInAnswer("student@example.org", "student@example.org");
        App.settle();
        Screen.tap(login, "microsoft_button");
        assertSignedInAs("u-student");
    }

    // J3: Google, chosen from the domain's options.
    @Test
    public void googleSignIn() {
        Auth.setSignInAnswer(new GoogleSignInAccount("admin@example.org", "admin@example.org"));
        chooseFromOptions("Google");
        returnFromGoogleSignIn();
        assertSignedInAs("u-admin");
    }

    // A failed Okta sign-in and a Google account the server does not know are shown as errors.
    @Test
    public void failedSignInsAreShown() {
        Okta.setSignInFailure("access_denied");
        chooseFromOptions("Okta");
        waitForText(login, R.string.account_login_failure);
        Screen.tapText(login, login.getString(R.string.ok));

        Auth.setSignInAnswer(new GoogleSignInAccount("nobody@example.org", "nobody@example.org"));
        Screen.tap(login, "google_button");
        returnFromGoogleSignIn();
        waitForText(login, R.string.account_not_found);
        assertFalse(UserManager.getInstance().isAuthenticated());
    }
}
