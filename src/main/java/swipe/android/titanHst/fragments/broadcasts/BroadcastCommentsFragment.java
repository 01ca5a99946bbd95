/*
 * Shows one broadcast message with its comment thread, keeps the thread fresh by polling, and lets
 * the user post comments, translate the message or a comment, call or text a commenter, open
 * attachments and resend the broadcast. onCreate reads the message from the arguments, builds the
 * comments store and adapter, shows a loading view, runs a first refresh and starts a timer that
 * refreshes again every POLLING_PERIOD milliseconds. onCreateView then connects the adapter to the
 * list and the input bar. Store results go through commentsUpdated, which hides the loading view
 * on the first result and passes the items to the adapter. onDestroy cancels the timer and sets
 * the adapter and store to null, so commentsUpdated and the translation callbacks check both
 * before using them.
 */
package swipe.android.titanHst.fragments.broadcasts;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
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
import swipe.android.titanHst.adapters.broadcasts.BroadcastCommentsAdapter;
import swipe.android.titanHst.adapters.broadcasts.BroadcastMessageAdapter;
import swipe.android.titanHst.data.BroadcastCommentsStore;
import swipe.android.titanHst.data.BroadcastMessagesStore;
import swipe.android.titanHst.fragments.FullImageFragment;
import swipe.android.titanHst.fragments.PDFOpenerFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanFile;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastComment;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastMessage;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.TranslationHelper;
import swipe.android.titanHst.utils.chat.messages.MessageInput;
import swipe.android.titanHst.views.AlertView;

/**
 * Acts as the listener for refresh, adapter, dialog, translation, input and fullscreen events, so
 * most user actions on this screen arrive as callbacks on this one object.
 */
