/*
 * Builds and binds a RecyclerView list of poll requests grouped into an active check-in section
 * and a reports section, with divider, empty-message, header and load-more rows. The constructor
 * and updatePollRequests both turn the two input lists into a flat list of PollRequestItem through
 * buildItems. getItemViewType passes each item's integer type to onCreateViewHolder, which picks
 * the layout, and to the view holder, which looks up only that layout's views. onBindViewHolder
 * then fills each row and routes taps to the PollRequestsAdapterListener. The loadMoreClicked flag
 * is shared between binding the load-more row, which sets it, and updatePollRequests, which clears
 * it.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.polling.TitanPollRequest;
import swipe.android.titanHst.utils.TitanUtils;

public class PollRequestsAdapter extends RecyclerView.Adapter<PollRequestsAdapter.PollRequestViewHolder> {

    private Context context;
    private List<PollRequestItem> items;
    /**
     * Receives row taps, swipe actions and the load-more signal; binding and tap handlers call it
     * directly, so it must be non-null once rows are bound or tapped.
     */
    private PollRequestsAdapterListener listener;
    /**
     * Set to true in loadMoreReached and cleared by updatePollRequests when a new list arrives.
     */
    private boolean loadMoreClicked = false; // this is used to show a spinner after load more has been pressed

    /**
     * Tags which section an item belongs to; onBindViewHolder uses it only to colour the section
     * header, red for CHECK_IN and the primary colour for REPORT.
     */
    private enum  RequestType {
        CHECK_IN,
        REPORT,
    }

    /**
     * Immutable description of one row; each constructor fills only the fields its view type needs
     * and leaves the rest null, so binding code must read only the fields that match viewType.
     */
    private class PollRequestItem {

        final int viewType; // single value for all view types
        final TitanPollRequest pollRequest; // when viewType = 3 or 17
        final RequestType requestType; // when viewType are 1, 3, 5 or 17
        final String title; // when viewType = 5

        PollRequestItem(int viewType_) {
            viewType = viewType_;
            title = null;
            requestType = null;
            pollRequest = null;
        }

        PollRequestItem(RequestType requestType_, int viewType_) {
            viewType = viewType_;
            title = null;
            requestType = requestType_;
            pollRequest = null;
        }

        PollRequestItem(String title_, RequestType requestType_, int viewType_) {
            viewType = viewType_;
            title = title_;
            requestType = requestType_;
            pollRequest = null;
        }

        PollRequestItem(TitanPollRequest pollRequest_, RequestType requestType_, int viewType_) {
            viewType = viewType_;
            title = null;
            requestType = requestType_;
            pollRequest = pollRequest_;
        }
    }

    public PollRequestsAdapter(Context context,
                               List<TitanPollRequest> reportsList,
                               List<TitanPollRequest> activeRequests,
                               boolean loadMore,
                               PollRequestsAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = buildItems(reportsList, activeRequests, loadMore);
    }

    // view types: 1 empty text, 2 load more, 3 poll request status, 5 title text, 17 check-in status, 18 divider
    private List<PollRequestItem> buildItems(List<TitanPollRequest> reportsList,
                                             List<TitanPollRequest> activeRequests,
                                             boolean loadMore) {
        // Both lists empty gives [divider, empty text] and returns early, so there is no load-more
        // row even when loadMore is true. No active requests and two reports gives [divider, empty
        // text, reports header, report, report]. One active request and no reports gives [active
        // header, check-in row]. In the last two cases a load-more row is appended when asked for.
        List<PollRequestItem> items = new ArrayList<>();

        if (activeRequests.isEmpty() && reportsList.isEmpty()) {
            items.add(new PollRequestItem(18));
            items.add(new PollRequestItem(1));
            return items;
        } else if (activeRequests.isEmpty()) {
            items.add(new PollRequestItem(18));
            // This empty-text row carries CHECK_IN, but binding shows the same no-active-requests
            // message whatever tag the item has.
            items.add(new PollRequestItem(RequestType.CHECK_IN, 1));
        } else {
            // Active requests get a red header followed by one check-in row of type 17 each, in
            // the input order.
            items.add(new PollRequestItem(getString(R.string.active_polls), RequestType.CHECK_IN, 5));
            for (TitanPollRequest request: activeRequests) {
                items.add(new PollRequestItem(request, RequestType.CHECK_IN, 17));
            }
        }

        if (!reportsList.isEmpty()) {
            items.add(new PollRequestItem(getString(R.string.polling_reports), RequestType.REPORT, 5));
            for (TitanPollRequest request: reportsList) {
                items.add(new PollRequestItem(request, RequestType.REPORT, 3));
            }
        }

        // The load-more row always comes last, after both sections.
        if (loadMore) {
            items.add(new PollRequestItem(2));
        }
        return items;
    }

    public void updatePollRequests(List<TitanPollRequest> pollRequests, List<TitanPollRequest> activeRequests, boolean loadMore) {
        // Cleared so the flag starts false for the new list; notifyDataSetChanged then rebinds
        // every row because the whole item list is replaced.
        this.loadMoreClicked = false;
        this.items = buildItems(pollRequests, activeRequests, loadMore);
        notifyDataSetChanged();
    }

    private String getString(int resource) {
        // Returns an empty string when no context is set, so headers built without one have blank
        // titles.
        return context != null ? context.getResources().getString(resource) : "";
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
    public PollRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int resource = 0;

        // Maps each type that buildItems produces to its layout; the same type is passed to the
        // view holder so it finds the matching views.
        switch(viewType) {
            case 1: // empty text
                resource = R.layout.item_empty_safe;
                break;
            case 2: // load more
                resource = R.layout.item_load_more_automatic;
                break;
            case 3: // poll request status
                resource = R.layout.item_status_request;
                break;
            case 5: // title text
                resource = R.layout.item_title_text;
                break;
            case 17: // check-in status
                resource = R.layout.item_check_in;
                break;
            case 18: // divider
                resource = R.layout.item_divider;
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new PollRequestViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final PollRequestViewHolder holder, int position) {

        PollRequestItem item = items.get(position);

        switch (item.viewType) {
            case 1: {
                // The empty row always shows the no-active-requests text, whatever request type
                // the item carries.
                holder.emptyList.setText(context.getResources().getString(R.string.poll_no_active_requests));
                break;
            }

            case 5: {
                holder.headerText.setTypeface(Typeface.DEFAULT_BOLD);
                if (item.requestType == RequestType.CHECK_IN) {
                    holder.headerText.setText(item.title);
                    holder.headerText.setTextColor(context.getResources().getColor(R.color.titanRed));
                } else {
                    holder.headerText.setText(item.title);
                    holder.headerText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                }
                break;
            }

            case 18: {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                // LayoutParams height is in pixels, so the divider is 160 pixels tall on every
                // screen density, not 160 dp.
                layoutParams.height = 160;
                holder.itemView.setLayoutParams(layoutParams);
                break;
            }

            case 2: {
                // Binding this row is what triggers loading: loadMoreReached notifies the listener
                // and shows the spinner, so each time the row is bound, including rebinds, the
                // listener is notified again.
                holder.loadMoreProgress.setVisibility(loadMoreClicked ? View.VISIBLE : View.GONE);
                loadMoreReached(holder);
                break;
            }

            case 17: {
                TitanPollRequest pollRequest = item.pollRequest;
                holder.headerText.setText(pollRequest.orgUnit.name);
                // Tapping anywhere on a check-in row passes its request to
                // selectedActivePollRequest.
                holder.itemView.setOnClickListener(v -> listener.selectedActivePollRequest(pollRequest));

                // The checkmark or attention icon shows whether a reply was sent; the content
                // description repeats that state for screen readers as the unit name, a space,
                // then the responded or need-to-respond text.
                if (pollRequest.replied) {
                    holder.statusImage.setImageResource(R.drawable.checkmark);
                    holder.itemView.setContentDescription(pollRequest.orgUnit.name + " " + context.getString(R.string.responded));
                } else {
                    holder.statusImage.setImageResource(R.drawable.attention);
                    holder.itemView.setContentDescription(pollRequest.orgUnit.name + " " + context.getString(R.string.need_to_respond));
                }

                holder.pollText.setVisibility(View.VISIBLE);
                holder.pollText.setText(item.pollRequest.question);
                break;
            }

            case 3: {
                TitanPollRequest pollRequest = item.pollRequest;
                holder.orgUnitView.setText(pollRequest.orgUnit.name);
                holder.dateView.setText(TitanUtils.formatDate(pollRequest.creationDate, false, false));
                holder.activeView.setVisibility(pollRequest.active ? View.VISIBLE : View.GONE);
                // Taps on the inner item layout open the request; the resend and delete areas get
                // their own listeners below.
                holder.itemLayout.setOnClickListener(v -> listener.selectedPollRequest(pollRequest));

                // The sender line appears only for a non-empty sender name. The role is appended
                // in parentheses unless it is the literal text "null", giving the sent-by text, a
                // colon, the name and then the role in parentheses.
                if (pollRequest.senderName != null && pollRequest.senderName.length() > 0) {
                    String sentBy = context.getString(R.string.sent_by) + ": " + pollRequest.senderName;
                    sentBy += pollRequest.senderRole.equals("null") ? "" : (" (" + pollRequest.senderRole + ")");
                    holder.senderName.setText(sentBy);
                    holder.senderName.setVisibility(View.VISIBLE);
                } else {
                    holder.senderName.setVisibility(View.GONE);
                }
                holder.pollText.setVisibility(View.VISIBLE);
                holder.pollText.setText(pollRequest.question);

                // Copies the request's roles into a new list before TitanUtils turns them into the
                // sent-to text.
                holder.rolesTextView.setText(TitanUtils.buildSentToRoles(context, new ArrayList<>(pollRequest.getRoles())));

                // active requests get a highlighted background
                int alphaColor = ContextCompat.getColor(context, R.color.titan_red_alpha);
                holder.backgroundLayout.setBackgroundColor(pollRequest.active ? alphaColor : ContextCompat.getColor(context, R.color.transparent));

                // A recycled holder may still be swiped open, so the layout is closed without
                // animation before reuse; dragging is locked for inactive requests, so only active
                // requests can reveal resend and delete.
                if (holder.itemView instanceof SwipeRevealLayout) {
                    SwipeRevealLayout layout = ((SwipeRevealLayout) holder.itemView);
                    layout.close(false);
                    ((SwipeRevealLayout) holder.itemView).setLockDrag(!pollRequest.active);

                    if (pollRequest.active) {
                        // After either action the row closes with animation; the resend callback
                        // also receives activeView.
                        holder.resendLayout.setOnClickListener(v -> {
                            listener.selectedResendPollRequest(pollRequest, holder.activeView);
                            layout.close(true);
                        });

                        holder.deleteLayout.setOnClickListener(v -> {
                            listener.selectedDeletePollRequest(pollRequest);
                            layout.close(true);
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Notifies the listener, shows the spinner and records that loading has started.
     */
    private void loadMoreReached(PollRequestViewHolder holder) {
        listener.loadMoreReached();
        holder.loadMoreProgress.setVisibility(View.VISIBLE);
        loadMoreClicked = true;
    }


    /**
     * Holds view references for one view type; fields for other types stay null, so a holder must
     * only be bound to items of the type it was created with, which RecyclerView ensures by
     * reusing holders per view type.
     */
    static class PollRequestViewHolder extends RecyclerView.ViewHolder {

        ProgressBar loadMoreProgress;
        View itemLayout, resendLayout, deleteLayout, backgroundLayout;
        TextView orgUnitView, activeView, senderName, rolesTextView, dateView,
                   pollText, emptyList, headerText;

        ImageView statusImage, arrowImage;

        PollRequestViewHolder(View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case 1: // empty text
                    emptyList = itemView.findViewById(R.id.empty_text);
                    break;
                case 2: // load more
                    loadMoreProgress = itemView.findViewById(R.id.progress_bar);
                    break;
                case 3: // poll request status
                    itemLayout = itemView.findViewById(R.id.item_layout);
                    dateView = itemView.findViewById(R.id.date);
                    pollText = itemView.findViewById(R.id.poll_text);
                    orgUnitView = itemView.findViewById(R.id.display_text);
                    activeView = itemView.findViewById(R.id.active_text);
                    senderName = itemView.findViewById(R.id.sender_name);
                    backgroundLayout = itemView.findViewById(R.id.background_layout);
                    resendLayout = itemView.findViewById(R.id.resend_layout);
                    deleteLayout = itemView.findViewById(R.id.delete_layout);
                    rolesTextView = itemView.findViewById(R.id.roles_text);
                    arrowImage = itemView.findViewById(R.id.arrow);
                    break;
                case 5: // title text
                    headerText = itemView.findViewById(R.id.header_text);
                    break;
                case 17: // check-in status
                    // For check-in rows headerText points at display_text, so binding type 17
                    // writes the unit name through headerText.
                    headerText = itemView.findViewById(R.id.display_text);
                    statusImage = itemView.findViewById(R.id.status_image);
                    pollText = itemView.findViewById(R.id.poll_text);
                    break;
            }
        }
    }

    /**
     * Callbacks from check-in and report row taps, the swipe-revealed resend and delete actions,
     * and binding of the load-more row.
     */
    public interface PollRequestsAdapterListener {
        void selectedPollRequest(TitanPollRequest pollRequest);

        void selectedActivePollRequest(TitanPollRequest pollRequest);

        void selectedDeletePollRequest(TitanPollRequest pollRequest);

        void selectedResendPollRequest(TitanPollRequest pollRequest, View activeView);

        void loadMoreReached();
    }
}
