/*
 * Lays out a sectioned list of population status requests: check-in requests first, then safety
 * status reports, then an optional load-more row. buildItems flattens the two input lists into
 * StatusRequestItem rows tagged with an integer view type, and onCreateViewHolder, the holder
 * constructor and onBindViewHolder all switch on that same number. Taps, swipe resend/delete
 * actions and paging go to the listener. Paging is automatic: binding the load-more row calls
 * loadMoreReached, and updateStatusRequests then swaps in the rebuilt list.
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
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.polling.TitanPollRequest;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatus;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusRequest;
import swipe.android.titanHst.utils.TitanUtils;

public class PopulationStatusRequestsAdapter extends RecyclerView.Adapter<PopulationStatusRequestsAdapter.StatusRequestViewHolder>
{
    /**
     * Marks which section a header or row belongs to; for header rows it picks the title colour.
     */
    private enum RequestType
    {
        CHECK_IN,
        REPORT
    }

    private Context context;
    private List<StatusRequestItem> items;
    private StatusRequestsAdapterListener listener;

    /**
     * Set each time the load-more row is bound and cleared by updateStatusRequests.
     */
    private boolean loadMoreClicked = false;

    public interface StatusRequestsAdapterListener
    {
        void selectedCheckinRequest(TitanPopulationStatusRequest request);
        void selectedStatusRequest(TitanPopulationStatusRequest request);
        /**
         * Also receives the row's "active" label view, along with the request.
         */
        void selectedResendStatusRequest(TitanPopulationStatusRequest request, View activeView);
        void selectedDeleteStatusRequest(TitanPopulationStatusRequest request);
        /**
         * Called each time the load-more row is bound, which happens whenever it scrolls into
         * view.
         */
        void loadMoreReached();
    }

    /**
     * Builds the rows right away, so both lists must be non-null here, and the header titles are
     * read from context now.
     */
    public PopulationStatusRequestsAdapter(Context context, List<TitanPopulationStatusRequest> requests, List<TitanPopulationStatusRequest> checkIn, boolean loadMoreResults, StatusRequestsAdapterListener listener)
    {
        this.context = context;
        this.listener = listener;
        this.items = buildItems(requests, checkIn, loadMoreResults);
    }

    /**
     * Check-ins come before reports. For example, 2 check-ins, 3 reports and loadMoreResults true
     * give header(5), two type 17, header(5), three type 3 and load-more(2), which is 8 rows. With
     * no check-ins but some reports, the list begins with a divider and the empty row.
     */
    private List<StatusRequestItem> buildItems(List<TitanPopulationStatusRequest> reports, List<TitanPopulationStatusRequest> checkIn, boolean loadMoreResults)
    {
        List<StatusRequestItem> items = new ArrayList<StatusRequestItem>();

        // Calling isEmpty on a null list throws NullPointerException, so callers must pass empty
        // lists, not null.
        if ( checkIn.isEmpty() && reports.isEmpty() )
        {
            // Both lists empty, so just show "No status requests"
            items.add(new StatusRequestItem(null, 18));
            items.add(new StatusRequestItem(null, 1));
            // Returning early here means no load-more row is added when both lists are empty,
            // whatever loadMoreResults is.
            return items;
        }

        // If either list is empty, show the other list with its header

        if ( checkIn.isEmpty() )
        {
            // No check-in requests, show the empty placeholder
            items.add(new StatusRequestItem(null, 18));
            // Binding for type 1 reads no request type, so this row shows the same "no status
            // requests" text as the both-empty case.
            items.add(new StatusRequestItem(RequestType.CHECK_IN, 1));
        }
        else
        {
            // Check-in requests with their header
            items.add(new StatusRequestItem(getString(R.string.active_requests), RequestType.CHECK_IN, 5));

            for ( TitanPopulationStatusRequest r : checkIn )
            {
                items.add(new StatusRequestItem(r, RequestType.CHECK_IN, 17));
            }
        }

        // Now that we've appended Check In items, we need to add Reports if there are any
        if ( !reports.isEmpty() )
        {
            // Reports get a header only when there are any; an empty reports list adds no rows and
            // no placeholder.
            items.add(new StatusRequestItem(getString(R.string.safety_status_reports), RequestType.REPORT, 5));

            for (TitanPopulationStatusRequest r : reports)
            {
                items.add(new StatusRequestItem(r, RequestType.REPORT, 3));
            }
        }

        // Load More
        if ( loadMoreResults )
            items.add(new StatusRequestItem(2));

        return items;
    }

    /**
     * Clears the load-more flag, rebuilds every row from the new lists and redraws the whole list.
     */
    public void updateStatusRequests(List<TitanPopulationStatusRequest> reports, List<TitanPopulationStatusRequest> checkIn, boolean loadMoreResults)
    {
        loadMoreClicked = false;

        this.items = buildItems(reports, checkIn, loadMoreResults);

        notifyDataSetChanged();
    }

    /**
     * Returns "" instead of reading resources when context is null; onBindViewHolder reads
     * resources through context directly.
     */
    private String getString(int resource)
    {
        if ( context != null )
            return context.getResources().getString(resource);
        else
            return "";
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        StatusRequestItem item = items.get(position);
        return item.viewType;
    }

    @Override
    public StatusRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = null;

        int layout = 0;

        // Every view type buildItems produces (5, 3, 17, 18, 1, 2) maps to its own layout here.
        switch (viewType)
        {
            case 5:
            {
                layout = R.layout.item_title_text;
                break;
            }
            case 3:
            {
                layout = R.layout.item_status_request;
                break;
            }
            case 17:
            {
                layout = R.layout.item_check_in;
                break;
            }
            case 18:
            {
                layout = R.layout.item_divider;
                break;
            }
            case 1:
            {
                layout = R.layout.item_empty_safe;
                break;
            }
            case 2:
            {
                layout = R.layout.item_load_more_automatic;
                break;
            }
        }

        v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        return new StatusRequestViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(final StatusRequestViewHolder holder, int position)
    {
        final StatusRequestItem item = items.get(position);

        switch(item.viewType)
        {
            case 18:
            {
                // LayoutParams heights are raw pixels, so the divider is a fixed 160 pixels tall
                // whatever the screen density.
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)holder.itemView.getLayoutParams();
                params.height = 160;
                holder.itemView.setLayoutParams(params);

                break;
            }
            case 1:
                // Type 1 covers both the both-empty case and the empty check-in placeholder, and
                // it always shows this one text.
                holder.emptyList.setText(context.getResources().getString(R.string.no_status_requests));
                break;


            // A check-in row: it shows the org unit name, and tapping it hands the request to
            // selectedCheckinRequest.
            case 17:
            {
                final TitanPopulationStatusRequest request = item.statusRequest;
                holder.headerText.setText(request.orgUnit.name);

                holder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        listener.selectedCheckinRequest(request);
                    }
                });

                // A non-null locally stored response counts as already answered, which picks the
                // checkmark over the attention icon.
                TitanPopulationStatus response = TitanUtils.getLocalStatusResponse(context, request);

                if(response != null){
                    //Already responded to this check-in request
                    holder.statusImage.setImageResource(R.drawable.checkmark);
                    // The content description joins the org unit name, the "responded" string and
                    // the response's text, so the status is spoken as well as drawn.
                    holder.itemView.setContentDescription(request.orgUnit.name + " " + context.getString(R.string.responded) + ": " + response.getText());
                }
                else{
                    holder.statusImage.setImageResource(R.drawable.attention);
                    holder.itemView.setContentDescription(request.orgUnit.name + " " + context.getString(R.string.need_to_respond));
                }

                holder.pollText.setVisibility(View.GONE);

                break;
            }
            case 5:
            {
                // Both sections share bold header text; only the colour differs, red for check-ins
                // and the primary colour for reports.
                holder.headerText.setTypeface(Typeface.DEFAULT_BOLD);

                if ( item.requestType == RequestType.CHECK_IN )
                {
                    holder.headerText.setText(item.title);
                    holder.headerText.setTextColor(context.getResources().getColor(R.color.titanRed));
                }
                else
                {
                    holder.headerText.setText(item.title);
                    holder.headerText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                }

                break;
            }
            // A report row shows org unit, creation date, sender, target roles and active state,
            // and for active requests it adds swipe actions.
            case 3:
            {
                final TitanPopulationStatusRequest request = item.statusRequest;
                holder.orgUnitView.setText(request.orgUnit.name);
                holder.dateView.setText(TitanUtils.formatDate(request.creationDate, false, false));
                // The "active" label and the tinted background below both follow request.active.
                holder.activeView.setVisibility(request.active ? View.VISIBLE : View.GONE);

                holder.itemLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        listener.selectedStatusRequest(request);
                    }
                });

                // The sender line appears only for a non-empty senderName, formatted as "<sent
                // by>: name (role)".
                if ( request.senderName != null && request.senderName.length() > 0 )
                {
                    String sendBy = context.getString(R.string.sent_by) + ": " + request.senderName + " (" + request.senderRole + ")";
                    holder.senderName.setText(sendBy);
                    holder.senderName.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.senderName.setVisibility(View.GONE);
                }

                holder.pollText.setVisibility(View.GONE);

                // The role identifiers are copied into a new list before being turned into the
                // "sent to" text.
                List<swipe.android.titanHst.model.TitanIdentifier> roles = new ArrayList(request.getRoleIdentifiers());
                CharSequence rolesText = TitanUtils.buildSentToRoles(context, roles);
                holder.rolesTextView.setText(rolesText);

                int resendColor = ContextCompat.getColor(context, R.color.titan_red_alpha);

                holder.backgroundLayout.setBackgroundColor(request.active ? resendColor : ContextCompat.getColor(context, R.color.transparent));

                // Swipe actions are wired only when the row's root view is a SwipeRevealLayout.
                if(holder.itemView instanceof SwipeRevealLayout)
                {
                    ((SwipeRevealLayout) holder.itemView).close(false);
                    ((SwipeRevealLayout) holder.itemView).setLockDrag(!request.active);

                    if(request.active)
                    {
                        holder.resendLayout.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // After the listener runs, the row slides shut with animation.
                                listener.selectedResendStatusRequest(request, holder.activeView);
                                ((SwipeRevealLayout) holder.itemView).close(true);
                            }
                        });

                        holder.deleteLayout.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                listener.selectedDeleteStatusRequest(request);
                                ((SwipeRevealLayout) holder.itemView).close(true);
                            }
                        });
                    }
                }

                break;
            }
            // Binding this row is what asks for the next page; no tap is needed.
            case 2:
            {
                holder.loadMoreProgress.setVisibility(loadMoreClicked ? View.VISIBLE : View.GONE);
                loadMoreReached(holder);
                break;
            }
        }
    }

    /**
     * Tells the listener to load more, shows the spinner and sets loadMoreClicked.
     */
    private void loadMoreReached(StatusRequestViewHolder holder)
    {
        listener.loadMoreReached();
        holder.loadMoreProgress.setVisibility(View.VISIBLE);
        loadMoreClicked = true;
    }

    /**
     * One flattened row. Each constructor fills a different subset of fields, and binding reads
     * only the fields its view type needs.
     */
    private class StatusRequestItem
    {
        final int viewType;
        final TitanPopulationStatusRequest statusRequest;
        final String title;
        final RequestType requestType;

        StatusRequestItem(int viewType)
        {
            this.viewType = viewType;
            this.title = null;
            this.requestType = null;
            this.statusRequest = null;
        }

        StatusRequestItem(RequestType requestType, int viewType)
        {
            this.viewType = viewType;
            this.title = null;
            this.requestType = requestType;
            this.statusRequest = null;
        }

        StatusRequestItem(String title, RequestType requestType, int viewType)
        {
            this.viewType = viewType;
            this.title = title;
            this.requestType = requestType;
            this.statusRequest = null;
        }

        StatusRequestItem(TitanPopulationStatusRequest request, RequestType requestType, int viewType)
        {
            this.viewType = viewType;
            this.title = null;
            this.requestType = requestType;
            this.statusRequest = request;
        }

        StatusRequestItem(TitanPollRequest request, RequestType requestType, int viewType)
        {
            this.viewType = viewType;
            this.title = null;
            this.requestType = requestType;
            this.statusRequest = null;
        }
    }

    /**
     * The constructor fills only the views for its view type and leaves the rest null, and
     * onBindViewHolder reads only the fields set for that type.
     */
    static class StatusRequestViewHolder extends RecyclerView.ViewHolder
    {
        TextView headerText;
        TextView dateView;
        TextView orgUnitView;
        TextView senderName;
        TextView activeView;
        TextView pollText;
        TextView rolesTextView;
        ImageView statusImage;
        ImageView arrowImage;
        TabLayout statusTabs;
        View itemLayout;
        View backgroundLayout;
        View resendLayout;
        View deleteLayout;
        TextView emptyList;
        ProgressBar loadMoreProgress;

        StatusRequestViewHolder(View v, int viewType)
        {
            super(v);

            switch(viewType)
            {
                case 3:
                {
                    itemLayout = v.findViewById(R.id.item_layout);
                    dateView = (TextView) v.findViewById(R.id.date);
                    pollText = (TextView) v.findViewById(R.id.poll_text);
                    orgUnitView = (TextView) v.findViewById(R.id.display_text);
                    activeView = (TextView) v.findViewById(R.id.active_text);
                    senderName = (TextView) v.findViewById(R.id.sender_name);
                    backgroundLayout = v.findViewById(R.id.background_layout);
                    resendLayout = v.findViewById(R.id.resend_layout);
                    deleteLayout = v.findViewById(R.id.delete_layout);
                    rolesTextView = (TextView) v.findViewById(R.id.roles_text);
                    arrowImage = (ImageView) v.findViewById(R.id.arrow);
                    break;
                }
                case 5:
                    headerText = (TextView) v.findViewById(R.id.header_text);
                    break;
                case 1:
                    emptyList = (TextView) v.findViewById(R.id.empty_text);
                    break;
                case 2:
                    loadMoreProgress = (ProgressBar) v.findViewById(R.id.progress_bar);
                    break;

                case 17:
                {
                    // In a check-in row the org unit name goes in display_text, held in
                    // headerText.
                    headerText = (TextView) v.findViewById(R.id.display_text);
                    statusImage = (ImageView) v.findViewById(R.id.status_image);
                    pollText = (TextView) v.findViewById(R.id.poll_text);
                    break;
                }
                case 12:
                    statusTabs = (TabLayout) v.findViewById(R.id.tabs);
                    break;

            }

        }
    }
}
