/*
 * Shows a paged list of people for one org unit. setUsersList replaces the list and addUsersToList
 * appends a page; both rebuild all rows and refresh the list. The rows are either one empty-text
 * row, or one row per user with an optional trailing "load more" row. Binding that trailing row
 * asks the listener for the next page, and a flag limits this to one request until new data
 * arrives. A user row is tappable and shows an arrow only when the user has a location timestamp.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.people.PeopleUser;
import swipe.android.titanHst.utils.TitanUtils;

public class UserLocationsListAdapter extends RecyclerView.Adapter<UserLocationsListAdapter.UserLocationsListViewHolder> {

    private final static String TAG = "UserLocationsListAdapter";

    private static final int VIEW_TYPE_EMPTY_TEXT = 1;
    private static final int VIEW_TYPE_LOAD_MORE = 2;
    private static final int VIEW_TYPE_CELL = 3;

    private List<UserLocationsListItem> items;
    private Context context;
    private UserLocationsListAdapterListener listener;
    private TitanOrgUnit orgUnit;
    /**
     * Set when the load-more row has asked for the next page; each setUsersList or addUsersToList
     * clears it so the next load-more row can ask again.
     */
    private boolean loadMoreReached = false;
    /**
     * setUsersList stores the caller's list by reference, and addUsersToList then appends pages to
     * that same list.
     */
    private List<PeopleUser> peopleUsers = new ArrayList<>();
    public interface UserLocationsListAdapterListener {
        void selectedUser(PeopleUser user);
        void loadMoreReached();
    }

    private class UserLocationsListItem {
        final PeopleUser user;
        final int viewType;

        UserLocationsListItem(int viewType) {
            this.user = null;
            this.viewType = viewType;
        }

        UserLocationsListItem(PeopleUser user) {
            this.user = user;
            this.viewType = VIEW_TYPE_CELL;
        }
    }

    /**
     * userNameText points to a different view for each type: the empty message, the load-more text
     * or the user's name.
     */
    static class UserLocationsListViewHolder extends RecyclerView.ViewHolder {

        int viewType;
        TextView userNameText;
        TextView rolesInfoText;
        TextView lastSeenText;
        ProgressBar loadMoreProgress;
        ImageView arrow;


        UserLocationsListViewHolder(View v, int viewType) {
            super(v);
            this.viewType = viewType;
            switch (this.viewType) {
                case VIEW_TYPE_EMPTY_TEXT:
                    userNameText = this.itemView.findViewById(R.id.empty_text);
                    break;

                case VIEW_TYPE_LOAD_MORE:
                    userNameText = this.itemView.findViewById(R.id.load_more);
                    loadMoreProgress = this.itemView.findViewById(R.id.progress_bar);
                    break;

                case VIEW_TYPE_CELL:
                    userNameText = this.itemView.findViewById(R.id.user_name);
                    rolesInfoText = this.itemView.findViewById(R.id.roles_info_text);
                    lastSeenText = this.itemView.findViewById(R.id.last_seen_text);
                    arrow = this.itemView.findViewById(R.id.arrow_imageView);
                    break;
            }
        }
    }

    public UserLocationsListAdapter(Context context, UserLocationsListAdapterListener listener) {
        super();
        this.context = context;
        this.listener = listener;
        this.items = new ArrayList<>();
    }

    /**
     * With no users, or no org unit set, the result is a single empty-text row no matter what
     * hasMore says. Example: three users with hasMore true give four rows, the last being the
     * load-more row.
     */
    private List<UserLocationsListItem> buildItems(boolean hasMore) {
        List<UserLocationsListItem> items = new ArrayList<>();

            if (peopleUsers == null || peopleUsers.size() == 0 || orgUnit == null) {
                items.add( new UserLocationsListItem(VIEW_TYPE_EMPTY_TEXT));
            } else {
                for (PeopleUser user: peopleUsers) {
                    items.add(new UserLocationsListItem(user));
                }
                if (hasMore) {
                    items.add(new UserLocationsListItem(VIEW_TYPE_LOAD_MORE));
                }
            }

        return items;
    }

    public void setUsersList(TitanOrgUnit orgUnit, List<PeopleUser> peopleUsers, boolean hasMore) {

        this.orgUnit = orgUnit;
        this.peopleUsers = peopleUsers;
        this.items = buildItems(hasMore);
        // Clearing the flag lets the load-more row of the new list request another page.
        loadMoreReached = false;
        this.notifyDataSetChanged();
    }

    public void addUsersToList(TitanOrgUnit orgUnit, List<PeopleUser> peopleUsers, boolean hasMore) {
        this.orgUnit = orgUnit;
        // Appends the new page to the stored list; the org unit is replaced by the one passed in.
        this.peopleUsers.addAll(peopleUsers);
        this.items = buildItems(hasMore);
        loadMoreReached = false;
        this.notifyDataSetChanged();
    }



    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        UserLocationsListItem item = items.get(position);
        return item.viewType;
    }

    @Override
    public UserLocationsListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = 0;
        switch (viewType) {
            case VIEW_TYPE_EMPTY_TEXT:
                layoutId = R.layout.item_empty_list_center;
                break;
            case VIEW_TYPE_LOAD_MORE:
                layoutId = R.layout.item_load_more_automatic;
                break;
            case VIEW_TYPE_CELL:
                layoutId = R.layout.item_list_user;
                break;
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new UserLocationsListViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(UserLocationsListViewHolder holder, int position) {

        UserLocationsListItem item = items.get(position);
        // Holders are recycled, so any old click listener is removed first; only user rows with a
        // location timestamp set a new one.
        holder.itemView.setOnClickListener(null);

        switch (item.viewType) {
            case VIEW_TYPE_EMPTY_TEXT:
                holder.userNameText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                holder.userNameText.setText(R.string.no_users);
                break;
            case VIEW_TYPE_LOAD_MORE:
                // Binding the load-more row is what triggers the next page request, so it fires
                // when the row is bound, typically as it scrolls into view.
                loadMoreReached(holder);
                break;
            case VIEW_TYPE_CELL:
                    PeopleUser user = item.user;
                    holder.itemView.setClickable(true);
                    if (user != null) {
                        holder.userNameText.setTextColor(ContextCompat.getColor(context, R.color.colorText));
                        holder.userNameText.setText(user.getName());
                        String userSiteRoles = getUserSiteRoles(user);
                        holder.rolesInfoText.setText(userSiteRoles);
                        // Users without a location timestamp show "Never", are not tappable and
                        // hide the arrow; the rest show how long ago they were seen and open on
                        // tap.
                        if (user.getLocationUpdateTimestamp() != null) {
                            String timeAgo = TitanUtils.timeAgo(
                                    user.getLocationUpdateTimestamp(),
                                    context);
                            holder.lastSeenText.setText("Last seen: " + timeAgo);
                            holder.itemView.setOnClickListener(view ->
                                    listener.selectedUser(item.user));
                            holder.arrow.setVisibility(View.VISIBLE);
                        } else {
                            holder.lastSeenText.setText("Last seen: Never");
                            holder.itemView.setOnClickListener(null);
                            holder.arrow.setVisibility(View.GONE);
                        }
                    }
                break;
        }
    }

    private int getColor(int id) {
        return context.getResources().getColor(id);
    }

    /**
     * Joins with ", " the names of the user's roles from memberships whose org unit id equals the
     * current unit's id. Example: memberships Admin in X, Staff in X and Guest in Y, with unit X,
     * give "Admin, Staff". With no matches the result is an empty string.
     */
    private String getUserSiteRoles( PeopleUser user) {
        String roleString = "";
        if (user != null && orgUnit != null) {
            for (TitanMembership membership: user.getMemberships()) {
                if(membership.orgUnit.id.equals(orgUnit.id)) {
                    roleString += membership.role.name + ", ";
                }
            }

            // Drop the trailing ", "
            if (roleString.length() > 2) {
                roleString = roleString.substring(0, roleString.length() - 2);
            }
        }

        return roleString;
    }

    /**
     * Only the first binding after a reset shows the progress bar and asks for the next page;
     * later bindings return early until new data clears the flag.
     */
    private void loadMoreReached(UserLocationsListViewHolder holder) {

        if (loadMoreReached) {
            return;
        }
        holder.loadMoreProgress.setVisibility(View.VISIBLE);
        listener.loadMoreReached();
        loadMoreReached = true;
    }
}
