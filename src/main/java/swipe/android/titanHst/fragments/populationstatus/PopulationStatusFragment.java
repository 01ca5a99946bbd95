/*
 * Shows the user's population status requests and poll requests in one list screen. The
 * RecyclerView switches between two adapters from a two-tab view, or is fixed to one adapter when
 * the user receives only one kind. Each list is backed by a store passed in through the arguments.
 * Refreshes, load-more and push notifications reload a store, and its callback pushes the new
 * items, badge and spinner state into the matching adapter and tab. Row actions open report or
 * response fragments, or call the poll and status APIs to resend or end a request, with this
 * fragment registered as listener so it can refresh and go back afterwards.
 */
package swipe.android.titanHst.fragments.populationstatus;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.PollRequestsAdapter;
import swipe.android.titanHst.adapters.PopulationStatusRequestsAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.PollApi;
import swipe.android.titanHst.api.PopulationStatusApi;
import swipe.android.titanHst.data.PollRequestStore;
import swipe.android.titanHst.data.PopulationStatusRequestStore;
import swipe.android.titanHst.fragments.LocationAwareFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.fragments.base.pushnotifications.NotificationReceiverFragment;
import swipe.android.titanHst.fragments.polling.PollReportFragment;
import swipe.android.titanHst.fragments.polling.PollResponseFragment;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.polling.TitanPollRequest;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusRequest;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.AlertView.AlertViewAction;
import swipe.android.titanHst.views.AlertView.AlertViewActionColor;
import swipe.android.titanHst.views.AlertView.AlertViewType;
import swipe.android.titanHst.views.DoubleTabView;

/**
 * Implements the listener interfaces of its two adapters, the tab view, the pull-to-refresh layout
 * and the child fragments it opens, so their callbacks land here and are routed to either the
 * status side or the poll side.
 */
public class PopulationStatusFragment extends BaseFragment implements LocationAwareFragment, SwipeRefreshLayout.OnRefreshListener, PopulationStatusRequestsAdapter.StatusRequestsAdapterListener, NotificationReceiverFragment, SendPopulationStatusRequestFragment.SendPopulationStatusListener, CheckInResponseFragment.CheckInResponseListener, PopulationStatusReportFragment.PopulationStatusReportListener, PopulationCustomStatusReportFragment.PopulationStatusReportListener, PollResponseFragment.PollResponseListener, PollRequestsAdapter.PollRequestsAdapterListener, DoubleTabView.DoubleTabListener {

    /**
     * Argument keys written by newInstance and read, then removed, in onCreate.
     */
    public final static String STATUS_REQUESTS_STORE_ARGUMENT = "STATUS_REQUESTS_STORE";
    public final static String POLL_REQUESTS_STORE_ARGUMENT = "POLL_REQUESTS_STORE";
    public final static String POLL_REQUEST_ID = "POLL_REQUEST_ID";
    public final static String STATUS_REQUEST_ID = "STATUS_REQUEST_ID";

    /**
     * Backs the first tab; the adapter is built from the store's contents in onCreate and updated
     * afterwards by statusRequestsUpdated.
     */
    private PopulationStatusRequestStore statusRequestStore;
    private PopulationStatusRequestsAdapter statusRequestsAdapter;

    /**
     * Backs the second tab; the adapter is built in onCreate and updated afterwards by
     * pollRequestsUpdated.
     */
    private PollRequestStore pollingRequestStore;
    private PollRequestsAdapter pollRequestsAdapter;

    private RecyclerView recyclerView;
    private DoubleTabView tabView;

    /**
     * Records which adapter the list shows. It decides which store loadMoreReached pages and
     * whether onCreateView turns the spinner on. Because it lives on the fragment rather than the
     * view, a rebuilt view selects the same tab again.
     */
    private boolean isPollingTabSelected = false;
    /**
     * Set directly on the instance by newInstance rather than stored in the arguments, so they are
     * null on an instance built any other way. They are read through Boolean.TRUE.equals, which
     * treats null as false.
     */
    private Boolean instantiatedFromPollNotification, instantiatedFromStatusNotification;
    /**
     * Id of the request to open once the view is built; when both ids are given it holds the
     * status id.
     */
    private String notificationRequestId;

