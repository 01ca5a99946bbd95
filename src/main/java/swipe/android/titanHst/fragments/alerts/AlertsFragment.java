/*
 * Shows the active and resolved alerts held in a shared AlertsStore, and turns list taps,
 * pull-to-refresh, paging and push notifications into store refreshes or screen changes. Every
 * store callback funnels into alertsUpdated, which pushes the store's lists into the adapter,
 * stops the refresh spinner, optionally broadcasts ALERTS_UPDATED and tells the
 * AlertsActionListener. Ending or unresolving an alert first asks for confirmation, then calls the
 * alerts API and refreshes on success. The fragment also serves the chat screens it opens by
 * answering whether an alert is still active and by handling an alert that has ended.
 */
package swipe.android.titanHst.fragments.alerts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.adapters.AlertListAdapter;
import swipe.android.titanHst.api.AlertsApi;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.data.AlertsStore;
import swipe.android.titanHst.fragments.MeFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.fragments.base.pushnotifications.NotificationReceiverFragment;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.views.AlertView;

public class AlertsFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener, AlertListAdapter.AlertListAdapterListener,
        NotificationReceiverFragment, AlertEndListener, ActiveAlertChecker {

    private static final String TAG = AlertsFragment.class.getSimpleName();
    /**
     * Bundle key for the serialized store passed in by newInstance.
     */
    public static final String ALERTS_STORE_ARGUMENT = "ALERTS_STORE";

    // AlertStore holds the alerts displayed by this fragment.
    private AlertsStore alertsStore;
    /**
     * Optional; told after every alertsUpdated.
     */
    private AlertsActionListener listener;
    private AlertListAdapter alertListAdapter;

    public static AlertsFragment newInstance(AlertsStore alertsStore) {

        Bundle args = new Bundle();
        args.putSerializable(ALERTS_STORE_ARGUMENT, alertsStore);

        AlertsFragment fragment = new AlertsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            alertsStore = (AlertsStore) getArguments().getSerializable(ALERTS_STORE_ARGUMENT);
            // Removed once read, so the arguments bundle no longer carries the serialized store.
            getArguments().remove(ALERTS_STORE_ARGUMENT);
        }

        if (alertsStore != null) {

            // The adapter starts from whatever the store already holds, so a preloaded store shows
            // at once and an unloaded one is refreshed below.
            alertListAdapter = new AlertListAdapter(getUser(), getActivity(), alertsStore.getActiveAlerts(),
                    alertsStore.getResolvedAlerts(), alertsStore.hasMoreToLoad(), this);

            // refresh alerts if not loaded
            if (!alertsStore.hasLoadedItems()) {
                alertsStore.refresh((list) -> {
                    // false means the first load is not broadcast to other fragments.
                    alertsUpdated(false);
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_alerts, container, false);

        // build the adapter here if it wasn't created in onCreate
        if (alertListAdapter == null) {
            alertListAdapter = new AlertListAdapter(getUser(), getActivity(), alertsStore.getActiveAlerts(),
                    alertsStore.getResolvedAlerts(), alertsStore.hasMoreToLoad(), this);
        }

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(alertListAdapter);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(linearLayoutManager);

        SwipeRefreshLayout refreshView = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refreshView.setOnRefreshListener(this);

        // A refresh that is already running, such as the one started in onCreate, shows its
        // spinner here; alertsUpdated turns the spinner off.
        if (alertsStore.isRefreshing()) {
            refreshView.setRefreshing(true);
        }

        return view;
    }

    @Override
    public void appEnteredForeground() {

        super.appEnteredForeground();

        if (alertsStore == null) {
            return;
        }

        // Coming back to the foreground reloads quietly, without raising the ALERTS_UPDATED event.
        alertsStore.refresh((list) -> {
            alertsUpdated(false);
        });
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        // These two are cleared together. updateAlertListAdapter relies on this, because its
        // adapter check is what keeps it from reading a null store.
        alertListAdapter = null;
        alertsStore = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onRefresh() {

        refreshAllAlerts();
    }

    @Override
    public int getTitleStringId() {
        return R.string.alerts_title;
    }

    /**
     * Used for pull-to-refresh and after ending, unresolving and push events. Passing true
     * broadcasts ALERTS_UPDATED, unlike the initial, foreground and paging loads.
     */
    public void refreshAllAlerts() {

        if (alertsStore != null) {
            alertsStore.refresh((list) -> {
                alertsUpdated(true);
            });
        }
    }

    public void setListener(AlertsActionListener listener) {
        this.listener = listener;
    }

    public void alertsUpdated(boolean shouldUpdateOtherFragments) {

       updateAlertListAdapter();

       // Store callbacks can arrive after the view is destroyed, so the spinner is stopped only
       // while a view exists.
       if (getView() != null) {
           SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refresh);
           refreshLayout.setRefreshing(false);
       }

       // notify other fragments of the update
       if (shouldUpdateOtherFragments) {
           notifyEvent(BaseFragmentEvent.ALERTS_UPDATED);
       }

       if (listener != null) {
           listener.alertsRefreshed();
       }
    }

    private void updateAlertListAdapter(){

        if (alertListAdapter == null) {
            return;
        }

        boolean hasMoreToLoad = alertsStore.hasMoreToLoad();

        alertListAdapter.updateAlerts(alertsStore.getActiveAlerts(), alertsStore.getResolvedAlerts(), hasMoreToLoad);
    }


    @Override
    public void selectedAlert(TitanAlert alert) {

        // A still-active alert that the current user sent is handed off through
        // USER_ALERT_SELECTED instead of opening chat. Any other alert, including a resolved one
        // the user sent, opens the chat screen.
        if (alert.getSenderId().equals(getUser().id) && alert.isActive()) {

            notifyEvent(BaseFragmentEvent.USER_ALERT_SELECTED);

        } else {
            // go to the alert chat fragment
            ViewAlertChatFragment viewAlertChatFragment = ViewAlertChatFragment.newInstance(alert, this, this);
            // This fragment is passed for both callback parameters of the chat fragment; it
            // implements AlertEndListener and ActiveAlertChecker, whose methods are below. The
            // alert is marked read before navigating.
            alert.readAlert();

            goToFragment(viewAlertChatFragment);
            notifyEvent(BaseFragmentEvent.ALERT_SELECTED);
        }
    }

    /**
     * Does nothing if the top screen is already the chat for this id. Otherwise it pops back to
     * this list and opens the alert; an id the store does not know only pops back.
     */
    public void goToAlert(String alertId) {

        TitanAlert selectedAlert = alertsStore.getAlert(alertId);

        if (getContainer().getTopFragment() instanceof AlertChatFragment &&
                ((AlertChatFragment)getContainer().getTopFragment()).alert.getId().equals(alertId)) {

            // if we're on the correct fragment, do nothing
            return;

        } else {
            // move to correct fragment
            if (getContainer().getTopFragment() != this) {
                goBackToRoot();
            }

            if (selectedAlert != null) {
                selectedAlert(selectedAlert);
            }
        }
    }

    /**
     * Takes the same steps as goToAlert.
     */
    public void goToAlertChat(String alertId) {

        TitanAlert selectedAlert = alertsStore.getAlert(alertId);

        if (getContainer().getTopFragment() instanceof AlertChatFragment &&
                ((AlertChatFragment)getContainer().getTopFragment()).alert.getId().equals(alertId)) {

            // if we're on the correct fragment, do nothing
            return;

        } else {
            // move to correct fragment
            if (getContainer().getTopFragment() != this) {
                goBackToRoot();
            }

            if (selectedAlert != null) {
                selectedAlert(selectedAlert);
            }
        }
    }

    @Override
    public void alertEnded(TitanAlert alert) {

        alertsStore.alertEnded(alert);

        // The ended alert is set on the shared event constant before notifying, so receivers can
        // read it from the event.
        BaseFragmentEvent.ALERT_ENDED.setRelevantObject(alert);
        notifyEvent(BaseFragmentEvent.ALERT_ENDED);

        goBackToRoot();
        hideLoadingView();

        // The notice shows only while the hosting MainActivity is not paused, and the cast
        // requires that host.
        if (getActivity() != null && !((MainActivity)getActivity()).isPaused()) {
            showInfo(getActivity().getResources().getString(R.string.alert_resolved), null);
        }
    }

    /**
     * {@link AlertListAdapter.AlertListAdapterListener}
     *
     * @param alert
     */
    @Override
    public void selectedEndAlert(final TitanAlert alert) {

        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getActivity());
        AlertView.AlertViewAction endAction = new AlertView.AlertViewAction(getActivity().getResources().getString(R.string.end),
                () -> {
                    // endAlert runs only from the End action of the confirmation dialog.
                    endAlert(alert);
                }, AlertView.AlertViewActionColor.RED);

        AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO,
                getActivity().getResources().getString(R.string.confirm),
                getActivity().getResources().getString(R.string.end_alert_confirmation),
                endAction, cancelAction);
        alertView.show();
    }

    @Override
    public void selectedUnresolveAlert(TitanAlert alert) {

        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getActivity());
        AlertView.AlertViewAction unresolveAction = new AlertView.AlertViewAction(getActivity().getResources().getString(R.string.unresolve),
                () -> {
                    // unresolveAlert runs only from the Unresolve action of the confirmation
                    // dialog.
                    unresolveAlert(alert);
                }, AlertView.AlertViewActionColor.RED);

        AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO,
                null,
                getActivity().getResources().getString(R.string.unresolve_alert_confirmation),
                unresolveAction, cancelAction);
        alertView.show();
    }

    private void unresolveAlert(TitanAlert alert) {

        if (alert == null) {
            return;
        }

        showLoadingView();
        AlertsApi api = ApiCache.coreApi(alert.getOrgUnit().core, AlertsApi.class);
        api.unresolveAlert(alert, (success, returnObject) -> {

            // The loading view is hidden on both outcomes before branching.
            hideLoadingView();
            if (success) {
                // Only the sender's own unresolved alert also raises ALERT_SENT.
                if (getUser().id.equals(alert.getSenderId())) {
                    notifyEvent(BaseFragmentEvent.ALERT_SENT);
                }
                refreshAllAlerts();
            } else {
                showError(R.string.end_alert_error);
            }
        });
    }

    private void endAlert(TitanAlert alert) {

        showLoadingView();
        AlertsApi api = ApiCache.coreApi(alert.getOrgUnit().core, AlertsApi.class);
        api.endAlert(alert, (success, returnObject) -> {

            hideLoadingView();
            if (success) {
                refreshAllAlerts();
            } else {
                showError(R.string.end_alert_error);
            }
        });
    }

    @Override
    public void loadMoreReached() {

        if (alertsStore != null) {
            // Fetches the next page when the list reaches its end, without broadcasting the
            // update.
            alertsStore.loadMore((list) -> {
                alertsUpdated(false);
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.me:
                goToFragment(new MeFragment());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.me_menu, menu);
    }

    /**
     * {@link NotificationReceiverFragment}
     *
     * @param notification
     */
    @Override
    public void receivedPushNotification(TitanPushNotification notification) {

        // Only these six alert and call types trigger a full refresh; every other notification
        // type is ignored.
        if (notification.type == TitanPushNotification.PushNotificationType.ALERT_START
                || notification.type == TitanPushNotification.PushNotificationType.ALERT_END
                || notification.type == TitanPushNotification.PushNotificationType.UNRESOLVED_ALERT
                || notification.type == TitanPushNotification.PushNotificationType.AUDIO_CALL_START
                || notification.type == TitanPushNotification.PushNotificationType.AUDIO_CALL_END
                || notification.type == TitanPushNotification.PushNotificationType.ALERT_MESSAGE) {

            refreshAllAlerts();
        }
    }

    /**
     * {@link ActiveAlertChecker}
     *
     * @param alert
     * @return
     */
    @Override
    public boolean alertStillActive(TitanAlert alert) {

        return alertsStore.isAlertActive(alert);
    }

    @Override
    public void refreshAlert(TitanAlert alert, AlertCheckCompletion completion) {

        // Only alerts the store knows are refreshed; for any other alert completion is never
        // called. When it is called, it receives the same alert object that was passed in.
        if (alertsStore != null && alertsStore.getAlert(alert.getId()) != null) {
            alertsStore.refreshAlert(alert, () -> {completion.alertUpdated(alert);});
        }
    }

    public interface AlertsActionListener {

        /**
         * Called at the end of every alertsUpdated, whichever refresh path led there.
         */
        void alertsRefreshed();
    }
}
