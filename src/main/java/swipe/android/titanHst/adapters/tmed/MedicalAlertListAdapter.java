/*
 * Feeds a RecyclerView with the medical requests of one status tab at a time, out of three lists
 * (waiting, treating, discharged) that each have a "has more" flag. Whenever the lists, the flags
 * or the selected tab change, buildItems turns the selected list into flat rows tagged 1 (empty
 * message), 2 (load more) or 3 (request), and notifyDataSetChanged follows. onCreateViewHolder and
 * the AlertViewHolder constructor pick the layout and look up views by that same code, and
 * onBindViewHolder fills them in. Taps, swipe actions and the load-more row are reported through
 * AlertListAdapterListener, and the caller answers with one of the updateAlerts methods.
 */
package swipe.android.titanHst.adapters.tmed;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.tmed.MedicalRequestStatusType;
import swipe.android.titanHst.model.tmed.TitanMedicalRequest;
import swipe.android.titanHst.model.tmed.TitanMedicalRequestReport;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

/**
 * Adapter for the list of the medical alerts
 */
public class MedicalAlertListAdapter extends RecyclerView.Adapter<MedicalAlertListAdapter.AlertViewHolder> {

    private final static String TAG = "MedicalAlertListAdapter";
    /**
     * Rows currently shown, replaced whole by buildItems and never edited in place; every
     * reassignment outside the constructors is followed by notifyDataSetChanged so RecyclerView
     * sees the new rows.
     */
    private List<AlertListItem> items;
    private Context context;
    private AlertListAdapterListener listener;
    /**
     * Request lists per status; with the short constructor they stay null until updateAlerts runs,
     * and buildItems treats null the same as empty.
     */
    private List<TitanMedicalRequest> waitingMedicalAlerts;
    private List<TitanMedicalRequest> treatingMedicalAlerts;
    private List<TitanMedicalRequest> dischargedMedicalAlerts;
    private TitanUser user;
    /**
     * Set to true once the load-more row has been bound and the listener asked for more; both
     * updateAlerts methods clear it when new data arrives.
     */
    private boolean loadMoreClicked = false;
    /**
     * Per-tab flags deciding whether a load-more row follows that tab's requests; they are only
     * read when the tab's list has at least one request.
     */
    private boolean hasMoreWaiting;
    private boolean hasMoreTreating;
    private boolean hasMoreDischarged;

    /**
     * Tab whose list is rendered; it starts as WAITING and only setShowTabToggled changes it.
     */
    private MedicalRequestStatusType showActiveStatusSelected = MedicalRequestStatusType.WAITING;

    /**
     * Public constructor
     *
     * @param user                      current user, used to recognise the requests assigned to them
     * @param context                   context allows accessing to string resources
     */
    public MedicalAlertListAdapter(TitanUser user, Context context, List<TitanMedicalRequest> waitingMedicalAlerts,
                                   List<TitanMedicalRequest> treatingMedicalAlerts,
                                   List<TitanMedicalRequest> dischargedMedicalAlerts,
                                   boolean hasMoreDischarged, boolean hasMoreTreating, boolean hasMoreWaiting,
                                   AlertListAdapterListener listener) {
        this.user = user;
        this.context = context;
        this.listener = listener;
        this.waitingMedicalAlerts = waitingMedicalAlerts;
        this.treatingMedicalAlerts = treatingMedicalAlerts;
        this.dischargedMedicalAlerts = dischargedMedicalAlerts;
        this.hasMoreDischarged = hasMoreDischarged;
        this.hasMoreWaiting = hasMoreWaiting;
        this.hasMoreTreating = hasMoreTreating;
        // Builds the rows for the current tab right away so getItemCount has a list before any
        // update arrives.
        this.items = buildItems();
    }

    /**
     * Leaves the lists null and the flags false, so the adapter starts with just the single
     * empty-message row.
     */
    public MedicalAlertListAdapter(TitanUser user, Context context, AlertListAdapterListener listener) {
        this.user = user;
        this.context = context;
        this.listener = listener;
        this.items = buildItems();
    }

