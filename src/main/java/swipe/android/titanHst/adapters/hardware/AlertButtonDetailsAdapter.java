/*
 * Shows the detail screen for one alert button: a device summary row, then either a not-assigned
 * message with an assign button, or the assigned user followed by re-assign, test and unassign
 * actions. buildItems picks the rows from whether the button has a registration, and
 * updateAlertButton swaps the button, rebuilds the rows and refreshes the whole list. Each row is
 * an item with an integer type code, and the same code drives layout choice, view lookup in the
 * holder and binding. Taps are forwarded to the four listener methods. The summary row and the
 * user row read the current alertButton at bind time instead of text stored in the item.
 */
package swipe.android.titanHst.adapters.hardware;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.hardware.TitanAlertButton;
import swipe.android.titanHst.model.hardware.TitanAlertButtonRegistration;
import swipe.android.titanHst.utils.GlideUtil;
import swipe.android.titanHst.utils.TitanUtils;

public class AlertButtonDetailsAdapter extends RecyclerView.Adapter<AlertButtonDetailsAdapter.AlertButtonDetailsViewHolder> {

    private static final String TAG = "AlertButtonDetailsAdapter";
    private Context context;
    private AlertButtonDetailsAdapterListener listener;

    private List<AlertButtonsDetailsItem> items;
    /**
     * The single source for the summary and user rows. Bind reads it directly, so it must stay
     * consistent with the items built from it.
     */
    private TitanAlertButton alertButton;
    private Bitmap mapImage;

    public AlertButtonDetailsAdapter(Context context, TitanAlertButton alertButton, AlertButtonDetailsAdapterListener listener){
        this.context = context;
        this.listener = listener;

        this.alertButton = alertButton;

        // buildItems fetches string resources through context and reads alertButton, so both must
        // be set before this call.
        this.items = buildItems();
    }

    private List<AlertButtonsDetailsItem> buildItems(){

        List<AlertButtonsDetailsItem> items = new ArrayList<>();
        // The summary row is always first. Its empty title is unused because binding fills it from
        // alertButton.
        items.add(new AlertButtonsDetailsItem("", 10));

        // The registration alone decides the layout. With no registration there are 2 rows
        // (summary and message with assign button). With a registration there are 7 rows: summary,
        // header, user, header, re-assign, test and unassign.
        if(alertButton.getRegistration() == null){ //not assigned

            items.add(new AlertButtonsDetailsItem(getStringResource(R.string.alert_button_not_assigned_to_user), 7));
            return items;

        }else{ //assigned

            items.add(new AlertButtonsDetailsItem(getStringResource(R.string.assigned_to), 5));
            // The empty title is a placeholder; the user name and org unit are read from the
            // registration when the row is bound.
            items.add(new AlertButtonsDetailsItem("", 14));

            items.add(new AlertButtonsDetailsItem(getStringResource(R.string.available_actions), 5));
            items.add(new AlertButtonsDetailsItem(getStringResource(R.string.re_assign), 3));
            items.add(new AlertButtonsDetailsItem(getStringResource(R.string.test), 20));
            items.add(new AlertButtonsDetailsItem(getStringResource(R.string.unassign), 12));

        }

        return items;
    }

    /**
     * The row count can change between 2 and 7 when the registration appears or disappears, so the
     * list is rebuilt and fully refreshed instead of updating single rows.
     */
    public void updateAlertButton(TitanAlertButton alertButton){
        this.alertButton = alertButton;
        this.items = buildItems();
        notifyDataSetChanged();
    }

    /**
     * Returns null when context is null, which leaves the image view without a drawable.
     */
    private Drawable getDrawable(int resource){
        if(context != null){
            return context.getResources().getDrawable(resource);
        }

        return null;
    }

    private String getStringResource(int resource){
        return context.getResources().getString(resource);
    }

