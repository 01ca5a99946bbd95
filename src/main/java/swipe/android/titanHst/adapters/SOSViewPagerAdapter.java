/*
 * Spreads a list of alert types, sorted by order, across ViewPager pages of nine, each a
 * three-column GridView. Each page uses a GridViewAdapter that covers an inclusive index range of
 * the shared list. At most one alert type is selected across all pages. adapterMap links each type
 * to the grid adapter of the page that holds it, so a click can clear the old highlight even when
 * it sits on another page. Selection changes go to AlertTypeSelectionListener, and
 * getSelectedAlertType() exposes the result. updateAlertTypes() and reset() clear the selection
 * and rely on POSITION_NONE to rebuild every page.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.alerts.TitanAlertType;
import swipe.android.titanHst.utils.AlertTypeDrawableFactory;
import swipe.android.titanHst.utils.TitanUtils;

public class SOSViewPagerAdapter extends PagerAdapter implements AdapterView.OnItemClickListener {

    private Context context;
    private List<TitanAlertType> alertTypes;
    /**
     * Number of alert types per page, not number of pages: 20 types give 3 pages.
     */
    private int PAGE_COUNT = 9;
    private static final int GRID_VIEW_ID = 100;
    private TitanAlertType selectedAlertType;
    /**
     * Filled in setGridViewAdapter and overwritten when a page is re-created. Entries are removed
     * only by updateAlertTypes.
     */
    private Map<TitanAlertType, GridViewAdapter> adapterMap;
    private AlertTypeSelectionListener selectionListener;

    public interface AlertTypeSelectionListener {
        void alertTypeSelected();
    }

    public SOSViewPagerAdapter(Context context, List<TitanAlertType> alertTypes, AlertTypeSelectionListener listener) {
        this.adapterMap = new HashMap<>();
        this.context = context;
        // Collections.sort reorders the caller's list in place, and that same list object is kept.
        this.alertTypes = sortAlertTypes(alertTypes);
        this.selectionListener = listener;
    }

    public void updateAlertTypes(List<TitanAlertType> types) {
        this.alertTypes = sortAlertTypes(types);
        selectedAlertType = null;
        // Selection and map are cleared before the notify, so the rebuilt pages start with no
        // highlight.
        adapterMap.clear();
        notifyDataSetChanged();
    }

    private List<TitanAlertType> sortAlertTypes(List<TitanAlertType> types) {
        // Ascending by order. Collections.sort is stable, so equal orders keep their input order.
        Collections.sort(types, (t1, t2) -> t1.order - t2.order);
        return types;
    }

    public void reset() {
        selectedAlertType = null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int items = alertTypes.size();
        // Rounds up, so a partial last page still counts. For example, 10 types give ceil(10/9) =
        // 2 pages, and 0 types give no pages.
        return (int) Math.ceil((double) items / PAGE_COUNT);
    }

    @Override
    public int getItemPosition(Object object){
        // Makes ViewPager destroy and re-instantiate every page on notifyDataSetChanged, which is
        // how reset() and updateAlertTypes() redraw the highlights.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the GridView itself as the key object, so identity is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With no context no page is made. With no container the grid is returned unconfigured and
        // not attached.
        if (context == null) { return null; }
        GridView page = new GridView(context);
        if (container == null) { return page; }

        page.setId(GRID_VIEW_ID);
        page.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        page.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        page.setNumColumns(3);
        page.setColumnWidth(GridView.AUTO_FIT);
        page.setHorizontalSpacing(20);
        page.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        page.setOnItemClickListener(this);

        if (TitanUtils.isNightModeEnabled(context)) {
            // In night mode the accent color replaces the white background set above.
            page.setBackground(context.getResources().getDrawable(R.color.colorAccent));
        }
        setGridViewAdapter(page, position);
        container.addView(page);
        return page;
    }

    private void setGridViewAdapter(GridView gridView, int position) {
        // Page 1 covers indices 9..17. endIndex is clipped to the last list index, so with 11
        // types page 1 covers 9..10.
        int startIndex = position * PAGE_COUNT;
        int endIndex = startIndex + PAGE_COUNT - 1;
        if (endIndex > alertTypes.size() - 1) {
            endIndex = alertTypes.size() - 1;
        }

        GridViewAdapter gridViewAdapter = new GridViewAdapter(context, alertTypes, startIndex, endIndex);
        gridView.setAdapter(gridViewAdapter);
        for (int i = startIndex; i <= endIndex; i++) {
            TitanAlertType alertType = alertTypes.get(i);
            // Restores the highlight on a re-created page when it holds the selected type.
            if (alertType.equals(selectedAlertType)) {
                gridViewAdapter.selectedIndex = i;
            }
            adapterMap.put(alertType, gridViewAdapter);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (container == null || object == null) { return; }
        // Only detaches the view; the page's adapterMap entries remain.
        container.removeView((GridView) object);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GridViewAdapter adapter = (GridViewAdapter) parent.getAdapter();
        // The grid position is relative to its page, so startIndex is added: position 2 on page 1
        // is list index 11.
        int selectedIndex = adapter.startIndex + position;
        TitanAlertType alertType = alertTypes.get(selectedIndex);

        if (selectedAlertType != null) {
            // A second click on the selected type deselects it. The listener is still told, and
            // getSelectedAlertType() then returns null.
            if (alertType.equals(selectedAlertType)) {
                // The user clicked the already selected item, so it gets deselected
                selectedAlertType = null;
                adapter.selectedIndex = -1;
                adapter.notifyDataSetChanged();
                selectionListener.alertTypeSelected();
                return;
            }

            GridViewAdapter selectedItemAdapter = adapterMap.get(selectedAlertType);
            // When the old selection is on another page, that page's adapter is cleared and
            // redrawn.
            if (selectedItemAdapter != null && selectedItemAdapter != adapter) {
                selectedItemAdapter.selectedIndex = -1;
                selectedItemAdapter.notifyDataSetChanged();
            } else if (selectedItemAdapter != null && selectedItemAdapter.selectedIndex != -1) {
                int currentlySelectedIndex = selectedItemAdapter.selectedIndex;
                GridViewAdapter.AlertTypeViewHolder holder = (GridViewAdapter.AlertTypeViewHolder) parent
                        .getChildAt(currentlySelectedIndex - selectedItemAdapter.startIndex).getTag();

                ImageView iconView = holder.iconView;
                holder.nameView.setContentDescription(context.getString(R.string.alert_not_selected));
                holder.layout.setBackground(null);
                AlertTypeDrawableFactory.setAlertTypeImageResource(
                        alertTypes.get(currentlySelectedIndex).icon, iconView, false);
            }
        }

        // The selection is kept both as a full-list index on the page adapter and as the type
        // itself.
        adapter.selectedIndex = selectedIndex;
        selectedAlertType = alertType;
        // The tag is the holder set in getView; the instanceof check skips views without one.
        if (view.getTag() instanceof GridViewAdapter.AlertTypeViewHolder) {
            GridViewAdapter.AlertTypeViewHolder viewHolder = (GridViewAdapter.AlertTypeViewHolder) view.getTag();
            view.announceForAccessibility(
                    alertType.name + " " + context.getString(R.string.alert_selected));
            viewHolder.nameView.setContentDescription(" " + context.getString(R.string.alert_selected));
            ImageView iconView = viewHolder.iconView;
            AlertTypeDrawableFactory.setAlertTypeImageResource(alertType.icon, iconView, true);

            // With accessibility features or negative colors on, the icon and a bordered
            // background are tinted with the theme's primary color.
            if (TitanUtils.getAccessibilityFeaturesEnabled(context) || TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                viewHolder.iconView.getDrawable().setColorFilter(TitanUtils.getTitanColor(context, R.attr.colorPrimary),
                        PorterDuff.Mode.SRC_ATOP);
                viewHolder.layout.setBackground(context.getResources().getDrawable(R.drawable.icon_border));
                viewHolder.layout.getBackground().setColorFilter(
                        TitanUtils.getTitanColor(context, R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            }
        }

        // Called for every click that selects, so the listener can read the new value.
        selectionListener.alertTypeSelected();
    }

    public TitanAlertType getSelectedAlertType() {
        return selectedAlertType;
    }

    /**
     * Shows alertTypes[startIndex..endIndex] from the shared outer list. selectedIndex is a
     * full-list index, or -1 for none on this page.
     */
    private class GridViewAdapter extends BaseAdapter {
        private Context context;
        private List<TitanAlertType> alertTypes;
        private int startIndex;
        private int endIndex;
        private int selectedIndex = -1;

        GridViewAdapter(Context context, List<TitanAlertType> alertTypes, int startIndex, int endIndex) {
            this.context = context;
            this.alertTypes = alertTypes;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        @Override
        public int getCount() {
            // The range is inclusive: indices 9..10 give 2 cells.
            return endIndex - startIndex + 1;
        }

        @Override
        public Object getItem(int position) {
            return alertTypes.get(startIndex + position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the page-relative position, not the list index.
            return (long) position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View gridView;
            AlertTypeViewHolder holder;
            if (view == null) {
                // The holder is kept as the tag, so recycled views skip the lookups and
                // onItemClick can reach the cell's views.
                gridView = LayoutInflater.from(context).inflate(R.layout.item_alert_type, null);
                holder = new AlertTypeViewHolder(gridView);
                gridView.setTag(holder);
            } else {
                gridView = view;
                holder = (AlertTypeViewHolder) view.getTag();
            }
            TitanAlertType alertType = alertTypes.get(startIndex + position);
            holder.nameView.setText(alertType.name);
            holder.iconView.setContentDescription(alertType.name);
            // Compares by reference against the outer selection to choose the spoken selected or
            // not-selected text.
            if (alertType == selectedAlertType) {
                holder.nameView.setContentDescription(context.getString(R.string.alert_selected));
            } else {
                holder.nameView.setContentDescription(context.getString(R.string.alert_not_selected));
            }

            // Adds startIndex because selectedIndex is a full-list index.
            boolean isSelected = (position + startIndex) == selectedIndex;
            AlertTypeDrawableFactory.setAlertTypeImageResource(
                    alertType.icon, holder.iconView, isSelected);
            // With negative colors on, every icon is tinted black first; the branches below may
            // tint it again.
            if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                holder.iconView
                        .getDrawable()
                        .setColorFilter(ContextCompat.getColor(context, R.color.black),
                                PorterDuff.Mode.SRC_ATOP);
            }

            // Border and tint changes run only while the layout exists.
            if (holder.layout != null) {
                if (isSelected) {
                    if (TitanUtils.getAccessibilityFeaturesEnabled(context) || TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                        holder.layout.setBackground(context.getResources().getDrawable(R.drawable.icon_border));
                    }
                    // Tints whatever background the layout has, which is the border only if it was
                    // set just above.
                    if (holder.layout.getBackground() != null) {
                        holder.layout.getBackground().setColorFilter(
                                TitanUtils.getTitanColor(context, R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                    }
                } else {
                    // An unselected cell loses its border, and its icon is tinted black under
                    // negative colors or with the theme's icon color otherwise.
                    holder.layout.setBackground(null);
                    if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                        holder.iconView.getDrawable().setColorFilter(ContextCompat.getColor(context, R.color.black), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        holder.iconView
                                .getDrawable()
                                .setColorFilter(TitanUtils.getTitanColor(context, R.attr.icon),
                                        PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
            return gridView;
        }

        private class AlertTypeViewHolder {
            TextView nameView;
            ImageView iconView;
            LinearLayout layout;

            AlertTypeViewHolder(View view) {
                nameView = view.findViewById(R.id.alert_type_name);
                iconView = view.findViewById(R.id.alert_type_icon);
                layout = view.findViewById(R.id.alert_type_item_linear_layout);
            }
        }
    }
}
