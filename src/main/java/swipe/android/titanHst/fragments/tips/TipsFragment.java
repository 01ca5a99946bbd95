/*
 * Shows the user's active and resolved tips in one swipe-to-refresh list, backed by two TipsStore
 * objects and a TipsListAdapter. The stores come from the fragment arguments or are created in
 * onCreateView. Swipes, returns to the foreground and some push notifications call refreshAllTips,
 * and each store callback goes through updateTipListAdapter, which hands both item lists to the
 * adapter. Row actions come back through the adapter listener: opening a tip chat, muting
 * notifications, and resolving a tip after a confirmation dialog. The chat fragment gets this
 * fragment as its ActiveTipChecker and TipEndListener, so it can ask whether a tip is still active
 * and report when the tip ends.
 */
package swipe.android.titanHst.fragments.tips;

import android.os.Bundle;
import android.util.Log;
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
import swipe.android.titanHst.adapters.TipsListAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.TipsApi;
import swipe.android.titanHst.data.TipsStore;
import swipe.android.titanHst.fragments.MeFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.fragments.base.pushnotifications.NotificationReceiverFragment;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.tips.TitanTip;
import swipe.android.titanHst.views.AlertView;

public class TipsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, NotificationReceiverFragment, TipsListAdapter.TipsListAdapterListener, ActiveTipChecker, TipEndListener {
    public static final String TAG = TipsFragment.class.getSimpleName();
    /**
     * Argument keys under which newInstance stores the serialized tip stores; onCreate reads them
     * and then removes them.
     */
    public static final String ACTIVE_TIPS_STORE_ARGUMENT = "ACTIVE_TIPS_STORE";
    public static final String RESOLVED_TIPS_STORE_ARGUMENT = "RESOLVED_TIPS_STORE";

    /**
     * Callback for the owner of this fragment; tipsRefreshed fires from activeTipsUpdated, which
     * runs after each active-store refresh.
     */
    public interface TipsActionListener {
        void tipsRefreshed();
    }

    /**
     * Both stores stay null until onCreate copies them from the arguments or onCreateView creates
     * them; refreshAllTips, refreshTip and loadMoreReached check for null before using them.
     */
    private TipsStore activeTipsStore;
    private TipsStore resolvedTipsStore;
    private TipsActionListener listener;

    /**
     * Null before it is built and again after onDestroy; updateTipListAdapter and the notification
     * callbacks skip their adapter work while it is null.
     */
    private TipsListAdapter tipsListAdapter;

    /**
     * Passes both stores through the arguments Bundle as Serializable values, and the casts in
     * onCreate read them back.
     */
    public static TipsFragment newInstance(TipsStore activeTips, TipsStore resolvedTips) {
        Bundle args = new Bundle();
        TipsFragment fragment = new TipsFragment();
        args.putSerializable(ACTIVE_TIPS_STORE_ARGUMENT, activeTips);
        args.putSerializable(RESOLVED_TIPS_STORE_ARGUMENT, resolvedTips);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            activeTipsStore = (TipsStore) getArguments().getSerializable(ACTIVE_TIPS_STORE_ARGUMENT);
            resolvedTipsStore = (TipsStore) getArguments().getSerializable(RESOLVED_TIPS_STORE_ARGUMENT);
            // Because the keys are removed after reading, a later onCreate on the same arguments,
            // such as after recreation, finds no stores, and onCreateView builds new ones for the
            // current user.
            getArguments().remove(ACTIVE_TIPS_STORE_ARGUMENT);
            getArguments().remove(RESOLVED_TIPS_STORE_ARGUMENT);
        }
        // This runs before the adapter exists, so a store callback that arrives while
        // tipsListAdapter is still null returns early in updateTipListAdapter.
        this.refreshAllTips();

