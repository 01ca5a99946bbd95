package swipe.android.titanHst.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.camera.core.ImageAnalysis;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.fragments.MeFragment;
import swipe.android.titanHst.fragments.questionnaire.GroupScreeningsFragment;
import swipe.android.titanHst.fragments.questionnaire.ScanQuestionnaireQRCodeFragment;
import swipe.android.titanHst.fragments.questionnaire.ScreeningFragment;
import swipe.android.titanHst.fragments.questionnaire.ScreeningResultsFragment;
import swipe.android.titanHst.fragments.questionnaire.ScreeningsFragment;
import swipe.android.titanHst.stubserver.Store;
import swipe.android.titanHst.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ScreeningTest {

    private static final String ANSWERS = "/core/core1/api/v1/questionnaires/q-daily/me/answers";

    /** Staff and administrators find the screenings under Me. */
    private static MainActivity screeningsFromMe(String user, String password) {
        App.signIn(user, password);
        MainActivity main = App.startMain();
        Ui.menu(main, R.id.me);
        Ui.shows(main, MeFragment.class);
        Ui.tap(main, "Screening");
        Ui.shows(main, ScreeningsFragment.class);
        return main;
    }

    /** The stand-in server's questionnaire at this place in its seed, changed in place by the tests. */
    private static JSONObject questionnaire(int index) throws Exception {
        Field seed = Store.class.getDeclaredField("seed");
        seed.setAccessible(true);
        return ((JSONObject) seed.get(StubServer.store())).getJSONArray("questionnaires").getJSONObject(index);
    }

    /** Answers the daily screening's one question and submits it. */
    private static void answer(MainActivity main, String option) {
        Ui.tap(main, "Daily health screening");
        Ui.shows(main, ScreeningFragment.class);
        Ui.tap(main, option);
        Ui.menu(main, R.id.done_item);
        Screen.tapText(main, main.getString(R.string.submit));
        Ui.shows(main, ScreeningResultsFragment.class);
    }

    /** J23: the student answers the daily screening from the screening tab and is let in. */
    @Test
    public void studentAnswersTheScreeningAndIsLetIn() throws Exception {
        App.signIn("student@example.org", "Student123!");
        MainActivity main = App.startMain();
        main.getTablayout().getTabAt(main.getTabTypes().indexOf(TabType.SCREENING)).select();
        Ui.shows(main, ScreeningsFragment.class);
        assertTrue(Ui.text(main).contains("Daily health screening\nNorth High School\nNot completed"));
        answer(main, "No");
        App.waitFor(() -> Screen.text(main).contains("You may enter the building."));
        assertTrue(Ui.text(main).contains("Sam Lee\nNorth High School"));
        // The proof card's QR code replaces the placeholder once loaded.
        App.waitFor(() -> Ui.top(main).getView().findViewById(R.id.qr_image).isShown());
        JSONObject answers = Server.get(ANSWERS);
        assertEquals("passed", answers.getJSONObject("result").getString("result"));
        assertEquals("qo-1", answers.getJSONArray("answers").getJSONObject(0).getString("option"));
    }

    /** A warning sign in the answers fails the screening, with the site's message. */
    @Test
    public void feverFailsTheScreening() throws Exception {
        MainActivity main = screeningsFromMe("teacher@example.org", "Teacher123!");
        answer(main, "Yes");
        App.waitFor(() -> Screen.text(main).contains("Please stay home today."));
        assertEquals("failed", Server.get(ANSWERS).getJSONObject("result").getString("result"));
    }

    /** J23: the entry checker scans the QR code of the administrator's result; an unknown code is refused. */
    @Test
    public void entryCheckerScansTheQrCodeOfAResult() throws Exception {
        MainActivity admin = screeningsFromMe("admin@example.org", "Admin123!");
        answer(admin, "No");
        String qrUrl = Server.get(ANSWERS).getJSONObject("qrMedia").getString("url");
        String shownCode = Server.text(qrUrl.substring(System.getProperty("titan.serverUrl").length()));
        admin.finish();

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = screeningsFromMe("teacher@example.org", "Teacher123!");
        Ui.menu(main, R.id.scan_item);
        Ui.shows(main, ScanQuestionnaireQRCodeFragment.class);

        // A code that isn't an entry code is refused, and the next codes are still checked.
        ImageAnalysis.showToCamera("not an entry code");
        App.waitFor(() -> Screen.text(main).contains(main.getString(R.string.entry_check_error)));
        Screen.tapText(main, "OK");

        // A result whose site comes back without a name is refused too, and the next codes are still checked.
        JSONObject site = questionnaire(0).getJSONArray("orgUnits").getJSONObject(0).put("name", "");
        ImageAnalysis.showToCamera(shownCode);
        App.waitFor(() -> Screen.text(main).contains(main.getString(R.string.qr_invalid)));
        Screen.tapText(main, "OK");
        site.put("name", "North High School");

        JSONObject code = new JSONObject(new String(Base64.getDecoder().decode(shownCode)));
        String unknown = code.put("code", "entry-unknown").toString();
        ImageAnalysis.showToCamera(Base64.getEncoder().encodeToString(unknown.getBytes()));
        App.waitFor(() -> Screen.text(main).contains(main.getString(R.string.qr_invalid)));
        Screen.tapText(main, "OK");

        ImageAnalysis.showToCamera(shownCode);
        App.waitFor(() -> Ui.text(main).contains("Alex Morgan"));
        assertTrue(Ui.text(main).contains(main.getString(R.string.passed)));
        assertTrue(Ui.text(main).contains("North High School"));
    }

    /** J23: the administrator screens a member of a group, a student of South Middle, with South Middle's screening. */
    @Test
    public void adminScreensAGroupMember() throws Exception {
        // The teacher is also staff of South Middle, so in two groups of one core: listed once.
        StubServer.start();
        JSONArray teacherMemberships = StubServer.store().user("teacher@example.org").rec.getJSONArray("memberships");
        teacherMemberships.put(new JSONObject().put("id", "mb-u-teacher-1").put("orgUnit", "ou-south").put("role", "role-staff"));
        MainActivity main = screeningsFromMe("admin@example.org", "Admin123!");
        Ui.menu(main, R.id.groups_item);
        Ui.shows(main, GroupScreeningsFragment.class);
        App.waitFor(() -> Ui.text(main).contains("PAT QUINN\nMorning screening\nSouth Middle School\nNot completed"));
        teacherMemberships.remove(1);
        assertEquals(1, Ui.text(main).split("TAYLOR REED\n", -1).length - 1);
        tapUnder(main, "Pat Quinn", "Morning screening");
        Ui.shows(main, ScreeningFragment.class);
        Ui.tap(main, "No");
        Ui.menu(main, R.id.done_item);
        Screen.tapText(main, main.getString(R.string.submit));
        Ui.shows(main, ScreeningResultsFragment.class);
        App.waitFor(() -> Screen.text(main).contains("Welcome to South Middle."));
        assertTrue(Ui.text(main).contains("Pat Quinn\n"));
        JSONObject answers = Server.get("/core/core1/api/v1/questionnaires/q-south/group/u-pending/answers");
        assertEquals("passed", answers.getJSONObject("result").getString("result"));
    }

    /** Taps the row with this text under the header of this member in the group screenings. */
    private static void tapUnder(MainActivity main, String member, String row) {
        RecyclerView list = Ui.top(main).getView().findViewById(R.id.recycler_view);
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, member, View.FIND_VIEWS_WITH_TEXT);
        View header = found.get(0);
        while (header.getParent() != list) {
            header = (View) header.getParent();
        }
        list.getChildAt(list.indexOfChild(header) + 1).findViewsWithText(found, row, View.FIND_VIEWS_WITH_TEXT);
        View tapped = found.get(found.size() - 1);
        while (!tapped.hasOnClickListeners()) {
            tapped = (View) tapped.getParent();
        }
        tapped.performClick();
        App.settle();
    }
}
