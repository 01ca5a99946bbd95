/*
 * Backs a RecyclerView that shows one broadcast message as a header row, followed by its comments,
 * a no-comments placeholder when there are none, and an optional load-more row. buildItems turns
 * the message's comments into a flat list of immutable BroadcastCommentItem entries, and each
 * row's viewType picks both the layout and the branch of onBindViewHolder. update, updateViews and
 * updateComments rebuild that list, while addComment and the two setIsTranslating methods change
 * single entries and notify only the affected rows. User actions and reaching the load-more row
 * are reported to a BroadcastCommentsAdapterListener. A LinearLayoutManager has to be supplied
 * through setLayoutManager before any call that scrolls.
 */
package swipe.android.titanHst.adapters.broadcasts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanFile;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastComment;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastMessage;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

/**
 * Adapter whose row list always starts with the message header at index 0. Row kinds are told
 * apart by BroadcastCommentItem.viewType rather than by separate lists.
 */
public class BroadcastCommentsAdapter extends BroadcastMessageAdapter<BroadcastCommentsAdapter.BroadcastCommentViewHolder> {

    private TitanUser user;
    private BroadcastCommentsAdapterListener listener;
    private TitanBroadcastMessage broadcastMessage;
    /**
     * Flat row model: header, then either the no-comments placeholder or the comments, then an
     * optional load-more row.
     */
    private List<BroadcastCommentItem> items;
    private LinearLayoutManager layoutManager;
    /**
     * Adapter position of the first comment row. It is 1 after a rebuild that has comments, 2 when
     * the placeholder sits at index 1, and it is also where addComment inserts new comments.
     */
    private int commentsStartIndex = 0;
    /**
     * Tells addComment whether to insert a new row or to overwrite the last row.
     */
    private boolean hasComments = false;
    /**
     * When true, the header shows the schedule block, and the date line uses the created date
     * instead of scheduledTime.
     */
    private boolean fromScheduledList=false;

    /**
     * fullscreenListener is a field of the base adapter. buildItems runs here and sets hasComments
     * and commentsStartIndex as a side effect.
     */
    public BroadcastCommentsAdapter(TitanUser user, Context context, TitanBroadcastMessage broadcastMessage, List<TitanBroadcastComment> comments, boolean hasMoreComments, BroadcastCommentsAdapterListener listener, FullscreenListener fullscreenListener,boolean fromScheduledList) {
        super(context);
        this.user = user;
        this.listener = listener;
        this.broadcastMessage = broadcastMessage;
        this.fullscreenListener = fullscreenListener;
        this.items = buildItems(comments, hasMoreComments);
        this.fromScheduledList =fromScheduledList;
    }

    /**
     * New comments go to commentsStartIndex, so the newest one appears directly under the header,
     * above the older comments.
     */
    public void addComment(TitanBroadcastComment comment){
        if (hasComments) {
            items.add(commentsStartIndex, new BroadcastCommentItem(comment, false));
            notifyItemInserted(commentsStartIndex);
        } else {
            // With no comments and no load-more row, the list is [header, placeholder], so index 1
            // is overwritten in place, and commentsStartIndex becomes 1 for later inserts.
            items.set(items.size() - 1, new BroadcastCommentItem(comment, false));
            notifyItemChanged(items.size() - 1);
            hasComments = true;
            commentsStartIndex = items.size() - 1;
        }
        // Uses layoutManager, so setLayoutManager must have been called first.
        scrollToTopComment();
    }

    /**
     * The message is swapped before the rebuild, so the header binds with the new data when rows
     * are redrawn.
     */
    public void update(TitanBroadcastMessage broadcastMessage, List<TitanBroadcastComment> comments, boolean hasMoreComments) {
        this.broadcastMessage = broadcastMessage;
        updateComments(comments, hasMoreComments);
    }

