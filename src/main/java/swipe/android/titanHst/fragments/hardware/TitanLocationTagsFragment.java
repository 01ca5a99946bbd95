/*
 * Hosts a user-tags tab and an asset-tags tab as child fragments in a ViewPager, with a
 * DoubleTabView header kept in step with the pager. Loads from refreshDeviceStore arrive in
 * devicesUpdated and are passed to both children. Search text goes to searchUserTags or
 * searchAssets depending on the current tab, and the results go to the matching child. Switching
 * accounts changes activeDeviceStore here and in both children. The asset map is filled by paging
 * loadAssetsForDisplay until an empty page. A Timer repeats that paging every three seconds while
 * the map is added, and isLoadingDevices keeps the runs from overlapping.
 */
package swipe.android.titanHst.fragments.hardware;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.hardware.AssetTagsListAdapter;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.hardware.TitanAssetTag;
import swipe.android.titanHst.model.hardware.TitanDeviceCategory;
import swipe.android.titanHst.model.hardware.TitanDevices;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanBadgeDrawable;
import swipe.android.titanHst.utils.TitanDevicesFilterHelper;
import swipe.android.titanHst.views.DoubleTabView;

public class TitanLocationTagsFragment extends TitanDevicesFragment implements TitanDeviceStore.DevicesUpdatedListener,
                                                                               SearchView.OnQueryTextListener,
                                                                               AssetTagsListAdapter.AssetsListAdapterListener,
                                                                               TitanDevicesFilterHelper.TitanDevicesFilterHelperListener,
                                                                               TitanDeviceStore.AssetCategoriesLoadedCompletion,
                                                                               LocationTagsMapFragment.AssetMapFragmentListener,
                                                                               DoubleTabView.DoubleTabListener,
                                                                               ViewPager.OnPageChangeListener {

    private static final String TAG = TitanLocationTagsFragment.class.getSimpleName();
    /**
     * Used as both the first delay and the period of the map reload timer, in milliseconds.
     */
    private static final int RELOAD_ASSETS_INTERVAL = 3 * 1000;

    /**
     * Submenu item id to store, filled by inflateMenu and read by onOptionsItemSelected to detect
     * an account switch.
     */
    private Map<Integer, TitanDeviceStore> menuItemIdToStoreMap = new HashMap<>();

    private TitanDevicesFilterHelper helper = null;
    private ImageView filterBadgeView;
    private DoubleTabView tabView;
    private ViewPager viewPager;

    /**
     * The map most recently opened by openAllDevicesMap.
     */
    private LocationTagsMapFragment mapFragment;
    private SearchView searchView;
    private TitanUserTagsFragment userTagsFragment;
    private TitanAssetTagsFragment assetTagsFragment;

    /**
     * Decides the search hint, which store search runs, and whether the map item appears in the
     * menu.
     */
    private LocationTagTabType currentTabType = LocationTagTabType.USER_TAGS;

    /**
     * Set before a paging run starts and cleared when a run reaches an empty page,
     * so ticks do not stack runs.
     */
    private volatile boolean isLoadingDevices = false;
    /**
     * Replaced each time a map opens, because a java.util.Timer that has been cancelled cannot
     * schedule new tasks.
     */
    private Timer reloadAssetsTimer = new Timer();
    /**
     * Written by the timer's thread as well as by load callbacks, hence volatile like the loading
     * flag.
     */
    private volatile int nextPage = 0;

    private enum LocationTagTabType {USER_TAGS, ASSET_TAGS}

    /**
     * The first store becomes active when the list is non-empty. Fields are set directly on the
     * new instance.
     */
    public static TitanLocationTagsFragment newInstance(TitanUser user, List<TitanDeviceStore> deviceStores) {
        TitanLocationTagsFragment fragment = new TitanLocationTagsFragment();
        fragment.user = user;
        fragment.deviceStores = deviceStores;
        if (deviceStores.size() > 0) {
            fragment.activeDeviceStore = deviceStores.get(0);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an active store nothing loads, so no loading view is shown.
        if (activeDeviceStore != null) {
            showLoadingView();
        }
        reloadTitle();
        reloadOptionsMenu();

        // Loads only when a store is active. The categories loaded here only reach loaded, which
        // logs their count.
        if (activeDeviceStore != null) {
            refreshDeviceStore(this);
            activeDeviceStore.loadAssetCategoriesForDisplay(this);
        }

        // Both children are created before onCreateView, so the pager adapter can return them.
        // They are created even when activeDeviceStore is null, and share this fragment's store.
        userTagsFragment = TitanUserTagsFragment.newInstance(user, activeDeviceStore);
        assetTagsFragment = TitanAssetTagsFragment.newInstance(user, activeDeviceStore);

        if (this.getActivity() != null) {
            // The keyboard is set not to resize the layout while this screen exists; onDestroy
            // sets the mode back to ADJUST_RESIZE.
            this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_tags, container, false);

        tabView = (DoubleTabView) view.findViewById(R.id.tags_tabs);
        tabView.setTabTitles(getString(R.string.user_tags).toUpperCase(), getString(R.string.asset_tags).toUpperCase());
        tabView.setTabListener(this);

        searchView = (SearchView) view.findViewById(R.id.search_view);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint(getString(R.string.search_user_tags));
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        View filterView = view.findViewById(R.id.filter);
        // The filter button is hidden on this screen, but the badge view is still kept for
        // configureFilterBadgeView.
        filterView.setVisibility(View.GONE);
        filterBadgeView = (ImageView) view.findViewById(R.id.badge_view);

        LocationTagsPagerAdapter locationTagsPagerAdapter = new LocationTagsPagerAdapter(this.getChildFragmentManager());

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // A limit of 2 covers both pages, so neither child's view is torn down when the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(locationTagsPagerAdapter);
        // Swiping the pager reports here through onPageSelected, which keeps the tab header in
        // step.
        viewPager.addOnPageChangeListener(this);

        // Selects the header tab that matches currentTabType, so a recreated view returns to the
        // tab that was current.
        if (currentTabType == LocationTagTabType.USER_TAGS) {
            tabView.selectFirstTab();
        } else {
            tabView.selectSecondTab();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further timer runs once the fragment is destroyed.
        reloadAssetsTimer.cancel();
        if (this.getActivity() != null) {
            this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public int getTitleStringId() {
        return R.string.location_tags;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.device_list_menu, menu);
        menu.findItem(R.id.add_item).setVisible(false);
        // The map item is shown only on the asset tab. Tab changes call reloadOptionsMenu, which
        // runs this again.
        menu.findItem(R.id.location).setVisible(currentTabType == LocationTagTabType.ASSET_TAGS);
        MenuItem more = menu.findItem(R.id.more);
        if (deviceStores.size() > 1) {
            more.setVisible(true);
            MenuItem switchAccountsOptionMenuItem = menu.findItem(R.id.switch_accounts_option);
            // Ids start at a random value from 1 to 100 and rise by one per store, as in the
            // gateways screen. For example, a start of 7 with two stores gives 7 and 8.
            int index = (int) (Math.random() * 100 + 1);
            for (int i = 0; i < deviceStores.size(); i++) {
                TitanDeviceStore deviceStore = deviceStores.get(i);
                menuItemIdToStoreMap.put(index, deviceStore);
                MenuItem switchItem = switchAccountsOptionMenuItem.getSubMenu().add(Menu.NONE, index, i, deviceStore.getAccount().name);
                if (activeDeviceStore.equals(deviceStore)) {
                    SpannableString s = new SpannableString(switchItem.getTitle());
                    s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
                    switchItem.setTitle(s);
                }
                index++;
            }
        } else {
            more.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.location) {
            openAllDevicesMap();
            return true;

        } else if (menuItemIdToStoreMap.containsKey(item.getItemId())) {
            showLoadingView();
            activeDeviceStore = menuItemIdToStoreMap.get(item.getItemId());
            refreshDeviceStore(this);
            reloadOptionsMenu();
            if (userTagsFragment != null) {
                userTagsFragment.setActiveDeviceStore(activeDeviceStore);
            }
            if (assetTagsFragment != null) {
                assetTagsFragment.setActiveDeviceStore(activeDeviceStore);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void openAllDevicesMap() {
        if (activeDeviceStore == null) {
            return;
        }
        // Set before the first run so a timer tick cannot start a second run beside it. The
        // empty-page callback clears it.
        isLoadingDevices = true;
        mapFragment = LocationTagsMapFragment.newInstance(TitanDeviceModel.ASSET_AB1, this);
        goToFragment(mapFragment);

        // The first run and every later timer run start from page 0.
        nextPage = 0;
        loadNextPageOfMapDevices(mapFragment);

        // Ends any timer left by an earlier map and makes a fresh one, since the cancelled
        // instance cannot be reused.
        reloadAssetsTimer.cancel();
        reloadAssetsTimer = new Timer();
        // Captured so every timer run targets this map, even if mapFragment is later pointed at
        // another map.
        final LocationTagsMapFragment shownMap = mapFragment;
        reloadAssetsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ticks do nothing while this map is not added to an activity.
                if (!shownMap.isAdded()) {
                    return;
                }
                // A tick starts a new run from page 0 only when no run is in progress. For
                // example, a run lasting seven seconds spans two ticks, and both are skipped.
                if (isLoadingDevices == false) {
                    isLoadingDevices = true;
                    nextPage = 0;
                    loadNextPageOfMapDevices(shownMap);
                }
            }
        }, RELOAD_ASSETS_INTERVAL, RELOAD_ASSETS_INTERVAL);
    }

    /**
     * Each non-empty page is added to the map and the next page is requested from inside the
     * callback. A null or empty page clears isLoadingDevices, which ends the run. For example, if
     * pages 0 and 1 hold tags and page 2 is empty, nextPage ends at 2 and the next free tick
     * starts again from 0.
     */
    private void loadNextPageOfMapDevices(LocationTagsMapFragment mapFragment) {
        activeDeviceStore.loadAssetsForDisplay(nextPage, (assetTags) -> {
            if (assetTags == null || assetTags.size() == 0 || mapFragment == null) {
                isLoadingDevices = false;
                return;
            }

            addAssets(assetTags, mapFragment);
            nextPage++;
            loadNextPageOfMapDevices(mapFragment);
        });
    }

    /**
     * Only tags with a last known location are placed on the map; the others are passed over.
     */
    public void addAssets(List<TitanAssetTag> assetTags, LocationTagsMapFragment mapFragment) {
        for (TitanAssetTag assetTag : assetTags) {
            if (assetTag.getLastKnownLocation() != null) {
                mapFragment.addAsset(assetTag);
            }
        }
    }

    @Override
    public void devicesUpdated(TitanDevices devices) {
        // Both children get the same devices object whichever tab is showing, so the hidden tab is
        // current when selected.
        hideLoadingView();

        if (userTagsFragment != null) {
            userTagsFragment.devicesUpdated(devices);
        }
        if (assetTagsFragment != null) {
            assetTagsFragment.devicesUpdated(devices);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // if its reset to "" execute refresh
        if (StringUtils.isEmpty(query)) {
            // An emptied query reloads everything, and devicesUpdated passes the result to both
            // children.
            refreshDeviceStore(this);
            return false;
        }

        if (activeDeviceStore != null) {
            // The current tab decides which search runs and which child receives it; results are
            // copied into a new list before being handed over.
            if (this.currentTabType == LocationTagTabType.USER_TAGS) {
                activeDeviceStore.searchUserTags(query, (userTags) -> {
                    if (userTagsFragment != null) {
                        userTagsFragment.userTagsUpdated(new ArrayList<>(userTags));
                    }
                });
            } else {
                activeDeviceStore.searchAssets(query, (assetTags) -> {
                    if (assetTagsFragment != null) {
                        assetTagsFragment.assetTagsUpdated(new ArrayList<>(assetTags));
                    }
                });
            }
        }

        return false;
    }

    @Override
    public void loadMoreReached() {
    }


    @Override
    public void selectedAsset(TitanAssetTag assetTag) {
        goToFragment(AssetDetailsFragment.newInstance(assetTag, activeDeviceStore));
    }

    private void filterClicked(View view) {
        Set<TitanOrgUnit> orgUnits = new HashSet<>();
        for (TitanDeviceStore ds : deviceStores) {
            orgUnits.addAll(ds.getAccount().orgUnits);
        }

        if (helper == null) {
            helper = new TitanDevicesFilterHelper(orgUnits, new HashSet<>(devicesOrgUnitFilter), this);
            dimView();
            helper.showFilterMenu(view);
        }
    }

    @Override
    public void filterMenuDismissed() {
        helper = null;
        hideLoadingView();
    }

    @Override
    public void filterHelperOptionSelected(TitanDevicesFilterHelper helper) {
        devicesOrgUnitFilter.clear();
        devicesOrgUnitFilter.addAll(helper.getSelectedOrgUnits());
        configureFilterBadgeView();
        refreshDeviceStore(this);
    }

    private void configureFilterBadgeView() {
        if (filterBadgeView == null || this.getActivity() == null) {
            return;
        }

        if (devicesOrgUnitFilter == null || devicesOrgUnitFilter.size() == 0) {
            filterBadgeView.setVisibility(View.GONE);
        } else {
            TitanBadgeDrawable drawable = new TitanBadgeDrawable.Builder()
                    .badgeColor(ContextCompat.getColor(this.getActivity(), R.color.titanRed))
                    .text(String.valueOf(devicesOrgUnitFilter.size()))
                    .build();

            filterBadgeView.setVisibility(View.VISIBLE);
            filterBadgeView.setImageDrawable(drawable);
        }
    }

    @Override
    public void goBack() {
        super.goBack();
        reloadAssetsTimer.cancel();
    }

    @Override
    public void loaded(List<TitanDeviceCategory> categoryList) {
        // Only logs how many categories arrived.
        Log.d(TAG, "loaded categories: " + categoryList.size());
    }

    @Override
    public void onAssetMapReady() {

    }

    /**
     * Header tab selected: point the pager at page 0, switch the hint and tab type, and rebuild
     * the menu to hide the map item.
     */
    @Override
    public void selectedFirstTab() {
        searchView.setQueryHint(getString(R.string.search_user_tags));
        viewPager.setCurrentItem(0);
        currentTabType = LocationTagTabType.USER_TAGS;
        reloadOptionsMenu();
    }

    @Override
    public void selectedSecondTab() {
        // Same steps as the first tab, for page 1; the rebuilt menu now shows the map item.
        searchView.setQueryHint(getString(R.string.search_assets));
        viewPager.setCurrentItem(1);
        currentTabType = LocationTagTabType.ASSET_TAGS;
        reloadOptionsMenu();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page 0 selects the first header tab and any other position selects the second, mirroring
        // getFragment.
        if (position == 0) {
            tabView.selectFirstTab();
        } else {
            tabView.selectSecondTab();
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Index 0 gives the user-tags child and any other index the asset-tags child; getCount limits
     * indexes to 0 and 1.
     */
    private Fragment getFragment(int index) {
        if (index == 0) {
            return userTagsFragment;
        } else {
            return assetTagsFragment;
        }
    }

    /**
     * Serves the two children created in onCreate instead of making new ones.
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed state.
     */
    private class LocationTagsPagerAdapter extends FragmentPagerAdapter {
        public LocationTagsPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return getFragment(position);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
