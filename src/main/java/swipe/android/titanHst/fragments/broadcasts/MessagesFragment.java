/*
 * Shows the broadcast message inbox as a list backed by a broadcast store taken from the hosting
 * activity's data store, and turns list, menu, push and translation events into store calls or
 * screen changes. Refresh, load-more, push and translation reloads all end in
 * broadcastMessagesUpdated, which rechecks polling, pushes the store's items into the adapter,
 * stops the refresh spinner and may notify the activity. A Timer polls the store while the user
 * can send broadcasts and the latest one is recent. onCreate must run before onCreateView, because
 * the store and adapter are created there. onDestroy nulls them so that callbacks arriving later
 * return early.
 */
package swipe.android.titanHst.fragments.broadcasts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.ExoPlayerActivity;
import swipe.android.titanHst.activities.VideoPlayerActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.adapters.broadcasts.BroadcastMessageAdapter;
import swipe.android.titanHst.adapters.broadcasts.BroadcastMessagesListAdapter;
import swipe.android.titanHst.data.BroadcastMessagesStore;
import swipe.android.titanHst.data.LockdownCoordinator;
import swipe.android.titanHst.fragments.FullImageFragment;
import swipe.android.titanHst.fragments.MeFragment;
import swipe.android.titanHst.fragments.PDFOpenerFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.fragments.base.pushnotifications.NotificationReceiverFragment;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanFile;
import swipe.android.titanHst.model.TitanFileAttachment;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastMessage;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.TranslationHelper;
import swipe.android.titanHst.views.AlertView;

/**
 * Acts as the listener for swipe refresh, list rows, push notifications, media sharing,
 * translation popups and fullscreen video, so every interaction on this screen is handled here.
 */
public class MessagesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, BroadcastMessagesListAdapter.BroadcastMessagesListAdapterListener, NotificationReceiverFragment, BroadcastMessageSharer, TranslationHelper.TranslationHelperListener, BroadcastMessageAdapter.FullscreenListener {

    public static final String TAG = "MessagesFragment";

    /**
     * Shared with the activity's data store and set to null in onDestroy; callbacks treat null as
     * the fragment being gone.
     */
    private BroadcastMessagesStore broadcastStore;
    private LockdownCoordinator lockdownCoordinator;
    private BroadcastMessagesListAdapter messagesAdapter;

    /**
     * True only while timer holds a scheduled task; each path that cancels the timer also clears
     * this flag.
     */
    private boolean isPollingBroadcasts = false;
    /**
     * Gates markMostRecentMessagesAsRead; it changes only through setMessagesTabOpen.
     */
    private boolean isMessagesTabOpen = false;
    private Timer timer;
    /**
     * Non-null while a translation popup is showing; translationButtonSelected ignores taps until
     * translationMenuDismissed clears it.
     */
    private TranslationHelper helper = null;

    /**
     * Milliseconds, used as both the initial delay and the period, so the first poll comes 3 s
     * after the timer starts and then every 3 s.
     */
    private static final int POLLING_PERIOD = 3000;

    public MessagesFragment() {
        // Required empty public constructor
    }

    public static MessagesFragment newInstance() {
        Bundle args = new Bundle();
        MessagesFragment fragment = new MessagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set by selectedResendOption and reused by shareMediaInBroadcastMessage if it already exists.
     */
    private SendBroadcastFragment sendBroadcastFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the host activity is not a MainActivity.
        broadcastStore = ((MainActivity) getActivity()).getDataStore().getBroadcastMessagesStore();
        lockdownCoordinator = ((MainActivity) getActivity()).getDataStore().getLockdownCoordinator();

        // The adapter is created once per fragment instance with the store's current items;
        // onCreateView and later updates refill it rather than replacing it.
        messagesAdapter = new BroadcastMessagesListAdapter(getActivity(), getCurrentUser(), broadcastStore.getItems(), broadcastStore.hasMoreToLoad(),  this, this);

        // Fetches only when the store has never loaded, so a recreated fragment shows cached items
        // without a network round trip.
        if (!broadcastStore.hasLoadedItems()) {
            refreshStores(false, false);
        }
        // Runs before any view exists, so polling can already be active by the time onCreateView
        // is called.
        toggleBroadcastAutoRefresh();

        if(lockdownCoordinator != null) {
            lockdownCoordinator.refreshLockdownStatus(this::lockdownStatusUpdated);
        }
    }

