/*
 * Shows medical requests in three tabs (waiting, treating, discharged) and lets the user refresh,
 * end, assign, chat about or join a video call for them. The list is fed from the shared
 * MedicalAlertsStore while filterByOrgUnits is empty, and from a MedicalRequestReportLoader once
 * the user picks org units in the filter menu. Refreshes start on view creation, resume,
 * pull-to-refresh, app foregrounding, matching push notifications and successful end or assign
 * calls. Joining a video call for an active request first requests microphone and then camera
 * permission, with selectedRequest carrying the request across the permission callbacks.
 */
package swipe.android.titanHst.fragments.tmed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.adapters.tmed.MedicalAlertListAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.TMedCoreApi;
import swipe.android.titanHst.data.MedicalAlertsStore;
import swipe.android.titanHst.data.MedicalRequestReportLoader;
import swipe.android.titanHst.fragments.MeFragment;
import swipe.android.titanHst.fragments.ProviderListFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.fragments.base.pushnotifications.NotificationReceiverFragment;
import swipe.android.titanHst.fragments.questionnaire.QuestionnaireUpdateListener;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.tmed.MedicalRequestStatusType;
import swipe.android.titanHst.model.tmed.TitanMedicalProvider;
import swipe.android.titanHst.model.tmed.TitanMedicalRequest;
import swipe.android.titanHst.utils.OrgUnitFilterHelper;
import swipe.android.titanHst.utils.TitanActionItemBadge;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.TMedTabView;

/**
 * Acts as the tab host, adapter listener, provider picker listener, filter menu listener and
 * end/active-request callback target for the video and chat fragments it opens, so most callbacks
 * from those screens land back here.
 */
