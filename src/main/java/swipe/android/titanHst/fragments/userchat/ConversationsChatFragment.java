/*
 * Shows a single user-chat conversation as a message list. A UserChatMessageStore holds the
 * messages, and a UserChatSession reports incoming messages, conversation changes and send results
 * through the listener methods. newInstance or setMessageStore copies the session and conversation
 * out of the store and registers the fragment as the session's message listener; onDestroy
 * unregisters it. onCreate builds the adapter once, onCreateView attaches it and either fetches
 * the first page or replays the store's cached messages, and onLoadMore pulls older pages. Menu
 * items open participants, reporting, and audio or video conferences once camera and microphone
 * permissions are granted. Per-message translation goes through TranslationHelper and reloads
 * either one message or the whole list.
 */
package swipe.android.titanHst.fragments.userchat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.util.Strings;

import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.VideoConferenceActivity;
import swipe.android.titanHst.activities.VideoPlayerActivity;
import swipe.android.titanHst.activities.main.CallType;
import swipe.android.titanHst.activities.main.VoiceCallHolder;
import swipe.android.titanHst.adapters.TitanMessagesListAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.data.UserChatMessageStore;
import swipe.android.titanHst.data.UserChatSession;
import swipe.android.titanHst.fragments.ChatFragment;
import swipe.android.titanHst.fragments.FullImageFragment;
import swipe.android.titanHst.fragments.PDFOpenerFragment;
import swipe.android.titanHst.fragments.ReportIssueFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.model.ChatLocalAttachment;
import swipe.android.titanHst.model.TitanChatMessage;
import swipe.android.titanHst.model.TitanFile;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.userchat.UserChatConversation;
import swipe.android.titanHst.model.userchat.UserChatConversationContext;
import swipe.android.titanHst.model.userchat.UserChatMessage;
import swipe.android.titanHst.model.userchat.UserChatMessageMedia;
import swipe.android.titanHst.utils.GlideUtil;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.TranslationHelper;
import swipe.android.titanHst.utils.chat.commons.models.IMessage;
import swipe.android.titanHst.utils.chat.messages.MessageHolders;
import swipe.android.titanHst.utils.chat.messages.MessagesListAdapter;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.chat.ConversationEventViewHolder;
import swipe.android.titanHst.views.chat.CustomIncomingTextMessageViewHolder;

/**
 * Serves as the load-more listener, the icon-button listener for incoming text bubbles, the
 * translation-menu listener and the session listener, so all of those callers reach back into the
 * same adapter and store fields.
 */
public class ConversationsChatFragment extends ChatFragment implements MessagesListAdapter.OnLoadMoreListener, CustomIncomingTextMessageViewHolder.IconButtonListener, TranslationHelper.TranslationHelperListener, UserChatSession.UserChatMessageSessionListener {

    /**
     * Session, conversation and store are always filled together from the store.
     * sessionConversationUpdated may later swap in a newer conversation object that has the same
     * id.
     */
    public UserChatSession session;
    public UserChatConversation conversation;
    public UserChatMessageStore messageStore;
    /**
     * Passed on to ChatParticipantsFragment and called from onResume when removedFromConversation
     * is set.
     */
    public ChatParticipantsFragment.ParticipationListener listener;
    /**
     * Captured in inflateMenu and null before that; updateMenuAnimations does nothing while the
     * audio or video item is null.
     */
    protected MenuItem audioMenu;
    protected MenuItem videoMenu;
    protected MenuItem moreMenu;
    private static final String TAG = "ConversationsChatFragment";

    /**
     * Holds a helper only while a translation menu exists; translationMenuDismissed and onDestroy
     * set it back to null.
     */
    private TranslationHelper helper = null;
    /**
     * Created once in onCreate and set to null in onDestroy; asynchronous callbacks check for null
     * because they can return after the fragment is destroyed.
     */
    private TitanMessagesListAdapter<UserChatMessage> adapter = null;
    public boolean removedFromConversation = false;

    /**
     * Record which call the user asked for while permission dialogs are pending.
     * checkPermissionsAndConnect reads them after each grant, and the join methods clear them.
     * Audio is checked before video.
     */
    private boolean attemptingToJoinAudioConference = false;
    private boolean attemptingToJoinVideoConference = false;
    /**
     * Request codes that route onRequestPermissionsResult; any other code is handed to the
     * superclass.
     */
    private static final int MIC_PERMISSION_REQUEST_CODE = 6;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 7;

