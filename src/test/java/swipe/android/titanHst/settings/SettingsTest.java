/*
 * Robolectric tests that drive the app's settings screens through the Ui, Screen and App helpers
 * while the app talks to the stub server. Each test checks the result in the server's own data,
 * read with Server.get or StubServer.store(), and not only on screen. App.settle and App.waitFor
 * wait for the app's background work before the next step or assertion. The @After hook undoes the
 * two server changes the site-and-language test makes, so later tests in the same JVM start from
 * the seeded student.
 */
package swipe.android.titanHst.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import androidx.camera.core.ImageAnalysis;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.LoginActivity;
import swipe.android.titanHst.activities.info.InfoActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.files.Server;
import swipe.android.titanHst.files.Ui;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.fragments.CriticalNotificationsSettingsFragment;
import swipe.android.titanHst.fragments.LanguageSettingsFragment;
import swipe.android.titanHst.fragments.MeFragment;
import swipe.android.titanHst.fragments.MyGroupsFragment;
import swipe.android.titanHst.fragments.MySitesFragment;
import swipe.android.titanHst.fragments.ProfileFragment;
import swipe.android.titanHst.fragments.ReportIssueFormFragment;
import swipe.android.titanHst.fragments.ReportIssueFragment;
import swipe.android.titanHst.fragments.WebViewFragment;
import swipe.android.titanHst.stubserver.StubServer;
import swipe.android.titanHst.utils.TitanUtils;

