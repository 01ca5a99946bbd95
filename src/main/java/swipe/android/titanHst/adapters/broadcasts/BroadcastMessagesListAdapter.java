/*
 * Turns a list of broadcast messages into a flat list of RecyclerView rows: each broadcast, a
 * divider between neighbours, and a trailing load-more row when more pages exist, or a single
 * empty-state row. buildItems also records each broadcast id's row index in broadcastItemMap, so
 * one row can later be swapped for a loading-translation copy without a full rebuild.
 * onCreateViewHolder inflates a layout per row type. The full bind fills broadcast rows and sends
 * their clicks to the listener, while the payload bind only refreshes comment counts. Video
 * players kept in the base class's videoPlayers and videoHasPlayed are released when a row is
 * recycled.
 */
package swipe.android.titanHst.adapters.broadcasts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanFile;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastMessage;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

public class BroadcastMessagesListAdapter extends BroadcastMessageAdapter<BroadcastMessagesListAdapter.BroadcastMessageListViewHolder> {

    public static final String TAG = BroadcastMessagesListAdapter.class.getSimpleName();
    /**
     * Maps a broadcast id to its index in items. It is cleared and refilled on every buildItems
     * call, so it only matches the items list built most recently.
     */
    private Map<String, Integer> broadcastItemMap = new HashMap<>();

    /**
     * The list of broadcast messages and any other items (such as loading indicators.)
     */
    public List<MessageListItem> items;

    /**
     * The context.
     */
    private Context context;

    /**
     * The logged-in user.
     */
    private TitanUser user;

    /**
     * Callbacks through which the adapter reports row events: reaching the load-more row, and taps
     * on comments, emergency, mesh, attachment, more and translate controls.
     */
    public interface BroadcastMessagesListAdapterListener {

        /**
         * An "event" signifying that the "load more" object should be bound to a request for the
         * next page of content.
         */
        void loadMoreReached();

        /**
         * An event signifying that the user just selected the comments of the given broadcast.
         *
         * @param broadcastMessage the given broadcast message.
         */
        void selectedComments(TitanBroadcastMessage broadcastMessage);

        void emergencyButtonSelected(TitanBroadcastMessage broadcastMessage);

        void meshIconSelected(TitanBroadcastMessage broadcastMessage);

        void selectedBroadcastAttachment(TitanBroadcastMessage broadcastMessage);

        void moreButtonSelected(TitanBroadcastMessage broadcastMessage, View moreButton);

        void translationButtonSelected(TitanBroadcastMessage broadcastMessage, View translateButton);
    }

    /**
     * The class or object that handling behavior for this adapter's underlying data,
     * such as fetching additional pages of data when the load-more view is bound.
     */
    private BroadcastMessagesListAdapterListener listener;

    /**
     * Constructor.
     *
     * @param context                 the context.
     * @param user                    the logged-in user.
     * @param broadcastMessages       the list of broadcast messages.
     * @param isMorePagesAvailable    whether or not more pages of data are available.
     * @param broadcastMessageAdapter the listener that handles broadcast message events.
     * @param fullscreenListener      the listener for fullscreen events.
     */
    public BroadcastMessagesListAdapter(Context context,
                                        TitanUser user,
                                        List<TitanBroadcastMessage> broadcastMessages,
                                        boolean isMorePagesAvailable,
                                        BroadcastMessagesListAdapterListener broadcastMessageAdapter,
                                        FullscreenListener fullscreenListener) {
        super(context);
        this.context = context;
        this.user = user;
        listener = broadcastMessageAdapter;
        // The initial rows are built here without any notify call, because no rows have been bound
        // yet.
        items = buildItems(broadcastMessages, isMorePagesAvailable);
        this.fullscreenListener = fullscreenListener;
    }

