/*
 * Builds a RecyclerView list from which the user picks one org unit to send a tip to, using
 * single-choice checkbox rows. The constructor copies the given set into a list, and buildItems
 * turns it into rows. An empty set gives one information row. Otherwise the rows are two spacers
 * around two information rows, then one selection row per org unit sorted by name. The chosen org
 * unit is kept in selectedOrgunit, which both binding and the click handler read and write, and
 * the listener is told whenever it is set; callers read the result through getSelectedOrgunit.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.user.TitanUser;

public class SendTipAdapter extends RecyclerView.Adapter<SendTipAdapter.SendTipViewHolder> {

    /**
     * Currently chosen org unit. It stays null until a row is clicked, or until the only row of a
     * one-element list is bound.
     */
    private TitanOrgUnit selectedOrgunit;

    /**
     * One row of the list. viewType picks both the layout in onCreateViewHolder and the branch in
     * onBindViewHolder. Title rows carry a null orgUnit.
     */
    private class SendTipItem {
        final String title;
        final TitanOrgUnit orgUnit;
        final int viewType;

        SendTipItem(String title, int viewType) {
            this.title = title;
            this.orgUnit = null;
            this.viewType = viewType;
        }
        SendTipItem(TitanOrgUnit orgUnit) {
            this.orgUnit = orgUnit;
            this.title = orgUnit.name;
            // org unit selection row
            this.viewType = 3;
        }
    }

    /**
     * Only the views used by the given view type are looked up. For spacer rows (type 1) both
     * fields stay null, so binding must not touch them for that type.
     */
    static class SendTipViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkbox;
        TextView titleView;

        SendTipViewHolder(View view, int viewType) {
            super(view);
            switch (viewType) {
                case 3 : // org unit selection
                    checkbox = view.findViewById(R.id.checkbox);
                    titleView = view.findViewById(R.id.title_text);
                    break;
                case 14 : // information
                    titleView = view.findViewById(R.id.title_text);
                    break;
            }
        }
    }

    private List<TitanOrgUnit> tippableOrgUnits;
    private List<SendTipItem> items;
    private Context context;
    private SendTipListener listener;

    public SendTipAdapter(Context context, TitanUser user, Set<TitanOrgUnit> tippableOrgUnits, SendTipListener listener)
    {
        super();
        this.context = context;
        this.listener = listener;

        // Copying into a list lets buildItems sort it without touching the caller's set.
        this.tippableOrgUnits = new ArrayList<TitanOrgUnit>(tippableOrgUnits);
        this.items = buildItems(user);
    }

    private List<SendTipItem> buildItems(TitanUser user) {
        List<SendTipItem> items = new ArrayList<>();

        // An empty input yields a single information row with the no-sites message, so
        // getItemCount returns 1 and no selection row exists.
        if (tippableOrgUnits.size() == 0 ) {
            items.add(new SendTipItem(getStringResource(R.string.no_sites_for_to_send_tips_message), 14));
            return items;
        }

        // Sorts in place by name with String.compareTo, which is case sensitive, so "Zeta" comes
        // before "alpha". Because tippableOrgUnits itself is sorted, its order matches the row
        // order.
        Collections.sort(tippableOrgUnits, (orgUnit, t1) -> orgUnit.name.compareTo(t1.name));

        // For n org units the list holds 4 + n rows. For example, 3 org units give 7 rows, with
        // the org units at positions 4 to 6.
        items.add(new SendTipItem("", 1));
        items.add(new SendTipItem(getStringResource(R.string.the_follow_sites_allow_tips_message), 14));
        items.add(new SendTipItem(getStringResource(R.string.select_site_to_send_tip_message), 14));
        items.add(new SendTipItem("", 1));
        for (TitanOrgUnit orgUnit : tippableOrgUnits) {
            items.add(new SendTipItem(orgUnit));
        }

        return items;
    }

    private String getStringResource(int resourceID) {
        return context.getResources().getString(resourceID);
    }

    public interface SendTipListener {
        void orgUnitSelectionChanged();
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
    public SendTipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layout = 0;
        switch (viewType) {
            case 3 : // org unit selection
                layout = R.layout.item_selection;
                break;
            case 1 : // spacer
                layout = R.layout.item_spacer;
                break;
            case 14 : // information
                layout = R.layout.item_information;
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new SendTipViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(SendTipViewHolder holder, int position) {

        SendTipItem item = items.get(position);
        // Every row is made focusable first; the spacer branch turns this off again.
        holder.itemView.setFocusable(true);

        switch (item.viewType) {
            case 14 : // information
                holder.titleView.setText(item.title);
                break;
            case 3 : // org unit selection
                holder.titleView.setText(item.title);

                // Compares against the current selection with equals, so a rebind reflects the
                // latest click. With no selection (null), every box starts unchecked.
                holder.checkbox.setChecked(item.orgUnit.equals(selectedOrgunit));

                // The row and its checkbox share one handler, so tapping either one selects this
                // org unit.
                View.OnClickListener listener = view -> orgUnitSelected(holder, item.orgUnit);
                holder.checkbox.setOnClickListener(listener);
                holder.itemView.setOnClickListener(listener);

                // With exactly one tippable org unit, binding its row selects it and notifies the
                // listener. This runs on every bind of that row, so the listener can be called
                // more than once for the same org unit.
                if (tippableOrgUnits.size() == 1) {
                    selectedOrgunit = item.orgUnit;
                    holder.checkbox.setChecked(true);
                    if (this.listener != null) {
                        this.listener.orgUnitSelectionChanged();
                    }
               }

                break;
            case 1 : // spacer
                holder.itemView.setFocusable(false);
                break;
        }
    }

    /**
     * Single-choice handling: stores the new selection and asks RecyclerView to rebind rows
     * holding the previous org unit, which unchecks them through onBindViewHolder. It then checks
     * the tapped holder directly. Rows are matched by reference with ==. When the previous
     * selection is null, the title and spacer rows match, because their orgUnit is null, so they
     * are rebound too.
     */
    private void orgUnitSelected(SendTipViewHolder holder, TitanOrgUnit orgUnit) {
        TitanOrgUnit prevSelectedOrgUnit = selectedOrgunit;

        selectedOrgunit = orgUnit;

        // remove the selection from the previous selection, if any
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).orgUnit == prevSelectedOrgUnit) {
                notifyItemChanged(i);
            }
        }

        // set the selection for the newly selected item
        holder.checkbox.setChecked(true);

        if (this.listener != null) {
            this.listener.orgUnitSelectionChanged();
        }
    }

    /**
     * Returns null when nothing has been selected yet.
     */
    public TitanOrgUnit getSelectedOrgunit() {
        return selectedOrgunit;
    }
}
