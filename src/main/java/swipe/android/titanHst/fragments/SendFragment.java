/*
 * Hosts the Send tab, a list built by SendAdapter whose listener callbacks open a child screen
 * through goToFragment for each send action. The lockdown coordinator and the population status
 * request store come in as serialized arguments and are read once in onCreate. Each feeds a
 * boolean flag to the adapter: whether it has at least one actionable lockdown or request. Those
 * flags are recomputed when the tab opens, when the app returns to the foreground, and when a
 * refresh callback fires. The options menu carries "me" and schedule items, badged from a pending
 * questionnaire and from a scheduled broadcast report that loads after the view is created and
 * then rebuilds the menu.
 */
package swipe.android.titanHst.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.adapters.SendAdapter;
import swipe.android.titanHst.data.LockdownCoordinator;
import swipe.android.titanHst.data.PopulationStatusRequestStore;
import swipe.android.titanHst.data.ScheduledBroadcastReportLoader;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.fragments.base.pushnotifications.NotificationReceiverFragment;
import swipe.android.titanHst.fragments.broadcasts.BroadcastMessageSharer;
import swipe.android.titanHst.fragments.broadcasts.PresetBroadcastsFragment;
import swipe.android.titanHst.fragments.broadcasts.ScheduledBroadcastsListFragment;
import swipe.android.titanHst.fragments.broadcasts.SendBroadcastFragment;
import swipe.android.titanHst.fragments.polling.SendPollFragment;
import swipe.android.titanHst.fragments.populationstatus.SendPopulationStatusRequestFragment;
import swipe.android.titanHst.fragments.questionnaire.QuestionnaireUpdateListener;
import swipe.android.titanHst.model.TitanFileAttachment;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.utils.TitanActionItemBadge;

