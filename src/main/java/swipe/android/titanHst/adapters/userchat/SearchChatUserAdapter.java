/*
 * Shows chat user search results as a list of tappable rows, each with the user's full name and a
 * short summary of their org unit and role memberships. The adapter starts with no users.
 * updateUserList swaps in a new result list, rebuilds the row items from it and redraws the whole
 * list. Tapping a row passes that row's user to the listener given at construction.
 */
package swipe.android.titanHst.adapters.userchat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.userchat.ChatSearchUser;

public class SearchChatUserAdapter extends RecyclerView.Adapter<SearchChatUserAdapter.AddChatUsersByNameViewHolder> {

    private Context context;
    /**
     * Starts empty, so the constructor builds zero rows until updateUserList supplies results.
     */
    private ArrayList<ChatSearchUser> users = new ArrayList<>();
    /**
     * Row items derived from users. buildItems replaces the whole list rather than editing it, and
     * getItemCount, getItemViewType and onBindViewHolder all read from it.
     */
    private List<AddChatUsersByNameItem> items;
    private AddChatUsersByNameAdapterListener listener;

    public interface AddChatUsersByNameAdapterListener {
        void addUserSelected(ChatSearchUser user);
    }

    public SearchChatUserAdapter(Context context, AddChatUsersByNameAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        items = buildItems();
    }

    /**
     * Turns each user into one USER row, in the same order as users. The membership description is
     * computed once here, not at bind time.
     */
    private List<AddChatUsersByNameItem> buildItems() {
        List<AddChatUsersByNameItem> items = new ArrayList<>();
        int count;
        String description;
        for (ChatSearchUser u : users) {
            count = 0;
            description = "";
            // At most three memberships are listed, one per line
            for (ChatSearchUser.ChatSearchUserMembership membership : u.memberships) {
                count++;
                description += membership.orgUnitName + " - " + membership.roleName;
                if (count >= 3) {
                    break;
                }
                // A newline is added only when more memberships remain and the cap was not
                // reached, so there is never a trailing newline. With five memberships the text is
                // three lines; with two it is the first entry, a newline, then the second.
                if (count < u.memberships.size()) {
                    description += "\n";
                }
            }
            AddChatUsersByNameItem user = new AddChatUsersByNameItem(AddChatUsersByNameViewHolder.USER, u, description);
            items.add(user);
        }

        return items;
    }


    /**
     * One row's data; the title joins first and last name with a single space.
     */
    private class AddChatUsersByNameItem {
        final String title;
        final int viewType;
        final ChatSearchUser user;
        final String description;

        AddChatUsersByNameItem(int viewType, ChatSearchUser user, String description) {
            this.user = user;
            this.viewType = viewType;
            this.description = description;
            this.title = user.firstName + " " + user.lastName;
        }
    }


    @Override
    public AddChatUsersByNameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layoutId = 0;

        switch (viewType) {
            case AddChatUsersByNameViewHolder.USER:
                layoutId = R.layout.item_chat_user;
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new AddChatUsersByNameViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(AddChatUsersByNameViewHolder holder, int position) {

        AddChatUsersByNameItem item = items.get(position);
        switch (item.viewType) {
            case AddChatUsersByNameViewHolder.USER:
                // The listener is attached on every bind because a recycled holder may have shown
                // a different user before.
                holder.itemView.setOnClickListener(view -> listener.addUserSelected(item.user));
                holder.userNameInfo.setText(item.title);
                holder.userOrgInfo.setText(item.description);
                // INVISIBLE rather than GONE keeps the shared row layout's spacing while hiding
                // the remove control, which this search list does not offer.
                holder.removeButton.setVisibility(View.INVISIBLE);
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
     * Keeps the caller's list itself as the source. Rows reflect its contents at this call, so
     * later changes to that list appear only after another call. notifyDataSetChanged redraws
     * every row because the row set is fully replaced.
     */
    public void updateUserList(ArrayList<ChatSearchUser> users) {
        this.users = users;
        items = buildItems();
        notifyDataSetChanged();
    }

    static class AddChatUsersByNameViewHolder extends RecyclerView.ViewHolder {
        /**
         * The only row type this adapter builds; getItemViewType returns it for every position.
         */
        public static final int USER = 3;

        TextView userNameInfo;
        TextView userOrgInfo;
        ImageView removeButton;

        AddChatUsersByNameViewHolder(View view, int viewType) {
            super(view);

            switch (viewType) {
                case USER:
                    userNameInfo = view.findViewById(R.id.user_name);
                    userOrgInfo = view.findViewById(R.id.user_org_info);
                    removeButton = view.findViewById(R.id.remove_button);
                    break;
            }
        }
    }
}
