/*
 * Shows the inbox screen, with a tab strip over a ViewPager that pages between a messages list
 * and, depending on the user's flags, alerts and tips lists. onCreate takes the stores from
 * MainActivity's data store and fills tabTypeIndices, the map from pager position to tab type that
 * the adapter, the tab view and showTab all read. onCreateView repeats the tab checks so the map
 * and child fragments exist after the view is rebuilt, then wires the pager and tabs and sets the
 * "!" tab badges from store state. The options menu carries me, check-in and zone items with their
 * own badges. Push notifications and foreground events go to the child fragments and refresh the
 * matching stores, whose callbacks reload the menu and post fragment events.
 */
package swipe.android.titanHst.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.data.AlertsStore;
import swipe.android.titanHst.data.BroadcastMessagesStore;
import swipe.android.titanHst.data.LockdownCoordinator;
import swipe.android.titanHst.data.PollRequestStore;
import swipe.android.titanHst.data.PopulationStatusRequestStore;
import swipe.android.titanHst.data.TipsStore;
import swipe.android.titanHst.data.ZoneDensityNotificationStore;
import swipe.android.titanHst.fragments.alerts.AlertsFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.fragments.base.pushnotifications.NotificationReceiverFragment;
import swipe.android.titanHst.fragments.broadcasts.MessagesFragment;
import swipe.android.titanHst.fragments.populationstatus.PopulationStatusFragment;
import swipe.android.titanHst.fragments.questionnaire.QuestionnaireUpdateListener;
import swipe.android.titanHst.fragments.tips.TipsFragment;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusRequest;
import swipe.android.titanHst.utils.TitanActionItemBadge;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.InboxTabView;

/**
 * Acts as listener for its own tab view, pager and child fragments, and receives pushes and
 * questionnaire changes forwarded by its host.
 */
