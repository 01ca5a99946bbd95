/*
 * Feeds a RecyclerView with the responses of one status type, taken from a population status
 * report. setReport stores the report and rebuilds the item list, each entry tagged with a view
 * type; onCreateViewHolder picks a layout by that type, the holder looks up only that layout's
 * views, and onBindViewHolder fills them. The stored report and the set of expanded responses are
 * shared by binding and the comment-bubble click, so opened comments stay open across rebinds. Row
 * taps, paging and comment fetches go out through the listener, which binding calls without a null
 * check.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatus;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusReport;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusResponse;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusResponseComment;
import swipe.android.titanHst.utils.TitanUtils;

public class PopulationCustomStatusReportResponseAdapter extends RecyclerView.Adapter<PopulationCustomStatusReportResponseAdapter.TitanPopulationStatusResponseViewHolder> {

    /**
     * Rows the adapter counts and binds; only the constructor and setReport assign it, each time
     * with a whole new list.
     */
    private List<TitanPopulationStatusResponseItem> items;
    private Context context;
    /**
     * Kept so binding and the bubble click can look up comments. Rows that read it exist only
     * after setReport has stored a non-null report, because a null report yields no rows.
     */
    private TitanPopulationStatusReport statusReport;
    private PopulationCustomStatusReportResponseAdapterListener listener;
    /**
     * Responses whose comments are open. Membership relies on the response's equals/hashCode, and
     * setReport does not clear it, so a response stays open when a fresh report arrives.
     */
    private Set<TitanPopulationStatusResponse> expandedResponses = new HashSet<>();
    /**
     * Fixed at construction: it picks which responses buildItems takes, and only NO_REPLY may get
     * a load-more row.
     */
    private TitanPopulationStatus statusType;

    /**
     * buildItems(null, ...) returns an empty list, so the adapter reports 0 rows until setReport
     * is called.
     */
    public PopulationCustomStatusReportResponseAdapter(Context context,
                                                       TitanPopulationStatus statusType,
                                                       PopulationCustomStatusReportResponseAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.statusType = statusType;
        items = buildItems(null, false);
    }

    /**
     * Example: statusType NO_REPLY, three responses and hasLoadMore true give three rows plus
     * LOAD_MORE, four items. Zero responses give a single EMPTY row whatever hasLoadMore is. A
     * null report gives no rows at all, not even EMPTY.
     */
    private List<TitanPopulationStatusResponseItem> buildItems(TitanPopulationStatusReport statusReport, boolean hasLoadMore) {
        if (statusReport == null) {
            return new ArrayList<>();
        }

        List<TitanPopulationStatusResponseItem> newItems = new ArrayList<>();
        // The returned list is used directly, so getResponses must not return null.
        List<TitanPopulationStatusResponse> responses = statusReport.getResponses(statusType);

        if (responses.isEmpty()) {
            newItems.add(new TitanPopulationStatusResponseItem(TitanPopulationStatusReportViewType.EMPTY));
            return newItems;
        } else {
            for (TitanPopulationStatusResponse response : responses) {
                // The row type comes from each response's own status in the item constructor, not
                // from statusType.
                newItems.add(new TitanPopulationStatusResponseItem(response));
            }

            boolean shouldLoadMore = statusType == TitanPopulationStatus.NO_REPLY;
            if (shouldLoadMore && hasLoadMore) {
                newItems.add(new TitanPopulationStatusResponseItem(TitanPopulationStatusReportViewType.LOAD_MORE));
            }
        }

        return newItems;
    }

    /**
     * Notifies a full data change, so every visible row rebinds against the new report.
     */
    public void setReport(TitanPopulationStatusReport statusReport, boolean hasLoadMore) {
        this.statusReport = statusReport;
        this.items = buildItems(statusReport, hasLoadMore);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The same int is the key that onCreateViewHolder switches on to choose a layout.
        return items.get(position).viewType;
    }

    @Override
    public TitanPopulationStatusResponseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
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

        // The holder gets the same viewType so it looks up only the IDs that exist in this layout.
        view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new TitanPopulationStatusResponseViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(TitanPopulationStatusResponseViewHolder holder, int position) {
        // Holders are reused, so each branch sets visibility and listeners again rather than
        // relying on their earlier state.
        TitanPopulationStatusResponseItem item = items.get(position);

        // Must have this here to prevent the empty cell from being clickable
        holder.itemView.setOnClickListener(null);

        switch (item.viewType) {
            case TitanPopulationStatusReportViewType.EMPTY:
                holder.titleText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                holder.titleText.setText(context.getString(R.string.poll_no_responses));
                break;

            case TitanPopulationStatusReportViewType.LOAD_MORE:
                // Binding this row is what triggers paging: each time it is bound it shows its
                // spinner and asks the listener for more.
                loadMoreReached(holder);
                break;

            case TitanPopulationStatusReportViewType.RESPONSE:
                holder.titleText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

                holder.itemView.setClickable(true);

                // Rows of this type are built only from a response, so the check guards against a
                // row that has none.
                if (item.response != null) {
                    holder.titleText.setText(item.response.name);

                    if (item.response.location != null) {
                        // A response with a location goes to selectedResponse; one without goes to
                        // selectedNoGPSResponse.
                        holder.itemView.setOnClickListener(v -> {
                            listener.selectedResponse(item.response);
                        });
                    } else {
                        holder.itemView.setOnClickListener(v -> {
                            listener.selectedNoGPSResponse(item.response);
                        });
                    }

                    holder.timestamp.setText(TitanUtils.timeAgo_StatusResponse(item.response.timestamp, context));

                    // Example: commentCount 0 with statusUpdateCount 2 shows the bubble with blank
                    // text; commentCount 3 shows "3"; 0 and 1 hide the bubble and the comment
                    // views.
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

                        // Null here means the report holds no comments for this response yet.
                        List<TitanPopulationStatusResponseComment> comments = statusReport.commentsForResponse(item.response);

                        if (expandedResponses.contains(item.response)) {
                            // Example: commentCount 3 with only 2 cached asks the listener to
                            // fetch again, and the 2 are still shown meanwhile. This request
                            // repeats on every bind while the counts differ.
                            if (comments == null || comments.size() != item.response.commentCount) {
                                // Comments are missing or out of date
                                listener.selectedComments(item.response);
                            }

                            // Without cached comments a spinner stands in until a later rebind
                            // brings them.
                            if (comments == null) {
                                holder.commentsProgress.setVisibility(View.VISIBLE);
                                holder.commentText.setVisibility(View.GONE);
                            } else {
                                setupCommentText(comments, holder.commentText);
                                holder.commentsProgress.setVisibility(View.GONE);
                                holder.commentText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A collapsed response hides both views, which a reused holder may
                            // have left visible.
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
                // The child layout follows the same enabled state. The row is then closed and its
                // drag locked or unlocked from the same listener answer.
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
     * Falls back to an empty string when there is no context.
     */
    private String getString(int resourceId) {
        String s = "";
        if (context != null) {
            s = context.getResources().getString(resourceId);
        }
        return s;
    }

    /**
     * Passes args as the single format argument of the string resource; an empty string without a
     * context.
     */
    private String getString(int resourceId, String args) {
        String s = "";
        if (context != null) {
            s = context.getResources().getString(resourceId, args);
        }
        return s;
    }

    /**
     * Runs on every bind of the load-more row, so the listener may be asked more than once.
     */
    private void loadMoreReached(TitanPopulationStatusResponseViewHolder viewHolder) {
        viewHolder.loadMoreProgress.setVisibility(View.VISIBLE);
        listener.loadMoreReached();
    }

    /**
     * Toggles a response's comments directly on the holder. Collapsing hides both views and drops
     * the response from the set. Expanding always asks the listener for comments, even when some
     * are cached, shows what is cached or a spinner, and records the response so later binds keep
     * it open.
     */
    private void commentBubbleClicked(TitanPopulationStatusResponse response, TitanPopulationStatusResponseViewHolder holder) {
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
     * Builds one line per comment: the formatted time, " - ", then the quoted message or an italic
     * placeholder. A newline goes before each comment whose id differs from the first comment's
     * id. Example: two comments give "t1 - "a"" then a newline then "t2 - "b"". Each comment id
     * must be non-null.
     */
    private void setupCommentText(List<TitanPopulationStatusResponseComment> comments, TextView commentText) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        for (TitanPopulationStatusResponseComment comment : comments) {
            if (!comment.id.equals(comments.get(0).id)) {
                builder.append("\n");
            }

            builder.append(new SpannableString(TitanUtils.formatTime(comment.timestamp) + " - "));

            SpannableString s;
            // Both a null and an empty message take the italic placeholder.
            if (StringUtils.isNotEmpty(comment.message)) {
                s = new SpannableString("\"" + comment.message + "\"");
            } else {
                s = new SpannableString(context.getString(R.string.no_comment));
                s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), 0);
            }

            builder.append(s);
        }

        commentText.setText(builder);
    }

    // View types used by the list items
    private static final class TitanPopulationStatusReportViewType {
        /**
         * The ints getItemViewType returns; they must be distinct because the layout and holder
         * lookups switch on them.
         */
        static final int EMPTY = 1;
        static final int LOAD_MORE = 2;
        static final int RESPONSE = 3;
        static final int NO_RESPONSE = 4;
    }

    /**
     * A row is either a placeholder (EMPTY, LOAD_MORE) without a response or a row carrying one
     * response.
     */
    private class TitanPopulationStatusResponseItem {

        int viewType;
        TitanPopulationStatusResponse response;

        TitanPopulationStatusResponseItem(int type) {
            response = null;
            viewType = type;
        }

        /**
         * resp must be non-null. Status NO_REPLY makes a swipeable NO_RESPONSE row; any other
         * status makes a RESPONSE row.
         */
        TitanPopulationStatusResponseItem(TitanPopulationStatusResponse resp) {
            response = resp;
            viewType = response.status == TitanPopulationStatus.NO_REPLY
                    ? TitanPopulationStatusReportViewType.NO_RESPONSE
                    : TitanPopulationStatusReportViewType.RESPONSE;
        }
    }

    /**
     * Fields for views absent from the inflated layout stay null; binding touches only the fields
     * of its own view type.
     */
    static class TitanPopulationStatusResponseViewHolder extends RecyclerView.ViewHolder {

        int viewType;

        TextView titleText;
        TextView commentText;
        ImageView arrowImage;
        TextView timestamp;
        ProgressBar commentsProgress;
        ProgressBar loadMoreProgress;
        TextView commentCountText;
        LinearLayout itemLayout;
        TextView choiceText;

        TitanPopulationStatusResponseViewHolder(View itemView, int viewType) {
            super(itemView);

            this.viewType = viewType;

            // progress_bar exists in more than one layout, so the same ID fills commentsProgress
            // or loadMoreProgress depending on the type.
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
                    choiceText = itemView.findViewById(R.id.choices);
                    arrowImage = itemView.findViewById(R.id.arrow_imageView);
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

    /**
     * Host callbacks: loadMoreReached when the load-more row binds, the three selected* methods on
     * row taps, showRespondConfirmation on the revealed layout, selectedComments to fetch
     * comments, and shouldAllowSwipeResponse, read at each bind of a swipeable row.
     */
    public interface PopulationCustomStatusReportResponseAdapterListener {
        void loadMoreReached();

        void selectedResponse(TitanPopulationStatusResponse response);

        void selectedNoResponse(TitanPopulationStatusResponse response);

        void selectedNoGPSResponse(TitanPopulationStatusResponse response);

        void showRespondConfirmation(TitanPopulationStatusResponse response);

        boolean shouldAllowSwipeResponse();

        void selectedComments(TitanPopulationStatusResponse response);
    }

}