    public static PopulationStatusFragment newInstance(PopulationStatusRequestStore populationStatusRequestStore, PollRequestStore pollRequestStore, String pollRequestId, String statusRequestId) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(STATUS_REQUESTS_STORE_ARGUMENT, populationStatusRequestStore);
        arguments.putSerializable(POLL_REQUESTS_STORE_ARGUMENT, pollRequestStore);
        arguments.putString(POLL_REQUEST_ID, pollRequestId);
        arguments.putString(STATUS_REQUEST_ID, statusRequestId);
        PopulationStatusFragment fragment = new PopulationStatusFragment();
        // StringUtils.isNotEmpty is false for both null and an empty string. For example,
        // newInstance(s, p, null, "42") sets only the status flag, and onCreateView later opens
        // status request 42.
        fragment.instantiatedFromPollNotification = StringUtils.isNotEmpty(pollRequestId);
        fragment.instantiatedFromStatusNotification = StringUtils.isNotEmpty(statusRequestId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pollingRequestStore = (PollRequestStore) getArguments().getSerializable(POLL_REQUESTS_STORE_ARGUMENT);
            statusRequestStore = (PopulationStatusRequestStore) getArguments().getSerializable(STATUS_REQUESTS_STORE_ARGUMENT);

            // Status wins over poll when both flags are set, matching the order used in
            // onCreateView.
            if (Boolean.TRUE.equals(instantiatedFromStatusNotification)) {
                notificationRequestId = getArguments().getString(STATUS_REQUEST_ID);
            } else if (Boolean.TRUE.equals(instantiatedFromPollNotification)) {
                notificationRequestId = getArguments().getString(POLL_REQUEST_ID);
            }

            // After these removals a later read of the arguments finds neither the ids nor the
            // stores, so the ids act once.
            getArguments().remove(POLL_REQUEST_ID);
            getArguments().remove(STATUS_REQUEST_ID);
            getArguments().remove(STATUS_REQUESTS_STORE_ARGUMENT);
            getArguments().remove(POLL_REQUESTS_STORE_ARGUMENT);
        }

        // Only stores for request kinds the user receives are refreshed here. The callback passes
        // true so the change is also announced through notifyEvent.
        if (getUser().receivesPopulationStatusRequests && statusRequestStore != null) {
            statusRequestStore.refresh(statusRequests -> statusRequestsUpdated(true));
        }

        if (getUser().receivesPollRequests && pollingRequestStore != null) {
            pollingRequestStore.refresh(pollingRequests -> pollRequestsUpdated(true));
        }

        // The adapters start from whatever the stores hold at this moment; the refresh callbacks
        // started above replace these items when they finish.
        statusRequestsAdapter = new PopulationStatusRequestsAdapter(getActivity(), statusRequestStore.getItems(), statusRequestStore.getActiveRequests(), statusRequestStore.hasMoreToLoad(), this);
        pollRequestsAdapter = new PollRequestsAdapter(getActivity(), pollingRequestStore.getItems(), pollingRequestStore.getActiveRequests(), pollingRequestStore.hasMoreToLoad(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(mLayoutManager);

        tabView = view.findViewById(R.id.users_tabs);
        tabView.setTabTitles(getResources().getString(R.string.status_title).toUpperCase(), getResources().getString(R.string.polls).toUpperCase());
        tabView.setTabListener(this);

        SwipeRefreshLayout refreshLayout = view.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);

        // With exactly one kind of request the tabs are hidden and the list is fixed to that
        // kind's adapter. With both kinds or neither, the tabs stay visible and each tab gets a
        // "!" badge while its store has actionable requests.
        if (getUser().receivesPollRequests && !getUser().receivesPopulationStatusRequests) {
            tabView.setVisibility(View.GONE);
            recyclerView.setAdapter(pollRequestsAdapter);
            isPollingTabSelected = true;
        } else if (!getUser().receivesPollRequests && getUser().receivesPopulationStatusRequests) {
            tabView.setVisibility(View.GONE);
            recyclerView.setAdapter(statusRequestsAdapter);
            isPollingTabSelected = false;
        } else {
            if (statusRequestStore.getActionableRequests().size() > 0) {
                tabView.setupBadgeViewFirstTab("!");
            }
            if (pollingRequestStore.getActionableRequests().size() > 0) {
                tabView.setupBadgeViewSecondTab("!");
            }
        }

        // The spinner is turned on only when the store behind the selected list is still loading;
        // the update callbacks turn it off again.
        if ((statusRequestStore.isRefreshing() && !isPollingTabSelected) || (pollingRequestStore.isRefreshing() && isPollingTabSelected)) {
            refreshLayout.setRefreshing(true);
        }

        // Passes the remembered tab's layout to the tab view's click handler, so a rebuilt view
        // shows the tab that was selected before.
        if (tabView.getVisibility() == View.VISIBLE) {
            if (!isPollingTabSelected) {
                tabView.onClick(tabView.findViewById(R.id.first_tab_layout));
            } else {
                tabView.onClick(tabView.findViewById(R.id.second_tab_layout));
            }
        }

        // The flags are cleared before navigating, so a later rebuild of this view does not open
        // the same request again. A status notification clears both flags.
        if (Boolean.TRUE.equals(instantiatedFromStatusNotification)) {
            instantiatedFromStatusNotification = false;
            instantiatedFromPollNotification = false;
            goToStatusRequest(notificationRequestId);
        } else if (Boolean.TRUE.equals(instantiatedFromPollNotification)) {
            instantiatedFromPollNotification = false;
            goToPollRequest(notificationRequestId);
        }
        return view;
    }

