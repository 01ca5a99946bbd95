/*
 * Shows a user's scheduled broadcasts in a RecyclerView as a flat list of rows. There is one row
 * per broadcast with dividers between them, a centered empty-state text when there are none, and
 * an optional trailing load-more row. setReport rebuilds the rows and an id-to-position index,
 * which updateBroadcastMessage_LoadingTranslation later uses to swap one row for a copy that shows
 * a loading overlay. Binding a broadcast row fills in the sender, org unit, a readable schedule
 * and repeat line, the message text with a delayed overflow check, and a preview of at most one
 * attachment, and taps are forwarded to the listener. Video players from the superclass are
 * released as rows are recycled.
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

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanFile;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanScheduledBroadcastRepeatInterval;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastMessage;
import swipe.android.titanHst.model.broadcasts.TitanScheduledBroadcastReport;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

/**
 * Item view types are plain int constants shared by buildItems, getItemViewType,
 * onCreateViewHolder, the holder constructor and onBindViewHolder, so a new row type has to be
 * handled in all of them.
 */
public class ScheduledBroadcastsListAdapter extends BroadcastMessageAdapter<ScheduledBroadcastsListAdapter.BroadcastMessageListViewHolder> {
    public static final String TAG = BroadcastMessagesListAdapter.class.getSimpleName();

    private Context context;
    private ScheduledBroadcastsListAdapterListener listener;
    private TitanUser user;
    public List<BroadcastListItem> items;
    private TitanScheduledBroadcastReport report;
    /**
     * Maps a broadcast id to the index of its row in items, and buildItems clears and refills it,
     * so it is only valid for the current list. Example: broadcasts a and b give the rows [a,
     * divider, b] and the map {a: 0, b: 2}.
     */
    private Map<String, Integer> broadcastItemMap = new HashMap<>();

    public ScheduledBroadcastsListAdapter(Context context, TitanUser user, ScheduledBroadcastsListAdapterListener listener, FullscreenListener fullscreenListener){
        super(context);
        this.context = context;
        this.user = user;
        this.listener = listener;
        this.fullscreenListener = fullscreenListener;
    }

    /**
     * Callbacks the hosting screen implements. The click handlers set in onBindViewHolder and
     * configureAttachment call them, and loadMoreReached fires whenever the load-more row is
     * bound.
     */
    public interface ScheduledBroadcastsListAdapterListener {
        void selectedBroadcastAttachment(TitanBroadcastMessage broadcast);
        void loadMoreReached();
        void emergencyButtonSelected(TitanBroadcastMessage broadcast);
        void rescheduleSelected(TitanBroadcastMessage broadcast);
        void cancelSelected(TitanBroadcastMessage broadcast);
        void moreButtonSelected(TitanBroadcastMessage broadcast);
    }