public class MedicalRequestsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, MedicalAlertListAdapter.AlertListAdapterListener,
    NotificationReceiverFragment, MedicalRequestEndListener, ActiveMedicalRequestChecker, TMedTabView.TabListener,
    ProviderListFragment.ProviderListListener, OrgUnitFilterHelper.OrgFilterHelperListener, QuestionnaireUpdateListener {

    private static final String TAG = "MedicalRequestsFragment";

    /**
     * The two request codes tell onRequestPermissionsResult which step of the
     * microphone-then-camera sequence just finished, so they must stay distinct.
     */
    private static final int MIC_PERMISSION_REQUEST_CODE = 1;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 2;

    /**
     * Set from the fragment arguments in onCreate and cleared in onDestroy; methods and refresh
     * callbacks that can run after that check for null and return early.
     */
    private MedicalAlertsStore medicalAlertsStore;
    /**
     * Holds the active request picked in selectedAlert until the permission results arrive, then
     * is reset to null once the video call is started.
     */
    private TitanMedicalRequest selectedRequest;
    @Nullable
    private AlertsActionListener listener;
    private TMedTabView tabView;
    /**
     * Kept across view recreation so onCreateView can rebuild the tabs with the last chosen tab
     * selected; starts on WAITING.
     */
    private MedicalRequestStatusType selectedTabType = MedicalRequestStatusType.WAITING;
    private MedicalAlertListAdapter alertListAdapter;
    public final static String MEDICAL_ALERTS_STORE_ARGUMENT = "MEDICAL_ALERTS_STORE";
    private MedicalRequestChatFragment chatFragment;
    /**
     * Non-null only while the filter menu is open; filterClicked ignores taps while it is set, and
     * filterMenuDismissed clears it.
     */
    private OrgUnitFilterHelper helper = null;
    /**
     * Empty means the list shows store data; non-empty means the list shows the report for these
     * org units, and store updates are kept out of the adapter.
     */
    Set<TitanOrgUnit> filterByOrgUnits = new HashSet<>();
    private MedicalRequestReportLoader reportLoader;
    /**
     * Anchor view for the filter popup, looked up from the activity each time the filter menu item
     * is tapped.
     */
    private View filterView;

    public MedicalRequestsFragment() {
        // Required empty public constructor
    }


    /**
     * The store travels as a Serializable argument and is read back in onCreate.
     */
    public static MedicalRequestsFragment newInstance(MedicalAlertsStore medicalAlertsStore) {
        Bundle args = new Bundle();
        args.putSerializable(MEDICAL_ALERTS_STORE_ARGUMENT, medicalAlertsStore);

        MedicalRequestsFragment fragment = new MedicalRequestsFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            medicalAlertsStore = (MedicalAlertsStore) getArguments().getSerializable(MEDICAL_ALERTS_STORE_ARGUMENT);
            // Removing the entry means saved arguments no longer carry the store, so a recreated
            // fragment finds none and keeps medicalAlertsStore null.
            getArguments().remove(MEDICAL_ALERTS_STORE_ARGUMENT);
        }

        // Created even without a store; it is only used while an org-unit filter is active.
        reportLoader = new MedicalRequestReportLoader(getCurrentUser());

        if (medicalAlertsStore != null) {
            alertListAdapter = new MedicalAlertListAdapter(
                getCurrentUser(),
                getActivity(),
                medicalAlertsStore.getWaitingMedicalRequests(),
                medicalAlertsStore.getTreatingMedicalRequests(),
                medicalAlertsStore.getDischargedMedicalRequests(),
                medicalAlertsStore.hasMoreToLoad( MedicalRequestStatusType.DISCHARGED),
                medicalAlertsStore.hasMoreToLoad( MedicalRequestStatusType.TREATING),
                medicalAlertsStore.hasMoreToLoad( MedicalRequestStatusType.WAITING),
                this
            );

            // Only lists that were never loaded are fetched here; passing false to
            // activeAlertsUpdated keeps these first loads from sending ALERTS_UPDATED.
            if (!medicalAlertsStore.hasLoadedWaitingItems()) {
                medicalAlertsStore.refreshWaiting(medicalRequests -> activeAlertsUpdated(false));
            }
            if (!medicalAlertsStore.hasLoadedTreatingItems()) {
                medicalAlertsStore.refreshTreating(medicalRequests -> activeAlertsUpdated(false));
            }
            if (!medicalAlertsStore.hasLoadedDischargedItems()) {
                medicalAlertsStore.refreshDischarged(this::resolvedAlertsUpdated);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_medical_requests, container, false);

        // Reuses the adapter built in onCreate when there is one; otherwise builds it from the
        // store lists only when unfiltered, and falls back to an empty adapter that later updates
        // or a report will fill.
        if (alertListAdapter == null && filterByOrgUnits.isEmpty() && medicalAlertsStore != null) {
            alertListAdapter =  new MedicalAlertListAdapter(
                getCurrentUser(),
                getActivity(),
                medicalAlertsStore.getWaitingMedicalRequests(),
                medicalAlertsStore.getTreatingMedicalRequests(),
                medicalAlertsStore.getDischargedMedicalRequests(),
                medicalAlertsStore.hasMoreToLoad( MedicalRequestStatusType.DISCHARGED),
                medicalAlertsStore.hasMoreToLoad( MedicalRequestStatusType.TREATING),
                medicalAlertsStore.hasMoreToLoad( MedicalRequestStatusType.WAITING),
                this
            );
        } else if (alertListAdapter == null) {
            alertListAdapter =  new MedicalAlertListAdapter(
                getCurrentUser(),
                getActivity(),
                this
            );
        }

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(alertListAdapter);

        // The row list does not change the RecyclerView's own size, so the view can skip full
        // layout passes on item changes.
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutMgr = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(layoutMgr);

        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Runs a full refresh each time the view is created; onResume calls it again right after.
        refreshAllAlerts();

        // Builds one tab per status with an empty badge, marking as selected the one matching
        // selectedTabType; refreshAllAlerts later sets the "!" badges.
        final ArrayList<TMedTabView.TabItemData> tabItems = new ArrayList<TMedTabView.TabItemData>() {{
            add(new TMedTabView.TabItemData(
                MedicalRequestStatusType.WAITING,
                "",
                MedicalRequestStatusType.WAITING == selectedTabType
            ));
            add(new TMedTabView.TabItemData(
                MedicalRequestStatusType.TREATING,
                "",
                MedicalRequestStatusType.TREATING == selectedTabType
            ));
            add(new TMedTabView.TabItemData(
                MedicalRequestStatusType.DISCHARGED,
                "",
                MedicalRequestStatusType.DISCHARGED == selectedTabType)
            );
        }};


        tabView = view.findViewById(R.id.tab_view);
        tabView.setup(tabItems);
        // Restores the previously chosen tab in the adapter before listening for new taps.
        showTab(selectedTabType);
        tabView.setTabListener(this);

        // Shows the spinner when the store is already mid-refresh; activeAlertsUpdated or
        // resolvedAlertsUpdated turn it off.
        if (medicalAlertsStore != null && medicalAlertsStore.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }

        return view;
    }

    @Override
    public void appEnteredForeground() {
        super.appEnteredForeground();
        if (medicalAlertsStore == null ) { return; }
        medicalAlertsStore.refreshWaiting(medicalRequests -> activeAlertsUpdated(false));
        medicalAlertsStore.refreshTreating(medicalRequests -> activeAlertsUpdated(false));
        medicalAlertsStore.refreshDischarged(this::resolvedAlertsUpdated);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Dropping these makes later store callbacks no-ops, since the update paths return early
        // when either is null.
        this.alertListAdapter = null;
        this.medicalAlertsStore = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAllAlerts();
    }

    @Override
    public void selectedTab(MedicalRequestStatusType type) {
        showTab(type);
    }

    /**
     * Records the tab so a rebuilt view reselects it and tells the adapter which status list to
     * show; the adapter must already exist, which onCreateView guarantees before wiring the tab
     * listener.
     */
    private void showTab(MedicalRequestStatusType selectedType) {
        this.selectedTabType = selectedType;
        alertListAdapter.setShowTabToggled(selectedType);
    }

    @Override
    public void onRefresh() {
        refreshAllAlerts();
    }

    /**
     * Loads the report for the selected org units; its callback hides the loading view shown by
     * filterHelperOptionSelected and pushes the report into the adapter.
     */
    private void loadReport() {
        reportLoader.loadReport( null, filterByOrgUnits, () -> {
            hideLoadingView();
            updateAlertListAdapterUsingReport();
        });
    }

    /**
     * Refetches all three store lists and, when a filter is active, reloads the report too.
     */
    private void refreshAllAlerts() {
        if (medicalAlertsStore == null) { return; }
        medicalAlertsStore.refreshWaiting(medicalRequests -> {
            if (medicalAlertsStore == null) { return; }
            // A tab badge is "!" when its list has any entries and empty otherwise, e.g. 3 waiting
            // requests give "!" and 0 give "".
            String badge = medicalAlertsStore.getWaitingMedicalRequests().size() > 0 ? "!" : "";
            tabView.updateTabBadge(MedicalRequestStatusType.WAITING, badge);
            activeAlertsUpdated(true);
         });
        medicalAlertsStore.refreshTreating(medicalRequests -> {
            if (medicalAlertsStore == null) { return; }
            String badge = medicalAlertsStore.getTreatingMedicalRequests().size() > 0 ? "!" : "";
            tabView.updateTabBadge(MedicalRequestStatusType.TREATING, badge);
            activeAlertsUpdated(true);
        });
        medicalAlertsStore.refreshDischarged(this::resolvedAlertsUpdated);

        // Starts a report load only when a filter is set and no load is already running, so
        // repeated refreshes do not stack report requests.
        if (!reportLoader.isLoadingReport() && !filterByOrgUnits.isEmpty()) {
            loadReport();
        }
    }

    public void setListener(@Nullable AlertsActionListener listener) {
        this.listener = listener;
    }

    /**
     * Called when waiting or treating data changes: updates the adapter only when unfiltered so a
     * filtered report view is not overwritten, stops the pull-to-refresh spinner, optionally sends
     * ALERTS_UPDATED and tells the listener.
     */
    public void activeAlertsUpdated(boolean notifyUpdateEvent) {
        if (filterByOrgUnits.isEmpty()) {
            updateAlertListAdapter();
        }

        if (getView() != null) {
            ( (SwipeRefreshLayout) getView().findViewById(R.id.refresh)).setRefreshing(false);
        }

        if (notifyUpdateEvent) {
            notifyEvent(BaseFragmentEvent.ALERTS_UPDATED);
        }

        if (listener != null) {
            listener.alertsRefreshed();
        }
    }

    /**
     * Same adapter and spinner handling as activeAlertsUpdated but sends no event and skips the
     * listener; the lists are read back from the store, not from the argument.
     */
    public void resolvedAlertsUpdated(List<TitanMedicalRequest> medicalRequests) {
        if (filterByOrgUnits.isEmpty()) {
            updateAlertListAdapter();
        }
        if (getView() != null) {
            ( (SwipeRefreshLayout) getView().findViewById(R.id.refresh)).setRefreshing(false);
        }
    }

    /**
     * Pushes all three store lists plus their has-more flags, in waiting, treating, discharged
     * order, into the adapter.
     */
    private void updateAlertListAdapter() {
        if (alertListAdapter == null) { return; }
        alertListAdapter.updateAlerts(
            medicalAlertsStore.getWaitingMedicalRequests(),
            medicalAlertsStore.getTreatingMedicalRequests(),
            medicalAlertsStore.getDischargedMedicalRequests(),
            medicalAlertsStore.hasMoreToLoad( MedicalRequestStatusType.WAITING),
            medicalAlertsStore.hasMoreToLoad( MedicalRequestStatusType.TREATING),
            medicalAlertsStore.hasMoreToLoad( MedicalRequestStatusType.DISCHARGED)
        );
    }

    /**
     * Filtered counterpart of updateAlertListAdapter: the adapter gets the whole report and the
     * loader's has-more flags.
     */
    private void updateAlertListAdapterUsingReport() {
        if (alertListAdapter == null) { return; }
        alertListAdapter.updateAlerts(
            reportLoader.getReport(),
            reportLoader.hasMoreWaitingRequests(),
            reportLoader.hasMoreTreatingRequests(),
            reportLoader.hasMoreDischargedRequests()
        );
    }

    /**
     * Candidates are the org units where the user has medical provider permissions; both sets are
     * copied so the menu's choices only reach filterByOrgUnits through filterHelperOptionSelected.
     */
    private void filterClicked() {
        if (helper == null) {

            Set<TitanOrgUnit> orgUnits = new HashSet<>( getCurrentUser().orgUnitsWithMedicalProviderPermissions() );

            Set<TitanOrgUnit> selectedOrgUnits = new HashSet<>(filterByOrgUnits);

            this.helper = new OrgUnitFilterHelper( orgUnits, selectedOrgUnits, this);
            dimView();
            helper.showFilterMenu(filterView, getContext());
        }
    }

    @Override
    public void filterMenuDismissed() {
        this.helper = null;
        if (!reportLoader.isLoadingReport()) {
            hideLoadingView();
        }
    }

    @Override
    public void filterHelperOptionSelected(OrgUnitFilterHelper helper) {


        // Replaces the whole filter with the menu's selection and rebuilds the options menu so the
        // filter badge matches.
        filterByOrgUnits.clear();
        filterByOrgUnits.addAll( helper.getSelectedOrgUnits() );
        reloadOptionsMenu();

        // An empty selection switches straight back to store data; otherwise the loading view
        // covers the wait for the report.
        if (filterByOrgUnits.isEmpty()) {
            updateAlertListAdapter();
        } else {
            showLoadingView();
            loadReport();
        }
    }

    @Override
    public void selectedAlert(final TitanMedicalRequest request) {
        // Active requests go through the microphone and camera permission flow that ends in
        // connectToVideoConference; inactive ones open the chat view directly.
        if (request.isActive()) {
            this.selectedRequest = request;
            requestPermissionForMicrophone();
        } else {
            connectToChat(request);
        }

        notifyEvent(BaseFragmentEvent.ALERT_SELECTED);
    }

    @Override
    public void selectedEndAlert(final TitanMedicalRequest request) {

        // Asks for confirmation first; endAlert runs only when the red end-visit action is chosen.
        if (getActivity() == null) {return;}

        AlertView.AlertViewAction cancel = AlertView.AlertViewAction.cancelAction(getActivity());
        String actionName = getActivity().getResources().getString(R.string.end_visit);
        AlertView.AlertViewAction endVisit = new AlertView.AlertViewAction(actionName, () -> endAlert(request), AlertView.AlertViewActionColor.RED);


        String title = getActivity().getResources().getString(R.string.confirm);
        String message = getString(R.string.end_consultation_prompt);
        AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, title, message, endVisit, cancel);
        alertView.show();
    }

    @Override
    public void selectedAssignAlert(final TitanMedicalRequest request) {

        if (getActivity() == null) {return;}

        // When the request is already assigned to the current user the choice dialog is skipped
        // and the provider list opens at once for reassignment.
        if (request.getAssignedUser() != null && request.getAssignedUser().getId().equals( getCurrentUser().id )) {
            this.openProviderList(request);
            return;
        }

        AlertView.AlertViewAction cancel = AlertView.AlertViewAction.cancelAction(getActivity());

        String actionName = getActivity().getResources().getString(R.string.assign_to_me);
        // Assigning to oneself calls the API directly, while assigning to someone else goes
        // through the provider list and selectedProvider.
        AlertView.AlertViewAction assignToMe = new AlertView.AlertViewAction(actionName, () -> this.assignAlertToCurrentUser(request) );

        actionName = getActivity().getResources().getString(R.string.assign_to_someone_else);
        AlertView.AlertViewAction assignToOtherUser = new AlertView.AlertViewAction(actionName, () -> this.openProviderList(request) );

        String title = getActivity().getResources().getString(R.string.confirm);
        String message = getString(R.string.who_assign);
        AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, title, message, assignToMe, assignToOtherUser, cancel);
        alertView.show();
    }

    private void openProviderList(TitanMedicalRequest medicalRequest) {
        // Passes this fragment as listener, so the chosen provider comes back through
        // selectedProvider.
        ProviderListFragment fragment = ProviderListFragment.newInstance( this, medicalRequest );
        fragment.show(getFragmentManager(), ProviderListFragment.TAG);
    }

    @Override
    public void selectedProvider(TitanMedicalRequest medicalRequest, TitanMedicalProvider medicalProvider) {
        assignAlertToAnotherUser(medicalRequest, medicalProvider.id);
    }

    /**
     * Calls the API of the core that owns the request's org unit; the loading view is hidden on
     * both outcomes and success triggers a full refresh so the request moves tabs.
     */
    private void endAlert(final TitanMedicalRequest request) {
        showLoadingView();

        ApiCache.coreApi(request.getOrgUnit().core, TMedCoreApi.class).endAlert(request, (success, response) -> {
            hideLoadingView();
            if (success) {
                refreshAllAlerts();
            } else {
                showError(R.string.end_alert_error);
            }
        });
    }

    private void assignAlertToCurrentUser( final TitanMedicalRequest request ) {
        showLoadingView();
        // Acknowledges the request for the current user; success refreshes lists and shows a
        // confirmation.
        ApiCache.coreApi(request.getOrgUnit().core, TMedCoreApi.class).acknowledgeAlert(request,true, (success, response) -> {
            hideLoadingView();
            if (success) {
                refreshAllAlerts();
                showSuccess(R.string.assign_success);
            } else {
                showError(R.string.assign_alert_error);
            }
        });
    }

    private void assignAlertToAnotherUser( final TitanMedicalRequest request, final String userId ) {
        showLoadingView();
        // Same flow as assignAlertToCurrentUser but acknowledges on behalf of the chosen
        // provider's id.
        ApiCache.coreApi(request.getOrgUnit().core, TMedCoreApi.class).acknowledgeAlertForUser(request, userId, (success, response) -> {
            hideLoadingView();
            if (success) {
                refreshAllAlerts();
                showSuccess(R.string.assign_success);
            } else {
                showError(R.string.assign_alert_error);
            }
        });
    }


    /**
     * Checks run in order: a system phone call blocks with one message, an app audio call or
     * active call with another, and a request the store no longer counts as active is only logged;
     * only then is the video fragment opened.
     */
    public void connectToVideoConference(TitanMedicalRequest medicalRequest, boolean enableCamera) {
        String activeAudioCall = getActiveAudioCall();

        if (TitanUtils.isCallActive(getActivity())) {
            showError(R.string.error_user_on_call_alert_audio_message);
        } else if (activeAudioCall != null || isInActiveCall()) {
            showError(R.string.ongoing_call);
        } else {
            if (!medicalAlertsStore.isAlertActive(medicalRequest)) {
                Log.e(TAG, "connectToVideoConference: Could not find requested medical request.");
                return;
            }
            try {

                // The video fragment gets the store, the camera flag, the adapter's selected
                // active status, and this fragment twice, as end listener and active-request
                // checker.
                goToFragment(

                    MedicalRequestVideoConferenceFragment.newInstance(
                        medicalRequest,
                        medicalAlertsStore,
                        enableCamera,
                        alertListAdapter.getActiveStatusSelected(),
                        this,
                        this
                    )
                );
            } catch (Exception e) {
                // Any failure while building or showing the video fragment is reported as a
                // connection error instead of propagating.
                e.printStackTrace();
                showError(R.string.video_connection_error);
            }
        }
    }

    public void connectToChat(TitanMedicalRequest medicalRequest) {
        try {
            // Keeps a reference to the chat fragment, which reports back here as end listener and
            // active-request checker.
            this.chatFragment = ViewMedicalRequestChatFragment.newInstance(medicalRequest, this, this);
            goToFragment(chatFragment);
        } catch (Exception e) {
            e.printStackTrace();
            showError(R.string.video_connection_error);
        }
    }

    @Override
    public void medicalRequestEnded(TitanMedicalRequest request) {
        medicalAlertsStore.alertEnded(request);
        BaseFragmentEvent alertEnded = BaseFragmentEvent.MEDICAL_REQUEST_ENDED;
        alertEnded.setRelevantObject(request);
        notifyEvent(alertEnded);
        goBackToRoot();
        hideLoadingView();

        if (getActivity() != null) {

            boolean backgrounded = ((MainActivity) getActivity()).isPaused();

            if (!backgrounded) {
                showInfo(R.string.the_medical_request_has_been_resolved, null);
            }
        }
    }

    @Override
    public void loadMoreReached(MedicalRequestStatusType reachedStatus) {
        if (reachedStatus == MedicalRequestStatusType.DISCHARGED) {
            if (filterByOrgUnits.isEmpty()) {
                // Uses resolvedAlertsUpdated for every status, so paging never sends
                // ALERTS_UPDATED or calls the listener.
                medicalAlertsStore.loadMoreDischarged(this::resolvedAlertsUpdated);
            } else {
                reportLoader.loadMoreDischargedReplies( null, filterByOrgUnits, () -> updateAlertListAdapterUsingReport());
            }
        }
        else if (reachedStatus == MedicalRequestStatusType.TREATING) {
            if (filterByOrgUnits.isEmpty()) {
                medicalAlertsStore.loadMoreTreating(this::resolvedAlertsUpdated);
            } else {
                reportLoader.loadMoreTreatingReplies( null, filterByOrgUnits, () -> updateAlertListAdapterUsingReport() );
            }
        }
        else if (reachedStatus == MedicalRequestStatusType.WAITING) {
            if (filterByOrgUnits.isEmpty()) {
                medicalAlertsStore.loadMoreWaiting(this::resolvedAlertsUpdated);
            } else {
                reportLoader.loadMoreWaitingReplies( null, filterByOrgUnits, () -> updateAlertListAdapterUsingReport() );
            }
        }
    }

    /**
     * Notified each time waiting or treating data is refreshed through activeAlertsUpdated.
     */
    public interface AlertsActionListener {
        void alertsRefreshed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.me) {
            goToFragment(new MeFragment());
            return true;
        } else if (item.getItemId() == R.id.consult) {
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                    // Opening a new consult needs the hosting MainActivity, which supplies the
                    // medical request coordinator.
                    goToFragment(SendMedicalRequestFragment.newInstance(((MainActivity) getActivity()).getDataStore().getMedicalRequestCoordinator()));
            }

        } else if (item.getItemId() == R.id.org_filter) {
                if (getActivity() != null) {
                    // The filter popup is anchored to the menu item's view, found through the
                    // activity each time.
                    filterView = getActivity().findViewById(R.id.org_filter);
                    filterClicked();
                }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {

        if (getActivity() == null) { return; }

        inflater.inflate(R.menu.tmed_menu, menu);

        MenuItem me = menu.findItem(R.id.me);
        MenuItem request = menu.findItem(R.id.consult);
        MenuItem filter = menu.findItem(R.id.org_filter);

        if (getCurrentUser().membershipsWithSendMedicalRequestsPermissions().size() != 0) {
            request.setVisible(true);
        }

        // A "!" on the filter icon shows that an org-unit filter is active.
        if (!filterByOrgUnits.isEmpty()) {
            int color = ContextCompat.getColor(getActivity(), R.color.titanRed);
            TitanActionItemBadge.update(
                getActivity(),
                filter,
                getString(R.string.active_requests),
                filter.getIcon(),
                "!"
            );
        }

        // The profile icon gets a "!" when a questionnaire is pending and the user has no
        // screening tab to see it in.
        boolean hasPendingQuestionnaire = ((MainActivity) getActivity()).getDataStore().getScreeningsStore().hasPendingQuestionnaire();
        if (hasPendingQuestionnaire && getActivity() != null && getCurrentUser() != null && !TabType.tabTypesForUser(getCurrentUser()).contains(TabType.SCREENING)) {
            int color = ContextCompat.getColor(getActivity(), R.color.titanRed);

            TitanActionItemBadge.update(
                getActivity(),
                me,
                "",
                me.getIcon(),
                "!"
            );
        }
    }


    @Override
    public void receivedPushNotification(TitanPushNotification notification) {
        if (notification.type == TitanPushNotification.PushNotificationType.MEDICAL_ALERT_START
            || notification.type == TitanPushNotification.PushNotificationType.MEDICAL_ALERT_RESOLVED
            || notification.type == TitanPushNotification.PushNotificationType.MEDICAL_ALERT_MESSAGE) {
            refreshAllAlerts();
        }
    }

    @Override
    public boolean medicalRequestStillActive(TitanMedicalRequest medicalRequest) {
        return medicalAlertsStore.isAlertActive(medicalRequest);
    }

    @Override
    public void refreshMedicalRequest(final TitanMedicalRequest medicalRequest, final MedicalRequestCheckCompletion completion) {
        if (medicalAlertsStore == null) { return; }

        if (medicalAlertsStore.isAlertActive(medicalRequest)) {
            medicalAlertsStore.refreshMedicalRequest(medicalRequest, () -> completion.medicalRequestUpdated(medicalRequest));
        }
    }

    /**
     * Returns false and shows an error when there is no context; otherwise true only when camera
     * permission is granted.
     */
    private boolean checkPermissionForCamera() {
        Context context = getContext();

        if (context == null) {
            showError("Unable to join video call. PLease try again later.");
            return false;
        }

        int cameraPermissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        return cameraPermissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForMicrophone() {
        if (getActivity() == null) {
            showError("Unable to join video call. PLease try again later.");
            return;
        }
        requestPermissions(
            new String[]{Manifest.permission.RECORD_AUDIO},
            MIC_PERMISSION_REQUEST_CODE
        );
    }

    private void requestPermissionForCamera() {
        if (getActivity() == null) {
            showError("Unable to join video call. PLease try again later.");
            return;
        }
        requestPermissions(
            new String[]{Manifest.permission.CAMERA},
            CAMERA_PERMISSION_REQUEST_CODE
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MIC_PERMISSION_REQUEST_CODE && permissions.length > 0) {
            if (!checkPermissionForCamera()) {
                requestPermissionForCamera();
            } else {
                connectToVideoConference(selectedRequest, true);
                selectedRequest = null;
            }
        } else if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && permissions.length > 0) {
            connectToVideoConference(selectedRequest, true);
            selectedRequest = null;
        }
    }

    @Override
    public void onQuestionnairesUpdated() {
        reloadOptionsMenu();
    }

    @Override
    public int getTitleStringId() {
        return R.string.titan_medicine;
    }

}
