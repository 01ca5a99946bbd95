/*
 * Builds the "send" menu as a RecyclerView list of actions the current user is permitted to send:
 * emergency broadcast, broadcast, lockdown, safety status and poll. The constructor builds the
 * rows once from the user's permission flags and the two active flags. The update methods store a
 * new flag, rebuild the rows and notify the view. When binding, a row is recognised by comparing
 * its title to the string resources; that choice sets its icon and the listener callback fired on
 * tap. If the user may send nothing, a single empty-list row is shown instead.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.user.TitanUser;

public class SendAdapter extends RecyclerView.Adapter<SendAdapter.SendViewHolder> {


    public static final String TAG = SendAdapter.class.getSimpleName();

    private Context context;
    private TitanUser user;

    /**
     * Control whether the lockdown and safety-status rows are marked active. They are copied into
     * rows only when buildItems runs.
     */
    private boolean isActive_lockdown;
    private boolean isActive_status;
    private List<SendItem> items;

    private SendAdapterListener listener;

    public SendAdapter(Context context,TitanUser user, boolean isActive_lockdown,boolean isActive_status, SendAdapterListener listener) {
        this.context = context;
        this.user = user;
        this.listener = listener;
        this.isActive_lockdown = isActive_lockdown;
        this.isActive_status = isActive_status;
        this.items = buildItems();
    }

    /**
     * Rows follow a fixed order: emergency, broadcast, lockdown, safety status, poll. Each is
     * added only if its permission flag holds; broadcast also shows for preset-only senders.
     */
    private List<SendItem> buildItems() {
        List<SendItem> items = new ArrayList<>();
        if (this.user.sendsEmergencyBroadcasts) {
            items.add(new SendItem(getString(R.string.emergency_broadcast), context.getString(R.string.send_a_high_priority_emergency_notification_message), false));
        }
        if (this.user.sendsBroadcasts || this.user.sendOnlyPresetBroadcasts) {
            String description = getString(R.string.broadcast_send_description);
            // Users who can also send emergency broadcasts get a fixed description for the normal
            // broadcast row.
            if (this.user.sendsEmergencyBroadcasts) {
                description = "Send a Mass Notification Message.";
            }
            items.add(new SendItem(getString((R.string.broadcast_message)), description, false));
        }
        if(this.user.locksdownOrgUnit){
            items.add(new SendItem(getString(R.string.lockdown),getString(R.string.lockdown_send_description),isActive_lockdown));
        }
        if(this.user.sendsPopulationStatusRequests){
            items.add(new SendItem(getString(R.string.safety_status),getString(R.string.safety_status_send_description),isActive_status));
        }
        if(this.user.sendsPollRequests){
            items.add(new SendItem(getString(R.string.polling),getString(R.string.request_poll),false));
        }
        // With no permitted actions, one placeholder row (type 1) is added, so the list is never
        // empty.
        if(items.size()==0){
            items.add(new SendItem());
        }
        return items;
    }
    public void updateLockdownStatus(boolean isActive) {
        // Rows hold their active flag in final fields, so the list must be rebuilt for the new
        // state to reach onBindViewHolder.
        this.isActive_lockdown=isActive;
        this.items = buildItems();
        Log.d(TAG, "updateLockdownStatus: "+isActive);
        notifyDataSetChanged();
    }
    public void updatePopulationStatusStatus(boolean isActive_status) {
        this.isActive_status=isActive_status;
        this.items = buildItems();
        notifyDataSetChanged();
    }
    /**
     * Falls back to an empty string without a context. The title comparisons in onBindViewHolder
     * then compare against empty strings.
     */
    private String getString(int res) {
        if (context != null) {
            return context.getString(res);
        }
        return "";
    }

    /**
     * Returns null without a context, which leaves the row icon cleared.
     */
    private Drawable getDrawable(int res) {

        if (context != null) {
            return context.getResources().getDrawable(res);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return this.items.get(position).viewType;
    }

    @NonNull
    @Override
    public SendViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        int resource=0;
        // Type 3 is an action row with a chevron, and type 1 is the large empty-list message.
        switch (viewType) {
            case 3:
                resource = R.layout.item_send_chevron;
                break;
            case 1:
                resource = R.layout.item_empty_list_large;
                break;

        }
        View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new SendViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull SendViewHolder holder, int position) {
        SendItem item = this.items.get(position);

        switch (item.viewType) {
            // send list item
            case 3:

                // The shield icon stays when the title matches none of the known actions, and then
                // no click listener is set.
                int resId = R.drawable.blue_shield;

                // Row identity depends on the title equalling the same resource string used in
                // buildItems.
                if (item.title.equals(getString(R.string.emergency_broadcast))) {
                    resId = R.drawable.send_emergency_broadcast;

                    holder.itemView.setOnClickListener((v) -> {
                        // The listener is checked at tap time, so a null listener makes taps do
                        // nothing.
                        if (listener != null) {
                            listener.selectedSendEmergencyBroadcast();
                        }
                    });
                } else if (item.title.equals(getString(R.string.broadcast_message))) {
                    resId = R.drawable.broadcasts_tab_selected;

                    holder.itemView.setOnClickListener((v) -> {
                        if (listener != null) {
                            listener.selectedSendBroadcast();
                        }
                    });
                } else if(item.title.equals(getString(R.string.lockdown))){
                    Log.d(TAG, "onBindViewHolder: Lockdown: "+item.active);
                    resId = R.drawable.lock_inactive;
                    // Only the lockdown row switches icon based on its active flag.
                    if (item.active) {
                        resId = R.drawable.lock_active;
                    }
                    holder.itemView.setOnClickListener((v) -> {
                        if (listener != null) {
                            listener.selectedSendLockdown();
                        }
                    });
                }
                else if(item.title.equals(getString(R.string.safety_status))){
                    resId = R.drawable.pulse_selected;
                    holder.itemView.setOnClickListener((v) -> {
                        if (listener != null) {
                            listener.selectedSendSafetyStatus();
                        }
                    });
                }
                else if(item.title.equals(getString(R.string.polling))){
                    resId = R.drawable.send_poll;

                    holder.itemView.setOnClickListener((v) -> {
                        if (listener != null) {
                            listener.selectedSendPoll();
                        }
                    });
                }
                holder.icon.setImageDrawable(getDrawable(resId));
                holder.titleText.setText(item.title);
                holder.descriptionText.setText(item.description);
                break;

            // empty list
            case 1:
                // The placeholder row always shows the "no permissions" message and ignores its
                // own null title.
                holder.emptyList.setText(context.getResources().getString(R.string.send_no_permissions));
                break;

        }

    }

    /**
     * Gets one callback per action; each fires only from the matching row's tap.
     */
    public interface SendAdapterListener {
        void selectedSendBroadcast();

        void selectedSendEmergencyBroadcast();

        void selectedSendLockdown();
        void selectedSendSafetyStatus();
        void selectedSendPoll();
    }

    /**
     * Fields are looked up only for the holder's view type; the others stay null.
     */
    static class SendViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView emptyList;
        TextView descriptionText;
        ImageView icon;

        SendViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case 3:
                    titleText = itemView.findViewById(R.id.title_text);
                    descriptionText = itemView.findViewById(R.id.description_text);
                    icon = itemView.findViewById(R.id.icon);
                    break;
                case 1:
                    emptyList = itemView.findViewById(R.id.empty_text);
                    break;

            }


        }
    }

    /**
     * Immutable row. The three-argument constructor is always type 3, and the no-argument one is
     * the empty placeholder of type 1 with null text.
     */
    private class SendItem {
        final String title;
        final String description;
        final boolean active;
        final int viewType;

        SendItem(String title, String description, boolean active) {
            this.title = title;
            this.description = description;
            this.active = active;
            this.viewType = 3;
        }

        SendItem() {
            this.title = null;
            this.description = null;
            this.active = false;
            this.viewType = 1;
        }
    }
}
