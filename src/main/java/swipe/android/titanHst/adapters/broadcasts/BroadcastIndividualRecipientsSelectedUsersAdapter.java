/*
 * Lists the users picked as individual broadcast recipients. When none are picked it shows a
 * single centred message; otherwise it shows a section header followed by one row per user with
 * the name and up to three role names. The adapter stores the set passed in, not a copy, so
 * addUserToList and each row's remove button change the caller's set directly, and
 * getSelectedUsers returns that same set. Every change rebuilds the whole row list from the set
 * and calls notifyDataSetChanged, so user rows follow the set's iteration order.
 */
package swipe.android.titanHst.adapters.broadcasts;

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
import swipe.android.titanHst.model.people.PeopleUser;

public class BroadcastIndividualRecipientsSelectedUsersAdapter extends RecyclerView.Adapter<BroadcastIndividualRecipientsSelectedUsersAdapter.SelectedUsersViewHolder> {

    private static final int NON_CLICKABLE_TEXT = 1;
    private static final int NON_CLICKABLE_TEXT_AND_SUBTEXT = 3;
    private static final int SECTION_HEADER_VIEW_TYPE = 5;

    /**
     * Replaced in the constructor, where a null argument becomes an empty set, so later code here
     * does not see null.
     */
    private Set<PeopleUser> selectedUsers = new HashSet<>();
    /**
     * Flat row list produced by buildItems; an index into it is the adapter position.
     */
    private List<SelectedUserItem> items;
    private Context context;

    public BroadcastIndividualRecipientsSelectedUsersAdapter(Context context, Set<PeopleUser> selectedUsers) {
        this.context = context;
        this.selectedUsers = (selectedUsers == null) ? new HashSet<PeopleUser>() : selectedUsers;

        items = buildItems();
    }

    /**
     * With an empty set the result is one NON_CLICKABLE_TEXT row. With two users it is three rows:
     * the header at position 0 and the two users after it.
     */
    private List<SelectedUserItem> buildItems() {
        List<SelectedUserItem> items = new ArrayList<>();

        if (selectedUsers == null || selectedUsers.isEmpty()) {
            items.add(new SelectedUserItem(getStringResource(R.string.no_users_selected), NON_CLICKABLE_TEXT));
        } else {
            items.add(new SelectedUserItem(getStringResource(R.string.selected_users).toUpperCase(), SECTION_HEADER_VIEW_TYPE));

            for (PeopleUser selectedUser : selectedUsers) {
                String description = generateUserDescription(selectedUser);
                items.add(new SelectedUserItem(selectedUser, description));
            }
        }
        return items;
    }

    /**
     * Users are matched by id, so a different PeopleUser object with an id already in the set is
     * not added again. The list is redrawn even when nothing was added.
     */
    public void addUserToList(PeopleUser peopleUser) {
        if (!selectedUsersContainsUser(peopleUser)) {
            selectedUsers.add(peopleUser);
            items = buildItems();
        }

        notifyDataSetChanged();
    }

    /**
     * A linear scan that calls equals on each selected user's id, so those ids must be non-null,
     * as must the argument.
     */
    public boolean selectedUsersContainsUser(PeopleUser peopleUser) {
        for (PeopleUser selectedUser : selectedUsers) {
            if (selectedUser.getId().equals(peopleUser.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins up to three role names with newlines. Roles A and B give A and B on two lines. Roles
     * A, B, C and D give A, B and C on three lines with no trailing newline, because the loop
     * breaks after the third name before adding a separator. A user with no memberships gets an
     * empty string.
     */
    private String generateUserDescription(PeopleUser user) {
        String description = "";
        int count = 0;

        for (TitanMembership membership : user.getMemberships()) {
            count++;
            description = description + membership.role.name;
            if (count >= 3) {
                // At most three roles are shown.
                break;
            }
            if (count < user.getMemberships().size()) {
                description = description + "\n";
            }
        }

        return description;
    }

    private String getStringResource(int resource) {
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

    @Override
    public SelectedUsersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;
        switch (viewType) {

            case NON_CLICKABLE_TEXT:
                layout = R.layout.item_text_center;
                break;
            case NON_CLICKABLE_TEXT_AND_SUBTEXT:
                layout = R.layout.item_email;
                break;
            case SECTION_HEADER_VIEW_TYPE:
                layout = R.layout.section_header;
                break;
        }
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        return new SelectedUsersViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(SelectedUsersViewHolder holder, final int position) {
        final SelectedUserItem item = items.get(position);
        switch (item.viewType) {

            case NON_CLICKABLE_TEXT:
                holder.titleText.setText(item.title);
                break;
            case NON_CLICKABLE_TEXT_AND_SUBTEXT:
                holder.titleText.setText(item.title);
                // Three lines matches the three-role cap in generateUserDescription.
                holder.roleText.setMaxLines(3);
                holder.roleText.setText(item.description);
                holder.removeButton.setOnClickListener(view -> removeUserClicked(item.user, position));
                break;
            case SECTION_HEADER_VIEW_TYPE:
                holder.titleText.setText(item.title.toUpperCase());
                break;
        }
    }

    /**
     * Removal goes through the set's own equality, not the id comparison used when adding, and
     * then every row is rebuilt. Removing the last user switches the list back to the single
     * no-users message.
     */
    private void removeUserClicked(PeopleUser user, int position) {

        selectedUsers.remove(user);

        items = buildItems();
        notifyDataSetChanged();
    }

    public Set<PeopleUser> getSelectedUsers() {
        return selectedUsers;
    }

    static class SelectedUsersViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView roleText;
        ImageView removeButton;

        /**
         * Binds only the views in the given type's layout, which is why onBindViewHolder switches
         * on the same type before touching a field.
         */
        SelectedUsersViewHolder(View itemView, int viewType) {
            super(itemView);

            switch (viewType) {

                case NON_CLICKABLE_TEXT:
                    titleText = itemView.findViewById(R.id.title_text);
                    break;
                case NON_CLICKABLE_TEXT_AND_SUBTEXT:
                    titleText = itemView.findViewById(R.id.title_text);
                    roleText = itemView.findViewById(R.id.subtitle_text);
                    removeButton = itemView.findViewById(R.id.image_btn);
                    break;
                case SECTION_HEADER_VIEW_TYPE:
                    titleText = itemView.findViewById(R.id.header_text);
                    break;
            }
        }
    }


    /**
     * The user constructor builds a name-and-roles row. The other constructor builds a text or
     * header row whose user and description are null.
     */
    private class SelectedUserItem {
        final String title;
        final PeopleUser user;
        final int viewType;
        final String description;

        SelectedUserItem(PeopleUser user, String description) {
            this.viewType = NON_CLICKABLE_TEXT_AND_SUBTEXT;
            this.title = user.getName();
            this.description = description;
            this.user = user;
        }

        SelectedUserItem(String title, int viewType) {
            this.title = title;
            this.viewType = viewType;
            this.user = null;
            this.description = null;
        }
    }

}
