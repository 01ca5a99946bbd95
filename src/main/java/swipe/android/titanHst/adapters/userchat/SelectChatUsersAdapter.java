/*
 * Lists the users of one role as checkable rows, with an optional text filter on names and a
 * select-all toggle, and keeps the chosen users across filtering. buildItems derives the rows from
 * either filteredUsers or allUsers, and filterUsersWithText and resetFilter switch between them
 * and redraw. Row taps and the select-all button change selectedUsers, redraw every row and notify
 * the listener. The listener can read a copy of the selection through getSelectedUsers.
 */
package swipe.android.titanHst.adapters.userchat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.userchat.ChatSearchUser;
import swipe.android.titanHst.utils.TitanUtils;

public class SelectChatUsersAdapter
        extends RecyclerView.Adapter<SelectChatUsersAdapter.AddChatUsersWithinRoleViewHolder> {

    private Context context;
    private List<AddChatUsersWithinRoleItem> items;
    private TitanRole role;
    private List<ChatSearchUser> allUsers;
    /**
     * Null means no filter is active, while an empty list means a filter matched nobody;
     * buildItems treats these differently.
     */
    private List<ChatSearchUser> filteredUsers;
    /**
     * Selection is held apart from the rows, so rebuilding items on filter changes keeps what was
     * chosen.
     */
    private List<ChatSearchUser> selectedUsers = new ArrayList<>();
    private SelectChatUsersListener listener;

    public interface SelectChatUsersListener {
        void selectedUsersChanged();
    }

    public SelectChatUsersAdapter(Context context, TitanRole role, List<ChatSearchUser> users,
            SelectChatUsersListener listener) {

        this.role = role;
        this.allUsers = users;
        this.context = context;
        this.listener = listener;
        items = buildItems();
    }

    private List<AddChatUsersWithinRoleItem> buildItems() {
        List<AddChatUsersWithinRoleItem> items = new ArrayList<>();

        List<ChatSearchUser> users = filteredUsers != null ? filteredUsers : allUsers;

        // The label with the select-all button is only shown when no filter is active
        if (filteredUsers == null) {
            // The label text is the role name, a space, then the users string resource.
            String title = role.name + " " + context.getString(R.string.users);
            items.add(new AddChatUsersWithinRoleItem(AddChatUsersWithinRoleViewHolder.ROLE_USERS_LABEL, title));
        }

        String description;
        for (ChatSearchUser u : users) {
            description = generateUserDescription(u);
            items.add(new AddChatUsersWithinRoleItem(u, description));
        }

        return items;
    }

    /**
     * Joins up to three memberships as "org unit - role" lines, with a newline only between
     * entries. Five memberships give three lines, one gives a single line, and none gives an empty
     * string.
     */
    private String generateUserDescription(ChatSearchUser user) {
        String description = "";
        int count = 0;
        for (ChatSearchUser.ChatSearchUserMembership membership : user.memberships) {
            count++;
            description += membership.orgUnitName + " - " + membership.roleName;
            if (count >= 3) {
                break;
            }
            if (count < user.memberships.size()) {
                description += "\n";
            }
        }

        return description;
    }

    private class AddChatUsersWithinRoleItem {
        final int viewType;
        final String title;
        final ChatSearchUser user;
        final String description;

        AddChatUsersWithinRoleItem(int viewType, String title) {
            this.viewType = viewType;
            this.title = title;
            this.user = null;
            this.description = null;
        }

        /**
         * The title joins first and last name with one space.
         */
        AddChatUsersWithinRoleItem(ChatSearchUser user, String description) {
            this.viewType = AddChatUsersWithinRoleViewHolder.USER;
            this.title = user.firstName + " " + user.lastName;
            this.user = user;
            this.description = description;
        }
    }

    @Override
    public AddChatUsersWithinRoleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = 0;

        switch (viewType) {
            case AddChatUsersWithinRoleViewHolder.USER:
                layoutId = R.layout.item_chat_user_selection;
                break;
            case AddChatUsersWithinRoleViewHolder.ROLE_USERS_LABEL:
                layoutId = R.layout.item_text_button;
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new AddChatUsersWithinRoleViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(AddChatUsersWithinRoleViewHolder holder, int position) {
        AddChatUsersWithinRoleItem item = items.get(position);

        // For the label row item.user is null; isSelected is used only by user rows.
        boolean isSelected = selectedUsers.contains(item.user);
        switch (item.viewType) {
            case AddChatUsersWithinRoleViewHolder.USER:
                // Re-attached on every bind so a recycled holder toggles the user it now shows.
                holder.itemView.setOnClickListener(view -> updateSelectedUsersList(holder, item));
                holder.titleText.setText(item.title);
                holder.titleText.setEllipsize(TextUtils.TruncateAt.END);
                holder.titleText.setMaxLines(1);
                holder.userOrgInfo.setText(item.description);
                holder.checkbox.setChecked(isSelected);
                // The checkbox ignores taps, so the row's click listener is the one path that
                // changes selection.
                holder.checkbox.setClickable(false);
                break;
            case AddChatUsersWithinRoleViewHolder.ROLE_USERS_LABEL:
                holder.titleText.setText(item.title);
                // Only counts are compared. When every user is selected the button offers deselect
                // all; otherwise it offers select all.
                if (selectedUsers.size() == allUsers.size()) {
                    holder.button.setText(R.string.deselect_all);
                } else {
                    holder.button.setText(R.string.select_all);
                }
                holder.button.setOnClickListener(view -> selectAllClicked());
                holder.titleText.setTextColor(TitanUtils.getTitanColor(context, R.attr.colorPrimary));

                // The button text color changes only under these accessibility settings; otherwise
                // the layout's own color stays.
                if (TitanUtils.getAccessibilityFeaturesEnabled(context)
                        || TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                    holder.button.setTextColor(TitanUtils.getTitanColor(context, R.attr.colorPrimary));
                }

                break;
            default:
                break;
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

    static class AddChatUsersWithinRoleViewHolder extends RecyclerView.ViewHolder {
        static final int USER = 3;
        static final int ROLE_USERS_LABEL = 7;

        TextView userOrgInfo;
        TextView titleText;
        Button button;
        CheckBox checkbox;

        AddChatUsersWithinRoleViewHolder(View view, int viewType) {
            super(view);
            switch (viewType) {
                case USER:
                    titleText = view.findViewById(R.id.user_name);
                    userOrgInfo = view.findViewById(R.id.user_org_info);
                    checkbox = view.findViewById(R.id.checkbox);
                    break;
                case ROLE_USERS_LABEL:
                    titleText = view.findViewById(R.id.display_text);
                    button = view.findViewById(R.id.text_btn);
                    break;
            }
        }
    }

    /**
     * Brings back the select-all label and the full list; the selection itself is unchanged.
     */
    public void resetFilter() {
        filteredUsers = null;
        items = buildItems();
        notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring match on first or last name, using default-locale lowercasing;
     * for example, "an" matches a first name of Daniel. An empty phrase matches everyone, but
     * filteredUsers becomes non-null, so the select-all label stays hidden until resetFilter.
     */
    public void filterUsersWithText(String phrase) {
        phrase = phrase.toLowerCase();
        filteredUsers = new ArrayList<>();
        for (ChatSearchUser user : allUsers) {
            if (user.firstName.toLowerCase().contains(phrase) || user.lastName.toLowerCase().contains(phrase)) {
                filteredUsers.add(user);
            }
        }
        items = buildItems();
        notifyDataSetChanged();
    }

    private void updateSelectedUsersList(AddChatUsersWithinRoleViewHolder holder,
            AddChatUsersWithinRoleItem item) {
        // The bound checkbox state decides the direction: a checked row removes its user and an
        // unchecked row adds it.
        if (holder.checkbox.isChecked()) {
            selectedUsers.remove(item.user);
            holder.checkbox.setChecked(false);
            listener.selectedUsersChanged();
        } else {
            selectedUsers.add(item.user);
            holder.checkbox.setChecked(true);
            listener.selectedUsersChanged();
        }
        // A full redraw, so the select-all button text reflects the new count.
        notifyDataSetChanged();
    }

    private void selectAllClicked() {
        // Clearing before addAll avoids duplicate entries. Selecting covers allUsers, not just the
        // filtered subset.
        if (selectedUsers.size() == allUsers.size()) {
            selectedUsers.clear();
        } else {
            selectedUsers.clear();
            selectedUsers.addAll(allUsers);
        }

        notifyDataSetChanged();
        listener.selectedUsersChanged();
    }

    /**
     * Returns a copy, so callers cannot change the adapter's selection through it.
     */
    public List<ChatSearchUser> getSelectedUsers() {
        return new ArrayList<>(selectedUsers);
    }
}
