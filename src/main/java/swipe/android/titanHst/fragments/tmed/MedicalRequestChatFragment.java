/*
 * Shows the chat thread of one medical request. A MedicalRequestMessagesStore fetches messages and
 * feeds them to a TitanMessagesListAdapter. While the request is active, a Timer polls the store
 * every three seconds. Outgoing text and attachments are sent through the store and shown in the
 * list at once, then removed if the send fails. A translation popup either reloads one message in
 * a chosen language or rebuilds the store with a new session language. onCreate must run before
 * onCreateView, because it builds the store and adapter that the view attaches, and onDestroy
 * nulls them so that late callbacks return early.
 */
package swipe.android.titanHst.fragments.tmed;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import swipe.android.titanHst.activities.ExoPlayerActivity;
import swipe.android.titanHst.activities.VideoPlayerActivity;
import swipe.android.titanHst.adapters.TitanMessagesListAdapter;
import swipe.android.titanHst.data.MedicalRequestMessagesStore;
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
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.tmed.TitanMedicalRequest;
import swipe.android.titanHst.model.tmed.TitanMedicalRequestMessage;
import swipe.android.titanHst.model.tmed.TitanMedicalRequestMessageMedia;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.GlideUtil;
import swipe.android.titanHst.utils.TranslationHelper;
import swipe.android.titanHst.utils.chat.commons.models.IMessage;
import swipe.android.titanHst.utils.chat.messages.MessageHolders;
import swipe.android.titanHst.utils.chat.messages.MessagesListAdapter;
import swipe.android.titanHst.views.chat.ConversationEventViewHolder;
import swipe.android.titanHst.views.chat.CustomIncomingTextMessageViewHolder;

