/*
 * Feeds a RecyclerView with one header row followed by one row per org unit, and reports a tapped
 * org unit row to a listener. buildItems rebuilds the whole item list on construction and on every
 * updateOrgUnits call. getItemViewType, onCreateViewHolder, onBindViewHolder and the view holder
 * all switch on the same numeric view type (5 for the header, 3 for an org unit), so the inflated
 * layout, the TextView id looked up and the binding stay in step.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.user.TitanUser;

public class OrgUnitAutoDetectionAdapter extends RecyclerView.Adapter<OrgUnitAutoDetectionAdapter.OrgUnitViewHolder> {


    private TitanUser user;
    private Context context;
    private OrgUnitListAdapterListener listener;
    private List<OrgUnitItem> items;

    public OrgUnitAutoDetectionAdapter(TitanUser user, Context context, List<TitanOrgUnit> orgUnits, OrgUnitListAdapterListener listener) {
        this.user = user;
        this.context = context;
        this.listener = listener;
        // context must already be assigned here, because buildItems reads the header string
        // through it.
        items = buildItems(orgUnits);
    }

    /**
     * The header always sits at index 0, so the result has orgUnits.size() + 1 entries. An empty
     * list yields only the header, and a null list throws in the loop.
     */
    private List<OrgUnitItem> buildItems(List<TitanOrgUnit> orgUnits) {
        List<OrgUnitItem> newItems = new ArrayList<>();
        newItems.add(new OrgUnitItem(context.getString(R.string.i_am_in)));
        for(TitanOrgUnit orgUnit : orgUnits) {
            newItems.add(new OrgUnitItem(orgUnit));
        }
        return newItems;
    }

    public void updateOrgUnits(List<TitanOrgUnit> orgUnits) {
        items = buildItems(orgUnits);
        // The whole list is replaced with no per-item diff, so a full data-set refresh is the only
        // change notice that fits.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @NonNull
    public OrgUnitViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // OrgUnitItem only ever produces view types 3 and 5, which are the two cases mapped here.
        int layout = 0;
        // 3 = org unit row, 5 = section header
        switch(viewType) {
            case 3:
                layout = R.layout.item_text;
                break;
            case 5:
                layout = R.layout.section_header;
                break;
        }
        View item = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        return new OrgUnitViewHolder(item, viewType);
    }

    @Override
    public void onBindViewHolder(final OrgUnitViewHolder holder, int position) {
        OrgUnitItem item = items.get(position);
        switch (item.viewType) {
            case 3:
                TitanOrgUnit orgUnit = item.orgUnit;
                // The click listener is set again on every bind because a recycled holder would
                // otherwise keep the previous row's org unit.
                holder.itemView.setOnClickListener(v -> listener.selectedOrgUnit(item.orgUnit));

                holder.title.setText(orgUnit.name);
                break;
            case 5:
                // toUpperCase() without an argument uses the device's default locale.
                holder.title.setText(item.title.toUpperCase());
                break;
        }
    }

    /**
     * Each item is either a header, with a null orgUnit and viewType 5, or an org unit row, with
     * viewType 3. A header's title comes from the constructor argument. An org unit row's title is
     * copied from the unit's name.
     */
    private class OrgUnitItem {
        final int viewType;
        final TitanOrgUnit orgUnit;
        final String title;

        OrgUnitItem(TitanOrgUnit orgUnit) {
            this.orgUnit = orgUnit;
            this.title = orgUnit.name;
            this.viewType = 3;
        }

        OrgUnitItem(String title) {
            this.orgUnit = null;
            this.title = title;
            this.viewType = 5;
        }
    }


    /**
     * title points at a different view id for each type, so a holder only fits rows of the type it
     * was created for. RecyclerView reuses holders per view type, which keeps that pairing.
     */
    static class OrgUnitViewHolder extends RecyclerView.ViewHolder {
        TextView title;


        OrgUnitViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);

            switch (viewType) {
                case 3:
                    title = itemView.findViewById(R.id.title_text);
                    break;
                case 5:
                    title = itemView.findViewById(R.id.header_text);
                    break;
            }
        }
    }

    public interface OrgUnitListAdapterListener {
        void selectedOrgUnit(@NonNull final TitanOrgUnit orgUnit);
    }
}
