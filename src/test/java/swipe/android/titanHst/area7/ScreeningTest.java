package swipe.android.titanHst.area7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.fragments.questionnaire.ScreeningFragment;
import swipe.android.titanHst.fragments.questionnaire.ScreeningResultsFragment;
import swipe.android.titanHst.fragments.questionnaire.ScreeningsFragment;

@RunWith(RobolectricTestRunner.class)
public class ScreeningTest {

    /** J23: the student answers the daily screening from the screening tab and sees the result. */
    @Test
    public void studentAnswersTheScreeningAndSeesTheResult() throws Exception {
        App.signIn("student@example.org", "Student123!");
        MainActivity main = App.startMain();
        main.getTablayout().getTabAt(main.getTabTypes().indexOf(TabType.SCREENING)).select();
        Ui.shows(main, ScreeningsFragment.class);
        System.out.println(Ui.text(main));
        Ui.tap(main, "Daily health screening");
        Ui.shows(main, ScreeningFragment.class);
        System.out.println(Ui.text(main));
        Ui.tap(main, "No");
        Ui.menu(main, R.id.done_item);
        System.out.println(Screen.text(main));
        Screen.tapText(main, main.getString(R.string.submit));
        Ui.shows(main, ScreeningResultsFragment.class);
        System.out.println(Ui.text(main));

        JSONObject answers = Server.get("/core/core1/api/v1/questionnaires/q-daily/me/answers");
        System.out.println(answers);
    }
}