    /**
     * Replaces the displayed broadcast messages.
     *
     * @param broadcastMessages       the broadcast messages to display.
     * @param isMorePagesAvailable    whether or not an additional page of content is available.
     * @param notifyDatasetHasChanged whether or not to call @link{#notifyDatasetChanged()}. If
     *                                false, only the comment counts of the broadcasts are refreshed.
     */
    public void updateBroadcastMessages(List<TitanBroadcastMessage> broadcastMessages,
                                        boolean isMorePagesAvailable,
                                        boolean notifyDatasetHasChanged) {

        // Rebuilding also resets broadcastItemMap. Any loading-translation flags set earlier are
        // dropped, because buildItems always creates broadcast rows with the flag false.
        this.items = buildItems(broadcastMessages, isMorePagesAvailable);
        if (notifyDatasetHasChanged) {
            notifyDataSetChanged();
        } else {

            // MessageListItem does not override equals, so indexOf finds each item by identity and
            // returns its own index; each lookup scans the list. Only broadcast rows are notified,
            // with the "comments_updated" payload that the payload overload of onBindViewHolder
            // handles. Divider, empty and load-more rows are not rebound.
            for (MessageListItem newChatListItem : this.items) {
                int position = items.indexOf(newChatListItem);
                if (newChatListItem.broadcast != null) {
                    notifyItemChanged(position, "comments_updated");
                }
            }
        }
    }

    public void updateBroadcastMessage_LoadingTranslation(TitanBroadcastMessage broadcastMessage) {
        // The map is null-safe here: a broadcast that is not in the current list has no entry, and
        // the call then does nothing.
        Integer position = broadcastItemMap.get(broadcastMessage.getId());
        if (position == null)
            return;
        // Replaces the row with a copy whose isLoadingTranslation is true, which makes the bind
        // show loadingLayout. The overlay only goes away when a later updateBroadcastMessages
        // rebuilds the rows.
        items.set(position, new MessageListItem(broadcastMessage, true));
        notifyItemChanged(position);
    }

