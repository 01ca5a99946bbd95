/*
 * Shows the given groups as a flat RecyclerView list, built once in the constructor. Each group
 * gets a spacer, a header with the group type and its org unit name, one text row per admin, then
 * one per member. With no groups, the list is a single centered message row. Each MyGroupsItem's
 * viewType chooses the layout, the view the holder looks up and how the row is bound.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.model.usergroups.TitanUserGroup;
import swipe.android.titanHst.model.usergroups.TitanUserGroupMember;

/**
 * Lists the user's groups, each with its parents/guardians and members.
 */
public class MyGroupsAdapter extends RecyclerView.Adapter<MyGroupsAdapter.SitesViewHolder> {
    // spacers reuse the empty-list row layout
    private static final int item_spacer = 1;
    /**
     * Same value as item_spacer, so spacer rows bind through this type's case and its text view.
     */
    private static final int item_empty_list_type = 1;
    private static final int item_type_text = 4;
    private static final int section_type = 5;

    private Context context;
    private TitanUser user;
    /**
     * Replaced by the constructor argument and read only when building items.
     */
    private List<TitanUserGroup> myGroups = new ArrayList<>();
    private List<MyGroupsItem> items;

    /**
     * One row: a typed titled row (spacer or empty message), a member text row, or a group header
     * whose text is derived from the group at bind time.
     */
    private class MyGroupsItem {
        final String title;
        final TitanUserGroup group;
        final int viewType;

        MyGroupsItem(int type, String title) {
            this.title = title;
            this.group = null;
            this.viewType = type;
        }

        MyGroupsItem(String title) {
            this.title = title;
            this.group = null;
            this.viewType = item_type_text;
        }

        public MyGroupsItem(TitanUserGroup group) {
            this.title = null;
            this.group = group;
            this.viewType = section_type;
        }
    }

    public MyGroupsAdapter(Context context, TitanUser user, List<TitanUserGroup> myGroups) {
        this.user = user;
        this.context = context;
        this.myGroups = myGroups;
        this.items = buildItems();
    }

    /**
     * With groups, the row count is the sum over groups of 2 + admins + members. For example, two
     * groups with one admin and three members each give 12 rows.
     */
    private List<MyGroupsItem> buildItems() {
        List<MyGroupsItem> itemList = new ArrayList<>();
        if (myGroups.size() == 0) {
            // Empty input gives one message row and no spacers.
            itemList.add(new MyGroupsItem(item_empty_list_type, context.getString(R.string.no_groups)));
            return itemList;
        }
        for (TitanUserGroup myGroup : myGroups) {
            itemList.add(new MyGroupsItem(item_spacer, ""));
            itemList.add(new MyGroupsItem(myGroup));
            for (TitanUserGroupMember member : myGroup.getAdmins()) {
                // Admin rows read as the user's name followed by the parent/guardian label in
                // parentheses.
                String userName = member.getUser().name + " (" + getString(R.string.parent_guardian) + ")";
                itemList.add(new MyGroupsItem(userName));
            }
            for (TitanUserGroupMember member : myGroup.getMembers()) {
                itemList.add(new MyGroupsItem(member.getUser().name));
            }
        }
        return itemList;
    }

    /**
     * Returns "" when no context is set instead of resolving the resource.
     */
    private String getString(int resId) {
        if (this.context == null) return "";
        return this.context.getResources().getString(resId);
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
    public SitesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;
        switch (viewType) {
            case section_type:
                layout = R.layout.section_header;
                break;
            case item_type_text:
                layout = R.layout.item_text;
                break;
            case item_empty_list_type:
                layout = R.layout.item_empty_list_center;
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new SitesViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(SitesViewHolder holder, int position) {
        MyGroupsItem item = items.get(position);
        // Rows are made focusable on every bind.
        holder.itemView.setFocusable(true);
        switch (item.viewType) {
            case section_type: {
                TitanUserGroup group = item.group;
                // The header is the group type's enum name and the localized group word, then the
                // org unit name on a new line, all uppercased.
                String header = group.getType().name() + " " + getString(R.string.group);
                String zoneName = group.getOrgUnit().name;
                String text = header + System.lineSeparator() + zoneName;
                holder.titleText.setText(text.toUpperCase());
                break;
            }
            case item_type_text:
            // Spacers land here too because they share the empty-list type; their empty title
            // leaves the row blank.
            case item_empty_list_type:
                holder.titleText.setText(item.title);
                break;
        }
    }

    static class SitesViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        /**
         * Each type looks up its text view under a different id; spacer holders use the empty-list
         * id.
         */
        SitesViewHolder(View v, int type) {
            super(v);
            switch (type) {
                case section_type:
                    titleText = v.findViewById(R.id.header_text);
                    break;
                case item_type_text:
                    titleText = v.findViewById(R.id.title_text);
                    break;
                case item_empty_list_type:
                    titleText = v.findViewById(R.id.empty_text);
                    break;
            }
        }
    }
}