    /**
     * Starts or stops polling. For example, a user who can send, with a recent latest broadcast
     * and no timer running, gets a new timer. On a later update where the latest broadcast is no
     * longer recent, control falls through and the timer is cancelled. Users without any send
     * permission never start a timer, and any existing one is stopped.
     */
    private void toggleBroadcastAutoRefresh() {
        if (getCurrentUser().sendsBroadcasts || getCurrentUser().sendsEmergencyBroadcasts || getCurrentUser().sendOnlyPresetBroadcasts) {
            // The user is in an org unit that can send, so they can theoretically
            // see the broadcasts immediately after they are sent.

            if (broadcastStore.isLatestBroadcastRecent()) {
                // A broadcast was sent recently, so more may follow soon.
                if (isPollingBroadcasts) {
                    // Timer is already running
                } else {
                    // Start a timer to refresh the broadcasts so the user sees
                    // new broadcasts when they are sent.
                    timer = new Timer();
                    // The task runs on the Timer's background thread. Its second argument reaches
                    // broadcastMessagesUpdated as shouldMaintainScrollPosition, so polled updates
                    // keep the list where the user left it.
                    timer.schedule(new TimerTask(){
                        @Override
                        public void run() {
                            refreshStores(false,true);
                        }
                    },POLLING_PERIOD,POLLING_PERIOD);

                    isPollingBroadcasts = true;
                }
                // Returning here keeps the cancel block below from stopping a timer that should
                // keep running.
                return;
            }
            // Else fall through to cancel the timer.
        }

        if (timer != null) {
            // Stop the timer if the user cannot send or the most recent broadcast
            // is not recent.
            timer.cancel();
            // purge drops the cancelled task from the timer's queue; the timer is then discarded
            // and recreated on the next start.
            timer.purge();
            timer = null;
            isPollingBroadcasts = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_messages, container, false);

        // Vertical list with divider lines between rows.
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        // A refresh started in onCreate may still be running when the view is built, so the
        // spinner is shown to match it.
        if (broadcastStore.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }

        // The store may have changed while there was no view, so the adapter is refilled with the
        // scroll-reset flag before it is attached.
        messagesAdapter.updateBroadcastMessages(broadcastStore.getItems(), broadcastStore.hasMoreToLoad(), true);
        recyclerView.setAdapter(messagesAdapter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // broadcastMessagesUpdated checks only the store and adapter, not the view, so polling can
        // restart after this point; onDestroy repeats the cancellation for that case.
        if (timer != null) {
            isPollingBroadcasts = false;
            timer.cancel();
            timer.purge();
            timer = null;
        }

        // This removes only this fragment's root view from its container.
        if (getView() != null) {
            ViewGroup parent = (ViewGroup) getView().getParent();
            if (parent != null) {
                parent.removeView(getView());
            }
        }
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            isPollingBroadcasts = false;
            timer.cancel();
            timer.purge();
            timer = null;
        }
        // Nulling these makes later store callbacks in broadcastMessagesUpdated, the push handler
        // and the translation reload return without touching the adapter.
        messagesAdapter = null;
        broadcastStore = null;
        super.onDestroy();
    }