public class SendFragment extends BaseFragment implements View.OnClickListener,
        NotificationReceiverFragment, SendAdapter.SendAdapterListener, BroadcastMessageSharer,
        QuestionnaireUpdateListener, SendPopulationStatusRequestFragment.SendPopulationStatusListener {

    /**
     * Created in onCreate and set to null in onDestroy; every updater checks for null, so refresh
     * callbacks that arrive after destruction do nothing.
     */
    private SendAdapter sendAdapter;

    /**
     * Reused by shareMediaInBroadcastMessage when already set, while selectedSendBroadcast and
     * selectedSendEmergencyBroadcast replace it with a new instance each time.
     */
    private SendBroadcastFragment sendBroadcastFragment;

    private ScheduledBroadcastsListFragment scheduledBroadcastsListFragment;

    private PopulationStatusRequestStore statusRequestStore;
    private LockdownCoordinator lockdownCoordinator;

    /**
     * Built in onCreate, before onCreateView calls loadReport on it; its report stays null until
     * loading completes, and inflateMenu checks for that.
     */
    @Nullable
    private ScheduledBroadcastReportLoader scheduledBroadcastReportLoader;

    /**
     * Argument keys that newInstance writes and onCreate reads and then removes.
     */
    public static final String STATUS_REQUESTS_STORE_ARGUMENT = "STATUS_REQUESTS_STORE";
    public static final String LOCKDOWN_COORDINATOR_ARGUMENT = "LOCKDOWN_COORDINATOR";

    public SendFragment() {

    }

    // status requests and lockdowns
    public static SendFragment newInstance(PopulationStatusRequestStore statusRequestStore, LockdownCoordinator lockdownCoordinator) {
        // Both objects go in as Serializable values, and onCreate casts them back to their own
        // types.
        Bundle args = new Bundle();
        args.putSerializable(STATUS_REQUESTS_STORE_ARGUMENT, statusRequestStore);
        args.putSerializable(LOCKDOWN_COORDINATOR_ARGUMENT, lockdownCoordinator);
        SendFragment fragment = new SendFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            statusRequestStore = (PopulationStatusRequestStore) getArguments().getSerializable(STATUS_REQUESTS_STORE_ARGUMENT);
            lockdownCoordinator = (LockdownCoordinator) getArguments().getSerializable(LOCKDOWN_COORDINATOR_ARGUMENT);
            // The entries are dropped once read, so afterwards this fragment keeps the two objects
            // only in its fields.
            getArguments().remove(STATUS_REQUESTS_STORE_ARGUMENT);
            getArguments().remove(LOCKDOWN_COORDINATOR_ARGUMENT);
        }

        // Each flag is true when the list has at least one item, so an empty list gives false.
        // Both arguments are dereferenced here without null checks.
        sendAdapter = new SendAdapter(getActivity(), getCurrentUser(),
                lockdownCoordinator.actionableLockdowns().size() > 0,
                statusRequestStore.getActionableRequests().size() > 0,
                this);

        // lockdownsUpdated pushes the refreshed flag into the adapter when the coordinator calls
        // back.
        lockdownCoordinator.refreshLockdownStatus(this::lockdownsUpdated);

        scheduledBroadcastReportLoader = new ScheduledBroadcastReportLoader(getCurrentUser());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(sendAdapter);

        // When the report arrives the menu is rebuilt, so inflateMenu can badge the schedule item
        // from it.
        scheduledBroadcastReportLoader.loadReport(this::reloadOptionsMenu);

        return view;
    }

    @Override
    public int getTitleStringId() {
        return R.string.send;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void fragmentOpened() {
        super.fragmentOpened();
        // Recomputes both flags from the current store and coordinator each time the tab is shown.
        if (sendAdapter != null) {
            sendAdapter.updateLockdownStatus(lockdownCoordinator.actionableLockdowns().size() > 0);
            sendAdapter.updatePopulationStatusStatus(statusRequestStore.getActionableRequests().size() > 0);
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the adapter makes later lockdownsUpdated and populationStatusRequestsUpdated
        // calls no-ops.
        sendAdapter = null;
        super.onDestroy();
    }

    @Override
    public void receivedPushNotification(TitanPushNotification pushNotification) {
    }

    @Override
    public void appEnteredForeground() {
        super.appEnteredForeground();
        if (lockdownCoordinator != null) {
            lockdownCoordinator.refreshLockdownStatus(this::lockdownsUpdated);
        }
        if (statusRequestStore != null) {
            // The returned list is ignored; the flag is recomputed from the store, and passing
            // true also sends CHECK_IN_REQUESTS_UPDATED.
            statusRequestStore.refresh(list -> populationStatusRequestsUpdated(true));
        }
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.send_tab_menu, menu);
        MenuItem meMenuItem = menu.findItem(R.id.me);
        MenuItem scheduleItem = menu.findItem(R.id.schedule);

        if (meMenuItem != null) {
            meMenuItem.setTitle(getString(R.string.me_button));
        }
        // The "!" badge goes on the me item only when a questionnaire is pending and the user's
        // tab types do not include SCREENING.
        if (getActivity() != null && getCurrentUser() != null) {
            if (((MainActivity) getActivity()).getDataStore()
                    .getScreeningsStore().hasPendingQuestionnaire() &&
                    !TabType.tabTypesForUser(getCurrentUser()).contains(TabType.SCREENING)) {
                @ColorInt int red = ContextCompat.getColor(getActivity(), R.color.titanRed);

                TitanActionItemBadge.update(getActivity(), meMenuItem, "",
                        meMenuItem.getIcon(), "!");
            }
            // The schedule item is visible only for users with the scheduleBroadcastMessage
            // permission.
            if (scheduleItem != null) {
                if (getCurrentUser().scheduleBroadcastMessage) {
                    scheduleItem.setVisible(true);
                    scheduleItem.setTitle(getString(R.string.schedule_button));
                } else {
                    scheduleItem.setVisible(false);
                }
            }

            if (scheduleItem != null) {
                scheduleItem.setTitle(getString(R.string.schedule_button));
            }
            if (getCurrentUser().scheduleBroadcastMessage) {
                // Badged only when the report has loaded and lists at least one scheduled
                // broadcast; an empty list leaves the icon plain.
                if (scheduledBroadcastReportLoader.getReport() != null &&
                        !scheduledBroadcastReportLoader.getReport().getScheduledBroadcasts().isEmpty()) {
                    @ColorInt int red = ContextCompat.getColor(getActivity(), R.color.titanRed);
                    TitanActionItemBadge.update(getActivity(), scheduleItem, "",
                            scheduleItem.getIcon(), "!");
                }
            }
        }

        // The base class runs after this fragment's items are inflated and adjusted.
        super.inflateMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.me) {
            goToFragment(new MeFragment());
            return true;
        } else if (item.getItemId() == R.id.schedule) {
            selectedSendScheduledBroadcast();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void shareMediaInBroadcastMessage(String message, TitanFileAttachment attachment, boolean isEmergency) {
        // A new screen is made only when none exists, so the isEmergency passed here applies only
        // then; setSharedMedia receives the flag again either way, after the screen is navigated
        // to.
        if (sendBroadcastFragment == null) {
            sendBroadcastFragment = SendBroadcastFragment.newInstance(isEmergency, false );
        }
        goToFragment(sendBroadcastFragment);
        sendBroadcastFragment.setSharedMedia(message, attachment, isEmergency);
        sendBroadcastFragment.reloadTitle();
    }

    @Override
    public void selectedSendBroadcast() {
        if (getParentFragment() != null) {
            // When every org unit the user belongs to allows only preset messages (for example 3
            // of 3 units), the preset picker opens; with 2 of 3, the free-form broadcast screen
            // opens instead.
            if (getCurrentUser() != null && getCurrentUser().orgUnitsWithSendOnlyPresetPermissions().size() == getCurrentUser().orgUnits.size()) {
                goToFragment(PresetBroadcastsFragment.newInstance(false));
            } else {
                sendBroadcastFragment = SendBroadcastFragment.newInstance(false, false);
                goToFragment(sendBroadcastFragment);
            }
        }
    }

    @Override
    public void selectedSendEmergencyBroadcast() {
        if (getParentFragment() != null) {
            // Same rule as selectedSendBroadcast, with the emergency flag set to true for both
            // screens.
            if (getCurrentUser() != null && getCurrentUser().orgUnitsWithSendOnlyPresetPermissions().size() == getCurrentUser().orgUnits.size()) {
                goToFragment(PresetBroadcastsFragment.newInstance(true));
            } else {
                sendBroadcastFragment = SendBroadcastFragment.newInstance(true, false);
                goToFragment(sendBroadcastFragment);
            }
        }
    }

    public void selectedSendScheduledBroadcast() {
        if (getParentFragment() != null) {
            // A new list screen is created on each tap, and the field keeps the latest one.
            scheduledBroadcastsListFragment = ScheduledBroadcastsListFragment.newInstance();
            goToFragment(scheduledBroadcastsListFragment);
        }
    }

    @Override
    public void selectedSendLockdown() {
        // Taps are ignored while the coordinator is refreshing its status.
        if (!lockdownCoordinator.isRefreshingStatus() && getParentFragment() != null) {
            goToFragment(LockdownFragment.newInstance(lockdownCoordinator));
        }
    }

    @Override
    public void selectedSendSafetyStatus() {
        // Kept in a field so populationStatusRequestsUpdated can tell the open screen that
        // requests changed; this fragment registers as its listener to learn when requests are
        // sent.
        sendPopulationStatusRequestFragment = SendPopulationStatusRequestFragment.newInstance(statusRequestStore);
        sendPopulationStatusRequestFragment.setListener(this);

        goToFragment(sendPopulationStatusRequestFragment);
    }

    @Override
    public void selectedSendPoll() {
        if (getParentFragment() != null) {
            goToFragment(SendPollFragment.newInstance());
        }
    }

    /**
     * Callback passed to refreshLockdownStatus; it sets the adapter's lockdown flag from the
     * coordinator's current actionable list.
     */
    public void lockdownsUpdated() {
        if (sendAdapter != null) {
            sendAdapter.updateLockdownStatus(lockdownCoordinator.actionableLockdowns().size() > 0);
        }
    }

    /**
     * Updates the adapter flag and any open request screen; notify decides whether
     * CHECK_IN_REQUESTS_UPDATED is also raised to other fragments.
     */
    public void populationStatusRequestsUpdated(boolean notify) {
        if (sendAdapter != null) {
            sendAdapter.updatePopulationStatusStatus(statusRequestStore.getActionableRequests().size() > 0);
        }
        if (sendPopulationStatusRequestFragment != null) {
            sendPopulationStatusRequestFragment.statusRequestsUpdated();
        }
        if (notify) {
            notifyEvent(BaseFragmentEvent.CHECK_IN_REQUESTS_UPDATED);
        }
    }

    @Override
    public void statusRequestsSent() {
        // After requests are sent, the flag is recomputed and the event is raised.
        populationStatusRequestsUpdated(true);
    }

    @Nullable
    SendPopulationStatusRequestFragment sendPopulationStatusRequestFragment;

    @Override
    public void onQuestionnairesUpdated() {
        // A questionnaire change can add or remove the me badge, so the menu is rebuilt.
        reloadOptionsMenu();
    }
}
