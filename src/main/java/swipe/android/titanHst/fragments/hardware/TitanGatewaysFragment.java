/*
 * Shows the active device store's gateways in a recycler view, with pull-to-refresh, text search,
 * an org-unit filter, an account switcher in the options menu and a map of all gateways. Every
 * reload goes through refreshDeviceStore with this fragment as listener. devicesUpdated then
 * copies the returned gateways into displayedGateways and the adapter and stops the refresh
 * spinner. Search results from searchGateways replace the same list, and an emptied query triggers
 * a full reload instead. The map is filled by asking loadGatewaysForDisplay for one page at a
 * time, each callback requesting the next, until a page comes back null or empty.
 */
package swipe.android.titanHst.fragments.hardware;

import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.hardware.GatewaysListAdapter;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.fragments.LocationAwareFragment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.hardware.TitanDevices;
import swipe.android.titanHst.model.hardware.TitanGatewaySummary;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanBadgeDrawable;
import swipe.android.titanHst.utils.TitanDevicesFilterHelper;

public class TitanGatewaysFragment extends TitanDevicesFragment implements LocationAwareFragment,
                                                                           TitanDeviceStore.DevicesUpdatedListener,
                                                                           SearchView.OnQueryTextListener,
                                                                           GatewaysListAdapter.GatewaysListAdapterListener,
                                                                           TitanDevicesFilterHelper.TitanDevicesFilterHelperListener {

    private static final String TAG = TitanGatewaysFragment.class.getSimpleName();

    /**
     * Maps the submenu item ids made in inflateMenu to their stores, so onOptionsItemSelected can
     * tell an account switch from other items. Entries are added on each inflate and are not
     * removed here.
     */
    private Map<Integer, TitanDeviceStore> menuItemIdToStoreMap = new HashMap<>();
    private GatewaysListAdapter adapter;
    /**
     * The list last handed to the adapter; refresh results and search results each replace it
     * whole.
     */
    private List<TitanGatewaySummary> displayedGateways = new ArrayList<>();
    /**
     * Page index for map loading: reset to 0 when the map opens, and advanced once per non-empty
     * page.
     */
    private int nextPage = 0;

    /**
     * Non-null while the filter menu is open. filterClicked uses it to avoid opening a second
     * menu, and filterMenuDismissed clears it.
     */
    private TitanDevicesFilterHelper helper = null;
    private ImageView filterBadgeView;

    /**
     * Sets the fields directly on the new instance. The first store in the list becomes active;
     * with an empty list activeDeviceStore is not assigned here.
     */
    public static TitanGatewaysFragment newInstance(TitanUser user, List<TitanDeviceStore> deviceStores) {
        TitanGatewaysFragment fragment = new TitanGatewaysFragment();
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

        // Starts the first load, which later arrives in devicesUpdated. The adapter is only
        // created on the next line, which is why devicesUpdated checks it for null.
        refreshDeviceStore(this);
        // Created here rather than in onCreateView, so the recycler view attaches to the same
        // adapter instance that devicesUpdated fills.
        adapter = new GatewaysListAdapter(getContext(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devices, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        // Pull-to-refresh reloads the store; devicesUpdated turns the spinner off again.
        swipeRefreshLayout.setOnRefreshListener(() -> refreshDeviceStore(this));

        SearchView searchView = (SearchView) view.findViewById(R.id.search_view);
        // Unlimited max width lets the field span the row, and the two iconified calls keep it
        // expanded as a text box. clearFocus at the end drops any focus it took while being set
        // up.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint("Search Gateways...");
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        View filterView = view.findViewById(R.id.filter);
        filterView.setOnClickListener((View v) -> this.filterClicked(v));

        // Kept so configureFilterBadgeView can show the filter count.
        filterBadgeView = (ImageView) view.findViewById(R.id.badge_view);

        return view;
    }

    @Override
    public void loadMoreReached() {
    }

    @Override
    public void locationReceived(Location mLastLocation) {
        if (this.getActivity() == null) {
            return;
        }
    }

    @Override
    public int getTitleStringId() {
        return R.string.gateways;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.device_list_menu, menu);
        menu.findItem(R.id.add_item).setVisible(false);
        MenuItem more = menu.findItem(R.id.more);
        if (deviceStores.size() > 1) {
            more.setVisible(true);
            MenuItem switchAccountsOptionMenuItem = menu.findItem(R.id.switch_accounts_option);
            // Submenu ids start at a random value from 1 to 100 and rise by one per store. For
            // example, a start of 42 with three stores gives ids 42, 43 and 44, each recorded in
            // menuItemIdToStoreMap.
            int index = (int) ( Math.random() * 100 + 1);
            for (int i = 0; i < deviceStores.size(); i++) {
                TitanDeviceStore deviceStore = deviceStores.get(i);
                menuItemIdToStoreMap.put(index, deviceStore);
                // The order argument i keeps the stores in list order, and each item's title is
                // its account name.
                MenuItem switchItem = switchAccountsOptionMenuItem.getSubMenu().add(Menu.NONE, index, i, deviceStore.getAccount().name);
                // Shows the active account's entry in bold. With more than one store, newInstance
                // has already set activeDeviceStore.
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
        }

        return super.onOptionsItemSelected(item);
    }

    private void openAllDevicesMap() {
        if (activeDeviceStore == null) {
            return;
        }
        DevicesMapFragment devicesMapFragment = DevicesMapFragment.newInstance(TitanDeviceModel.GATEWAY_DCMNG1);
        goToFragment(devicesMapFragment);
        // Paging for the new map starts again at the first page.
        nextPage = 0;
        loadNextPageOfMapDevices(devicesMapFragment);
    }

    /**
     * Each non-empty page hands its configurations to the map and then requests the next page from
     * inside the callback. For example, if pages 0 and 1 hold gateways and page 2 is empty, three
     * loads run and nextPage ends at 2.
     */
    private void loadNextPageOfMapDevices(DevicesMapFragment devicesMapFragment) {
        // One set serves the whole run. It is cleared per page, so addDevices gets only the
        // current page's configurations, with equal ones collapsed.
        final Set<swipe.android.titanHst.model.hardware.TitanDeviceConfiguration> importedConfigs = new HashSet<>();
        activeDeviceStore.loadGatewaysForDisplay(nextPage, (devices) -> {
            if (devices == null || devices.size() == 0 || devicesMapFragment == null) {
                return;
            }

            importedConfigs.clear();
            for (TitanGatewaySummary device : devices) {
                importedConfigs.add(device.getConfiguration());
            }

            devicesMapFragment.addDevices(importedConfigs);
            nextPage++;
            loadNextPageOfMapDevices(devicesMapFragment);
        });
    }

    @Override
    public void devicesUpdated(TitanDevices devices) {
        // A new list, so displayedGateways does not share its backing list with devices.gateways.
        displayedGateways = new ArrayList<>(devices.gateways);
        hideLoadingView();
        if (adapter != null) {
            adapter.setGateways(displayedGateways, false);
        }
        // getView is null before the view exists or after it is destroyed, so the spinner is only
        // stopped when there is a view.
        if (getView() != null) {
            ((SwipeRefreshLayout) getView().findViewById(R.id.refresh)).setRefreshing(false);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; results already
        // follow each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // if its reset to "" execute refresh
        if (StringUtils.isEmpty(newText)) {
            // An emptied query reloads the full list instead of searching for an empty string.
            refreshDeviceStore(this);
            return false;
        }

        if (activeDeviceStore != null) {
            // Search results replace displayedGateways as given, without the copy devicesUpdated
            // makes.
            activeDeviceStore.searchGateways(newText, (devices) -> {
                displayedGateways = devices;
                if (adapter != null) {
                    adapter.setGateways(displayedGateways, false);
                }
            });
        }

        return false;
    }

    @Override
    public void selectedGateway(TitanGatewaySummary gateway) {
        goToFragment(GatewayDetailsFragment.newInstance(gateway, activeDeviceStore));
    }

    private void filterClicked(View view) {
        // Gathers the org units of every account into one set, so a unit shared by several
        // accounts appears once.
        Set<TitanOrgUnit> orgUnits = new HashSet<>();
        for (TitanDeviceStore ds : deviceStores) {
            orgUnits.addAll(ds.getAccount().orgUnits);
        }

        if (helper == null) {
            // Gets a copy of the current filter, so changes in the menu reach devicesOrgUnitFilter
            // only through filterHelperOptionSelected.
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
        // Replaces the filter's contents in place with the menu's selection. It then updates the
        // badge and reloads the store.
        devicesOrgUnitFilter.clear();
        devicesOrgUnitFilter.addAll(helper.getSelectedOrgUnits());
        configureFilterBadgeView();
        refreshDeviceStore(this);
    }

    private void configureFilterBadgeView() {

        if (filterBadgeView == null || this.getActivity() == null) {
            return;
        }

        // No selection hides the badge. Otherwise the badge shows the count, so three selected org
        // units give a red badge reading 3.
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
}
