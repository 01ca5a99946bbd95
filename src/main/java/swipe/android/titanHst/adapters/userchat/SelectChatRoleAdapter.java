/*
 * Lists the chat-enabled roles the given user can address, grouped under their org units, and
 * reports the tapped org unit and role to a listener. buildItems walks the user's memberships into
 * validRoles, a map sorted by org unit name. It then flattens that map into one header row, one
 * text row per org unit and one choice row per role, with roles sorted by name. When a selected
 * org unit is given, only that exact instance is kept. The item list is built once in the
 * constructor.
 */
package swipe.android.titanHst.adapters.userchat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.user.TitanUser;

public class SelectChatRoleAdapter extends RecyclerView.Adapter<SelectChatRoleAdapter.AddChatUsersViewHolder> {

    private Context context;
    private List<AddChatUsersItem> items;
    private TitanUser user;
    private TitanOrgUnit selectedOrgUnit = null;
    /**
     * Keyed and sorted by org unit name through the comparator, so two org units with the same
     * name count as one key and the first one met wins. Cleared at the start of each buildItems.
     */
    private Map<TitanOrgUnit, List<TitanRole>> validRoles = new TreeMap<>(((org1, org2) -> org1.name.compareTo(org2.name)));
    private AddChatUsersSelectRoleAdapterListener listener;

    public interface AddChatUsersSelectRoleAdapterListener {
        void roleSelected(TitanOrgUnit orgUnit, TitanRole role);
    }

    /**
     * buildItems runs last because it reads user, selectedOrgUnit and, for the header text,
     * context.
     */
    public SelectChatRoleAdapter(Context context, TitanUser user, TitanOrgUnit selectedOrgUnit, AddChatUsersSelectRoleAdapterListener listener) {

        this.user = user;
        this.context = context;
        this.listener = listener;
        this.selectedOrgUnit = selectedOrgUnit;
        items = buildItems();
    }

    private List<AddChatUsersItem> buildItems() {

        validRoles.clear();

        List<AddChatUsersItem> items = new ArrayList<>();

        items.add(new AddChatUsersItem(getStringResource(R.string.add_by_role), AddChatUsersViewHolder.SECTION_HEADER));

        List<TitanRole> roles;
        // Example: memberships in Ward B and Ward A, each with chat roles, give these rows: the
        // header, Ward A, its roles, Ward B, its roles.
        for (TitanMembership membership : user.memberships) {
            roles = new ArrayList<>();
            for (TitanRole role : membership.orgUnit.roles) {
                // Only chat-available roles are kept. contains uses equals, so a role listed twice
                // for the org unit appears once.
                if (role.chatAvailable && !roles.contains(role)) {
                    roles.add(role);
                }
            }
            // Org units with no chat-available role get no rows, not even a heading.
            if (roles.isEmpty()) {
                continue;
            }
            // When the user has several memberships in the same org unit, the roles from the first
            // such membership are kept and later ones are ignored.
            if (!validRoles.containsKey(membership.orgUnit)) {
                if (selectedOrgUnit == null) {
                    validRoles.put(membership.orgUnit, roles);
                } else {
                    // This is a reference comparison: an org unit that matches selectedOrgUnit in
                    // content but is a different instance is left out.
                    if (membership.orgUnit == selectedOrgUnit) {
                        validRoles.put(selectedOrgUnit, roles);
                    }
                }
            }
        }
        List<TitanRole> rolesForOrg;
        for (TitanOrgUnit orgUnit : validRoles.keySet()) {
            rolesForOrg = validRoles.get(orgUnit);
            if (rolesForOrg == null) {
                continue;
            }
            items.add(new AddChatUsersItem(orgUnit));

            // Sorts the list stored in the map in place.
            Collections.sort(rolesForOrg, (role1, role2) -> role1.name.compareTo(role2.name));
            for (int i = 0; i < rolesForOrg.size(); i++) {
                TitanRole role = rolesForOrg.get(i);
                // The flag is false for the final role of an org unit and true for the others. For
                // example, sorted roles Admin, Nurse and Staff get true, true and false.
                if (i == rolesForOrg.size() - 1) {
                    items.add(new AddChatUsersItem(role, orgUnit, false));
                } else {
                    items.add(new AddChatUsersItem(role, orgUnit, true));
                }
            }
        }
        return items;
    }

