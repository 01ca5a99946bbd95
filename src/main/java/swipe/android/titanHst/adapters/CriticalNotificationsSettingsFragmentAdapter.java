/*
 * Builds the rows of a critical-notifications settings screen: hidden spacer rows, a header, one
 * switch per notification type the user can get, and a closing information row. The four enabled
 * flags passed in only set each switch's starting state; after that, the row items hold the state.
 * Binding a titled switch attaches a listener that stores the new value in the item and calls the
 * adapter listener's toggleSwitched. Binding also stores the item in a field chosen by its title,
 * and the four getters read those fields. A row that is never bound reads as off, whatever flag it
 * started with.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.user.TitanUser;

public class CriticalNotificationsSettingsFragmentAdapter extends RecyclerView.Adapter<CriticalNotificationsSettingsFragmentAdapter.CriticalNotificationsSettingsViewHolder> {

    // listener notified on individual switch events
    private CriticalNotificationsSettingsAdapterListener listener;

    // items to be shown in dataset
    private List<CriticalNotificationsSettingsItem> items;

    // switch rows, captured when bound
    private CriticalNotificationsSettingsItem alertsItem;
    private CriticalNotificationsSettingsItem emergencyBroadcastsItem;
    private CriticalNotificationsSettingsItem lockdownsItem;
    private CriticalNotificationsSettingsItem safetyStatusItem;

    private Context context;
    private TitanUser user;

    // state of each switch
    private boolean isAlertsEnabled;
    private boolean isEmergencyBroadcastsEnabled;
    private boolean isLockdownsEnabled;
    private boolean isSafetyStatusEnabled;


    public CriticalNotificationsSettingsFragmentAdapter(Context context, TitanUser user, boolean isAlertsEnabled, boolean isEmergencyBroadcastsEnabled,
                                                        boolean isLockdownsEnabled, boolean isSafetyStatusEnabled, CriticalNotificationsSettingsAdapterListener listener) {
        this.context = context;
        this.user = user;
        this.listener = listener;

        this.isAlertsEnabled = isAlertsEnabled;
        this.isEmergencyBroadcastsEnabled = isEmergencyBroadcastsEnabled;
        this.isLockdownsEnabled = isLockdownsEnabled;
        this.isSafetyStatusEnabled = isSafetyStatusEnabled;

        // The four flags above are read only by buildItems, here. Later toggles change the items,
        // not these fields.
        items = buildItems();
    }


    private List<CriticalNotificationsSettingsItem> buildItems(){
        List<CriticalNotificationsSettingsItem> list = new ArrayList<>();

        // If either is null the list is empty and every string lookup is skipped.
        if(context == null || user == null){
            return list;
        }

        // SWITCH rows with no title bind as hidden spacers: these two lead the list, and another
        // pair follows the last switch.
        list.add( new CriticalNotificationsSettingsItem(null,ViewTypes.SWITCH));
        list.add( new CriticalNotificationsSettingsItem(null,ViewTypes.SWITCH));
        // A fixed string rather than a resource. Binding upper-cases it, which leaves it
        // unchanged.
        list.add( new CriticalNotificationsSettingsItem("SELECT FEATURES",ViewTypes.HEADER));

        // Example: a user with alerts and lockdowns but no safety-status requests gets 11 rows:
        // two spacers, the header, Alerts, spacer, Emergency broadcasts, Lockdowns, spacer, two
        // spacers and the information row.
        if(user.receivesAlerts || user.canReceiveAlertInvitations){
            list.add(new CriticalNotificationsSettingsItem(getStringResource(R.string.alerts),isAlertsEnabled));
            list.add( new CriticalNotificationsSettingsItem(null,ViewTypes.SWITCH));
        }

        // Always offered, with no spacer after it.
        list.add(new CriticalNotificationsSettingsItem(getStringResource(R.string.emergency_broadcasts),isEmergencyBroadcastsEnabled));

        if(user.receivesLockdowns){
            list.add(new CriticalNotificationsSettingsItem(getStringResource(R.string.lockdowns),isLockdownsEnabled));
            list.add(new CriticalNotificationsSettingsItem(null,ViewTypes.SWITCH));
        }

        if(user.receivesPopulationStatusRequests){
            list.add(new CriticalNotificationsSettingsItem(getStringResource(R.string.safety_status_requests),isSafetyStatusEnabled));
            list.add( new CriticalNotificationsSettingsItem(null,ViewTypes.SWITCH));
        }

        list.add( new CriticalNotificationsSettingsItem(null,ViewTypes.SWITCH));
        list.add( new CriticalNotificationsSettingsItem(null,ViewTypes.SWITCH));
        // Fetched with context.getString while the titles above use getStringResource; both read
        // the same resources.
        list.add( new CriticalNotificationsSettingsItem(context.getString(R.string.critical_notifications_always_play_a_sound_prompt),ViewTypes.INFORMATION));

        return list;
    }

    /**
     * Returns the bound row's current state. If the Alerts row was never bound it returns false,
     * even when isAlertsEnabled was true. The next three getters follow the same rule.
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
    public CriticalNotificationsSettingsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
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

        return new CriticalNotificationsSettingsViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull CriticalNotificationsSettingsViewHolder holder, int position) {

        CriticalNotificationsSettingsItem item = items.get(position);

        switch (getItemViewType(position)){
            case ViewTypes.HEADER:
                // Upper-cases the title, so a HEADER row needs a non-null title.
                holder.titleText.setText(item.title.toUpperCase());
                break;
            case ViewTypes.INFORMATION:
                holder.titleText.setText(item.title);
                break;
            case ViewTypes.SWITCH:
                // Spacer rows return before a listener is attached or a row reference is
                // captured.
                if (item.title == null){
                    holder.titleText.setVisibility(View.GONE);
                    holder.settingSwitch.setVisibility(View.GONE);
                    return;
                }

                holder.titleText.setVisibility(View.VISIBLE);
                holder.settingSwitch.setVisibility(View.VISIBLE);
                holder.titleText.setText(item.title);
                // Setting the listener replaces the one left by the row this holder showed before.
                // It is attached before setChecked, and CompoundButton fires it only when the
                // checked state really changes. So binding a recycled switch whose old state
                // differs from this item's runs it once: it writes the same value back and calls
                // toggleSwitched.
                holder.settingSwitch.setOnCheckedChangeListener(((buttonView, isChecked) -> {
                    item.isEnabled = isChecked;
                    // Called after the item is updated, so a getter called from toggleSwitched
                    // already sees the new value.
                    listener.toggleSwitched(); // notify listener of the change
                }));
                holder.settingSwitch.setChecked(item.isEnabled);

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


    static class CriticalNotificationsSettingsViewHolder extends RecyclerView.ViewHolder {


        /* Header */
        TextView titleText;

        /* Toggle Item */
        SwitchCompat settingSwitch;

        CriticalNotificationsSettingsViewHolder(@NonNull View itemView, int viewType) {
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

    private class CriticalNotificationsSettingsItem {

        final int viewType;
        final String title;
        /**
         * The only mutable field; it holds the live state of the switch.
         */
        boolean isEnabled;

        CriticalNotificationsSettingsItem(String title, int viewType){
            this.title = title;
            this.viewType = viewType;
            this.isEnabled = false;
        }

        CriticalNotificationsSettingsItem(String title, boolean isEnabled){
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

    /**
     * The listener passed to the constructor must be non-null if any switch can be toggled, since
     * it is called without a check.
     */
    public interface CriticalNotificationsSettingsAdapterListener {
        // called on each toggle switch change
        void toggleSwitched();
    }
}
