/*
 * Wraps a Material TabLayout inflated from a layout, with one custom tab view per TabItemData,
 * each tagged with its InboxTabType. The TabItemData objects hold the selection and badge state,
 * and refreshTabs redraws every tab's title style and badge from them, matching tabs by tag. setup
 * must run first: before it, tabLayout is null and tabItems is an empty list, so updateTabBadge
 * has no effect.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.utils.TitanBadgeDrawable;

/**
 * The inbox's tab strip: one tab per {@link InboxTabType}, each with an optional red badge. Built
 * like {@link TMedTabView}.
 */
public class InboxTabView extends RelativeLayout {
    public static final String TAG = "InboxTabView";

    public enum InboxTabType {
        MESSAGES,
        ALERTS,
        TIPS
    }

    private TabLayout tabLayout;
    private TabListener listener;
    private List<TabItemData> tabItems = new ArrayList<>();

    public InboxTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTabListener(TabListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the whole strip from tabs. The list is kept by reference, so selection and badge
     * changes are written into the caller's TabItemData objects. The initial selection is not
     * reported to the listener.
     */
    public void setup(List<TabItemData> tabs) {
        // Clearing first lets setup run again without stacking a second inflated layout.
        removeAllViews();
        // Inflating with this view as root attaches the layout's views directly to it.
        inflate(getContext(), R.layout.multi_tab_view, this);
        tabItems = tabs;
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.removeAllTabs();
        for (TabItemData tabItem : tabs) {
            TabLayout.Tab tab = createTab(tabItem);
            tabLayout.addTab(tab);
            // TabLayout.addTab already selects the first tab added, and this moves the selection
            // to the flagged item. The styling still comes from the flags, in refreshTabs.
            if (tabItem.isSelected()) {
                tab.select();
            }
        }
        refreshTabs();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                for (TabItemData tabItemData : tabItems) {
                    // Tags are enum constants, so == compares them exactly; every item of the
                    // tapped type becomes selected and all others unselected.
                    tabItemData.setSelected(tabItemData.tabType == tab.getTag());
                }
                refreshTabs();
                if (listener != null) {
                    // The cast holds because createTab tags every tab with its InboxTabType.
                    listener.selectedTab((InboxTabType) tab.getTag());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Sets the badge of the tab of this type; a type without a tab changes nothing visible.
     */
    public void updateTabBadge(InboxTabType tabType, String badgeData) {
        // Every item with this type gets the badge, and then all tabs are redrawn.
        for (TabItemData tabItemData : tabItems) {
            if (tabItemData.tabType == tabType) {
                tabItemData.setBadgeData(badgeData);
            }
        }
        refreshTabs();
    }

    private void refreshTabs() {
        // Guards against calls made before setup has inflated the tab layout.
        if (tabLayout == null) {
            return;
        }
        for (TabItemData tabItemData : tabItems) {
            updateTab(tabItemData);
        }
    }

    private void updateTab(TabItemData tabItem) {
        for (int index = 0; index < tabLayout.getTabCount(); index++) {
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            // Matches on the tag by identity; tabs without a custom view are left alone.
            if (tab != null && tab.getTag() == tabItem.tabType && tab.getCustomView() != null) {
                View tabView = tab.getCustomView();
                TextView tabTextView = tabView.findViewById(R.id.tab_title);
                int color = ContextCompat.getColor(getContext(), tabItem.isSelected() ? R.color.colorText : R.color.gray);
                tabTextView.setTextColor(color);
                tabTextView.setTypeface(null, tabItem.isSelected() ? Typeface.BOLD : Typeface.NORMAL);
                // The badge is recomputed on every refresh, with a new drawable built each time it
                // shows text.
                setBadge(tabView.findViewById(R.id.badge_view), tabItem.getBadgeData());
            }
        }
    }

    private TabLayout.Tab createTab(TabItemData tabItemData) {
        // Inflated with no parent, so the root's layout attributes from the XML are not applied.
        View tabView = LayoutInflater.from(getContext()).inflate(R.layout.custom_tab, null);
        TextView tabText = tabView.findViewById(R.id.tab_title);
        // The title is the enum constant name as written, for example "MESSAGES".
        tabText.setText(tabItemData.tabType.name());
        setBadge(tabView.findViewById(R.id.badge_view), tabItemData.getBadgeData());
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setCustomView(tabView);
        tab.setTag(tabItemData.tabType);
        return tab;
    }

    /**
     * Null, blank or "0" hides the badge.
     */
    private void setBadge(ImageView badge, String badgeData) {
        // Compares the trimmed text, so " 0 " hides the badge too, while "3" or "99+" shows a red
        // badge with that text.
        if (badgeData == null || badgeData.trim().length() == 0 || badgeData.trim().equals("0")) {
            badge.setVisibility(View.GONE);
            return;
        }
        badge.setVisibility(View.VISIBLE);
        Drawable drawable = new TitanBadgeDrawable.Builder().badgeColor(ContextCompat.getColor(getContext(), R.color.titanRed)).text(badgeData).build();
        badge.setImageDrawable(drawable);
    }

    public static class TabItemData {
        /**
         * Fixed for each item; it is the key used to find the matching TabLayout tab.
         */
        private final InboxTabType tabType;
        private String badgeData;
        private boolean isSelected;

        public TabItemData(InboxTabType tabType, String badgeData, boolean isSelected) {
            this.tabType = tabType;
            this.badgeData = badgeData;
            this.isSelected = isSelected;
        }

        public void setBadgeData(String badgeData) {
            this.badgeData = badgeData;
        }

        public void setSelected(boolean isSelected) {
            this.isSelected = isSelected;
        }

        public String getBadgeData() {
            return badgeData;
        }

        public boolean isSelected() {
            return isSelected;
        }
    }

    public interface TabListener {
        void selectedTab(InboxTabType tabType);
    }
}