    /**
     * A null report, or a report with no broadcast list, is ignored and the current rows stay on
     * screen; otherwise the whole list is rebuilt and fully redrawn.
     */
    public void setReport(TitanScheduledBroadcastReport report, boolean showLoadMore) {
        if (report != null && report.getScheduledBroadcasts() != null) {
            this.report = report;
            items = buildItems(report.getScheduledBroadcasts(), showLoadMore);
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces only the given broadcast's row with a copy flagged as loading, so onBindViewHolder
     * shows the loading overlay. An id that is not in the current list returns without touching
     * items, and so does any call before the first setReport, while the map is still empty.
     */
    public void updateBroadcastMessage_LoadingTranslation(TitanBroadcastMessage broadcast) {
        Integer itemIndex = broadcastItemMap.get(broadcast.getId());
        if(itemIndex == null) {
            return;
        }

        items.set(itemIndex, new BroadcastListItem(broadcast, true));
        notifyItemChanged(itemIndex);
    }

    // View types: 1 = empty, 2 = load more, 3 = broadcast, 18 = divider
    private List<BroadcastListItem> buildItems(List<TitanBroadcastMessage> broadcasts, boolean addLoadMore) {
        // The index is rebuilt together with the rows, so its positions never point into a
        // previous list.
        broadcastItemMap.clear();

        List<BroadcastListItem> newItems = new ArrayList<>();
        // With no broadcasts the list is just the empty-state row, and the load-more row is not
        // added even when requested.
        if(broadcasts.isEmpty()) {
            newItems.add(new BroadcastListItem(1));
            return newItems;
        }

        for (TitanBroadcastMessage broadcast : broadcasts) {
            newItems.add(new BroadcastListItem(broadcast, false));
            // Records the position just added, before the divider that follows it.
            broadcastItemMap.put(broadcast.getId(), newItems.size()-1);
            newItems.add(new BroadcastListItem(18));
        }

        // Delete trailing divider
        newItems.remove(newItems.size() - 1);
        // The list is non-empty here, so the last row added was a divider, and removing it leaves
        // the last broadcast at the end with load-more after it. Example: three broadcasts give
        // five rows, or six with load-more.
        if(addLoadMore) {
            newItems.add(new BroadcastListItem(2));
        }
        return newItems;
    }

    /**
     * One row of the list: either a bare view type (empty, load more or divider) with no
     * broadcast, or a type 3 broadcast row carrying the loading-translation flag. Both
     * constructors leave alert null.
     */
    private class BroadcastListItem {
        final int viewType;
        final TitanBroadcastMessage broadcast;
        final boolean isLoadingTranslation;
        final TitanAlert alert;

        BroadcastListItem(int viewType) {
            this.viewType = viewType;
            this.broadcast = null;
            this.alert = null;
            this.isLoadingTranslation = false;
        }

        BroadcastListItem(TitanBroadcastMessage broadcast, boolean isLoadingTranslation) {
            this.viewType = 3;
            this.alert = null;
            this.broadcast = broadcast;
            this.isLoadingTranslation = isLoadingTranslation;
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero rows until setReport has built the list at least once.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return this.items.get(position).viewType;
    }

    @NonNull
    @Override
    public BroadcastMessageListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each view type inflates its own layout, and the same type number goes to the holder so
        // it looks up only the views that layout contains.
        int layout = 0;

        switch (viewType) {
            case 3:
                layout = R.layout.item_broadcast_message;
                break;
            case 1:
                layout = R.layout.item_text_center;
                break;
            case 18:
                layout = R.layout.item_divider;
                break;
            case 2:
                layout = R.layout.item_load_more_automatic;
                break;
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new BroadcastMessageListViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull final BroadcastMessageListViewHolder holder, int position) {
        BroadcastListItem item = items.get(position);
        switch (item.viewType) {
            case 1:
                holder.titleText.setText(context.getResources().getString(R.string.no_broadcasts));
                break;
            case 2:
                // Binding the trailing row counts as reaching the end of the list, so the host is
                // asked for more every time this row is bound.
                loadMoreReached(holder);
                break;
            case 18:
                holder.emptyLayout.setBackgroundColor(context.getResources().getColor(R.color.divider));
                break;
            case 3:
                final TitanBroadcastMessage broadcast = item.broadcast;

                holder.scheduleLayout.setVisibility(View.VISIBLE);

                List<TitanFile> files = broadcast.getFiles();
                String createdDate = TitanUtils.formatDate(broadcast.getCreatedDate(), false, false);


                // Spoken description for the whole row: the unread label, sender, role, created
                // date, org unit and message, plus a media note when files are attached, separated
                // by periods.
                String contentDescription = context.getString(R.string.unread) + ". ";
                contentDescription += broadcast.getSenderName() + ". ";
                contentDescription += broadcast.getSenderRole() + ". ";
                contentDescription += createdDate + ". ";
                contentDescription += context.getString(R.string.word_for) + ": " + broadcast.getOrgUnit().name + ". ";
                contentDescription += broadcast.getMessage();
                if (!files.isEmpty()) {
                    contentDescription += ". " + context.getString(R.string.media_attached);
                }

                holder.itemView.setContentDescription(contentDescription);
                // The visible sender line appends the role in parentheses only when the role is
                // non-empty.
                String showSenderName = broadcast.getSenderName();
                if(!StringUtils.isEmpty(broadcast.getSenderRole())) {
                    showSenderName += " ("+broadcast.getSenderRole()+")";
                }
                holder.senderNameView.setText(showSenderName);
                // INVISIBLE hides the date but keeps its space in the layout; scheduled rows show
                // the schedule line instead.
                holder.dateView.setVisibility(View.INVISIBLE);
                holder.orgUnitView.setText(broadcast.getOrgUnit().name);
                displayScheduleIntervalText(broadcast,holder);
                // Hides the comments and the first bottom bar and shows the schedule buttons, so
                // the broadcast layout presents only the scheduling actions here.
                holder.commentsLayout.setVisibility(View.GONE);
                holder.bottomFirstLayout.setVisibility(View.GONE);
                holder.scheduleButtonLayout.setVisibility(View.VISIBLE);
                holder.rescheduleIcon.setOnClickListener(view -> listener.rescheduleSelected(broadcast));
                holder.rescheduleButton.setOnClickListener(view -> listener.rescheduleSelected(broadcast));
                // Both branches set the click listener because holders are reused; clearing it
                // keeps a handler left from an emergency row from firing on a normal broadcast.
                if(item.broadcast.isEmergency){
                    holder.emergencyIcon.setVisibility(View.VISIBLE);
                    holder.emergencyIcon.setOnClickListener(view -> listener.emergencyButtonSelected(broadcast));
                } else {
                    holder.emergencyIcon.setVisibility(View.GONE);
                    holder.emergencyIcon.setOnClickListener(null);
                }
                holder.messageView.setAutoLinkMask(Linkify.ALL);
                holder.messageView.setText(broadcast.getMessage());
                // End ellipsizing is set on every bind so the posted overflow check below sees the
                // truncated layout.
                holder.messageView.setEllipsize(TextUtils.TruncateAt.END);
                holder.messageView.setTextColor(ContextCompat.getColor(context, R.color.colorText));
                holder.messageLayout.setOnClickListener(view -> selectedBroadcast(broadcast));

                // Posted to the main looper so the check runs after the text view has a layout;
                // detectEllipsize returns false while none exists. When the last line is
                // ellipsized, read-more is shown and ellipsizing is turned off.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    boolean messageOverflows = detectEllipsize(holder.messageView);
                    if (messageOverflows) {
                        holder.readMore.setVisibility(View.VISIBLE);
                        holder.messageView.setEllipsize(null);
                    } else {
                        holder.readMore.setVisibility(View.GONE);
                    }
                }, 1);

                // The overlay follows the flag set by updateBroadcastMessage_LoadingTranslation;
                // rows built by setReport start with it hidden.
                if (item.isLoadingTranslation) {
                    holder.loadingLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.loadingLayout.setVisibility(View.GONE);
                }

                configureAttachment(holder, broadcast);

                holder.cancelLayout.setOnClickListener(view -> listener.cancelSelected(broadcast));
                holder.moreButton.setOnClickListener(view -> listener.moreButtonSelected(item.broadcast));

                break;
        }
    }

    // region video logic
    @Override
    public void onViewRecycled(@NonNull ScheduledBroadcastsListAdapter.BroadcastMessageListViewHolder holder) {
        super.onViewRecycled(holder);
        // Cleans up only rows that still hold a player. The player is dropped from the played set,
        // its URL entry is removed from the shared map, and it is released and detached so a
        // rebound row never holds a released player.
        if (holder.videoAttachmentView != null && holder.videoAttachmentView.getPlayer() != null) {
            SimpleExoPlayer videoPlayer = (SimpleExoPlayer) holder.videoAttachmentView.getPlayer();
            // Remember this videoplayer is playable again!
            videoHasPlayed.remove(videoPlayer);
            String toRemove = "";
            // The map is keyed by URL, so the player's entry is found by a linear search comparing
            // players.
            for (String url : videoPlayers.keySet()) {
                Player player = videoPlayers.get(url);
                if (player.equals(videoPlayer)) {
                    toRemove = url;
                    break;
                }
            }
            videoPlayers.remove(toRemove);
            videoPlayer.release();

            holder.videoAttachmentView.setPlayer(null);
        }
    }

    /**
     * Detaching a row does nothing here; players are released only when the row is recycled.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull ScheduledBroadcastsListAdapter.BroadcastMessageListViewHolder holder) {

    }

    /**
     * Holders are reused, so every attachment view is hidden first and then only the views for
     * this broadcast are shown. Only the first file decides the preview (image, video or
     * document); with no files, a recording URL shows the audio player instead.
     */
    private void configureAttachment(BroadcastMessageListViewHolder holder, TitanBroadcastMessage broadcast) {
        List<TitanFile> attachments = broadcast.getFiles();
        String recordingUrl = broadcast.getRecordingUrl();

        holder.playImage.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.audioPlayer.setVisibility(View.GONE);
        holder.fileLayout.setVisibility(View.GONE);
        holder.imageAttachmentView.setVisibility(View.GONE);
        holder.videoAttachmentView.setVisibility(View.GONE);
        // Hide attachment view by default
        holder.attachmentLayout.setVisibility(View.GONE);

        // Get Broadcast Attachment
        if(!attachments.isEmpty()) {
            // Show attachment view
            holder.attachmentLayout.setVisibility(View.VISIBLE);

            // Images get a white background and a visible progress bar while downloadThumbnail
            // loads the preview URL, or the file URL when the file has no preview.
            if (attachments.get(0).type == TitanDocumentType.IMAGE) {
                holder.imageAttachmentView.setVisibility(View.VISIBLE);
                holder.imageAttachmentView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.imageAttachmentView.setOnClickListener(view -> listener.selectedBroadcastAttachment(broadcast));

                // Image preview
                TitanFile file = attachments.get(0);
                String showUrl = file.previewUrl != null ? file.previewUrl : file.url;

                // URLs in the superclass's failed set are not downloaded again; the image is
                // cleared so a reused holder does not keep another row's picture.
                if (!failedUrls.contains(showUrl)) {
                    downloadThumbnail(showUrl, holder);
                } else {
                    holder.imageAttachmentView.setImageDrawable(null);
                }


            } else if(attachments.get(0).type == TitanDocumentType.VIDEO){
                showBroadcastVideo(broadcast, holder, attachments.get(0));
            } else if(attachments.get(0).type == TitanDocumentType.DOCUMENT) {
                holder.fileLayout.setVisibility(View.VISIBLE);
                holder.fileName.setText(attachments.get(0).name);
                holder.fileSize.setText(context.getString(R.string.document));
                holder.fileLayout.setOnClickListener(view -> listener.selectedBroadcastAttachment(broadcast));
            }
        } else if(recordingUrl != null) {
            // Marks this audio holder as non-recyclable, so RecyclerView will not reuse it for
            // other rows while the flag is set.
            holder.setIsRecyclable(false);
            showBroadcastAudio(broadcast, holder);
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.imageAttachmentView.setVisibility(View.GONE);
            holder.audioPlayer.setVisibility(View.GONE);
            holder.playImage.setVisibility(View.GONE);
        }

    }

    /**
     * Holds the views for every row type, but looks up only the fields for its own view type and
     * leaves the rest null, so onBindViewHolder must read only the fields that match the row's
     * type. The superclass is told whether this is a broadcast row.
     */
    static class BroadcastMessageListViewHolder extends BroadcastMessageViewHolder {
        TextView titleText;
        View loadMoreView;
        View emptyLayout;
        ProgressBar loadMoreProgressBar;

        BroadcastMessageListViewHolder(View itemView, int viewType) {
            super(itemView, viewType == 3);
            switch (viewType) {
                case 3:
                    break;
                case 1:
                    titleText = itemView.findViewById(R.id.title_text);
                    break;
                case 18:
                    emptyLayout = itemView.findViewById(R.id.empty);
                    break;
                case 2:
                    loadMoreView = itemView;
                    loadMoreProgressBar = itemView.findViewById(R.id.progress_bar);
                    break;
            }

        }
    }

    /**
     * Builds the schedule line from scheduledTime and the repeat line from scheduleInterval; both
     * formatters use the default locale.
     */
    private void displayScheduleIntervalText(TitanBroadcastMessage broadcast,BroadcastMessageViewHolder holder){
        SimpleDateFormat hourMinFormat = new SimpleDateFormat("h:mm aa");
        SimpleDateFormat monthDateFormat = new SimpleDateFormat("MMM dd,");
        Date todayDate = new Date();
        Date scheduledDate = broadcast.scheduledTime;
        Calendar current = Calendar.getInstance();
        Calendar schedule = Calendar.getInstance();
        current.setTime(todayDate);
        schedule.setTime(scheduledDate);
        String date = "";

        int todayDay = schedule.get(Calendar.DAY_OF_YEAR);
        int currentDay = current.get(Calendar.DAY_OF_YEAR);
        int scheduleYear = schedule.get(Calendar.YEAR);
        // todayDay holds the scheduled date's day of the year and currentDay holds today's. Labels
        // are chosen only within the same year: the same day reads today, one day later tomorrow,
        // a difference of up to 7 the weekday name, and anything else the month and day. Example:
        // today day 100 and scheduled day 104 shows the capitalized weekday name, while a date
        // early in the next year falls through to month and day.
        int currentYear = current.get(Calendar.YEAR);

        //DATE
        if ((currentDay == todayDay && scheduleYear == currentYear)) {
            date = getString(R.string.today);
        } else if (currentDay == todayDay - 1 && scheduleYear == currentYear) {
            date = getString(R.string.tomorrow);
        }else if(todayDay - currentDay <= 7 && scheduleYear == currentYear){
            date = schedule.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
            date = WordUtils.capitalize(date);
        } else {
            date = monthDateFormat.format(schedule.getTime());
        }

        //SCHEDULE TIME
        holder.scheduleText.setText(getString(R.string.scheduled_at,date, hourMinFormat.format(scheduledDate)));

        //REPEAT INTERVAL
        if(!StringUtils.isEmpty(broadcast.scheduleInterval) && !broadcast.scheduleInterval.equals("null")) {
            // Reached only for a non-empty interval other than the literal text null; any other
            // value hides the repeat line.
            String interval = broadcast.scheduleInterval;
            String intervalLow = interval.toLowerCase();
            String scheduleIntervalString = "";
            // Checks run from most to least specific on lowercase substrings: all seven days read
            // as daily, the five weekdays as weekdays, only Saturday and Sunday as weekends, any
            // other day list as a weekly list, and anything else is looked up as a repeat-interval
            // enum value. mon counts only when monthly is absent, so monthly reaches the enum
            // lookup, while mon, wed gives a weekly Mon, Wed.
            if(intervalLow.contains("mon") && intervalLow.contains("tue") && intervalLow.contains("wed") && intervalLow.contains("thu") &&
                    intervalLow.contains("fri") && intervalLow.contains("sat") && intervalLow.contains("sun")){
                scheduleIntervalString = getString(R.string.repeats,getString(R.string.daily));
            } else if(intervalLow.contains("mon") && intervalLow.contains("tue") && intervalLow.contains("wed") && intervalLow.contains("thu") &&
                    intervalLow.contains("fri")){
                scheduleIntervalString = getString(R.string.repeats,getString(R.string.weekly_weekdays));
            } else if(intervalLow.contains("sat") && intervalLow.contains("sun") && !intervalLow.contains("mon") && !intervalLow.contains("tue") &&
                    !intervalLow.contains("wed") && !intervalLow.contains("thu") && !intervalLow.contains("fri")){
                scheduleIntervalString = getString(R.string.repeats,getString(R.string.weekly_weekends));
            } else if(intervalLow.contains("mon") && !intervalLow.contains("monthly") || intervalLow.contains("tue") || intervalLow.contains("wed") || intervalLow.contains("thu") ||
                    intervalLow.contains("fri") || intervalLow.contains("sat") || intervalLow.contains("sun")){
                scheduleIntervalString = getString(R.string.repeats,getString(R.string.weekly_placeholder,getWeeklyIntervalString(intervalLow)));
            } else {
                scheduleIntervalString = getString(R.string.repeats, WordUtils.capitalize(TitanScheduledBroadcastRepeatInterval.fromValue(intervalLow).name().toLowerCase()));
            }
            holder.intervalText.setVisibility(View.VISIBLE);
            holder.intervalText.setText(scheduleIntervalString);
        }else {
            holder.intervalText.setVisibility(View.GONE);
        }
    }

    /**
     * Splits on commas with any surrounding whitespace, capitalizes each part and rejoins them
     * with a comma and space; e.g. mon,wed , fri gives Mon, Wed, Fri.
     */
    private String getWeeklyIntervalString(String scheduleInterval){
        String weeklyInterval = "";
        List<String> items = Arrays.asList(scheduleInterval.split("\\s*,\\s*"));

        for(String day : items){
            weeklyInterval += WordUtils.capitalize(day);
            if(items.indexOf(day) != items.size() - 1) {
                weeklyInterval += ", ";
            }
        }
        return weeklyInterval;
    }

    /**
     * Inspects only the last line, where end truncation puts the ellipsis; with no layout or no
     * lines it reports no overflow.
     */
    private boolean detectEllipsize(TextView mTextView) {
        Layout mLayout = mTextView.getLayout();
        int ellipsisCount;
        if (mLayout != null) {
            if (mLayout.getLineCount() > 0) {
                ellipsisCount = mLayout.getEllipsisCount(mLayout.getLineCount() - 1);
                return ellipsisCount > 0;
            }
        }
        return false;
    }

    private void selectedBroadcast(TitanBroadcastMessage broadcast) {
    }

    /**
     * True when any of the user's memberships in the broadcast's org unit has a role that sends
     * broadcasts; null memberships count as none.
     */
    private boolean canSendBroadcastsInOrgUnit(TitanBroadcastMessage broadcast) {
        List<TitanMembership> memberships = user.getMemberships(broadcast.getOrgUnit());
        if (memberships == null) return false;

        for (TitanMembership membership : memberships) {
            if (membership.role.sendsBroadcasts) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string instead of resolving the resource when no context is held.
     */
    public String getString(int id) {
        String result = "";
        if(this.context != null) {
            result = this.context.getResources().getString(id);
        }
        return result;
    }

    /**
     * Same fallback, with the strings passed as the resource's format arguments.
     */
    public String getString(int id, String... formatArgs) {
        String result = "";
        if(this.context != null) {
            result = this.context.getResources().getString(id, (Object[]) formatArgs);
        }
        return result;
    }

    // region Load More
    private void loadMoreReached(BroadcastMessageListViewHolder holder) {
        // Shows the row's spinner and then asks the host for the next page.
        holder.loadMoreProgressBar.setVisibility(View.VISIBLE);
        listener.loadMoreReached();
    }
}
