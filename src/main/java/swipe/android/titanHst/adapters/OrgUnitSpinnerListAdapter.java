/*
 * Shows org units as a single-choice list with a separator row before each unit and the currently
 * selected unit in bold. A tap reports the unit to the listener, or null for the cancel row. The
 * item list is built once in the constructor from the caller's list, which is stored by reference,
 * not copied. When TalkBack is on, a separator and a cancel row are appended at the end. View
 * types are 13 for a separator, 3 for an org unit and 1 for cancel, and separator rows have no
 * text view.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.utils.TitanUtils;

public class OrgUnitSpinnerListAdapter extends RecyclerView.Adapter<OrgUnitSpinnerListAdapter.OrgUnitSpinnerViewHolder> {

    private Context context;
    private List<TitanOrgUnit> orgUnits;
    private TitanOrgUnit selectedOrgUnit;
    private SpinnerSelectionListener listener;
    private List<OrgUnitSpinnerItem> items;

    public OrgUnitSpinnerListAdapter(Context context, List<TitanOrgUnit> allOrgUnits, TitanOrgUnit selectedOrgUnit, SpinnerSelectionListener listener) {

        this.context = context;

        this.orgUnits = allOrgUnits;

        this.selectedOrgUnit = selectedOrgUnit;

        this.listener = listener;

        items = createItems();
    }

    /**
     * With units A and B and TalkBack on, the rows are [separator, A, separator, B, separator,
     * cancel], so there are 2n + 2 rows. With TalkBack off there are 2n rows, and an empty list
     * gives no rows at all.
     */
    private List<OrgUnitSpinnerItem> createItems() {

        List<OrgUnitSpinnerItem> newItems = new ArrayList<>();
        // 13 = separator, 3 = org unit, 1 = cancel option
        for (TitanOrgUnit orgUnit : orgUnits) {
            newItems.add(new OrgUnitSpinnerItem(null, 13));
            newItems.add(new OrgUnitSpinnerItem(orgUnit, 3));
        }

        if(TitanUtils.isAccessibilityTalkBackEnabled()) {
            newItems.add(new OrgUnitSpinnerItem(null, 13));
            newItems.add(new OrgUnitSpinnerItem(null, 1));
        }

        return newItems;
    }

    @Override
    public int getItemViewType(int position) {

        return items.get(position).viewType;
    }

    @NonNull
    @Override
    public OrgUnitSpinnerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Cancel and org unit rows share one layout. Only separators inflate a different one.
        int layout = 0;
        switch(viewType) {
            case 1:
                layout = R.layout.item_popup_org_unit_selection;
                break;
            case 3:
                layout = R.layout.item_popup_org_unit_selection;
                break;
            case 13:
                layout = R.layout.item_separator;
                break;
        }
        View item = LayoutInflater.from(context)
                .inflate(layout, parent, false);
        return new OrgUnitSpinnerViewHolder(item, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull OrgUnitSpinnerViewHolder holder, int position) {

        OrgUnitSpinnerItem item = items.get(position);

        switch (item.viewType) {
            case 1:

                // A cancel item carries no org unit, so its text comes from resources instead.
                holder.sectionText.setText(context.getResources().getString(R.string.cancel));
                if(TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                    holder.sectionText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                }else {
                    holder.sectionText.setTextColor(ContextCompat.getColor(context, R.color.red));
                }

                // null is the cancel signal, so the listener must accept null and treat it as
                // cancel.
                holder.sectionText.setOnClickListener(view -> listener.selectedSpinnerOrgUnit(null));
                break;

            case 3:

                holder.sectionText.setText(item.orgUnit.name);

                // A null selectedOrgUnit leaves every row normal, since equals(null) is false.
                // Both branches set the style explicitly because holders are recycled between
                // rows.
                if(item.orgUnit.equals(selectedOrgUnit)) {
                    holder.sectionText.setTypeface(null, Typeface.BOLD);
                } else {
                    holder.sectionText.setTypeface(null, Typeface.NORMAL);
                }
                holder.sectionText.setOnClickListener(view -> listener.selectedSpinnerOrgUnit(item.orgUnit));
                break;

            // A separator has nothing to bind.
            case 13:
                break;
        }

        // When the list is non-empty, position 0 is always a separator, so position 1 is the first
        // org unit and gets focus. The accessibility focus event is posted to fire 500 ms later.
        if (position == 1) {
            holder.itemView.requestFocus();
            Runnable task = () -> holder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            holder.itemView.postDelayed(task, 500);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private class OrgUnitSpinnerItem {
        final int viewType;
        final TitanOrgUnit orgUnit;

        OrgUnitSpinnerItem(TitanOrgUnit orgUnit, int type) {
            this.viewType = type;
            this.orgUnit = orgUnit;
        }
    }

    public class OrgUnitSpinnerViewHolder extends RecyclerView.ViewHolder {
        TextView sectionText;

        /**
         * sectionText stays null for separator holders. onBindViewHolder never touches it for type
         * 13, so nothing reads the null.
         */
        OrgUnitSpinnerViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);

            switch (viewType) {
                case 1:
                    sectionText = itemView.findViewById(R.id.orgUnitName);
                    break;

               case 13:
                    break;

                case 3:
                    sectionText = itemView.findViewById(R.id.orgUnitName);
                    break;
            }
        }
    }

    public interface SpinnerSelectionListener {
        void selectedSpinnerOrgUnit(TitanOrgUnit orgUnit);
    }
}
