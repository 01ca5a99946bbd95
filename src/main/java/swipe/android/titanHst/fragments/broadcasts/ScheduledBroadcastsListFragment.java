/*
 * Shows the user's scheduled broadcasts as a paged list and lets each one be inspected,
 * rescheduled or cancelled. A ScheduledBroadcastReportLoader fetches the report, and each
 * completion lands in reportFinishedLoading. That method pushes the report and a has-more flag
 * into the adapter and stops the loading and pull-to-refresh indicators. Loads start on create, on
 * view creation when none is running, on pull-to-refresh, after a store refresh, after a cancel
 * request returns, and when a broadcast push notification yields a message. Adapter callbacks lead
 * to detail and emergency alerts, the reschedule screen, a cancel confirmation, and image, video
 * or document viewers.
 */
package swipe.android.titanHst.fragments.broadcasts;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Timer;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.ExoPlayerActivity;
import swipe.android.titanHst.activities.VideoPlayerActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.adapters.broadcasts.BroadcastMessageAdapter;
import swipe.android.titanHst.adapters.broadcasts.ScheduledBroadcastsListAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.BroadcastMessagesApi;
import swipe.android.titanHst.data.BroadcastMessagesStore;
import swipe.android.titanHst.data.ScheduledBroadcastReportLoader;
import swipe.android.titanHst.fragments.FullImageFragment;
import swipe.android.titanHst.fragments.PDFOpenerFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.pushnotifications.NotificationReceiverFragment;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanFile;
import swipe.android.titanHst.model.TitanFileAttachment;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastMessage;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.TranslationHelper;
import swipe.android.titanHst.views.AlertView;

public class ScheduledBroadcastsListFragment extends BaseFragment implements ScheduledBroadcastsListAdapter.ScheduledBroadcastsListAdapterListener, NotificationReceiverFragment, BroadcastMessageSharer, BroadcastMessageAdapter.FullscreenListener, ScheduleBroadcastFragment.RescheduleBroadcastListener {

    /**
     * The tag is built from MessagesFragment's simple name, not from this class.
     */
    public static final String TAG = MessagesFragment.class.getSimpleName();

    private ScheduledBroadcastsListAdapter adapter;
    private BroadcastMessagesStore broadcastStore;
    private TranslationHelper helper = null;
    private SendBroadcastFragment sendBroadcastFragment;
    private ScheduledBroadcastReportLoader reportLoader;
    private Timer timer;

    public static ScheduledBroadcastsListFragment newInstance() {
        Bundle arguments = new Bundle();
        ScheduledBroadcastsListFragment fragment = new ScheduledBroadcastsListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host to be a MainActivity. The suppression covers getActivity
        // possibly returning null.
        broadcastStore = ((MainActivity) getActivity()).getDataStore().getBroadcastMessagesStore();
        reportLoader = new ScheduledBroadcastReportLoader(getUser());
        adapter = new ScheduledBroadcastsListAdapter(getActivity(), getUser(), this, this);

        // The full loading view covers the first fetch. reportFinishedLoading hides it once data
        // arrives.
        showLoadingView();
        loadReport();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(linearLayoutManager);

        SwipeRefreshLayout refreshLayout = view.findViewById(R.id.refresh);

        refreshLayout.setOnRefreshListener(this::loadReport);

        // This skips a second request while the one from onCreate is still in flight. When the
        // view is recreated later, it fetches fresh data.
        if (!reportLoader.isLoadingReport()) {
            loadReport();
        }

        // The pull-to-refresh spinner shows only when a load is running over an already loaded
        // report. An initial load relies on the full loading view instead.
        if (reportLoader.isLoadingReport() && reportLoader.hasLoadedReport()) {
            refreshLayout.setRefreshing(true);
        }

        recyclerView.setAdapter(adapter);
        return view;
    }

    private void loadReport() {
        // Both this and loadMoreReached route their results through reportFinishedLoading.
        reportLoader.loadReport(this::reportFinishedLoading);
    }