    @Override
    public void locationReceived(Location location) {
        // Unused method
    }

    @Override
    public void onDestroy() {
        // Once cleared, statusRequestsUpdated, pollRequestsUpdated and statusRequestsSent do nothing
        // for refreshes that finish after destruction.
        statusRequestsAdapter = null;
        pollRequestsAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The tab listener is cleared so the tab view stops calling into this fragment; this only
        // happens when getView still returns a view.
        super.onDestroyView();
        if (getView() != null) {
            tabView = getView().findViewById(R.id.users_tabs);
            tabView.setTabListener(null);
        }
    }

    /**
     * Runs as a store refresh or load-more callback, so it can arrive after onDestroy, when the
     * adapter null check turns it into a no-op. shouldNotify is true for onCreate,
     * pull-to-refresh, push notifications, sent and ended requests; it is false for foreground
     * refreshes, load-more and the inactive-request callbacks.
     */
    public void statusRequestsUpdated(boolean shouldNotify) {
        if (statusRequestStore != null && statusRequestsAdapter != null) {
            // Here the first badge follows active requests, while onCreateView keys it to
            // actionable requests. Passing null removes the badge.
            if (statusRequestStore.getActiveRequests().size() > 0) {
                tabView.setupBadgeViewFirstTab("!");
            } else {
                tabView.setupBadgeViewFirstTab(null);
            }

            statusRequestsAdapter.updateStatusRequests(statusRequestStore.getItems(), statusRequestStore.getActiveRequests(), statusRequestStore.hasMoreToLoad());
            // The spinner can only be reset while a view exists, because the layout is looked up
            // from that view.
            if (getView() != null) {
                SwipeRefreshLayout layout = getView().findViewById(R.id.refresh);
                layout.setRefreshing(false);
            }
            if (shouldNotify) {
                notifyEvent(BaseFragmentEvent.CHECK_IN_REQUESTS_UPDATED);
            }
        }
    }

    /**
     * Poll counterpart of statusRequestsUpdated, with the same null guard. The second badge
     * follows actionable poll requests.
     */
    public void pollRequestsUpdated(boolean shouldNotify) {
        if (pollingRequestStore != null && pollRequestsAdapter != null) {
            if (pollingRequestStore.getActionableRequests().size() > 0) {
                tabView.setupBadgeViewSecondTab("!");
            } else {
                tabView.setupBadgeViewSecondTab(null);
            }

            pollRequestsAdapter.updatePollRequests(pollingRequestStore.getItems(), pollingRequestStore.getActiveRequests(), pollingRequestStore.hasMoreToLoad());
            if (getView() != null) {
                SwipeRefreshLayout layout = getView().findViewById(R.id.refresh);
                layout.setRefreshing(false);
            }
            // True for onCreate, pull-to-refresh, push, ended polls and sent responses; false for
            // foreground, load-more and pollInactive.
            if (shouldNotify) {
                notifyEvent(BaseFragmentEvent.POLL_REQUESTS_UPDATED);
            }
        }
    }

    /**
     * Callback from SendPopulationStatusRequestFragment. It reloads the adapter from the store's
     * current contents and announces the change, without starting a store refresh.
     */
    @Override
    public void statusRequestsSent() {
        if (null != statusRequestsAdapter) {
            statusRequestsUpdated(true);
        }
    }

