/*
 * Shows the people found by a search on a population status report, one row per response, and
 * sends taps on those rows to a listener. setSearchResults turns the result list into
 * StatusReportItem rows, and each row's view type picks both the layout to inflate and which
 * holder fields are looked up. A null result list becomes a single "no users found" row, while an
 * empty list produces no rows at all. For a tapped row, the response status and whether it has a
 * location decide which listener callback runs.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatus;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusResponse;

public class PopulationStatusReportUserSearchAdapter extends RecyclerView.Adapter<PopulationStatusReportUserSearchAdapter.StatusReportViewHolder>
{
    /**
     * May be null; getDrawable and getString then return null and "" instead of touching
     * resources.
     */
    private Context context;
    /**
     * Starts empty, so the list shows no rows until setSearchResults is called.
     */
    private List<StatusReportItem> items;
    private PopulationStatusReportUserSearchAdapterListener listener;

    /**
     * Callbacks for row taps; shouldAllowResponse is asked at bind time and only for rows whose
     * status is NO_REPLY.
     */
    public interface PopulationStatusReportUserSearchAdapterListener 
    {
        void selectedResponse(TitanPopulationStatusResponse response);
        void selectedNoGPSResponse(TitanPopulationStatusResponse response);
        boolean shouldAllowResponse();
        void showRespondConfirmation(TitanPopulationStatusResponse response);
    }

    public PopulationStatusReportUserSearchAdapter(Context context, PopulationStatusReportUserSearchAdapterListener listener)
    {
        this.context = context;
        this.listener = listener;

        this.items = new ArrayList<StatusReportItem>();
    }

    /**
     * Type 1 is the placeholder row and type 3 is a response row. A null list gives one
     * placeholder, and a list of n responses gives n rows of type 3.
     */
    private List<StatusReportItem> buildItems(List<TitanPopulationStatusResponse> results)
    {
        List<StatusReportItem> returnItems = new ArrayList<StatusReportItem>();

        // Only null yields the "no users found" row; an empty list returns an empty item list, so
        // nothing is shown.
        if ( results == null )
        {
            returnItems.add(new StatusReportItem(1));
        }
        else
        {
            for ( TitanPopulationStatusResponse r : results )
            {
                returnItems.add(new StatusReportItem(r));
            }
        }

        return returnItems;
    }

    /**
     * Replaces every row at once, so notifyDataSetChanged redraws the whole list rather than
     * individual positions.
     */
    public void setSearchResults(List<TitanPopulationStatusResponse> results)
    {
        items = buildItems(results);

        notifyDataSetChanged();
    }

    /**
     * With a null context this returns null, which setImageDrawable takes as clearing the pin
     * image.
     */
    private Drawable getDrawable(int resource)
    {
        if ( context != null )
            return context.getResources().getDrawable(resource);
        else
            return null;
    }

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

    /**
     * The returned type is the one RecyclerView hands to onCreateViewHolder, which ties each item
     * to its layout.
     */
    @Override
    public int getItemViewType(int position)
    {
        StatusReportItem item = items.get(position);
        return item.viewType;
    }

    @Override
    public StatusReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = null;

        int layout = 0;
        // buildItems produces only types 1 and 3, and each is mapped here to its own layout.
        switch (viewType)
        {
            case 1:
            {
                layout = R.layout.item_empty_list_center;
                break;
            }
            case 3:
            {
                layout = R.layout.item_status_response_search_result;
                break;
            }
        }

        v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        return new StatusReportViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(StatusReportViewHolder holder, int position)
    {
        final StatusReportItem item = items.get(position);

        // Holders are reused, so the alignment and click listener from an earlier binding are
        // reset before each case sets its own.
        holder.userName.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        holder.itemView.setOnClickListener(null);

        switch(item.viewType)
        {
            case 1:
                holder.userName.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                holder.userName.setText(getString(R.string.no_users_found));
                break;

            case 3:
            {
                // buildItems wraps every list element, so a null element in the results still gets
                // a type-3 row; this guard skips binding it.
                if ( item.response != null )
                {
                    holder.userName.setText(item.response.name);
                    holder.userName.setVisibility(View.VISIBLE);
                    holder.userStatus.setVisibility(View.VISIBLE);
                    holder.itemView.setClickable(true);

                    // Rows with no reply show only the name and the "no reply" text, and tapping
                    // them offers to respond on the user's behalf.
                    if ( item.response.status == TitanPopulationStatus.NO_REPLY )
                    {
                        holder.pinIcon.setVisibility(View.GONE);
                        holder.separator.setVisibility(View.GONE);
                        holder.arrow.setVisibility(View.GONE);

                        holder.userStatus.setText(getString(R.string.no_reply_title));

                        // When shouldAllowResponse returns false the row is disabled, and a
                        // disabled view does not run its click listener.
                        holder.itemView.setEnabled(listener.shouldAllowResponse());
                        // no reply yet, so offer to respond on the user's behalf
                        holder.itemView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                listener.showRespondConfirmation(item.response);
                            }
                        });
                    }
                    else
                    {
                        holder.pinIcon.setVisibility(View.VISIBLE);
                        holder.separator.setVisibility(View.VISIBLE);
                        holder.arrow.setVisibility(View.VISIBLE);
                        // Re-enabled explicitly because a reused holder may have been disabled by
                        // an earlier no-reply binding.
                        holder.itemView.setEnabled(true);

                        // Only UNSAFE gets the unsafe pin; every other replied status falls
                        // through to the safe pin.
                        if ( item.response.status == TitanPopulationStatus.UNSAFE )
                        {
                            holder.pinIcon.setImageDrawable(getDrawable(R.drawable.pin_location_unsafe));
                        }
                        else
                        {
                            holder.pinIcon.setImageDrawable(getDrawable(R.drawable.pin_location_safe));
                        }

                        holder.userStatus.setText(item.response.status.getText());

                        if ( item.response.location != null )
                        {
                            // responses with a gps location open the location view,
                            // the others are reported as having no gps
                            holder.itemView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    listener.selectedResponse(item.response);
                                }
                            });
                        }
                        else
                        {
                            holder.itemView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    listener.selectedNoGPSResponse(item.response);
                                }
                            });
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * One list row: either a placeholder carrying only a view type, or a response that is always
     * type 3.
     */
    private class StatusReportItem
    {
        final int viewType;
        final TitanPopulationStatusResponse response;

        StatusReportItem(int viewType)
        {
            this.response = null;
            this.viewType = viewType;
        }

        StatusReportItem(TitanPopulationStatusResponse response)
        {
            this.response = response;
            viewType = 3;
        }
    }

    /**
     * Only the views for its own view type are looked up, so a type-1 holder has just userName,
     * and binding for type 1 touches nothing else.
     */
    static class StatusReportViewHolder extends RecyclerView.ViewHolder
    {
        int viewType;

        TextView userName;
        TextView userStatus;
        ImageView pinIcon;
        ImageView arrow;
        TextView separator;

        StatusReportViewHolder(View v, int viewType)
        {
            super(v);
            this.viewType = viewType;

            switch(viewType)
            {
                case 1:
                    userName = (TextView) v.findViewById(R.id.empty_text);
                    break;

                case 3:
                {
                    userName = (TextView) v.findViewById(R.id.user_name);
                    pinIcon = (ImageView) v.findViewById(R.id.pin_icon);
                    separator = (TextView) v.findViewById(R.id.separator);
                    userStatus = (TextView) v.findViewById(R.id.user_status);
                    arrow = (ImageView) v.findViewById(R.id.arrow_imageView);
                    break;
                }
            }
        }
    }
}
