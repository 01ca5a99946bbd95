/*
 * Builds and maintains the main screen's bottom tab bar as default methods over state that the
 * implementing class supplies through the abstract accessors and setters. setupViewPager creates
 * one fragment per entry of getTabTypes and installs the adapter, and setupTabIcons then attaches
 * a custom view to each TabLayout tab at the same index. That list order is the shared index space
 * for tabs, pager pages and adapter containers. refreshStats derives a TitanStats snapshot from
 * the data store, stores it and calls updateBadges, which sums the snapshots into the launcher
 * icon count and per-tab badges. The lockdown, status and poll callbacks refresh the stats and
 * then notify the fragment at the root of the matching tab.
 */
package swipe.android.titanHst.activities.handlers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.activities.tabs.ViewPagerAdapter;
import swipe.android.titanHst.data.TitanDataStore;
import swipe.android.titanHst.fragments.DocumentsFragment;
import swipe.android.titanHst.fragments.InboxFragment;
import swipe.android.titanHst.fragments.NoMembershipsFragment;
import swipe.android.titanHst.fragments.SendFragment;
import swipe.android.titanHst.fragments.SendTipFragment;
import swipe.android.titanHst.fragments.TabContainerFragment;
import swipe.android.titanHst.fragments.alerts.SOSFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.fragments.broadcasts.MessagesFragment;
import swipe.android.titanHst.fragments.questionnaire.ScreeningsFragment;
import swipe.android.titanHst.fragments.tmed.MedicalRequestsFragment;
import swipe.android.titanHst.fragments.tmed.SendMedicalRequestFragment;
import swipe.android.titanHst.fragments.userchat.ConversationsFragment;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.TitanStats;
import swipe.android.titanHst.model.polling.TitanPollRequest;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusRequest;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanBadgeDrawable;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.LockdownBanner;

/**
 * Callers implement the abstract accessors, and the default methods read all their state through
 * them. The setters are how those defaults write back the adapter, the current stats and the
 * refreshing flag, so they must store the value for the matching getter to return.
 */
public interface MainTabHandler {
    MainActivity getActivity();
    Set<TitanStats> getCurrentStats();
    TitanDataStore getDataStore();
    LockdownBanner getLockdownBanner();
    int getPreviousTab();
    Resources getResources();
    String getString(int id);
    List<TabType> getTabTypes();
    TabLayout getTablayout();
    int getTitanColor(int attribute);
    TitanUser getCurrentUser();
    ViewPager getViewPager();
    ViewPagerAdapter getViewPagerAdapter();
    boolean isInMedicalVideoCall();
    boolean isRefreshingStats();
    void setCurrentStats(Set<TitanStats> stats);
    void setRefreshingStats(boolean refreshingStats);
    void setViewPagerAdapter(ViewPagerAdapter viewPagerAdapter);

    /**
     * As an interface field this is implicitly public, static and final.
     */
    String TAG = "MainTabHandler";

    /**
     * Creates a new fragment for one tab type. A type with no case yields null, which
     * setupViewPager stores in the adapter's map as it is.
     */
    default BaseFragment createTabBaseFragment(TabType tabType) {
        switch (tabType) {
            case SOS:
                return SOSFragment.newInstance(getDataStore().getAlertCoordinator());
            case SEND_TIP:
                return SendTipFragment.newInstance(true, getCurrentUser());
            case CHAT:
                return new ConversationsFragment();
            case MESSAGES:
                return MessagesFragment.newInstance();
            case INBOX:
                return InboxFragment.newInstance();
            case SEND:
                return SendFragment.newInstance(getDataStore().getPopulationStatusRequestStore(),
                        getDataStore().getLockdownCoordinator());
            case TMED:
                // The TMED branch dereferences the current user, so it must be non-null when a
                // TMED tab is built. Medical providers get the request list, and other users get
                // the form for sending a request.
                if (getCurrentUser().isMedicalProvider) {
                    return MedicalRequestsFragment.newInstance(getDataStore().getMedicalAlertsStore());
                } else {
                    return SendMedicalRequestFragment.newInstance(getDataStore().getMedicalRequestCoordinator());
                }
            case FILES:
                return DocumentsFragment.newInstance(getDataStore().getDocumentsStore(), true);
            case SCREENING:
                return ScreeningsFragment.newInstance(getDataStore().getScreeningsStore());
            case NO_MEMBERSHIPS:
                return NoMembershipsFragment.newInstance();
            default:
                return null;
        }
    }