    @Override
    public void fragmentOpened() {
        super.fragmentOpened();
        // Asks for a fresh load that notifies the activity, then immediately shows the cached
        // items and marks them read without waiting for the refresh.
        refreshStores(true, false);
        updateBroadcastListAdapter(false);
        markMostRecentMessagesAsRead(false);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    //================================================
    // Activity lifecycle
    //================================================

    private void markMostRecentMessagesAsRead(boolean shouldNotifyActivity) {
        // Does nothing when the store reports the most recent message as read or the list is
        // empty. Otherwise it asks the store to mark every unread item, but only while the tab is
        // open; with the tab closed no item qualifies. With shouldNotifyActivity set, each mark's
        // callback sends a BROADCAST_MARKED_READ event carrying that message's org unit core.
        if (broadcastStore!=null && !broadcastStore.hasReadMostRecentMessage() && broadcastStore.getItems().size() > 0) {
            for (TitanBroadcastMessage broadcastMessage: broadcastStore.getItems()) {
                boolean shouldMarkMessageAsRead = !broadcastMessage.isRead() && isMessagesTabOpen;

                if (shouldMarkMessageAsRead) {
                    broadcastStore.markBroadcastAsRead(broadcastMessage, shouldNotifyActivity ? result -> {
                        BaseFragmentEvent event = BaseFragmentEvent.BROADCAST_MARKED_READ;
                        event.setRelevantCore(broadcastMessage.getOrgUnit().core);
                        notifyEvent(event);
                    } : null);
                }
            }
        }
    }

    /**
     * Public so it can serve as the method-reference callback for lockdown refreshes.
     */
    public void lockdownStatusUpdated() {
        notifyEvent(BaseFragmentEvent.LOCKDOWNS_UPDATED);
    }

    @Override
    public void fragmentDismissed() {
        super.fragmentDismissed();
        // Closes any open translation popup when the fragment is dismissed.
        if (helper != null) {
            helper.dismissPopupWindow();
        }
    }

    @Override
    public void appEnteredForeground() {
        super.appEnteredForeground();
        // Reloads data silently and rebuilds the menu after the app returns to the foreground.
        refreshStores(false, false);
        reloadOptionsMenu();
    }

    /**
     * Also called from the polling timer, hence the null checks. The second flag is passed on as
     * the scroll-maintenance flag, and lockdown status is refreshed on every call as well.
     */
    public void refreshStores(boolean shouldNotifyActivity, boolean shouldNotifyUser) {
        if (broadcastStore != null) {
            broadcastStore.refresh(broadcastMessages -> broadcastMessagesUpdated(broadcastMessages, shouldNotifyActivity, shouldNotifyUser));
        }
        if(lockdownCoordinator != null) {
            lockdownCoordinator.refreshLockdownStatus(this::lockdownStatusUpdated);
        }
    }

    //================================================
    // Menu controls
    //================================================

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.me_menu, menu);

