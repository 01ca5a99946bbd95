/*
 * Lists zone density notifications from a store held by MainActivity's data store, with
 * pull-to-refresh and paging. Each refresh or load-more goes through the store's callback into
 * notificationsUpdated. That method pushes the store's items and hasMoreToLoad into the adapter
 * and stops the refresh spinner. Only when asked, it also marks unread notifications as read and
 * raises ZONE_DENSITY_NOTIFICATIONS_UPDATED. Opening the fragment, pulling to refresh and zone
 * density pushes all refresh with marking; returning to the foreground refreshes without it, and
 * loading more never marks. Choosing send broadcast on a row opens a SendBroadcastFragment
 * prefilled with that row's name.
 */
package swipe.android.titanHst.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.adapters.ZoneDensityNotificationListAdapter;
import swipe.android.titanHst.data.ZoneDensityNotificationStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.fragments.base.pushnotifications.NotificationReceiverFragment;
import swipe.android.titanHst.fragments.broadcasts.SendBroadcastFragment;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.TitanZoneDensityNotification;
import swipe.android.titanHst.utils.TitanUtils;

public class ZoneDensityNotificationListFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        ZoneDensityNotificationListAdapter.NotificationMessagesListAdapterListener, NotificationReceiverFragment {


    public static final String TAG = ZoneDensityNotificationListFragment.class.getSimpleName();

    private ZoneDensityNotificationListAdapter adapter;
    private ZoneDensityNotificationStore zoneDensityNotificationStore;
    /**
     * Held so the delayed message fill in sendBroadcastSelected can reach the fragment it has just
     * opened.
     */
    private SendBroadcastFragment sendBroadcastFragment;


    /*****************************************************************************************************************************/
    /*** Init                                                                                                                  ***/
    /*****************************************************************************************************************************/

    public ZoneDensityNotificationListFragment() {
        // The public no-argument constructor is what the fragment framework uses to recreate the
        // fragment.
        super();
    }

    public static ZoneDensityNotificationListFragment newInstance() {

        Bundle args = new Bundle();

        ZoneDensityNotificationListFragment fragment = new ZoneDensityNotificationListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /*****************************************************************************************************************************/
    /*** Lifecycle                                                                                                             ***/
    /*****************************************************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host activity to be a MainActivity; any other host throws
        // ClassCastException.
        zoneDensityNotificationStore = ((MainActivity)this.getActivity()).getDataStore().getZoneDensityNotificationStore();

        // The refresh starts before the adapter exists. If its callback runs while adapter is
        // still null, notificationsUpdated returns early, and onCreateView later refills the
        // adapter from the store.
        refreshStores(true);

        adapter = new ZoneDensityNotificationListAdapter(this.getActivity(), getUser() , zoneDensityNotificationStore.getItems(), zoneDensityNotificationStore.hasMoreToLoad(),  this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_zone_density_notifications_list, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(layoutManager);

        SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.refresh);

        refreshLayout.setOnRefreshListener(this);
        // Shows the spinner for a refresh already in flight, such as the one started in onCreate;
        // notificationsUpdated turns it off.
        if(zoneDensityNotificationStore.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }

        // The adapter is refilled here because the store may have changed since onCreate built it.
        adapter.updateNotifications(zoneDensityNotificationStore.getItems(), zoneDensityNotificationStore.hasMoreToLoad());
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onDestroy() {

        // With these cleared, store callbacks that arrive after destruction stop at the guard in
        // notificationsUpdated, and refreshStores does nothing.
        adapter =  null;
        zoneDensityNotificationStore = null;

        super.onDestroy();
    }

    @Override
    public void fragmentOpened() {
        super.fragmentOpened();
        refreshStores(true);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Marks as read, through TitanUtils, each notification that getUnreadNotifications returns. A
     * null store or an empty item list marks nothing.
     */
    private void markMostRecentNotificationsAsRead() {

        if(zoneDensityNotificationStore != null) {
            if(zoneDensityNotificationStore.getItems().size() > 0) {
                for (TitanZoneDensityNotification notification : zoneDensityNotificationStore.getUnreadNotifications(getActivity())) {
                    TitanUtils.setReadZoneDensityNotification(getActivity(), notification);
                }
            }
        }
    }

    @Override
    public void appEnteredForeground() {
        super.appEnteredForeground();
        // Passing false refreshes the list without marking anything read or raising the update
        // event.
        refreshStores(false);
    }

    public void refreshStores(boolean markAsRead) {

        if (zoneDensityNotificationStore != null) {

            // Each callback captures its own markAsRead value, so overlapping refreshes each keep
            // their own choice.
            zoneDensityNotificationStore.refresh(notifications -> {
                notificationsUpdated(markAsRead);
            });
        }
    }


    @Override
    public void loadMoreReached() {
        // Pages loaded here never mark notifications as read or raise the update event.
        zoneDensityNotificationStore.loadMore(notifications -> { notificationsUpdated(false); });
    }

    @Override
    public void sendBroadcastSelected(String name, TitanZoneDensityNotification notification) {

        if(notification == null) {
            return;
        }

        goToFragment( sendBroadcastFragment = SendBroadcastFragment.newInstance(false ,  false));

        Handler handler = new Handler();

        // The name is written into the new fragment 50 ms after goToFragment rather than at once,
        // through a Handler on the calling thread's looper. The other two message fields are
        // passed as null.
        handler.postDelayed(() -> {
            sendBroadcastFragment.setMessageInput(name, null, null);
        } , 50);
    }

    /*****************************************************************************************************************************/
    /*** Events                                                                                                                ***/
    /*****************************************************************************************************************************/

    public void notificationsUpdated(boolean shouldMarkAsRead) {

        // Stops callbacks that arrive after onDestroy has cleared the adapter and the store.
        if(zoneDensityNotificationStore == null || adapter == null) {
            return;
        }

        updateNotificationsListAdapter();

        // getView is null before onCreateView and after the view is destroyed, so the spinner is
        // stopped only while a view exists.
        if(this.getView() != null) {
            ((SwipeRefreshLayout)this.getView().findViewById(R.id.refresh)).setRefreshing(false);
        }

        // The update event is raised only on marking calls, never for load-more or foreground
        // refreshes.
        if(shouldMarkAsRead) {
            markMostRecentNotificationsAsRead();
            notifyEvent(BaseFragmentEvent.ZONE_DENSITY_NOTIFICATIONS_UPDATED);
        }
    }

    private void updateNotificationsListAdapter() {

        if(adapter != null) {
            adapter.updateNotifications(zoneDensityNotificationStore.getItems(), zoneDensityNotificationStore.hasMoreToLoad());
        }
    }

    @Override
    public void onRefresh() {
        refreshStores(true);
    }


    /*****************************************************************************************************************************/
    /*** PushNotifications                                                                                                     ***/
    /*****************************************************************************************************************************/

    @Override
    public void receivedPushNotification(TitanPushNotification notification) {

        // Other push types are ignored. A zone density push refreshes and marks as read, the same
        // as a pull to refresh.
        if(notification.type == TitanPushNotification.PushNotificationType.ZONE_DENSITY) {
            if(zoneDensityNotificationStore != null) {
                zoneDensityNotificationStore.refresh(notifications -> notificationsUpdated(true));
            }
        }
    }


    /*****************************************************************************************************************************/
    /*** Utils                                                                                                                 ***/
    /*****************************************************************************************************************************/

    @Override
    public int getTitleStringId() {
        return R.string.zone_density_notifications;
    }

}
