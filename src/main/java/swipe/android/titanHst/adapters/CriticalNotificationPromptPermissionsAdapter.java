/*
 * Builds the rows of a critical-notification opt-in prompt from the user's flags. There are two
 * information rows, then a switch for each notification type the user can get, each followed by a
 * hidden spacer except emergency broadcasts. Every switch starts off, and toggling one writes
 * straight into that row's item. Binding a titled switch row stores its item in one of four
 * fields, which the four getters read. The caller must therefore read the getters after the rows
 * have been bound. Without a context or user the list is empty.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.user.TitanUser;

public class CriticalNotificationPromptPermissionsAdapter extends RecyclerView.Adapter<CriticalNotificationPromptPermissionsAdapter.CriticalNotificationPromptPermissionsViewHolder> {

    // items to be shown in dataset
    private List<CriticalNotificationPromptPermissionsItem> items;

    // switch rows, captured when bound
    private CriticalNotificationPromptPermissionsItem alertsItem;
    private CriticalNotificationPromptPermissionsItem emergencyBroadcastsItem;
    private CriticalNotificationPromptPermissionsItem lockdownsItem;
    private CriticalNotificationPromptPermissionsItem safetyStatusItem;

    /**
     * Used for every title lookup, both when rows are built and when bound rows are matched to
     * their fields.
     */
    private Context context;
    private TitanUser user;


    public CriticalNotificationPromptPermissionsAdapter(Context context, TitanUser user) {
        this.context = context;
        this.user = user;
        items = buildItems();
    }


    private List<CriticalNotificationPromptPermissionsItem> buildItems(){
        List<CriticalNotificationPromptPermissionsItem> list = new ArrayList<>();

        // If either is null the list is empty, so getItemCount returns 0 and getStringResource is
        // never called on a null context.
        if(context == null || user == null){
            return list;
        }

        list.add( new CriticalNotificationPromptPermissionsItem(context.getString(R.string.select_types_of_critical_notifications),ViewTypes.INFORMATION));
        // An INFORMATION row with a null title. TextView.setText(null) shows empty text, so this
        // row binds as a blank line under the prompt.
        list.add( new CriticalNotificationPromptPermissionsItem(null,ViewTypes.INFORMATION));

        // Alerts are offered if the user receives them or can be invited to them. Example: a user
        // with alerts and lockdowns but no safety-status requests gets 7 rows: two information
        // rows, Alerts, spacer, Emergency broadcasts, Lockdowns, spacer.
        if(user.receivesAlerts || user.canReceiveAlertInvitations){
            // The boolean constructor makes a SWITCH row. Passing false means the switch starts
            // unchecked.
            list.add(new CriticalNotificationPromptPermissionsItem(getStringResource(R.string.alerts),false));
            // A SWITCH row with no title is a spacer, and binding hides both of its views.
            list.add( new CriticalNotificationPromptPermissionsItem(null,ViewTypes.SWITCH));
        }

        // Offered to every user, with no spacer after it.
        list.add(new CriticalNotificationPromptPermissionsItem(getStringResource(R.string.emergency_broadcasts),false));

        if(user.receivesLockdowns){
            list.add(new CriticalNotificationPromptPermissionsItem(getStringResource(R.string.lockdowns),false));
            list.add(new CriticalNotificationPromptPermissionsItem(null,ViewTypes.SWITCH));
        }

        if(user.receivesPopulationStatusRequests){
            list.add(new CriticalNotificationPromptPermissionsItem(getStringResource(R.string.safety_status_requests),false));
            list.add( new CriticalNotificationPromptPermissionsItem(null,ViewTypes.SWITCH));
        }

        return list;
    }

    /**
     * Reads the choice made on the Alerts row. Returns false if that row has not
     * been bound, which includes users who are not offered alerts. The other three getters follow
     * the same rule.
     */
    public boolean getAlertsSetting(){
        if (alertsItem != null){
            return alertsItem.isEnabled;
        }
        return false;
    }

    public boolean getEmergencyBroadcastsSetting(){
        if (emergencyBroadcastsItem != null){
            return emergencyBroadcastsItem.isEnabled;
        }
        return false;
    }

    public boolean getLockdownsSetting(){
        if (lockdownsItem != null){
            return lockdownsItem.isEnabled;
        }
        return false;
    }

    public boolean getSafetyStatusSetting(){
        if (safetyStatusItem != null){
            return safetyStatusItem.isEnabled;
        }
        return false;
    }

    /**
     * Reads through context, so it may only run with a non-null context. buildItems checks for
     * that before its first call.
     */
    private String getStringResource(int resource){
        return context.getResources().getString(resource);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @NonNull
    @Override
    public CriticalNotificationPromptPermissionsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Stays 0 only for DEFAULT or unknown types, which buildItems never creates.
        int layout = 0;

        switch (viewType){
            case ViewTypes.HEADER:
                layout = R.layout.section_header;
                break;
            case ViewTypes.INFORMATION:
                layout = R.layout.item_information;
                break;
            case ViewTypes.SWITCH:
                layout = R.layout.item_switch_large;
                break;
            case ViewTypes.DEFAULT:
            default:
                break;
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        return new CriticalNotificationPromptPermissionsViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull CriticalNotificationPromptPermissionsViewHolder holder, int position) {

        CriticalNotificationPromptPermissionsItem item = items.get(position);

        switch (getItemViewType(position)){
            case ViewTypes.HEADER:
                // buildItems makes no HEADER rows, so this branch runs only for rows added with
                // that type.
                holder.titleText.setText(item.title.toUpperCase());
                break;
            case ViewTypes.INFORMATION:
                holder.titleText.setText(item.title);
                break;
            case ViewTypes.SWITCH:
                // Spacer rows return here, before any row reference is captured.
                if (item.title == null){
                    holder.titleText.setVisibility(View.GONE);
                    holder.settingSwitch.setVisibility(View.GONE);
                    return;
                }
                holder.titleText.setVisibility(View.VISIBLE);
                holder.settingSwitch.setVisibility(View.VISIBLE);

                holder.titleText.setText(item.title);
                // The old listener must come off first because holders are recycled. Otherwise
                // setChecked below would fire the listener left by the row this holder showed
                // before, and overwrite that row's isEnabled with this row's value.
                holder.settingSwitch.setOnCheckedChangeListener(null);
                holder.settingSwitch.setChecked(item.isEnabled);
                holder.settingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Writes to the item captured for this bind, which is the same object the
                        // matching getter later reads.
                        item.isEnabled = isChecked;
                    }
                });

                // Rows are identified by comparing their title to the localized string. Titles
                // must stay unique among switch rows, or a getter will read the wrong row.
                if(item.title.equals(getStringResource(R.string.alerts))){
                    alertsItem = item;
                } else if(item.title.equals(getStringResource(R.string.emergency_broadcasts))){
                    emergencyBroadcastsItem = item;
                } else if(item.title.equals(getStringResource(R.string.lockdowns))){
                    lockdownsItem = item;
                } else if(item.title.equals(getStringResource(R.string.safety_status_requests))){
                    safetyStatusItem = item;
                }

                break;
            case ViewTypes.DEFAULT:
            default:
                break;
        }
    }


    static class CriticalNotificationPromptPermissionsViewHolder extends RecyclerView.ViewHolder {


        /* Header */
        TextView titleText;

        /* Toggle Item */
        SwitchCompat settingSwitch;

        /**
         * Only the views that this view type uses are looked up; the rest stay null. Binding
         * therefore has to switch on the same type the holder was created with.
         */
        CriticalNotificationPromptPermissionsViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            switch (viewType){
                case ViewTypes.HEADER:
                    titleText = itemView.findViewById(R.id.header_text);
                    break;
                case ViewTypes.INFORMATION:
                    titleText = itemView.findViewById(R.id.title_text);
                    break;
                case ViewTypes.SWITCH:
                    titleText = itemView.findViewById(R.id.title_text);
                    settingSwitch = itemView.findViewById(R.id.switch_item);
                    break;
                case ViewTypes.DEFAULT:
                default:
                    break;
            }
        }
    }

    private class CriticalNotificationPromptPermissionsItem {

        final int viewType;
        final String title;
        /**
         * Mutable so the switch listener can store the user's choice. It is the only state the
         * getters read.
         */
        boolean isEnabled;

        CriticalNotificationPromptPermissionsItem(String title, int viewType){
            this.title = title;
            this.viewType = viewType;
            this.isEnabled = false;
        }

        CriticalNotificationPromptPermissionsItem(String title, boolean isEnabled){
            this.title = title;
            this.isEnabled = isEnabled;
            this.viewType = ViewTypes.SWITCH;
        }
    }

    private class ViewTypes {
        final static int HEADER = 5;
        final static int SWITCH = 12;
        final static int INFORMATION = 14;

        final static int DEFAULT = 0;
    }
}