    /**
     * Builds the list of @link{#MessageListItem}s to display for the given list of broadcast messages.
     *
     * @param broadcastMessages    the broadcast messages set in this feed.
     * @param isMorePagesAvailable true if more pages of content are available.
     * @return the items to display.
     */
    private List<MessageListItem> buildItems(List<TitanBroadcastMessage> broadcastMessages,
                                             boolean isMorePagesAvailable) {
        broadcastItemMap.clear();
        List<MessageListItem> profilesFromBroadcasts = new ArrayList<>();

        // An empty input gives only the EMPTY row. No load-more row is added here, even if
        // isMorePagesAvailable is true.
        if (broadcastMessages.isEmpty()) {
            profilesFromBroadcasts.add(new BroadcastMessagesListAdapter.MessageListItem(BroadcastMessagesListAdapter.MessageListItem.EMPTY));
            return profilesFromBroadcasts;
        }
        for (TitanBroadcastMessage broadcastMessage : broadcastMessages) {
            profilesFromBroadcasts.add(new BroadcastMessagesListAdapter.MessageListItem(broadcastMessage, false));
            // Records the broadcast's index right after adding it. For three broadcasts the rows
            // become broadcast, divider, broadcast, divider, broadcast, divider, so the ids map to
            // 0, 2 and 4.
            broadcastItemMap.put(broadcastMessage.getId(), profilesFromBroadcasts.size() - 1);
            profilesFromBroadcasts.add(new MessageListItem(MessageListItem.DIVIDER));
        }
        // Drops the trailing divider, so dividers only sit between broadcasts. The list is known
        // to be non-empty here, so the removal cannot fail.
        profilesFromBroadcasts.remove(profilesFromBroadcasts.size() - 1);
        if (isMorePagesAvailable) {
            profilesFromBroadcasts.add(new BroadcastMessagesListAdapter.MessageListItem(BroadcastMessagesListAdapter.MessageListItem.LOAD_MORE));
        }

        return profilesFromBroadcasts;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BroadcastMessageListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Chooses the layout that matches each row type produced by buildItems.
        int layout = 0;
        switch (viewType) {
            case MessageListItem.EMPTY:
                layout = R.layout.item_empty_list_large;
                break;
            case MessageListItem.LOAD_MORE:
                layout = R.layout.item_load_more_automatic;
                break;
            case MessageListItem.BROADCAST:
                layout = R.layout.item_broadcast_message;
                break;
            case MessageListItem.DIVIDER:
                layout = R.layout.item_divider;
                break;
            default:
                break;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // The view type is passed along so the holder looks up only the views that this layout
        // contains.
        return new BroadcastMessageListViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull BroadcastMessageListViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full rebind. Otherwise only the "comments_updated" payload
        // is acted on, and it rewrites just the comments label.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            if (payloads.contains("comments_updated")) {
                MessageListItem item = items.get(position);
                // Uses the same permission test as the full bind. When the test fails, the label
                // set by the full bind is left as it is.
                if (canSendBroadcastsInOrgUnit(item.broadcast) || canOnlySendPresetsInOrgUnit(item.broadcast, user)) {
                    holder.onBindCommentsView(context, item.broadcast.getCommentsCount());
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(BroadcastMessageListViewHolder holder, int position) {

        MessageListItem item = items.get(position);
        switch (item.viewType) {
            case MessageListItem.EMPTY:
                holder.emptyList.setText(context.getResources().getString(R.string.no_broadcasts));
                break;
            case MessageListItem.LOAD_MORE:
                loadMoreReached(holder);
                break;
            case MessageListItem.BROADCAST:
                TitanBroadcastMessage broadcastMessage = item.broadcast;
                List<TitanFile> files = broadcastMessage.getFiles();
                int commentsCount = broadcastMessage.getCommentsCount();

                String dateStr = TitanUtils.formatDate(broadcastMessage.getCreatedDate(), false, false);
                // Builds the accessibility description for the whole row, in this order: the
                // unread word, sender, role, formatted date, the org unit after the "for" word,
                // and the message text. The media notice is added only when the broadcast has
                // files.
                String contentDesc = context.getString(R.string.unread) + ". ";
                contentDesc += broadcastMessage.getSenderName() + ". " + broadcastMessage.getSenderRole() + ". " + dateStr + ". " + context.getString(R.string.word_for) + ": " + broadcastMessage.getOrgUnit().name + ". ";
                contentDesc += broadcastMessage.getMessage();
                if (!files.isEmpty()) {
                    contentDesc += ". " + context.getString(R.string.media_attached);
                }
                holder.itemView.setContentDescription(contentDesc);

                // Bind the sender name and role
                String infoString = broadcastMessage.getSenderName();
                // A role is added in parentheses, so a name X with role Y shows as "X (Y)". When
                // the result is blank, the sender view is hidden instead of showing empty space.
                if (!StringUtils.isEmpty(broadcastMessage.getSenderRole())) {
                    infoString += " (" + broadcastMessage.getSenderRole() + ")";
                }

                if (StringUtils.isBlank(infoString)) {
                    holder.senderNameView.setText("");
                    holder.senderNameView.setVisibility(View.GONE);
                } else {
                    holder.senderNameView.setVisibility(View.VISIBLE);
                    holder.senderNameView.setText(infoString);
                }

                holder.orgUnitView.setText(broadcastMessage.getOrgUnit().name);
                // A scheduled time, when present, is shown instead of the creation date.
                if (broadcastMessage.scheduledTime != null) {
                    holder.dateView.setText(TitanUtils.timeAgo(broadcastMessage.scheduledTime, context));
                } else {
                    holder.dateView.setText(TitanUtils.timeAgo(broadcastMessage.getCreatedDate(), context));
                }

                // The bottom-first layout serves as either the mesh control or the translate
                // control. Its click listener is replaced on every bind, so a reused holder never
                // keeps the previous row's action.
                if (item.broadcast.fromMesh) {
                    holder.translateButton.setText(getString(R.string.mesh));
                    holder.meshIcon.setVisibility(View.VISIBLE);
                    holder.bottomFirstLayout.setOnClickListener((v) -> {
                        listener.meshIconSelected(broadcastMessage);
                    });
                }else {
                    holder.meshIcon.setVisibility(View.GONE);
                    // Character.toChars returns a surrogate pair here, because the code point is
                    // above 0xFFFF. The pair is placed before the translate label with a space
                    // between them.
                    String translate = new String(Character.toChars(0x1F30E)) + " " + getString(R.string.translate);
                    holder.translateButton.setText(translate);
                    holder.bottomFirstLayout.setOnClickListener((v) -> {
                        listener.translationButtonSelected(broadcastMessage, v);
                    });
                    if (TitanUtils.isAccessibilityNegativeColorsEnabled()|| TitanUtils.isNightModeEnabled(context)) {
                        holder.translateButton.setTextColor(TitanUtils.getTitanColor(context, R.attr.colorPrimary));
                    }
                }

                // For non-emergency rows the listener is cleared as well as the view hidden, so a
                // recycled holder does not keep another row's handler.
                if (item.broadcast.isEmergency) {
                    holder.emergencyIcon.setVisibility(View.VISIBLE);
                    holder.emergencyIcon.setOnClickListener((v) -> {
                        listener.emergencyButtonSelected(broadcastMessage);
                    });
                }else {
                    holder.emergencyIcon.setVisibility(View.GONE);
                    holder.emergencyIcon.setOnClickListener(null);
                }

                // Show the subject only when present
                String subject = item.broadcast.getSubject();
                holder.subject.setText(subject);
                if (StringUtils.isNotEmpty(subject)) {
                    holder.subject.setVisibility(View.VISIBLE);
                } else {
                    holder.subject.setVisibility(View.GONE);
                }

                // Turn web addresses, e-mails, phone numbers and map addresses into links
                holder.messageView.setAutoLinkMask(Linkify.ALL);
                holder.messageView.setText(broadcastMessage.getMessage());
                holder.messageView.setEllipsize(TextUtils.TruncateAt.END);
                holder.messageView.setTextColor(ContextCompat.getColor(context, R.color.colorText));
                holder.messageLayout.setOnClickListener(view -> selectedBroadcast(broadcastMessage));
                // Waits 1 ms on the main looper so the TextView can lay out its new text first.
                // detectEllipsize returns false while there is no layout yet. If the last line is
                // cut off, the read-more view is shown and ellipsizing is turned off.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    if (detectEllipsize(holder.messageView)) {
                        holder.readMore.setVisibility(View.VISIBLE);
                        holder.messageView.setEllipsize(null);
                    } else {
                        holder.readMore.setVisibility(View.GONE);
                    }
                }, 1);

                // Show the loading overlay while a translation is in progress.
                if (item.isLoadingTranslation) {
                    holder.loadingLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.loadingLayout.setVisibility(View.GONE);
                }

                // Configure the attachment, if present.
                configureAttachment(holder, broadcastMessage);

                holder.commentsLayout.setOnClickListener(view -> selectedBroadcast(broadcastMessage));

                // The more button and the numbered comments label appear only when the user can
                // send broadcasts, or only presets, in the broadcast's org unit. Otherwise the
                // more button is hidden and the label is the plain singular string.
                boolean canComment = canSendBroadcastsInOrgUnit(broadcastMessage);
                boolean canOnlyComment = canOnlySendPresetsInOrgUnit(broadcastMessage, user);
                if (canComment || canOnlyComment) {
                    holder.moreButton.setVisibility(View.VISIBLE);
                    holder.moreButton.setOnClickListener(view -> listener.moreButtonSelected(broadcastMessage, view));
                    holder.onBindCommentsView(context, commentsCount);
                } else {
                    holder.moreButton.setVisibility(View.GONE);
                    String comments = getString(R.string.comment);
                    holder.commentsButton.setText(comments);
                }
                break;
            case MessageListItem.DIVIDER:
                // Divider rows only get a background colour. Execution then falls into default,
                // which does nothing else.
                holder.emptyLayout.setBackgroundColor(context.getResources().getColor(R.color.divider));
            default:
                break;
        }
    }