    /**
     * Rebuilding also resets commentsStartIndex and hasComments. Call it before anything
     * that reads those fields.
     */
    private List<BroadcastCommentItem> buildItems(List<TitanBroadcastComment> comments, boolean hasMoreComments) {
        // The header always comes first. setIsTranslatingBroadcast and the header bind both depend
        // on it being at index 0.
        List<BroadcastCommentItem> newItems = new ArrayList<>();
        newItems.add(new BroadcastCommentItem(BroadcastCommentItem.TYPE_HEADER));

        // Example: three comments with hasMoreComments gives [header, c1, c2, c3, loadMore] with
        // start 1. No comments and no more gives [header, noComments] with start 2.
        hasComments = !comments.isEmpty();
        if (comments.size() == 0) {
            newItems.add(new BroadcastCommentItem(BroadcastCommentItem.TYPE_NO_COMMENTS));
        }
        commentsStartIndex = newItems.size();
        for (TitanBroadcastComment comment : comments) {
            newItems.add(new BroadcastCommentItem(comment, false));
        }
        if (hasMoreComments) {
            newItems.add(new BroadcastCommentItem(BroadcastCommentItem.TYPE_LOAD_MORE));
        }
        return newItems;
    }

    /**
     * Full rebuild followed by a blanket refresh, without the per-row payload notifications of
     * updateComments.
     */
    public void updateViews(List<TitanBroadcastComment> comments, boolean hasMoreComments) {
        this.items = buildItems(comments, hasMoreComments);
        notifyDataSetChanged();
    }

    /**
     * Rebuilding also clears any isLoadingTranslation flags that the setIsTranslating methods set,
     * because buildItems creates every item with false.
     */
    public void updateComments(List<TitanBroadcastComment> comments, boolean hasMoreComments) {
        int oldSize = this.items.size();
        this.items = buildItems(comments, hasMoreComments);
        // Every row is notified as changed with a payload. Only the two-argument onBindViewHolder
        // is overridden, so each row does a full rebind. When the row count changes, the whole
        // list is reported as changed instead.
        if (oldSize != this.items.size()) {
            notifyDataSetChanged();
            return;
        }
        for (BroadcastCommentItem item : this.items) {
                notifyItemChanged(this.items.indexOf(item), "comments_updated");
        }
    }

    public void scrollToTopComment() {
        // Scrolls so the first comment row sits 400 pixels below the top of the list, which leaves
        // part of the header visible above it.
        layoutManager.scrollToPositionWithOffset(commentsStartIndex, 400);
    }

    public void setIsTranslatingBroadcast() {
        // Items are immutable, so showing the loading state means replacing the header item with
        // one whose flag is set.
        items.set(0, new BroadcastCommentItem(BroadcastCommentItem.TYPE_HEADER, true));
        notifyItemChanged(0);
    }

