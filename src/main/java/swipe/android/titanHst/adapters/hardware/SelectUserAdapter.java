/*
 * Shows one row per person, with their full name and the names of their membership roles one per
 * line, and reports a tapped row to the listener. The constructor starts with no people, so the
 * list is empty until setPeopleList supplies them. setPeopleList replaces the people, rebuilds the
 * row models from them and refreshes the whole list. Each row has one view type, which picks both
 * the inflated layout and the views the holder looks up.
 */
package swipe.android.titanHst.adapters.hardware;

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
import swipe.android.titanHst.model.user.TitanUser;

/**
 * Adapter for a list of users.
 */

public class SelectUserAdapter extends RecyclerView.Adapter<SelectUserAdapter.SelectUserViewHolder> {

    private static final String TAG = "SelectUserAdapter";

    /**
     * The only view type. Each item carries it, and both onCreateViewHolder and the holder
     * constructor switch on it to choose the layout and find the views.
     */
    private static final int ITEM_USER_NAME_AND_ROLES = 3;

    /**
     * Row models built from people, one per person in the same order, so an adapter position is
     * also an index into people.
     */
    private List<SelectUserItem> items;
    private List<PeopleUser> people;
    private TitanUser user;
    private SelectUserAdapterListener listener;
    private Context context;

    public interface SelectUserAdapterListener {
        void userSelected(PeopleUser user);
    }

    public SelectUserAdapter(Context context, TitanUser user, SelectUserAdapterListener listener) {
        this.user = user;
        this.context = context;
        this.listener = listener;
        this.people = new ArrayList<>();
        // people is empty at this point, so getItemCount returns zero until setPeopleList is
        // called.
        this.items = buildItems();

    }

    /**
     * Wraps each person in a SelectUserItem. The list is rebuilt from scratch on every call, so
     * stale rows never survive a change of people.
     */
    private List<SelectUserItem> buildItems() {
        List<SelectUserItem> returnList = new ArrayList<>();
        for (int i = 0; i < people.size(); i++) {
            returnList.add(new SelectUserItem(people.get(i)));
        }
        return returnList;
    }

    public void setPeopleList(List<PeopleUser> people){
        // The list is kept as given. items must be rebuilt before the refresh so that getItemCount
        // and onBindViewHolder see the new size.
        this.people = people;
        this.items = buildItems();
        notifyDataSetChanged();
    }

    private String getStringResource(int resourceCode){
        return context.getResources().getString(resourceCode);
    }

    @Override
    public SelectUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutCode = 0;
        switch (viewType){
            case ITEM_USER_NAME_AND_ROLES:
                layoutCode = R.layout.item_user_name_and_roles;
                break;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutCode, parent, false);
        return new SelectUserViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(SelectUserViewHolder holder, int position) {
        final SelectUserItem item = items.get(position);
        int viewType = item.viewType;

        switch (viewType){
            case ITEM_USER_NAME_AND_ROLES:
                // Full name is the first name, a space, then the last name.
                String userName = item.peopleUser.getFirstName() + " " + item.peopleUser.getLastName();
                holder.userNameText.setText(userName);

                // Roles are joined with a newline after each one, and trim drops the last newline.
                // For example, roles Admin and Engineer give "Admin\nEngineer\n", which becomes
                // "Admin\nEngineer". A person with no memberships gets empty role text.
                String rolesList = "";
                for (TitanMembership membership: item.peopleUser.getMemberships()) {
                    rolesList += membership.role.name + "\n";
                }
                holder.userRolesText.setText(rolesList.trim());
                // The listener is set again on every bind because holders are reused for other
                // positions. item is final, so the lambda reports the person bound here.
                holder.itemView.setOnClickListener(v -> listener.userSelected(item.peopleUser));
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

    private class SelectUserItem{
        final PeopleUser peopleUser;
        final int viewType;

        public SelectUserItem(PeopleUser peopleUser){
            viewType = ITEM_USER_NAME_AND_ROLES;
            this.peopleUser = peopleUser;
        }

    }

    /**
     * Finds the row's text views once, when the holder is created, according to its view type.
     */
    static class SelectUserViewHolder extends RecyclerView.ViewHolder{
        int viewType;

        // User name and roles
        TextView userNameText;
        TextView userRolesText;

        SelectUserViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;

            switch (viewType){
                case ITEM_USER_NAME_AND_ROLES:
                    userNameText = (TextView) itemView.findViewById(R.id.user_name);
                    userRolesText = (TextView) itemView.findViewById(R.id.role_text);
                    break;

            }
        }
    }
}
