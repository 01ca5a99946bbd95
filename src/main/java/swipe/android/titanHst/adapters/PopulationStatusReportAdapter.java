/*
 * Feeds a RecyclerView with one group of a population status report (safe, unsafe or no reply),
 * chosen by a ResponseType that the second setReport overload can switch. setReport stores the
 * report and rebuilds typed rows; onCreateViewHolder inflates by type and onBindViewHolder fills
 * name, time, comment bubble or swipe state. The report and the expanded set are shared by binding
 * and the bubble click. Comment text shows only comments that carry a status, each led by a safe
 * or unsafe pin image. updateStatusRequests rebuilds rows without replacing the stored report.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatus;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusReport;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusResponse;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusResponseComment;
import swipe.android.titanHst.utils.TitanUtils;

public class PopulationStatusReportAdapter extends RecyclerView.Adapter<PopulationStatusReportAdapter.StatusReportViewHolder> {

    private List<StatusReportItem> items;
    private Context context;
    /**
     * Set to true when the load-more row is bound and reset to false by each setReport.
     */
    private boolean loadMoreClicked = false;
    /**
     * Defaults to UNSAFE; chooses both the responses buildItems takes and the empty-list text.
     */
    private ResponseType responseType;
    private TitanPopulationStatusReport statusReport;
    private StatusReportAdapterListener listener;
    /**
     * Responses whose comments are open. It relies on the response's equals/hashCode and is not
     * cleared when a new report is set.
     */
    private Set<TitanPopulationStatusResponse> expandedResponses = new HashSet<>();

    /**
     * Starts with no rows and the UNSAFE group until a report is set.
     */
    public PopulationStatusReportAdapter(Context context, StatusReportAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = new ArrayList<>();
        this.responseType = ResponseType.UNSAFE;
    }

    private List<StatusReportItem> buildItems(TitanPopulationStatusReport statusReport, boolean hasLoadMore) {
        if (statusReport == null) {
            return new ArrayList<>();
        }

        List<StatusReportItem> newItems = new ArrayList<>();
        List<TitanPopulationStatusResponse> responses;

        // SAFE and UNSAFE map to their statuses; NO_REPLY falls through to the last branch.
        if (responseType == ResponseType.SAFE) {
            responses = statusReport.getResponses(TitanPopulationStatus.SAFE);
        } else if (responseType == ResponseType.UNSAFE) {
            responses = statusReport.getResponses(TitanPopulationStatus.UNSAFE);
        } else {
            responses = statusReport.getResponses(TitanPopulationStatus.NO_REPLY);
        }

        if (responses.isEmpty()) {
            newItems.add(new StatusReportItem(TitanPopulationStatusReportViewType.EMPTY));
            return newItems;
        } else {
            for (TitanPopulationStatusResponse response : responses) {
                newItems.add(new StatusReportItem(response));
            }

            // Only the NO_REPLY group can page. Example: 5 no-reply responses with hasLoadMore
            // true give 5 rows plus one LOAD_MORE; an empty group gives one EMPTY row and no
            // load-more.
            boolean shouldLoadMore = responseType == ResponseType.NO_REPLY;
            if (shouldLoadMore && hasLoadMore) {
                newItems.add(new StatusReportItem(TitanPopulationStatusReportViewType.LOAD_MORE));
            }
        }

        return newItems;
    }

    /**
     * Keeps the current responseType; the overload below also switches it before building.
     */
    public void setReport(TitanPopulationStatusReport statusReport, boolean hasLoadMore) {
        this.statusReport = statusReport;
        this.items = buildItems(statusReport, hasLoadMore);
        this.loadMoreClicked = false;
        notifyDataSetChanged();
    }

    /**
     * The type is set before buildItems so the rows and the empty text match the new group.
     */
    public void setReport(TitanPopulationStatusReport statusReport, ResponseType responseType, boolean hasLoadMore) {
        this.statusReport = statusReport;
        this.responseType = responseType;
        this.items = buildItems(statusReport, hasLoadMore);
        this.loadMoreClicked = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public StatusReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        int layout = 0;

        if (viewType == TitanPopulationStatusReportViewType.EMPTY) {
            layout = R.layout.item_empty_list_center;
        } else if (viewType == TitanPopulationStatusReportViewType.LOAD_MORE) {
            layout = R.layout.item_load_more_automatic;
        } else if (viewType == TitanPopulationStatusReportViewType.RESPONSE) {
            layout = R.layout.item_status_response;
        } else if (viewType == TitanPopulationStatusReportViewType.NO_RESPONSE) {
            layout = R.layout.item_text_swipeable;
        }

        view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new StatusReportViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(StatusReportViewHolder holder, int position) {
        StatusReportItem item = items.get(position);

        // Must have this here to prevent the empty cell from being clickable
        holder.itemView.setOnClickListener(null);

        switch (item.viewType) {
            case TitanPopulationStatusReportViewType.EMPTY:
                holder.titleText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                // The empty text depends on the group, for example "everyone responded" wording
                // for NO_REPLY.
                holder.titleText.setText(responseType.emptyText(context));
                break;

            case TitanPopulationStatusReportViewType.LOAD_MORE:
                // Binding the load-more row itself requests the next page and marks
                // loadMoreClicked.
                loadMoreReached(holder);
                break;

            case TitanPopulationStatusReportViewType.RESPONSE:
                holder.titleText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

                holder.itemView.setClickable(true);

                if (item.response != null) {
                    holder.titleText.setText(item.response.name);
                    // A response with a location goes to selectedResponse; one without goes to
                    // selectedNoGPSResponse.
                    if (item.response.location != null) {
                        holder.itemView.setOnClickListener(v -> {
                            listener.selectedResponse(item.response);
                        });
                    } else {
                        holder.itemView.setOnClickListener(v -> {
                            listener.selectedNoGPSResponse(item.response);
                        });
                    }

                    holder.timestamp.setText(TitanUtils.timeAgo_StatusResponse(item.response.timestamp, context));

                    // Example: commentCount 0 with statusUpdateCount 2 still shows the bubble,
                    // with blank text, so status updates can be opened; commentCount 0 with
                    // statusUpdateCount 1 hides it.
                    boolean showComments = item.response.commentCount > 0 || item.response.statusUpdateCount > 1;

                    if (showComments) {
                        holder.commentCountText.setVisibility(View.VISIBLE);

                        if (item.response.commentCount > 0) {
                            holder.commentCountText.setText(String.format("%d", item.response.commentCount));
                        } else {
                            holder.commentCountText.setText("");
                        }

                        holder.commentCountText.setOnClickListener(v -> {
                            commentBubbleClicked(item.response, holder);
                        });

                        List<TitanPopulationStatusResponseComment> comments = statusReport.commentsForResponse(item.response);

                        // A response opened earlier stays open on rebind, and its comments are
                        // refetched while the cached count differs from commentCount.
                        if (expandedResponses.contains(item.response)) {
                            if (comments == null || comments.size() != item.response.commentCount) {
                                // Comments are missing or out of date
                                listener.selectedComments(item.response);
                            }

                            if (comments == null) {
                                holder.commentsProgress.setVisibility(View.VISIBLE);
                                holder.commentText.setVisibility(View.GONE);
                            } else {
                                setupCommentText(comments, holder.commentText);
                                holder.commentsProgress.setVisibility(View.GONE);
                                holder.commentText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            holder.commentsProgress.setVisibility(View.GONE);
                            holder.commentText.setVisibility(View.GONE);
                        }
                    } else {
                        holder.commentsProgress.setVisibility(View.GONE);
                        holder.commentText.setVisibility(View.GONE);

                        holder.commentCountText.setVisibility(View.GONE);
                    }
                }
                break;

            case TitanPopulationStatusReportViewType.NO_RESPONSE:
                holder.titleText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                // either disable the view so dragging does nothing, or allow dragging
                holder.itemView.setEnabled(listener.shouldAllowSwipeResponse());
                // The child layout follows the same enabled state; the row is then closed and its
                // drag locked from the same listener answer.
                holder.itemLayout.setEnabled(listener.shouldAllowSwipeResponse());

                // reset to not swiped
                ((SwipeRevealLayout) holder.itemView).close(true);
                // and lock or unlock dragging
                ((SwipeRevealLayout) holder.itemView).setLockDrag(!listener.shouldAllowSwipeResponse());

                if (item.response != null) {
                    holder.titleText.setText(item.response.name);

                    holder.itemView.setOnClickListener(v -> {
                        listener.selectedNoResponse(item.response);
                    });

                    // clicking the revealed layout after swiping asks to confirm the response
                    holder.itemView.findViewById(R.id.item_layout).setOnClickListener(v -> {
                        listener.showRespondConfirmation(item.response);
                    });
                }
                break;
        }
    }

    /**
     * Rebuilds rows from the given report but keeps this.statusReport and loadMoreClicked, so
     * comment lookups still read the report stored by setReport.
     */
    public void updateStatusRequests(TitanPopulationStatusReport statusReport, boolean hasLoadMore) {
        this.items = buildItems(statusReport, hasLoadMore);
        notifyDataSetChanged();
    }

    /**
     * Runs on every bind of the load-more row, so the listener may be asked more than once.
     */
    private void loadMoreReached(StatusReportViewHolder viewHolder) {
        viewHolder.loadMoreProgress.setVisibility(View.VISIBLE);
        listener.loadMoreReached();
        this.loadMoreClicked = true;
    }

    /**
     * Toggles comments on the holder. Expanding always calls selectedComments, shows cached
     * comments or a spinner, and records the response; collapsing hides both views and removes it.
     */
    private void commentBubbleClicked(TitanPopulationStatusResponse response, StatusReportViewHolder holder) {
        if (expandedResponses.contains(response)) {
            holder.commentsProgress.setVisibility(View.GONE);
            holder.commentText.setVisibility(View.GONE);
            expandedResponses.remove(response);
        } else {
            List<TitanPopulationStatusResponseComment> comments = statusReport.commentsForResponse(response);
            listener.selectedComments(response);

            if (comments == null) {
                holder.commentsProgress.setVisibility(View.VISIBLE);
                holder.commentText.setVisibility(View.GONE);
            } else {
                holder.commentsProgress.setVisibility(View.GONE);
                setupCommentText(comments, holder.commentText);
                holder.commentText.setVisibility(View.VISIBLE);
            }

            expandedResponses.add(response);
        }
    }

    /**
     * Builds one line per status comment: a pin image, the time, " - ", then the quoted message or
     * an italic placeholder. Comments without "status" metadata add nothing. Example: statuses
     * SAFE then UNSAFE give a safe pin and text, a newline, then an unsafe pin and text.
     */
    private void setupCommentText(List<TitanPopulationStatusResponseComment> comments, TextView commentText) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        for (TitanPopulationStatusResponseComment comment : comments) {

            // Only comments carrying a status value are listed.
            if (comment.metadataValue("status") == null) {
                continue;
            }

            // The first listed comment gets no leading newline. Every later one gets one.
            if (builder.length() > 0) {
                // The leading newline depends on builder length, not on comment ids.
                builder.append("\n");
            }

            // This space is the character the ImageSpan below draws the pin over.
            builder.append(" ");
            // After the space, length is at least 1, so start is the space's index. Example:
            // builder "x\n " has length 3, giving start 2 and end 3.
            int start = builder.length() == 0 ? 0 : builder.length() - 1;
            int end = start + 1;
            {
                // Verify the parsed status update
                TitanPopulationStatus pinForStatus =  comment.getStatus();
                // A null status skips the rest of this comment, but the newline and space already
                // appended stay in the text.
                if(pinForStatus == null) continue;

                // SAFE gets the safe pin; every other status, NO_REPLY included, gets the unsafe
                // pin.
                int mapPinId = pinForStatus != null &&  pinForStatus == TitanPopulationStatus.SAFE
                                            ? R.drawable.safe_pin_small
                                            : R.drawable.unsafe_pin_small;
                // The bitmap is decoded again for each listed comment.
                Bitmap d = BitmapFactory.decodeResource(context.getResources(), mapPinId);

                builder.setSpan(new ImageSpan(context, d, ImageSpan.ALIGN_BASELINE),start,end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.append(new SpannableString(" " + TitanUtils.formatTime(comment.timestamp) + " - "));
            }

            SpannableString s;
            // A null or empty message takes the italic placeholder.
            if (comment.message != null && comment.message.length() > 0) {
                s = new SpannableString("\"" + comment.message + "\"");
            } else {
                s = new SpannableString(context.getString(R.string.no_comment));
                s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), 0);
            }

            builder.append(s);
        }

        commentText.setText(builder);
    }

    /**
     * Which status group the adapter lists; also supplies that group's empty-list text.
     */
    public enum ResponseType {
        SAFE,
        UNSAFE,
        NO_REPLY;

        /**
         * Each constant returns its own resource string; the final return only satisfies the
         * compiler, since the switch covers all three.
         */
        public String emptyText(Context context) {
            switch (this) {
                case SAFE:
                    return context.getResources().getString(R.string.no_safe_check_ins);

                case UNSAFE:
                    return context.getResources().getString(R.string.no_unsafe_check_ins);

                case NO_REPLY:
                    return context.getResources().getString(R.string.everyone_responded);
            }

            return "";
        }
    }

    /**
     * Host callbacks: paging, row and revealed-layout taps, comment fetching, and whether swipe
     * rows may be dragged, which is read at each bind.
     */
    public interface StatusReportAdapterListener {
        void loadMoreReached();

        void selectedResponse(TitanPopulationStatusResponse response);

        void selectedNoResponse(TitanPopulationStatusResponse response);

        void selectedNoGPSResponse(TitanPopulationStatusResponse response);

        void showRespondConfirmation(TitanPopulationStatusResponse response);

        boolean shouldAllowSwipeResponse();

        void selectedComments(TitanPopulationStatusResponse response);
    }

    // View types used by the list items
    private static final class TitanPopulationStatusReportViewType {
        /**
         * The ints getItemViewType returns; the layout choice and the holder lookups switch on
         * them.
         */
        static final int EMPTY = 1;
        static final int LOAD_MORE = 2;
        static final int RESPONSE = 3;
        static final int NO_RESPONSE = 4;
    }

    /**
     * A row is either a placeholder type without a response or a row carrying one response.
     */
    private class StatusReportItem {

        int viewType;
        TitanPopulationStatusResponse response;

        StatusReportItem(int type) {
            response = null;
            viewType = type;
        }

        /**
         * resp must be non-null. NO_REPLY status makes a swipeable row; any other status makes a
         * RESPONSE row.
         */
        StatusReportItem(TitanPopulationStatusResponse resp) {
            response = resp;
            viewType =  response.status == TitanPopulationStatus.NO_REPLY
                        ? TitanPopulationStatusReportViewType.NO_RESPONSE
                        : TitanPopulationStatusReportViewType.RESPONSE;
        }
    }

    /**
     * Fields for views absent from the inflated layout stay null; binding reads only those of its
     * own type.
     */
    static class StatusReportViewHolder extends RecyclerView.ViewHolder {

        int viewType;

        TextView titleText;
        TextView commentText;
        TextView timestamp;
        ProgressBar commentsProgress;
        ProgressBar loadMoreProgress;
        TextView commentCountText;
        LinearLayout itemLayout;

        StatusReportViewHolder(View itemView, int viewType) {
            super(itemView);

            this.viewType = viewType;

            // progress_bar fills commentsProgress in the response layout and loadMoreProgress in
            // the load-more layout.
            switch (viewType) {
                case TitanPopulationStatusReportViewType.EMPTY:
                    titleText = itemView.findViewById(R.id.empty_text);
                    break;

                case TitanPopulationStatusReportViewType.RESPONSE:
                    titleText = itemView.findViewById(R.id.title_text);
                    timestamp = itemView.findViewById(R.id.timestamp);
                    commentText = itemView.findViewById(R.id.comment_text);
                    commentsProgress = itemView.findViewById(R.id.progress_bar);
                    commentCountText = itemView.findViewById(R.id.comment_bubble);
                    break;

                case TitanPopulationStatusReportViewType.LOAD_MORE:
                    titleText = itemView.findViewById(R.id.load_more);
                    loadMoreProgress = itemView.findViewById(R.id.progress_bar);
                    break;
                case TitanPopulationStatusReportViewType.NO_RESPONSE:
                    titleText = itemView.findViewById(R.id.title_text);
                    itemLayout = itemView.findViewById(R.id.item_layout);
                    break;
            }
        }
    }
}