        // stores missing here are created in onCreateView together with the adapter
        if (activeTipsStore != null && resolvedTipsStore != null) {
            tipsListAdapter = new TipsListAdapter(
                    getCurrentUser(),
                    getActivity(),
                    activeTipsStore.getItems(),
                    resolvedTipsStore.getItems(),
                    false,
                    this
            );
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tips, container, false);
        // The true flag marks the store used as the active list and false the resolved list,
        // matching how the rest of this class uses the two fields.
        if (activeTipsStore == null) {
            activeTipsStore = new TipsStore(getCurrentUser(), true);
        }
        if (resolvedTipsStore == null) {
            resolvedTipsStore = new TipsStore(getCurrentUser(), false);
        }
        // The adapter is only built here when onCreate lacked a store; otherwise a recreated view
        // reuses the adapter kept since onCreate.
        if (tipsListAdapter == null) {
            tipsListAdapter = new TipsListAdapter(
                    getCurrentUser(),
                    getActivity(),
                    activeTipsStore.getItems(),
                    resolvedTipsStore.getItems(),
                    false,
                    this
            );
        }
        RecyclerView myList = view.findViewById(R.id.recycler_view);
        myList.setAdapter(tipsListAdapter);
        myList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        myList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        myList.setLayoutManager(llm);

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.refresh);
        // Swipe gestures go to onRefresh, and updateTipListAdapter and activeTipsUpdated stop the
        // spinner again.
        swipeRefreshLayout.setOnRefreshListener(this);

        // Refreshes again now that both stores and the adapter are known to exist; on first
        // creation this follows the refresh already started in onCreate.
        refreshAllTips();
        return view;
    }

    @Override
    public void appEnteredForeground() {
        super.appEnteredForeground();
        refreshAllTips();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Dropping the adapter makes store and API callbacks that finish after destruction skip
        // their list updates.
        tipsListAdapter = null;
        super.onDestroy();
    }

    // region - lifecycle
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        refreshAllTips();
    }


    /**
     * Starts separate refreshes of the two stores. The active store's callback passes true, so the
     * update event and listener fire; the resolved store's passes false. The success flag is
     * ignored, so the list is redrawn and the spinner stopped even after a failed refresh.
     */
    public void refreshAllTips() {
        if (activeTipsStore != null) {
            activeTipsStore.refresh((success) -> {
                updateTipListAdapter(true);
            });
        }

        if (resolvedTipsStore != null) {
            resolvedTipsStore.refresh((success) -> {
                updateTipListAdapter(false);
            });
        }
    }

    public void setListener(TipsActionListener listener) {
        this.listener = listener;
    }

    /**
     * Stops the pull-to-refresh spinner when a view exists and tells the listener; the success
     * argument is not read.
     */
    public void activeTipsUpdated(boolean success) {
        if (getView() != null) {
            SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.refresh);
            swipeRefreshLayout.setRefreshing(false);
        }
        if (listener != null) {
            listener.tipsRefreshed();
        }
    }

    /**
     * Every store callback ends here. With sendEvent true, as after an active-store refresh, it
     * also sends TIPS_UPDATED and informs the listener. Once past the null check, both lists are
     * always passed whole, and hasMore from the resolved store tells the adapter whether more
     * resolved tips can be paged in.
     */
    private void updateTipListAdapter(boolean sendEvent) {
        if (tipsListAdapter == null) return;

        if (getView() != null) {
            SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.refresh);
            swipeRefreshLayout.setRefreshing(false);
        }

        if (sendEvent) {
            notifyEvent(BaseFragmentEvent.TIPS_UPDATED);
            activeTipsUpdated(true);
        }

        boolean hasMore = resolvedTipsStore.hasMoreToLoad();
        tipsListAdapter.updateTips(
                activeTipsStore.getItems(),
                resolvedTipsStore.getItems(),
                hasMore
        );
    }

    // region - actions
    @Override
    public void selectedTip(TitanTip tip) {
        // Hands this fragment over in both roles it implements, ActiveTipChecker and
        // TipEndListener, so the chat can query the tip and report its end.
        TipChatFragment fragment = TipChatFragment.newInstance(tip, this, this);
        fragment.setSupportsAttachment(true);
        goToFragment(fragment);
    }

    @Override
    public void toggledTipNotifications(TitanTip tip) {

        // Unmuting runs at once; only muting asks for confirmation first.
        if (tip.areNotificationsMuted()) {
            toggleNotifications(tip, false);
        } else {
            // Without a context no dialog can be built, so the tap is dropped.
            if (getContext() == null) {
                return;
            }

            final AlertView.AlertViewAction muteAction = new AlertView.AlertViewAction(
                    getString(R.string.mute_notifications),
                    () -> toggleNotifications(tip, true),
                    AlertView.AlertViewActionColor.RED);
            final AlertView.AlertViewAction cancelAction = new AlertView.AlertViewAction(
                    getString(R.string.cancel),
                    null);

            new AlertView(
                    getContext(),
                    AlertView.AlertViewType.INFO,
                    null,
                    getString(R.string.confirm_mute_notifications),
                    muteAction,
                    cancelAction,
                    AlertView.AlertViewOrientation.VERTICAL).show();
        }

    }

    private void toggleNotifications(TitanTip tip, boolean muted) {
        // The local tip's muted flag changes only after the server call succeeds, so a failure
        // leaves the row as it was and shows an error.
        ApiCache.coreApi(tip.getOrgUnit().core, TipsApi.class).toggleReceiveNotificationsForTip(tip.getId(), muted, (success, errorCode) -> {
            if (!success) {
                showError(R.string.unable_to_toggle_notifications);
            } else {
                tip.setNotificationsMuted(muted);
                if (tipsListAdapter != null) {
                    tipsListAdapter.updateTip(tip);
                }
                if (muted) {
                    showSuccess(R.string.tip_notifications_disabled_success);
                } else {
                    showSuccess(R.string.tip_notifications_enabled_success);
                }

            }
        });
    }

    @Override
    public void selectedEndTip(TitanTip tip) {
        if (getActivity() == null) return;

        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getActivity());

        String positiveString = getActivity().getResources().getString(
                R.string.resolve
        );
        // Resolution starts only when the Resolve action of this dialog is chosen.
        AlertView.AlertViewAction resolveAction = new AlertView.AlertViewAction(positiveString, () -> endTip(tip), AlertView.AlertViewActionColor.RED);

        String title = getActivity().getResources().getString(R.string.confirm);
        String message = getActivity().getResources().getString(R.string.resolve_tip_confirmation);
        new AlertView(getActivity(), AlertView.AlertViewType.INFO, title, message, resolveAction, cancelAction, AlertView.AlertViewOrientation.VERTICAL).show();
    }

    private void endTip(TitanTip tip) {
        // The loading view is hidden in the callback on both outcomes; on success both stores are
        // reloaded rather than edited locally.
        showLoadingView();
        ApiCache.coreApi(tip.getOrgUnit().core, TipsApi.class).resolveTip(tip, (success, errorCode) -> {
            hideLoadingView();
            if (success) {

                showSuccess(R.string.tip_has_been_resolved);

                refreshAllTips();
            } else {
                showError(R.string.tip_failed_to_resolve_message);
            }
        });
    }

    @Override
    public void loadMoreReached() {
        // Paging applies only to the resolved list; the callback passes false, so no TIPS_UPDATED
        // event is sent when older items arrive.
        if (resolvedTipsStore != null) {
            resolvedTipsStore.loadMore((success) -> {
                updateTipListAdapter(false);
            });
        }
    }

    // region - ActiveTipChecker
    @Override
    public boolean tipStillActive(TitanTip tip) {
        // A tip counts as active only while the active store can find it by id.
        return this.activeTipsStore.getTip(tip.getId()) != null;
    }

    @Override
    public void refreshTip(TitanTip tip, TipCheckCompletion completion) {
        // When the store is missing or no longer holds the tip, completion is never called, so the
        // caller gets no callback.
        if (activeTipsStore == null || activeTipsStore.getTip(tip.getId()) == null) {
            return;
        }

        activeTipsStore.refreshTip(tip.getId(), completion::tipUpdated);
    }

    // region - TipEndListener
    @Override
    public void tipEnded(TitanTip resolvedTip) {
        // Removes the tip from the active store locally, then sends TIPS_UPDATED with the resolved
        // tip attached as its relevant object.
        activeTipsStore.tipEnded(resolvedTip);

        BaseFragmentEvent event = BaseFragmentEvent.TIPS_UPDATED;
        event.setRelevantObject(resolvedTip);
        notifyEvent(event);

        // Returns to the root screen, then shows a notice only when the host activity is not
        // paused; the cast assumes the host is a MainActivity.
        goBackToRoot();
        hideLoadingView();
        if (getActivity() != null && !((MainActivity) getActivity()).isPaused()) {
            showInfo(getActivity().getResources().getString(R.string.tip_resolved), null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The me menu item opens MeFragment; other items go to the base class.
        if (id == R.id.me) {
            MeFragment fragment = new MeFragment();
            goToFragment(fragment);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void inflateMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.me_menu, menu);
    }

    // region - notification receiver
    @Override
    public void receivedPushNotification(TitanPushNotification push) {
        Log.d(TAG, "receivedPushNotification: " + push.type + "\n" + push.message + "\t" + push.json + "\t" + push.subType);
        // A new message refreshes only that tip, using push.subType as its id, and redraws its
        // row. Tip start or resolution changes which tips are in each list, so both stores reload.
        // Other push types are only logged.
        if (push.type == TitanPushNotification.PushNotificationType.TIP_MESSAGE) {
            activeTipsStore.refreshTip(push.subType, (tip) -> {
                if (tipsListAdapter != null) {
                    tipsListAdapter.updateTip(tip);
                }
            });
        } else if (push.type == TitanPushNotification.PushNotificationType.TIP_START || push.type == TitanPushNotification.PushNotificationType.TIP_RESOLVED) {
            refreshAllTips();
        }
    }

    // endregion - notification receiver

    @Override
    public int getTitleStringId() {
        return R.string.tips_title;
    }
}
