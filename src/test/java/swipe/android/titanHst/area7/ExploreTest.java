package swipe.android.titanHst.area7;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Test
    public void explore() {
        for (String u : new String[]{"admin@example.org/Admin123!", "teacher@example.org/Teacher123!", "student@example.org/Student123!"}) {
            String[] p = u.split("/");
            App.signIn(p[0], p[1]);
            MainActivity main = App.startMain();
            System.out.println("=== " + p[0] + " tabs " + main.getTabTypes());
            System.out.println(Screen.text(main));
            Shadows.shadowOf(main).clickMenuItem(R.id.me);
            App.settle();
            System.out.println("=== me");
            System.out.println(Screen.text(main));
            main.finish();
        }
    }
}