    @Override
    public void appEnteredForeground() {
        // Both stores are reloaded silently, without the receives-flag checks that onCreate
        // applies.
        super.appEnteredForeground();
        if (statusRequestStore != null) {
            statusRequestStore.refresh(statusRequests -> statusRequestsUpdated(false));
        }
        if (pollingRequestStore != null) {
            pollingRequestStore.refresh(pollingRequests -> pollRequestsUpdated(false));
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads both stores even though only one list is visible. Whichever
        // callback finishes first stops the shared spinner.
        if (statusRequestStore != null) {
            statusRequestStore.refresh(statusRequests -> statusRequestsUpdated(true));
        }

        if (pollingRequestStore != null) {
            pollingRequestStore.refresh(pollingRequests -> pollRequestsUpdated(true));
        }
    }

    @Override
    public int getTitleStringId() {
        return R.string.status_feed;
    }

    @Override
    public void selectedStatusRequest(TitanPopulationStatusRequest populationStatusRequest) {
        // Org units that have extra safety status options get the custom report screen; all others
        // get the standard report screen.
        if (populationStatusRequest.orgUnit.getExtraSafetyStatusOptions().size() > 0) {
            goToFragment(PopulationCustomStatusReportFragment.newInstance(populationStatusRequest, statusRequestStore, this));
        } else {
            goToFragment(PopulationStatusReportFragment.newInstance(populationStatusRequest, statusRequestStore, this));
        }
    }

    @Override
    public void selectedResendStatusRequest(TitanPopulationStatusRequest populationStatusRequest, View anchor) {
        if (getActivity() == null || getContext() == null) {
            return;
        }
        // Status resends start as soon as a menu item is picked, unlike poll resends, which go
        // through showResendConfirmation first. Returning true marks the click as handled.
        PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
        popupMenu.getMenuInflater().inflate(R.menu.status_report_resend_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.resend_to_all_option) {
                resendStatusRequest_ToAll(populationStatusRequest);
            } else if (menuItem.getItemId() == R.id.resend_to_not_safe_option) {
                resendStatusRequest_ToNotSafeUsers(populationStatusRequest);
            } else if (menuItem.getItemId() == R.id.resend_to_no_reply_option) {
                resendStatusRequest_ToNoReplyUsers(populationStatusRequest);
            }
            return true;
        });
        popupMenu.show();
    }

    @Override
    public void selectedDeleteStatusRequest(TitanPopulationStatusRequest populationStatusRequest) {

        AlertViewAction cancelAction = AlertViewAction.cancelAction(getActivity());
        // The confirm action, labelled with the end string, ends the request; cancelling does
        // nothing.
        AlertViewAction resendAction = new AlertViewAction(getActivity().getResources().getString(R.string.end), () -> endStatusRequest(populationStatusRequest));

        new AlertView(getActivity(), AlertViewType.INFO,
                getActivity().getResources().getString(R.string.confirm),
                getActivity().getResources().getString(R.string.end_status_confirmation),
                resendAction, cancelAction).show();
    }

    //-----------------------------
    // POLLING RELATED METHODS STARTS HERE
    //-----------------------------


    @Override
    public void loadMoreReached() {
        // Only the visible tab's store is paged, and the update is silent, so no event is sent for
        // extra pages.
        if (statusRequestStore != null && !isPollingTabSelected) {
            statusRequestStore.loadMore(statusRequests -> statusRequestsUpdated(false));
        } else if (pollingRequestStore != null && isPollingTabSelected) {
            pollingRequestStore.loadMore(pollingRequests -> pollRequestsUpdated(false));
        }
    }

    @Override
    public void selectedActivePollRequest(TitanPollRequest poll) {
        // Active polls open the response screen with this fragment as listener, so
        // activePollResponseSent and pollInactive come back here.
        goToFragment(PollResponseFragment.newInstance(poll, pollingRequestStore, this));
    }

    @Override
    public void selectedPollRequest(TitanPollRequest poll) {
        // Other polls open the report screen, which is given the store but no listener.
        goToFragment(PollReportFragment.newInstance(poll, pollingRequestStore));
    }

    @Override
    public void selectedResendPollRequest(TitanPollRequest poll, View anchor) {
        if (getActivity() == null || getContext() == null) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
        popupMenu.getMenuInflater().inflate(R.menu.poll_report_resend_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.resend_to_all_option) {
                showResendConfirmation(() -> resendPollRequest_ToAll(poll));
            } else if (menuItem.getItemId() == R.id.resend_to_no_reply_option) {
                showResendConfirmation(() -> resendPollRequest_ToNoReplyUsers(poll));
            }
            return true;
        });
        popupMenu.show();
    }

    private void resendPollRequest_ToAll(TitanPollRequest pollRequest) {
        showLoadingView();
        // The loading view is hidden whatever the outcome. Only success shows a message; a failed
        // resend shows nothing from here, and the list is not refreshed either way.
        ApiCache.coreApi(pollRequest.orgUnit.core, PollApi.class).resendPollRequest(pollRequest, (success, result) -> {
            hideLoadingView();
            if (success) {
                showSuccess(R.string.poll_resend_success);
            }
        });
    }

    private void resendPollRequest_ToNoReplyUsers(TitanPollRequest pollRequest) {
        showLoadingView();
        ApiCache.coreApi(pollRequest.orgUnit.core, PollApi.class).resendPollRequest_ToNoReplyUsers(pollRequest, (success, result) -> {
            hideLoadingView();
            if (success) {
                showSuccess(R.string.poll_resend_success);
            }
        });
    }

    /**
     * Wraps a poll resend in a confirm dialog; nothing happens if the fragment has no activity.
     */
    private void showResendConfirmation(AlertView.AlertActionListener actionListener) {
        if (getActivity() == null) {
            return;
        }

        AlertViewAction cancelAction = AlertViewAction.cancelAction(getActivity());
        AlertViewAction resendAction = new AlertViewAction(getActivity().getResources().getString(R.string.resend), actionListener);
        new AlertView(getActivity(), AlertViewType.INFO,
                getActivity().getResources().getString(R.string.confirm),
                getActivity().getResources().getString(R.string.poll_resend_confirmation),
                resendAction, cancelAction).show();
    }

    @Override
    public void selectedDeletePollRequest(TitanPollRequest poll) {
        if (getActivity() == null) {
            return;
        }

        AlertViewAction cancelAction = AlertViewAction.cancelAction(getActivity());
        // The end action is shown in red and the dialog title is empty, unlike the status end
        // dialog, which is titled with the confirm string.
        AlertViewAction deleteAction = new AlertViewAction(getActivity().getResources().getString(R.string.end),
                () -> endPollRequest(poll),
                AlertViewActionColor.RED);
        new AlertView(getActivity(), AlertViewType.INFO, "",
                getActivity().getResources().getString(R.string.end_poll_confirmation),
                deleteAction, cancelAction).show();
    }

    //-----------------------------
    // POLLING RELATED METHODS ENDS HERE
    //-----------------------------

    private void setRecyclerViewAdapter(RecyclerView.Adapter<?> adapter) {
        // recyclerView stays null until onCreateView sets it, so tab callbacks that arrive earlier
        // are ignored.
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    //-----------------------------
    // HST RELATED METHODS STARTS HERE
    //-----------------------------

    @Override
    public void selectedCheckinRequest(TitanPopulationStatusRequest populationStatusRequest) {
        // Check-in rows open the same response screen that a status notification opens through
        // goToStatusRequest.
        goToFragment(CheckInResponseFragment.newInstance(populationStatusRequest, statusRequestStore, this));
    }

    private void resendStatusRequest_ToAll(TitanPopulationStatusRequest populationStatusRequest) {
        showLoadingView();
        // Same pattern as the poll resends: loading view around the call, and a message only on
        // success.
        ApiCache.coreApi(populationStatusRequest.orgUnit.core, PopulationStatusApi.class).resendPopulationStatusRequest(populationStatusRequest, (success, result) -> {
            hideLoadingView();
            if (success) {
                showSuccess(R.string.status_resend_success);
            }
        });
    }

    private void resendStatusRequest_ToNotSafeUsers(TitanPopulationStatusRequest populationStatusRequest) {
        showLoadingView();
        ApiCache.coreApi(populationStatusRequest.orgUnit.core, PopulationStatusApi.class).resendPopulationStatusRequest_ToNotSafeUsers(populationStatusRequest, (success, result) -> {
            hideLoadingView();
            if (success) {
                showSuccess(R.string.status_resend_success);
            }
        });
    }

    private void resendStatusRequest_ToNoReplyUsers(TitanPopulationStatusRequest populationStatusRequest) {
        showLoadingView();
        ApiCache.coreApi(populationStatusRequest.orgUnit.core, PopulationStatusApi.class).resendPopulationStatusRequest_ToNoReplyUsers(populationStatusRequest, (success, result) -> {
            hideLoadingView();
            if (success) {
                showSuccess(R.string.status_resend_success);
            }
        });
    }


    private void endStatusRequest(TitanPopulationStatusRequest populationStatusRequest) {
        showLoadingView();
        // After a successful end, the store is refreshed and the callback updates the list and
        // sends the event. A failure only hides the loading view.
        ApiCache.coreApi(populationStatusRequest.orgUnit.core, PopulationStatusApi.class).endPopulationStatusRequest(populationStatusRequest, (success, result) -> {
            hideLoadingView();
            if (success && statusRequestStore != null) {
                statusRequestStore.refresh(statusRequests -> statusRequestsUpdated(true));
                showSuccess(R.string.status_end_success);
            }
        });
    }


    private void endPollRequest(TitanPollRequest pollRequest) {
        showLoadingView();
        ApiCache.coreApi(pollRequest.orgUnit.core, PollApi.class).endPollRequest(pollRequest, (success, result) -> {
            hideLoadingView();
            if (success && pollingRequestStore != null) {
                pollingRequestStore.refresh(pollingRequests -> pollRequestsUpdated(true));
                showSuccess(R.string.poll_has_ended);
            }
        });
    }

    /**
     * Silent refresh shared by statusRequestInactive and statusRequestReturnedInactive.
     */
    private void refreshStatusRequests() {
        if (statusRequestStore != null) {
            statusRequestStore.refresh(statusRequests -> statusRequestsUpdated(false));
        }
    }

    public void goToStatusRequest(String statusRequestId) {
        // The id is looked up in the store's current contents; when the store returns null,
        // nothing opens.
        TitanPopulationStatusRequest populationStatusRequest = statusRequestStore.getStatusRequest(statusRequestId);
        if (populationStatusRequest != null) {
            goToFragment(CheckInResponseFragment.newInstance(populationStatusRequest, statusRequestStore, this));
        }
    }

    public void goToPollRequest(String pollRequestId) {
        // Same lookup as goToStatusRequest, against the poll store; an unknown id opens nothing.
        TitanPollRequest pollRequest = pollingRequestStore.getPollRequest(pollRequestId);
        if (pollRequest != null) {
            goToFragment(PollResponseFragment.newInstance(pollRequest, pollingRequestStore, this));
        }
    }

    @Override
    public void receivedPushNotification(TitanPushNotification pushNotification) {
        // Only population status and poll notifications trigger a refresh, each of its own store;
        // any other type is ignored.
        if (pushNotification.type == TitanPushNotification.PushNotificationType.POPULATION_STATUS) {
            if (statusRequestStore != null) {
                statusRequestStore.refresh(statusRequests -> statusRequestsUpdated(true));
            }
        } else if (pushNotification.type == TitanPushNotification.PushNotificationType.POLL) {
            if (pollingRequestStore != null) {
                pollingRequestStore.refresh(pollingRequests -> pollRequestsUpdated(true));
            }
        }
    }

    @Override
    public void checkInStatusSent() {
        // Announces the change and leaves the response screen; the status store itself is not
        // refreshed here.
        notifyEvent(BaseFragmentEvent.CHECK_IN_REQUESTS_UPDATED);
        goBack();
    }

    @Override
    public void statusRequestInactive() {
        // Refreshes silently and then leaves the child screen. statusRequestReturnedInactive below
        // refreshes the same way but stays where it is.
        refreshStatusRequests();
        goBack();
    }

    @Override
    public void statusRequestReturnedInactive() {
        refreshStatusRequests();
    }

    //-----------------------------
    // HST RELATED METHODS ENDS HERE
    //-----------------------------

    @Override
    public void selectedFirstTab() {
        // The tab callbacks swap the list's adapter and record the choice, which loadMoreReached
        // and the spinner check rely on.
        isPollingTabSelected = false;
        setRecyclerViewAdapter(statusRequestsAdapter);
    }

    @Override
    public void selectedSecondTab() {
        isPollingTabSelected = true;
        setRecyclerViewAdapter(pollRequestsAdapter);
    }

    @Override
    public void activePollResponseSent() {
        if (pollingRequestStore != null) {
            // The refresh callback passes true and notifyEvent also runs straight away, so
            // listeners can receive POLL_REQUESTS_UPDATED twice: once now and once when the store
            // reloads.
            pollingRequestStore.refresh(pollingRequests -> pollRequestsUpdated(true));
        }
        notifyEvent(BaseFragmentEvent.POLL_REQUESTS_UPDATED);
        goBack();
    }

    @Override
    public void pollInactive() {
        if (pollingRequestStore != null) {
            // Silent refresh of the poll list, then the response screen is closed.
            pollingRequestStore.refresh(pollingRequests -> pollRequestsUpdated(false));
        }
        goBack();
    }
}