    private void reportFinishedLoading() {
        // The callback can arrive after onDestroy has nulled the adapter, so the update is skipped
        // in that case.
        if (adapter != null && reportLoader != null) {
            adapter.setReport(reportLoader.getReport(), reportLoader.hasMore());

            // The loading view is hidden only while this fragment is the top of its container.
            if (getContainer().getTopFragment() == this) {
                hideLoadingView();
            }

            // The view may already be destroyed when the load completes, so stopping the spinner
            // is guarded.
            if (getView() != null) {
                getView().<SwipeRefreshLayout>findViewById(R.id.refresh)
                        .setRefreshing(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The listener and adapter are detached so the discarded view hierarchy no longer
        // references this fragment or the adapter. The adapter itself lives on for the next view.
        if (getView() != null) {
            getView().<SwipeRefreshLayout>findViewById(R.id.refresh)
                    .setOnRefreshListener(null);
            getView().<RecyclerView>findViewById(R.id.recycler_view)
                    .setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        adapter = null;
        broadcastStore = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void fragmentDismissed() {
        super.fragmentDismissed();
        if (helper != null) {
            helper.dismissPopupWindow();
        }
    }

    @Override
    public void onSuccessfullyRefreshed() {
        // With a store available, the report reloads only after the store's refresh completes.
        // Without one, it reloads immediately.
        showLoadingView();
        if (broadcastStore != null) {
            broadcastStore.refresh(messagesSet -> loadReport());
        } else {
            loadReport();
        }
    }

    @Override
    public void loadMoreReached() {
        // Paging reuses the same completion handler, which passes the loader's whole report and
        // has-more flag back to the adapter.
        reportLoader.loadMoreScheduledBroadcasts(this::reportFinishedLoading);
    }


    @Override
    public void moreButtonSelected(TitanBroadcastMessage messageGroup) {

        if (getContext() == null) {
            return;
        }

        AlertView.AlertViewAction rejectAction = AlertView.AlertViewAction.dismissAction(getContext());

        String details = TitanUtils.getBroadcastDetailsString(getContext(), messageGroup);

        new AlertView(getActivity(),
                AlertView.AlertViewType.INFO,
                getString(R.string.message_details),
                details,
                rejectAction).show();
    }

    private void selectedReschedule(TitanBroadcastMessage messageGroup) {
       goToFragment(ScheduleBroadcastFragment.newInstance(messageGroup, this));
    }

    private void selectedCancelBroadcast(TitanBroadcastMessage messageGroup) {
        if (getContext() == null) {
            return;
        }

        // A null action means the dismiss button only closes the alert.
        AlertView.AlertViewAction rejectAction = new AlertView.AlertViewAction(getString(R.string.dismiss), null);

        // Cancelling runs only from this red confirm button. It is passed before the reject
        // action, so it is listed first in the alert.
        AlertView.AlertViewAction confirmAction = new AlertView.AlertViewAction(getString(R.string.cancel_broadcast), () -> cancelScheduledBroadcast(messageGroup), AlertView.AlertViewActionColor.RED);

        new AlertView(getActivity(),
                null,
                "",
                getString(R.string.cancel_broadcast_confirmation),
                confirmAction,
                rejectAction).show();
    }

    private void cancelScheduledBroadcast(TitanBroadcastMessage messageGroup) {
        // The API instance is picked by the broadcast's org unit core, so the cancel goes to the
        // core that owns the broadcast.
        BroadcastMessagesApi messagesApi = ApiCache.coreApi(messageGroup.getOrgUnit().core, BroadcastMessagesApi.class);

        // Whether the cancel succeeds or fails, the report is reloaded so the list matches the
        // server.
        messagesApi.cancelBroadcastMessage(messageGroup, (response, object) -> {
           if (!response) {
               showError(R.string.cancel_broadcast_error);
           } else {
               showSuccess(R.string.cancel_broadcast_success);
           }
           loadReport();
        });
    }

    @Override
    public void selectedBroadcastAttachment(TitanBroadcastMessage message) {
        // Only the first attached file decides the viewer: images open full screen, videos open
        // the player activity, and documents open the PDF opener. Any other type does nothing.
        if(message.getFiles().get(0).type == TitanDocumentType.IMAGE){
            BaseFragment broadcastsheetsFullScreen = FullImageFragment.newInstance(message.getFiles().get(0).url, getContext().getString(R.string.scheduled_broadcasts));
            goToFragment(broadcastsheetsFullScreen);
        } else if (message.getFiles().get(0).type == TitanDocumentType.VIDEO){
            Intent videoPlayerIntent = new Intent(getActivity(), VideoPlayerActivity.class);
            videoPlayerIntent.putExtra("TITAN_FILE_ARGUMENT", message.getFiles().get(0));
            startActivity(videoPlayerIntent);
        } else if(message.getFiles().get(0).type == TitanDocumentType.DOCUMENT){
            BaseFragment pdfOpenerFragment = PDFOpenerFragment.newInstance(message.getFiles().get(0), message.getFiles().get(0).url, message.getFiles().get(0).mediaId, message.getFiles().get(0).name);
            goToFragment(pdfOpenerFragment);
        }
    }

    @Override
    public void shareMediaInBroadcastMessage(String source, TitanFileAttachment path, boolean isConferenceBridge) {

        // One send fragment is created lazily and reused for later shares. The media is set after
        // navigating to it.
        if (sendBroadcastFragment == null) {
            sendBroadcastFragment = SendBroadcastFragment.newInstance(isConferenceBridge, true);
        }

        goToFragment(sendBroadcastFragment);
        sendBroadcastFragment.setSharedMedia(source, path, isConferenceBridge);
    }

    @Override
    public void receivedPushNotification(TitanPushNotification notification) {
        if (notification.type == TitanPushNotification.PushNotificationType.BROADCAST) {
            if (broadcastStore != null) {
                // The store parses the pushed JSON, and the list reloads only when that yields a
                // non-null message.
                broadcastStore.receivedNewBroadcastMessage(notification.json, getUser(), message -> {
                    if (message != null) {
                        loadReport();
                    }
                });

            }
        }
    }

    @Override
    public int getTitleStringId() {
        return R.string.scheduled_broadcasts;
    }

    @Override
    public void goToFragment(BaseFragment fragment) {
        // Any translation popup is dismissed after every navigation away from this list.
        super.goToFragment(fragment);

        if (helper != null) {
            helper.dismissPopupWindow();
        }
    }

    @Override
    public void rescheduleSelected(TitanBroadcastMessage messageGroup) {
        selectedReschedule(messageGroup);
    }

    @Override
    public void cancelSelected(TitanBroadcastMessage messageGroup) {
        selectedCancelBroadcast(messageGroup);
    }

    @Override
    public void emergencyButtonSelected(TitanBroadcastMessage messageGroup) {

        if (getContext() == null) {
            return;
        }

        String ok = getString(R.string.ok);
        String title = getString(R.string.emergency_broadcast);
        String messageDescription = getString(R.string.emergency_broadcasts_description);
        // A note is appended when the device cannot let notification channels override Do Not
        // Disturb.
        if(!TitanUtils.doesDeviceSupportNotificationChannelOverrideDnD()){
            messageDescription += "\n\n" + getString(R.string.your_device_does_not_support_override);
        }

        AlertView.AlertViewAction buttonOk = new AlertView.AlertViewAction(ok, null);
        new AlertView(getContext(), AlertView.AlertViewType.INFO, title, messageDescription, buttonOk).show();
    }

    @Override
    public void fullscreenSelected(TitanFile fileSelected) {
        // Full-screen playback uses ExoPlayerActivity, while an attachment tap uses
        // VideoPlayerActivity. Both pass the file under the same extra key.
        Intent fileSelectedIntent = new Intent(getActivity(), ExoPlayerActivity.class);
        fileSelectedIntent.putExtra("TITAN_FILE_ARGUMENT", fileSelected);
        startActivity(fileSelectedIntent);
    }
}