    @Override
    public void onViewRecycled(@NonNull BroadcastMessageListViewHolder holder) {
        // The player attached to the recycled video view is found in videoPlayers by scanning for
        // the key whose value equals it, because that map is keyed by URL. It is then removed from
        // both base-class collections, released, and detached from the view, so the next row does
        // not reuse a released player.
        super.onViewRecycled(holder);
        if (holder.videoAttachmentView != null && holder.videoAttachmentView.getPlayer() != null) {
            SimpleExoPlayer player = ((SimpleExoPlayer) holder.videoAttachmentView.getPlayer());
            videoHasPlayed.remove(player);
            String url = "";
            for (String key :
                    videoPlayers.keySet()) {
                if (videoPlayers.get(key).equals(player)) {
                    url = key;
                    break;
                }
            }
            videoPlayers.remove(url);
            player.release();
            holder.videoAttachmentView.setPlayer(null);

        }
    }

    /**
     * The empty body means detaching a row runs nothing here, and the inherited implementation is
     * not called.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull BroadcastMessageListViewHolder holder) {

    }

    /**
     * Every attachment view is hidden first, so a reused holder never shows the previous row's
     * attachment. After that, only the first file decides what is shown: an image, a video, or a
     * document row. When there are no files, a recording URL leads to the audio player. Image
     * thumbnails use previewUrl when it is set and fall back to url. URLs already in failedUrls
     * are not downloaded again; the image is cleared instead.
     */
    private void configureAttachment(BroadcastMessageListViewHolder holder, TitanBroadcastMessage broadcastMessage) {
        List<TitanFile> files = broadcastMessage.getFiles();
        String url = broadcastMessage.getRecordingUrl();

        holder.playImage.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.audioPlayer.setVisibility(View.GONE);
        holder.fileLayout.setVisibility(View.GONE);
        holder.imageAttachmentView.setVisibility(View.GONE);
        holder.videoAttachmentView.setVisibility(View.GONE);
        holder.attachmentLayout.setVisibility(View.GONE);

        if (!files.isEmpty()) {
            holder.attachmentLayout.setVisibility(View.VISIBLE);

            if (files.get(0).type == TitanDocumentType.IMAGE) {

                holder.imageAttachmentView.setVisibility(View.VISIBLE);
                holder.imageAttachmentView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.imageAttachmentView.setOnClickListener((view) -> listener.selectedBroadcastAttachment(broadcastMessage));

                String thumbnailUrl = files.get(0).previewUrl != null ? files.get(0).previewUrl : files.get(0).url;
                if (!failedUrls.contains(thumbnailUrl)) {
                    downloadThumbnail(thumbnailUrl, holder);
                } else {
                    holder.imageAttachmentView.setImageDrawable(null);
                }
            } else if (files.get(0).type == TitanDocumentType.VIDEO) {
                showBroadcastVideo(broadcastMessage, holder, files.get(0));

            } else if (files.get(0).type == TitanDocumentType.DOCUMENT) {
                holder.fileLayout.setVisibility(View.VISIBLE);
                holder.fileName.setText(files.get(0).name);
                holder.fileSize.setText(context.getString(R.string.document));
                holder.fileLayout.setOnClickListener((view) -> listener.selectedBroadcastAttachment(broadcastMessage));
            }
        } else if (url != null) {
            // The holder is marked non-recyclable before the audio player is set up, so
            // RecyclerView will not hand this holder to another row.
            holder.setIsRecyclable(false);
            showBroadcastAudio(broadcastMessage, holder);
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.imageAttachmentView.setVisibility(View.GONE);
            holder.audioPlayer.setVisibility(View.GONE);
            holder.playImage.setVisibility(View.GONE);
        }
    }