public class InboxFragment extends BaseFragment implements InboxTabView.TabListener,
        NotificationReceiverFragment, AlertsFragment.AlertsActionListener, TipsFragment.TipsActionListener,
        ViewPager.OnPageChangeListener, QuestionnaireUpdateListener {

    public static final String TAG = "InboxFragment";

    private InboxTabView tabView;

    private BroadcastMessagesStore broadcastStore;
    private AlertsStore alertsStore;
    private LockdownCoordinator lockdownCoordinator;
    private PopulationStatusRequestStore populationStatusRequestStore;
    private PollRequestStore pollRequestStore;
    private ZoneDensityNotificationStore zoneDensityNotificationStore;
    private TipsStore activeTipsStore;
    private TipsStore resolvedTipsStore;
    private PopulationStatusFragment statusFragment;
    private ZoneDensityNotificationListFragment zoneFragment;
    private MessagesFragment messagesFragment;
    private AlertsFragment alertsFragment;
    private TipsFragment tipsFragment;
    private ViewPager viewPager;
    /**
     * Cancelled and cleared in onDestroy; the code here schedules no task on it.
     */
    private Timer statusRefreshTimer = new Timer();

    /**
     * A field rather than a view value, so when the view is rebuilt, showTab reopens the last
     * chosen tab instead of resetting to messages.
     */
    private InboxTabView.InboxTabType selectedTabType = InboxTabView.InboxTabType.MESSAGES;

    /**
     * Sets an empty arguments bundle; the tabs are chosen from the current user in onCreate, not
     * from arguments.
     */
    public static InboxFragment newInstance() {
        Bundle args = new Bundle();

        InboxFragment fragment = new InboxFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keys are pager positions, each taken as the map's size at insertion, so they run 0..n-1 with
     * no gaps, and LinkedHashMap keeps values() in that same order. For example, a user with tips
     * but no alerts gets {0: MESSAGES, 1: TIPS}, so TIPS is page 1.
     */
    private Map<Integer,InboxTabView.InboxTabType> tabTypeIndices = new LinkedHashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stores are set only when the host is a MainActivity; otherwise they stay null and
        // the badge methods below return early.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            broadcastStore = ((MainActivity) getActivity()).getDataStore().getBroadcastMessagesStore();
            alertsStore = ((MainActivity) getActivity()).getDataStore().getAlertsStore();
            activeTipsStore =  ((MainActivity) getActivity()).getDataStore().getActiveTipsStore();
            resolvedTipsStore =  ((MainActivity) getActivity()).getDataStore().getResolvedTipsStore();
            lockdownCoordinator = ((MainActivity) getActivity()).getDataStore().getLockdownCoordinator();
            populationStatusRequestStore = ((MainActivity) getActivity()).getDataStore().getPopulationStatusRequestStore();
            zoneDensityNotificationStore = ((MainActivity) getActivity()).getDataStore().getZoneDensityNotificationStore();
            pollRequestStore = ((MainActivity) getActivity()).getDataStore().getPollRequestStore();
        }
        messagesFragment = MessagesFragment.newInstance();
        // Messages is always the first tab, at position 0.
        tabTypeIndices.put(tabTypeIndices.size(), InboxTabView.InboxTabType.MESSAGES);
        // The alerts tab appears if the user either receives alerts or can receive alert
        // invitations, and it is inserted before tips.
        if (getUser().receivesAlerts || getUser().canReceiveAlertInvitations) {
            alertsFragment = AlertsFragment.newInstance(alertsStore);
            tabTypeIndices.put(tabTypeIndices.size(), InboxTabView.InboxTabType.ALERTS);
        }
        if (getUser().respondsToAnonymousTips) {
            tipsFragment = TipsFragment.newInstance(activeTipsStore, resolvedTipsStore);
            tabTypeIndices.put(tabTypeIndices.size(), InboxTabView.InboxTabType.TIPS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inbox, container, false);
        tabView = view.findViewById(R.id.messages_tabs);
        // onCreateView can run again on the same instance after its view is destroyed, so the
        // containsValue guards stop a tab from being added twice and the null checks rebuild a
        // child fragment only if it is missing.
        if (!tabTypeIndices.containsValue(InboxTabView.InboxTabType.MESSAGES)) {
            tabTypeIndices.put(tabTypeIndices.size(), InboxTabView.InboxTabType.MESSAGES);
        }
        if (messagesFragment == null) {
            messagesFragment = MessagesFragment.newInstance();
        }
        if (getUser().receivesAlerts || getUser().canReceiveAlertInvitations) {
            if (!tabTypeIndices.containsValue(InboxTabView.InboxTabType.ALERTS)) {
                tabTypeIndices.put(tabTypeIndices.size(), InboxTabView.InboxTabType.ALERTS);
            }
            if (alertsFragment == null) {
                alertsFragment = AlertsFragment.newInstance(alertsStore);
            }
            // The listener is set on every view creation so alertsRefreshed reaches this instance.
            alertsFragment.setListener(this);
        }
        if (getUser().respondsToAnonymousTips) {
            if (!tabTypeIndices.containsValue(InboxTabView.InboxTabType.TIPS)) {
                tabTypeIndices.put(tabTypeIndices.size(), InboxTabView.InboxTabType.TIPS);
            }
            if (tipsFragment == null) {
                tipsFragment = TipsFragment.newInstance(activeTipsStore, resolvedTipsStore);
            }
            tipsFragment.setListener(this);
        }
        // When only the messages tab exists, both the strip's layout and the tab view are hidden,
        // so the single page shows alone.
        if (tabTypeIndices.size() <= 1) {
            view.findViewById(R.id.messages_tabs_layout).setVisibility(View.GONE);
            tabView.setVisibility(View.GONE);
        }
        // The adapter takes its page count and pages from tabTypeIndices, so that map must be
        // complete before this point.
        InboxPagerAdapter adapter = new InboxPagerAdapter(getChildFragmentManager(), getUser().receivesAlerts, getUser().respondsToAnonymousTips);
        viewPager = view.findViewById(R.id.viewpager);
        // There are at most three tabs, so a limit of 4 keeps every page alive and its state is
        // kept when switching tabs.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        List<InboxTabView.TabItemData> menuItems = new ArrayList<>();
        // Tab items are built in the map's value order, so tab i matches pager page i; titles are
        // empty and only the remembered tab is marked selected.
        for (InboxTabView.InboxTabType tabType : tabTypeIndices.values()) {
            menuItems.add(new InboxTabView.TabItemData(tabType, "", tabType == selectedTabType));
        }
        tabView.setup(menuItems);
        showTab(selectedTabType);
        tabView.setTabListener(this);
        // Runs after tabView.setup, because each badge method returns early without a tab view.
        setupTabBadges();
        return view;
    }

    /**
     * Calls the badge updater for only the tabs this user has, in tab order.
     */
    private void setupTabBadges() {
        for (InboxTabView.InboxTabType type : tabTypeIndices.values()) {
            switch (type) {
                case MESSAGES:
                    broadcastsUpdated();
                    break;
                case ALERTS:
                    alertsUpdated();
                    break;
                case TIPS:
                    tipsUpdated();
                    break;
            }
        }
    }

    /**
     * Shows "!" on the alerts tab while any active alert exists, and clears it with an empty
     * string otherwise. Returns without change when the alerts tab was never created, the store is
     * missing or the view is not built.
     */
    public void alertsUpdated() {
        if (alertsFragment == null || alertsStore == null || tabView == null) return;
        if (alertsStore.getActiveAlerts().size() > 0) {
            tabView.updateTabBadge(InboxTabView.InboxTabType.ALERTS, "!");
        } else {
            tabView.updateTabBadge(InboxTabView.InboxTabType.ALERTS, "");
        }
    }

    public void broadcastsUpdated() {
        // The messages badge shows "!" until the most recent broadcast has been read.
        if (messagesFragment == null || broadcastStore == null || lockdownCoordinator == null || tabView == null) return;
        if (!broadcastStore.hasReadMostRecentMessage()) {
            tabView.updateTabBadge(InboxTabView.InboxTabType.MESSAGES, "!");
        } else {
            tabView.updateTabBadge(InboxTabView.InboxTabType.MESSAGES, "");
        }
    }

    /**
     * Only the active tips store drives this badge, so resolved tips never mark the tab.
     */
    public void tipsUpdated() {
        if (tipsFragment == null || activeTipsStore == null || tabView == null) return;
        if (activeTipsStore.getItems().size() > 0) {
            tabView.updateTabBadge(InboxTabView.InboxTabType.TIPS, "!");
        } else {
            tabView.updateTabBadge(InboxTabView.InboxTabType.TIPS, "");
        }
    }

    /**
     * statusFragment is set only when the check-in screen is opened from the menu or from the goTo
     * methods; until then this does nothing.
     */
    public void statusesUpdated() {
        if (statusFragment != null) {
            statusFragment.statusRequestsUpdated(false);
        }
    }

    public void pollsUpdated() {
        if (statusFragment != null) {
            statusFragment.pollRequestsUpdated(false);
        }
    }

    /**
     * Reloads each child list that exists, and is called each time the inbox is opened.
     */
    public void refreshFragments() {
        if (messagesFragment != null) {
            messagesFragment.refreshStores(false, false);
        }
        if (alertsFragment != null) {
            alertsFragment.refreshAllAlerts();
        }
        if (tipsFragment != null) {
            tipsFragment.refreshAllTips();
        }
    }

    /**
     * Drops the store references and stops the timer before the base teardown; the tips stores and
     * lockdown coordinator are kept.
     */
    @Override
    public void onDestroy() {
        broadcastStore = null;
        alertsStore = null;
        if (statusRefreshTimer != null) {
            statusRefreshTimer.cancel();
            statusRefreshTimer = null;
        }
        populationStatusRequestStore = null;
        zoneDensityNotificationStore = null;
        pollRequestStore = null;
        super.onDestroy();
    }

    @Override
    public void fragmentOpened() {
        super.fragmentOpened();
        // Refreshes the children first, then tells each one it has been opened.
        refreshFragments();
        if (alertsFragment != null) {
            alertsFragment.fragmentOpened();
        }
        if (messagesFragment != null) {
            messagesFragment.fragmentOpened();
        }
        if (tipsFragment != null) {
            tipsFragment.fragmentOpened();
        }
    }

    @Override
    public void fragmentDismissed() {
    }

    /**
     * Passes the foreground event to the messages and alerts children, then refreshes three
     * stores. When each refresh calls back, the options menu is reloaded so inflateMenu recomputes
     * its badges, and the matching event is posted.
     */
    @Override
    public void appEnteredForeground() {
        super.appEnteredForeground();
        if (messagesFragment != null) {
            messagesFragment.appEnteredForeground();
        }
        if (alertsFragment != null) {
            alertsFragment.appEnteredForeground();
        }

        if (populationStatusRequestStore != null) {
            populationStatusRequestStore.refresh(statusRequests -> {
                reloadOptionsMenu();
                notifyEvent(BaseFragmentEvent.CHECK_IN_REQUESTS_UPDATED);
            });
        }

        if (pollRequestStore != null) {
            pollRequestStore.refresh(pollRequests -> {
                reloadOptionsMenu();
                notifyEvent(BaseFragmentEvent.POLL_REQUESTS_UPDATED);
            });
        }

        if (zoneDensityNotificationStore != null) {
            zoneDensityNotificationStore.refresh(notifications -> {
                reloadOptionsMenu();
                notifyEvent(BaseFragmentEvent.ZONE_DENSITY_NOTIFICATIONS_UPDATED);
            });
        }
    }

    @Override
    public int getTitleStringId() {
        return R.string.inbox;
    }

    /**
     * Builds the toolbar menu each time it is reloaded. The check-in item shows for users who send
     * or receive status or poll requests, and shows the poll icon for poll receivers. Each item
     * can get a "!" badge from current store state.
     */
    @Override
    public void inflateMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.status_menu, menu);
        MenuItem meItem = menu.findItem(R.id.me);
        // The me item's title joins the "me" and "button" strings with a space.
        meItem.setTitle(getString(R.string.me) + " " + getString(R.string.button));

        MenuItem checkItem = menu.findItem(R.id.check_in);
        if (getUser() != null && (getUser().receivesPopulationStatusRequests || getUser().sendsPopulationStatusRequests || getUser().receivesPollRequests || getUser().sendsPollRequests)) {
            checkItem.setVisible(true);
        } else {
            checkItem.setVisible(false);
        }

        MenuItem zonesItem = menu.findItem(R.id.zone_notifications);
        zonesItem.setVisible(getUser().receiveZoneDensityNotifications);

        if (getUser() != null && getUser().receivesPollRequests) {
            checkItem.setIcon(R.drawable.poll_icon);
        }

        // All badges, the zone badge included, are computed only when both the status store and
        // the poll store are present.
        if (populationStatusRequestStore != null && pollRequestStore != null) {
            // Check-in is badged if there is any actionable status request, a status request still
            // awaiting this user's answer, or any actionable poll.
            boolean hasCheckInRequests = populationStatusRequestStore.getActionableRequests().size() > 0 || populationStatusRequestStore.hasActiveStatusRequestToRespondTo(getContext());
            hasCheckInRequests = hasCheckInRequests || pollRequestStore.getActionableRequests().size() > 0;
            if (getActivity() != null) {
                if (hasCheckInRequests) {
                    String existingCheckInTitle = getString(R.string.active_requests);
                    TitanActionItemBadge.update(getActivity(), checkItem, existingCheckInTitle,
                            checkItem.getIcon(), "!");
                }
                // Casts without a type check, so this requires the host to be a MainActivity.
                boolean hasPendingSymptomQuestionnaire = ((MainActivity) getActivity()).getDataStore().getScreeningsStore().hasPendingQuestionnaire();
                // The me item is badged for a pending questionnaire only when the user has no
                // screening tab.
                if (hasPendingSymptomQuestionnaire && getUser() != null && !TabType.tabTypesForUser(getUser()).contains(TabType.SCREENING)) {
                    TitanActionItemBadge.update(getActivity(), meItem, "", meItem.getIcon(), "!");
                }
            }

            if (getContext() != null && zoneDensityNotificationStore != null) {
                // The zone badge needs both the user's zone notification flag and at least one
                // unread notification.
                boolean shouldShowZoneNotificationBadge = getUser().receiveZoneDensityNotifications && zoneDensityNotificationStore.getUnreadNotifications(getActivity()).size() > 0;
                if (getActivity() != null) {
                    if (shouldShowZoneNotificationBadge) {
                        TitanActionItemBadge.update(getActivity(), zonesItem, "", zonesItem.getIcon(), "!");
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.me) {
            // A new screen is created on each tap.
            goToFragment(new MeFragment());
            return true;
        } else if (item.getItemId() == R.id.check_in) {
            // Keeps the new check-in screen in statusFragment so statusesUpdated and pollsUpdated
            // can reach it; the null poll and request IDs open it without a specific item.
            statusFragment = PopulationStatusFragment.newInstance(populationStatusRequestStore, pollRequestStore, null, null);
            goToFragment(statusFragment);
            return true;
        } else if (item.getItemId() == R.id.zone_notifications) {
            goToZoneNotification();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void alertsRefreshed() {
        // Skipped once the fragment has no activity, so the badge is not touched after detach.
        if (getActivity() != null) {
            alertsUpdated();
        }
    }

    @Override
    public void tipsRefreshed() {
        if (getActivity() != null) {
            tipsUpdated();
        }
    }

    /**
     * Returns the child fragment for a tab, or null for a tab type this user never got.
     */
    private Fragment getFragment(InboxTabView.InboxTabType tabType) {
        if (tabType == null) return null;
        switch (tabType) {
            case MESSAGES:
                return messagesFragment;
            case ALERTS:
                return alertsFragment;
            case TIPS:
                return tipsFragment;
            default:
                return null;
        }
    }

    //////////////////////////////////////////////////
    // InboxTabView.TabListener
    //////////////////////////////////////////////////

    @Override
    public void selectedTab(InboxTabView.InboxTabType tabType) {
        if (selectedTabType == tabType) return; // already selected
        selectedTabType = tabType;
        showTab(tabType);
    }

    /**
     * Finds the pager page from the tab's position in the map's value order; a type not in the map
     * gives -1 and leaves the pager unchanged.
     */
    private void showTab(InboxTabView.InboxTabType type) {
        List<InboxTabView.InboxTabType> tabTypes = new ArrayList<>(tabTypeIndices.values());
        int index = tabTypes.indexOf(type);
        if (messagesFragment != null) {
            // Uses the stored selectedTabType, not the argument, so callers must set the field
            // before calling.
            messagesFragment.setMessagesTabOpen(selectedTabType == InboxTabView.InboxTabType.MESSAGES);
        }
        if (viewPager != null && viewPager.getAdapter() != null) {
            // Also keeps the index within the adapter's page count.
            if (index >= 0 && index < viewPager.getAdapter().getCount()) {
                viewPager.setCurrentItem(index);
            }
        }
    }

    //////////////////////////////////////////////////
    // ViewPager Stuff
    //////////////////////////////////////////////////

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Serves pages straight from tabTypeIndices, so page order always matches the tab strip.
     */
    private class InboxPagerAdapter extends FragmentPagerAdapter {
        boolean canReceiveAlerts = false;
        boolean respondsToAnonymousTips = false;

        public InboxPagerAdapter(FragmentManager fm, boolean canReceiveAlerts, boolean respondsToAnonymousTips) {
            super(fm);
            this.canReceiveAlerts = canReceiveAlerts;
            this.respondsToAnonymousTips = respondsToAnonymousTips;
        }

        @Override
        public Fragment getItem(int position) {
            // Looks up by position key and returns null for a position missing from the map.
            InboxTabView.InboxTabType tabType = tabTypeIndices.get(position);
            if (tabType != null) {
                return getFragment(tabType);
            } else {
                return null;
            }
        }

        @Override
        public int getCount() {
            return tabTypeIndices.size();
        }
    }

    /**
     * Forwards each push to every existing child list, and refreshes only the store whose type
     * matches the push. Each refresh callback reloads the menu badges and posts the matching
     * event.
     */
    @Override
    public void receivedPushNotification(TitanPushNotification push) {
        if (alertsFragment != null) {
            alertsFragment.receivedPushNotification(push);
        }
        if (messagesFragment != null) {
            messagesFragment.receivedPushNotification(push);
        }

        if (populationStatusRequestStore != null && push.type == TitanPushNotification.PushNotificationType.POPULATION_STATUS) {
            populationStatusRequestStore.refresh((statusRequests) -> {
                // clear the locally stored response for this request
                try {
                    TitanPopulationStatusRequest request = populationStatusRequestStore.parseStatusRequest(new JSONObject(push.json));
                    TitanUtils.clearLocalStatusResponse(getContext(), request);
                } catch (Exception e) {
                    // do nothing
                }

                // Runs whether or not the payload parsed, since parse errors are swallowed above.
                reloadOptionsMenu();
                notifyEvent(BaseFragmentEvent.CHECK_IN_REQUESTS_UPDATED);
            });
        }

        if (pollRequestStore != null && push.type == TitanPushNotification.PushNotificationType.POLL) {
            pollRequestStore.refresh((pollRequests) -> {
                reloadOptionsMenu();
                notifyEvent(BaseFragmentEvent.POLL_REQUESTS_UPDATED);
            });
        }

        if (zoneDensityNotificationStore != null && push.type == TitanPushNotification.PushNotificationType.ZONE_DENSITY) {
            zoneDensityNotificationStore.refresh((notifications) -> {
                reloadOptionsMenu();
                notifyEvent(BaseFragmentEvent.ZONE_DENSITY_NOTIFICATIONS_UPDATED);
            });
        }

        if (tipsFragment != null) {
            tipsFragment.receivedPushNotification(push);
        }
    }

    /**
     * The request ID is passed as the fourth argument with no poll ID, and the screen is kept in
     * statusFragment for later update calls.
     */
    public void goToStatusRequest(String requestId) {
        statusFragment = PopulationStatusFragment.newInstance(populationStatusRequestStore, pollRequestStore, null, requestId);
        goToFragment(statusFragment);
    }

    public void goToPollRequest(String pollId) {
        // Mirror of goToStatusRequest: the poll ID is passed as the third argument and no request
        // ID is given.
        statusFragment = PopulationStatusFragment.newInstance(populationStatusRequestStore, pollRequestStore, pollId, null);
        goToFragment(statusFragment);
    }

    public void goToZoneNotification() {
        zoneFragment = ZoneDensityNotificationListFragment.newInstance();
        goToFragment(zoneFragment);
    }

    /**
     * Reloads the menu so inflateMenu recomputes the me item's questionnaire badge.
     */
    @Override
    public void onQuestionnairesUpdated() {
        reloadOptionsMenu();
    }
}