public class BroadcastCommentsFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        BroadcastCommentsAdapter.BroadcastCommentsAdapterListener,
        DialogInterface.OnClickListener,
        TranslationHelper.TranslationHelperListener,
        MessageInput.InputListener,
        TextWatcher,
        BroadcastMessageAdapter.FullscreenListener{

    private static final String BROADCAST_MESSAGE_ARGUMENT = "BROADCAST_MESSAGE";
    private static final String FROM_SCHEDULED_LIST_ARGUMENT = "FROM_SCHEDULED_LIST";
    /**
     * In milliseconds, because Timer.schedule takes milliseconds: the first poll runs 3000 ms
     * after onCreate and then every 3000 ms.
     */
    private static final int POLLING_PERIOD = 3000;
    private TitanBroadcastMessage broadcastMessage;

    /**
     * Timer runs its tasks on its own background thread, and once cancelled it cannot schedule
     * again, which is why onDestroy also drops the reference.
     */
    private Timer timer = new Timer();
    private BroadcastMessagesStore broadcastStore;
    private BroadcastCommentsStore commentsStore;
    private BroadcastCommentsAdapter commentsAdapter;
    protected MessageInput inputView;

    private SendBroadcastFragment sendBroadcastFragment;
    private TranslationHelper helper = null;
    /**
     * False until the first store result arrives, so the loading view shown in onCreate is hidden
     * once, by whichever refresh finishes first.
     */
    private boolean commentsLoaded = false;
    private boolean fromScheduledList = false;
    /**
     * Carries the number from an avatar tap through the dialog choice and, for calls, through the
     * permission request; it is cleared as soon as a call or SMS intent starts.
     */
    private String selectedPhoneNumber;
    private boolean canContactUserByPhone = false;
    private boolean canContactUserBySms = false;

    /**
     * The message and the scheduled-list flag both go into the arguments.
     */
    public static BroadcastCommentsFragment newInstance(TitanBroadcastMessage message, boolean fromScheduledMessages) {
        Bundle args = new Bundle();
        args.putSerializable(BROADCAST_MESSAGE_ARGUMENT, message);
        args.putBoolean(FROM_SCHEDULED_LIST_ARGUMENT, fromScheduledMessages);
        BroadcastCommentsFragment fragment = new BroadcastCommentsFragment();
        // Set directly as well as through the arguments; onCreate reads the argument with this
        // field as its default, so both paths give the same value.
        fragment.fromScheduledList = fromScheduledMessages;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            broadcastMessage = (TitanBroadcastMessage) getArguments().getSerializable(BROADCAST_MESSAGE_ARGUMENT);
            fromScheduledList = getArguments().getBoolean(FROM_SCHEDULED_LIST_ARGUMENT, fromScheduledList);
            // Once the message has been read it is removed from the arguments, so the argument
            // bundle no longer holds the serialized message.
            getArguments().remove(BROADCAST_MESSAGE_ARGUMENT);
        }
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException here.
        broadcastStore = ((MainActivity)getActivity()).getDataStore().getBroadcastMessagesStore();
        commentsStore = new BroadcastCommentsStore(getUser(), broadcastMessage);
        // The adapter starts with the store's current item list and load-more flag, and this
        // fragment fills two of its listener parameters.
        commentsAdapter = new BroadcastCommentsAdapter(
                getUser(),
                getActivity(),
                broadcastMessage,
                commentsStore.getItems(),
                commentsStore.hasMoreToLoad(),
                this,
                this,
                fromScheduledList);

        showLoadingView();

        // The first refresh passes true so the adapter rebuilds its views, while the polling
        // refreshes below pass false and only update the comment data.
        commentsStore.refresh(titanBroadcastComments -> commentsUpdated(titanBroadcastComments, true));
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // The field is copied to a local first, so if onDestroy sets it to null after the
                // check, the refresh still runs on a non-null reference.
                BroadcastCommentsStore store = commentsStore;
                if (store != null) {
                    store.refresh(titanBroadcastComments -> commentsUpdated(titanBroadcastComments, false));
                }
            }
        }, POLLING_PERIOD, POLLING_PERIOD);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_comments, container, false);

        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(layoutManager);
        if(commentsAdapter != null) {
            // The adapter gets the same layout manager that the list uses; it stays null only if
            // onDestroy has already run.
            commentsAdapter.setLayoutManager(layoutManager);
        }


        inputView = view.findViewById(R.id.message_input);
        final View btnAdd = inputView.findViewById(R.id.attachmentButton);
        // The attachment button is hidden because the input here posts text comments.
        btnAdd.setVisibility(View.GONE);
        final View messageSendButton = inputView.findViewById(R.id.messageSendButton);
        messageSendButton.setContentDescription(getResources().getString(R.string.send));
        inputView.setInputListener(this);
        inputView.getInputEditText().setHint(getString(R.string.tap_to_leave_comment));
        inputView.getInputEditText().addTextChangedListener(this);
        inputView.getInputEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Scrolls to the top comment when the input gains focus; stopScroll first halts any fling
        // so the jump is not overridden by leftover motion.
        inputView.getInputEditText().setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && commentsAdapter != null) {
                recyclerView.stopScroll();
                commentsAdapter.scrollToTopComment();
            }
        });
        // The click handler repeats the scroll because the focus listener does not fire again when
        // the field already has focus.
        inputView.getInputEditText().setOnClickListener(v -> {
            if (commentsAdapter != null) {
                recyclerView.stopScroll();
                commentsAdapter.scrollToTopComment();
            }
        });

        SwipeRefreshLayout swipeContainer = view.findViewById(R.id.refresh);
        swipeContainer.setOnRefreshListener(this);
        // The adapter is attached last, after the input and the refresh listener are wired.
        recyclerView.setAdapter(commentsAdapter);

        return view;
    }

    @Override
    public int getTitleStringId() {
        return R.string.comments;
    }

    @Override
    public void onDestroy() {
        // Stopping the timer before clearing the store stops new polls, and the local copy in the
        // task handles a poll that is already running.
        timer.cancel();
        timer = null;
        if (commentsAdapter != null) {
            commentsAdapter.destroy();
            commentsAdapter = null;
        }
        // With the store null, later timer ticks and store callbacks skip their work instead of
        // updating a destroyed screen.
        commentsStore = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The translation popup is closed when the fragment pauses so it does not stay on screen
        // over another view.
        if (helper != null) {
            helper.dismissPopupWindow();
        }
    }

    private void addNewComment(TitanBroadcastComment comment) {
        if (commentsAdapter != null && commentsStore != null) {
            commentsAdapter.addComment(comment);
        }
    }

    /**
     * Receives results from every refresh, poll and load-more; updateViews is true for user-driven
     * loads and false for background polls.
     */
    private void commentsUpdated(final List<TitanBroadcastComment> comments, boolean updateViews) {
        if (commentsAdapter != null && commentsStore != null) {
            if (!commentsLoaded) { //initial data
                hideLoadingView();
            }
            commentsLoaded = true;
            if (updateViews) {
                commentsAdapter.updateViews(comments, commentsStore.hasMoreToLoad());
            } else {
                commentsAdapter.updateComments(comments, commentsStore.hasMoreToLoad());
            }
            // Stops the pull-to-refresh spinner after each result, whether or not a swipe started
            // it; it is skipped when the view is already gone.
            if (getView() != null) {
                ((SwipeRefreshLayout) getView().findViewById(R.id.refresh)).setRefreshing(false);
            }
        }
    }

    @Override
    public void loadMoreReached() {
        // Appends the next page through the store; the result goes through the same path as a
        // manual refresh, with a full view update.
        commentsStore.loadMore(titanBroadcastComments -> commentsUpdated(titanBroadcastComments, true));
    }

    @Override
    public void moreButtonSelected(final TitanBroadcastMessage broadcast, View v) {
        if (getContext() == null) {
            return;
        }
        AlertView.AlertViewAction okAction = AlertView.AlertViewAction.dismissAction(getContext());

        // The details text and the checks below use the fragment's own broadcastMessage, not the
        // broadcast passed to this method.
        String message = TitanUtils.getBroadcastDetailsString(getContext(), broadcastMessage);

        // don't allow 'Send again' for generated broadcasts or ones within an Org Unit with only preset messages allowed
        if (broadcastMessage.generated || (commentsAdapter != null && commentsAdapter.canOnlySendPresetsInOrgUnit(broadcastMessage, getUser()))) {
            new AlertView(getActivity(), AlertView.AlertViewType.INFO, getString(R.string.message_details), message, okAction).show();
        } else {
            AlertView.AlertViewAction sendAgainAction = new AlertView.AlertViewAction(getString(R.string.send_again), () -> selectedSendAgain(broadcastMessage));
            new AlertView(getActivity(), AlertView.AlertViewType.INFO, getString(R.string.message_details), message, sendAgainAction, okAction).show();
        }

    }

    private void selectedSendAgain(TitanBroadcastMessage broadcast) {
        if(broadcast == null) {
            return;
        }

        // Created once and then reused, so the emergency and scheduled flags come from the first
        // time Send again was chosen.
        if(sendBroadcastFragment == null) {
            sendBroadcastFragment = SendBroadcastFragment.newInstance(broadcast.isEmergency, broadcast.scheduledTime != null);
        }
        goToFragment(sendBroadcastFragment);

        // Waits 50 ms after navigating before filling the send form; only the first attached file
        // is passed, or null when there are none.
        new Handler().postDelayed(() -> {
            TitanFile file = null;
            if(broadcast.getFiles().size() > 0) {
                file = broadcast.getFiles().get(0);
            }
            String recordingUrl = broadcast.getRecordingUrl();
            sendBroadcastFragment.setSubjectInput(broadcast.getSubject());
            sendBroadcastFragment.setMessageInput(broadcast.getMessage(), file, recordingUrl);
            sendBroadcastFragment.setNotificationMethods(broadcast.getNotificationMethods());
        }, 50);
    }

    @Override
    public void selectedCommentAvatar(TitanBroadcastComment comment) {
        if(getActivity() == null || getUser() == null) {
            return;
        }

        // Tapping your own avatar does nothing, since there is no one to contact.
        if(comment.userId.equals(getUser().id))
            return;

        selectedPhoneNumber = comment.userPhoneNumber;
        String titleString = comment.userFirstName + " " + comment.userLastName;
        boolean canContact = !StringUtils.isEmpty(selectedPhoneNumber);
        // Both flags are reset on every tap so a previous commenter's options do not carry over;
        // with no phone number both stay false.
        canContactUserByPhone = false;
        canContactUserBySms = false;
        if (canContact) {
            canContactUserByPhone = TitanUtils.isPhoneAvailable(getContext());
            canContactUserBySms = TitanUtils.isSmsAvailable(getContext());
        }
        // The dialog reports the chosen option to onClick, where the flags set above decide what
        // each position means.
        showContactUserMenu(titleString, canContactUserByPhone, canContactUserBySms, false, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(selectedPhoneNumber == null || getActivity() == null) {
            return;
        }
        // Position 0 means text when calling is not available but SMS is; in every other case it
        // means call. Example: phone false, SMS true, which 0 leads to doTextIntent.
        switch (which) {
            case 0:
                if (!canContactUserByPhone && canContactUserBySms) {
                    doTextIntent(selectedPhoneNumber);
                    selectedPhoneNumber = null;
                } else {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // Request code 1 matches the case in onRequestPermissionsResult;
                        // selectedPhoneNumber is kept so the call can go ahead once permission is
                        // granted.
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                    } else {
                        doCallIntent(selectedPhoneNumber);
                        selectedPhoneNumber = null;
                    }
                }
                break;
            case 1:
                doTextIntent(selectedPhoneNumber);
                selectedPhoneNumber = null;
                break;
            default:
                break;
        }
    }

    @Override
    public void selectedBroadcastAttachment(TitanBroadcastMessage broadcast) {
        // Only the first attached file is inspected; image, video and document types each open a
        // different viewer, and any other type does nothing.
        if (broadcast.getFiles().get(0).type == TitanDocumentType.IMAGE) {
            // SHOW FULLSCREEN IMAGE
            BaseFragment fullImageFragment = FullImageFragment.newInstance(broadcast.getFiles().get(0).url, getContext().getString(R.string.broadcasts_title));
            goToFragment(fullImageFragment);
        } else if (broadcast.getFiles().get(0).type == TitanDocumentType.VIDEO) {
            Intent playbackIntent = new Intent(getActivity(), VideoPlayerActivity.class);
            // The same extra key is used for the fullscreen player in fullscreenSelected.
            playbackIntent.putExtra("TITAN_FILE_ARGUMENT", broadcast.getFiles().get(0));
            startActivity(playbackIntent);
        } else if (broadcast.getFiles().get(0).type == TitanDocumentType.DOCUMENT) {
            BaseFragment pdfFragment = PDFOpenerFragment.newInstance(broadcast.getFiles().get(0),
                    broadcast.getFiles().get(0).url,
                    broadcast.getFiles().get(0).mediaId,
                    broadcast.getFiles().get(0).name);
            goToFragment(pdfFragment);
        }
    }

    @Override
    public void onRefresh() {
        commentsStore.refresh(titanBroadcastComments -> commentsUpdated(titanBroadcastComments, true));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the CALL_PHONE request from onClick; if it is denied the number is kept and
        // the options menu is rebuilt.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (selectedPhoneNumber != null) {
                        doCallIntent(selectedPhoneNumber);
                        selectedPhoneNumber = null;
                    }
                } else {
                    getActivity().invalidateOptionsMenu();
                }
                break;
            }
        }
    }

    private void doTextIntent(String phoneNumber) {
        // An sms: URI with ACTION_VIEW opens a messaging app with the number filled in, and sends
        // nothing by itself.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
        startActivity(intent);
    }

    private void doCallIntent(String phoneNumber) {
        // ACTION_CALL dials straight away rather than opening the dialer, which is why onClick
        // checks for CALL_PHONE before calling this.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        startActivity(callIntent);
    }

    @Override
    public void goToFragment(final BaseFragment fragment) {
        super.goToFragment(fragment);
        // Any navigation away also closes an open translation popup.
        if (helper != null) {
            helper.dismissPopupWindow();
        }
    }

    @Override
    public void meshIconSelected(TitanBroadcastMessage broadcast) {
        if(getContext() == null) {
            return;
        }

        String okText = getString(R.string.ok);
        String titleText = getString(R.string.mesh_networking);
        String messageText = getString(R.string.mesh_broadcast_description);
        AlertView.AlertViewAction okAction = new AlertView.AlertViewAction(okText, null);
        AlertView meshAlert = new AlertView(getContext(), AlertView.AlertViewType.INFO, titleText, messageText, okAction);
        meshAlert.show();
    }

    @Override
    public void emergencyButtonSelected(TitanBroadcastMessage broadcast) {
        if(getContext() == null) {
            return;
        }

        //TODO: GET STRINGS
        String okText = getString(R.string.ok);
        AlertView.AlertViewAction okAction = new AlertView.AlertViewAction(okText, null);
        AlertView meshAlert = new AlertView(getContext(), AlertView.AlertViewType.INFO, "Emergency Broadcast", "This is an Emergency Broadcast Message. Notifications received for this message will override Do-Not-Disturb settings on your device if Critical Notifications are enabled.", okAction);
        meshAlert.show();
    }

    @Override
    public void translationButtonSelected(final TitanBroadcastMessage broadcastMessage, View anchor) {
        // A non-null helper blocks a second translation menu until translationMenuDismissed clears
        // it.
        if (helper == null) {
            dimView();
            TitanLanguage language = broadcastStore.currentMessageLanguage(broadcastMessage);
            helper = new TranslationHelper(broadcastMessage, this);
            helper.showBroadcastTranslationMenu(anchor, language);
        }
    }

    @Override
    public void translationButtonSelected(final TitanBroadcastComment broadcastComment, View anchor) {
        if (helper == null) {
            dimView();
            helper = new TranslationHelper(broadcastComment, this);
            // The comment's current language comes from the comments store, while the message's
            // language comes from the broadcast store.
            TitanLanguage language = commentsStore.currentCommentLanguage(broadcastComment);
            helper.showBroadcastTranslationMenu(anchor, language);
        }
    }

    @Override
    public void translationHelperOptionSelected(TranslationHelper helper, final TitanLanguage language, TranslationHelper.TranslationAction action) {
        // A helper without a broadcast message was built for a comment, so this branch reloads
        // that comment in the chosen language.
        if (helper.getBroadcastMessage() == null) {
            if (commentsStore != null && commentsAdapter != null) {
                commentsAdapter.setIsTranslatingComment(helper.getBroadcastComment());
                commentsStore.reloadBroadcastComment(helper.getBroadcastComment(), language, () -> {
                    // The reload is asynchronous, so the callback checks again in case the
                    // fragment was destroyed meanwhile.
                    if (commentsAdapter == null || commentsStore == null) {
                        return;
                    }
                    commentsAdapter.updateComments(commentsStore.getItems(), commentsStore.hasMoreToLoad());
                    hideLoadingView();
                });
            } else {
                hideLoadingView();
            }
        } else {
            // For the message, only single translation and back-to-original trigger a reload;
            // other actions leave it unchanged.
            if(action.equals(TranslationHelper.TranslationAction.TRANSLATE_SINGLE) || action.equals(TranslationHelper.TranslationAction.ORIGINAL)) {
                if(commentsAdapter != null) {
                    commentsAdapter.setIsTranslatingBroadcast();
                }
                broadcastStore.reloadBroadcastMessage(helper.getBroadcastMessage(), language, message -> {
                    if (commentsAdapter == null || commentsStore == null) {
                        return;
                    }
                    if(message != null) {
                        commentsAdapter.setIsTranslatingBroadcast();
                        commentsAdapter.update(message, commentsStore.getItems(), commentsStore.hasMoreToLoad());
                    } else {
                        // A null message from the reload is treated as a failed translation and
                        // shows an error instead of updating the adapter.
                        showError(getString(R.string.message_translate_error));
                    }
                    hideLoadingView();
                });
            }
        }
    }

    @Override
    public void translationMenuDismissed() {
        // Clearing the helper lets the next translation button tap open a new menu.
        this.helper = null;
        hideLoadingView();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public boolean onSubmit(CharSequence charSequence) {
        String commentToAdd = charSequence.toString();
        // Empty input is ignored; after a send starts, the send button is disabled straight away.
        if (shouldSendBeEnabled(commentToAdd)) {
            sendComment(commentToAdd);
            disableSendButton();
        }
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void disableSendButton() {
        if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            inputView.findViewById(R.id.messageSendButton).getBackground().clearColorFilter();
        }
        inputView.getButton().setEnabled(false);
    }

    private void sendComment(String commentText) {
        if (commentsStore == null) {
            return;
        }

        // On success the returned comment is added to the adapter and the input is cleared; on
        // failure the localized error is shown, or plain "Error" if the activity or its resources
        // are gone.
        commentsStore.addComment(commentText, (comment, success) -> {
            if (success) {
                addNewComment(comment);
                if (inputView != null) {
                    inputView.getInputEditText().setText("");
                }
            } else if (getActivity() != null && getActivity().getResources() != null){
                showError(getActivity().getResources().getString(R.string.add_comment_error));
            } else {
                showError("Error");
            }

        });
    }

    /**
     * Only null or empty text is rejected, so text made only of spaces, such as "  ", still counts
     * as sendable.
     */
    private boolean shouldSendBeEnabled(String text) {
        if (text == null) {
            return false;
        }
        return !text.isEmpty();
    }

    @Override
    public void fullscreenSelected(TitanFile file) {
        // Fullscreen playback uses ExoPlayerActivity, while tapping a video attachment uses
        // VideoPlayerActivity; both get the file under the same extra key.
        Intent playbackIntent = new Intent(getActivity(), ExoPlayerActivity.class);
        playbackIntent.putExtra("TITAN_FILE_ARGUMENT", file);
        startActivity(playbackIntent);
    }

}