    /**
     * Replaces all three lists from the report and rebuilds rows for the tab already selected;
     * clearing loadMoreClicked records that the pending load has been answered.
     */
    public void updateAlerts(TitanMedicalRequestReport report, boolean hasMoreWaiting, boolean hasMoreTreating, boolean hasMoreDischarged){
        this.loadMoreClicked = false;
        this.waitingMedicalAlerts = report.getWaitingRequests();
        this.treatingMedicalAlerts = report.getTreatingRequests();
        this.dischargedMedicalAlerts = report.getDischargedRequests();
        this.hasMoreWaiting = hasMoreWaiting;
        this.hasMoreTreating = hasMoreTreating;
        this.hasMoreDischarged = hasMoreDischarged;
        this.items = buildItems();
        notifyDataSetChanged();
    }

    /**
     * Same as the report variant but takes the lists directly; the selected tab is kept as it was.
     */
    public void updateAlerts(List<TitanMedicalRequest> waitingMedicalAlerts,
                             List<TitanMedicalRequest> treatingMedicalAlerts,
                             List<TitanMedicalRequest> dischargedMedicalAlerts,
                             boolean hasMoreWaiting, boolean hasMoreTreating, boolean hasMoreDischarged){
        this.loadMoreClicked = false;
        this.treatingMedicalAlerts = treatingMedicalAlerts;
        this.dischargedMedicalAlerts = dischargedMedicalAlerts;
        this.waitingMedicalAlerts = waitingMedicalAlerts;
        this.hasMoreWaiting = hasMoreWaiting;
        this.hasMoreTreating = hasMoreTreating;
        this.hasMoreDischarged = hasMoreDischarged;
        this.items = buildItems();
        notifyDataSetChanged();
    }

    private List<AlertListItem> buildItems(){
        List<AlertListItem> items = new ArrayList<>();
        List<TitanMedicalRequest> medicalRequests;
        // Any status other than WAITING or TREATING falls through to the discharged list.
        if (showActiveStatusSelected == MedicalRequestStatusType.WAITING){
            medicalRequests = waitingMedicalAlerts;
        } else if (showActiveStatusSelected == MedicalRequestStatusType.TREATING){
            medicalRequests = treatingMedicalAlerts;
        } else {
            medicalRequests = dischargedMedicalAlerts;
        }
        // Example: with TREATING selected, three treating requests and hasMoreTreating true give
        // four rows, three of type 3 and one of type 2; a null or empty treating list gives only
        // the type 1 row, even if hasMoreTreating is true.
        if (medicalRequests != null && !medicalRequests.isEmpty()){
            for (TitanMedicalRequest request : medicalRequests){
                items.add(new AlertListItem(request, showActiveStatusSelected));
            }
            // && binds tighter than ||, so each flag is checked only together with its own tab.
            if (showActiveStatusSelected == MedicalRequestStatusType.DISCHARGED && hasMoreDischarged ||
                    showActiveStatusSelected == MedicalRequestStatusType.WAITING && hasMoreWaiting ||
                    showActiveStatusSelected == MedicalRequestStatusType.TREATING && hasMoreTreating){
                // load more row
                items.add(new AlertListItem(null, 2));
            }
        } else {
            // empty list row
            items.add(new AlertListItem(1));
        }
        return items;
    }

    /**
     * Rebuilds from lists already held, so no data is fetched here and loadMoreClicked keeps its
     * value.
     */
    public void setShowTabToggled(MedicalRequestStatusType tab){
        showActiveStatusSelected = tab;
        items = buildItems();
        notifyDataSetChanged();
    }

    /**
     * Without a context an empty string is returned, so binding still goes ahead.
     */
    private String getString(int resId){
        if (context != null){
            return context.getResources().getString(resId);
        } else return "";
    }

    public MedicalRequestStatusType getActiveStatusSelected(){
        return showActiveStatusSelected;
    }

    /**
     * Item of the alerts list
     */
    private class AlertListItem {
        /**
         * Set only for type 3 rows; null for the empty and load-more rows.
         */
        final TitanMedicalRequest medicalRequest;
        /**
         * Row code shared by getItemViewType, onCreateViewHolder and the holder: 1 empty message,
         * 2 load more, 3 request.
         */
        final int viewType;
        final String title;
        final MedicalRequestStatusType type;

