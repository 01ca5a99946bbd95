/*
 * Shows a paged list of alert buttons and asks for further pages without a tap. setAlertButtons
 * replaces all rows: a single empty-message row when there are no buttons, otherwise one row per
 * button plus, when loadMore is true, a trailing load-more row. Binding that trailing row calls
 * listener.loadMoreReached, guarded by loadMoreClicked. Only setAlertButtons clears that flag, so
 * at most one page request goes out per supplied list. Tapping a button row passes its button to
 * listener.selectedAlertButton.
 */
package swipe.android.titanHst.adapters.hardware;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.hardware.TitanAlertButton;
import swipe.android.titanHst.utils.TitanUtils;

public class AlertButtonsListAdapter extends RecyclerView.Adapter<AlertButtonsListAdapter.AlertButtonListViewHolder> {

    private static final String TAG = "AlertButtonsListAdapter";
    private Context context;
    private AlertButtonListAdapterListener listener;

    private List<AlertButtonListItem> items;
    /**
     * True once a page request has gone out for the current rows; cleared only when
     * setAlertButtons supplies new rows.
     */
    private boolean loadMoreClicked = false;

    public AlertButtonsListAdapter(Context context, AlertButtonListAdapterListener listener){
        this.context = context;
        this.listener = listener;

        // Until setAlertButtons is first called, the item count is 0, so not even the
        // empty-message row is shown.
        this.items = new ArrayList<>();
    }

    private List<AlertButtonListItem> buildItems(List<TitanAlertButton> alertButtons, boolean loadMore){

        List<AlertButtonListItem> items = new ArrayList<>();

        // Null and empty lists are treated alike and give one type 1 row. loadMore is ignored in
        // that case, so an empty list never triggers a page request.
        if(alertButtons == null || alertButtons.size() == 0) {
            items.add(new AlertButtonListItem(1));
        } else {

            for(TitanAlertButton alertButton: alertButtons){
                items.add(new AlertButtonListItem(alertButton));
            }

            // For example, 20 buttons with loadMore true give 21 rows, with the type 2 row at
            // position 20.
            if(loadMore) items.add(new AlertButtonListItem(2));
        }

        return items;
    }

    public void setAlertButtons(List<TitanAlertButton> alertButtons, boolean loadMore){

        this.items = buildItems(alertButtons, loadMore);
        // Clearing the flag here lets the newly built load-more row, if any, request the next page
        // when it is bound.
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
    public AlertButtonListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int viewId = 0;

        switch (viewType){

            case 1: // empty list
                viewId = R.layout.item_empty_list_center;
                break;

            case 3: // alert button row
                viewId = R.layout.item_list_alert_button;
                break;

            case 2: // load more
                viewId = R.layout.item_load_more_automatic;
                break;
        }

        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewId, parent, false);
        return new AlertButtonListViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(final AlertButtonListViewHolder holder, int position) {

        AlertButtonListItem item = items.get(position);
        // The click listener is cleared first, so a row whose item has no button keeps no listener
        // from an earlier binding.
        holder.itemView.setOnClickListener(null);

        switch (getItemViewType(position)){

            case 1:
                holder.userNameText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                holder.userNameText.setText(getString(R.string.no_alert_buttons));
                break;

            case 3:
                holder.itemView.setClickable(true);

                TitanAlertButton alertButton = item.alertButton;
                if(alertButton != null){
                    // A row counts as assigned only when it has a registration, a non-blank org
                    // unit name and a user. For example, a registration with a user but a blank
                    // org unit name is still shown as Unassigned, with the serial number.
                    if(alertButton.getRegistration()!= null && StringUtils.isNotBlank(alertButton.getRegistration().getOrgUnitName()) && alertButton.getRegistration().getUser() != null){
                        // The colour is set in both branches, so a recycled row that was red for
                        // an unassigned button returns to normal text colour.
                        holder.userNameText.setTextColor(ContextCompat.getColor(context, R.color.colorText));
                        holder.userNameText.setText(alertButton.getRegistration().getUser().getName());
                        holder.infoText.setText(alertButton.getRegistration().getOrgUnitName());
                    }else{
                        holder.userNameText.setTextColor(ContextCompat.getColor(context, R.color.red));
                        holder.userNameText.setText("Unassigned");
                        holder.infoText.setText(alertButton.getDisplayableSerialNumber());
                    }

                    if (alertButton.getLastTriggered() != null) {
                        // The timestamp is shown as relative text from TitanUtils.timeAgo; a null
                        // timestamp is shown as "Never".
                        String timeAgo = "Last triggered: " + TitanUtils.timeAgo(item.alertButton.getLastTriggered(), context);
                        holder.lastTriggeredText.setText(timeAgo);
                    }else{
                        holder.lastTriggeredText.setText("Last triggered: Never");
                    }

                    holder.itemView.setOnClickListener(v -> listener.selectedAlertButton(item.alertButton));
                }


                break;

            // Binding this row asks for the next page straight away, with no tap needed. A
            // rebind asks again only after setAlertButtons has rebuilt the rows.
            case 2:
                loadMoreReached(holder);
                break;

        }
    }

    private Drawable getDrawable(int resource){
        if(context != null){
            return context.getResources().getDrawable(resource);
        }

        return null;
    }

    /**
     * Returns an empty string when context is null, so the empty-message row then shows blank
     * text.
     */
    private String getString(int resource){
        if(context != null){
            return context.getResources().getString(resource);
        }

        return "";
    }

    private class AlertButtonListItem{
        final TitanAlertButton alertButton;
        final int viewType;

        AlertButtonListItem(TitanAlertButton button){
            this.alertButton = button;
            this.viewType = 3;
        }

        /**
         * Used for the empty-message row (1) and the load-more row (2); these rows carry no
         * button.
         */
        AlertButtonListItem(int type){
            this.alertButton = null;
            this.viewType = type;
        }
    }

    /**
     * The spinner is made visible on every bind, even when the request was already sent. The early
     * return stops a second request while the same rows remain.
     */
    private void loadMoreReached(AlertButtonListViewHolder holder){
        holder.loadMoreProgress.setVisibility(View.VISIBLE);
        if(loadMoreClicked) return;
        listener.loadMoreReached();
        loadMoreClicked = true;
    }


    static class AlertButtonListViewHolder extends RecyclerView.ViewHolder {

        int viewType;
        TextView userNameText;
        TextView infoText;
        TextView lastTriggeredText;

        ProgressBar loadMoreProgress;

        AlertButtonListViewHolder(View v, int viewType){
            super(v);
            this.viewType = viewType;

            switch (viewType){
                case 1:
                    userNameText = v.findViewById(R.id.empty_text);
                    break;

                case 3:
                    userNameText = v.findViewById(R.id.user_name);
                    infoText = v.findViewById(R.id.info_text);
                    lastTriggeredText = v.findViewById(R.id.last_triggered_text);
                    break;
                case 2:
                    // The load-more label is looked up into userNameText but is not bound.
                    userNameText = v.findViewById(R.id.load_more);
                    loadMoreProgress = v.findViewById(R.id.progress_bar);
                    break;

            }
        }
    }

    public interface AlertButtonListAdapterListener{
        void loadMoreReached();
        void selectedAlertButton(TitanAlertButton alertButton);
    }

}