    /**
     * Set when a translation starts a reload, so translationMenuDismissed leaves the loading view
     * up. It is cleared when reloadMessage or loadedInitialMessages finishes.
     */
    private boolean reloadingMessages = false;

    /**
     * The store must be non-null and carry a session. Registering as listener here means session
     * callbacks arrive even before the fragment has a view.
     */
    public static ConversationsChatFragment newInstance(UserChatMessageStore messageStore) {
        ConversationsChatFragment chatFragment = new ConversationsChatFragment();
        chatFragment.messageStore = messageStore;
        chatFragment.session = messageStore.session;
        chatFragment.conversation = messageStore.getConversation();
        chatFragment.session.setMessageListener(chatFragment);
        return chatFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        removedFromConversation = false;
        // The adapter lives as long as this instance, so a repeated onCreate keeps the existing
        // adapter and its rows instead of building a second one.
        if (adapter != null) {
            return;
        }

        // content type 13 renders conversation events
        MessageHolders holders = getMessageHolders().registerContentType(
                (byte) 13,
                ConversationEventViewHolder.class,
                R.layout.item_conversation_event,
                R.layout.item_conversation_event,
                new ConversationEventViewHolder.ConversationEventContentChecker());
        // The adapter is keyed by the current user's id. The lambda is the image loader, called
        // with the target view and URL for each image bubble.
        adapter =
                new TitanMessagesListAdapter<UserChatMessage>(getCurrentUser().id, holders, this, (imageView, url, payload) -> {
                    // Assumes the image view sits directly inside a RelativeLayout. The progress
                    // bar is found as a sibling and shown until loading settles.
                    RelativeLayout relativeLayout = ((RelativeLayout) imageView.getParent());
                    View progressBar = relativeLayout.findViewById(R.id.progress_bar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    // Looked up now to choose the loading path. The click handler looks up the
                    // message again so that it sees the store as it is at click time.
                    UserChatMessage userChatMessage = findMessage(url);
                    imageView.setOnClickListener(v -> {
                        UserChatMessage message = findMessage(url);
                        if (message != null) {
                            // Video opens the player activity with the media URL as an extra. A
                            // document opens the PDF fragment once its media is present. Any other
                            // type opens a full-screen image. An unmatched URL is shown
                            // full-screen as is.
                            switch (message.messageType()) {
                                case VIDEO:
                                    if (message.getMedia() != null && message.getMedia().url != null) {
                                        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                                        intent.putExtra("VIDEO_URL_ARGUMENT", message.getMedia().url);
                                        startActivity(intent);
                                    }
                                    break;
                                case DOCUMENT:
                                    UserChatMessageMedia media = message.getMedia();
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
                        } else {
                            goToFragment(FullImageFragment.newInstance(url, getTitleString()));
                        }
                    });

                    // Only documents skip Glide. Bubbles whose URL matches no stored message are
                    // still loaded as images.
                    if (userChatMessage == null || userChatMessage.messageType() != TitanChatMessage.MessageType.DOCUMENT) {
                        RequestOptions options = new RequestOptions()
                                .centerCrop()
                                .sizeMultiplier(0.8f);
                        // The same runnable fills both callback slots of GlideUtil.WithAsBitmap,
                        // so the spinner is hidden by whichever of them runs.
                        Runnable onLoadingFinishedRunnable = () -> {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        };
                        GlideUtil.WithAsBitmap(ConversationsChatFragment.this, imageView, url, options, onLoadingFinishedRunnable, onLoadingFinishedRunnable);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                });
        // Scrolling toward older items calls onLoadMore on this fragment.
        adapter.setLoadMoreListener(this);
    }

    /**
     * Scans the store's messages linearly, skipping blank image URLs, and returns the first exact
     * match or null. If two messages share a URL, the earlier one in store order wins.
     */
    private UserChatMessage findMessage(String url) {
        UserChatMessage foundMessage = null;
        for (UserChatMessage message : messageStore.getMessages()) {
            if (Strings.isEmptyOrWhitespace(message.getImageUrl())) {
                continue;
            }

            if (message.getImageUrl().equals(url)) {
                foundMessage = message;
                break;
            }
        }
        return foundMessage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter is attached before the store check, so the list always has the adapter even
        // when nothing can be loaded.
        View inflatedView = super.onCreateView(inflater, container, savedInstanceState);

        setMessagesListAdapter(adapter);

        if (messageStore == null) {
            return inflatedView;
        }

        // On first open the loading view shows while the store fetches. When the view is recreated
        // later, messages already in the store are replayed without a fetch.
        if (!messageStore.messagesLoaded()) {
            showLoadingView();
            loadInitialMessages();
        } else {
            loadedInitialMessages();
        }

        // At this point the menu items are often not inflated yet, hence the null checks;
        // updateMenuAnimations applies the same tint again later.
        if (TitanUtils.getAccessibilityFeaturesEnabled(getActivity()) ||
                TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            if (audioMenu != null) {
                audioMenu.getIcon().setColorFilter(TitanUtils.getTitanColor(getActivity(), R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            }
            if (videoMenu != null) {
                videoMenu.getIcon().setColorFilter(TitanUtils.getTitanColor(getActivity(), R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            }
        }

        // Rebuilding the menu lets inflateMenu show the participants and more items according to
        // messagesLoaded.
        reloadOptionsMenu();

        // Archived conversations hide the input bar, so no new messages can be typed.
        if (conversation.isArchived()) {
            inputView.setVisibility(View.GONE);
        }

        return inflatedView;
    }

    /**
     * Each time the fragment becomes visible, the conversation is marked read both locally and on
     * the session. CHAT_UPDATED then tells listeners the read state changed.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (removedFromConversation) {
            listener.removedFromConversation(conversation);
        }

        if (conversation != null && session != null) {
            conversation.readConversation();
            session.readConversation(conversation.id);
            notifyEvent(BaseFragmentEvent.CHAT_UPDATED);
        }

    }

    /**
     * Participants gets the same session, conversation and listener. Audio and video set their
     * attempt flag, then run the permission chain, which joins once both permissions are held.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.participants) {
            ChatParticipantsFragment fragment = new ChatParticipantsFragment();
            fragment.session = session;
            fragment.conversation = conversation;
            fragment.listener = listener;
            goToFragment(fragment);
            return true;
        } else if (item.getItemId() == R.id.audio) {
            attemptingToJoinAudioConference = true;
            checkPermissionsAndConnect();

            return true;
        } else if (item.getItemId() == R.id.video) {
            attemptingToJoinVideoConference = true;
            checkPermissionsAndConnect();

            return true;
        } else if (item.getItemId() == R.id.report) {
            ReportIssueFragment fragment = new ReportIssueFragment();
            goToFragment(fragment);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        // Runs only with a store and an attached activity, because it reads resources and the
        // store's loaded state.
        if(messageStore != null && getActivity() != null && isAdded()) {
            inflater.inflate(R.menu.user_chat_menu, menu);
            // Participants and more stay hidden until the first page of messages has loaded.
            menu.findItem(R.id.participants).setVisible(messageStore.messagesLoaded());
            menu.findItem(R.id.more).setVisible(messageStore.messagesLoaded());
            // Kept in fields so updateMenuAnimations can retitle and animate these items later.
            this.moreMenu = menu.findItem(R.id.more);
            this.audioMenu = menu.findItem(R.id.audio);
            this.videoMenu = menu.findItem(R.id.video);
            MenuItem reportMenuItem = menu.findItem(R.id.report);
            SpannableString spanString = new SpannableString(getResources().getString(R.string.report_content));
            // The red colour spans the whole title, from index 0 to its length.
            spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titanRed)), 0, spanString.length(), 0);
            reportMenuItem.setTitle(spanString);

            // The cancel item appears only while TalkBack is on, and is then titled in red like
            // the report item.
            if (!TitanUtils.isAccessibilityTalkBackEnabled()) {
                menu.findItem(R.id.cancel).setVisible(false);
            } else {
                SpannableString cancelString = new SpannableString(getResources().getString(R.string.cancel));
                cancelString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titanRed)), 0, cancelString.length(), 0);
                menu.findItem(R.id.cancel).setTitle(cancelString);
            }

            // Tapping more refreshes call titles and icon animations. The listener returns true to
            // mark the click as handled.
            moreMenu.setOnMenuItemClickListener(menuItem -> {
                updateMenuAnimations();
                return true;
            });
            // Runs updateMenuAnimations 400 ms later on the main thread, so the new items get
            // their titles, animations and tint after inflation returns.
            new Handler(Looper.getMainLooper()).postDelayed(this::updateMenuAnimations, 400);
        }
    }

    @Override
    public void onDestroyView() {
        // Swaps in an empty adapter so the destroyed list stops holding the real one. The real
        // adapter keeps its rows for the next onCreateView.
        setMessagesListAdapter(new MessagesListAdapter<UserChatMessage>(getCurrentUser().id, null));
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Closes any translation popup, detaches from the session so its callbacks stop reaching
        // this fragment, then drops the adapter.
        if (helper != null) {
            helper.dismissPopupWindow();
            helper = null;
        }
        if (session != null) {
            session.setMessageListener(null);
        }
        adapter = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the popup is closed here; helper stays set until the menu reports dismissal.
        if (helper != null) {
            helper.dismissPopupWindow();
        }
    }

    /**
     * Asks for one permission at a time, camera first, then microphone, and each grant re-enters
     * this method. For example, with neither granted: camera request, then grant and re-entry,
     * then microphone request, then grant and re-entry, then join. The camera is required even for
     * audio calls.
     */
    private void checkPermissionsAndConnect() {
        if (!checkPermissionForCamera()) {
            requestPermissionForCamera();
        } else if (!checkPermissionForMicrophone()) {
            requestPermissionForMicrophone();
        } else {
            if (attemptingToJoinAudioConference) {
                joinAudioConference();
            } else if (attemptingToJoinVideoConference) {
                joinVideoConference();
            }
        }
    }

    private boolean checkPermissionForMicrophone() {
        int resultMic = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
        return resultMic == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForMicrophone() {
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MIC_PERMISSION_REQUEST_CODE);
    }

    private boolean checkPermissionForCamera() {
        int resultCamera = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        return resultCamera == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForCamera() {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty result arrays, which Android delivers when a request is interrupted, fail the
        // length check and go to the superclass. Only the first grant result is read, because each
        // request asks for a single permission.
        if (requestCode == MIC_PERMISSION_REQUEST_CODE && permissions.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissionsAndConnect();
            } else {
                AlertView.AlertViewAction okAction = new AlertView.AlertViewAction(getResources().getString(R.string.ok), null);
                String message = getResources().getString(R.string.mic_permissions_error);
                AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, message, null, okAction);
                alertView.show();
            }
        } else if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && permissions.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissionsAndConnect();
            } else {
                AlertView.AlertViewAction okAction = new AlertView.AlertViewAction(getResources().getString(R.string.ok), null);
                String message = getResources().getString(R.string.camera_permission_error);
                AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, message, null, okAction);
                alertView.show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // UI Methods
    public void refreshUI() {
        this.reloadTitle();
        updateMenuAnimations();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Needs both call items and an attached context. Audio has three states: green "connected"
     * when the active audio call id equals this conversation's id, red "ongoing" when a conference
     * exists but the user is not in it, and the plain title otherwise.
     */
    public void updateMenuAnimations() {
        if (audioMenu != null && videoMenu != null) {
            if (getContext() != null) {

                if (conversation.hasActiveAudioConference()) {
                    if (getActiveAudioCall() != null && getActiveAudioCall().equals(this.conversation.id)) {
                        SpannableString spanString = new SpannableString(getResources().getString(R.string.voice_call_connected));
                        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titan_green)), 0, spanString.length(), 0);
                        audioMenu.setTitle(spanString);
                    } else {
                        SpannableString spanString = new SpannableString(getResources().getString(R.string.voice_call_ongoing));
                        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titanRed)), 0, spanString.length(), 0);
                        audioMenu.setTitle(spanString);
                    }
                } else {
                    audioMenu.setTitle(R.string.voice_call);
                }

                if (conversation.hasActiveVideoConference()) {
                    // The video item turns green whenever getActiveAudioCall returns any value,
                    // and red otherwise while a video conference is active.
                    if (getActiveAudioCall() != null) {
                        SpannableString spanString = new SpannableString(getResources().getString(R.string.video_connected));
                        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titan_green)), 0, spanString.length(), 0);
                        videoMenu.setTitle(spanString);
                    } else {
                        SpannableString spanString = new SpannableString(getResources().getString(R.string.video_ongoing));
                        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titanRed)), 0, spanString.length(), 0);
                        videoMenu.setTitle(spanString);
                    }
                } else {
                    // With no video conference, the title joins the video and call strings with a
                    // space.
                    String videoTitle = getString(R.string.video) + " " + getString(R.string.call);
                    videoMenu.setTitle(videoTitle);
                }

                // The icons are cast to AnimationDrawable, so the menu resources must use
                // animation lists. An active conference loops frames with 200 ms cross-fades;
                // otherwise the animation stops and rests on frame 0.
                AnimationDrawable audioAnimatedDrawable = (AnimationDrawable) audioMenu.getIcon();
                if (conversation.hasActiveAudioConference()) {
                    audioAnimatedDrawable.setEnterFadeDuration(200);
                    audioAnimatedDrawable.setExitFadeDuration(200);
                    audioAnimatedDrawable.start();
                } else {
                    audioAnimatedDrawable.stop();
                    audioAnimatedDrawable.selectDrawable(0);
                }
                AnimationDrawable videoAnimatedDrawable = (AnimationDrawable) videoMenu.getIcon();
                if (conversation.hasActiveVideoConference()) {
                    videoAnimatedDrawable.setEnterFadeDuration(200);
                    videoAnimatedDrawable.setExitFadeDuration(200);
                    videoAnimatedDrawable.start();
                } else {
                    videoAnimatedDrawable.stop();
                    videoAnimatedDrawable.selectDrawable(0);
                }

                // More animates whenever either conference is active.
                boolean shouldAnimateMoreMenu = conversation.hasActiveAudioConference() || conversation.hasActiveVideoConference();
                if (moreMenu == null) {
                    return;
                }
                // In a TMED conversation, a non-admin sees the more item only while a call is
                // running.
                if (conversation.conversationContext == UserChatConversationContext.TMED &&
                        !conversation.userIsConversationAdmin &&
                        !conversation.hasActiveAudioConference() &&
                        !conversation.hasActiveVideoConference()) {
                    moreMenu.setVisible(false);
                } else {
                    moreMenu.setVisible(true);
                }

                AnimationDrawable userMenuDrawable = (AnimationDrawable) moreMenu.getIcon();
                if (shouldAnimateMoreMenu && getActivity() != null) {
                    userMenuDrawable.setEnterFadeDuration(200);
                    userMenuDrawable.setExitFadeDuration(200);
                    userMenuDrawable.start();
                } else {
                    userMenuDrawable.stop();
                    userMenuDrawable.selectDrawable(0);
                }

                // Re-tints here because the earlier tint in onCreateView may have run before the
                // items existed.
                if (TitanUtils.getAccessibilityFeaturesEnabled(getActivity()) ||
                        TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                    audioMenu.getIcon().setColorFilter(TitanUtils.getTitanColor(getActivity(), R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                    videoMenu.getIcon().setColorFilter(TitanUtils.getTitanColor(getActivity(), R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
    }

    /**
     * The attempt flag is cleared first, so a later permission grant does not join again. An
     * active call reported by TitanUtils.isCallActive blocks with an error. A different active
     * chat call, or any call seen by isInActiveCall, leads to a prompt that retries this method
     * after switching.
     */
    public void joinAudioConference() {
        final String activeCall = getActiveAudioCall();
        attemptingToJoinAudioConference = false;

        if (TitanUtils.isCallActive(getActivity())){
            showError(R.string.error_user_on_call_alert_audio_message);
            return;
        }

        if ((activeCall == null || activeCall.equals(this.conversation.id))
                && !isInActiveCall()) {
            // Already in this conversation's call: the VoiceCallHolder activity is asked to start
            // the call with a null token, and no token is fetched.
            if (activeCall != null && activeCall.equals(this.conversation.id)) {
                if (getActivity() != null && getActivity() instanceof VoiceCallHolder) {
                    VoiceCallHolder holder = (VoiceCallHolder) getActivity();
                    String callTitle = getContext().getResources().getString(R.string.conference_call);
                    holder.startCall(CallType.CHAT, session, conversation.id, null, conversation.name, callTitle);
                }
                return;
            }
            showLoadingView();
            // The token is requested with the conversation id and the session URL. The loading
            // view is hidden first, whatever the outcome.
            ApiCache.userChatApi().getConferenceCallAccessToken(this.conversation.id, this.session.url, (success, values) -> {
                hideLoadingView();
                if (success && values != null) {
                    try {
                        // If reading accessToken fails, the catch shows the audio error. A host
                        // that is not a VoiceCallHolder silently starts nothing.
                        String accessToken = values.getString("accessToken");
                        if (getActivity() != null && getActivity() instanceof VoiceCallHolder) {
                            VoiceCallHolder holder = (VoiceCallHolder) getActivity();
                            String callTitle = getContext().getResources().getString(R.string.conference_call);
                            holder.startCall(CallType.CHAT, session, conversation.id, accessToken, conversation.name, callTitle);
                        }
                    } catch (Exception e) {
                        showError(R.string.audio_error);
                    }
                } else {
                    showError(R.string.audio_error);
                }
            });
        } else{
            promptUserToSwitchCalls(this::joinAudioConference);
        }
    }

    /**
     * Proceeds only when there is no active chat audio call at all, unlike audio, which allows
     * this conversation's own call. Otherwise the user is asked to switch, and this method is
     * retried.
     */
    public void joinVideoConference() {
        String activeCall = getActiveAudioCall();
        attemptingToJoinVideoConference = false;

        if (TitanUtils.isCallActive(getActivity())){
            showError(R.string.error_user_on_call_alert_video_message);
            return;
        }

        if ((activeCall == null)
                && !isInActiveCall()) {
            showLoadingView();
            ApiCache.userChatApi().getVideoConferenceCallAccessToken(this.conversation.id, this.session.url, (success, values) -> {
                hideLoadingView();
                if (success && values != null) {
                    try {
                        String tokenStr = values.getString("accessToken");
                        // Besides the token, the response may name the audio and video tracks;
                        // optString is used for these two while the token uses getString.
                        String audioTrackName = values.optString("audioTrackName");
                        String videoTrackName = values.optString("videoTrackName");

                        // pass it on to a new activity
                        Intent intent = new Intent(getActivity(), VideoConferenceActivity.class);
                        // Opens VideoConferenceActivity with the user, session URL, conversation,
                        // track names and token passed as extras.
                        intent.putExtra("USER", getCurrentUser());
                        intent.putExtra("CHAT_SESSION_URL", session.url);
                        intent.putExtra("CONVERSATION", conversation);
                        intent.putExtra("AUDIO_TRACK_NAME", audioTrackName);
                        intent.putExtra("VIDEO_TRACK_NAME", videoTrackName);
                        intent.putExtra("TOKEN", tokenStr);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showError(R.string.video_connection_error);
                    }
                } else {
                    showError(R.string.video_connection_error);
                }
            });
        } else{
            promptUserToSwitchCalls(this::joinVideoConference);
        }
    }

    // Message Methods
    private void loadInitialMessages() {
        // The loaded list passed to the callback is ignored; loadedInitialMessages re-reads
        // everything from the store.
        showLoadingView();
        this.messageStore.loadMessages(messages -> {
            loadedInitialMessages();
        });
    }

    /**
     * Rebuilds the list from scratch: clear, redraw, then add every stored message. If the adapter
     * was dropped in onDestroy, or the view is gone, it only hides the loading view and stops,
     * leaving reloadingMessages unchanged.
     */
    private void loadedInitialMessages() {
        showLoadingView();
        if (this.adapter == null) {
            hideLoadingView();
            return;
        }

        this.adapter.clear();
        this.adapter.notifyDataSetChanged();
        List<UserChatMessage> messages = this.messageStore.getMessages();
        if (!messages.isEmpty()) {
            this.adapter.addToEnd(messages, true);
        }
        if (getView() == null) {
            hideLoadingView();
            return;
        }

        // Hides the empty-list label and rebuilds the menu, so participants and more appear now
        // that messages are loaded.
        TextView textView = getView().findViewById(R.id.no_messages);
        textView.setVisibility(View.GONE);
        reloadOptionsMenu();
        hideLoadingView();
        reloadingMessages = false;
    }

    /**
     * New messages go to the start of the adapter, the opposite end from where onLoadMore appends
     * older pages.
     */
    private void receivedNewMessage(UserChatMessage message) {
        if (this.adapter == null) {
            return;
        }
        this.adapter.addToStart(message, true);
    }

    @Override
    public boolean onSubmit(CharSequence input) {
        String text = input.toString();
        ChatLocalAttachment localAttachment = super.getLocalAttachment();
        // A pending attachment takes priority: any typed text is sent after the upload, as a
        // second message, and false is returned. Blank text with no attachment sends nothing but
        // still returns true.
        if (localAttachment != null) {
            showLoadingView();
            sendAttachmentMessage(text, localAttachment);
            return false;
        }
        if (!Strings.isEmptyOrWhitespace(text)) {
            this.sendTextMessage(text);
        }
        return true;
    }

    /**
     * The store returns a local message that is shown at once. The session later confirms it
     * through sessionSentMessageSuccess or removes it through sessionSendMessageFailed.
     */
    private void sendTextMessage(String text) {
        UserChatMessage message = this.messageStore.sendMessage(text);
        adapter.addToStart(message, true);
        hideLoadingView();
    }

    /**
     * Order is upload, then an attachment message with the returned URL, then the text as its own
     * message. The trailing hideLoadingView is passed as an extra callback to uploadAttachment.
     */
    private void sendAttachmentMessage(String text, ChatLocalAttachment localAttachment) {
        this.uploadAttachment(localAttachment, (success, attachmentUrl, documentType) -> {
            if (success) {
                this.messageStore.sendNewAttachmentMessage(attachmentUrl, localAttachment.type, (sent, chatMessage) -> {
                    if (adapter == null) {
                        return;
                    }
                    // A failed send that returns a message takes that row out. A send reported as
                    // successful but with no message shows the error, yet the attachment is still
                    // cleared and the text is still sent.
                    if (!sent && chatMessage != null) {
                        adapter.delete(chatMessage);
                        hideLoadingView();
                        Toast.makeText(getContext(), "Could not upload attachment!", Toast.LENGTH_SHORT).show();
                    } else {
                        if (chatMessage != null) {
                            adapter.addToStart(chatMessage, true);
                        } else {
                            Toast.makeText(getContext(), "Could not upload attachment!", Toast.LENGTH_SHORT).show();
                        }
                        removeAttachment();
                        if (!Strings.isEmptyOrWhitespace(text)) {
                            sendTextMessage(text);

                            // clear input
                            this.inputView.getInputEditText().setText("");
                        } else {
                            hideLoadingView();
                        }
                    }
                });
            } else {
                hideLoadingView();
                Toast.makeText(getContext(), "Could not upload attachment!", Toast.LENGTH_SHORT).show();
            }
        }, this::hideLoadingView);
    }

    @Override
    public String getTitleString() {
        // The conversation name also titles the full-screen image fragment.
        return this.conversation.name;
    }

    // Load More
    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        // The page and count arguments are ignored; the store alone decides whether older pages
        // remain. Empty pages add nothing.
        if (this.messageStore != null && this.adapter != null && this.messageStore.hasMoreMessages()) {
            this.messageStore.loadPreviousMessages(messages -> {
                if (this.adapter != null && !messages.isEmpty()) {
                    this.adapter.addToEnd(messages, true);
                }
            });
        }
    }

    // UserChatMessageSessionListener

    @Override
    public void sessionReceivedChatMessage(UserChatMessage message, String conversationId) {
        // Messages for other conversations are dropped. The adapter is updated before the store
        // records the message.
        if (!this.conversation.id.equals(conversationId)) {
            return;
        }
        this.receivedNewMessage(message);
        this.messageStore.receivedMessage(message);
    }

    @Override
    public void sessionConversationUpdated(UserChatConversation conversation) {
        // The conversation is replaced only when the ids match, but the UI is refreshed for any
        // update.
        if (conversation.id.equals(this.conversation.id)) {
            this.conversation = conversation;
        }
        refreshUI();
    }

    @Override
    public void sessionSendMessageFailed(String messageHash, String conversationId) {
        if (adapter == null || !conversation.id.equals(conversationId)) {
            return;
        }

        // The store removes the failed message by its hash and returns it. If no message matches,
        // the whole list is cleared and stays empty until it is reloaded.
        UserChatMessage deleted = messageStore.messageFailed(messageHash);
        if (deleted != null) {
            adapter.delete(deleted);
        } else {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void sessionSentMessageSuccess(UserChatMessage sentMessage, String conversationId) {
        if (!conversation.id.equals(conversationId)) {
            return;
        }

        // The sender's full name is the first name, a space and the last name. It goes to the mesh
        // relay with the user id before the store confirms the message.
        String fullName = this.getCurrentUser().getFirstName() + " " + this.getCurrentUser().getLastName();
        messageStore.sendMessageViaMesh(sentMessage, null, getCurrentUser().id, fullName);
        messageStore.confirmMessage(sentMessage);
        // The conversation's latest message and read state are updated, then the bubble is redrawn
        // in place.
        conversation.updateLatestMessage(sentMessage);
        conversation.readConversation();
        adapter.update(sentMessage);
    }

    // IconButtonListner

    @Override
    public void goToFragment(BaseFragment fragment) {
        // Any navigation away closes the translation popup.
        super.goToFragment(fragment);
        if (helper != null) {
            helper.dismissPopupWindow();
        }
    }

    private void reloadMessage(IMessage message, TitanLanguage language) {
        UserChatMessage userChatMessage = (UserChatMessage) message;
        // On success the translated copy replaces the message and every row is redrawn. On failure
        // the original's loading flag is cleared and only that bubble is redrawn. Both paths hide
        // the loading view and clear reloadingMessages.
        this.messageStore.reloadMessage(userChatMessage, language, (success, translatedMessage) -> {
            if (adapter == null) {
                return;
            }
            if (success) {
                adapter.update(translatedMessage);
                adapter.notifyDataSetChanged();
            } else {
                userChatMessage.setIsLoadingTranslation(false);
                adapter.update(userChatMessage);
            }
            hideLoadingView();
            reloadingMessages = false;
        });
    }

    public TitanLanguage currentLanguage(IMessage message) {
        return this.messageStore.currentMessageLanguage((UserChatMessage) message);
    }

    @Override
    public void meshButtonSelected(IMessage message, View view) {
        Toast.makeText(getContext(), "This came from mesh!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void translationButtonSelected(IMessage message, View view) {
        // Each tap creates a new helper, replacing any earlier one. The view is dimmed, and the
        // menu receives both the message's current language and the session language.
        helper = new TranslationHelper(message, this);
        TitanLanguage language = this.currentLanguage(message);
        dimView();
        helper.showChatTranslationMenu(view, language, this.messageStore.getSessionLanguage());
    }

    // TranslationHelperListener

    @Override
    public void translationHelperOptionSelected(TranslationHelper helper, TitanLanguage language, TranslationHelper.TranslationAction action) {
        // Single and original both mark the bubble as loading and reload only that message.
        // reloadingMessages keeps the loading view up if the menu is dismissed before the reload
        // returns.
        if (action.equals(TranslationHelper.TranslationAction.TRANSLATE_SINGLE) || (action.equals(TranslationHelper.TranslationAction.ORIGINAL))) {
            UserChatMessage message = (UserChatMessage) helper.getMessage();
            message.setIsLoadingTranslation(true);
            adapter.update(message);
            this.reloadMessage(helper.getMessage(), language);
            reloadingMessages = true;
        } else if (action.equals(TranslationHelper.TranslationAction.TRANSLATE_ALL)) {
            // Translate-all empties the list, switches the session language in the store, and
            // reloads every message in that language. Any other action does nothing.
            adapter.clear();
            adapter.notifyDataSetChanged();
            this.messageStore.setSessionLanguage(language);
            loadInitialMessages();
            reloadingMessages = true;
        }
    }

    /**
     * Gives an existing instance the same wiring newInstance sets up, including registering as the
     * session's listener.
     */
    public void setMessageStore(UserChatMessageStore messageStore) {
        this.messageStore = messageStore;
        this.session = messageStore.session;
        this.conversation = messageStore.getConversation();
        this.session.setMessageListener(this);
    }

    @Override
    public void translationMenuDismissed() {
        helper = null;
        // While a reload is pending, the loading view stays up; reloadMessage or
        // loadedInitialMessages hides it later.
        if (!reloadingMessages) {
            hideLoadingView();
        }
    }

    public void setParticipationListener(ChatParticipantsFragment.ParticipationListener participationListener) {
        this.listener = participationListener;
    }

    @Override
    public void onAddAttachments() {
        showAttachmentDialog();
    }

    @Override
    public boolean shouldGoBack() {
        // Back navigation is allowed only once the store has loaded its messages.
        return messageStore.messagesLoaded();
    }

}
