/*
 * Lists sites for choosing individual broadcast recipients. The list starts with a SITES header,
 * then the sites that already have selected users, each with those users' names one per line, then
 * the remaining sites with no sub-text; each group is sorted by site name. Rows are built once in
 * the constructor from the map and list passed in, and nothing here rebuilds them, so later
 * changes to those collections do not change the rows. Tapping a site row reports its org unit to
 * the listener.
 */
package swipe.android.titanHst.adapters.broadcasts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.microsoft.identity.common.internal.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.people.PeopleUser;

public class BroadcastIndividualRecipientsSitesAdapter extends RecyclerView.Adapter<BroadcastIndividualRecipientsSitesAdapter.AddUsersViewHolder> {

    private static final int IND_SITES_RECIPIENT_VIEW_TYPE = 3;
    private static final int SECTION_HEADER_VIEW_TYPE = 5;

    /**
     * Keyed by site; each value is the set of users picked at that site. A null argument becomes
     * an empty map.
     */
    private Map<TitanOrgUnit, Set<PeopleUser>> selectedUserOrgs = new HashMap<>();
    /**
     * Stored as passed with no null check, so it must be non-null when buildItems iterates it.
     */
    private List<TitanOrgUnit> unselectedOrgs = new ArrayList<>();
    private List<SitesItem> items;
    private Context context;
    private BroadcastIndividualRecipientsSitesAdapterListener listener;

    public BroadcastIndividualRecipientsSitesAdapter(Context context, Map<TitanOrgUnit, Set<PeopleUser>> selectedUserOrgs, List<TitanOrgUnit> unselectedOrgs, BroadcastIndividualRecipientsSitesAdapterListener listener) {
        this.context = context;
        this.selectedUserOrgs = (selectedUserOrgs == null) ? new HashMap<TitanOrgUnit, Set<PeopleUser>>() : selectedUserOrgs;
        this.unselectedOrgs = unselectedOrgs;
        this.listener = listener;

        items = buildItems();
    }

    /**
     * Example: a map of {B: Ann, Bob} with unselectedOrgs C, A, B gives the header, then B with
     * Ann and Bob on two lines, then A and C with empty descriptions. B is skipped in the second
     * group because it is already a key. The order of Ann and Bob follows their set's iteration
     * order.
     */
    private List<SitesItem> buildItems() {
        List<SitesItem> items = new ArrayList<>();
        List<SitesItem> selectedItems = new ArrayList<>();

        items.add(new SitesItem(SECTION_HEADER_VIEW_TYPE, context.getString(R.string.sites).toUpperCase()));

        Set<TitanOrgUnit> orgs = selectedUserOrgs.keySet();
        for (TitanOrgUnit org : orgs) {
            Set<PeopleUser> users = selectedUserOrgs.get(org);

            int counter = 0;
            String members = "";
            for (PeopleUser peopleUser: users) {
                members += peopleUser.getName();
                // A separator follows every name but the last, so three users give three lines and
                // no trailing newline.
                if (counter != (users.size() -1)) {
                    members += "\n";
                }
                counter++;
            }

            selectedItems.add(new SitesItem(IND_SITES_RECIPIENT_VIEW_TYPE, org, members));
        }

        // String.compareTo orders by character code, so names starting with a capital sort before
        // names starting with a lower-case letter.
        Collections.sort(selectedItems, (sitesItem, other) -> sitesItem.orgUnit.name.compareTo(other.orgUnit.name));

        items.addAll(selectedItems);

        List<SitesItem> unselectedItems = new ArrayList<>();

        for (TitanOrgUnit org : unselectedOrgs) {
            // A site that is already a key in selectedUserOrgs is left out here, so it appears
            // only once, in the selected group.
            if (!selectedUserOrgs.containsKey(org)) {
                unselectedItems.add(new SitesItem(IND_SITES_RECIPIENT_VIEW_TYPE, org, ""));
            }
        }
        Collections.sort(unselectedItems, (sitesItem, other) -> sitesItem.orgUnit.name.compareTo(other.orgUnit.name));

        items.addAll(unselectedItems);

        return items;
    }

    @Override
    public AddUsersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;
        switch (viewType) {
            case IND_SITES_RECIPIENT_VIEW_TYPE:
                layout = R.layout.item_profile_chevron;
                break;
            case SECTION_HEADER_VIEW_TYPE:
                layout = R.layout.section_header;
                break;
        }
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        return new AddUsersViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(AddUsersViewHolder holder, final int position) {
        final SitesItem item = items.get(position);
        switch (item.viewType) {

            case IND_SITES_RECIPIENT_VIEW_TYPE:
                holder.titleText.setText(item.title);
                // Hiding an empty sub-text keeps unselected sites to a single line. Visibility is
                // set in both branches because a recycled holder may carry the other state.
                if (StringUtil.isEmpty(item.description)) {
                    holder.altText.setVisibility(View.GONE);
                } else {
                    holder.altText.setVisibility(View.VISIBLE);
                }
                holder.altText.setText(item.description);
                // Header rows get no click listener, so only site rows report a selection.
                holder.itemView.setOnClickListener(view -> listener.siteSelected(item.orgUnit));
                break;
            case SECTION_HEADER_VIEW_TYPE:
                holder.titleText.setText(item.title);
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

    static class AddUsersViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView altText;

        AddUsersViewHolder(View itemView, int viewType) {
            super(itemView);

            switch (viewType) {

                case IND_SITES_RECIPIENT_VIEW_TYPE:
                    titleText = itemView.findViewById(R.id.title_text);
                    altText = itemView.findViewById(R.id.list_text);
                    break;
                case SECTION_HEADER_VIEW_TYPE:
                    titleText = itemView.findViewById(R.id.header_text);
                    break;
            }
        }
    }

    private class SitesItem {
        final int viewType;
        final String description;
        final String title;
        final TitanOrgUnit orgUnit;

        /**
         * Header row, with no org unit and an empty description.
         */
        SitesItem(int viewType, String title) {
            this.viewType = viewType;
            this.description = "";
            this.title = title;
            this.orgUnit = null;
        }

        /**
         * Site row, titled with the org unit's name.
         */
        SitesItem(int viewType, TitanOrgUnit orgUnit, String description) {
            this.orgUnit = orgUnit;
            this.viewType = viewType;
            this.description = description;
            this.title = orgUnit.name;
        }
    }

    public interface BroadcastIndividualRecipientsSitesAdapterListener {
        void siteSelected(TitanOrgUnit orgUnit);
    }
}
