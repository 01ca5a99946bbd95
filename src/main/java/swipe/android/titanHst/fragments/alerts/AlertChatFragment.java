/*
 * Runs one alert's chat screen. onCreate reads the alert from the arguments, starts an
 * AlertMessagesStore loading the first page, and builds the message adapter with an image loader.
 * For an active alert it also starts a Timer that polls the store every three seconds. New
 * messages from polling go to the top of the list, and older pages go to the end. Sends,
 * translations and the map all go through the store or the alert field. onDestroy cancels the
 * timer and nulls the adapter and store, and the callbacks check for null, so results that arrive
 * later are dropped.
 */
package swipe.android.titanHst.fragments.alerts;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.util.Strings;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.VideoActivity;
import swipe.android.titanHst.activities.VideoPlayerActivity;
import swipe.android.titanHst.adapters.TitanMessagesListAdapter;
import swipe.android.titanHst.api.AlertsApi;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.data.AlertMessagesStore;
import swipe.android.titanHst.fragments.ChatFragment;
import swipe.android.titanHst.fragments.ContactMapFragment;
import swipe.android.titanHst.fragments.FullImageFragment;
import swipe.android.titanHst.fragments.PDFOpenerFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.pushnotifications.NotificationReceiverFragment;
import swipe.android.titanHst.model.ChatLocalAttachment;
import swipe.android.titanHst.model.TitanChatMessage;
import swipe.android.titanHst.model.TitanFile;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.model.alerts.TitanAlertMarker;
import swipe.android.titanHst.model.alerts.TitanAlertMessage;
import swipe.android.titanHst.model.alerts.TitanAlertMessageMedia;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.GlideUtil;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.TranslationHelper;
import swipe.android.titanHst.utils.chat.commons.models.IMessage;
import swipe.android.titanHst.utils.chat.messages.MessageHolders;
import swipe.android.titanHst.utils.chat.messages.MessagesListAdapter;
import swipe.android.titanHst.views.chat.ConversationEventViewHolder;
import swipe.android.titanHst.views.chat.CustomIncomingTextMessageViewHolder;

