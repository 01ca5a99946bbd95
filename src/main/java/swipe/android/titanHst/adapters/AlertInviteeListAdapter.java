/*
 * Shows a list of alert invitees built from a set of users. Each row holds the user's full name
 * and up to three role names held in the current org unit. In CURRENT mode each row has a remove
 * button that moves the user from the added set to the removed set. In SEARCHED mode the button is
 * hidden and tapping the row passes the user to the listener. Every change to the added set,
 * through addUser, removeUser or updateUserList, rebuilds the row list from that set and calls
 * notifyDataSetChanged. The list starts empty, because the added set is empty when the constructor
 * builds it.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.alerts.TitanAlertAddedUser;

public class AlertInviteeListAdapter extends RecyclerView.Adapter<AlertInviteeListAdapter.AlertInviteeViewHolder> {

    public enum AlertInviteeListType {
        CURRENT,
        SEARCHED
    }

    public interface AlertInviteeListAdapterListener {
        void userSelected(TitanAlertAddedUser user);
    }

    private Set<TitanAlertAddedUser> addedUsers = new HashSet<>();
    /**
     * Collects users removed in CURRENT mode; updateUserList replaces only the added set and
     * leaves this one as it is.
     */
    private Set<TitanAlertAddedUser> removedUsers = new HashSet<>();
    private Context context;
    private String currentOrgId;
    private AlertInviteeListType listType;
    private List<AlertInviteeItem> items;
    private AlertInviteeListAdapterListener listener;

    public AlertInviteeListAdapter(Context context, String currentOrgId, AlertInviteeListType listType, AlertInviteeListAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.currentOrgId = currentOrgId;
        this.listType = listType;
        this.items = buildItems();
    }

    private List<AlertInviteeItem> buildItems() {
        List<AlertInviteeItem> items = new ArrayList<>();
        // Rows follow HashSet iteration order, not the order in which users were added, and may
        // reorder after a rebuild.
        for (TitanAlertAddedUser user : addedUsers) {
            items.add(new AlertInviteeItem(user, getMembershipsDescription(user)));
        }
        return items;
    }

    /**
     * Only memberships whose org unit id matches currentOrgId count, and the fourth match stops
     * the loop. Five matching roles "A" to "E" give "A\nB\nC", shown on three lines.
     */
    private String getMembershipsDescription(TitanAlertAddedUser user) {
        String description = "";
        int roleCount = 0;
        for (TitanMembership membership : user.memberships) {
            if (!membership.orgUnit.id.equals(this.currentOrgId)) {
                continue;
            }

            roleCount++;

            if (roleCount > 3) {
                break;
            }

            if (roleCount > 1) {
                description += "\n";
            }

            description += membership.role.name;
        }
        return description;
    }

    @Override
    public AlertInviteeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;
        switch (viewType) {
            case 3:
                layout = R.layout.item_chat_user;
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        return new AlertInviteeViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(AlertInviteeViewHolder holder, int position) {
        AlertInviteeItem item = items.get(position);

        if (item.viewType == 3) {

            holder.userNameInfo.setText(item.title);
            holder.userOrgInfo.setText(item.description);

            // Each bind sets the remove button's visibility and listener for this row, because
            // holders are reused across positions and list types.
            if (listType == AlertInviteeListType.CURRENT) {
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.removeButton.setOnClickListener(v -> removeUser(item.user));
            }
            else if (listType == AlertInviteeListType.SEARCHED) {
                holder.removeButton.setVisibility(View.GONE);
                holder.removeButton.setOnClickListener(null);
                holder.itemView.setOnClickListener(v -> selectedUser(item.user));
            }
        }
    }

    private void selectedUser(TitanAlertAddedUser user) {
        if (this.listener != null) {
            this.listener.userSelected(user);
        }
    }

    public void addUser(TitanAlertAddedUser user) {
        if (user == null) {
            return;
        }

        // A user equal to one already in the set is not added a second time, so the row count does
        // not grow.
        addedUsers.add(user);

        this.items = buildItems();

        notifyDataSetChanged();
    }

    private void removeUser(TitanAlertAddedUser user) {

        // Drops the user from the added set and records them in the removed set, which
        // getRemovedUsers exposes.
        if (user != null && addedUsers.size() != 0) {
            addedUsers.remove(user);
            removedUsers.add(user);

            items = buildItems();
            notifyDataSetChanged();
        }
    }

    public Set<TitanAlertAddedUser> getRemovedUsers() {
        return removedUsers;
    }

    public Set<TitanAlertAddedUser> getAddedUsers() {
        return addedUsers;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    /**
     * Replaces the added set with a new set made from the given list; duplicate users in the list
     * collapse into one row.
     */
    public void updateUserList(ArrayList<TitanAlertAddedUser> allUsersFiltered) {
        addedUsers = new HashSet<>(allUsersFiltered);

        items = buildItems();
        notifyDataSetChanged();
    }

    private class AlertInviteeItem {
        final TitanAlertAddedUser user;
        final int viewType;
        final String description;
        final String title;

        AlertInviteeItem(TitanAlertAddedUser user, String description) {
            this.user = user;

            // The only view type, matching the single case handled in onCreateViewHolder and in
            // the view holder.
            this.viewType = 3;

            this.description = description;

            title = user.firstName + " " + user.lastName;
        }

    }

    static class AlertInviteeViewHolder extends RecyclerView.ViewHolder {
        TextView userNameInfo;
        TextView userOrgInfo;
        ImageView removeButton;

        AlertInviteeViewHolder(View view, int viewType) {
            super(view);
            switch (viewType) {
                case 3:
                    userNameInfo = view.findViewById(R.id.user_name);
                    userOrgInfo = view.findViewById(R.id.user_org_info);
                    removeButton = view.findViewById(R.id.remove_button);
                    break;
            }
        }
    }
}