    private String getStringResource(int id) {
        return context.getResources().getString(id);
    }

    /**
     * One flattened row. The constructor used fixes the row type: a title with an explicit type,
     * an org unit heading (TEXT), or a role choice (CHOICE).
     */
    private class AddChatUsersItem {
        final String title;
        final int itemType;
        final TitanOrgUnit orgUnit;
        final TitanRole role;
        final boolean isLastRole;

        AddChatUsersItem(String title, int itemType) {
            this.title = title;
            this.itemType = itemType;
            this.orgUnit = null;
            this.role = null;
            this.isLastRole = false;
        }

        AddChatUsersItem(TitanOrgUnit orgUnit) {
            this.title = orgUnit.name;
            this.itemType = AddChatUsersViewHolder.TEXT;
            this.orgUnit = orgUnit;
            this.role = null;
            this.isLastRole = false;
        }

        AddChatUsersItem(TitanRole role, TitanOrgUnit orgUnit, boolean isLastRole) {
            this.itemType = AddChatUsersViewHolder.CHOICE;
            this.title = role.name;
            this.orgUnit = orgUnit;
            this.role = role;
            this.isLastRole = isLastRole;
        }
    }

    @Override
    public AddChatUsersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layoutId = 0;

        switch (viewType) {
            case AddChatUsersViewHolder.CHOICE:
                layoutId = R.layout.item_choice;
                break;
            case AddChatUsersViewHolder.TEXT:
                layoutId = R.layout.item_text;
                break;
            case AddChatUsersViewHolder.SECTION_HEADER:
                layoutId = R.layout.section_header;
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new AddChatUsersViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(AddChatUsersViewHolder holder, int position) {

        AddChatUsersItem item = items.get(position);
        switch (item.itemType) {
            case AddChatUsersViewHolder.CHOICE:
                holder.titleText.setText(item.title);
                // The whole row is the click target, since roleSelectionView is the item view. A
                // tap reports the org unit the role was listed under together with the role.
                holder.roleSelectionView.setOnClickListener(view -> listener.roleSelected(item.orgUnit, item.role));
                // Both separator views follow isLastRole, so they show on every role row except
                // the final one of each org unit. INVISIBLE keeps their space in the layout.
                holder.lastLineView.setVisibility(item.isLastRole ? View.VISIBLE : View.INVISIBLE);
                holder.extraLineView.setVisibility(item.isLastRole ? View.VISIBLE : View.INVISIBLE);
                break;
            case AddChatUsersViewHolder.TEXT:
                holder.titleText.setText(item.title);
                break;
            case AddChatUsersViewHolder.SECTION_HEADER:
                // Uppercased at bind time with the default locale; the stored title keeps its
                // original case.
                holder.titleText.setText(item.title.toUpperCase());
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).itemType;
    }

    /**
     * Only the views for the holder's own type are looked up and the others stay null, so
     * onBindViewHolder touches only the fields of the matching type.
     */
    static class AddChatUsersViewHolder extends RecyclerView.ViewHolder {
        static final int CHOICE = 3;
        static final int TEXT = 4;
        static final int SECTION_HEADER = 5;

        View lastLineView;
        View extraLineView;
        View roleSelectionView;
        TextView titleText;
        int viewType;

        AddChatUsersViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;
            switch (viewType) {
                case CHOICE:
                    lastLineView = view.findViewById(R.id.end_line);
                    extraLineView = view.findViewById(R.id.extra_line);
                    titleText = view.findViewById(R.id.title_text);
                    roleSelectionView = view;
                    break;
                case TEXT:
                    titleText = view.findViewById(R.id.title_text);
                    break;
                case SECTION_HEADER:
                    titleText = view.findViewById(R.id.header_text);
                    break;
            }
        }
    }
}
