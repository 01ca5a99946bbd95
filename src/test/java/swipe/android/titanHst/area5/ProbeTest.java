package swipe.android.titanHst.area5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() {
        App.signIn("teacher@example.org", "Teacher123!");
        MainActivity main = App.startMain();
        Tab chat = new Tab(main, TabType.CHAT);
        System.out.println("=== CHAT " + chat.top() + "\n" + chat.text());
        chat.menu(R.id.new_conversation);
        System.out.println("=== NEW " + chat.top() + "\n" + chat.text());
        chat.tapText("Add users...");
        System.out.println("=== ADD " + chat.top() + "\n" + chat.text());
    }
}
