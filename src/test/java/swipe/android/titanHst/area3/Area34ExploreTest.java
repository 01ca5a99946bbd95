package swipe.android.titanHst.area3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import swipe.android.titanHst.App;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.fragments.base.BaseFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class Area34ExploreTest {
    @Test
    public void explore() {
        App.signIn("admin@example.org", "Admin123!");
        MainActivity main = App.startMain();
        BaseFragment send = Ui.openTab(main, TabType.SEND);
        System.out.println("=== SEND " + send + "\n" + Ui.text(send.getView()));
        Ui.tapText(send.getView(), "Broadcast message");
        BaseFragment form = Ui.top(main);
        System.out.println("=== FORM " + form + "\n" + Ui.text(form.getView()));
        System.out.println("=== MENU " + Ui.menu(main));
    }
}
