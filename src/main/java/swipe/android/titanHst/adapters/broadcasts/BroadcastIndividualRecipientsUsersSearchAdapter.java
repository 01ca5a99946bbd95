/*
 * Shows people search results that can be added as broadcast recipients, one row per user with the
 * name and up to three role names beneath it. The list starts empty. updateUserList swaps in a new
 * user list, rebuilds all rows and redraws, and tapping a row passes that user to the listener.
 */
package swipe.android.titanHst.adapters.broadcasts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.people.PeopleUser;

public class BroadcastIndividualRecipientsUsersSearchAdapter extends RecyclerView.Adapter<BroadcastIndividualRecipientsUsersSearchAdapter.AddUsersViewHolder> {

    private static final int NON_CLICKABLE_TEXT_AND_SUBTEXT = 3;

    /**
     * Empty until updateUserList runs, so the constructor's buildItems call yields no rows.
     */
    private ArrayList<PeopleUser> users = new ArrayList<>();
    private List<AddUsersItem> items;
    private Context context;
    private AddUsersAdapterListener listener;

    public BroadcastIndividualRecipientsUsersSearchAdapter(Context context, AddUsersAdapterListener listener) {
        this.context = context;
        this.listener = listener;

        items = buildItems();
    }

    /**
     * Roles follow the same rule as the selected-users list. For example, roles A, B, C and D give
     * A, B and C on three lines, and a user with no memberships gets an empty description.
     */
    private List<AddUsersItem> buildItems() {
        List<AddUsersItem> items = new ArrayList<>();

        for (PeopleUser user : users) {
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

            items.add(new AddUsersItem(NON_CLICKABLE_TEXT_AND_SUBTEXT, user, description));
        }

        return items;
    }

    @Override
    public AddUsersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;
        switch (viewType) {

            case NON_CLICKABLE_TEXT_AND_SUBTEXT:
                layout = R.layout.item_text_and_subtext;
                break;

        }
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        return new AddUsersViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(AddUsersViewHolder holder, final int position) {
        final AddUsersItem item = items.get(position);
        switch (item.viewType) {

            case NON_CLICKABLE_TEXT_AND_SUBTEXT:
                // Each bind replaces the row's listener, so a recycled row reports the user it now
                // shows, not an earlier one.
                holder.itemView.setOnClickListener(view -> listener.addUserSelected(item.user));
                holder.userNameInfo.setText(item.title);
                holder.roleInfo.setText(item.description);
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

    /**
     * Stores the caller's list itself, not a copy. Rows are built from it only in buildItems, so
     * later changes to that list show only after another call here.
     */
    public void updateUserList(ArrayList<PeopleUser> users) {
        this.users = users;
        this.items = buildItems();

        notifyDataSetChanged();
    }

    static class AddUsersViewHolder extends RecyclerView.ViewHolder {
        TextView userNameInfo;
        TextView roleInfo;

        AddUsersViewHolder(View itemView, int viewType) {
            super(itemView);

            switch (viewType) {

                case NON_CLICKABLE_TEXT_AND_SUBTEXT:
                    userNameInfo = itemView.findViewById(R.id.title_text);
                    roleInfo = itemView.findViewById(R.id.sub_text);
                    break;

            }
        }
    }

    /**
     * One result row, titled with the user's name at the time the row is built.
     */
    private class AddUsersItem {
        final String title;
        final PeopleUser user;
        final int viewType;
        final String description;

        AddUsersItem(int viewType, PeopleUser user, String description) {
            this.user = user;
            this.viewType = viewType;
            this.description = description;
            this.title = user.getName();
        }
    }

    public interface AddUsersAdapterListener {
        void addUserSelected(PeopleUser user);
    }
}
