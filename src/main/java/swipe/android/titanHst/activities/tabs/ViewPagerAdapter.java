/*
 * Pager adapter that wraps each tab's content fragment in its container once, at construction. It
 * then serves those same container instances by position or by tab type.
 */
package swipe.android.titanHst.activities.tabs;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import swipe.android.titanHst.fragments.TabContainerFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    private final List<TabType> tabTypes;
    private final Map<TabType, TabContainerFragment> tabFragments = new HashMap<>();

    public ViewPagerAdapter(FragmentManager fm, Map<TabType, BaseFragment> containmentMap) {
        super(fm);
        // Tab positions follow the iteration order of the given map's key set, so that map's
        // ordering sets the tab order. Each tab type appears at most once.
        this.tabTypes = new ArrayList<>(containmentMap.keySet());
        for (Map.Entry<TabType, BaseFragment> entry : containmentMap.entrySet()) {
            TabType type = entry.getKey();
            tabFragments.put(type, type.container(entry.getValue()));
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the container built in the constructor rather than a new one. position must be
        // within 0 to getCount() - 1.
        return tabFragments.get(tabTypes.get(position));
    }

    public TabContainerFragment containerAt(int position) {
        return tabFragments.get(tabTypes.get(position));
    }

    public TabContainerFragment containerWith(TabType type) {
        return tabFragments.get(type);
    }

    @Override
    public int getCount() {
        return tabTypes.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTypes.get(position).title();
    }

    /**
     * The values come in the hash map's own order, not in tab position order.
     */
    public Collection<TabContainerFragment> allContainers() {
        return tabFragments.values();
    }

}