        AlertListItem(int viewType) {
            this.viewType = viewType;
            medicalRequest = null;
            title = null;
            type = null;
        }

        /**
         * Used for the load-more row, which buildItems creates with a null status.
         */
        AlertListItem(MedicalRequestStatusType completed, int viewType) {
            this.viewType = viewType;
            medicalRequest = null;
            title = null;
            type = completed;
        }

        /**
         * Request rows are always type 3 and remember the tab they were built for.
         */
        AlertListItem(TitanMedicalRequest medicalRequest, MedicalRequestStatusType type) {
            this.medicalRequest = medicalRequest;
            title = null;
            viewType = 3;
            this.type = type;
        }
    }

    /**
     * Static class to handle the different elements of the list
     */
    static class AlertViewHolder extends RecyclerView.ViewHolder {

        //Empty
        TextView emptyText;

        //Items holders
        View endLayout;
        View assignLayout;
        View itemLayout;
        TextView senderName;
        TextView orgUnitName;
        TextView assignedToInfo;
        TextView date;
        TextView dobGenderText;

        //Loading views
        ProgressBar loadMoreProgress;

        /**
         * Constructor
         *
         * @param view       view of the item, already inflated
         * @param layoutType type of the holder and the layout
         */
        AlertViewHolder(View view, int layoutType) {
            super(view);
            // Only the views of the given layout are looked up and the rest stay null, so a holder
            // must be bound with the same code that created it.
            switch (layoutType) {
                case 1: // empty list
                    emptyText = view.findViewById(R.id.empty_text);
                    break;
                case 3: // medical request
                    endLayout = view.findViewById(R.id.end_layout);
                    assignLayout = view.findViewById(R.id.assign_layout);
                    itemLayout = view.findViewById(R.id.item_layout);
                    senderName = view.findViewById(R.id.sender_name);
                    orgUnitName = view.findViewById(R.id.org_unit_name);
                    assignedToInfo = view.findViewById(R.id.assigned_to_text);
                    date = view.findViewById(R.id.date);
                    dobGenderText = view.findViewById(R.id.dob_gender);
                    break;
                case 2: // load more
                    loadMoreProgress = view.findViewById(R.id.progress_bar);
                    break;
            }
        }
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
    public AlertViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;
        switch (viewType) {
            case 1: // empty list
                layout = R.layout.item_empty_safe;
                break;
            case 3: // medical request
                layout = R.layout.item_medical_alert;
                break;
            case 2: // load more
                layout = R.layout.item_load_more_automatic;
                break;
            case 18: // divider
                layout = R.layout.item_divider;
                break;
        }

        // attachToRoot false lets RecyclerView attach the view itself, while the parent still
        // supplies the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new AlertViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(AlertViewHolder holder, int position) {
        AlertListItem item = items.get(position);