public class AlertChatFragment extends ChatFragment implements MessagesListAdapter.OnLoadMoreListener,
        ContactMapFragment.ContactMapFragmentListener, CustomIncomingTextMessageViewHolder.IconButtonListener, TranslationHelper.TranslationHelperListener,
        NotificationReceiverFragment {
    /**
     * Bundle key that newInstance uses to store the serialized alert; startVideoRoom reuses it as
     * the Intent extra key for VideoActivity.
     */
    protected static final String ALERT_ARGUMENT = "ALERT";
    /**
     * Delay and period of the polling timer in milliseconds: the first poll runs 3 s after
     * onCreate, then one runs every 3 s.
     */
    protected static final int POLLING_PERIOD = 3000;
    private static final String TAG = "AlertChatFragment";
    public TitanAlert alert;
    protected MenuItem moreMenu;
    protected MenuItem audioMenu;
    protected MenuItem videoMenu;
    protected MenuItem addUserMenu;
    /**
     * Created when the fragment is built; onDestroy cancels it and sets it to null, and onCreate
     * makes a new one if it finds null, because a cancelled Timer cannot schedule again.
     */
    private Timer messagesRefreshTimer = new Timer();
    /**
     * Set to null in onDestroy; every store callback checks it first, so results that arrive after
     * teardown are ignored.
     */
    private TitanMessagesListAdapter<TitanAlertMessage> adapter = null;
    private ContactMapFragment contactMapFragment;
    /**
     * Volatile because receiveMessages reads it on the Timer thread while the main thread may
     * replace it (translate all) or null it (onDestroy).
     */
    private volatile AlertMessagesStore alertMessagesStore;
    private TranslationHelper helper;
    /**
     * True while a translation reload is in flight, so translationMenuDismissed leaves the loading
     * view up; cleared when the reload or the new initial load completes.
     */
    private boolean reloadingMessages = false;
    /**
     * The alert is passed as a Serializable argument so onCreate can read it back when the
     * fragment is recreated.
     */
    public static AlertChatFragment newInstance(TitanAlert alert) {
        Bundle args = new Bundle();
        args.putSerializable(ALERT_ARGUMENT, alert);
        AlertChatFragment alertChatFragment = new AlertChatFragment();
        alertChatFragment.setArguments(args);
        return alertChatFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TitanUser user = getCurrentUser();
        String userId = "";
        if (user != null) {
            userId = user.id;
        }
        // With no arguments the alert stays null, and the store is still built with it.
        if (getArguments() != null) {
            alert = (TitanAlert) getArguments().getSerializable(ALERT_ARGUMENT);
        }
        alertMessagesStore = new AlertMessagesStore(user, alert);
        // The first page arrives through loadedInitialMessages, which returns early if the adapter
        // is null.
        alertMessagesStore.refresh((finishedMessages) -> {
            loadedInitialMessages(finishedMessages);
        });

        // Registers the conversation-event holder as content type 13, using one layout for both
        // incoming and outgoing messages; the content checker decides which messages use it.
        MessageHolders holders = getMessageHolders()
                .registerContentType(
                        (byte) 13,
                        ConversationEventViewHolder.class,
                        R.layout.item_conversation_event,
                        R.layout.item_conversation_event,
                        new ConversationEventViewHolder.ConversationEventContentChecker());

        // The lambda is the image loader the adapter calls for each image view; it sets up the
        // spinner, the click handling and the bitmap load for that url.
        adapter = new TitanMessagesListAdapter<>(
                userId,
                holders,
                this,
                (imageView, url, payload) -> {
                    // Expects the image view to sit in a RelativeLayout that holds a progress_bar;
                    // without one the loader returns before setting a click listener or loading
                    // anything.
                    RelativeLayout parent = (RelativeLayout) imageView.getParent();
                    View progressBar = parent.findViewById(R.id.progress_bar);
                    if (progressBar == null) return;
                    progressBar.setVisibility(View.VISIBLE);
                    // Looked up once when the view is bound to choose how to load the image, and
                    // looked up again on click because the store's items may have changed by then.
                    TitanAlertMessage foundMessage = findMessage(url);
                    imageView.setOnClickListener(view -> {
                        TitanAlertMessage message = findMessage(url);
                        if (message != null) {
                            // Videos open the player only when the media url exists; documents
                            // open the PDF viewer, or keep the spinner up and show an error while
                            // the media is still missing; all other types open the full image of
                            // the message's mediaUrl.
                            switch (message.messageType()) {
                                case VIDEO:
                                    if (message.getMedia() != null && message.getMedia().url != null) {
                                        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                                        intent.putExtra("VIDEO_URL_ARGUMENT", message.getMedia().url);
                                        startActivity(intent);
                                    }
                                    break;
                                case DOCUMENT:
                                    TitanAlertMessageMedia media = message.getMedia();
                                    if (media != null) {
                                        progressBar.setVisibility(View.GONE);
                                        goToFragment(PDFOpenerFragment.newInstance(new TitanFile(media, message.id)));
                                    } else {
                                        progressBar.setVisibility(View.VISIBLE);
                                        showError("Unable to open file. Please wait.");
                                    }
                                    break;
                                default:
                                    goToFragment(FullImageFragment.newInstance(message.mediaUrl(), getTitleString()));
                            }
                            return;
                        }
                        // No stored message matches this url, so the url itself is shown full
                        // screen.
                        goToFragment(FullImageFragment.newInstance(url, getTitleString()));
                    });

                    // Used as both the success and the failure callback, so the spinner is hidden
                    // whichever way the load ends.
                    Runnable callback = () -> {
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                    };

                    // Documents, and urls with no matching message, skip the bitmap load and hide
                    // the spinner at once; everything else loads center-cropped at 0.8 size.
                    if (foundMessage != null && foundMessage.messageType() != TitanChatMessage.MessageType.DOCUMENT) {
                        RequestOptions options = new RequestOptions().centerCrop().sizeMultiplier(0.8f);
                        GlideUtil.WithAsBitmap(this, imageView, url, options, callback, callback);
                    } else {
                        callback.run();
                    }
                });
        adapter.setLoadMoreListener(this);
        // Only active alerts are polled; alert history loads once.
        if (alert != null && alert.isActive()) {
            if (messagesRefreshTimer == null) {
                messagesRefreshTimer = new Timer();
            }
            // The task runs on the Timer's own thread, not the main thread, so receiveMessages
            // posts its UI work to the main looper.
            messagesRefreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    AlertChatFragment.this.receiveMessages();
                }
            }, POLLING_PERIOD, POLLING_PERIOD);
        }
        // Stays up until loadedInitialMessages hides it.
        showLoadingView();
        reloadOptionsMenu();
        reloadTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retVal = super.onCreateView(inflater, container, savedInstanceState);
        // If the base class returns no view, the banner and adapter setup are skipped.
        if (retVal == null) return null;
        alertChatBanner.setAlert(alert);
        alertChatBanner.setVisibility(View.VISIBLE);
        setMessagesListAdapter(adapter);
        // Handles a store that finished empty before the view existed: loadedInitialMessages only
        // shows the no-messages text when getView is non-null, so the check is repeated here.
        if (!alert.isActive() && alertMessagesStore.hasLoadedItems() && alertMessagesStore.getItems().isEmpty()) {
            TextView textView = retVal.findViewById(R.id.no_messages);
            textView.setCompoundDrawablePadding(10);
            textView.setVisibility(View.VISIBLE);
        }
        return retVal;
    }

    @Override
    public void onDestroyView() {
        // Swaps in an empty adapter before the base view teardown; the real adapter stays in the
        // field and onCreateView attaches it again.
        setMessagesListAdapter(new MessagesListAdapter<>(getCurrentUser().id, null));
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Clearing these fields makes pending store and upload callbacks return early, and
        // cancelling the timer stops polling.
        adapter = null;
        if (messagesRefreshTimer != null) {
            messagesRefreshTimer.cancel();
        }
        messagesRefreshTimer = null;
        alertMessagesStore = null;
        contactMapFragment = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes an open translation popup when the fragment leaves the foreground.
        if (helper != null) {
            helper.dismissPopupWindow();
        }
    }

    /**
     * Linear search for the first message whose imageUrl or media url equals url. Messages with
     * neither are skipped, and null means no match. For example, a message with imageUrl "b" and
     * media url "a" matches url "a".
     */
    private TitanAlertMessage findMessage(String url) {
        for (TitanAlertMessage titanAlertMessage : alertMessagesStore.getItems()) {
            if (
                    (Strings.isEmptyOrWhitespace(titanAlertMessage.getImageUrl()) && titanAlertMessage.getMedia() == null)
                            || (
                            !TextUtils.equals(titanAlertMessage.getImageUrl(), url)
                                    && (titanAlertMessage.getMedia() == null || !TextUtils.equals(titanAlertMessage.getMedia().url, url))
                    )
            ) {
                continue;
            }
            return titanAlertMessage;
        }
        return null;
    }

    /**
     * Replaces the alert and redraws the map, which does nothing if no map has been opened.
     */
    protected void updateAlert(TitanAlert alert) {
        this.alert = alert;
        updateAlertMap();
    }

    /**
     * Runs on the Timer thread. It works on a local copy of the store field, returns if the store
     * is gone or a refresh is still running so polls never overlap, and sends the menu update to
     * the main thread.
     */
    private void receiveMessages() {
        AlertMessagesStore store = alertMessagesStore;
        if (store == null || store.isRefreshing()) return;
        store.refresh(receivedMessages -> {
            receivedNewMessages(receivedMessages);
        });
        new Handler(Looper.getMainLooper()).post(this::updateMenuAnimations);
    }

    /**
     * Takes the first page, or the fresh page after translate all. A non-empty result is appended;
     * an empty one shows the no-messages text only for an inactive alert with a view. Then it
     * hides the loader and clears the reload flag.
     */
    private void loadedInitialMessages(List<TitanAlertMessage> result) {
        if (adapter == null) return;
        if (!result.isEmpty()) {
            adapter.addToEnd(result, false);
        } else if (!alert.isActive() && getView() != null) {
            TextView textView = getView().findViewById(R.id.no_messages);
            textView.setCompoundDrawablePadding(10);
            textView.setVisibility(View.VISIBLE);
        }
        hideLoadingView();
        updateMenuAnimations();
        reloadingMessages = false;
    }

    /**
     * Updates the audio and video menu items first, then animates the more-menu icon while either
     * call is ongoing; it returns early without an alert or activity.
     */
    protected void updateMenuAnimations() {
        if (alert == null || getActivity() == null) return;
        setOngoingAudioCall(alert.hasConference());
        setOngoingVideoCall(alert.isOngoingVideo());

        if(moreMenu == null) return;
        boolean hasOngoingCall = alert.hasConference() || alert.isOngoingVideo();
        // Unlike the audio and video icons, this cast has no instanceof check, so the more-menu
        // icon must be an AnimationDrawable.
        AnimationDrawable animationDrawable = (AnimationDrawable) moreMenu.getIcon();
        if (hasOngoingCall) {
            animationDrawable.setEnterFadeDuration(200);
            animationDrawable.setExitFadeDuration(200);
            animationDrawable.start();
        } else {
            animationDrawable.stop();
            // Stopping and selecting frame 0 puts the icon back to its resting frame instead of
            // leaving it on whatever frame was showing.
            animationDrawable.selectDrawable(0);
        }
    }

    /**
     * Sets the title to the "ongoing" string in titanRed or the normal string in colorText, with
     * the colour span covering the whole title, then starts or resets the icon animation if the
     * icon is animated.
     */
    private void setOngoingAudioCall(boolean hasOngoingCall) {
        if (audioMenu == null || getContext() == null) return;
        SpannableString s;
        if (hasOngoingCall) {
            s = new SpannableString(getResources().getString(R.string.voice_call_ongoing));
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titanRed)), 0, s.length(), 0);
        } else {
            s = new SpannableString(getResources().getString(R.string.voice_call));
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorText)), 0, s.length(), 0);
        }
        audioMenu.setTitle(s);
        Drawable drawable = audioMenu.getIcon();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            if (hasOngoingCall) {
                animationDrawable.setEnterFadeDuration(200);
                animationDrawable.setExitFadeDuration(200);
                animationDrawable.start();
            } else {
                animationDrawable.stop();
                animationDrawable.selectDrawable(0);
            }
        }
    }

    /**
     * Same steps as setOngoingAudioCall, using the video menu item and the video strings.
     */
    private void setOngoingVideoCall(boolean hasOngoingCall) {
        if (videoMenu == null || getContext() == null) return;
        SpannableString s;
        if (hasOngoingCall) {
            s = new SpannableString(getResources().getString(R.string.video_ongoing));
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titanRed)), 0, s.length(), 0);
        } else {
            s = new SpannableString(getResources().getString(R.string.video_stream));
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorText)), 0, s.length(), 0);
        }
        videoMenu.setTitle(s);
        Drawable drawable = videoMenu.getIcon();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            if (hasOngoingCall) {
                animationDrawable.setEnterFadeDuration(200);
                animationDrawable.setExitFadeDuration(200);
                animationDrawable.start();
            } else {
                animationDrawable.stop();
                animationDrawable.selectDrawable(0);
            }
        }
    }

    /**
     * Adds each polled message to the top; only the last element passes true, so a batch scrolls
     * once. The match is by reference, and an empty list never reaches get().
     */
    private void receivedNewMessages(List<TitanAlertMessage> notificationMessages) {
        if (adapter == null) return;
        for (TitanAlertMessage message : notificationMessages) {
            if (message == notificationMessages.get(notificationMessages.size() - 1)) {
                adapter.addToStart(message, true);
            } else {
                adapter.addToStart(message, false);
            }
        }
    }

    /**
     * Appends an older page; an empty page or a destroyed adapter is ignored.
     */
    private void finishedLoadingMore(List<TitanAlertMessage> response) {
        if (!response.isEmpty() && adapter != null) {
            adapter.addToEnd(response, false);
        }
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        if (alertMessagesStore.hasMoreToLoad()) {
            alertMessagesStore.loadMore((received) -> {
                finishedLoadingMore(received);
            });
        }
    }

    @Override
    public boolean onSubmit(CharSequence input) {
        String text = input.toString();
        ChatLocalAttachment attachment = super.getLocalAttachment();
        if (attachment != null) {
            showLoadingView();
            sendAttachmentMessage(text, attachment);
            return false;
        } else if (!Strings.isEmptyOrWhitespace(text)) {
            sendTextMessage(text);
        }
        return true;
    }

    /**
     * The store returns the message right away and it is added to the top before the send
     * finishes; on failure the callback deletes it and shows a toast. The loader is hidden either
     * way, which ends the attachment flow that calls this.
     */
    private void sendTextMessage(String text) {
        TitanAlertMessage message = alertMessagesStore.sendAlertMessage(text, (succeeded, sentMessage) -> {
                    if (adapter == null) return;
                    if (!succeeded) {
                        if (sentMessage != null) {
                            adapter.delete(sentMessage);
                        }
                        Toast.makeText(getContext(), "Unable to send message!", Toast.LENGTH_SHORT).show();
                    }
                    hideLoadingView();
                }
        );
        adapter.addToStart(message, true);
    }

    /**
     * The order is: upload the file, post the attachment message through the store, add it to the
     * list, then send any text, so the text appears after the attachment. hideLoadingView is given
     * to uploadAttachment as its second callback.
     */
    private void sendAttachmentMessage(String text, ChatLocalAttachment attachment) {
        uploadAttachment(attachment, (success, url, type) -> {
                    if (!success || alertMessagesStore == null) {
                        hideLoadingView();
                        showError(R.string.could_not_upload_attachment);
                        return;
                    }
                    // Uses the local attachment's type, not the type reported by the upload
                    // callback.
                    alertMessagesStore.sendNewAlertAttachment(url, attachment.type, (attachmentSent, sentMessage) -> {
                                if (adapter == null) return;
                                if (!attachmentSent) {
                                    if (sentMessage != null) {
                                        adapter.delete(sentMessage);
                                    }
                                    hideLoadingView();
                                    Toast.makeText(getContext(), "Could not upload attachment!", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (sentMessage != null) {
                                        adapter.addToStart(sentMessage, true);
                                    }
                                    if (!Strings.isEmptyOrWhitespace(text)) {
                                        sendTextMessage(text);
                                        // Clears the input here because onSubmit returned false
                                        // for attachment sends.
                                        inputView.getInputEditText().setText("");
                                    } else {
                                        hideLoadingView();
                                    }
                                }
                            }
                    );
                    // Runs right after the store send starts, before its result is known.
                    removeAttachment();
                }, this::hideLoadingView
        );
    }

    @Override
    public void onAddAttachments() {
        showAttachmentDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.video && getContext() != null) {
            startVideoRoom();
            return true;
        }
        if (item.getItemId() == R.id.audio && getContext() != null) {
            startAlertConference();
            return true;
        }
        if (item.getItemId() == R.id.location && getContext() != null) {
            goToAlertMap();
            return true;
        }
        if (item.getItemId() == R.id.add_or_remove_users && getContext() != null) {
            goToAlertInvitationsDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void goToAlertInvitationsDialog() {
        Log.d(TAG, "goToAlertInvitationsDialog");
        AlertInviteesListFragment alertInviteesListFragment = AlertInviteesListFragment.newInstance(getCurrentUser(), alert, success -> {
            if (success) showSuccess("Users have been updated!");
        });
        alertInviteesListFragment.show(getFragmentManager(), AlertInviteesListFragment.TAG);
    }

    @Override
    public int getTitleStringId() {
        if (alert != null && alert.isActive()) {
            return R.string.live_sos_chat;
        }
        return R.string.sos_chat_history;
    }

    /**
     * Checks in order: a call already active on the device shows an error; no alert shows an
     * error; an app call in progress prompts the user and retries this method if they switch;
     * otherwise it opens VideoActivity with the user and the alert.
     */
    public void startVideoRoom() {
        if (getContext() != null && TitanUtils.isCallActive(getContext())) {
            showError(R.string.error_user_on_call_alert_video_stream_message);
            return;
        }
        if (alert == null) {
            showError(getString(R.string.video_connection_error));
            return;
        }
        if (isInActiveCall()) {
            promptUserToSwitchCalls(this::startVideoRoom);
            return;
        }
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra("USER", getCurrentUser());
        intent.putExtra(ALERT_ARGUMENT, alert);
        startActivity(intent);
    }

    /**
     * Has no body, so selecting the audio item does nothing here.
     */
    public void startAlertConference() {

    }

    public void goToAlertMap() {
        // Only an active alert whose org unit is among the user's marker-adding org units gets a
        // map with an add-marker callback; everyone else gets a read-only map. The fragment is
        // kept so updateAlertMap can redraw it.
        if(alert.isActive() && getCurrentUser().orgUnitsWithAddAlertMarkersPermissions().contains(alert.getOrgUnit()))
        {
            contactMapFragment = ContactMapFragment.newInstance(
                    this,
                    alert,
                    getString(R.string.alert_map_title),
                    (addLatLng, markerText) -> {
                        Log.d(TAG, "Add marker: " + addLatLng);
                        showLoadingView();
                        addCustomAlertMarker(addLatLng, markerText);
                    }
            );
        }
        else {
            contactMapFragment = ContactMapFragment.newInstance(
                    this,
                    alert,
                    getContext().getResources().getString(
                            R.string.alert_map_title)
            );
        }
        goToFragment(contactMapFragment);
    }

    /**
     * Posts the marker to the core API of the alert's org unit. The loader is hidden whatever the
     * result; on success the alert is rebuilt from the returned JSON with the same org unit and
     * the map is redrawn.
     */
    private void addCustomAlertMarker(TitanLocation location, String markerText)
    {
        AlertsApi alertsApi = ApiCache.coreApi(alert.getOrgUnit().core, AlertsApi.class);
        alertsApi.addAlertMarker(alert.getId(), markerText, location, (success, alertJson) ->
        {
            Log.d(TAG, "added marker: " + success);
            hideLoadingView();
            if(success) {
                showSuccess(R.string.marker_add_success);
                updateAlert(new TitanAlert(alertJson, alert.getOrgUnit()));
            }
        });
    }

    public void updateAlertMap() {
        // Does nothing until a map fragment exists.
        if (contactMapFragment == null) return;
        if(alert.getBeacons() != null){
            Log.d(TAG, "updateAlertMap: beacon cnt: " +alert.getBeacons().size());
        }
        contactMapFragment.setLocationValidOverlay(alert.isValidLocation());
                // The sender's marker is drawn only when the location is valid; its timestamp is
                // in seconds and becomes milliseconds here, so 1700 becomes 1,700,000.
                if(alert.isValidLocation())
        {   Log.d(TAG, "updateAlertMap: " +alert.getLastLocationTimestamp());
            contactMapFragment.addMarker(
                    alert.getSenderId(),
                    alert.getLastLocation(),
                    new ContactMapFragment.ContactInfo(
                            alert.senderEmail,
                            alert.getSenderName(),
                            alert.senderPhone,
                            alert.getLastLocation(),
                            alert.getLastLocationTimestamp() * 1000L /*Seconds to Milliseconds*/,
                            alert.getBeacons()
                    ),
                    ContactMapFragment.MarkerType.DANGER, true);
        }

        // Adds one ALERT_MARKER for each custom marker, using the marker's id as its key and its
        // user's name and phone for the info.
        if(alert.getMarkers() != null)
        {
            for(TitanAlertMarker alertMarker : alert.getMarkers())
            {
                String name = alertMarker.getUser().getName();
                contactMapFragment.addMarker(
                        alertMarker.getId(),
                        alertMarker.getLocation(),
                        new ContactMapFragment.CustomMarkerInfo(
                                alertMarker.getId(),
                                name,
                                alertMarker.getMessage(),
                                alertMarker.getUser().getPhone(),
                                alertMarker.getLocation()
                        ), ContactMapFragment.MarkerType.ALERT_MARKER, false);
            }
        }
    }

    @Override
    public void onContactMapReady() {
        // The map calls this once it is ready so the markers can be drawn.
        if (contactMapFragment == null) return;
        updateAlertMap();
    }

    @Override
    public void goToFragment(BaseFragment fragment) {
        super.goToFragment(fragment);
        // Closes the translation popup whenever the fragment navigates away.
        if (helper != null) helper.dismissPopupWindow();
    }

    @Override
    public void translationButtonSelected(IMessage message, View v) {
        // Each tap makes a new helper and replaces the old one; the menu shows the language this
        // message is displayed in and the session language.
        helper = new TranslationHelper(message, this);
        TitanAlertMessage alertMessage = (TitanAlertMessage)message;
        TitanLanguage displayed = alertMessagesStore.currentLanguage(alertMessage);
        TitanLanguage sessions = alertMessagesStore.getSessionLanguage();
        dimView();
        helper.showChatTranslationMenu(v, displayed, sessions);
    }

    @Override
    public void translationHelperOptionSelected(TranslationHelper translationHelper, TitanLanguage lang, TranslationHelper.TranslationAction action) {
        // For a single message or the original, it marks that message as loading, refreshes its
        // row and reloads only that message in lang. Translate all clears the list, replaces the
        // store with a new one in lang and refreshes it; loadedInitialMessages then refills the
        // list and clears the flag.
        if (action.equals(TranslationHelper.TranslationAction.TRANSLATE_SINGLE) || action.equals(TranslationHelper.TranslationAction.ORIGINAL)) {
            TitanAlertMessage message = (TitanAlertMessage) translationHelper.getMessage();
            message.setIsLoadingTranslation(true);
            adapter.update(message);
            reloadingMessages = true;
            alertMessagesStore.reloadMessage((TitanAlertMessage) translationHelper.getMessage(), lang, (translatedMessage) -> {
                if (adapter == null) return;
                adapter.update(translatedMessage);
                hideLoadingView();
                reloadingMessages = false;
            });
        } else if (action.equals(TranslationHelper.TranslationAction.TRANSLATE_ALL)) {
            showLoadingView();
            adapter.clear();
            adapter.notifyDataSetChanged();
            // Because this replaces the field, the polling timer uses the new store on its next
            // tick.
            alertMessagesStore = new AlertMessagesStore(getCurrentUser(), alert);
            alertMessagesStore.setSessionLanguage(lang);
            alertMessagesStore.refresh((finishedMessages) -> {
                loadedInitialMessages(finishedMessages);
            });
            reloadingMessages = true;
        }
    }

    @Override
    public void translationMenuDismissed() {
        // Leaves the loading view up if a translation reload is still pending.
        helper = null;
        if (!reloadingMessages) hideLoadingView();
    }

    @Override
    public void receivedPushNotification(TitanPushNotification notification) {
    }

    @Override
    public void meshButtonSelected(IMessage message, View view) {

    }
}