public class MedicalRequestChatFragment extends ChatFragment implements MessagesListAdapter.OnLoadMoreListener,
        ContactMapFragment.ContactMapFragmentListener, CustomIncomingTextMessageViewHolder.IconButtonListener,
        TranslationHelper.TranslationHelperListener, NotificationReceiverFragment {

    /**
     * The fragment log tag
     */
    private static final String TAG = "MedicalRequestChatFragment";
    /**
     * Milliseconds; used as both the first delay and the repeat period of the polling timer.
     */
    protected static final int POLLING_PERIOD = 3*1000;

    /**
     * Set by newInstance and replaced by updateMedicalRequest; most callbacks read it without
     * their own null check.
     */
    public TitanMedicalRequest medicalRequest;
    /**
     * The open translation popup, created on each translation tap and cleared when the menu is
     * dismissed; it is dismissed on pause and on navigation.
     */
    private TranslationHelper helper;
    /**
     * Null until goToAlertMap opens the map; kept so updateAlertMap can push new markers into it.
     */
    private ContactMapFragment contactMapFragment;
    private MedicalRequestEndListener endListener;
    /**
     * When set, its icon must be an AnimationDrawable, because setOngoingVideoCall casts it.
     */
    protected MenuItem videoMenu;

    /**
     * Cancelled and nulled in onDestroy; onCreate builds a new one if it is null.
     */
    private Timer messagesRefreshTimer = new Timer();
    /**
     * Null before onCreate and after onDestroy; the store callbacks check it so replies that
     * arrive late are dropped.
     */
    private TitanMessagesListAdapter<TitanMedicalRequestMessage> adapter = null;
    /**
     * Replaced entirely on TRANSLATE_ALL and nulled in onDestroy, so readers on other threads copy
     * it first.
     */
    private MedicalRequestMessagesStore medicalRequestMessagesStore;

    /**
     * True while a translation reload is pending, so translationMenuDismissed leaves the loading
     * view up until the reload finishes.
     */
    private boolean reloadingMessages = false;

    public static MedicalRequestChatFragment newInstance(TitanMedicalRequest medicalRequest, MedicalRequestEndListener endListener) {
        MedicalRequestChatFragment fragment = new MedicalRequestChatFragment();
        fragment.medicalRequest = medicalRequest;
        fragment.endListener = endListener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TitanUser titanUser = getUser();
        // Falls back to an empty id when getUser returns null.
        String currentUserId = (titanUser != null) ? titanUser.id : "";

        this.medicalRequestMessagesStore = new MedicalRequestMessagesStore(titanUser, medicalRequest);
        // The first page arrives in loadedInitialMessages, which returns at once if the adapter
        // does not exist yet.
        medicalRequestMessagesStore.refresh(this::loadedInitialMessages);

        // Registers ConversationEventViewHolder for one custom content type, with the same layout
        // for both directions; the checker decides which messages use it.
        MessageHolders holder = this.getMessageHolders().registerContentType(
                (byte) 13,
                ConversationEventViewHolder.class,
                R.layout.item_conversation_event,
                R.layout.item_conversation_event,
                new ConversationEventViewHolder.ConversationEventContentChecker());

        // Image loader for message rows: it finds the row's progress bar, wires a click handler
        // and loads the picture with Glide, except for documents.
        adapter = new TitanMessagesListAdapter<>(currentUserId, holder, this, (view, url, payload) -> {
            RelativeLayout realBase = (RelativeLayout) view.getParent();
            View bar = realBase.findViewById(R.id.progress_bar);
            // Without a progress bar the row gets neither a click listener nor an image load.
            if (bar == null) { return; }

            bar.setVisibility(View.VISIBLE);

            // Document rows have no image to wait for, so their bar is hidden straight away.
            TitanMedicalRequestMessage message = findMessage(url);
            if (message != null && message.messageType() == TitanChatMessage.MessageType.DOCUMENT) {
                bar.setVisibility(View.GONE);
            }

            view.setOnClickListener(view1 -> {
                // The message is looked up again at click time, so the click uses the store's
                // items as they are then.
                TitanMedicalRequestMessage clickedMessage = findMessage(url);

                if (clickedMessage != null) {
                    switch (clickedMessage.messageType()) {
                        case VIDEO:
                            // Videos open only when media and its url exist; otherwise the click
                            // does nothing.
                            if (clickedMessage.getMedia() != null && clickedMessage.getMedia().url != null) {
                                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                                intent.putExtra("VIDEO_URL_ARGUMENT", clickedMessage.getMedia().url);
                                startActivity(intent);
                            }
                            break;
                        case DOCUMENT:
                            TitanMedicalRequestMessageMedia media = clickedMessage.getMedia();

                            if (media != null) {
                                bar.setVisibility(View.GONE);
                                goToFragment(PDFOpenerFragment.newInstance(new TitanFile(media, clickedMessage.id)));
                            } else {
                                bar.setVisibility(View.VISIBLE);
                                showError("Unable to open file. Please wait.");
                            }
                            break;
                        default:
                            // Any other type opens the full-size media url rather than the
                            // thumbnail url the row was given.
                            goToFragment(FullImageFragment.newInstance(clickedMessage.mediaUrl(), getTitleString()));
                            break;
                    }
                } else {
                    // A url that matches no stored message is opened as given.
                    goToFragment(FullImageFragment.newInstance(url, getTitleString()));
                }
            });

            if (message == null || message.messageType() != TitanChatMessage.MessageType.DOCUMENT) {
                RequestOptions options =
                        new RequestOptions()
                                .centerCrop()
                                .sizeMultiplier(0.80f);

                // hide the progress bar whether the image loaded or failed
                Runnable hideBar = () -> {
                    if (bar != null) {
                        bar.setVisibility(View.GONE);
                    }
                };
                // The same runnable serves as both the success and the failure callback.
                GlideUtil.WithAsBitmap(this, view, url, options, hideBar, hideBar);
            }
        });
        adapter.setLoadMoreListener(this);

        // Polling runs only for an active request; TimerTask.run executes on the Timer's own
        // thread, not the main thread.
        if (medicalRequest != null && medicalRequest.isActive()){
            if (messagesRefreshTimer == null) {
                messagesRefreshTimer = new Timer();
            }
            messagesRefreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    MedicalRequestChatFragment.this.receiveMessages();
                }
            }, POLLING_PERIOD, POLLING_PERIOD);
        }

        // Stays visible until loadedInitialMessages hides it.
        showLoadingView();
        reloadOptionsMenu();
        reloadTitle();
    }

    /**
     * Returns the first stored message whose image url or media url equals url, or null. For
     * example, with url "a", a message with a null image url and media.url "a" passes the skip
     * test and is returned.
     */
    private TitanMedicalRequestMessage findMessage(String url) {
        for (TitanMedicalRequestMessage message : medicalRequestMessagesStore.getItems()) {
            if ((Strings.isEmptyOrWhitespace(message.getImageUrl()) && message.getMedia() == null)|| (message.getImageUrl() == null || !message.getImageUrl().equals(url)) && (message.getMedia() == null || !message.getMedia().url.equals(url))) {
                continue;
            }
            return message;
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(layoutInflater, container, savedInstanceState);

        // No layout from the parent means nothing to attach the adapter to.
        if (v == null) { return null; }

        // The adapter outlives the view, so messages already loaded reappear when the view is
        // rebuilt.
        setMessagesListAdapter(adapter);

        // Covers a first load that finished before the view existed; loadedInitialMessages covers
        // the other order.
        if (!medicalRequest.isActive() && medicalRequestMessagesStore.hasLoadedItems() && medicalRequestMessagesStore.getItems().isEmpty()) {
            TextView noMessages = v.findViewById(R.id.no_messages);
            noMessages.setCompoundDrawablePadding(10);
            noMessages.setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // clear the adapter
        TitanUser titanUser = getUser();
        // Swaps in a fresh adapter with no image loader, so the list drops the fragment's adapter,
        // which is kept for the next onCreateView.
        setMessagesListAdapter(new MessagesListAdapter<>((titanUser != null) ? titanUser.id : "", null));

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Any store callback still in flight now sees a null adapter and returns.
        adapter = null;

        if (messagesRefreshTimer != null) {
            // Cancelling ends the timer thread, so no further polls are scheduled.
            messagesRefreshTimer.cancel();
        }
        messagesRefreshTimer = null;

        this.medicalRequestMessagesStore = null;

        contactMapFragment = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (helper != null) {
            helper.dismissPopupWindow();
        }
    }

    private String findFullUrl(String url) {
        for (TitanMedicalRequestMessage message : medicalRequestMessagesStore.getItems()) {
            if (!Strings.isEmptyOrWhitespace(message.getImageUrl()) && message.getImageUrl().equals(url)) {
                return message.mediaUrl();
            }
        }

        return url;
    }

    /**
     * Also refreshes the map, if it is open, with the new request's location.
     */
    protected void updateMedicalRequest(TitanMedicalRequest medicalRequest) {
        this.medicalRequest = medicalRequest;

        updateAlertMap();
    }

    /**
     * Runs on the timer thread each period. The store is copied to a local because onDestroy may
     * null the field at any moment, and a refresh already in flight is not doubled.
     */
    private void receiveMessages() {
        MedicalRequestMessagesStore store = medicalRequestMessagesStore;
        if (store == null || store.isRefreshing()) {
            return;
        }

        store.refresh(this::receivedNewMessages);
        // The menu icon is a UI object, so the video indicator is updated on the main looper.
        new Handler(Looper.getMainLooper()).post(() ->
            setOngoingVideoCall(medicalRequest.isOngoingVideo())
        );
    }

    /**
     * Callback for grabbing the first set of messages.
     *
     * @param messages messages grabbed
     */
    private void loadedInitialMessages(List<TitanMedicalRequestMessage> messages) {
        if (adapter == null) { return; }

        // Appended in the order the store returns them.
        if (!messages.isEmpty()) {
            adapter.addToEnd(messages, false);
        } else if (!medicalRequest.isActive() && getView() != null) {
            TextView noMessages = getView().findViewById(R.id.no_messages);
            noMessages.setCompoundDrawablePadding(10);
            noMessages.setVisibility(View.VISIBLE);
        }

        hideLoadingView();
        // Also reached after TRANSLATE_ALL, so this ends that reload.
        reloadingMessages = false;
        setOngoingVideoCall(medicalRequest.isOngoingVideo());
    }

    protected void setOngoingVideoCall(boolean ongoingVideo) {
        if (videoMenu == null) {return;}
        // When the call is ongoing the icon animates with 200 ms fades; when it is not, it stops
        // and returns to frame 0.
        AnimationDrawable drawable = (AnimationDrawable) videoMenu.getIcon();

        if (ongoingVideo) {
            drawable.setEnterFadeDuration(200);
            drawable.setExitFadeDuration(200);
            drawable.start();
        } else {
            drawable.stop();
            drawable.selectDrawable(0);
        }
    }

    /**
     * Callback for grabbing new messages that have come in.
     *
     * @param messages messages grabbed
     */
    private void receivedNewMessages(List<TitanMedicalRequestMessage> messages) {
        // Each new message goes to the start, and only the last gets true. For example, with three
        // messages the calls pass false, false, true; an empty list adds nothing. The last one is
        // found by identity.
        if (adapter == null) { return; }

        for (TitanMedicalRequestMessage message : messages) {
            if (message == messages.get(messages.size() - 1)) {
                adapter.addToStart(message, true);
            } else {
                adapter.addToStart(message, false);
            }
        }
    }

    /**
     * Callback for loading messages when the user scrolls to the top
     *
     * @param messages messages grabbed
     */
    private void finishedLoadingMore(List<TitanMedicalRequestMessage> messages) {
        // Older messages from paging are appended to the end.
        if (!messages.isEmpty() && adapter != null) {
            adapter.addToEnd(messages, false);
        }
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        // page and totalItemsCount are ignored; the store alone decides whether more remain.
        if (medicalRequestMessagesStore.hasMoreToLoad()) {
            medicalRequestMessagesStore.loadMore(this::finishedLoadingMore);
        }
    }

    @Override
    public boolean onSubmit(CharSequence cs) {
        // With an attachment pending it returns false and sends text later in the attachment path,
        // which clears the input itself. Otherwise blank text sends nothing but still returns
        // true.
        String text = cs.toString();
        ChatLocalAttachment attachment = getLocalAttachment();

        if (attachment != null) {
            showLoadingView();
            sendAttachmentMessage(text, attachment);

            return false;
        }

        if (!Strings.isEmptyOrWhitespace(text)) {
            sendTextMessage(text);
        }

        return true;
    }

    /**
     * The store returns a message at once, which is shown right away; the callback later removes
     * it and shows a toast if the send failed.
     */
    private void sendTextMessage(String text) {
        TitanMedicalRequestMessage message = medicalRequestMessagesStore.sendMedicalRequestMessage(text, (success, cancelledMessage) -> {
            if (adapter == null) { return; }

            if (!success) {
                if (cancelledMessage != null) {
                    adapter.delete(cancelledMessage);
                }

                Toast.makeText(getContext(), "Unable to send message!", Toast.LENGTH_SHORT).show();
            }

            // Hidden on success or failure, which also ends the loading state of an
            // attachment-plus-text send.
            hideLoadingView();
        });
        adapter.addToStart(message, true);
    }

    /**
     * Uploads the file first, then sends a message with the returned link, then sends any text.
     * The loading view is hidden at whichever step ends the chain.
     */
    private void sendAttachmentMessage(final String text, final ChatLocalAttachment attachment) {
        uploadAttachment(attachment, (success, link, documentType) -> {
            if (!success) {
                hideLoadingView();

                Toast.makeText(getContext(), "Could not upload attachment!", Toast.LENGTH_SHORT).show();
                return;
            }

            medicalRequestMessagesStore.sendMedicalRequestAttachmentMessage(link, attachment.type, (messageSuccess, cancelledMessage) -> {
                if (adapter == null) { return; }

                if (!messageSuccess) {
                    if (cancelledMessage != null) {
                        adapter.delete(cancelledMessage);
                    }
                    hideLoadingView();
                    Toast.makeText(getContext(), "Could not upload attachment!", Toast.LENGTH_SHORT).show();
                } else {
                    // On success the callback's message, despite its name, is the attachment
                    // message to show.
                    if (cancelledMessage != null) {
                        adapter.addToStart(cancelledMessage, true);
                    }

                    if (!Strings.isEmptyOrWhitespace(text) ) {
                        // Sending the text lets its own callback hide the loading view.
                        sendTextMessage(text);
                        inputView.getInputEditText().setText("");
                    } else {
                        hideLoadingView();
                    }
                }
            });

            // Runs as soon as the attachment message is requested, whatever its result.
            removeAttachment();
        }, this::hideLoadingView);
    }

    @Override
    public void onAddAttachments() {
        showAttachmentDialog();
    }

    // options menu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The video item navigates back rather than starting a call.
        if (item.getItemId() == R.id.video && getContext() != null) {
            goBack();
            return true;
        }

        if (item.getItemId() == R.id.location && getContext() != null) {
            goToAlertMap();
            return true;
        }

        if (item.getItemId() == R.id.recording && getContext() != null) {
            // With exactly one file it plays that file directly; with zero or several it opens the
            // recordings list. This branch then falls through to the superclass.
            if (medicalRequest.getFiles().size() == 1) {
                String videoUrl = medicalRequest.getFiles().get(0).getUrl();
                Intent intent = new Intent(getActivity(), ExoPlayerActivity.class);
                intent.putExtra("VIDEO_URL_ARGUMENT", videoUrl);
                startActivity(intent);
            } else {
                goToFragment(MedicalRequestRecordingsFragment.newInstance(medicalRequest));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getTitleString() {
        // Null when there is no context or no request.
        if (getContext() == null || medicalRequest == null) { return null; }
        return "Titan Medicine Chat";
    }

    // END options menu

    // MAP CODE
    // ---------------------------------------------------------------------------------------------

    public void goToAlertMap() {
        // The timestamp is multiplied by 1000L, a long, so the product is computed in long
        // arithmetic.
        ContactMapFragment.ContactInfo info = new ContactMapFragment.ContactInfo(this.medicalRequest.senderEmail, this.medicalRequest.getSenderName(), this.medicalRequest.senderPhone,  this.medicalRequest.getLastLocation(), this.medicalRequest.getLastLocationTimestamp() * 1000L, medicalRequest.getBeacons());
        // The reference is kept so updateAlertMap and onContactMapReady can update the map;
        // getContext must be non-null, which the menu path checks.
        contactMapFragment = ContactMapFragment.newInstance(this, getContext().getResources().getString(R.string.patient_location), info, ContactMapFragment.MapType.TMED);
        goToFragment(contactMapFragment);
    }

    @Override
    public boolean shouldGoBackToRoot() {
        // With no request, or an inactive one, going back returns to the root.
        if (medicalRequest == null) {
            return true;
        }else {
            return !medicalRequest.isActive();
        }
    }

    /**
     * Does nothing until the map has been opened. The overlay always reflects the location's
     * validity, and the DANGER marker keyed by sender id is added only when the location is valid.
     */
    public void updateAlertMap() {
        if (contactMapFragment == null) { return; }

        this.contactMapFragment.setLocationValidOverlay(medicalRequest.isValidLocation());
        if (medicalRequest.isValidLocation()) {
            this.contactMapFragment.addMarker(medicalRequest.getSenderId(), medicalRequest.getLastLocation(), new ContactMapFragment.ContactInfo(this.medicalRequest.senderEmail, this.medicalRequest.getSenderName(), this.medicalRequest.senderPhone,  this.medicalRequest.getLastLocation(), this.medicalRequest.getLastLocationTimestamp() * 1000L, medicalRequest.getBeacons()), ContactMapFragment.MarkerType.DANGER, true);
        }
    }

    @Override
    public void onContactMapReady() {
        // Pushes the current location once the map is ready to take markers.
        if (this.contactMapFragment == null) { return; }
        updateAlertMap();
    }

    // END MAP CODE
    // ---------------------------------------------------------------------------------------------

    @Override
    public void goToFragment(BaseFragment fragment) {
        super.goToFragment(fragment);

        // The popup is dismissed after navigating so it does not float over the new fragment.
        if (helper != null) {
            helper.dismissPopupWindow();
        }
    }

    @Override
    public void meshButtonSelected(IMessage message, View clickedView) {}

    @Override
    public void translationButtonSelected(IMessage message, View clickedView) {
        // Each tap replaces the helper. The cast assumes the list holds only
        // TitanMedicalRequestMessage items.
        helper = new TranslationHelper(message, this);
        TitanMedicalRequestMessage medicalMessage = (TitanMedicalRequestMessage) message;

        TitanLanguage currentLanguage = medicalRequestMessagesStore.currentLanguage(medicalMessage) ;
        TitanLanguage sessionLanguage = medicalRequestMessagesStore.getSessionLanguage();

        dimView();
        helper.showChatTranslationMenu(clickedView, currentLanguage, sessionLanguage);
    }

    @Override
    public void translationHelperOptionSelected(TranslationHelper helper, TitanLanguage language, TranslationHelper.TranslationAction translationAction) {
        // Single-message actions mark the row as loading and reload only that message in the
        // chosen language.
        if (translationAction.equals(TranslationHelper.TranslationAction.TRANSLATE_SINGLE) || translationAction.equals(TranslationHelper.TranslationAction.ORIGINAL))
        {
            TitanMedicalRequestMessage medicalMessage = (TitanMedicalRequestMessage) helper.getMessage();
            medicalMessage.setIsLoadingTranslation(true);
            adapter.update(medicalMessage);
            reloadingMessages = true;

            medicalRequestMessagesStore.reloadMessage((TitanMedicalRequestMessage)helper.getMessage(), language, message -> {
                if (adapter == null) { return; }
                // A null result clears the loading flag and re-shows the old message.
                if (message == null) { medicalMessage.setIsLoadingTranslation(false); }
                adapter.update(message != null ? message : medicalMessage);
                hideLoadingView();
                reloadingMessages = false;
            });
        }else if (translationAction.equals(TranslationHelper.TranslationAction.TRANSLATE_ALL)){
            // TRANSLATE_ALL clears the list and builds a new store with the chosen session
            // language, so paging restarts and later polls use the new store.
            showLoadingView();

            adapter.clear();
            adapter.notifyDataSetChanged();
            this.medicalRequestMessagesStore = new MedicalRequestMessagesStore(getUser(), medicalRequest);
            this.medicalRequestMessagesStore.setSessionLanguage(language);
            this.medicalRequestMessagesStore.refresh(this::loadedInitialMessages);
            reloadingMessages = true;
        }
    }

    @Override
    public void translationMenuDismissed() {
        // The loading view is hidden here only when no reload is pending; otherwise the reload's
        // callback hides it.
        this.helper = null;
        if (!reloadingMessages) {
            hideLoadingView();
        }
    }

    @Override
    public void receivedPushNotification(TitanPushNotification notification) {}
}
