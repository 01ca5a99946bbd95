/*
 * Lists poll responses found by a user search: one row per response, or a single "no users found"
 * row when the results are null. It starts with no rows until setSearchResults rebuilds them and
 * refreshes the view; a non-null empty list also gives no rows rather than the empty-state row.
 * Rows with chosen choices show them with a relative timestamp and, on tap, pass the response to
 * selectedResponse or selectedNoGPSResponse depending on its location; rows without choices show
 * the no-reply text and have no tap handler.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.polling.TitanPollResponse;
import swipe.android.titanHst.utils.TitanUtils;

public class PollReportUserSearchAdapter extends RecyclerView.Adapter<PollReportUserSearchAdapter.PollReportViewHolder> {

    private List<PollReportItem> items;
    private Context context;
    private PollReportUserSearchAdapterListener listener;

    public interface PollReportUserSearchAdapterListener {
        boolean shouldAllowResponse();
        void selectedResponse(TitanPollResponse response);
        void selectedNoGPSResponse(TitanPollResponse response);
    }

    public PollReportUserSearchAdapter(Context context, PollReportUserSearchAdapterListener listener) {
        this.context = context;
        this.listener = listener;

        // Empty until setSearchResults runs, so nothing shows before the first search.
        items = new ArrayList<>();
    }

    /**
     * Null yields the single empty-state row, while an empty list yields zero rows; two responses
     * give two response rows.
     */
    private List<PollReportItem> buildItems(List<TitanPollResponse> responses) {

        List<PollReportItem> items = new ArrayList<>();

        if (responses == null) {
            PollReportItem item = new PollReportItem(PollReportItem.NO_RESPONSES);
            items.add(item);
            return items;
        }

        for (TitanPollResponse response : responses) {
            PollReportItem item = new PollReportItem(response);
            items.add(item);
        }

        return items;
    }

    public void setSearchResults(List<TitanPollResponse> results) {
        items = buildItems(results);
        notifyDataSetChanged();
    }

    /**
     * Formats the resource with one argument; returns "" when no context was supplied.
     */
    private String getString(int resId, Object object) {
        if (context != null) {
            return context.getResources().getString(resId, object);
        }

        return "";
    }

    private String getString(int resId) {
        if (context != null) {
            return context.getResources().getString(resId);
        }

        return "";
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
    public PollReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resId = 0;
        switch(viewType) {
            case PollReportItem.RESPONSE:
                resId = R.layout.item_poll_response_search_result;
                break;

            case PollReportItem.NO_RESPONSES:
                resId = R.layout.item_empty_list_center;
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        return new PollReportViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(PollReportViewHolder holder, int position) {
        final PollReportItem item = items.get(position);

        // Runs for every row type, since userName exists in both layouts; resetting alignment and
        // the click handler undoes what an earlier bind of this holder set, and the empty-state
        // case then centres the text again.
        holder.userName.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        holder.itemView.setOnClickListener(null);

        switch(item.viewType) {
            case PollReportItem.RESPONSE:


                if (item.response != null) {
                    holder.userName.setText(item.response.name);
                    holder.userName.setVisibility(View.VISIBLE);
                    holder.userStatus.setVisibility(View.VISIBLE);
                    // Every response row is made clickable, but only rows with choices get a
                    // handler below, so tapping a no-choice row does nothing.
                    holder.itemView.setClickable(true);


                    // No choices means no reply: the status shows the no-reply string and the time
                    // and arrow are hidden.
                    if(item.response.choices.isEmpty()){
                        holder.arrow.setVisibility(View.GONE);
                        holder.userStatus.setText(getResponseValue(item.response));
                        holder.timestamp.setVisibility(View.GONE);
                    }else {

                        // The arrow marks rows whose tap goes to selectedResponse, which are
                        // exactly those with a location.
                        if(item.response.location != null){
                            holder.arrow.setVisibility(View.VISIBLE);
                        }else{
                            holder.arrow.setVisibility(View.GONE);
                        }

                        holder.itemView.setEnabled(true);

                        holder.userStatus.setText(getString(R.string.poll_selected_choices, getResponseValue(item.response)));
                        holder.timestamp.setVisibility(View.VISIBLE);
                        holder.timestamp.setText(TitanUtils.timeAgo(item.response.timestamp, context));


                        if(item.response.location != null){
                            holder.itemView.setOnClickListener(v -> listener.selectedResponse(item.response));
                        }else {
                            holder.itemView.setOnClickListener(v -> listener.selectedNoGPSResponse(item.response));
                        }

                    }
                }
                break;

            case PollReportItem.NO_RESPONSES:
                holder.userName.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                holder.userName.setText(getString(R.string.no_users_found));
                break;
        }
    }

    /**
     * Joins the choices with ", ", e.g. ["Yes", "Maybe"] gives "Yes, Maybe"; no choices give the
     * no-reply string.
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
     * userName maps to user_name in response rows and to empty_text in the empty-state row, so
     * bind code can set it for either type; the other views stay null for empty-state rows.
     */
    static class PollReportViewHolder extends RecyclerView.ViewHolder {

        int viewType;
        TextView userName, userStatus, timestamp;
        ImageView arrow;

        PollReportViewHolder(View itemView, int viewType) {
            super(itemView);

            this.viewType = viewType;

            switch(viewType) {

                case PollReportItem.RESPONSE:
                    this.userName = itemView.findViewById(R.id.user_name);
                    this.userStatus = itemView.findViewById(R.id.user_status);
                    this.timestamp = itemView.findViewById(R.id.timestamp);
                    this.arrow = itemView.findViewById(R.id.arrow_imageView);
                    break;

                case PollReportItem.NO_RESPONSES:
                    this.userName = itemView.findViewById(R.id.empty_text);
                    break;
            }
        }
    }

    /**
     * Row model; response is null for the empty-state row, and the constants serve as RecyclerView
     * view types.
     */
    private class PollReportItem {

        static final int NO_RESPONSES     = 1;
        static final int RESPONSE          = 3;

        final int viewType;
        final TitanPollResponse response;

        PollReportItem(int viewType) {
            this.response = null;
            this.viewType = viewType;
        }

        PollReportItem(TitanPollResponse response) {
            this.response = response;
            this.viewType = RESPONSE;
        }
    }
}
