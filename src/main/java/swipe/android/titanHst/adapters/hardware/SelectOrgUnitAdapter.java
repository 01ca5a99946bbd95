/*
 * Lists organizational units for selection under a "select site" header, narrowed by a name prefix
 * the user types. All units are fixed at construction. Each setNameFilter call rebuilds the rows
 * from them and redraws the list. Position 0 is a header row (type 5), followed by one row (type
 * 3) per matching unit. The type picks the layout and the holder fields that get bound. Tapping a
 * unit row sends that unit to the listener.
 */
package swipe.android.titanHst.adapters.hardware;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.user.TitanUser;

public class SelectOrgUnitAdapter extends RecyclerView.Adapter<SelectOrgUnitAdapter.SelectOrgUnitViewHolder> {

    private static final String TAG = "SelectOrgUnitAdapter";

    private Context context;
    private SelectOrgUnitAdapterListener listener;
    private TitanUser user;
    /**
     * The complete unit list, which filtering never modifies. It must be non-null because
     * buildItems copies it.
     */
    private List<TitanOrgUnit> allOrgUnits;
    private List<SelectOrgUnitItem> items;
    private String nameFilter;

    public SelectOrgUnitAdapter(Context context, TitanUser user,
                                List<TitanOrgUnit> allOrgUnits, SelectOrgUnitAdapterListener listener) {
        this.user = user;
        this.context = context;
        this.listener = listener;

        // An empty filter shows every unit. setNameFilter(null) has the same effect, since
        // isNotEmpty rejects null.
        nameFilter = "";
        this.allOrgUnits = allOrgUnits;
        this.items = buildItems();
    }

    /**
     * Builds the list of items for the recycler view, a
     * header item followed by the (filtered) org units.
     */
    private List<SelectOrgUnitItem> buildItems() {
        List<SelectOrgUnitItem> items = new ArrayList<>();
        // A working copy that filtering may clear and refill while allOrgUnits stays intact.
        List<TitanOrgUnit> orgUnitsCopy = new ArrayList<>(allOrgUnits);

        // The header is always added first, so the list has at least one row.
        items.add(new SelectOrgUnitItem(getStringResource(R.string.select_site), 5));

        // Filter fetched org units
        if (StringUtils.isNotEmpty(nameFilter)) {
            orgUnitsCopy.clear();

            for (TitanOrgUnit unit : allOrgUnits) {
                // Case-insensitive prefix match on the unit name. Example: filter "No" over North,
                // Norway and East keeps North and Norway.
                if (unit.name.toLowerCase().startsWith(nameFilter.toLowerCase()))
                    orgUnitsCopy.add(unit);
            }
        }

        // Add org units for display
        for (int i = 0; i < orgUnitsCopy.size(); i++) {
            // The last matching unit is flagged so that its dividers can be hidden. With North and
            // Norway kept, only Norway is flagged.
            items.add(new SelectOrgUnitItem(orgUnitsCopy.get(i), i == orgUnitsCopy.size() - 1));
        }

        return items;
    }

    private String getStringResource(int resourceId) {
        // Requires the context given at construction. It is used for the header text on every
        // rebuild.
        return context.getResources().getString(resourceId);
    }

    /**
     * Filters the list that appears below the default
     * items by the organizational unit name.
     */
    public void setNameFilter(String filter) {
        // The filter must be stored before rebuilding, since buildItems reads it.
        nameFilter = filter;
        items = buildItems();
        notifyDataSetChanged();
    }

    @Override
    public SelectOrgUnitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = 0;

        // buildItems only creates types 3 and 5, and each has a layout here.
        switch (viewType) {
            case 3:
                layoutId = R.layout.item_choice;
                break;
            case 5:
                layoutId = R.layout.section_header;
                break;
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new SelectOrgUnitViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(SelectOrgUnitViewHolder viewHolder, int position) {
        final SelectOrgUnitItem item = items.get(position);

        switch (item.itemType) {
            case 3:
                viewHolder.titleText.setText(item.title);

                // The click target is the row view itself, and it reports the unit bound at this
                // position.
                viewHolder.orgSelectionView.setOnClickListener(v -> {
                    listener.orgUnitSelected(item.orgUnit);
                });

                // For styling, notify if item is the last item or in the middle
                viewHolder.lastLineView.setVisibility(item.isLastOrgUnit ? View.INVISIBLE : View.VISIBLE);
                // Dividers are hidden only on the last unit. Setting them on every bind resets
                // recycled holders.
                viewHolder.extraLineView.setVisibility(item.isLastOrgUnit ? View.INVISIBLE : View.VISIBLE);
                break;

            case 5:
                // The header title is upper-cased at bind time.
                viewHolder.titleText.setText(item.title.toUpperCase());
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
     * Helper class to represent different types of list items to show to the user.
     */
    private class SelectOrgUnitItem {
        final String title;
        final int itemType;
        final TitanOrgUnit orgUnit;
        /**
         * True only for the final unit left after filtering.
         */
        final boolean isLastOrgUnit;

        /**
         * A default item with headers and titles.
         */
        SelectOrgUnitItem(String title, int itemType) {
            this.title = title;
            this.itemType = itemType;
            this.orgUnit = null;
            this.isLastOrgUnit = false;
        }

        /**
         * An item with a fetched org unit.
         */
        SelectOrgUnitItem(TitanOrgUnit orgUnit, boolean isLastOrgUnit) {
            // The unit's name is used as the title and must be non-null, because filtering
            // lowercases it.
            this.title = orgUnit.name;
            this.itemType = 3;
            this.orgUnit = orgUnit;
            this.isLastOrgUnit = isLastOrgUnit;
        }
    }

    public interface SelectOrgUnitAdapterListener {
        void orgUnitSelected(TitanOrgUnit orgUnit);
    }

    /**
     * Helper class to support two different list item layout types.
     */
    static class SelectOrgUnitViewHolder extends RecyclerView.ViewHolder {
        int viewType;
        TextView titleText;
        View lastLineView, extraLineView;
        View orgSelectionView;

        SelectOrgUnitViewHolder(View v, int viewType) {
            super(v);
            this.viewType = viewType;

            // Each holder looks up only the views that exist in its type's layout. The unit-row
            // fields stay null for a header holder.
            switch (viewType) {
                case 3:
                    this.lastLineView = v.findViewById(R.id.end_line);
                    this.extraLineView = v.findViewById(R.id.extra_line);
                    this.titleText = v.findViewById(R.id.title_text);
                    this.orgSelectionView = v;
                    break;
                case 5:
                    this.titleText = v.findViewById(R.id.header_text);
                    break;
            }
        }
    }
}
