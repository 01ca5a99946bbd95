package swipe.android.titanHst.area3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import swipe.android.titanHst.App;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.fragments.base.BaseFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class Area34ExploreTest {
    static void p(String label, MainActivity main) {
        BaseFragment f = Ui.top(main);
        String d = Screen.text(main);
        System.out.println("=== " + label + " " + f.getClass().getSimpleName() + "\n" + Ui.text(f.getView()) + (d.contains("--- dialog") ? d.replaceAll("(?s).*--- dialog", "DIALOG") : ""));
    }
    @Test
    public void explore() {
        App.signIn("admin@example.org", "Admin123!");
        MainActivity main = App.startMain();
        BaseFragment send = Ui.openTab(main, TabType.SEND);
        Ui.tapText(send.getView(), "Safety status");
        p("STATUS", main);
        Ui.tapText(Ui.top(main).getView(), "Staff");
        Screen.tap(main, "update_status");
        App.settle();
        p("CONFIRM", main);
        Screen.tapText(main, "Send");
        App.settle();
        p("SENT", main);
        System.out.println("STORE " + swipe.android.titanHst.stubserver.StubServer.store().statusRequests());
        App.signIn("teacher@example.org", "Teacher123!");
        MainActivity t = App.startMain();
        Ui.openTab(t, TabType.INBOX);
        Ui.tapMenu(t, "check_in");
        p("CHECKIN", t);
        Ui.tapText(Ui.top(t).getView(), "North High School");
        p("RESPOND", t);
        for (int i = 0; i < Ui.menu(t).size(); i++) System.out.println("MENU " + Ui.menu(t).getItem(i) + " " + t.getResources().getResourceEntryName(Ui.menu(t).getItem(i).getItemId()));
    }
}
