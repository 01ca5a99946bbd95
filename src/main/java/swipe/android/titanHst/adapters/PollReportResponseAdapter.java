/*
 * Turns a TitanPollReport into list rows: one row per response plus a trailing load-more row when
 * more pages exist, or a single empty-state row when there are no responses. setReport swaps the
 * report and rebuilds every row; binding the load-more row shows its spinner and asks the listener
 * for the next page. Each response row can open its comments through the comment bubble, tracked
 * in expandedResponses; comments come from pollReport.commentsForResponse, and while that returns
 * null the row shows a spinner and asks the listener to fetch them, with the text appearing on a
 * later bind once the report holds them.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.polling.TitanPollComment;
import swipe.android.titanHst.model.polling.TitanPollReport;
import swipe.android.titanHst.model.polling.TitanPollResponse;
import swipe.android.titanHst.utils.TitanUtils;

public class PollReportResponseAdapter extends RecyclerView.Adapter<PollReportResponseAdapter.PollReportResponseViewHolder> {

    private List<PollReportResponseItem> items;
    private Context context;
    /**
     * The report behind the current rows; comment lookups read from it, and setReport assigns it
     * together with the rows so response rows never bind without it.
     */
    private TitanPollReport pollReport;
    private PollReportResponseAdapterListener listener;
    private boolean loadMoreClicked = false;

    /**
     * Responses whose comments are open. Lookups use TitanPollResponse's equals and hashCode, and
     * setReport does not clear the set, so an open state carries over to a new report only for
     * responses equal to the stored ones.
     */
    private Set<TitanPollResponse> expandedResponses = new HashSet<>();

    public interface PollReportResponseAdapterListener {
        void selectedResponse(TitanPollResponse response);
        void selectedNoGPSResponse(TitanPollResponse response);
        void selectedComments(TitanPollResponse response);
        void loadMoreReached();
    }

    public PollReportResponseAdapter(Context context, PollReportResponseAdapterListener listener) {
        this.context = context;
        this.listener = listener;

        items = buildItems(null, false);
    }

    /**
     * A null report gives no rows at all, which is how the adapter starts. An empty response list
     * yields only the empty-state row, even when hasMore is true. For example, three responses
     * with hasMore true give four rows, the last one load-more.
     */
    private List<PollReportResponseItem> buildItems(TitanPollReport report, boolean hasMore) {

        if (report == null) {
            return new ArrayList<>();
        }

        List<PollReportResponseItem> items = new ArrayList<>();

        List<TitanPollResponse> responses = report.getResponses();

        if (responses.isEmpty()) {
            PollReportResponseItem item = new PollReportResponseItem(PollReportResponseItem.NO_RESPONSES);
            items.add(item);
            return items;
        }

        for (TitanPollResponse response : responses) {
            PollReportResponseItem item = new PollReportResponseItem(response);
            items.add(item);
        }

        if (hasMore) {
            PollReportResponseItem loadMoreItem = new PollReportResponseItem(PollReportResponseItem.LOAD_MORE);
            items.add(loadMoreItem);
        }

        return items;
    }

    public void setReport(TitanPollReport report, boolean hasMore) {
        pollReport = report;
        items = buildItems(report, hasMore);
        loadMoreClicked = false;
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
    public PollReportResponseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resId = 0;
        switch(viewType) {
            case PollReportResponseItem.RESPONSE:
                resId = R.layout.item_poll_response;
                break;

            case PollReportResponseItem.NO_RESPONSES:
                resId = R.layout.item_empty_list_center;
                break;

            case PollReportResponseItem.LOAD_MORE:
                resId = R.layout.item_load_more_automatic;
                break;
        }

        final View view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        return new PollReportResponseViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(PollReportResponseViewHolder holder, int position) {
        final PollReportResponseItem item = items.get(position);

        holder.itemView.setOnClickListener(null);

        switch(item.viewType) {
            case PollReportResponseItem.RESPONSE:
                holder.titleText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                holder.itemView.setClickable(true);

                if (item.response != null) {

                    holder.titleText.setText(item.response.name);

                    // Responses with a location go to selectedResponse, others to
                    // selectedNoGPSResponse; the arrow shown below follows the same test.
                    if(item.response.location != null){
                        holder.itemView.setOnClickListener(v -> listener.selectedResponse(item.response));
                    }else{
                        holder.itemView.setOnClickListener(v -> listener.selectedNoGPSResponse(item.response));
                    }


                    // A response with no choices shows the no-reply text, hides time and arrow,
                    // and loses the tap handler set just above, so this branch must stay after
                    // that assignment.
                    if(item.response.choices.isEmpty()){
                        holder.choiceText.setText(getResponseValue(item.response));
                        holder.timestamp.setVisibility(View.GONE);
                        holder.arrowImage.setVisibility(View.GONE);
                        holder.itemView.setOnClickListener(null);
                    }else {

                        // Fills the selected-choices template with the comma-joined choices, such
                        // as "A, B".
                        holder.choiceText.setText(getString(R.string.poll_selected_choices, getResponseValue(item.response)));
                        holder.timestamp.setVisibility(View.VISIBLE);
                        holder.timestamp.setText(TitanUtils.timeAgo(item.response.timestamp, context));
                        if(item.response.location != null){
                            holder.arrowImage.setVisibility(View.VISIBLE);
                        }else{
                            holder.arrowImage.setVisibility(View.GONE);
                        }
                    }

                    final boolean hasComments = item.response.totalComments > 0;

                    if (hasComments) {

                        holder.commentCountText.setVisibility(View.VISIBLE);

                        if (item.response.totalComments > 0) {
                            holder.commentCountText.setText(String.format("%d", item.response.totalComments));
                        } else {
                            holder.commentCountText.setText("");
                        }

                        holder.commentCountText.setOnClickListener(v -> commentBubbleClicked(item.response, holder));

                        // Null means the comments are not loaded yet, as opposed to a loaded but
                        // empty list.
                        List<TitanPollComment> comments = pollReport.commentsForResponse(item.response);

                        // An open row whose comments are still missing asks the listener again on
                        // every bind until the report holds them.
                        if (expandedResponses.contains(item.response)) {

                            if (comments == null) {

                                listener.selectedComments(item.response);
                                holder.commentsProgress.setVisibility(View.VISIBLE);
                                holder.commentText.setVisibility(View.GONE);

                            } else {

                                setupCommentText(comments, holder.commentText);
                                holder.commentsProgress.setVisibility(View.GONE);
                                holder.commentText.setVisibility(View.VISIBLE);
                            }

                        } else {

                            // Closed rows hide both comment views, which a reused holder may have
                            // left showing.
                            holder.commentsProgress.setVisibility(View.GONE);
                            holder.commentText.setVisibility(View.GONE);
                        }

                    } else {

                        // Without comments the bubble is hidden too, so there is nothing to tap to
                        // open them.
                        holder.commentsProgress.setVisibility(View.GONE);
                        holder.commentText.setVisibility(View.GONE);
                        holder.commentCountText.setVisibility(View.GONE);
                    }
                }
                break;

            case PollReportResponseItem.LOAD_MORE:
                // Binding this row, which happens when it scrolls into view, is what triggers the
                // next page request.
                loadMoreReached(holder);
                break;

            case PollReportResponseItem.NO_RESPONSES:
                holder.titleText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                holder.titleText.setText(context.getString(R.string.poll_no_responses));
                break;

        }
    }

    /**
     * Joins the choices with ", " in stored order, e.g. ["Red", "Blue"] gives "Red, Blue"; the
     * counter puts the separator before every choice but the first. With no choices it returns the
     * no-reply string instead.
     */
    public String getResponseValue(TitanPollResponse response){

        String value = "";

        //show choices
        if (!response.choices.isEmpty()) {

            int i = 0;
            for (String choice : response.choices) {
                i++;

                if (i > 1) {
                    value += ", ";
                }

                value += choice;
            }
        }else{
            value = getString(R.string.no_reply_title);
        }

        return value;
    }

    /**
     * Returns "" when no context was supplied, instead of reading resources.
     */
    private String getString(int resId) {
        if (context != null) {
            return context.getResources().getString(resId);
        }

        return "";
    }

    /**
     * Only the views of the row's own layout are looked up and the rest stay null, so bind code
     * must touch only the fields for its row type. R.id.progress_bar is the comment spinner in
     * response rows and the load-more spinner in load-more rows.
     */
    static class PollReportResponseViewHolder extends RecyclerView.ViewHolder {

        int viewType;
        TextView titleText;
        LinearLayout itemLayout;
        TextView timestamp, choiceText, commentText, commentCountText;
        ImageView  arrowImage;
        ProgressBar commentsProgress, loadMoreProgress;

        PollReportResponseViewHolder(View itemView, int viewType) {
            super(itemView);

            this.viewType = viewType;

            switch(viewType) {

                case PollReportResponseItem.RESPONSE:
                    this.titleText = itemView.findViewById(R.id.title_text);
                    this.timestamp = itemView.findViewById(R.id.timestamp);
                    this.commentText = itemView.findViewById(R.id.comment_text);
                    this.commentsProgress = itemView.findViewById(R.id.progress_bar);
                    this.commentCountText = itemView.findViewById(R.id.comment_bubble);
                    this.choiceText = itemView.findViewById(R.id.choices);
                    this.arrowImage = itemView.findViewById(R.id.arrow_imageView);
                    break;

                case PollReportResponseItem.LOAD_MORE:
                    this.titleText = itemView.findViewById(R.id.load_more);
                    this.loadMoreProgress = itemView.findViewById(R.id.progress_bar);
                    break;

                case PollReportResponseItem.NO_RESPONSES:
                    this.titleText = itemView.findViewById(R.id.empty_text);
                    break;
            }
        }
    }

    /**
     * Row model: a response row carries its TitanPollResponse, while empty-state and load-more
     * rows carry null. The constants double as RecyclerView view types.
     */
    private class PollReportResponseItem {

        static final int NO_RESPONSES     = 1;
        static final int LOAD_MORE        = 2;
        static final int RESPONSE         = 3;

        final int viewType;
        final TitanPollResponse response;

        PollReportResponseItem(int viewType) {
            this.response = null;
            this.viewType = viewType;
        }

        PollReportResponseItem(TitanPollResponse response) {
            this.response = response;
            this.viewType = RESPONSE;
        }
    }

    /**
     * Runs on each bind of the load-more row, so one page can be requested more than once if the
     * row is rebound.
     */
    private void loadMoreReached(PollReportResponseViewHolder holder) {
        holder.loadMoreProgress.setVisibility(View.VISIBLE);
        listener.loadMoreReached();
    }

    /**
     * Toggles a row's comments directly on the holder, without notifying the adapter. Closing
     * hides both comment views and forgets the row; opening always notifies the listener, even
     * when comments are already loaded, then shows either the spinner or the text and marks the
     * row open.
     */
    private void commentBubbleClicked(TitanPollResponse response, PollReportResponseViewHolder holder) {

        if (expandedResponses.contains(response)) {

            holder.commentsProgress.setVisibility(View.GONE);
            holder.commentText.setVisibility(View.GONE);
            expandedResponses.remove(response);
            return;
        }

        List<TitanPollComment> comments = pollReport.commentsForResponse(response);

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

    /**
     * Builds one line per comment: the formatted time, " - ", then the quoted message, or the
     * italic no-comment string when the message is empty. A newline goes before each comment whose
     * id differs from the first comment's, so comments with ids 1, 2 and 3 give three lines.
     */
    private void setupCommentText(List<TitanPollComment> comments, TextView commentText) {

        SpannableStringBuilder commentsText = new SpannableStringBuilder();

        for (TitanPollComment comment : comments) {

            final boolean isFirst = comment.id.equals(comments.get(0).id);

            if (!isFirst) {
                commentsText.append("\n");
            }

            SpannableString timestamp = new SpannableString(TitanUtils.formatTime(comment.timestamp) + " - ");
            commentsText.append(timestamp);

            SpannableString message;

            if (StringUtils.isNotEmpty(comment.message)) {

                message = new SpannableString("\"" + comment.message + "\"");

            } else {

                message = new SpannableString(context.getString(R.string.no_comment));
                message.setSpan(new StyleSpan(Typeface.ITALIC), 0, message.length(), 0);
            }

            commentsText.append(message);
        }

        commentText.setText(commentsText);
    }

    /**
     * Formats the string resource with one argument, or returns "" without a context.
     */
    private String getString(int resId, Object object) {
        if (context != null) {
            return context.getResources().getString(resId, object);
        }

        return "";
    }
}
