/*
 * Robolectric test of the inbox badges. An admin sends a broadcast and a safety status request
 * through the Send tab, and a teacher then opens the app. The test checks the inbox tab badge, the
 * tab labels, the check-in item and the MESSAGES badge after a push message arrives. badgeShown
 * reads a badge_view's visibility, either on a tab view or on the parent of a tab's label inside
 * the inbox.
 */
package swipe.android.titanHst.broadcasts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Map;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.alerts.Server;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.fcm.TitanFirebaseMessagingService;
import swipe.android.titanHst.fragments.SendFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class InboxTest {

    /**
     * A badge counts as shown only when its view is VISIBLE; INVISIBLE and GONE both read as no
     * badge.
     */
    private static boolean badgeShown(View tab) {
        return tab.findViewById(R.id.badge_view).getVisibility() == View.VISIBLE;
    }

    /**
     * Finds the tab's label text in the inbox and checks the badge in that label's parent view.
     */
    private static boolean badgeShown(BaseFragment inbox, String tab) {
        return badgeShown((View) Screen.withText(inbox.getView(), tab).getParent());
    }

    // J16: the inbox lists a new broadcast; an unanswered status request badges the tab and the check-in item;
    // an open tip badges TIPS; a broadcast badges MESSAGES until it is read there
    @Test
    public void j16_inboxBadgesNewBroadcastsAndRequests() throws Exception {
        MainActivity admin = BroadcastsTest.openBroadcastForm("Drill", "Drill at two");
        Ui.tapMenu(admin, "send_item");
        Ui.tapText(Ui.top(admin).getView(), "Staff");
        Ui.tapMenu(admin, "send_item");
        Ui.waitTop(admin, SendFragment.class);
        // The admin next sends a safety status request to Staff, the same way the broadcast was
        // sent.
        Ui.tapText(Ui.top(admin).getView(), "Safety status");
        Ui.tapText(Ui.top(admin).getView(), "Staff");
        Screen.tap(admin, "update_status");
        Screen.tapText(admin, "Send");
        Ui.waitTop(admin, SendFragment.class);
        String requestId = StubServer.store().statusRequests().get(0).optString("id");
        BaseFragment adminInbox = Ui.openTab(admin, TabType.INBOX);
        // The admin's own inbox must badge TIPS, so the test polls until it shows.
        App.waitFor(() -> badgeShown(adminInbox, "TIPS"));

        App.signIn("teacher@example.org", "Teacher123!");
        MainActivity main = App.startMain();
        // The inbox tab's custom view holds its badge; its position comes from the list of tab
        // types.
        View inboxTab = main.getTablayout().getTabAt(main.getTabTypes().indexOf(TabType.INBOX)).getCustomView();
        App.waitFor(() -> badgeShown(inboxTab));

        BaseFragment inbox = Ui.openTab(main, TabType.INBOX);
        // The inner tabs are listed in this order, each label on its own line as Ui.text joins
        // them.
        assertTrue(Ui.text(inbox.getView()).contains("MESSAGES\nALERTS\n"));
        assertTrue(Ui.text(inbox.getView()).contains("Drill at two"));
        // An action view on check_in means the item is drawn as a custom view, here showing the
        // pending request.
        assertNotNull(Ui.menu(main).findItem(R.id.check_in).getActionView());
        // No answer has been sent yet, so the badge comes from an open request.
        assertTrue(StubServer.store().statusResponses(requestId).isEmpty());

        // Switching to ALERTS means MESSAGES is not the tab being read, so a new broadcast can
        // badge it.
        Ui.tapText(inbox.getView(), "ALERTS");
        JSONObject broadcast = new JSONObject().put("orgUnit", "ou-north").put("subject", "Bus").put("message", "Buses late")
                .put("roles", new JSONArray().put("role-staff"));
        String id = Server.call("admin@example.org", "POST", "broadcasts", new JSONObject().put("broadcast", broadcast)).getString("id");
        // The broadcast is fetched as the teacher sees it, and its JSON text becomes the push
        // message's content.
        String sent = Server.call("teacher@example.org", "GET", "broadcasts/" + id, null).toString();
        // The messaging service is built and handed the message directly, as if it had arrived by
        // push.
        Robolectric.buildService(TitanFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(
                Map.of("type", "1", "message", "Buses late", "content", sent), new RemoteMessage.Notification("Titan", "Buses late")));
        App.waitFor(() -> badgeShown(inbox, "MESSAGES"));
        Ui.tapText(inbox.getView(), "MESSAGES");
        // Opening MESSAGES marks the broadcast read, so the badge must go.
        App.waitFor(() -> !badgeShown(inbox, "MESSAGES"));
    }
}
