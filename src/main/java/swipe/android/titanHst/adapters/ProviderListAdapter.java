/*
 * Shows medical providers as tappable rows with each provider's name and up to three role names
 * held in one organization unit. updateUserList stores the provider list and rebuilds ProviderItem
 * rows through buildItems and getMembershipsDescription, which keeps only memberships in the org
 * id given to the constructor. The adapter starts with no rows, since the provider list is empty
 * until updateUserList is called. A tap passes the row's provider to ProviderListAdapterListener.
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
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.tmed.TitanMedicalProvider;

public class ProviderListAdapter extends RecyclerView.Adapter<ProviderListAdapter.ProviderViewHolder> {

    private static final int VIEW_TYPE_BUTTON_TWO_TEXT = 3;

    private ProviderListAdapterListener listener;
    private Context context;
    /**
     * Compared with equals against each membership's orgUnit; it is set only in the constructor,
     * so another org needs a new adapter.
     */
    private String currentOrgId;

    /**
     * Starts empty, so buildItems in the constructor produces zero rows.
     */
    private ArrayList<TitanMedicalProvider> users = new ArrayList<>();
    private List<ProviderItem> items;

    public interface ProviderListAdapterListener {
        void providerSelected(TitanMedicalProvider provider);
    }


    public ProviderListAdapter(
            Context context,
            String currentOrgId,
            ProviderListAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.currentOrgId = currentOrgId;
        this.items = buildItems();
    }

    private List<ProviderItem> buildItems(){
        List<ProviderItem> items = new ArrayList<>();
        for(TitanMedicalProvider medicalProvider : users){
            items.add(new ProviderItem(medicalProvider, getMembershipsDescription(medicalProvider)));
        }

        return items;
    }

    // role names of at most three memberships in the current org, one per line
    private String getMembershipsDescription(TitanMedicalProvider medicalProvider){
        String membershipDescription = "";
        int membershipCount = 0;
        // Example: roles Nurse, Doctor, Admin and Tech in the current org give
        // "Nurse\nDoctor\nAdmin"; the fourth match raises the count to 4 and ends the loop.
        // Memberships in other orgs are not counted, no match gives "", and equals is called on
        // orgUnit, so it must be non-null.
        for(TitanMedicalProvider.TitanMedicalProviderMembership membership : medicalProvider.memberships){
            if(membership.orgUnit.equals(currentOrgId)) {
                membershipCount++;
                if(membershipCount > 3) break;
                if(membershipCount > 1) membershipDescription += "\n";
                membershipDescription += membership.roleName;
            }
        }

        return membershipDescription;
    }

    @Override
    public ProviderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        int layoutID = 0;

        // There is one view type, because every ProviderItem sets VIEW_TYPE_BUTTON_TWO_TEXT, so
        // getItemViewType always returns it.
        switch (viewType) {
            case VIEW_TYPE_BUTTON_TWO_TEXT:
                layoutID = R.layout.item_chat_user;
                break;
        }

        itemView = LayoutInflater.from(parent.getContext()).inflate(layoutID, parent, false);

        return new ProviderViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(ProviderViewHolder holder, final int position) {
        ProviderItem item = items.get(position);

        switch (item.viewType){
            case VIEW_TYPE_BUTTON_TWO_TEXT:
                holder.itemView.setOnClickListener(v -> listener.providerSelected(item.user));
                holder.userNameInfo.setText(item.title);
                holder.userOrgInfo.setText(item.description);
                // The item_chat_user layout includes a remove button, hidden on every provider
                // row.
                holder.removeButton.setVisibility(View.GONE);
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
     * Keeps a reference to the given list rather than a copy and rebuilds all rows from it; later
     * changes to that list appear only after another call.
     */
    public void updateUserList(ArrayList<TitanMedicalProvider> users){
        this.users = users;
        this.items = buildItems();
        notifyDataSetChanged();
    }

    private class ProviderItem{

        final int viewType;
        final String title;
        final String description;
        final TitanMedicalProvider user;

        ProviderItem(TitanMedicalProvider user, String description){
            this.user = user;
            this.viewType = VIEW_TYPE_BUTTON_TWO_TEXT;
            // First and last names are joined with one space, e.g. "Sam Lee".
            this.title = user.firstName + " " + user.lastName;
            this.description = description;
        }
    }

    static class ProviderViewHolder extends RecyclerView.ViewHolder {

        TextView userNameInfo;
        TextView userOrgInfo;
        ImageView removeButton;

        /**
         * Ids are looked up only for the single view type; any other type would leave all three
         * fields null.
         */
        ProviderViewHolder(View itemView, int viewType) {
            super(itemView);

            switch (viewType){
                case VIEW_TYPE_BUTTON_TWO_TEXT:
                    userNameInfo = (TextView) itemView.findViewById(R.id.user_name);
                    userOrgInfo = (TextView) itemView.findViewById(R.id.user_org_info);
                    removeButton = (ImageView) itemView.findViewById(R.id.remove_button);
                    break;
            }
        }
    }
}
