/*
 * Opens the links the server sends through LoginScreen.openLink and follows each screen with
 * next() and start(). The checks cover the intents the screens start, the signed-in user in
 * UserManager, and the records in the StubServer store. Each test starts signed out, with the
 * server running and PATCH accepted, so whatever user ends up signed in came from the link under
 * test.
 */
package swipe.android.titanHst.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static swipe.android.titanHst.account.LoginScreen.className;
import static swipe.android.titanHst.account.LoginScreen.next;
import static swipe.android.titanHst.account.LoginScreen.openLink;
import static swipe.android.titanHst.account.LoginScreen.start;
import static swipe.android.titanHst.account.LoginScreen.waitForText;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import swipe.android.titanHst.App;
import swipe.android.titanHst.Host;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.AccountCreatedSuccessActivity;
import swipe.android.titanHst.activities.CompleteRegistrationActivity;
import swipe.android.titanHst.activities.ResetPasswordActivity;
import swipe.android.titanHst.activities.TitanAppDeepLinkManagerActivity;
import swipe.android.titanHst.activities.VerifyEmailActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.stubserver.Store;
import swipe.android.titanHst.stubserver.StubServer;

/** The links the server e-mails, opened as Android opens them: by the manifest's filters. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    /**
     * The host that the manifest's link filters match. The deep-link test also uses a second host.
     */
    private static final String SITE = "https://safety-app.example";

    @Before
    public void signedOut() {
        StubServer.start();
        Host.allowPatch();
        UserManager.getInstance().logoutUser(false);
    }

    private static void assertOpensMain(Activity activity) {
        // Compares class names only: next() gives the intent the activity started, and the main
        // screen itself is never built.
        assertEquals(MainActivity.class.getName(), className(next(activity)));
    }

    // J5: the complete-registration link leads through the form to a logged-in main screen.
    @Test
    public void completeRegistrationFromItsLink() {
        TitanAppDeepLinkManagerActivity link = openLink(SITE + "/subscription/complete?token=complete-pending");
        CompleteRegistrationActivity complete = start(next(link));
        Screen.type(complete, "edit_text_1", "pending@example.org");
        Screen.type(complete, "edit_text_2", "Pat");
        Screen.type(complete, "edit_text_3", "Quinn-Lee");
        Screen.tap(complete, "next_button");
        // The first page's e-mail field disappearing means the form moved to its password page.
        // There, edit_text_2 and edit_text_3 hold the password and its confirmation.
        App.waitFor(() -> Screen.find(complete, "edit_text_1") == null);
        Screen.type(complete, "edit_text_2", "Pending456!");
        Screen.type(complete, "edit_text_3", "Pending456!");
        Screen.tap(complete, "next_button");

        AccountCreatedSuccessActivity created = start(next(complete));
        Screen.tap(created, "get_started_button");
        assertOpensMain(created);
        Store.User pat = StubServer.store().user("pending@example.org");
        // The signed-in user must be the store's record for this e-mail, and that record must show
        // the name joined from both fields and the complete flag.
        assertEquals(pat.id(), UserManager.getInstance().getUser().id);
        assertEquals("Pat Quinn-Lee", pat.name());
        assertTrue(pat.rec.optBoolean("complete"));
    }

    // J5: the phone is turned while the complete-registration form's username check is under way; its late answer does not crash the app.
    @Test
    public void completeRegistrationTurnedDuringTheUsernameCheck() {
        TitanAppDeepLinkManagerActivity link = openLink(SITE + "/subscription/complete?token=complete-pending");
        ActivityController<CompleteRegistrationActivity> complete = Robolectric.buildActivity(CompleteRegistrationActivity.class, next(link)).setup();
        Screen.type(complete.get(), "edit_text_1", "pending@example.org");
        Screen.type(complete.get(), "edit_text_2", "Pat");
        Screen.type(complete.get(), "edit_text_3", "Quinn-Lee");
        // The server is busy until the screen has been recreated.
        synchronized (StubServer.store()) {
            Screen.tap(complete.get(), "next_button");
            complete.recreate();
        }
        App.settle();
        // complete.get() now returns the recreated activity, and it must still show the first page
        // after the late answer.
        assertTrue(Screen.find(complete.get(), "edit_text_1") != null);
    }

    // J5: the verify-email link verifies the address once; the used link is then refused.
    @Test
    public void verifyEmailFromItsLink() {
        VerifyEmailActivity verify = openLink(SITE + "/email/verify?verificationCode=verify-email-teacher");
        waitForText(verify, R.string.success_verified_email);
        Screen.tapText(verify, verify.getString(R.string.ok));
        assertOpensMain(verify);
        // Verifying removes the code from the store's links, so the second open of the same link
        // must fail.
        assertFalse(StubServer.store().links().containsKey("verify-email-teacher"));

        VerifyEmailActivity again = openLink(SITE + "/email/verify?verificationCode=verify-email-teacher");
        waitForText(again, R.string.unable_to_verify_email);
    }

    // J5: the reset-password link sets the new password (after a mismatch is caught) and logs in.
    @Test
    public void resetPasswordFromItsLink() {
        ResetPasswordActivity reset = openLink(SITE + "/password/reset?token=reset-student");
        Screen.type(reset, "edit_pass1", "Student123!");
        // The two fields differ, so submitting must show the mismatch message first.
        Screen.type(reset, "edit_pass2", "Student124!");
        Screen.tap(reset, "submit_btn");
        waitForText(reset, R.string.passwords_do_not_match);
        Screen.tapText(reset, reset.getString(R.string.ok));
        // Only the confirmation is retyped; the first field keeps its value from before.
        Screen.type(reset, "edit_pass2", "Student123!");
        Screen.tap(reset, "submit_btn");
        assertOpensMain(reset);
        assertEquals("u-student", UserManager.getInstance().getUser().id);
        // The used token is gone from the store, as with the verify link.
        assertFalse(StubServer.store().links().containsKey("reset-student"));
    }

    // J6: the deep link manager's kinds: plain link, automatic log-in, account merge with its SMS code.
    @Test
    public void deepLinksAreDispatched() {
        // A link on the other host is dispatched straight to the main screen, with no server
        // token.
        assertOpensMain(openLink("https://deeplink.example/dl"));

        assertOpensMain(openLink(SITE + "/login/auto?token=login-teacher"));
        assertEquals("u-teacher", UserManager.getInstance().getUser().id);

        // Signing out again means the merge flow, not the earlier automatic log-in, must sign the
        // user in.
        UserManager.getInstance().logoutUser(false);
        TitanAppDeepLinkManagerActivity merge = openLink(SITE + "/subscription/merge?token=login-teacher");
        // Waits until a dialog that holds the SMS code field is up. The code is then typed, and
        // the dialog's right bottom button confirms it.
        App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.edit_code) != null);
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.edit_code)).setText("1234");
        code.findViewById(R.id.right_bottom_button).performClick();
        assertOpensMain(merge);
        assertEquals("u-teacher", UserManager.getInstance().getUser().id);
    }

    // A wrong automatic log-in or reset-password link offers another e-mail, which the server refuses for it; an expired registration link goes to the main screen.
    @Test
    public void badLinksAreHandled() {
        TitanAppDeepLinkManagerActivity auto = openLink(SITE + "/login/auto?token=nope");
        waitForText(auto, R.string.invalid_auto_login);
        // Asking for another e-mail with an unknown token brings the same error back, and no one
        // gets signed in.
        Screen.tapText(auto, auto.getString(R.string.request_another_email));
        waitForText(auto, R.string.invalid_auto_login);
        assertFalse(UserManager.getInstance().isAuthenticated());

        ResetPasswordActivity reset = openLink(SITE + "/password/reset?token=nope");
        Screen.type(reset, "edit_pass1", "Student123!");
        Screen.type(reset, "edit_pass2", "Student123!");
        Screen.tap(reset, "submit_btn");
        waitForText(reset, R.string.unable_to_reset_password);
        // The reset flow behaves the same way: the request for another e-mail is refused again.
        Screen.tapText(reset, reset.getString(R.string.request_another_email));
        waitForText(reset, R.string.unable_to_reset_password);

        // An unknown registration token opens the main screen instead of the form.
        assertOpensMain(openLink(SITE + "/subscription/complete?token=nope"));
    }
}
