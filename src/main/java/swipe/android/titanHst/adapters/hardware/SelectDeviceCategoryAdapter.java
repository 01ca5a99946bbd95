/*
 * Lists device categories for selection under a section header, with optional filtering by name
 * prefix. The adapter keeps the full category list and a filter string. Any change to either,
 * through updateCategories or setNameFilter, rebuilds the flat list of rows and redraws it. Row
 * type 5 is the header and type 3 is a category row. Each type gets its own layout and its own
 * holder fields. Tapping a category row passes that category to the listener.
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
import swipe.android.titanHst.model.hardware.TitanDeviceCategory;
import swipe.android.titanHst.model.user.TitanUser;

public class SelectDeviceCategoryAdapter extends RecyclerView.Adapter<SelectDeviceCategoryAdapter.SelectCategoryViewHolder> {

    private static final String TAG = "SelectDeviceCategoryAdapter";

    private Context context;
    private SelectCategoryAdapterListener listener;
    private TitanUser user;
    /**
     * The full, unfiltered list. It must be non-null, because buildItems copies it through the
     * ArrayList copy constructor.
     */
    private List<TitanDeviceCategory> categories;
    private List<SelectCategoryItem> items;
    /**
     * Null until setNameFilter is called. StringUtils.isNotEmpty treats null and "" the same, so
     * both mean no filtering.
     */
    private String nameFilter;

    public SelectDeviceCategoryAdapter(Context context, TitanUser user,
                                       List<TitanDeviceCategory> categories, SelectCategoryAdapterListener listener) {
        this.user = user;
        this.context = context;
        this.listener = listener;
        this.categories = categories;
        this.items = buildItems();
    }

    /**
     * Builds the list of items for the recycler view, a
     * header item followed by the (filtered) fetched categories.
     */
    private List<SelectCategoryItem> buildItems() {
        List<SelectCategoryItem> items = new ArrayList<>();
        // The copy lets filtering clear and refill the working list without touching the caller's
        // list.
        List<TitanDeviceCategory> fetchedCategories = new ArrayList<>(categories);

        // The header is always at position 0, even when no category matches.
        items.add(new SelectCategoryItem(getStringResource(R.string.select_category), 5));

        // Filter fetched categories
        if (StringUtils.isNotEmpty(nameFilter)) {
            fetchedCategories.clear();

            for (TitanDeviceCategory c : categories) {
                // Case-insensitive prefix match. Example: filter "ca" over Camera, Card and Door
                // keeps Camera and Card, giving the rows [header, Camera, Card].
                if (c.name.toLowerCase().startsWith(nameFilter.toLowerCase()))
                    fetchedCategories.add(c);
            }
        }

        // Add fetched categories
        for (int i = 0; i < fetchedCategories.size(); i++) {
            // Only the final category gets isLast set to true. In the example above that is Card.
            // When nothing matches, no row is marked.
            items.add(new SelectCategoryItem(fetchedCategories.get(i), i == fetchedCategories.size() - 1));
        }

        return items;
    }

    private String getStringResource(int resourceId) {
        // Needs a non-null context, and is called on every rebuild to fetch the header text.
        return context.getResources().getString(resourceId);
    }

    /**
     * Filters the list that appears below the default
     * items by the device category name.
     */
    public void setNameFilter(String filter) {
        nameFilter = filter;
        // The filter is stored before rebuilding, because buildItems reads nameFilter.
        items = buildItems();
        notifyDataSetChanged();
    }

    /**
     * Updates the current list of fetched device categories.
     */
    public void updateCategories(List<TitanDeviceCategory> categories) {
        this.categories = categories;
        // The current filter is reapplied to the new list, so an active search stays in effect
        // after a refresh.
        this.items = buildItems();
        notifyDataSetChanged();
    }

    @Override
    public SelectCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = 0;

        // Only types 3 and 5 are produced by buildItems, so each one maps to a layout here.
        switch (viewType) {
            case 3:
                layoutId = R.layout.item_choice;
                break;
            case 5:
                layoutId = R.layout.section_header;
                break;
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new SelectCategoryViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(SelectCategoryViewHolder viewHolder, int position) {
        final SelectCategoryItem item = items.get(position);

        switch (item.itemType) {
            case 3:
                viewHolder.titleText.setText(item.title);

                // The whole row view is the click target. The callback receives the category
                // captured for this position.
                viewHolder.categorySelectionView.setOnClickListener(v -> {
                    listener.categorySelected(item.category);
                });

                // For styling, notify if item is
                // the last item or in the middle
                viewHolder.lastLineView.setVisibility(item.isLastCategoryUnit ? View.INVISIBLE : View.VISIBLE);
                // Both dividers are hidden on the last category and shown on the others. Setting
                // them both ways keeps recycled holders correct.
                viewHolder.extraLineView.setVisibility(item.isLastCategoryUnit ? View.INVISIBLE : View.VISIBLE);

                break;
            case 5:
                // Header text is shown in upper case, regardless of how the string resource is
                // written.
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
    private class SelectCategoryItem {
        final String title;
        final int itemType;
        final TitanDeviceCategory category;
        /**
         * True for the final category after filtering. It decides whether the dividers are drawn.
         */
        final boolean isLastCategoryUnit;

        /**
         * A default item with headers and titles.
         */
        SelectCategoryItem(String title, int itemType) {
            this.title = title;
            this.itemType = itemType;
            this.category = null;
            this.isLastCategoryUnit = false;
        }

        /**
         * An item with a fetched category.
         */
        SelectCategoryItem(TitanDeviceCategory category, boolean isLastCategoryUnit) {
            // The title comes from the category's name, which must be non-null because filtering
            // lowercases it.
            this.title = category.name;
            this.itemType = 3;
            this.category = category;
            this.isLastCategoryUnit = isLastCategoryUnit;
        }
    }

    public interface SelectCategoryAdapterListener {
        void categorySelected(TitanDeviceCategory category);
    }

    /**
     * Helper class to support two different list item layout types.
     */
    static class SelectCategoryViewHolder extends RecyclerView.ViewHolder {
        int viewType;
        TextView titleText;
        View lastLineView, extraLineView;
        View categorySelectionView;

        SelectCategoryViewHolder(View v, int viewType) {
            super(v);
            this.viewType = viewType;

            // A header holder has only titleText, so category-only fields stay null for type 5.
            switch (viewType) {
                case 3:
                    this.lastLineView = v.findViewById(R.id.end_line);
                    this.extraLineView = v.findViewById(R.id.extra_line);
                    this.titleText = v.findViewById(R.id.title_text);
                    this.categorySelectionView = v;
                    break;
                case 5:
                    this.titleText = v.findViewById(R.id.header_text);
                    break;
            }
        }
    }
}
