/*
 * Lists org units as a multi-select filter in a popup, sorted by name, with a check mark and bold
 * text on the chosen ones. Tapping a row toggles that unit in the selected set passed to the
 * constructor, which changes the caller's set directly, and then redraws just that row.
 * getSelectedOrgUnits hands back that same set. When TalkBack is on, a cancel row comes first and
 * reports through FilterSelectionListener.selectedCancel. Each row carries a view type, 1 for
 * cancel and 3 for an org unit, which decides the child views the holder looks up and the binding
 * done in onBindViewHolder.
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.TranslationHelper;

public class AlertButtonFilterPopupAdapter extends RecyclerView.Adapter<AlertButtonFilterPopupAdapter.AlertButtonsPromptViewHolder> {

    private Context context;
    private List<AlertButtonFilterPromptItem> items;
    private FilterSelectionListener listener;

    private TranslationHelper.TranslationAction selectedOption = TranslationHelper.TranslationAction.TRANSLATE_SINGLE;

    private List<TitanOrgUnit> allOrgUnits;
    /**
     * Shared with the caller, not copied, so every toggle changes the set the caller passed in.
     */
    private Set<TitanOrgUnit> selectedOrgUnits;

    public AlertButtonFilterPopupAdapter(Context context, Set<TitanOrgUnit> orgUnits, Set<TitanOrgUnit> selectedOrgUnits, FilterSelectionListener listener) {
        this.context = context;
        this.allOrgUnits = new ArrayList<>(orgUnits);
        // String.compareTo orders by character code, so uppercase names sort before lowercase
        // ones: "Zone B" is listed before "alpha".
        Collections.sort(this.allOrgUnits, (lhs, rhs) -> lhs.name.compareTo(rhs.name));
        this.selectedOrgUnits = selectedOrgUnits;
        this.listener = listener;
        this.items = createItems();
    }

    private List<AlertButtonFilterPromptItem> createItems() {
        List<AlertButtonFilterPromptItem> items = new ArrayList<>();
        // The cancel row is added only while TalkBack is on, and it takes index 0, which shifts
        // every org unit row down by one.
        if (TitanUtils.isAccessibilityTalkBackEnabled()) {
            items.add(new AlertButtonFilterPromptItem(getResourceString(R.string.cancel), 1));
        }
        for (TitanOrgUnit orgUnit : allOrgUnits) {
            items.add(new AlertButtonFilterPromptItem(orgUnit));
        }

        return items;
    }

    private String getResourceString(int id) {
        return context.getResources().getString(id);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public AlertButtonsPromptViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;

        // Both types inflate the same layout; the holder then reads the button from it for type 1,
        // and the name and check mark for type 3.
        switch (viewType) {
            case 1: // cancel button
                layout = R.layout.status_filter_selection;
                break;
            case 3: // org unit options
                layout = R.layout.status_filter_selection;
                break;

        }

        View view = LayoutInflater.from(context).inflate(layout, parent, false);

        return new AlertButtonsPromptViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(AlertButtonsPromptViewHolder holder, int position) {
        AlertButtonFilterPromptItem item = items.get(position);

        switch (item.viewType) {
            case 1: // cancel button
                holder.cancelButton.setText(item.displayText);
                if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                    holder.cancelButton.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                } else {
                    holder.cancelButton.setTextColor(ContextCompat.getColor(context, R.color.red));
                }
                holder.cancelButton.setOnClickListener(view -> CancelOptionSelected());
                break;

            case 3: // org unit options
                // The click toggles the unit and redraws only this holder, so no notify call is
                // needed. The item is captured at each bind, so a recycled holder gets a fresh
                // listener for its new item.
                holder.itemView.setOnClickListener(view -> {
                    filterOptionSelected(item.orgUnit);
                    configureFilterOptionViewSelected(holder, item);
                });
                // Runs on every bind because holders are recycled and may still show the selected
                // state of the row they held before.
                configureFilterOptionViewSelected(holder, item);
                break;
        }

        // Row 0 is the cancel row when TalkBack is on and the first org unit otherwise. The
        // accessibility focus event is sent 500 ms later through the view's message queue, not
        // during binding.
        if (position == 0) {
            holder.itemView.requestFocus();
            Runnable r = () -> holder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            holder.itemView.postDelayed(r, 500);
        }
    }

    private void configureFilterOptionViewSelected(AlertButtonsPromptViewHolder holder, AlertButtonFilterPromptItem item) {
        if (selectedOrgUnits.contains(item.orgUnit)) {
            holder.orgUnitName.setTypeface(holder.orgUnitName.getTypeface(), Typeface.BOLD);
            holder.orgUnitName.setText(item.displayText);
            holder.checkMark.setVisibility(View.VISIBLE);
        } else {
            // Building a NORMAL typeface from the current one drops bold left over from an earlier
            // bind; passing the current bold typeface with NORMAL would leave it bold.
            holder.orgUnitName.setTypeface(Typeface.create(holder.orgUnitName.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            holder.orgUnitName.setText(item.displayText);
            holder.checkMark.setVisibility(View.GONE);
        }
    }

    public Set<TitanOrgUnit> getSelectedOrgUnits() {
        return selectedOrgUnits;
    }

    private void filterOptionSelected(TitanOrgUnit orgUnit) {
        // Toggles membership: a selected unit is removed and an unselected one is added, so two
        // taps on the same row return it to where it started.
        if (selectedOrgUnits.contains(orgUnit)) {
            selectedOrgUnits.remove(orgUnit);
        } else {
            selectedOrgUnits.add(orgUnit);
        }
    }

    private void CancelOptionSelected() {
        listener.selectedCancel();
    }

    private void SetThisMessageOptionSelectedFlag(TranslationHelper.TranslationAction option) {
        this.selectedOption = option;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private class AlertButtonFilterPromptItem {
        final int viewType;
        final String displayText;

        final TitanOrgUnit orgUnit;

        // org unit options
        AlertButtonFilterPromptItem(TitanOrgUnit orgUnit) {
            this.orgUnit = orgUnit;

            // Org unit rows always use view type 3, and a null unit is shown with empty text.
            this.viewType = 3;
            if (orgUnit != null) {
                this.displayText = orgUnit.name;
            } else {
                this.displayText = "";
            }
        }

        // regular options
        AlertButtonFilterPromptItem(String displayText, int viewType) {
            this.orgUnit = null;

            this.viewType = viewType;
            this.displayText = displayText;
        }

    }

    public class AlertButtonsPromptViewHolder extends RecyclerView.ViewHolder {
        Button cancelButton;
        TextView orgUnitName;
        ImageView checkMark;

        AlertButtonsPromptViewHolder(View view, int viewType) {
            super(view);

            switch (viewType) {
                case 1:
                    cancelButton = view.findViewById(R.id.languageButton);
                    break;
                case 3:
                    orgUnitName = view.findViewById(R.id.role_name);
                    checkMark = view.findViewById(R.id.checkmark);
                    break;
            }
        }
    }

    public interface FilterSelectionListener {
        void selectedCancel();
    }
}
