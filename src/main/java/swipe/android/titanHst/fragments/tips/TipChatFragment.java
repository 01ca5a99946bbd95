/*
 * Chat screen for one tip: messages come from a TipMessagesStore and show in a
 * TitanMessagesListAdapter. While the tip is unresolved, a Timer polls every three seconds to
 * refresh both the tip, through ActiveTipChecker, and its messages. Adapter callbacks and menu
 * items handle sending text and attachments, translating one or all messages, muting
 * notifications, resolving the tip and opening its map. onCreate must run before onCreateView,
 * because the view reads the tip and store created there. onDestroy cancels the timer and nulls
 * the adapter and store, which turns later store and checker callbacks into no-ops.
 */
package swipe.android.titanHst.fragments.tips;

import android.content.Intent;
import android.os.Bundle;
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

import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.util.Strings;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.VideoPlayerActivity;
import swipe.android.titanHst.adapters.TitanMessagesListAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.TipsApi;
import swipe.android.titanHst.data.TipMessagesStore;
import swipe.android.titanHst.fragments.ChatFragment;
import swipe.android.titanHst.fragments.ContactMapFragment;
import swipe.android.titanHst.fragments.FullImageFragment;
import swipe.android.titanHst.fragments.PDFOpenerFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.pushnotifications.NotificationReceiverFragment;
import swipe.android.titanHst.model.ChatLocalAttachment;
import swipe.android.titanHst.model.TitanFile;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.tips.TitanTip;
import swipe.android.titanHst.model.tips.TitanTipMessage;
import swipe.android.titanHst.model.tips.TitanTipMessageMedia;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.GlideUtil;
import swipe.android.titanHst.utils.TranslationHelper;
import swipe.android.titanHst.utils.chat.commons.models.IMessage;
import swipe.android.titanHst.utils.chat.messages.MessageHolders;
import swipe.android.titanHst.utils.chat.messages.MessagesListAdapter;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.chat.CustomIncomingTextMessageViewHolder;

