/*
 * Robolectric tests of profile editing through the files package's Ui helpers, covering name,
 * email addresses, emergency contacts, password and phone numbers. profile() signs a user in and
 * opens their own profile, and each test then moves through screens by visible labels with Ui.tap,
 * waits for each screen with Ui.shows, and checks the result on the stub server through Server
 * calls. Server data outlives each test in the same JVM, so tests that change seeded data restore
 * it at the end with a direct Server request.
 */
package swipe.android.titanHst.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.files.Server;
import swipe.android.titanHst.files.Ui;
import swipe.android.titanHst.fragments.EditNameFragment;
import swipe.android.titanHst.fragments.EditPasswordFragment;
import swipe.android.titanHst.fragments.EmailAddressesFragment;
import swipe.android.titanHst.fragments.EmergencyContactFormFragment;
import swipe.android.titanHst.fragments.EmergencyContactsFragment;
import swipe.android.titanHst.fragments.MeFragment;
import swipe.android.titanHst.fragments.PhoneNumberFormFragment;
import swipe.android.titanHst.fragments.PhoneNumbersFragment;
import swipe.android.titanHst.fragments.ProfileFragment;
import swipe.android.titanHst.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ProfileTest {

    /** Signs in, opens Me from the action bar and then the user's own row. */
    static MainActivity profile(String user, String password, String name) {
        App.signIn(user, password);
        MainActivity main = App.startMain();
        // Ui.menu fails unless the me item is visible and enabled.
        Ui.menu(main, R.id.me);
        Ui.shows(main, MeFragment.class);
        // The user's own row is found by the displayed name.
        Ui.tap(main, name);
        Ui.shows(main, ProfileFragment.class);
        return main;
    }

    /** J26: the teacher changes the name, adds an email address (not one already held), resends its verification and removes it, and adds an emergency contact. */
    @Test
    public void teacherEditsNameEmailAndEmergencyContact() throws Exception {
        MainActivity main = profile("teacher@example.org", "Teacher123!", "Taylor Reed");
        Ui.tap(main, "CHANGE");
        Ui.shows(main, EditNameFragment.class);
        // Field 0 is the first name, and only that field is changed.
        Ui.type(main, 0, "Tara");
        Ui.menu(main, R.id.send_item);
        Ui.shows(main, ProfileFragment.class);
        assertTrue(Screen.text(main).contains("Profile updated."));
        // The profile now shows the full name with the new first name.
        assertTrue(Ui.text(main).contains("Tara Reed"));

        Ui.tap(main, "Email addresses");
        Ui.shows(main, EmailAddressesFragment.class);
        // An address the user already has is refused before any request.
        Ui.type(main, 0, "teacher@example.org");
        Ui.tap(main, "Submit");
        assertTrue(Screen.text(main).contains(main.getString(R.string.you_already_have_that_email)));
        // The server still holds one address, because the duplicate was refused.
        assertEquals(1, Server.get("/hub/v2/users/me").getJSONObject("user").getJSONArray("emails").length());
        Screen.tapText(main, "OK");
        Ui.type(main, 0, "tara@example.org");
        Ui.tap(main, "Submit");
        // The new address is listed with Unverified on the next text line.
        App.waitFor(() -> Ui.text(main).contains("tara@example.org\nUnverified"));
        // The address is named to resend its verification link and to remove it.
        int links = StubServer.store().links().size();
        Ui.tap(main, "tara@example.org");
        Screen.tapText(main, main.getString(R.string.resend_email));
        App.waitFor(() -> StubServer.store().links().size() == links + 1);
        App.waitFor(() -> Screen.text(main).contains(main.getString(R.string.verify_email)));
        Screen.tapText(main, "OK");
        ((View) Screen.withText(Ui.top(main).getView(), "tara@example.org").getParent().getParent()).findViewById(R.id.image_btn).performClick();
        // The row's image button, two parents up from the address label, was clicked just before,
        // and this tap picks Remove.
        Screen.tapText(main, main.getString(R.string.remove));
        App.waitFor(() -> !Ui.text(main).contains("tara@example.org"));
        // The server is back to the single original address.
        assertEquals(1, Server.get("/hub/v2/users/me").getJSONObject("user").getJSONArray("emails").length());
        main.onBackPressed();
        Ui.shows(main, ProfileFragment.class);

        Ui.tap(main, "Emergency contact info");
        Ui.shows(main, EmergencyContactsFragment.class);
        Ui.menu(main, R.id.add_person);
        Ui.shows(main, EmergencyContactFormFragment.class);
        // The fields in order are name, relationship and number.
        Ui.type(main, 0, "Jordan Reed");
        Ui.type(main, 1, "Spouse");
        Ui.type(main, 2, "5550102002");
        Ui.menu(main, R.id.save_item);
        Ui.shows(main, EmergencyContactsFragment.class);
        // The list shows the number with a +1 prefix, while the server keeps only the digits, as
        // checked below.
        assertTrue(Ui.text(main).contains("Jordan Reed\nSpouse\n+1 5550102002"));

        JSONObject user = Server.get("/hub/v2/users/me").getJSONObject("user");
        assertEquals("Tara", user.getJSONObject("name").getString("firstName"));
        JSONObject contact = Server.get("/hub/v2/users/emergencycontacts").getJSONArray("emergencyContacts").getJSONObject(0);
        assertEquals("Jordan Reed", contact.getString("name"));
        assertEquals("5550102002", contact.getJSONObject("phoneNumber").getString("number"));

        // The teacher's name as seeded, for the tests that follow in this JVM.
        Server.send("POST", "/hub/v2/users/me", new JSONObject("{\"user\":{\"name\":{\"firstName\":\"Taylor\",\"lastName\":\"Reed\"}}}"));
    }

    /** The administrator gives the emergency contact a UK number; editing only its relationship keeps the +44. */
    @Test
    public void editedEmergencyContactKeepsItsCountryCode() throws Exception {
        MainActivity main = profile("admin@example.org", "Admin123!", "Alex Morgan");
        Ui.tap(main, "Emergency contact info");
        Ui.shows(main, EmergencyContactsFragment.class);
        Ui.tap(main, main.getString(R.string.edit));
        Ui.shows(main, EmergencyContactFormFragment.class);
        // Tapping the current country code opens the list of codes.
        Ui.tap(main, "+1 Canada");
        // The position is looked up by label in R.array.country_codes rather than written as a
        // number.
        int uk = java.util.Arrays.asList(main.getResources().getStringArray(R.array.country_codes)).indexOf("+44 United Kingdom");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, uk, uk);
        // Lets the click on the list item take effect before saving.
        App.settle();
        Ui.menu(main, R.id.save_item);
        Ui.shows(main, EmergencyContactsFragment.class);
        assertTrue(Ui.text(main).contains("+44 5550109001"));

        Ui.tap(main, main.getString(R.string.edit));
        Ui.shows(main, EmergencyContactFormFragment.class);
        // Only field 1, the relationship, changes, and the number and country code are left as
        // set.
        Ui.type(main, 1, "Partner");
        Ui.menu(main, R.id.save_item);
        Ui.shows(main, EmergencyContactsFragment.class);
        JSONObject contact = Server.get("/hub/v2/users/emergencycontacts").getJSONArray("emergencyContacts").getJSONObject(0);
        assertEquals("Partner", contact.getString("relationship"));
        // The country code is stored as 44, without the plus sign.
        assertEquals("44", contact.getJSONObject("phoneNumber").getString("countryCode"));

        // The contact as seeded, for the tests that follow in this JVM.
        Server.send("PUT", "/hub/v2/users/emergencycontacts/1", new JSONObject("{\"emergencyContact\":{\"name\":\"Jordan Morgan\",\"relationship\":\"Spouse\",\"phoneNumber\":{\"number\":\"5550109001\",\"countryCode\":\"1\"}}}"));
    }

    /** The server refuses removing an emergency contact already gone from it, answering only after the user has left the screen. */
    @Test
    public void refusedEmergencyContactRemovalAfterLeavingTheScreen() throws Exception {
        MainActivity main = profile("admin@example.org", "Admin123!", "Alex Morgan");
        Ui.tap(main, "Emergency contact info");
        EmergencyContactsFragment contacts = Ui.shows(main, EmergencyContactsFragment.class);
        // Kept so the contact can be restored at the end.
        JSONObject seeded = Server.get("/hub/v2/users/emergencycontacts").getJSONArray("emergencyContacts").getJSONObject(0);
        // Deleted on the server only, so the app still lists the contact and its removal will be
        // refused.
        Server.send("DELETE", "/hub/v2/users/emergencycontacts/1", null);
        // This Remove is on the row, and the one inside the synchronized block confirms it.
        Ui.tap(main, main.getString(R.string.remove));
        // The server is busy until the user has left the screen.
        synchronized (StubServer.store()) {
            Screen.tapText(main, main.getString(R.string.remove));
            main.onBackPressed();
            // Waits until the fragment is detached, with a null context, before the lock is
            // released and the server can answer.
            App.waitFor(() -> contacts.getContext() == null);
        }
        // The profile is on top after the late refusal, and the contact list on the server stays
        // empty.
        Ui.shows(main, ProfileFragment.class);
        assertEquals(0, Server.get("/hub/v2/users/emergencycontacts").getJSONArray("emergencyContacts").length());

        // The contact as seeded, for the tests that follow in this JVM.
        Server.send("POST", "/hub/v2/users/emergencycontacts", new JSONObject().put("emergencyContact", seeded));
    }

    /** A new password must match its confirmation; a wrong current password is refused by the server. */
    @Test
    public void passwordChangeChecksTheFormAndTheCurrentPassword() throws Exception {
        MainActivity main = profile("student@example.org", "Student123!", "Sam Lee");
        Ui.tap(main, "Password");
        Ui.shows(main, EditPasswordFragment.class);
        // The fields are current, new and confirmation, and the confirmation differs from the new
        // password in its last digit.
        Ui.type(main, 0, "Student123!");
        Ui.type(main, 1, "NewPass123!");
        Ui.type(main, 2, "NewPass124!");
        Ui.menu(main, R.id.send_item);
        // The mismatch message is on screen right after the tap, with no wait.
        assertTrue(Screen.text(main).contains(main.getString(R.string.new_passwords_must_match)));

        Screen.tapText(main, "OK");
        Ui.type(main, 0, "Wrong123!");
        // The confirmation now matches, so only the wrong current password is left for the server
        // to refuse.
        Ui.type(main, 2, "NewPass123!");
        Ui.menu(main, R.id.send_item);
        App.waitFor(() -> Screen.text(main).contains(main.getString(R.string.password_update_failed)));
        // The old password still signs in, showing that the password did not change.
        assertTrue(App.signIn("student@example.org", "Student123!") != null);
    }

    /** J26: the teacher changes the phone number, confirmed by a texted code; adding that number again is refused. */
    @Test
    public void teacherChangesThePhoneNumber() throws Exception {
        MainActivity main = profile("teacher@example.org", "Teacher123!", "Taylor Reed");
        Ui.tap(main, "Phone numbers");
        Ui.shows(main, PhoneNumbersFragment.class);
        assertTrue(Ui.text(main).contains("+1 5550101002\nMobile"));
        Ui.tap(main, "Edit");
        Ui.shows(main, PhoneNumberFormFragment.class);
        // The number is typed without a country code, and the list shows it with +1.
        Ui.type(main, 0, "5550101012");
        Ui.menu(main, R.id.send_item);
        Screen.tapText(main, main.getString(R.string.verify_by_text_message));
        // Waits for a dialog that has the code field, not just any dialog.
        App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.edit_code) != null);
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.edit_code)).setText("1234");
        // Confirms the code typed into the edit_code field.
        code.findViewById(R.id.right_bottom_button).performClick();
        Ui.shows(main, PhoneNumbersFragment.class);
        assertTrue(Ui.text(main).contains("+1 5550101012\nMobile"));
        JSONObject phone = Server.get("/hub/v2/users/me").getJSONObject("user").getJSONArray("phoneNumbers").getJSONObject(0);
        assertEquals("5550101012", phone.getString("number"));

        Ui.tap(main, "Add phone number");
        Ui.shows(main, PhoneNumberFormFragment.class);
        // The number just verified is entered again as a new number.
        Ui.type(main, 0, "5550101012");
        Ui.menu(main, R.id.send_item);
        assertTrue(Screen.text(main).contains(main.getString(R.string.account_already_has_phone_number)));
    }
}