        MenuItem meButton = menu.findItem(R.id.me);
        // The title is the "me" string and the "button" string joined by a space.
        meButton.setTitle(getString(R.string.me) + " " + getString(R.string.button));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.me) {
            // Open the Me screen
            goToFragment(new MeFragment());
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    //================================================
    // Messages list Adapter Listener
    //================================================

    @Override
    public void loadMoreReached() {
        // No null check on the store here. The update notifies nobody and passes false for keeping
        // scroll, which updateBroadcastListAdapter turns into true for the adapter.
        broadcastStore.loadMore(broadcastMessages -> broadcastMessagesUpdated(broadcastMessages, false, false));
    }

    @Override
    public void selectedComments(TitanBroadcastMessage broadcastMessage) {
        goToFragment(BroadcastCommentsFragment.newInstance(broadcastMessage, false));
    }

    @Override
    public void moreButtonSelected(TitanBroadcastMessage broadcastMessage, View view) {
        if (getContext() == null) {
            return;
        }
        AlertView.AlertViewAction dismissAction = AlertView.AlertViewAction.dismissAction(getContext());

        String detailsText = TitanUtils.getBroadcastDetailsString(getContext(), broadcastMessage);

        // Generated messages, and messages in org units where the user may send only presets, get
        // a details-only alert with no resend choices.
        if (broadcastMessage.generated || (messagesAdapter!=null && messagesAdapter.canOnlySendPresetsInOrgUnit(broadcastMessage, getCurrentUser()))) {
            // I can't resend generated messages
            // I can't resend presets if I can only send presets in that org unit.
            AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, getString(R.string.message_details), detailsText,  dismissAction);
            alertView.show();
            return;
        }

        // Each of the three actions opens the send screen pre-filled in a different way by
        // selectedResendOption.
        AlertView.AlertViewAction resendAction = new AlertView.AlertViewAction(getString(R.string.send_again), () -> selectedResendOption(broadcastMessage, ResendType.SEND_AGAIN));
        AlertView.AlertViewAction updateAction = new AlertView.AlertViewAction(getString(R.string.send_an_update), () -> selectedResendOption(broadcastMessage, ResendType.UPDATE));
        AlertView.AlertViewAction allClearAction = new AlertView.AlertViewAction(getString(R.string.send_all_clear), () -> selectedResendOption(broadcastMessage, ResendType.ALL_CLEAR));
        AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, getString(R.string.message_details), detailsText,  resendAction, updateAction, allClearAction, dismissAction);
        alertView.show();
    }

    private void selectedResendOption(TitanBroadcastMessage broadcastMessage, ResendType resendType) {
        if (broadcastMessage == null) {
            return;
        }

        // A non-null scheduledTime on the original opens the send screen in its scheduled mode.
        sendBroadcastFragment = SendBroadcastFragment.newInstance(broadcastMessage.isEmergency, broadcastMessage.scheduledTime != null);
        goToFragment(sendBroadcastFragment);

        // Posting to the handler will delay executing until after the above goToFragment
        // call has processed.

        Handler handler = new Handler();
        // The setters below act on sendBroadcastFragment after the 50 ms delay, not on a new
        // instance.
        handler.postDelayed(() -> {
            String messageText = "";
            String subjectText = "";

            // Only the first attached file is carried over to the new broadcast; with no files it
            // is null.
            TitanFile file = broadcastMessage.getFiles().size() > 0 ? broadcastMessage.getFiles().get(0) : null;
            String recordingUrl = broadcastMessage.getRecordingUrl();

            switch (resendType) {
                case SEND_AGAIN:
                    subjectText = broadcastMessage.getSubject();
                    messageText = broadcastMessage.getMessage();
                    break;
                case UPDATE:
                    // A subject of "Fire drill" becomes the uppercased update label, then ":" and
                    // "Fire drill"; an empty subject leaves the label alone. The original body is
                    // not copied, and the new body is two line breaks followed by a follow-up
                    // note.
                    subjectText = getString(R.string.update).toUpperCase();
                    if (!StringUtils.isEmpty(broadcastMessage.getSubject())) {
                        subjectText += ":" + broadcastMessage.getSubject();
                    }
                    messageText = "\n\n" + getString(R.string.more_updates_to_follow);
                    break;
                case ALL_CLEAR:
                    subjectText = getString(R.string.all_clear).toUpperCase();
                    if (!StringUtils.isEmpty(broadcastMessage.getSubject())) {
                        subjectText += ":" + broadcastMessage.getSubject();
                    }
                    messageText = "\n\n" + getString(R.string.no_more_updates_to_follow);
                    break;
            }

            sendBroadcastFragment.setSubjectInput(subjectText);
            sendBroadcastFragment.setMessageInput(messageText, file, recordingUrl);
            // All three resend types keep the original's notification methods.
            sendBroadcastFragment.setNotificationMethods(broadcastMessage.getNotificationMethods());
        },50);
    }

    @Override
    public void selectedBroadcastAttachment(TitanBroadcastMessage broadcastMessage){
        // Reads only the first file, so the message must have at least one file; types other than
        // image, video and document do nothing.
        if (broadcastMessage.getFiles().get(0).type == TitanDocumentType.IMAGE) {
            goToFragment(FullImageFragment.newInstance(broadcastMessage.getFiles().get(0).url, getContext().getString(R.string.broadcasts_title)));
        }
        else if (broadcastMessage.getFiles().get(0).type == TitanDocumentType.VIDEO) {
            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            // The same extra key is used by fullscreenSelected for its player activity.
            intent.putExtra("TITAN_FILE_ARGUMENT", broadcastMessage.getFiles().get(0));
            startActivity(intent);
        }
        else if (broadcastMessage.getFiles().get(0).type == TitanDocumentType.DOCUMENT) {
            goToFragment(PDFOpenerFragment.newInstance(broadcastMessage.getFiles().get(0), broadcastMessage.getFiles().get(0).url, broadcastMessage.getFiles().get(0).mediaId, broadcastMessage.getFiles().get(0).name));
        }
    }

    /**
     * The three pre-fill modes offered by the details alert.
     */
    private enum ResendType {
        SEND_AGAIN, UPDATE, ALL_CLEAR
    }

    //================================================
    // Share media
    //================================================

    @Override
    public void shareMediaInBroadcastMessage(String mediaId, TitanFileAttachment attachment, boolean isEmergency) {
        // If a resend already created a send screen, it is reused; isEmergency then reaches it
        // only through setSharedMedia.
        if (sendBroadcastFragment == null) {
            sendBroadcastFragment = SendBroadcastFragment.newInstance(isEmergency, false);
        }
        goToFragment(sendBroadcastFragment);
        sendBroadcastFragment.setSharedMedia(mediaId, attachment, isEmergency);
    }

    //================================================
    // Data store loading
    //================================================

    public void broadcastMessagesUpdated(List<TitanBroadcastMessage> broadcastMessages, final boolean shouldNotifyActivity, final boolean shouldMaintainScrollPosition) {
        // Store and adapter are null after onDestroy, so callbacks that finish late are dropped
        // here.
        if (broadcastStore == null || messagesAdapter == null){
            // The Fragment is no longer attached to the Activity
            return;
        }

        // Rechecked on every update, so polling starts or stops as the latest broadcast's recency
        // changes.
        toggleBroadcastAutoRefresh();
        updateBroadcastListAdapter(shouldMaintainScrollPosition);

        if (getView() != null) {
            // The view may be gone while data still arrives, so the spinner is stopped only when
            // one exists.
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refresh);
            swipeRefreshLayout.setRefreshing(false);
        }

        // Only callers that pass true raise BROADCASTS_UPDATED to the activity.
        if (shouldNotifyActivity) {
            notifyEvent(BaseFragmentEvent.BROADCASTS_UPDATED);
        }
    }

    /**
     * Inverts the flag for the adapter: keeping scroll position passes false, and anything else
     * passes true.
     */
    private void updateBroadcastListAdapter(boolean shouldMaintainScrollPosition) {
        if (messagesAdapter != null) {
            if (shouldMaintainScrollPosition){
                messagesAdapter.updateBroadcastMessages(broadcastStore.getItems(), broadcastStore.hasMoreToLoad(),false);
            } else {
                messagesAdapter.updateBroadcastMessages(broadcastStore.getItems(), broadcastStore.hasMoreToLoad(), true);
            }
        }
    }

    //================================================
    // Swipe to refresh methods
    //================================================

    @Override
    public void onRefresh() {
        // Marking read runs at once on the currently cached items and does not wait for the
        // refresh result.
        broadcastStore.refresh(broadcastMessages -> broadcastMessagesUpdated(broadcastMessages, true, false));
        markMostRecentMessagesAsRead(true);
    }

    //================================================
    // Push notifications
    //================================================

    @Override
    public void receivedPushNotification(TitanPushNotification notification) {
        // For broadcast pushes the store downloads the new message, and a non-null result updates
        // the list with an activity notification.
        if (notification.type == TitanPushNotification.PushNotificationType.BROADCAST && broadcastStore != null){
            broadcastStore.receivedNewBroadcastMessage(notification.json, getCurrentUser(), result -> {
                if (result != null && broadcastStore != null) {
                    // Broadcast message was downloaded
                    broadcastMessagesUpdated(broadcastStore.getItems(), true, false);
                }
            });
        }
        else if (notification.type == TitanPushNotification.PushNotificationType.LOCKDOWN) {
            // Lockdown pushes rebuild the options menu.
            reloadOptionsMenu();
        }

        // Runs for every push type, so a broadcast push causes both the direct insert above and a
        // full refresh.
        refreshStores(true, false);
    }

    //================================================
    // Navigation
    //================================================

    @Override
    public void goToFragment(BaseFragment fragmentToOpen) {
        // Any navigation away also closes an open translation popup.
        super.goToFragment(fragmentToOpen);
        if (helper != null) {
            helper.dismissPopupWindow();
        }
    }

    @Override
    public void meshIconSelected(TitanBroadcastMessage broadcastMessage) {
        if (getContext() == null) {
            return;
        }
        String okText = getString(R.string.ok);
        String title = getString(R.string.mesh_networking);
        String description = getString(R.string.mesh_broadcast_description);
        AlertView.AlertViewAction alertAction = new AlertView.AlertViewAction(okText, null);
        AlertView alertView = new AlertView(getContext(), AlertView.AlertViewType.INFO, title, description, alertAction);
        alertView.show();
    }

    @Override
    public void emergencyButtonSelected(TitanBroadcastMessage broadcastMessage) {
        if (getContext() == null) {
            return;
        }
        String okText = getString(R.string.ok);
        String title = getString(R.string.emergency_broadcast);
        String description = getString(R.string.emergency_broadcasts_description);

        // On devices whose notification channels cannot override Do Not Disturb, an extra warning
        // is added to the description.
        if (!TitanUtils.doesDeviceSupportNotificationChannelOverrideDnD()) {
            description += "\n\n" + getString(R.string.your_device_does_not_support_override);
        }

        AlertView.AlertViewAction alertAction = new AlertView.AlertViewAction(okText, null);
        AlertView alertView = new AlertView(getContext(), AlertView.AlertViewType.INFO, title, description, alertAction);
        alertView.show();
    }

    //================================================
    // Translations
    //================================================

    @Override
    public void translationButtonSelected(TitanBroadcastMessage broadcastMessage, View anchorView) {
        // A second tap while the popup is open is ignored, so only one helper exists at a time.
        if (helper == null) {
            TitanLanguage messageLang = broadcastStore.currentMessageLanguage(broadcastMessage);
            helper = new TranslationHelper(broadcastMessage, this);
            // Dims the screen behind the menu; translationMenuDismissed later calls
            // hideLoadingView.
            dimView();
            helper.showBroadcastTranslationMenu(anchorView, messageLang);
        }
    }

    @Override
    public void translationHelperOptionSelected(final TranslationHelper helper, TitanLanguage titanLanguage, TranslationHelper.TranslationAction action) {
        // Only single-message translation and switching back to the original reload the message;
        // other actions are ignored here.
        if (action.equals(TranslationHelper.TranslationAction.TRANSLATE_SINGLE) || action.equals(TranslationHelper.TranslationAction.ORIGINAL)) {
            // Update the adapter to show loading indicator
            messagesAdapter.updateBroadcastMessage_LoadingTranslation(helper.getBroadcastMessage());

            // Reload the message in the chosen language after a 1 second delay
            new Handler().postDelayed(
                    () -> {
                        // The fragment can be destroyed during the 1000 ms delay or during the
                        // reload, so the store is checked at both points.
                        if (broadcastStore != null) {
                            broadcastStore.reloadBroadcastMessage(helper.getBroadcastMessage(), titanLanguage, broadcastMessage -> {
                                if (broadcastStore != null) {
                                    broadcastMessagesUpdated(broadcastStore.getItems(), false, false);
                                }
                            });
                        }
                    }, 1000
            );
        }
    }

    @Override
    public void translationMenuDismissed() {
        // Clearing the helper lets the next translation tap open a new menu.
        helper = null;
        hideLoadingView();
    }

    /**
     * Opening the tab refreshes with an activity notification and marks messages read; closing it
     * only clears the flag.
     */
    public void setMessagesTabOpen(boolean open) {
        isMessagesTabOpen = open;
        if (isMessagesTabOpen) {
            refreshStores(true, false);
            markMostRecentMessagesAsRead(true);
        }
    }

    @Override
    public void fullscreenSelected(TitanFile titanFile) {
        // Fullscreen playback uses ExoPlayerActivity, while attachment taps use
        // VideoPlayerActivity.
        Intent intent = new Intent(getActivity(), ExoPlayerActivity.class);
        intent.putExtra("TITAN_FILE_ARGUMENT", titanFile);
        startActivity(intent);
    }

    @Override
    public int getTitleStringId() {
        // The toolbar title for this screen is the inbox string.
        return R.string.inbox;
    }

}
