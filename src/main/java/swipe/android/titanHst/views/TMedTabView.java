/*
 * Builds a TabLayout of status tabs from a list of TabItemData; each tab is titled with its status
 * name and shows an optional red badge. The list handed to setup stays the view's model. Selection
 * and badge changes are written into its items first, and refreshTabs then restyles every tab from
 * them, matching tabs to items by the status stored as each tab's tag. A user selection marks that
 * status selected, restyles, and passes the status to the TabListener. Until setup is called
 * again, the view shows a single WAITING tab with no badge.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.tmed.MedicalRequestStatusType;
import swipe.android.titanHst.utils.TitanBadgeDrawable;

public class TMedTabView extends RelativeLayout {
    public static final String TAG = "TMedTabView";
    private TabLayout tabLayout;
    private TabListener listener;
    private View waitingRoomTab;
    /**
     * This is the default model used by the constructor. The double-brace initializer creates an
     * anonymous ArrayList subclass holding one unselected WAITING item with an empty badge.
     */
    private List<TabItemData> tabItems = new ArrayList<TabItemData>() {{
        add(new TabItemData(MedicalRequestStatusType.WAITING, "", false));
    }};

    public TMedTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(tabItems);
    }

    public void setTabListener(TabListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds everything: old views are removed and the layout is inflated again, so a TabLayout
     * reference taken before this call no longer points at what is shown. The list is kept by
     * reference, so later changes the caller makes to its items appear on the next refresh.
     */
    public void setup(List<TabItemData> tabs) {
        removeAllViews();
        inflate(getContext(), R.layout.multi_tab_view, this);
        tabItems = tabs;
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.removeAllTabs();
        for (TabItemData tabItem : tabs) {
            TabLayout.Tab tab = createTab(tabItem);
            tabLayout.addTab(tab);
            if (tabItem.getTabType() == MedicalRequestStatusType.WAITING) {
                waitingRoomTab = tab.getCustomView();
            }
            // The selection listener is attached only after this loop. As a result, these select()
            // calls neither reach the TabListener nor apply the bold selected style, and titles
            // keep the custom_tab layout's style until refreshTabs next runs.
            if (tabItem.isSelected()) {
                tab.select();
            }
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                for (TabItemData tabItemData : tabItems) {
                    // Enum tags are compared by identity, which works because each enum constant
                    // is a single instance. Every item of the chosen status is marked selected and
                    // all others are cleared, so duplicate statuses can leave several items
                    // selected.
                    if (tabItemData.tabType == tab.getTag()) {
                        tabItemData.setSelected(true);
                    } else {
                        tabItemData.setSelected(false);
                    }
                }
                refreshTabs();
                if (listener != null) {
                    notifyListener(tab);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Lifts the WAITING tab view above its siblings. It also turns off clipping on the
        // TabLayout's first child and on that child's first child, so views in the tab can draw
        // beyond their own bounds.
        if (waitingRoomTab != null) {
            waitingRoomTab.bringToFront();

            ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
            tabStrip.setClipToPadding(false);
            tabStrip.setClipChildren(false);
            if (tabStrip.getChildAt(0) instanceof ViewGroup) {
                ((ViewGroup) tabStrip.getChildAt(0)).setClipToPadding(false);
                ((ViewGroup) tabStrip.getChildAt(0)).setClipChildren(false);
            }
        }
    }

    /**
     * Sets the badge text on every item of the given status, then restyles all tabs.
     */
    public void updateTabBadge(MedicalRequestStatusType statusType, String badgeData) {
        for (TabItemData tabItemData : tabItems) {
            if (tabItemData.tabType == statusType) {
                tabItemData.setBadgeData(badgeData);
            }
        }
        refreshTabs();
    }

    private void refreshTabs() {
        for (TabItemData tabItemData : tabItems) {
            updateTab(tabItemData);
        }
    }

    /**
     * Walks all tabs because they are found by tag, not by index. Selected items get colorText in
     * bold, and others get gray in normal weight. A badge is hidden when its text is null, blank
     * after trimming, or "0" after trimming, so " 0 " hides it while "00" shows it. A hidden badge
     * still gets a drawable built with empty text.
     */
    private void updateTab(TabItemData tabItem) {
        int tabCount = tabLayout.getTabCount();
        for (int index = 0; index < tabCount; index++) {
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            if (tab != null && tab.getTag() == tabItem.tabType) {
                MedicalRequestStatusType type = (MedicalRequestStatusType) tab.getTag();
                TextView tabTextView;
                View tabView = tab.getCustomView();
                tabTextView = tabView.findViewById(R.id.tab_title);
                ImageView badge = tabView.findViewById(R.id.badge_view);
                int color = ContextCompat.getColor(getContext(), R.color.gray);
                int textStyle = Typeface.NORMAL;
                if (tabItem.isSelected()) {
                    color = ContextCompat.getColor(getContext(), R.color.colorText);
                    textStyle = Typeface.BOLD;
                }
                tabTextView.setTextColor(color);
                tabTextView.setTypeface(null, textStyle);
                String badgeData = tabItem.getBadgeData();
                if (badgeData == null || badgeData.trim().length() == 0 || badgeData.trim().equals("0")) {
                    badge.setVisibility(View.GONE);
                    badgeData = "";
                } else {
                    badge.setVisibility(View.VISIBLE);
                }
                Drawable drawable = new TitanBadgeDrawable.Builder().badgeColor(ContextCompat.getColor(getContext(), R.color.titanRed)).text(badgeData).build();
                badge.setImageDrawable(drawable);
                tab.setCustomView(tabView);
            }
        }
    }

    /**
     * The title is the enum constant's name(), so WAITING shows as "WAITING". The constant is also
     * stored as the tag that updateTab and notifyListener rely on.
     */
    private TabLayout.Tab createTab(TabItemData tabItemData) {
        View tabView = getTabView(tabItemData.tabType.name(), tabItemData.getBadgeData());
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setCustomView(tabView);
        tab.setTag(tabItemData.tabType);
        return tab;
    }

    private View getTabView(String tabTitle, String badgeData) {
        // Inflated with no parent, so the view is not attached until the TabLayout takes it as the
        // tab's custom view.
        RelativeLayout customTab = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.custom_tab, null);
        TextView tabText = customTab.findViewById(R.id.tab_title);
        ImageView badge = customTab.findViewById(R.id.badge_view);
        tabText.setText(tabTitle);

        // Uses the same visibility rule as updateTab; the two copies must stay in step, or new
        // tabs and refreshed tabs will show badges differently.
        if (badgeData == null || badgeData.trim().length() == 0 || badgeData.trim().equals("0")) {
            badge.setVisibility(View.GONE);
            badgeData = "";
        } else {
            badge.setVisibility(View.VISIBLE);
        }
        Drawable drawable = new TitanBadgeDrawable.Builder().badgeColor(ContextCompat.getColor(getContext(), R.color.titanRed)).text(badgeData).build();
        badge.setImageDrawable(drawable);
        return customTab;
    }

    private void notifyListener(TabLayout.Tab tab) {
        if (listener == null || tabLayout == null) {
            return;
        }
        // Every tab built by createTab carries a MedicalRequestStatusType tag, so the cast holds
        // for tabs made here.
        MedicalRequestStatusType type = (MedicalRequestStatusType) tab.getTag();
        listener.selectedTab(type);
    }

    /**
     * Holds mutable per-tab state shared by the caller and the view. Its setters change only the
     * model; a tab shows the change once refreshTabs runs.
     */
    public static class TabItemData {
        private MedicalRequestStatusType tabType;
        private String badgeData;
        private boolean isSelected;

        public TabItemData(MedicalRequestStatusType tabType, String badgeData, boolean isSelected) {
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

        public MedicalRequestStatusType getTabType() {
            return tabType;
        }

        public String getBadgeData() {
            return badgeData;
        }

        public boolean isSelected() {
            return isSelected;
        }
    }

    public interface TabListener {
        void selectedTab(MedicalRequestStatusType status);
    }

}