    private void downloadThumbnail(String url, AlertButtonDetailsViewHolder holder){
        RequestOptions options = new RequestOptions().fitCenter();
        GlideUtil.With(context, holder.image, url, options, () -> holder.progressBar.setVisibility(View.GONE), () -> {
            holder.progressBar.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
        });
        holder.image.setContentDescription(context.getResources().getString(R.string.image));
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
    public AlertButtonDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int viewId = 0;
        // Codes 20 and 12 inflate the same layout but stay separate view types. RecyclerView
        // therefore keeps their holders apart, and the red text colour set for the unassign row
        // never carries over to a test row.
        switch (viewType){

            case 1: // empty list
                viewId = R.layout.item_empty_list_center;
                break;

            case 10: // device details info
                viewId = R.layout.item_device_details_info;
                break;

            case 7: // information and button
                viewId = R.layout.item_info_and_button;
                break;

            case 5: // section header
                viewId = R.layout.section_header;
                break;

            case 14: // text and subtext
                viewId = R.layout.item_text_and_subtext;
                break;

            case 3: // simple chevron
                viewId = R.layout.item_simple_chevron;
                break;

            case 20: // alt text
                viewId = R.layout.item_alt_text;
                break;

            case 12: // alt text, danger
                viewId = R.layout.item_alt_text;
                break;
        }

        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewId, parent, false);
        return new AlertButtonDetailsViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(final AlertButtonDetailsViewHolder holder, int position) {

        AlertButtonsDetailsItem item = items.get(position);
        int viewType = getItemViewType(position);

        switch (viewType){

            case 10:
                // Only the SEAB1 model gets the button icon; every other type gets the card icon.
                if(alertButton.getType() == TitanAlertButton.AlertDeviceModel.SEAB1){
                    holder.deviceIcon.setImageDrawable(getDrawable(R.drawable.alert_button));
                }else{
                    holder.deviceIcon.setImageDrawable(getDrawable(R.drawable.alert_card));
                }

                // The serial number is shown in the view the layout names location_details;
                // site_name was hidden when the holder was created.
                holder.serialNumberText.setText(alertButton.getDisplayableSerialNumber());

                // The status dot is always hidden on this screen, whatever the device state.
                holder.statusDot.setVisibility(View.GONE);

                // When a timestamp is present, it is shown as relative text built by
                // TitanUtils.timeAgo; a null timestamp is shown as "Never". The last-tested line
                // below follows the same rule.
                if (alertButton.getLastTriggered() != null) {
                    String timeAgo = "Last triggered: " + TitanUtils.timeAgo(alertButton.getLastTriggered(), context);
                    holder.lastSeenText.setText(timeAgo);
                }else{
                    holder.lastSeenText.setText("Last triggered: Never");
                }

                holder.lastTestedText.setVisibility(View.VISIBLE);
                if (alertButton.getLastTested() != null) {
                    String timeAgo = "Last tested: " + TitanUtils.timeAgo(alertButton.getLastTested(), context);
                    holder.lastTestedText.setText(timeAgo);
                }else{
                    holder.lastTestedText.setText("Last tested: Never");
                }

                // Both branches set visibility explicitly, so a recycled holder never keeps the
                // testing label from an earlier binding.
                if (alertButton.isInTestingMode()) {
                    holder.testingModeText.setVisibility(View.VISIBLE);
                }else{
                    holder.testingModeText.setVisibility(View.GONE);
                }

                holder.titleText.setText("Alert Button");
                break;

            case 7:
                holder.titleText.setText(item.title);
                holder.button.setText("Assign to a User");
                // This row appears only for a button with no registration, so the tap leads to the
                // assign flow.
                holder.button.setOnClickListener(v -> listener.assignToUserSelected());
                break;

            case 5:
                // Section headers are stored in their resource case and uppercased only for
                // display.
                holder.titleText.setText(item.title.toUpperCase());
                break;

            case 14:
                // Row 14 exists only when a registration exists. A registration without a user is
                // shown as not assigned.
                if(alertButton.getRegistration() != null){
                    TitanAlertButtonRegistration registration = alertButton.getRegistration();
                    if(registration.getUser() != null){
                        holder.titleText.setText(registration.getUser().getName());
                    }else{
                        holder.titleText.setText(getStringResource(R.string.alert_button_not_assigned_to_user));
                    }
                    // The org unit name appears under the user line, including when there is no
                    // user.
                    holder.subText.setText(registration.getOrgUnitName());
                }
                break;

            case 3:
                holder.titleText.setText(item.title);
                // The re-assign row appears only when a registration exists, as do the test and
                // unassign rows.
                holder.itemView.setOnClickListener(v -> listener.reassignSelected());
                break;

            case 12:
                // Only the unassign row is coloured red, marking it as the destructive action.
                holder.titleText.setTextColor(context.getResources().getColor(R.color.red));
                holder.titleText.setText(item.title);
                holder.itemView.setOnClickListener(v -> listener.unassignSelected());
                break;

            case 20:
                holder.titleText.setText(item.title);
                holder.itemView.setOnClickListener(v -> listener.testSelected());
                break;


        }
    }

    /**
     * Holds only a display title and a type code; rows that need button data read it from the
     * adapter's alertButton when bound.
     */
    private class AlertButtonsDetailsItem{
        final String title;
        final int viewType;

        AlertButtonsDetailsItem(String title, int viewType){
            this.title = title;
            this.viewType = viewType;
        }
    }

    /**
     * Each field is assigned only for the view types whose layout contains that view, so binding
     * for a type must use only the fields that type looks up.
     */
    static class AlertButtonDetailsViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        TextView subText;
        ImageView deviceIcon;
        ImageView statusDot;
        TextView serialNumberText;
        TextView lastSeenText;
        TextView lastTestedText;
        TextView testingModeText;


        ImageView image;
        ProgressBar progressBar;
        Button button;

        AlertButtonDetailsViewHolder(View v,  int viewType){
            super(v);
            switch (viewType) {
                case 1:
                    titleText = v.findViewById(R.id.empty_text);
                    break;
                case 10:
                    deviceIcon       = v.findViewById(R.id.device_icon);
                    statusDot        = v.findViewById(R.id.active_status_dot);
                    titleText        = v.findViewById(R.id.device_name);
                    serialNumberText = v.findViewById(R.id.location_details);
                    lastSeenText     = v.findViewById(R.id.last_seen_text);
                    lastTestedText = v.findViewById(R.id.last_tested_text);
                    testingModeText = v.findViewById(R.id.testing_mode_text);
                    // site_name is never bound on this screen, so it is hidden once at creation
                    // instead of on each bind.
                    v.findViewById(R.id.site_name).setVisibility(View.GONE);
                    break;
                case 7:
                    titleText = v.findViewById(R.id.information);
                    button = v.findViewById(R.id.button);
                    break;

                case 5:
                    titleText = v.findViewById(R.id.header_text);
                    break;

                case 14:
                    titleText = v.findViewById(R.id.title_text);
                    subText = v.findViewById(R.id.sub_text);
                    break;

                case 3:
                    titleText = v.findViewById(R.id.title_text);
                    break;

                case 12:
                    titleText = v.findViewById(R.id.title_text);
                    break;

                case 20:
                    titleText = v.findViewById(R.id.title_text);
                    break;

            }
        }
    }
    public interface AlertButtonDetailsAdapterListener{
        void assignToUserSelected();
        void reassignSelected();
        void unassignSelected();
        void testSelected();
    }
}
