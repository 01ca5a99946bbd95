/*
 * Builds a multi-select list of org units, sorted by name, in which tapping a row toggles that
 * unit in a selection set and restyles just that row. When TalkBack is on, a cancel row is placed
 * first, and tapping it calls the listener. The Set passed to the constructor is changed in place,
 * and getSelectedOrgUnits returns that same instance, so the caller sees every toggle without a
 * separate result. The item list is built once in the constructor, so the TalkBack check and the
 * org unit list are fixed from then on.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.utils.TitanUtils;

public class OrgUnitFilterPopupAdapter extends RecyclerView.Adapter<OrgUnitFilterPopupAdapter.OrgUnitPromptViewHolder> {

    private Context context;
    private List<TitanOrgUnit> allOrgUnits;
    private Set<TitanOrgUnit> selectedOrgUnits;
    private FilterSelectionListener listener;
    private List<OrgUnitFilterPromptItem> items;

    public OrgUnitFilterPopupAdapter(Context context, Set<TitanOrgUnit> allOrgUnits, Set<TitanOrgUnit> selectedOrgUnits, FilterSelectionListener listener) {

        this.context = context;

        // Copying into a list gives the rows a fixed order and lets the sort below leave the
        // caller's set untouched.
        this.allOrgUnits = new ArrayList<>(allOrgUnits);

        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha". A unit with a null
        // name throws here.
        Collections.sort(this.allOrgUnits, (o1, o2) -> o1.name.compareTo(o2.name));

        this.selectedOrgUnits = selectedOrgUnits;

        this.listener = listener;

        // createItems reads allOrgUnits and context, so it must run after those fields are
        // assigned.
        items = createItems();
    }

    private List<OrgUnitFilterPromptItem> createItems() {

        List<OrgUnitFilterPromptItem> newItems = new ArrayList<>();

        // When this is true, the cancel row takes index 0 and every org unit shifts down by one
        // position.
        if(TitanUtils.isAccessibilityTalkBackEnabled()) {
            newItems.add(new OrgUnitFilterPromptItem(getResourceString(R.string.cancel), 1));
        }
        for (TitanOrgUnit orgUnit : allOrgUnits) {
            newItems.add(new OrgUnitFilterPromptItem(orgUnit));
        }

        return newItems;
    }

    private String getResourceString(int resId) {
        return context.getResources().getString(resId);
    }

    @Override
    public int getItemViewType(int position) {

        return items.get(position).viewType;
    }

    @NonNull
    @Override
    public OrgUnitPromptViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both types inflate the same layout. The view holder then picks the cancel button or the
        // name and check mark views out of it, depending on the type.
        int layout = 0;
        // 1 = cancel option, 3 = org unit option
        switch(viewType) {
            case 1:
                layout = R.layout.status_filter_selection;
                break;
            case 3:
                layout = R.layout.status_filter_selection;
                break;
        }
        View item = LayoutInflater.from(context)
                .inflate(layout, parent, false);
        return new OrgUnitPromptViewHolder(item, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull OrgUnitPromptViewHolder holder, int position) {

        OrgUnitFilterPromptItem item = items.get(position);

        switch (item.viewType) {
            case 1:

                holder.cancelButton.setText(item.displayText);
                // With negative colours enabled, the cancel text uses colorPrimary instead of red.
                if(TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                    holder.cancelButton.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                }else {
                    holder.cancelButton.setTextColor(ContextCompat.getColor(context, R.color.red));
                }

                holder.cancelButton.setOnClickListener(view -> CancelOptionSelected());
                break;

            case 3:
                // The tap toggles the selection and then restyles only this holder. No notify call
                // is made, so other rows are not rebound.
                holder.itemView.setOnClickListener(view -> {
                    filterOptionSelected(item.orgUnit);
                    configureFilterOptionViewSelected(holder, item);
                });
                // The style is applied on every bind because a recycled holder may still show the
                // previous row's bold text and check mark.
                configureFilterOptionViewSelected(holder, item);
                break;
        }

        // Position 0 is the cancel row when TalkBack is on, and otherwise the first org unit. The
        // focus event is posted on the view to fire 500 ms later.
        if (position == 0) {
            holder.itemView.requestFocus();
            Runnable task = () -> holder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            holder.itemView.postDelayed(task, 500);
        }
    }

    private void configureFilterOptionViewSelected(OrgUnitPromptViewHolder holder, OrgUnitFilterPromptItem item) {
        if(selectedOrgUnits.contains(item.orgUnit)) {
            holder.orgUnitName.setTypeface(holder.orgUnitName.getTypeface(), Typeface.BOLD);
            holder.orgUnitName.setText(item.displayText);
            holder.checkMark.setVisibility(View.VISIBLE);
        } else {
            // setTypeface(tf, NORMAL) applies tf unchanged, so a bold typeface left from an
            // earlier selected state is first turned normal with Typeface.create.
            holder.orgUnitName.setTypeface(Typeface.create(holder.orgUnitName.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            holder.orgUnitName.setText(item.displayText);
            holder.checkMark.setVisibility(View.GONE);
        }
    }

    /**
     * This returns the constructor's set instance with all toggles applied, not a copy.
     */
    public Set<TitanOrgUnit> getSelectedOrgUnits() {
        return selectedOrgUnits;
    }

    /**
     * Membership uses TitanOrgUnit's equals and hashCode, so the set can only find units that
     * match under them.
     */
    private void filterOptionSelected(TitanOrgUnit orgUnit) {
        // Toggle the org unit in the set of selected org units.

        if(selectedOrgUnits.contains(orgUnit)) {
            selectedOrgUnits.remove(orgUnit);
        } else {
            selectedOrgUnits.add(orgUnit);
        }
    }

    private void CancelOptionSelected() {
        listener.selectedCancel();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private class OrgUnitFilterPromptItem {
        final int viewType;
        final TitanOrgUnit orgUnit;
        final String displayText;

        /**
         * A null org unit gets empty display text. The rows built from allOrgUnits always pass a
         * list element here.
         */
        OrgUnitFilterPromptItem(TitanOrgUnit orgUnit) {
            this.orgUnit = orgUnit;
            this.viewType = 3;
            if(orgUnit != null){
                this.displayText = orgUnit.name;
            } else {
                this.displayText = "";
            }
        }

        /**
         * The caller supplies the view type, and createItems only passes 1 (cancel) here.
         */
        OrgUnitFilterPromptItem(String title, int type) {
            this.orgUnit = null;
            this.viewType = type;
            this.displayText = title;
        }
    }

    public class OrgUnitPromptViewHolder extends RecyclerView.ViewHolder {
        TextView orgUnitName;
        ImageView checkMark;
        Button cancelButton;

        /**
         * Type 1 sets only cancelButton. Type 3 sets only orgUnitName and checkMark. Fields for the
         * other type stay null.
         */
        OrgUnitPromptViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);

            switch (viewType) {
                case 1:
                    cancelButton = itemView.findViewById(R.id.languageButton);
                    break;
                case 3:
                    orgUnitName = itemView.findViewById(R.id.role_name);
                    checkMark = itemView.findViewById(R.id.checkmark);
                    break;
            }
        }
    }

    public interface FilterSelectionListener {
        void selectedCancel();
    }
}