    /**
     * Reports true only when the last laid-out line has ellipsized characters. A missing layout or
     * a layout with zero lines gives false.
     */
    private boolean detectEllipsize(TextView textView) {
        Layout layout = textView.getLayout();

        if (layout != null) {
            int lines = layout.getLineCount();
            if (lines > 0) {
                int ellipsisCount = layout.getEllipsisCount(lines - 1);
                return ellipsisCount > 0;
            }
        }
        return false;
    }

    /**
     * A class that represents a broadcast, divider, empty list state, or load more item.
     */
    private class MessageListItem {
        static final int EMPTY = 1;
        static final int LOAD_MORE = 2;
        static final int BROADCAST = 3;
        static final int DIVIDER = 18;
        final int viewType;
        final TitanBroadcastMessage broadcast;
        final TitanAlert alert;
        final boolean isLoadingTranslation;

        MessageListItem(int viewType) {
            this.viewType = viewType;
            this.broadcast = null;
            this.alert = null;
            this.isLoadingTranslation = false;
        }

        MessageListItem(TitanBroadcastMessage broadcast, boolean isLoadingTranslation) {
            this.viewType = BROADCAST;
            this.alert = null;
            this.broadcast = broadcast;
            this.isLoadingTranslation = isLoadingTranslation;
        }
    }