    /**
     * Only the first item whose comment equals the given one is replaced. Header, placeholder and
     * load-more items have a null comment and are skipped.
     */
    public void setIsTranslatingComment(TitanBroadcastComment comment) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).comment != null && items.get(i).comment.equals(comment)) {
                items.set(i, new BroadcastCommentItem(comment, true));
                notifyItemChanged(i);
                break;
            }
        }
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The returned value is one of the BroadcastCommentItem type constants, which
        // onCreateViewHolder and the view holder constructor switch on.
        return items.get(position).viewType;
    }

    @Override
    public BroadcastCommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than the four constants leaves layout at 0 for the inflate call.
        int layout = 0;
        switch (viewType) {
            case BroadcastCommentItem.TYPE_NO_COMMENTS:
                layout = R.layout.item_empty_list_fill;
                break;
            case BroadcastCommentItem.TYPE_COMMENT:
                layout = R.layout.item_comment;
                break;
            case BroadcastCommentItem.TYPE_LOAD_MORE:
                layout = R.layout.item_load_more_small;
                break;
            case BroadcastCommentItem.TYPE_HEADER:
                layout = R.layout.item_broadcast_message;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // The view type is passed on so the holder looks up only the views that exist in that
        // layout.
        return new BroadcastCommentViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final BroadcastCommentViewHolder holder, int position) {
        // The row kind comes from the item, not from the holder, so a holder is always bound with
        // the branch that matches the item's type.
        final BroadcastCommentItem item = items.get(position);
        switch (item.viewType) {
            case BroadcastCommentItem.TYPE_HEADER:
                final List<TitanFile> files = broadcastMessage.getFiles();
                String date = TitanUtils.formatDate(broadcastMessage.getCreatedDate(), false, false);
                // Spoken summary for accessibility services, joining sender, role, date, org unit
                // and message text with periods. A media note is added when files are attached.
                String contentDescription = context.getString(R.string.unread) + ". " + broadcastMessage.getSenderName() + ". " + broadcastMessage.getSenderRole() + ". " + date + ". " + context.getString(R.string.word_for) + ": " + broadcastMessage.getOrgUnit().name + ". " + broadcastMessage.getMessage();
                if (!files.isEmpty()) {
                    contentDescription += ". " + context.getString(R.string.media_attached);
                }
                holder.itemView.setContentDescription(contentDescription);
                String nameText = broadcastMessage.getSenderName();
                // The role goes in parentheses after the name only when it is non-empty, for
                // example "Sam (Manager)".
                if(!StringUtils.isEmpty(broadcastMessage.getSenderRole())) {
                    nameText += " (" + broadcastMessage.getSenderRole() + ")";
                }
                // A blank name line, for example when both name and role are empty, hides the view
                // entirely instead of leaving an empty gap.
                if(StringUtils.isBlank(nameText)) {
                    holder.senderNameView.setText("");
                    holder.senderNameView.setVisibility(View.GONE);
                } else {
                    holder.senderNameView.setVisibility(View.VISIBLE);
                    holder.senderNameView.setText(nameText);
                }

                holder.orgUnitView.setText(broadcastMessage.getOrgUnit().name);

                // Outside the scheduled list, a message that has a scheduled time shows how long
                // ago it was scheduled. Otherwise, and always inside the scheduled list, the
                // created date is used.
                if (broadcastMessage.scheduledTime != null&&!fromScheduledList) {
                    holder.dateView.setText(TitanUtils.timeAgo(broadcastMessage.scheduledTime, context));
                } else {
                    holder.dateView.setText(TitanUtils.timeAgo(broadcastMessage.getCreatedDate(), context));
                }

                // Holders are recycled, so the schedule block is hidden explicitly when it is not
                // needed.
                if (fromScheduledList){
                    holder.scheduleLayout.setVisibility(View.VISIBLE);
                    displayScheduleIntervalText(broadcastMessage,holder);
                }else {
                    holder.scheduleLayout.setVisibility(View.GONE);
                }
                // Mesh messages reuse the translate button area as a mesh label and route the tap
                // to meshIconSelected. All other messages get a globe emoji followed by the
                // translate text.
                if(broadcastMessage.fromMesh){
                    holder.translateButton.setText(R.string.mesh);
                    holder.meshIcon.setVisibility(View.VISIBLE);
                    holder.bottomFirstLayout.setOnClickListener(__ -> this.listener.meshIconSelected(broadcastMessage));
                }else{
                    holder.meshIcon.setVisibility(View.GONE);
                    String unicode = new String(Character.toChars(0x1F30E)) + " " + context.getResources().getString(R.string.translate);
                    holder.translateButton.setText(unicode);
                    holder.bottomFirstLayout.setOnClickListener(__ -> this.listener.translationButtonSelected(broadcastMessage, __));
                    if (TitanUtils.isAccessibilityNegativeColorsEnabled() || TitanUtils.isNightModeEnabled(context)) {
                        holder.translateButton.setTextColor(TitanUtils.getTitanColor(context, R.attr.colorPrimary));
                    }
                }

                if(broadcastMessage.isEmergency){
                    holder.emergencyIcon.setVisibility(View.VISIBLE);
                    holder.emergencyIcon.setOnClickListener(__ -> this.listener.emergencyButtonSelected(broadcastMessage));
                }else{
                    holder.emergencyIcon.setVisibility(View.GONE);
                    holder.emergencyIcon.setOnClickListener(null);
                }

                String subject =broadcastMessage.getSubject();
                holder.subject.setText(subject);
                if (StringUtils.isNotEmpty(subject)) {
                    holder.subject.setVisibility(View.VISIBLE);
                } else {
                    holder.subject.setVisibility(View.GONE);
                }

                // Under negative-colors accessibility or night mode, the translate text takes the
                // theme's primary color, which is also applied again for non-mesh messages.
                if (TitanUtils.isAccessibilityNegativeColorsEnabled() || TitanUtils.isNightModeEnabled(context)) {
                    holder.translateButton.setTextColor(TitanUtils.getTitanColor(context, R.attr.colorPrimary));
                }

                // Links are detected automatically, and the message is reset to unlimited lines
                // with no ellipsis before the check below runs.
                holder.messageView.setAutoLinkMask(Linkify.ALL);
                holder.messageView.setText(broadcastMessage.getMessage());
                holder.messageView.setEllipsize(null);
                holder.messageView.setMaxLines(Integer.MAX_VALUE);
                holder.messageView.setTextColor(ContextCompat.getColor(context, R.color.colorText));

                // Check for ellipsis once the text has been laid out
                Handler handler = new Handler(Looper.getMainLooper());
                // Posted with a 1 ms delay so the check runs after the TextView has a Layout.
                // Until then getLayout can return null and detectEllipsize reports false.
                handler.postDelayed(() -> {
                    boolean isEllipsized = detectEllipsize(holder.messageView);
                    if (isEllipsized) {
                        holder.readMore.setVisibility(View.VISIBLE);
                        holder.messageView.setEllipsize(null);
                    } else {
                        holder.readMore.setVisibility(View.GONE);
                    }
                }, 1);

                // The loading overlay reflects the flag set through setIsTranslatingBroadcast.
                if (item.isLoadingTranslation) {
                    holder.loadingLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.loadingLayout.setVisibility(View.GONE);
                }

                // Resets and then shows the single attachment view that fits the message. The
                // header layout's own comments section is kept hidden because the comments are
                // separate rows here.
                configureAttachment(holder, broadcastMessage);
                holder.commentsLayout.setVisibility(View.GONE);
                // The more button appears for members who may send broadcasts or only presets in
                // the message's org unit. Otherwise it is hidden and keeps any earlier click
                // listener.
                if (canSendBroadcastsInOrgUnit(broadcastMessage) || canOnlySendPresetsInOrgUnit(broadcastMessage, user)) {
                    holder.moreButton.setVisibility(View.VISIBLE);
                    holder.moreButton.setOnClickListener(__ -> listener.moreButtonSelected(broadcastMessage, __));
                } else {
                    holder.moreButton.setVisibility(View.GONE);
                }
                break;
            case BroadcastCommentItem.TYPE_COMMENT:
                // A null roleName adds nothing, for example "Ann Lee" rather than "Ann Lee
                // (null)".
                String name = item.comment.userFirstName + " " + item.comment.userLastName;
                name += item.comment.roleName != null ? " (" + item.comment.roleName + ")" : "";
                // The current user's own comments are labelled with the "you" string instead of
                // their name.
                holder.senderNameView.setText(item.comment.userId.equals(user.id) ? context.getString(R.string.you) : name);
                holder.messageView.setClickable(true);
                holder.messageView.setAutoLinkMask(Linkify.ALL);
                holder.messageView.setTextColor(ContextCompat.getColor(context, R.color.colorText));
                holder.messageView.setText(item.comment.message);

                String unicode = new String(Character.toChars(0x1F30E));
                holder.globeBtn.setText(unicode);
                // Comment translation goes to the overload of translationButtonSelected that takes
                // a TitanBroadcastComment.
                holder.globeBtn.setOnClickListener(__ -> listener.translationButtonSelected(item.comment, __));

                if (item.isLoadingTranslation) {
                    holder.commentLoadingLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.commentLoadingLayout.setVisibility(View.GONE);
                }

                if (TitanUtils.isAccessibilityNegativeColorsEnabled() || TitanUtils.isNightModeEnabled(context)) {
                    holder.globeBtn.setTextColor(TitanUtils.getTitanColor(context, R.attr.colorPrimary));
                }

                holder.dateView.setText(TitanUtils.timeAgo(item.comment.timestamp, context));
                holder.logo.setOnClickListener(__ -> listener.selectedCommentAvatar(item.comment));

                // This runs after the default text color is set, so under negative-colors
                // accessibility the accessible text color wins.
                if(TitanUtils.isAccessibilityNegativeColorsEnabled()){
                    holder.messageView.setTextColor(context.getResources().getColor(R.color.acc_colorBasicText));
                }
                break;
            case BroadcastCommentItem.TYPE_LOAD_MORE:
                // Binding this row is the trigger for fetching more comments, so scrolling it into
                // view starts the next page load. The spinner is shown until the list is rebuilt.
                if (listener != null) {
                    listener.loadMoreReached();
                }

                holder.loadMoreText.setText(context.getResources().getString(R.string.load_more));
                holder.progressBar.setVisibility(View.VISIBLE);
                break;
            case BroadcastCommentItem.TYPE_NO_COMMENTS:
                holder.titleText.setText(context.getResources().getString(R.string.no_comments));
                break;
        }
    }
    /**
     * Fills the scheduled-at line with a relative day label plus a 12-hour time, and the repeat
     * line with a label derived from scheduleInterval. The default locale's calendar is used.
     */
    private void displayScheduleIntervalText(TitanBroadcastMessage broadcastMessage, BroadcastMessageViewHolder holder) {
        SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm aa");
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy");

        Date currentTime = new Date();
        Date scheduleTime = broadcastMessage.scheduledTime;
        Calendar today = Calendar.getInstance();
        Calendar scheduleDate = Calendar.getInstance();
        today.setTime(currentTime);
        scheduleDate.setTime(scheduleTime);
        int dayOfTheYear = scheduleDate.get(Calendar.DAY_OF_YEAR);
        int todayDayOfTheYear = today.get(Calendar.DAY_OF_YEAR);
        int year = scheduleDate.get(Calendar.YEAR);
        int todayYear = today.get(Calendar.YEAR);
        String headerText;
        if (todayDayOfTheYear == dayOfTheYear && year == todayYear) {
            // Same day and year as now, for example day 120 of the year on both sides.
            headerText = getString(R.string.today);
        }
        else if((todayDayOfTheYear == (dayOfTheYear - 1)) && year == todayYear)
        {
            // The schedule falls on the day after today in the same year, for example today 120
            // and schedule 121. A schedule on 1 January viewed on 31 December fails the year check
            // and falls through to the date format.
            headerText = getString(R.string.tomorrow);
        }
        else if (dayOfTheYear - todayDayOfTheYear <= 7 && year == todayYear)
        {
            // Any same-year difference up to 7 days matches, for example today 120 and schedule
            // 125 gives the capitalized weekday name. Earlier days in the same year also match,
            // because their difference is negative.
            headerText = scheduleDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
            headerText = WordUtils.capitalize(headerText);
        }
        else
        {
            // Everything else shows a numeric month/day/year date.
            headerText = dateFormatter.format(scheduleDate.getTime());
        }

        // scheduled_at takes two arguments, the day label and the formatted time.
        String timeText = getString(R.string.scheduled_at, headerText,timeFormatter.format(scheduleTime));
        holder.scheduleText.setText(timeText);
        // Lowercased so that abbreviations such as "Mon" and "MON" match the checks below.
        String input = broadcastMessage.scheduleInterval.toLowerCase();
        String repeatedIntervalText;
        if (input.contains("mon")
                && input.contains("tue")
                && input.contains("wed")
                && input.contains("thu")
                && input.contains("fri")
                && input.contains("sat")
                && input.contains("sun"))
        {
            repeatedIntervalText = getString(R.string.repeats, getString(R.string.weekly));
        }
        else if (input.contains("mon")
                && input.contains("tue")
                && input.contains("wed")
                && input.contains("thu")
                && input.contains("fri")
        )
        {
            // All five weekdays, checked only after the all-seven case has failed, so at least one
            // weekend day is missing.
            repeatedIntervalText = getString(R.string.repeats, getString(R.string.weekly_weekdays));
        }

        else if (
                input.contains("sat")
                && input.contains("sun")
                && !input.contains("mon")
                && !input.contains("tue")
                && !input.contains("wed")
                && !input.contains("thu")
                && !input.contains("fri")
        )
        {
            // Exactly the two weekend days and no weekday.
            repeatedIntervalText = getString(R.string.repeats, getString(R.string.weekly_weekends));
        }

        else if ((input.contains("mon") && !input.contains("monthly"))
                || input.contains("tue")
                || input.contains("wed")
                || input.contains("thu")
                || input.contains("fri")
                || input.contains("sat")
                || input.contains("sun"))
        {
            // Any other set of days is listed as given. "mon" is excluded when it is part of
            // "monthly", so that "monthly" falls to the last branch. Example: "mon, wed,fri"
            // produces "Mon, Wed, Fri".
            String weeklyDaysText = getString(R.string.weekly_placeholder, getWeeklyIntervalString(input.toLowerCase()));
            repeatedIntervalText = getString(R.string.repeats, weeklyDaysText);
        }
        else
        {
            // Non-day intervals are shown capitalized, for example "monthly" becomes "Monthly".
            repeatedIntervalText = getString(R.string.repeats, WordUtils.capitalize(input));
        }
        // A literal "null" string hides the repeat line, although its text is still set below.
        if (broadcastMessage.scheduleInterval.equals("null")) {
            holder.intervalText.setVisibility(View.GONE);
        } else {
            holder.intervalText.setVisibility(View.VISIBLE);
        }

        holder.intervalText.setText(repeatedIntervalText);
    }

    /**
     * Splits on commas with any surrounding whitespace, capitalizes each part and joins them again
     * with ", ". The separator is skipped only for the element whose first occurrence is at the
     * last index.
     */
    private String getWeeklyIntervalString(String input) {
        List<String> repeatedDaysList = Arrays.asList(input.split("\\s*,\\s*"));
        String result = "";
        for (String day : repeatedDaysList) {
            result += WordUtils.capitalize(day);
            if (repeatedDaysList.indexOf(day) != (repeatedDaysList.size() - 1)) {
                result += ", ";
            }
        }
        return result;
    }

    /**
     * Every attachment view is hidden first because holders are recycled, and then only one
     * attachment kind is shown. Only the first file is considered, and files take priority over a
     * recording.
     */
    private void configureAttachment(BroadcastCommentViewHolder holder, TitanBroadcastMessage broadcastMessage) {
        List<TitanFile> files = broadcastMessage.getFiles();
        String broadcastRecording = broadcastMessage.getRecordingUrl();
        holder.playImage.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.audioPlayer.setVisibility(View.GONE);
        holder.fileLayout.setVisibility(View.GONE);
        holder.imageAttachmentView.setVisibility(View.GONE);
        holder.attachmentLayout.setVisibility(View.GONE);
        holder.videoAttachmentView.setVisibility(View.GONE);
        if (!files.isEmpty()) {
            holder.attachmentLayout.setVisibility(View.VISIBLE);
            if (files.get(0).type == TitanDocumentType.IMAGE) {
                holder.imageAttachmentView.setVisibility(View.VISIBLE);
                holder.imageAttachmentView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.imageAttachmentView.setOnClickListener(__ -> listener.selectedBroadcastAttachment(broadcastMessage));

                // The preview image is preferred, and the full file URL is used when there is no
                // preview URL.
                String url = files.get(0).previewUrl != null
                        ? files.get(0).previewUrl : files.get(0).url;
                // failedUrls comes from the base adapter. URLs in it are not downloaded again, and
                // the image view is cleared instead.
                if (!failedUrls.contains(url)) {
                    downloadThumbnail(url, holder);
                } else {
                    holder.imageAttachmentView.setImageDrawable(null);
                }
            } else if(files.get(0).type==TitanDocumentType.VIDEO){
                showBroadcastVideo(broadcastMessage,holder,files.get(0));
            } else if (files.get(0).type == TitanDocumentType.DOCUMENT) {
                holder.fileLayout.setVisibility(View.VISIBLE);
                holder.fileName.setText(files.get(0).name);
                holder.fileSize.setText(context.getString(R.string.document));
                holder.fileLayout.setOnClickListener(__ -> listener.selectedBroadcastAttachment(broadcastMessage));
            }
        } else if(broadcastRecording!=null){
            // A voice recording is shown only when there are no files.
            showBroadcastAudio(broadcastMessage,holder);
        }else {
            holder.progressBar.setVisibility(View.GONE);
            holder.imageAttachmentView.setVisibility(View.GONE);
            holder.audioPlayer.setVisibility(View.GONE);
            holder.playImage.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when the last laid-out line has ellipsized characters. A missing layout or
     * zero lines counts as not ellipsized.
     */
    private boolean detectEllipsize(TextView textView) {
        Layout layout = textView.getLayout();
        if (layout != null) {
            int lines = layout.getLineCount();
            if (lines > 0)
                if (layout.getEllipsisCount(lines - 1) > 0)
                    return true;
        }
        return false;
    }

    /**
     * One holder class serves all four row kinds, and fields that do not belong to the inflated
     * layout stay null.
     */
    static class BroadcastCommentViewHolder extends BroadcastMessageViewHolder {
        TextView loadMoreText;
        TextView titleText;
        ImageView logo;
        TextView globeBtn;
        RelativeLayout commentLoadingLayout;

        BroadcastCommentViewHolder(View view, int viewType) {
            // The base constructor is told whether this is the header, which uses the broadcast
            // message layout. The switch below covers only the other three kinds.
            super(view, viewType == BroadcastCommentItem.TYPE_HEADER);
            switch (viewType) {
                case BroadcastCommentItem.TYPE_COMMENT:
                    this.commentLoadingLayout = view.findViewById(R.id.loadingLayout);
                    // Comment rows reuse the base holder's name, date and message fields, but look
                    // them up by the ids used in the comment layout.
                    this.senderNameView = view.findViewById(R.id.name_text);
                    this.dateView = view.findViewById(R.id.date);
                    this.globeBtn = view.findViewById(R.id.messageGlobe);
                    this.messageView = view.findViewById(R.id.comment_text);
                    this.logo = view.findViewById(R.id.logo);
                    break;
                case BroadcastCommentItem.TYPE_LOAD_MORE:
                    this.loadMoreText = view.findViewById(R.id.load_more);
                    this.progressBar = view.findViewById(R.id.progress_bar);
                    break;
                case BroadcastCommentItem.TYPE_NO_COMMENTS:
                    this.titleText = view.findViewById(R.id.empty_text);
                    break;
            }
        }
    }


    /**
     * Callbacks for the host screen. translationButtonSelected is overloaded for the message and
     * for a single comment.
     */
    public interface BroadcastCommentsAdapterListener {
        void loadMoreReached();
        void emergencyButtonSelected(TitanBroadcastMessage broadcastMessage);
        void meshIconSelected(TitanBroadcastMessage broadcastMessage);
        void moreButtonSelected(TitanBroadcastMessage broadcastMessage, View view);
        void translationButtonSelected(TitanBroadcastMessage broadcastMessage, View view);
        void translationButtonSelected(TitanBroadcastComment comment, View view);
        void selectedBroadcastAttachment(TitanBroadcastMessage broadcastMessage);
        void selectedCommentAvatar(TitanBroadcastComment comment);
    }

    /**
     * Immutable row model. Any state change, such as a translation starting, is made by replacing
     * the item at its index.
     */
    private class BroadcastCommentItem {
        static final int TYPE_COMMENT = 4;
        private static final int TYPE_LOAD_MORE = 2;
        private static final int TYPE_NO_COMMENTS = 1;
        private static final int TYPE_HEADER = 5;
        /**
         * Matches the adapter's view type codes: 1 placeholder, 2 load more, 4 comment, 5 header.
         */
        final int viewType;
        final TitanBroadcastComment comment;
        final boolean isLoadingTranslation;
        final boolean isNew = false;

        /**
         * Non-comment rows carry a null comment, which setIsTranslatingComment relies on to skip
         * them.
         */
        BroadcastCommentItem(int viewType) {
            this(viewType, false);
        }

        BroadcastCommentItem(int viewType, boolean isLoadingTranslation) {
            this.comment = null;
            this.viewType = viewType;
            this.isLoadingTranslation = isLoadingTranslation;
        }

        BroadcastCommentItem(TitanBroadcastComment comment, boolean isLoadingTranslation) {
            this.comment = comment;
            this.isLoadingTranslation = isLoadingTranslation;
            this.viewType = TYPE_COMMENT;
        }
    }

    /**
     * Returns an empty string instead of throwing when the adapter has no context.
     */
    public String getString(int resId) {
        if (context != null)
            return context.getResources().getString(resId);
        else
            return "";
    }

    /**
     * Formatted variant, for example repeats with "Weekly" as its argument. It also returns an
     * empty string without a context.
     */
    public String getString(int resId, String... formatArgs) {
        if (context != null)
            return context.getResources().getString(resId, formatArgs);
        else
            return "";
    }
    /**
     * True as soon as any of the user's memberships in the message's org unit has a role that
     * sends broadcasts. No memberships, or a null list, gives false.
     */
    private boolean canSendBroadcastsInOrgUnit(TitanBroadcastMessage broadcastMessage) {
        List<TitanMembership> memberships = user.getMemberships(broadcastMessage.getOrgUnit());

        if (memberships == null)
            return false;

        for (TitanMembership membership : memberships) {
            if (membership.role.sendsBroadcasts)
                return true;
        }
        return false;
    }
}