    default void setupTabIcons() {
        // Index i pairs the i-th tab type with the TabLayout tab at position i. Tabs not yet
        // present in the layout return null and are skipped.
        for (int i = 0; i < getTabTypes().size(); i++) {
            RelativeLayout layout = createTab(getTabTypes().get(i));
            TabLayout.Tab tab = getTablayout().getTabAt(i);
            if (tab != null) {
                tab.setCustomView(layout);
                try {
                    // Turning off clipping on the tab strip and on the i-th tab view lets the
                    // custom view draw past their bounds. The tab's own padding is removed as
                    // well.
                    ViewGroup vg = (ViewGroup) getTablayout().getChildAt(0);
                    vg.setClipToPadding(false);
                    vg.setClipChildren(false);

                    ViewGroup vgTab = (ViewGroup) vg.getChildAt(i);

                    vgTab.setClipChildren(false);
                    vgTab.setClipToPadding(false);
                    vgTab.setPadding(0, 0, 0, 0);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    default RelativeLayout createTab(TabType tabType) {
        // The view is inflated without a parent, so no layout params from the parent apply; params
        // are set explicitly at the end.
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.custom_bottom_tab, null);
        TextView tabTextView = (TextView) layout.findViewById(R.id.tab_title);
        ImageView tabImageView = (ImageView) layout.findViewById(R.id.tab_image);
        // New tabs start with the unselected drawable. updateTabItemView later swaps in the
        // selected one.
        tabImageView.setImageDrawable(getTabImage(tabType, false));
        // With negative colours enabled, the icon is tinted with the theme's icon attribute and
        // the title uses the accessibility text colour.
        if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            tabImageView.getDrawable().setColorFilter(getTitanColor(R.attr.icon), PorterDuff.Mode.SRC_ATOP);
            tabTextView.setTextColor(getResources().getColor(R.color.acc_colorBasicText));

        }
        tabTextView.setText(getResources().getString(tabType.titleId()));
        int tab_offset_image = getResources().getDimensionPixelOffset(R.dimen.tab_offset_image);

        RelativeLayout.LayoutParams params_imageview = (RelativeLayout.LayoutParams) tabImageView.getLayoutParams();
        params_imageview.setMargins(0, 0, 0, tab_offset_image);
        tabImageView.setLayoutParams(params_imageview);
        int tab_offset_bottom = getResources().getDimensionPixelOffset(R.dimen.tab_offset_bottom);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. The bottom margin lifts the
        // whole tab by the tab_offset_bottom dimension.
        RelativeLayout.LayoutParams params_tab = new RelativeLayout.LayoutParams(-1, -2);
        params_tab.setMargins(0, 0, 0, tab_offset_bottom);
        layout.setLayoutParams(params_tab);

        return layout;
    }

    default Drawable getTabImage(TabType tabType, boolean tabSelected) {
        // Picks the selected or unselected drawable resource that the tab type reports.
        Drawable drawable =  getResources().getDrawable(tabType.drawable(tabSelected));

        if (tabType == TabType.SOS) {
            // Scale the SOS icon down to 70% of its original size
            Bitmap image = ((BitmapDrawable)drawable).getBitmap();
            int originalWidth = image.getWidth();
            int originalHeight = image.getHeight();
            double ratio = 0.7;
            Bitmap resizedImage = Bitmap.createScaledBitmap(image, (int)(originalWidth * ratio),
                    (int)(originalHeight*ratio), true);
            // Wrapping the bitmap with the Resources keeps the drawable's density scaling for the
            // new bitmap.
            drawable = new BitmapDrawable(getResources(), resizedImage);
        }
        return drawable;
    }

    default void setupViewPager() {
        // A LinkedHashMap keeps insertion order, so adapter positions follow getTabTypes. A type
        // listed twice keeps its first position, but the map holds only the fragment created last.
        Map<TabType, BaseFragment> headerFragments = new LinkedHashMap<>();

        for (TabType tabType : getTabTypes()) {
            headerFragments.put(tabType, createTabBaseFragment(tabType));
        }
        ViewPagerAdapter adapter = new ViewPagerAdapter(getActivity().getSupportFragmentManager(), headerFragments);

        getViewPager().setAdapter(adapter);
        // The adapter is stored back so that containerAt, containerWith and getItem calls
        // elsewhere reach the same instance the pager uses.
        setViewPagerAdapter(adapter);

        // Registering the activity as the page change listener means MainActivity implements
        // ViewPager.OnPageChangeListener.
        getViewPager().addOnPageChangeListener(getActivity());
    }

    default void updateTabItemView(int indexItem) {
        // Valid indexes run from 0 to size minus 1; with five tab types, 0 to 4 pass and 5 or -1
        // return at once.
        if (indexItem < 0 || indexItem > getTabTypes().size() - 1) {
            return;
        }
        TabType tabType = getTabTypes().get(indexItem);
        TabLayout.Tab tab = getTablayout().getTabAt(indexItem);
        if( tab == null) {
            return;
        }
        View customView = tab.getCustomView();
        if (customView == null) {
            return;
        }

        ImageView tabImageView = (ImageView) customView.findViewById(R.id.tab_image);
        // Only this tab's icon is switched to the selected drawable. Other tabs are not reset
        // here.
        tabImageView.setImageDrawable(getTabImage(tabType, true));
        // With any accessibility feature or negative colours on, the selected icon is tinted with
        // the theme's primary colour.
        if (TitanUtils.getAccessibilityFeaturesEnabled(getActivity()) || TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            tabImageView.getDrawable().setColorFilter(getTitanColor(R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        }
    }

    default void updateActionBar() {
        // The title step runs first and returns early on its own when there is no pager, so the
        // rest repeats the null check.
        updateActionBarTitle();
        if (getViewPager() == null) {
            return;
        }
        final int tabPosition = getViewPager().getCurrentItem();

        // The adapter must be set and each page must hold a container, because the top of that
        // container's fragment stack decides the bar's state.
        BaseFragment fragment = getViewPagerAdapter().containerAt(tabPosition).getTopFragment();
        invalidateFragmentMenus(tabPosition);

        if (fragment != null && getActivity().getSupportActionBar() != null) {
            final ActionBar actionBar = getActivity().getSupportActionBar();
            if (TitanUtils.getAccessibilityFeaturesEnabled(getActivity()) || TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                actionBar.setBackgroundDrawable(new ColorDrawable(TitanUtils.getTitanColor(getActivity(), R.attr.colorPrimary)));
            }
            // The up arrow shows only when the container has more than one fragment stacked and
            // the top fragment allows a back button; a root fragment always clears it.
            if (getViewPagerAdapter().containerAt(tabPosition).getFragmentStack().size() > 1 && fragment.showBackButton() ) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    /**
     * Gives only the page at the given position an options menu, so other pages' items are left
     * out. invalidateOptionsMenu then makes the activity rebuild the menu.
     */
    default void invalidateFragmentMenus(int position) {
        for (int i = 0; i < getViewPagerAdapter().getCount(); i++) {
            getViewPagerAdapter().getItem(i).setHasOptionsMenu(i == position);
        }
        getActivity().invalidateOptionsMenu();
    }

    default void updateActionBarTitle() {
        if (getViewPager() == null) {
            return;
        }
        final int tabPosition = getViewPager().getCurrentItem();

        BaseFragment fragment = getViewPagerAdapter().containerAt(tabPosition).getTopFragment();
        // A runtime title string wins; when it is null, the fragment's string resource id is used,
        // so the fragment must supply one of them.
        String title = fragment.getTitleString();
        if (getActivity().getSupportActionBar() == null) {
            return;
        }

        if (title == null) {
            getActivity().getSupportActionBar().setTitle(getResources().getString(fragment.getTitleStringId()));
        } else {
            getActivity().getSupportActionBar().setTitle(title);
        }

        // This holds the action bar height in pixels, not a density. It stays 0 when the bar is
        // hidden or the theme attribute is unresolved, so the container then sits at the top.
        int density = 0;

        if (fragment.displayActionBar()) {
            getActivity().getSupportActionBar().show();

            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                // The attribute is converted to pixels for the current display; a 56dp bar on a
                // display with density 2 gives 112.
                density = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        } else {
            getActivity().getSupportActionBar().hide();
        }

        // The top fragment decides whether the activity should show the navigation tabs.
        getActivity().setFragmentShowTabLayoutPreference(fragment.displayNavigationTabs());

        // The view with id container must be a LinearLayout whose layout params are
        // FrameLayout.LayoutParams, or these casts fail.
        final LinearLayout parent = (LinearLayout) getActivity().findViewById(R.id.container);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parent.getLayoutParams();
        // The top margin equals the bar height so content starts below a visible action bar.
        params.setMargins(0, density, 0, 0);
        parent.setLayoutParams(params);
    }

    default void refreshStats() {
        // The refreshing flag blocks re-entry while a refresh is in progress, and nothing is
        // computed without a signed-in user.
        if (isRefreshingStats() || getCurrentUser() == null) {
            return;
        }
        setRefreshingStats(true);
        Set<TitanStats> statsSet = new HashSet<>();
        // Most fields are 0 or 1 flags rather than counts. Alerts count as 1 only when the user
        // receives alerts or invitations and the alerts store has any active alert.
        int activeAlerts = (getCurrentUser().receivesAlerts || getCurrentUser().canReceiveAlertInvitations) && (getDataStore().getAlertsStore() != null)
                && getDataStore().getAlertsStore().getActiveAlerts().size() > 0 ? 1 : 0;
        int activeCommunityFeeds =  getCurrentUser().respondsToAnonymousTips && (getDataStore().getActiveTipsStore() != null)
                && getDataStore().getActiveTipsStore().getItems().size() > 0 ? 1 : 0;
        // A medical provider gets 1 if any request is waiting or being treated.
        int activeMedicalAlerts =  getCurrentUser().isMedicalProvider && (getDataStore().getMedicalAlertsStore() != null)
                && (getDataStore().getMedicalAlertsStore().getWaitingMedicalRequests().size() > 0 ||
                getDataStore().getMedicalAlertsStore().getTreatingMedicalRequests().size() > 0) ? 1 : 0;
        int unreadBroadcasts =  (getDataStore().getBroadcastMessagesStore() != null) &&
                !getDataStore().getBroadcastMessagesStore().hasReadMostRecentMessage() ? 1 : 0;
        int activeLockdowns =  (getDataStore().getLockdownCoordinator() != null) &&
                getDataStore().getLockdownCoordinator().activeLockdownsUser() != null &&
                getDataStore().getLockdownCoordinator().activeLockdownsUser().size() > 0 ? 1 : 0;
        int activeStatusRequest =  (getDataStore().getPopulationStatusRequestStore() != null) &&
                getDataStore().getPopulationStatusRequestStore().getActionableRequests().size() > 0 ? 1 : 0;

        int activeCheckInRequests = 0;
        if (getDataStore().getPopulationStatusRequestStore() != null) {
            // The check-in count is a real count of active requests with no locally stored
            // response; three active requests with one answered give 2.
            for (TitanPopulationStatusRequest request : getDataStore().getPopulationStatusRequestStore().getActiveRequests()) {
                if (TitanUtils.getLocalStatusResponse(getActivity(), request) == null) {
                    activeCheckInRequests += 1;
                }
            }
        }

        int activePollRequest =  (getDataStore().getPollRequestStore() != null) &&
                getDataStore().getPollRequestStore().getActionableRequests().size() > 0 ? 1 : 0;

        int activePollCheckInRequests = 0;
        if (getDataStore().getPollRequestStore() != null) {
            for (TitanPollRequest request : getDataStore().getPollRequestStore().getActiveRequests()) {
                // Polls use the request's replied field instead of a local response.
                if (!request.replied) {
                    activePollCheckInRequests += 1;
                }
            }
        }

        int pendingQuestionnaitres =  (getDataStore().getScreeningsStore() != null) &&
                getDataStore().getScreeningsStore().hasPendingQuestionnaire() ? 1 : 0;

        int unreadZoneDensityNotifications = 0;
        // The zone figure is the full number of unread notifications, for example 4, and not a 0
        // or 1 flag.
        if (getDataStore().getZoneDensityNotificationStore() != null &&
                getDataStore().getZoneDensityNotificationStore().getUnreadNotifications(getActivity()).size() > 0) {
            unreadZoneDensityNotifications = getDataStore().getZoneDensityNotificationStore().getUnreadNotifications(getActivity()).size();
        }

        TitanStats stats = new TitanStats(activeAlerts, activeCommunityFeeds, activeMedicalAlerts, activeLockdowns,
                unreadBroadcasts, activeCheckInRequests, activeStatusRequest, activePollCheckInRequests,
                activePollRequest, unreadZoneDensityNotifications, pendingQuestionnaitres);
        // The set always holds exactly this one snapshot.
        statsSet.add(stats);

        if (getCurrentUser() != null) {
            // Storing the set before updateBadges matters, because updateBadges reads it through
            // getCurrentStats. The refreshing flag is cleared afterwards.
            setCurrentStats(statsSet);
            updateBadges();
            setRefreshingStats(false);
        }
    }

    default void updateBadges() {
        // Nothing is drawn until stats exist and the adapter is set, so a call before
        // setupViewPager returns at once.
        if (getCurrentStats() == null || getViewPagerAdapter() == null) {
            return;
        }

        int activeLockdowns = 0;
        int activeAlerts = 0;
        int activeMedicalAlerts = 0;
        int totalUnreadBroadcastMessages = 0;
        int activeStatusRequest = 0;
        int activeCheckinIns = 0;
        int activePollCheckIns = 0;
        int activePollRequests = 0;
        int activeCommunityFeeds = 0;
        int unreadZoneDensityNotifications = 0;
        int pendingQuestionnaires = 0;


        // Fields are summed across every snapshot in the set. With the single snapshot that
        // refreshStats stores, the sums equal its fields.
        for (TitanStats stats : getCurrentStats()) {
            activeLockdowns +=  stats.activeLockdowns;
            activeAlerts += stats.activeAlerts;
            activeMedicalAlerts += stats.activeMedicalAlerts;
            totalUnreadBroadcastMessages += stats.unreadBroadcasts;
            activeStatusRequest += stats.activeStatusRequests;
            activeCheckinIns += stats.activeCheckInRequests;
            activePollCheckIns += stats.activePollCheckInRequests;
            activePollRequests += stats.activePollRequests;
            activeCommunityFeeds += stats.activeTips;
            unreadZoneDensityNotifications += stats.unreadZoneNotifications;
            pendingQuestionnaires += stats.pendingQuestionnaires;
        }
        boolean unreadConversation = false;
        // Unread chat state comes from the CHAT container's root fragment. It stays false when
        // there is no CHAT tab or its root is not a ConversationsFragment.
        TabContainerFragment chatContainer = getViewPagerAdapter().containerWith(TabType.CHAT);
        if (chatContainer != null && chatContainer.getInitialFragment() instanceof ConversationsFragment &&
                ((ConversationsFragment)chatContainer.getInitialFragment()).hasUnreadConversations()) {
            unreadConversation = true;
        }

        // The SOS badge shows "!" only while the coordinator reports an active alert for the user;
        // otherwise it is empty and hidden.
        String sosBadgeText = "";
        if (getDataStore().getAlertCoordinator() != null &&
                getDataStore().getAlertCoordinator().getActiveUserAlert() != null) {
            sosBadgeText = "!";
        }

        String tmedBadgeText = "";
        if (getDataStore().getMedicalRequestCoordinator() != null &&
                getDataStore().getMedicalRequestCoordinator().getActiveUserMedicalRequest() != null) {
            tmedBadgeText = "!";
        }

        // Launcher count example: 1 lockdown, 1 unread broadcast, 2 pending check-ins and an
        // unread conversation give 5.
        int unreadCount = activeLockdowns +
                activeAlerts +
                activeMedicalAlerts +
                activeStatusRequest +
                activeCheckinIns +
                totalUnreadBroadcastMessages +
                (unreadConversation ? 1 : 0) + activePollCheckIns + activePollRequests + unreadZoneDensityNotifications + pendingQuestionnaires;
        if (unreadCount == 0) {
            // A total of zero removes the launcher badge instead of showing 0.
            ShortcutBadger.removeCount(getActivity());
        } else {
            ShortcutBadger.applyCount(getActivity(), unreadCount);
        }

        if (getTabTypes() != null && getTablayout() != null) {
            for (int i = 0; i < getTabTypes().size(); i++) {
                TabType tabType = getTabTypes().get(i);

                TabLayout.Tab tab = getTablayout().getTabAt(i);
                if(tab == null || tab.getCustomView() == null) {
                    continue;
                }
                String speechBubbleText = "";
                RelativeLayout vg = (RelativeLayout) tab.getCustomView();
                ImageView tabImageView = (ImageView) vg.findViewById(R.id.badge_view);
                String tab_description_suffix = "";
                // The previous-tab index marks which tab's spoken description gets the "selected"
                // suffix.
                if (getPreviousTab() ==  i) {
                    tab_description_suffix = " " + getString(R.string.selected);
                }
                switch (tabType) {
                    case SOS:
                        tab.getCustomView().setContentDescription(getString(R.string.sostab) + tab_description_suffix);
                        speechBubbleText  = sosBadgeText;
                        setupBadgeView(tabImageView, speechBubbleText);
                        break;
                    case CHAT:
                        tab.getCustomView().setContentDescription(getString(R.string.chattab) + tab_description_suffix);
                        speechBubbleText  = unreadConversation ? "!" : "";
                        setupBadgeView(tabImageView, speechBubbleText);
                        break;
                    case INBOX:
                        tab.getCustomView().setContentDescription(getString(R.string.inbox) + tab_description_suffix);
                        // The INBOX badge reads the stores directly as well as the summed
                        // counters. The status check also accepts any active request that
                        // hasActiveStatusRequestToRespondTo reports for this device.
                        boolean hasUnreadBroadcasts =  (getDataStore().getBroadcastMessagesStore() != null) &&
                                !getDataStore().getBroadcastMessagesStore().hasReadMostRecentMessage();

                        boolean hasActiveStatusRequest =  (getDataStore().getPopulationStatusRequestStore() != null) &&
                                (getDataStore().getPopulationStatusRequestStore().getActionableRequests().size() > 0 || getDataStore().getPopulationStatusRequestStore().hasActiveStatusRequestToRespondTo(getActivity()));
                        boolean hasActivePollRequests = (getDataStore().getPollRequestStore() != null)  &&
                                getDataStore().getPollRequestStore().getActionableRequests().size() > 0;

                        boolean hasUnreadZoneDensityNotifications = getDataStore().getZoneDensityNotificationStore() != null &&
                                getDataStore().getZoneDensityNotificationStore().getUnreadNotifications(getActivity()).size() > 0;

                        if (hasUnreadBroadcasts || hasActiveStatusRequest || activeStatusRequest > 0 ||
                                activeCommunityFeeds > 0 || activeAlerts>= 1 || activeCheckinIns >= 1 ||
                                hasActivePollRequests || activePollRequests > 0 || hasUnreadZoneDensityNotifications ) {
                            speechBubbleText = "!";
                        } else {
                            // The "0" text makes setupBadgeView hide the badge.
                            speechBubbleText = String.valueOf(0);
                        }

                        setupBadgeView(tabImageView, speechBubbleText);
                        break;
                    case SEND:
                        // SEND only updates its spoken description; its badge view is not touched.
                        tab.getCustomView().setContentDescription(getString(R.string.send) + tab_description_suffix);

                        break;
                    case TMED:
                        tab.getCustomView().setContentDescription("Titan Medicine Tab." + tab_description_suffix);
                        speechBubbleText  = tmedBadgeText;
                        // An active medical alert for a provider turns the badge into "!" even if
                        // there is no active user request.
                        if (activeMedicalAlerts > 0) {
                            speechBubbleText = "!";
                        }
                        if (isInMedicalVideoCall()) {
                            // An ongoing medical video call overrides both cases and shows a
                            // single emoji built from this code point.
                            speechBubbleText = new String(Character.toChars(0x1F3A5));
                        }
                        setupBadgeView(tabImageView, speechBubbleText);
                        break;
                    case SCREENING:
                        tab.getCustomView().setContentDescription("COVID-19 Tab" + tab_description_suffix);
                        // Any pending questionnaire gives "!"; otherwise the empty text hides the
                        // badge.
                        speechBubbleText  =pendingQuestionnaires >= 1? "!" : "";
                        setupBadgeView(tabImageView, speechBubbleText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    default void setupBadgeView(final ImageView view, String text) {
        // Null, blank and "0" texts all hide the badge, including padded forms such as " 0 ",
        // since the text is trimmed first.
        if (text == null || text.trim().length() == 0 || String.valueOf(text).trim().equals("0")) {
            view.setVisibility(View.GONE);
        }
        else {
            // Any other text is drawn on a new red badge drawable and the view is made visible
            // again.
            TitanBadgeDrawable tbd = new TitanBadgeDrawable.Builder()
                    .badgeColor(ContextCompat.getColor(getActivity(),R.color.titanRed))
                    .text(text)
                    .build();
            view.setVisibility(View.VISIBLE);
            view.setImageDrawable(tbd);
        }
    }

    /**
     * Subtracts one unread broadcast from each stats snapshot and redraws after each subtraction.
     * It only acts when the event carries a relevant core. The count does not go below zero.
     */
    default void decrementUnreadBroadcasts(BaseFragmentEvent event) {
        if (event.getRelevantCore() != null && getCurrentStats() != null) {
            for (TitanStats stats : getCurrentStats()) {
                // Stats objects in the current set are changed in place, so no new set is stored.
                stats.unreadBroadcasts =  Math.max(0, stats.unreadBroadcasts - 1);
                updateBadges();
            }
        }
    }

    default void lockdownsUpdated() {
        // Stats are refreshed before the SEND tab is notified, so badges reflect the new lockdown
        // data first.
        refreshStats();
        final int messagesIndex = getTabTypes().indexOf(TabType.SEND);
        if (messagesIndex >= 0) {
            BaseFragment fragment = getViewPagerAdapter().containerAt(messagesIndex).getInitialFragment();
            // Only a SendFragment at the root of the SEND container is notified. Fragments pushed
            // on top of it are not reached.
            if (fragment instanceof SendFragment) {
                ((SendFragment)fragment).lockdownsUpdated();
            }
        }

        // An active lockdown shows the banner and announces the active message for accessibility
        // services.
        if (getDataStore().getLockdownCoordinator() != null && getDataStore().getLockdownCoordinator().activeLockdownsUser().size() > 0) {
            getLockdownBanner().show(true);
            getLockdownBanner().announceForAccessibility(getString(R.string.lockdown_active_msg));
        } else if (getLockdownBanner().isVisible()) {
            getLockdownBanner().show(false);
            getLockdownBanner().announceForAccessibility(getString(R.string.lockdown_inactive_msg));
        }
    }

    default void statusRequestsUpdated() {
        refreshStats();
        final int messagesIndex = getTabTypes().indexOf(TabType.SEND);
        if (messagesIndex >= 0) {
            BaseFragment fragment = getViewPagerAdapter().containerAt(messagesIndex).getInitialFragment();
            if (fragment instanceof SendFragment) {
                ((SendFragment)fragment).populationStatusRequestsUpdated(false);
            }
        }
        final int inboxIndex = getTabTypes().indexOf(TabType.INBOX);
        if (inboxIndex >= 0) {
            BaseFragment fragment = getViewPagerAdapter().containerAt(inboxIndex).getInitialFragment();
            if (fragment instanceof InboxFragment) {
                ((InboxFragment)fragment).statusesUpdated();
            }
        }
    }

    default void pollRequestsUpdated() {
        refreshStats();
        // Only the INBOX root fragment is told about poll changes, after the badge stats are
        // refreshed.
        final int inboxIndex = getTabTypes().indexOf(TabType.INBOX);
        if (inboxIndex >= 0) {
            BaseFragment fragment = getViewPagerAdapter().containerAt(inboxIndex).getInitialFragment();
            if (fragment instanceof InboxFragment) {
                ((InboxFragment)fragment).pollsUpdated();
            }
        }
    }

    default int pushNotificationTabIndex(TitanPushNotification notification) {
        // Returns a position in getTabTypes for the notification's tab. indexOf gives -1 when that
        // tab is absent, and unlisted types also give -1.
        switch (notification.type) {
            case ALERT_START:
            case ALERT_MESSAGE:
            case ALERT_END:
            case AUDIO_CALL_START:
            case AUDIO_CALL_END:
                // Alert-related pushes open SOS only if the coordinator knows the alert named by
                // the notification's subType. Otherwise they open INBOX.
                if (getDataStore().getAlertCoordinator().getAlert(notification.subType) != null) {
                    return getTabTypes().indexOf(TabType.SOS);
                } else {
                    return getTabTypes().indexOf(TabType.INBOX);
                }
            case CHAT:
                return getTabTypes().indexOf(TabType.CHAT);

            case MEDICAL_ALERT_START:
            case MEDICAL_ALERT_MESSAGE:
            case MEDICAL_ALERT_RESOLVED:
                return getTabTypes().indexOf(TabType.TMED);

            case TIP_START:
            case TIP_MESSAGE:
            case TIP_RESOLVED:
            case BROADCAST:
            case LOCKDOWN:
            case POPULATION_STATUS:
            case POLL:
            case ZONE_DENSITY:
                return getTabTypes().indexOf(TabType.INBOX);
            case LOCAL_TRACING:
            case COVID_QUESTIONNAIRE:
                return getTabTypes().indexOf(TabType.SCREENING);
            default:
                return -1;
        }
    }

    default void selectedUserSelfAlert() {
        // Nothing changes when there is no SOS tab; otherwise the pager switches to it.
        final int sosIndex = getTabTypes().indexOf(TabType.SOS);
        if (sosIndex >= 0) {
            // default selection of SOS tab:
            getViewPager().setCurrentItem(sosIndex);
        }
    }

}