        switch (item.viewType) {
            case 1: // empty list
                holder.emptyText.setText(getString(R.string.no_medical_requests));
                break;
            case 3: // medical request
                TitanMedicalRequest medicalRequest = item.medicalRequest;
                String name = medicalRequest.getSenderName();

                holder.senderName.setText(name);
                holder.orgUnitName.setText(medicalRequest.getOrgUnit().name);
                // The gender and birth-date line shows only when the profile has both; it reads
                // gender, a comma, then the birth date as returned by parseDateToAge.
                if (item.medicalRequest.getMedicalProfile() != null &&
                        item.medicalRequest.getMedicalProfile().gender != null &&
                        item.medicalRequest.getMedicalProfile().birthDate != null) {
                    holder.dobGenderText.setVisibility(View.VISIBLE);
                    holder.dobGenderText.setText(
                            item.medicalRequest.getMedicalProfile().gender + ", " +
                                    parseDateToAge(item.medicalRequest.getMedicalProfile().birthDate));
                } else {
                    holder.dobGenderText.setVisibility(View.GONE);
                }

                // The label is the treating-physician string plus the assigned user's name,
                // replaced entirely by the treating_physician_me string when the assigned id
                // equals the current user's id, so user must be set whenever a request has an
                // assignee.
                if (medicalRequest.getAssignedUser() != null) {
                    holder.assignedToInfo.setVisibility(View.VISIBLE);
                    String assignedText = getString(R.string.treating_physician);
                    assignedText += " " + medicalRequest.getAssignedUser().getName();
                    if (medicalRequest.getAssignedUser().getId().equals(user.id)) {
                        assignedText = getString(R.string.treating_physician_me);
                    }

                    holder.assignedToInfo.setTextColor(getColor(R.color.colorText));
                    holder.assignedToInfo.setText(assignedText);
                } else {
                    // The text is cleared as well as hidden because a recycled holder still
                    // carries the previous row's label.
                    holder.assignedToInfo.setText("");
                    holder.assignedToInfo.setVisibility(View.GONE);
                }

                // The click listener is set again on every bind so that a recycled holder reports
                // the request now at its position.
                holder.itemLayout.setOnClickListener(v -> listener.selectedAlert(medicalRequest));

                holder.date.setText(TitanUtils.formatDate(medicalRequest.getCreationDate(),true, true));

                // close(false) resets, without animation, a swipe left open by the row this holder
                // showed before; inactive requests lock dragging so the end and assign actions
                // can't be revealed, while active ones get handlers that report the action and
                // then animate the row closed.
                if (holder.itemView instanceof SwipeRevealLayout) {
                    ((SwipeRevealLayout) holder.itemView).close(false);
                    if (!medicalRequest.isActive()) {
                        ((SwipeRevealLayout) holder.itemView).setLockDrag(true);
                    } else {
                        ((SwipeRevealLayout) holder.itemView).setLockDrag(false);
                        holder.endLayout.setOnClickListener(v -> {
                            listener.selectedEndAlert(medicalRequest);
                            ((SwipeRevealLayout) holder.itemView).close(true);
                        });
                        holder.assignLayout.setOnClickListener(v -> {
                            listener.selectedAssignAlert(medicalRequest);
                            ((SwipeRevealLayout) holder.itemView).close(true);
                        });
                    }
                }
                break;
            case 2: // load more
                // Binding this row is what starts a load: loadMoreReached then calls the listener
                // on every bind and shows the spinner whatever visibility was set here.
                holder.loadMoreProgress.setVisibility(loadMoreClicked ? View.VISIBLE : View.GONE);
                loadMoreReached(holder);
                break;
            case 18: // divider
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                // The height is in raw pixels, not dp.
                lp.height = 160;
                holder.itemView.setLayoutParams(lp);
                break;
        }
    }

    private int getColor(int resId){
        if (context != null){
            // Without a context, white is returned instead of the resource color.
            return context.getResources().getColor(resId);
        } else return Color.WHITE;
    }

    /**
     * Computes no age: it parses a yyyy-MM-dd string and returns it as MM/dd/yyyy, both in US
     * locale; input that fails to parse is logged and gives an empty string.
     */
    private String parseDateToAge(String dateString){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            Date date = sdf.parse(dateString);
            SimpleDateFormat resultFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            return resultFormat.format(date);
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing date", e);
            return "";
        }
    }

    private void loadMoreReached(AlertViewHolder holder) {
        // Passes the current tab so the caller knows which list to extend, then marks the load as
        // pending.
        listener.loadMoreReached(showActiveStatusSelected);
        holder.loadMoreProgress.setVisibility(View.VISIBLE);
        loadMoreClicked = true;
    }

    /**
     * Implemented by the hosting screen for row taps, the two swipe actions, and requests for more
     * rows of a given tab.
     */
    public interface AlertListAdapterListener{
        void selectedAlert(TitanMedicalRequest medicalRequest);
        void selectedAssignAlert(TitanMedicalRequest medicalRequest);
        void selectedEndAlert(TitanMedicalRequest medicalRequest);
        void loadMoreReached(MedicalRequestStatusType tab);
    }

}