public class TipChatFragment extends ChatFragment
        implements MessagesListAdapter.OnLoadMoreListener,
        CustomIncomingTextMessageViewHolder.IconButtonListener,
        TranslationHelper.TranslationHelperListener, NotificationReceiverFragment, ContactMapFragment.ContactMapFragmentListener {
    public static final String TAG = "TipChatFragment";

    /**
     * Bundle key for the serialized tip; onCreate reads the entry and then removes it from the
     * arguments.
     */
    protected static final String TIP_ARGUMENT = "TIP";

    /**
     * Both the delay before the first poll and the gap between polls, in milliseconds: 3 * 1000 =
     * 3000 ms.
     */
    protected static final int POLLING_PERIOD = 3 * 1000;

    /**
     * Besides scheduling polls, a non-null value marks the fragment as live: stopTimer and
     * onDestroy null it, and tipUpdated drops results once it is null.
     */
    private Timer messagesRefreshTimer = new Timer();

    /**
     * Set when a tip refresh starts and cleared in tipUpdated, so at most one refresh is
     * outstanding at a time.
     */
    private boolean isRefreshingTip = false;

    /**
     * Assigned only in newInstance and not kept in the arguments; while it is null, polling skips
     * the tip refresh and only refreshes messages.
     */
    private ActiveTipChecker activeTipChecker;

    /**
     * Replaced by a fresh store on TRANSLATE_ALL and nulled in onDestroy; polling always reads
     * whichever store is current.
     */
    TipMessagesStore tipMessagesStore;

    /**
     * Built in onCreate and kept across view recreation until onDestroy nulls it; store callbacks
     * return early while it is null.
     */
    TitanMessagesListAdapter<TitanTipMessage> adapter = null;

    /**
     * Optional; told when polling finds the tip resolved, which is also the only case where
     * polling stops.
     */
    TipEndListener endListener;

    /**
     * Non-null only between translationButtonSelected and translationMenuDismissed, so pause and
     * navigation can dismiss its popup.
     */
    TranslationHelper helper;

    /**
     * Replaced by each polled result through updateTip.
     */
    public TitanTip tip;


    /**
     * The tip travels in the arguments bundle, but the listener and checker are set as plain
     * fields, so they exist only on this instance and are absent on one the system recreates from
     * its arguments.
     */
    public static TipChatFragment newInstance(TitanTip tip,
                                              TipEndListener endListener,
                                              ActiveTipChecker activeTipChecker) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(TIP_ARGUMENT, tip);
        TipChatFragment fragment = new TipChatFragment();
        fragment.activeTipChecker = activeTipChecker;
        fragment.endListener = endListener;
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TitanUser user = getUser();
        // With no logged-in user, an empty id is passed to the adapter.
        String currentUserId = user != null ? user.id : "";

        if (getArguments() != null) {
            tip = (TitanTip) getArguments().getSerializable(TIP_ARGUMENT);

            // After this the tip lives only in the field.
            getArguments().remove(TIP_ARGUMENT);
        }

        tipMessagesStore = new TipMessagesStore(user, tip);
        // The first page is requested before the adapter exists; loadedInitialMessages shows it
        // only if the adapter below is assigned by the time the result is delivered.
        tipMessagesStore.refresh(items -> loadedInitialMessages(items));

        MessageHolders messageHolders = getMessageHolders();

        // The image loader for media cells shows the cell's progress bar, makes a tap open the
        // matching media, and loads the bitmap with Glide. It hides the bar on success or failure
        // and casts the image view's parent to RelativeLayout to find the bar.
        this.adapter = new TitanMessagesListAdapter<>(
                currentUserId,
                messageHolders,
                this,
                (imageView, url, payload) -> {

                    //progressbar stuff
                    final View progressBar = ((RelativeLayout) imageView.getParent())
                            .findViewById(R.id.progress_bar);

                    if (progressBar == null) {
                        // A cell without a progress bar gets neither a click handler nor an image
                        // load.
                        return;
                    }

                    progressBar.setVisibility(View.VISIBLE);

                    // Matched by image URL; when no stored message matches, msg is null and a tap
                    // opens the raw URL as a full-screen image.
                    TitanTipMessage msg = findMessage(url);

                    if (msg != null) {
                        switch (msg.messageType()) {
                            case DOCUMENT:
                                // Documents hide the spinner at once, though the Glide load below
                                // still runs for them.
                                progressBar.setVisibility(View.GONE);
                                break;
                        }
                    }

                    imageView.setOnClickListener(v -> {
                        if (msg != null) {
                            // Documents open in the PDF viewer, videos in VideoPlayerActivity with
                            // the media URL as an extra, and every other type as a full-screen
                            // image titled with the chat title.
                            switch (msg.messageType()) {
                                case DOCUMENT:
                                    TitanTipMessageMedia attachment = msg.getMedia();
                                    goToFragment(PDFOpenerFragment.newInstance(new TitanFile(attachment, attachment.id)));
                                    break;
                                case VIDEO:
                                    Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                                    intent.putExtra("VIDEO_URL_ARGUMENT", msg.getMedia().url);
                                    startActivity(intent);
                                    break;
                                default:
                                    goToFragment(FullImageFragment.newInstance(msg.mediaUrl(), getTitleString()));
                                    break;
                            }
                        } else {
                            goToFragment(FullImageFragment.newInstance(url, getTitleString()));
                        }
                    });

                    // Center-cropped and scaled to 0.8 of the target size.
                    final RequestOptions options = new RequestOptions().centerCrop().sizeMultiplier(0.8F);
                    final Runnable onSuccess = () -> {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    };
                    final Runnable onFailure = () -> {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    };
                    GlideUtil.WithAsBitmap(this, imageView, url, options, onSuccess, onFailure);
                });

        this.adapter.setLoadMoreListener(this);

        // Resolved tips are never polled; an unresolved one is first refreshed after one period
        // and then every period.
        if (tip != null && !tip.isResolved()) {
            // Poll if tip has not been resolved
            if (messagesRefreshTimer == null) {
                messagesRefreshTimer = new Timer();
            }

            // TimerTask.run executes on the Timer's background thread, so both refreshes are
            // started from that thread, not the main thread.
            messagesRefreshTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    doTipRefresh();
                    refreshMessages();
                }
            }, POLLING_PERIOD, POLLING_PERIOD);
        }

        // The loading view stays up until loadedInitialMessages or a send callback hides it.
        showLoadingView();
        reloadOptionsMenu();
        reloadTitle();
    }

    /**
     * Linear scan of the store's loaded items: messages with a blank image URL are skipped, and
     * the first exact match wins.
     */
    private TitanTipMessage findMessage(String url) {
        for (TitanTipMessage message : this.tipMessagesStore.getItems()) {
            if (Strings.isEmptyOrWhitespace(message.getImageUrl())) continue;
            if (message.getImageUrl().equals(url)) {
                return message;
            }
        }
        return null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // A null root from the superclass means there is no view, so no adapter is attached.
        if (rootView == null) return null;

        setMessagesListAdapter(adapter);

        // The empty-state label shows here only if the first load has already finished with no
        // items; otherwise loadedInitialMessages shows it when the load ends.
        if (tip.isResolved() && tipMessagesStore.hasLoadedItems() && tipMessagesStore.getItems().isEmpty()) {
            TextView noMessages = rootView.findViewById(R.id.no_messages);
            noMessages.setCompoundDrawablePadding(10);
            noMessages.setVisibility(View.VISIBLE);
        }

        // A resolved tip is read-only, so the input bar and its divider are hidden.
        if (tip.isResolved()) {
            inputView.setVisibility(View.GONE);
            rootView.findViewById(R.id.input_divider).setVisibility(View.GONE);
        }

        reloadTitle();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Swaps in a bare adapter so the list stops holding this fragment's adapter, which
        // outlives the view and is attached again in onCreateView.
        setMessagesListAdapter(new MessagesListAdapter<>(getUser().id, null));
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // With the adapter and timer nulled, pending store and checker callbacks return early
        // instead of touching a destroyed fragment.
        adapter = null;

        if (messagesRefreshTimer != null) {
            messagesRefreshTimer.cancel();
        }
        messagesRefreshTimer = null;
        tipMessagesStore = null;

        super.onDestroy();
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() == null) return;

        // Without a tip nothing is inflated, not even the superclass items.
        if (tip != null) {
            inflater.inflate(R.menu.tip_chat_menu, menu);

            SpannableString s = new SpannableString(getResources().getString(R.string.resolve));
            // Colours the whole Resolve title red.
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titanRed)), 0, s.length(), 0);
            menu.findItem(R.id.resolve_tip).setTitle(s);

            menu.findItem(R.id.location).setOnMenuItemClickListener(item -> {
                goToTipMap();
                return true;
            });

            menu.findItem(R.id.toggle_notifications).setOnMenuItemClickListener(item -> {
                // Unmuting is sent at once; muting first asks for confirmation, and nothing is
                // shown if the fragment has lost its context.
                if (tip.areNotificationsMuted()) {
                    toggleNotifications(false);
                } else {
                    if (getContext() == null) return true;

                    AlertView.AlertViewAction muteAction = new AlertView.AlertViewAction(getString(R.string.mute_notifications), () -> {
                        toggleNotifications(true);
                    }, AlertView.AlertViewActionColor.RED);
                    AlertView.AlertViewAction cancel = new AlertView.AlertViewAction(getString(R.string.cancel), null);
                    String alertBody = getString(R.string.confirm_mute_notifications);
                    AlertView av = new AlertView(getContext(), AlertView.AlertViewType.INFO, null, alertBody, muteAction, cancel, AlertView.AlertViewOrientation.VERTICAL);
                    av.show();
                }
                return true;
            });

            // The title follows the current muted flag; toggleNotifications reloads the menu after
            // a confirmed change, so this runs again.
            if (tip.areNotificationsMuted()) {
                menu.findItem(R.id.toggle_notifications).setTitle(R.string.unmute_notifications);
            } else {
                menu.findItem(R.id.toggle_notifications).setTitle(R.string.mute_notifications);
            }

            // A resolved tip loses the "more" item.
            if (tip.isResolved()) {
                menu.removeItem(R.id.more);
            }
            super.inflateMenu(menu, inflater);
        }
    }

    private void goToTipMap() {
        ContactMapFragment.ContactInfo tipInfo;

        // A missing tip, a missing location and a detached fragment all show the same
        // not-shared-location message.
        if (tip == null || tip.getLocation() == null || getContext() == null) {
            showInfo(R.string.user_has_not_shared_location, null);
            return;
        }

        tipInfo = new ContactMapFragment.ContactInfo(tip.getId(), tip.getTitle(), tip.getUserPhoneNumber(), tip.getLocation(), tip.getLocationTimestamp().getTime(), tip.getBeacons());
        // The map fragment is kept in a field so later tip updates can add markers to it through
        // updateTipMap.
        contactMapFragment = ContactMapFragment.newInstance(this, getContext().getResources().getString(R.string.tip_map_title), tipInfo, ContactMapFragment.MapType.TIP);
        goToFragment(contactMapFragment);
    }

    /**
     * Once set it is never cleared, so every later tip update re-adds the tip's marker.
     */
    private ContactMapFragment contactMapFragment;

    @Override
    public void onContactMapReady() {
        updateTipMap();
    }

    /**
     * Runs when the map reports ready and after every polled tip update, rebuilding the contact
     * info from the current tip and adding a SAFE marker under the tip's id.
     */
    private void updateTipMap() {
        if(contactMapFragment == null) {
            return;
        }

        ContactMapFragment.ContactInfo tipInfo = new ContactMapFragment.ContactInfo(tip.getId(), tip.getTitle(), tip.getUserPhoneNumber(), tip.getLocation(), tip.getLocationTimestamp().getTime(), tip.getBeacons());
        contactMapFragment.addMarker(tip.getId(), tip.getLocation(), tipInfo, ContactMapFragment.MarkerType.SAFE, true);
    }

    /**
     * A true enableMute mutes. The local flag and menu change only after the server reports
     * success; on failure an error shows and nothing changes.
     */
    private void toggleNotifications(boolean enableMute) {
        ApiCache.coreApi(tip.getOrgUnit().core, TipsApi.class).toggleReceiveNotificationsForTip(tip.getId(), enableMute, (success, response) -> {
            if (!success) {
                showError(R.string.unable_to_toggle_notifications);
                return;
            }

            if (enableMute) {
                showSuccess(R.string.tip_notifications_disabled_success);
            } else {
                showSuccess(R.string.tip_notifications_enabled_success);
            }

            tip.setNotificationsMuted(enableMute);
            reloadOptionsMenu();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Resolving asks for confirmation first, and only the confirm action calls endTip; the
        // item still falls through to the superclass handler.
        if (id == R.id.resolve_tip) {
            if (getActivity() == null) return super.onOptionsItemSelected(item);

            AlertView.AlertViewAction cancel = AlertView.AlertViewAction.cancelAction(getActivity());
            String resolve = getActivity().getResources().getString(R.string.resolve);
            AlertView.AlertViewAction resolveBtn = new AlertView.AlertViewAction(resolve, () -> endTip(tip), AlertView.AlertViewActionColor.RED);
            String title = getActivity().getResources().getString(R.string.confirm);
            String msg = getActivity().getResources().getString(R.string.resolve_tip_confirmation);
            AlertView av = new AlertView(getActivity(), AlertView.AlertViewType.INFO, title, msg, cancel, resolveBtn);
            av.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * On success a message shows and the screen goes back; on failure the chat stays open with an
     * error.
     */
    private void endTip(TitanTip tip) {
        showLoadingView();

        ApiCache.coreApi(tip.getOrgUnit().core, TipsApi.class).resolveTip(tip, (success, response) -> {
            hideLoadingView();
            if (success) {
                showSuccess(R.string.tip_has_been_resolved);
                goBack();
            } else {
                showError(R.string.tip_failed_to_resolve_message);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes an open translation popup so it does not outlive the visible fragment.
        if (helper != null) {
            helper.dismissPopupWindow();
        }
    }

    private void doTipRefresh() {
        // While a refresh is outstanding, later timer ticks skip the tip refresh but still refresh
        // messages.
        if (isRefreshingTip || activeTipChecker == null) return;

        isRefreshingTip = true;
        activeTipChecker.refreshTip(tip, tip -> tipUpdated(tip));
    }

    private void tipUpdated(TitanTip updatedTip) {
        // A result arriving after stopTimer or onDestroy is dropped before isRefreshingTip is
        // cleared, so no further tip refresh can start.
        if (messagesRefreshTimer == null) return;
        updateTip(updatedTip);

        isRefreshingTip = false;

        // Polling stops only when a resolved tip arrives and an endListener is set; without a
        // listener the timer keeps running.
        if (updatedTip.isResolved() && endListener != null) {
            endListener.tipEnded(updatedTip);
            stopTimer();
        }
    }

    /**
     * Protected, so a subclass can override it; it also refreshes the map marker when a map has
     * been opened.
     */
    protected void updateTip(TitanTip updatedTip) {
        this.tip = updatedTip;
        updateTipMap();
    }

    private void refreshMessages() {
        // The local copy guards against the field being nulled or replaced between the check and
        // the call; a store that is still refreshing is skipped, so polls never overlap.
        TipMessagesStore store = tipMessagesStore;
        if (store == null || store.isRefreshing()) return;

        store.refresh(items -> receivedNewMessages(items));
    }

    /**
     * Cancelling stops future runs, and nulling the field also makes tipUpdated ignore late
     * results.
     */
    private void stopTimer() {
        if (messagesRefreshTimer != null) {
            messagesRefreshTimer.cancel();
            messagesRefreshTimer = null;
        }
    }

    /**
     * Handles the first page, both at start and after TRANSLATE_ALL replaces the store. Items are
     * appended at the end; with no items, a resolved tip shows the empty-state label if the view
     * exists.
     */
    private void loadedInitialMessages(List<TitanTipMessage> items) {
        if (adapter == null) return;

        if (!items.isEmpty()) {
            adapter.addToEnd(items, false);
        } else {
            if (tip.isResolved() && getView() != null) {
                TextView noMessages = getView().findViewById(R.id.no_messages);
                noMessages.setCompoundDrawablePadding(10);
                noMessages.setVisibility(View.VISIBLE);
            }
        }

        hideLoadingView();
        // Clears the flag set by TRANSLATE_ALL, so translationMenuDismissed can hide the loading
        // view again.
        reloadingMessages = false;
    }

    /**
     * Each polled message is added at the start, and only the last one passes true; for three
     * items the flags are false, false, true. The check is by reference, and an empty list never
     * reaches items.get because the loop body does not run.
     */
    private void receivedNewMessages(List<TitanTipMessage> items) {
        if (adapter == null) return;

        for (TitanTipMessage message : items) {
            if (message == items.get(items.size() - 1)) {
                adapter.addToStart(message, true);
            } else {
                adapter.addToStart(message, false);
            }
        }
    }

    /**
     * Older pages are appended at the end; an empty page or a destroyed adapter leaves the list as
     * it is.
     */
    private void finishedLoadingMore(List<TitanTipMessage> items) {
        if (!items.isEmpty()) {
            if (adapter != null) {
                adapter.addToEnd(items, false);
            }
        }
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        // A page is requested only while the store reports more to load.
        if (tipMessagesStore.hasMoreToLoad()) {
            tipMessagesStore.loadMore(items -> finishedLoadingMore(items));
        }
    }

    /**
     * With a pending attachment, the attachment path also sends any typed text and the method
     * returns false. Otherwise blank text is ignored and the method returns true.
     */
    @Override
    public boolean onSubmit(CharSequence input) {
        String message = input.toString();

        ChatLocalAttachment pendingAttachment = super.getLocalAttachment();
        if (pendingAttachment != null) {
            showLoadingView();

            sendAttachmentMessage(message, pendingAttachment);
            return false;
        }

        if (!Strings.isEmptyOrWhitespace(message)) {
            sendTextMessage(message);
        }

        return true;
    }

    private void sendTextMessage(String message) {
        // The store returns the local message at once and it is shown right away; the callback
        // only removes it on failure, then hides the loading view in either case.
        TitanTipMessage titanTipMessage = tipMessagesStore.sendTipMessage(message, (success, tipMessage) -> {
            if (adapter == null) return;
            if (!success) {
                if (tipMessage != null) {
                    adapter.delete(tipMessage);
                }
                Toast.makeText(getContext(), "Unable to send message!", Toast.LENGTH_SHORT).show();
            }
            hideLoadingView();
        });

        this.adapter.addToStart(titanTipMessage, true);
    }

    /**
     * The local file is uploaded first, then the returned URL is posted as a tip attachment. Any
     * typed text is sent only after that post succeeds, as a separate message, so the text lands
     * after the attachment, and the input is then cleared.
     */
    private void sendAttachmentMessage(String message, ChatLocalAttachment attachment) {
        uploadAttachment(attachment, (success, url, tempId) -> {
            if (!success) {
                hideLoadingView();
                Toast.makeText(getContext(), "Could not upload attachment!", Toast.LENGTH_SHORT).show();
                return;
            }

            tipMessagesStore.sendTipAttachment(url, attachment.type, (uploadSuccess, tipAttachment) -> {
                if (adapter == null) return;

                if (!uploadSuccess) {
                    if (tipAttachment != null) {
                        adapter.delete(tipAttachment);
                    }
                    hideLoadingView();
                    Toast.makeText(getContext(), "Could not upload attachment!", Toast.LENGTH_SHORT).show();
                } else {
                    if (tipAttachment != null) {
                        adapter.addToStart(tipAttachment, true);
                    }

                    if (!Strings.isEmptyOrWhitespace(message)) {
                        sendTextMessage(message);
                        inputView.getInputEditText().setText("");
                    } else {
                        hideLoadingView();
                    }
                }
            });

            // Runs once the attachment post has been requested after a successful upload, so the
            // pending attachment is cleared whether or not the post later succeeds.
            removeAttachment();
        }, this::hideLoadingView);
    }

    @Override
    public void onAddAttachments() {
        showAttachmentDialog();
    }

    @Override
    public String getTitleString() {
        // getString needs an attached context, so a literal title is returned without one.
        if (getContext() == null) return "Tip"; //TODO: string
        return tip == null ? getString(R.string.anonymous_tip) : tip.getTitle();
    }

    @Override
    public void goToFragment(BaseFragment fragment) {
        super.goToFragment(fragment);

        // Dismisses the translation popup so it does not stay over the next screen.
        if (helper != null) {
            helper.dismissPopupWindow();
        }
    }

    @Override
    public void translationButtonSelected(IMessage message, View target) {
        // A new helper is created for each tap; the store supplies the message's current language
        // and the session language for the menu.
        helper = new TranslationHelper(message, this);
        TitanTipMessage tipMessage = (TitanTipMessage) message;

        // Show start translations menu
        TitanLanguage currentLanguage = tipMessagesStore.currentLanguage(tipMessage);
        TitanLanguage userLanguage = tipMessagesStore.getSessionLanguage();
        dimView();
        helper.showChatTranslationMenu(target, currentLanguage, userLanguage);
    }

    @Override
    public void meshButtonSelected(IMessage message, View target) {

    }

    @Override
    public void translationHelperOptionSelected(TranslationHelper helper, TitanLanguage language, TranslationHelper.TranslationAction action) {
        // Translating one message or reverting it to the original reloads only that message,
        // showing a loading state on its cell. A null response clears that state and keeps the old
        // message.
        if (action.equals(TranslationHelper.TranslationAction.TRANSLATE_SINGLE) || action.equals(TranslationHelper.TranslationAction.ORIGINAL)) {
            TitanTipMessage message = (TitanTipMessage) helper.getMessage();
            message.setIsLoadingTranslation(true);
            adapter.update(message);
            // Stops translationMenuDismissed from hiding the loading view while the reload is
            // pending.
            reloadingMessages = true;

            tipMessagesStore.reloadMessage((TitanTipMessage) helper.getMessage(), language, responseMessage -> {
                if (adapter == null) return;
                if (responseMessage == null) message.setIsLoadingTranslation(false);
                adapter.update(responseMessage != null ? responseMessage : message);
                hideLoadingView();
                reloadingMessages = false;
            });
        } else if (action.equals(TranslationHelper.TranslationAction.TRANSLATE_ALL)) {
            showLoadingView();
            adapter.clear();
            adapter.notifyDataSetChanged();
            tipMessagesStore = new TipMessagesStore(getUser(), tip);
            tipMessagesStore.setSessionLanguage(language);
            tipMessagesStore.refresh(items -> loadedInitialMessages(items));
            reloadingMessages = true;
        }
    }

    /**
     * True while a reload started from the translation menu is pending.
     */
    private boolean reloadingMessages = false;

    @Override
    public void translationMenuDismissed() {
        helper = null;

        // If a reload was started, its completion hides the loading view instead.
        if (!reloadingMessages) hideLoadingView();
    }

    /**
     * Push notifications are ignored here; new messages and tip changes arrive only through the
     * polling timer.
     */
    @Override
    public void receivedPushNotification(TitanPushNotification notification) {

    }
}
