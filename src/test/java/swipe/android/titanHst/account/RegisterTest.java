/*
 * Covers RegisterActivity: a full sign-up from a scanned QR code, the mistakes it shows, and the
 * button colour of the account screens under the accessibility setting. Registration reuses the
 * same two fields on each step, so the step helper knows which step is showing by the bottom
 * field's hint and waits for it before typing. Activities the app starts are built by hand from
 * their intents with LoginScreen.start, and results are handed back with returnResult innermost
 * first, as Android would deliver them.
 */
package swipe.android.titanHst.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static swipe.android.titanHst.account.LoginScreen.className;
import static swipe.android.titanHst.account.LoginScreen.enterEmail;
import static swipe.android.titanHst.account.LoginScreen.next;
import static swipe.android.titanHst.account.LoginScreen.returnResult;
import static swipe.android.titanHst.account.LoginScreen.start;
import static swipe.android.titanHst.account.LoginScreen.waitForText;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.camera.core.ImageAnalysis;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.AccountCreatedSuccessActivity;
import swipe.android.titanHst.activities.LoginActivity;
import swipe.android.titanHst.activities.RegisterActivity;
import swipe.android.titanHst.activities.VerifyAccountActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.model.registration.TitanRegisterUser;
import swipe.android.titanHst.stubserver.Store;
import swipe.android.titanHst.stubserver.StubServer;
import swipe.android.titanHst.utils.TitanUtils;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /** Waits for the step whose bottom field asks for bottomHint, fills the shown fields, taps Next. */
    private static void step(RegisterActivity register, int bottomHint, String middle, String bottom) {
        String hint = register.getString(bottomHint);
        // Waiting on the hint, not only on the field, matters because the same field is reused on
        // every step; contentEquals is used because getHint returns a CharSequence.
        App.waitFor(() -> Screen.find(register, "edit_text_3") != null
                && hint.contentEquals(((EditText) Screen.find(register, "edit_text_3")).getHint()));
        // A null middle value leaves the upper field as it is, for example the e-mail already
        // filled in from the log-in screen.
        if (middle != null) {
            Screen.type(register, "edit_text_2", middle);
        }
        Screen.type(register, "edit_text_3", bottom);
        Screen.tap(register, "next_button");
    }

    // J4: an unknown user signs up from a sign-up QR code, through every step (a wrong phone code
    // is refused), and is logged in.
    @Test
    public void signUpFromTheQrCodeAndLogIn() {
        LoginActivity login = LoginScreen.open();
        enterEmail(login, "robin@example.org");
        waitForText(login, R.string.user_not_found_message);
        // Camera permission is granted before the scan, so the scanner opens without a permission
        // prompt.
        Shadows.shadowOf(login.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Screen.tapText(login, login.getString(R.string.scan_qr_code));
        App.settle();
        // This hands the scanner a code whose text carries the site code, as if the camera saw it.
        ImageAnalysis.showToCamera("siteCode=RIVERDO");

        // The intent is kept, because returnResult needs it to deliver the register screen's
        // result at the end.
        Intent toRegister = next(login);
        RegisterActivity register = start(toRegister);
        assertEquals("robin@example.org", ((EditText) Screen.find(register, "edit_text_2")).getText().toString());
        // The e-mail field takes text, so the soft keyboard opens for it.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) Screen.find(register, "edit_text_2")).getInputType() & InputType.TYPE_MASK_CLASS);
        step(register, R.string.enter_site_code, null, "RIVERDO");
        step(register, R.string.last_name, "Robin", "Hale");
        step(register, R.string.confirm_password, "Robin1234!", "Robin1234!");
        step(register, R.string.phone_number, null, "5550101009");
        // The wrong code brings up registration_error; after OK the same step shows again with the
        // same hint, so step can wait for it a second time.
        step(register, R.string.enter_phone_code, null, "4321");
        waitForText(register, R.string.registration_error);
        Screen.tapText(register, register.getString(R.string.ok));
        step(register, R.string.enter_phone_code, null, "1234");

        Intent toVerify = next(register);
        VerifyAccountActivity verify = start(toVerify);
        // Counted after the verify screen is built, so the +1 below comes from the resend tap
        // alone.
        int links = StubServer.store().links().size();
        Screen.tap(verify, "resend_layout");
        App.waitFor(() -> StubServer.store().links().size() == links + 1);
        Screen.tap(verify, "get_started_button");
        // Results go back innermost first: verify to register, then register to the log-in screen,
        // which then logs in and starts the main screen.
        returnResult(verify, register, toVerify);
        returnResult(register, login, toRegister);

        assertEquals(MainActivity.class.getName(), className(LoginScreen.mainAfterLogIn(login)));
        Store.User robin = StubServer.store().user("robin@example.org");
        assertEquals(robin.id(), UserManager.getInstance().getUser().id);
        // The name on the record joins the first and last names typed on the name step.
        assertEquals("Robin Hale", robin.name());
        JSONObject phone = robin.rec.optJSONArray("phoneNumbers").optJSONObject(0);
        assertEquals("5550101009", phone.optString("number"));
        assertEquals("1", phone.optString("countryCode"));
        assertEquals("ou-district", robin.rec.optJSONArray("memberships").optJSONObject(0).optString("orgUnit"));
    }

    // A taken e-mail returns it to the log-in screen; a wrong site code and a short password are shown.
    @Test
    public void registrationMistakesAreShown() {
        StubServer.start();
        // Both extras are prefilled, with an address that already belongs to a user, so the first
        // step needs only the site code before the server refuses.
        Intent taken = new Intent().putExtra(RegisterActivity.EMAIL_EXTRA, "teacher@example.org").putExtra(RegisterActivity.SITE_CODE_EXTRA, "NORTHHS");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, taken).setup().get();
        step(register, R.string.enter_site_code, null, "NORTHHS");
        waitForText(register, R.string.user_already_exists);
        Screen.tapText(register, register.getString(R.string.ok));
        assertTrue(register.isFinishing());
        // The refusal ends the screen with EXISTING_EMAIL_RESULT_CODE, the result that sends the
        // e-mail back to the log-in screen.
        assertEquals(RegisterActivity.EXISTING_EMAIL_RESULT_CODE, Shadows.shadowOf(register).getResultCode());

        // Built with no extras this time, so the e-mail is typed into the middle field on the site
        // code step.
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        step(register, R.string.enter_site_code, "casey@example.org", "NOPE");
        waitForText(register, R.string.invalid_site_code);
        Screen.tapText(register, register.getString(R.string.ok));
        // After OK on the invalid code message, the site code step shows again and takes a valid
        // code.
        step(register, R.string.enter_site_code, null, "NORTHHS");
        step(register, R.string.last_name, "Casey", "Fox");
        step(register, R.string.confirm_password, "short", "short");
        waitForText(register, R.string.password_too_short);
        assertFalse(register.isFinishing());
        // The short password is stopped before any user is made, so the store has no record for
        // this address.
        assertNull(StubServer.store().user("casey@example.org"));
    }

    // With the app's accessibility setting on, the verify-account and account-created screens
    // show their button in the accessible theme's colour.
    @Test
    public void accountScreensTakeTheAccessibleTheme() {
        // The setting is saved before either screen is built, so both take the accessible theme
        // when they are created.
        TitanUtils.saveAccessibilityFeaturesEnabled(RuntimeEnvironment.getApplication(), true);
        TitanRegisterUser robin = new TitanRegisterUser();
        robin.email = "robin@example.org";
        for (Activity screen : new Activity[] {
                Robolectric.buildActivity(VerifyAccountActivity.class, new Intent().putExtra(VerifyAccountActivity.EMAIL_EXTRA, robin.email)).setup().get(),
                Robolectric.buildActivity(AccountCreatedSuccessActivity.class, new Intent().putExtra(AccountCreatedSuccessActivity.REGIESTERED_USER_EXTRA, robin)).setup().get()}) {
            View button = Screen.find(screen, "get_started_button");
            // The tint is resolved at the button's current drawable state; the screen's class name
            // is the message, so a failure says which screen it was.
            assertEquals(screen.getClass().getSimpleName(), screen.getColor(R.color.info), button.getBackgroundTintList().getColorForState(button.getDrawableState(), 0));
        }
    }
}