    /**
     * Both the message area and the comments area send their taps here, and both end in the
     * listener's selectedComments callback.
     */
    private void selectedBroadcast(final TitanBroadcastMessage broadcastMessage) {
        listener.selectedComments(broadcastMessage);
    }

    /**
     * Returns true if the logged-in org user has permission to send broadcasts in the given
     * broadcast org.
     *
     * @param broadcastMessage the broadcast being sent to.
     */
    private boolean canSendBroadcastsInOrgUnit(final TitanBroadcastMessage broadcastMessage) {
        // Returns true as soon as any membership the user holds in the broadcast's org unit has a
        // role with sendsBroadcasts. A null membership list gives false.
        List<TitanMembership> memberships = user.getMemberships(broadcastMessage.getOrgUnit());
        if (memberships == null) return false;
        for (TitanMembership membership : memberships) {
            if (membership.role.sendsBroadcasts) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string when no context was given, instead of throwing.
     */
    public String getString(int resId) {
        if (this.context != null) {
            return this.context.getResources().getString(resId);
        }
        return "";
    }

    /**
     * Runs each time the load-more row is bound, that is, when it scrolls into view. It shows the
     * row's spinner and asks the listener for the next page, so a rebind of the same row asks
     * again.
     */
    private void loadMoreReached(BroadcastMessageListViewHolder holder) {
        holder.loadMoreProgressBar.setVisibility(View.VISIBLE);
        listener.loadMoreReached();
    }

    static class BroadcastMessageListViewHolder extends BroadcastMessageViewHolder {

        // For empty list views
        TextView emptyList;
        View emptyLayout;

        // For "load more" indicators
        ProgressBar loadMoreProgressBar;
        View loadMoreView;


        BroadcastMessageListViewHolder(View itemView, int viewType) {
            // The base class looks up broadcast views only for BROADCAST rows. The switch below
            // fills in the few views that the other row types use.
            super(itemView, viewType == MessageListItem.BROADCAST);

            // Resolve the view objects for any views you plan to change at runtime.
            switch (viewType) {
                case MessageListItem.LOAD_MORE:
                    loadMoreView = itemView;
                    // The load-more layout's spinner uses the same progress_bar id as the
                    // broadcast layout. Only one of the two lookups runs for a given holder.
                    loadMoreProgressBar = itemView.findViewById(R.id.progress_bar);
                    break;
                case MessageListItem.EMPTY:
                    emptyList = itemView.findViewById(R.id.empty_text);
                    break;
                case MessageListItem.DIVIDER:
                    emptyLayout = itemView.findViewById(R.id.empty);
                default:
                    break;
            }
        }
    }
}