/**
 * Every test runs on a screen configuration 411dp wide and 2400dp tall.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class SettingsTest {

    /** Puts the student back as seeded, for the tests that follow in this JVM. */
    @After
    public void restoreStudent() throws Exception {
        // Removes the ou-south membership that studentJoinsASiteAndChoosesALanguage adds. JUnit
        // runs this after every test, even a failed one, and also after tests that never joined.
        Server.send("DELETE", "/hub/v2/users/memberships?orgUnitId=ou-south", null);
        // Sets translateContent back to false and the language back to en, which undoes the
        // Spanish choice made by the first test.
        Server.send("POST", "/hub/v2/users/me", new JSONObject("{\"user\":{\"translateContent\":false,\"language\":\"en\"}}"));
    }

    /**
     * Opens the site code dialog, types the code, submits it and settles. The caller handles the
     * dialog that follows: OK after a refusal, or Continue to send the code to the server.
     */
    private static void joinSite(MainActivity main, String code) {
        Ui.tap(main, "Enter site code");
        Ui.typeInDialog(code);
        Screen.tapText(main, "Submit");
        App.settle();
    }

    /**
     * Returns the memberships of the first core of the signed-in user as JSON text, so a test can
     * check for an org unit id with contains. It assumes the cores array is not empty.
     */
    private static String memberships() throws Exception {
        JSONArray cores = Server.get("/hub/v2/users/me").getJSONArray("cores");
        return cores.getJSONObject(0).getJSONArray("memberships").toString();
    }

    /** J27: the student joins a second site by its code and has content translated to Spanish. */
    @Test
    public void studentJoinsASiteAndChoosesALanguage() throws Exception {
        MainActivity main = ProfileTest.profile("student@example.org", "Student123!", "Sam Lee");
        Ui.tap(main, "My sites");
        Ui.shows(main, MySitesFragment.class);
        // A code of a site the user is in is refused at once; an unknown code by the server.
        joinSite(main, "NORTHHS");
        // This is asserted right after the settle, with no waitFor, because the refusal comes
        // before any request.
        assertTrue(Screen.text(main).contains(main.getString(R.string.already_site_member)));
        Screen.tapText(main, "OK");
        joinSite(main, "NOSUCHSITE");
        Screen.tapText(main, "Continue");
        // This uses waitFor because the refusal of the unknown code arrives with the server's
        // asynchronous answer.
        App.waitFor(() -> Screen.text(main).contains(main.getString(R.string.invalid_site_code)));
        // The failed code must not have added the ou-south membership.
        assertFalse(memberships().contains("ou-south"));
        Screen.tapText(main, "OK");

        // Scanning asks for the camera first; once it is allowed, the scanned code is offered.
        Ui.tap(main, main.getString(R.string.scan_qr_code));
        // Tapping scan only records a permission request. The test reads that request, grants
        // CAMERA on the application, and then passes the granted result to the activity itself.
        ShadowActivity.PermissionsRequest ask = Shadows.shadowOf(main).getLastRequestedPermission();
        Shadows.shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        App.settle();
        // Feeds the text "siteCode=SOUTHMS" to the camera analysis as if it were scanned. The app
        // must pull SOUTHMS out of it and offer it in the confirmation dialog.
        ImageAnalysis.showToCamera("siteCode=SOUTHMS");
        App.waitFor(() -> Screen.text(main).contains(main.getString(R.string.would_you_like_to_submit_site_code, "SOUTHMS")));
        // Cancelling means nothing is joined here; the join happens below with the typed code.
        Screen.tapText(main, main.getString(R.string.cancel));

        // The same SOUTHMS code, typed this time, really joins, and ou-south shows up in the
        // server's memberships.
        joinSite(main, "SOUTHMS");
        Screen.tapText(main, "Continue");
        App.waitFor(() -> Screen.text(main).contains(main.getString(R.string.needs_reload)));
        assertTrue(memberships().contains("ou-south"));

        // Going back from My sites returns to the profile, where the language settings are
        // reached.
        main.onBackPressed();
        Ui.shows(main, ProfileFragment.class);
        Ui.tap(main, "Language settings");
        Ui.shows(main, LanguageSettingsFragment.class);
        // Turns on translation, picks Spanish, sends the choice from the menu, then confirms it
        // with Continue.
        Ui.toggle(main, "Translate content");
        Ui.tap(main, "Spanish");
        Ui.menu(main, R.id.send_item);
        Screen.tapText(main, "Continue");
        App.waitFor(() -> Screen.text(main).contains(main.getString(R.string.needs_reload)));
        // Both values are read from the server's user record, so the test proves the change was
        // sent and not only shown.
        JSONObject user = Server.get("/hub/v2/users/me").getJSONObject("user");
        assertTrue(user.getBoolean("translateContent"));
        assertEquals("es", user.getString("language"));
    }

    /** J27: reporting content writes an email to support with the reason and the message. */
    @Test
    public void reportedContentGoesToSupportByEmail() {
        App.signIn("student@example.org", "Student123!");
        MainActivity main = App.startMain();
        Ui.menu(main, R.id.me);
        Ui.shows(main, MeFragment.class);
        Ui.tap(main, main.getString(R.string.report_content));
        Ui.shows(main, ReportIssueFragment.class);
        Ui.tap(main, "Spam");
        Ui.shows(main, ReportIssueFormFragment.class);
        // Types into the first text field of the form, at index 0.
        Ui.type(main, 0, "Spam in the broadcasts");
        Ui.menu(main, R.id.send_item);
        // The activity that was started carries the email intent inside EXTRA_INTENT, as a chooser
        // intent does, so the test unwraps it.
        Intent email = Shadows.shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The data is a bare mailto: with no address. The subject must end with the reason that
        // was tapped, and the body must be the typed text.
        assertEquals("mailto:", email.getDataString());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Spam"));
        assertEquals("Spam in the broadcasts", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** J27: the administrator sees the family groups, then makes lockdowns critical notifications. */
    @Test
    public void adminSeesGroupsAndSetsCriticalNotifications() throws Exception {
        MainActivity main = ProfileTest.profile("admin@example.org", "Admin123!", "Alex Morgan");
        Ui.tap(main, main.getString(R.string.my_groups));
        Ui.shows(main, MyGroupsFragment.class);
        // Ui.text lists the org unit, then the admin with its role, then the other members, one
        // per line.
        assertTrue(Ui.text(main).contains("NORTH HIGH SCHOOL\nAlex Morgan (Parent guardian)\nTaylor Reed\nSam Lee"));
        main.onBackPressed();
        Ui.shows(main, ProfileFragment.class);

        Ui.tap(main, "Critical push notifications");
        Ui.shows(main, CriticalNotificationsSettingsFragment.class);
        // The stored lockdowns value is read before the toggle and negated, so the expected value
        // follows whatever state the test starts in. For example, stored false means true is
        // expected after the toggle.
        boolean lockdowns = !TitanUtils.getCriticalNotificationsSettings(main, TitanUtils.CriticalNotificationType.LOCKDOWNS);
        Ui.toggle(main, "Lockdowns");
        Ui.menu(main, R.id.save_item);
        Ui.shows(main, ProfileFragment.class);
        // Saving registers a push token with the settings. The stub server's last pushTokens entry
        // is the newest one, and its lockdowns flag must match the flipped value.
        JSONArray tokens = StubServer.store().user("admin@example.org").rec.getJSONArray("pushTokens");
        assertEquals(lockdowns, tokens.getJSONObject(tokens.length() - 1).getJSONObject("criticalNotificationSettings").getBoolean("lockdowns"));
    }

    /** J27: the administrator opts in to interactions tracking; after the reload the app opens a tracing session. */
    @Test
    public void adminOptsInToInteractionsTracking() throws Exception {
        App.signIn("admin@example.org", "Admin123!");
        MainActivity main = App.startMain();
        Ui.menu(main, R.id.me);
        Ui.shows(main, MeFragment.class);
        Ui.toggle(main, "Opt in interactions tracking");
        Screen.tapText(main, main.getString(R.string.i_understand));
        App.waitFor(() -> Screen.text(main).contains(main.getString(R.string.needs_reload)));
        Screen.tapText(main, "OK");
        // The tracing session is keyed by the credential store's session identifier. After the
        // reload the app opens it asynchronously, so the test waits until the stub server holds
        // it.
        String session = UserManager.getInstance().getCredentialStore().sessionIdentifier();
        App.waitFor(() -> StubServer.store().tracingSession(session) != null);
        // u-admin is the stub server's id for the admin user.
        assertEquals("u-admin", StubServer.store().tracingSession(session).getString("userId"));
        assertTrue(TitanUtils.getCovidTrackingEnabled(main));
    }

    /** J27: the info screen opened from log-in shows the welcome text and the privacy page, also after a rotation; the Me screen opens the tutorials. */
    @Test
    public void infoAndWebPagesShowWhatTheyOpen() {
        // Logs out first so the login screen starts with no signed-in user.
        UserManager.getInstance().logoutUser(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.info_button).performClick();
        // InfoActivity is built from the intent the info button started. It is held in a
        // controller so the test can recreate it later.
        ActivityController<InfoActivity> controller = Robolectric.buildActivity(InfoActivity.class, Shadows.shadowOf(login).getNextStartedActivity()).setup();
        InfoActivity info = controller.get();
        // Screen.text tags each element with its kind in brackets. The screen must begin with the
        // welcome text followed by the lets go button.
        assertTrue(Screen.text(info).startsWith("[text] " + info.getString(R.string.welcome_info) + "\n[button] " + info.getString(R.string.lets_go)));
        Screen.tap(info, "privacy_option");
        App.settle();
        WebView page = info.findViewById(R.id.web_view);
        assertEquals("https://www.company.example/privacy/", Shadows.shadowOf(page).getLastLoadedUrl());
        // After a rotation the recreated screen shows the same page.
        controller.recreate();
        App.settle();
        // The view is looked up again because recreate replaces the activity and its views.
        page = controller.get().findViewById(R.id.web_view);
        assertEquals("https://www.company.example/privacy/", Shadows.shadowOf(page).getLastLoadedUrl());

        // Signs in again, since the logout above left no user for the main screen.
        App.signIn("student@example.org", "Student123!");
        MainActivity main = App.startMain();
        Ui.menu(main, R.id.me);
        Ui.shows(main, MeFragment.class);
        Ui.tap(main, main.getString(R.string.tutorials));
        // Ui.shows returns the fragment on screen, and its view holds the WebView that loaded the
        // tutorials address.
        page = Ui.shows(main, WebViewFragment.class).getView().findViewById(R.id.web_view);
        assertEquals(TitanUtils.tutorialsUrl(), Shadows.shadowOf(page).getLastLoadedUrl());
    }
}
