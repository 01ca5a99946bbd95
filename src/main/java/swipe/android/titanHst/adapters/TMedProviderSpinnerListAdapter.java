/*
 * Lists org units in a popup as selectable rows, followed by one cancel row at the end. Each tap
 * is reported through TMedProviderSelectionListener: the chosen org unit for a selection row, or
 * null for the cancel row, so the listener must treat null as cancel. The rows are built once in
 * the constructor from the list passed in. Both row types share one layout and one holder field.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.utils.TitanUtils;

public class TMedProviderSpinnerListAdapter extends RecyclerView.Adapter<TMedProviderSpinnerListAdapter.OrgUnitSpinnerViewHolder>{

    /**
     * sectionText is looked up for both the cancel and the selection types.
     */
    public class OrgUnitSpinnerViewHolder extends RecyclerView.ViewHolder{
        TextView sectionText;
        OrgUnitSpinnerViewHolder(View view, int viewType){
            super(view);
            switch (viewType) {
                case 1 : // cancel
                case 3 : // org unit selection
                    sectionText = view.findViewById(R.id.orgUnitName);
                    break;
            }
        }
    }
    private final Context context;
    private final List<TitanOrgUnit> orgUnits;
    private final List<OrgUnitSpinnerItem> items;

    public interface TMedProviderSelectionListener {
        void selectedSpinnerOrgUnit(TitanOrgUnit orgUnit);
    }

    private final TMedProviderSelectionListener listener;

    public TMedProviderSpinnerListAdapter(Context context, List<TitanOrgUnit> orgUnits, TMedProviderSelectionListener listener)
    {
        this.context = context;
        // Kept by reference, but rows are built only once in the constructor, so later changes to
        // this list are not shown.
        this.orgUnits = orgUnits;

        this.listener = listener;
        this.items = createItems();
    }

    private List<OrgUnitSpinnerItem> createItems() {
        List<OrgUnitSpinnerItem> items = new ArrayList<>();

        for (TitanOrgUnit orgUnit : orgUnits) {
            items.add( new OrgUnitSpinnerItem(orgUnit, 3 ));
        }

        // The cancel row always comes after all org units. With an empty list it is the only row,
        // at position 0.
        items.add( new OrgUnitSpinnerItem(null, 1 ));

        return items;
    }

    private class OrgUnitSpinnerItem {
        final TitanOrgUnit orgUnit;
        final int viewType;

        OrgUnitSpinnerItem(TitanOrgUnit orgUnit, int viewType) {
            this.viewType = viewType;
            this.orgUnit = orgUnit;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public TMedProviderSpinnerListAdapter.OrgUnitSpinnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;
        switch (viewType) {
            case 1 : // cancel
            case 3 : // org unit selection
                layout = R.layout.item_popup_org_unit_selection;
                break;
            case 13 : // separator
                layout = R.layout.item_separator;
                break;
        }
        View view = LayoutInflater.from(context).inflate(layout, parent, false);

        return new OrgUnitSpinnerViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(TMedProviderSpinnerListAdapter.OrgUnitSpinnerViewHolder holder, int position) {
        OrgUnitSpinnerItem item = items.get(position);

        switch (item.viewType) {
            case 1 : // cancel
                // The cancel text uses the primary color when the negative-colors setting is on,
                // otherwise red.
                holder.sectionText.setText(context.getResources().getString(R.string.cancel));
                if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                    holder.sectionText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                } else {
                    holder.sectionText.setTextColor(ContextCompat.getColor(context, R.color.red));
                }
                // Passing null is how the cancel choice reaches the listener.
                holder.sectionText.setOnClickListener(view -> listener.selectedSpinnerOrgUnit(null));
                break;
            case 3 : // org unit selection
                holder.sectionText.setText( item.orgUnit.name );
                holder.sectionText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                // The click listener sits on the text view rather than on itemView.
                holder.sectionText.setOnClickListener(view -> listener.selectedSpinnerOrgUnit(item.orgUnit) );
                break;
        }

        // Focus goes to position 1. That is the second org unit when there are at least two, or
        // the cancel row when there is exactly one. With no org units, position 1 does not exist
        // and no row is focused. The focused accessibility event follows 500 ms later.
        if (position == 1) {
            holder.itemView.requestFocus();
            Runnable makeAnnouncement = () -> holder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            holder.itemView.postDelayed(makeAnnouncement, 500);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
