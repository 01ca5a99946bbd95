/*
 * Shows the beacons of one selected device store in a searchable, filterable list, lets the user
 * switch stores from the options menu, and opens a map or a detail screen. Loads go through the
 * parent's refreshDeviceStore with this fragment as listener, and results arrive in
 * devicesUpdated, which replaces displayedBeacons and passes it to the adapter. The org-unit
 * filter set is shared with the parent class: the filter popup rewrites it, the badge shows its
 * size, and the next refresh sends it to the store. The adapter is built in onCreate and attached
 * to the list in onCreateView, relying on the fragment lifecycle calling onCreate first.
 */
package swipe.android.titanHst.fragments.hardware;

import android.graphics.Typeface;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import swipe.android.titanHst.adapters.hardware.BeaconsListAdapter;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.hardware.TitanBeaconSummary;
import swipe.android.titanHst.model.hardware.TitanDevices;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanBadgeDrawable;
import swipe.android.titanHst.utils.TitanDevicesFilterHelper;

public class TitanBeaconsFragment extends TitanDevicesFragment implements
        TitanDeviceStore.DevicesUpdatedListener, SearchView.OnQueryTextListener,
        BeaconsListAdapter.BeaconListAdapterListener,
        TitanDevicesFilterHelper.TitanDevicesFilterHelperListener {

    private static final String TAG = "TitanBeaconsFragment";
    private BeaconsListAdapter adapter;
    /**
     * Maps the generated submenu item ids back to their store, so onOptionsItemSelected can tell a
     * store choice from other menu items.
     */
    private Map<Integer, TitanDeviceStore> menuItemIdToStoreMap = new HashMap<>();
    private List<TitanBeaconSummary> displayedBeacons = new ArrayList<>();
    /**
     * Page index for map loading: reset to 0 each time the map opens and increased after each
     * non-empty page.
     */
    private int nextPage = 0;
    private ImageView filterBadgeView;
    /**
     * Non-null only while the filter popup is open; filterClicked will not open a second popup and
     * filterMenuDismissed clears it.
     */
    private TitanDevicesFilterHelper helper = null;

    /**
     * Sets the parent's fields directly and makes the first store active; with an empty list
     * activeDeviceStore stays null, so onCreate neither shows the loading view nor refreshes.
     */
    public static TitanBeaconsFragment newInstance(TitanUser user, List<TitanDeviceStore> deviceStores) {
        TitanBeaconsFragment fragment = new TitanBeaconsFragment();
        fragment.user = user;
        fragment.deviceStores = deviceStores;
        if (deviceStores.size() > 0) {
            fragment.activeDeviceStore = deviceStores.get(0);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an active store nothing loads, so no loading view is shown.
        if (activeDeviceStore != null) {
            showLoadingView();
        }
        reloadTitle();
        reloadOptionsMenu();

        if (activeDeviceStore != null) {
            // The store answers through devicesUpdated, which hides the loading view again.
            refreshDeviceStore(this);
        }

        adapter = new BeaconsListAdapter(getContext(), this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devices, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager managerLinear = new LinearLayoutManager(getActivity());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(managerLinear);
        recyclerView.setAdapter(adapter);

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.refresh);
        // Pull to refresh reloads with the current filter, and devicesUpdated turns the spinner
        // off.
        swipeRefreshLayout.setOnRefreshListener(() -> refreshDeviceStore(TitanBeaconsFragment.this));

        SearchView searchView = view.findViewById(R.id.search_view);
        // Full width, expanded and then unfocused, so the search field is visible without taking
        // focus when the screen opens.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint("Search Beacons...");
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        view.findViewById(R.id.filter).setOnClickListener(v -> filterClicked(v));

        filterBadgeView = view.findViewById(R.id.badge_view);

        return view;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.device_list_menu, menu);

        // The add action is hidden here; the More entry with its account switcher shows only when
        // there is more than one store.
        menu.findItem(R.id.add_item).setVisible(false);

        MenuItem moreItem = menu.findItem(R.id.more);
        if (deviceStores.size() > 1) {
            moreItem.setVisible(true);

            MenuItem switchAccountsItem = menu.findItem(R.id.switch_accounts_option);
            // Submenu ids start at a random base from 1 to 100 and rise by one per store; for
            // example, base 37 with three stores gives ids 37, 38 and 39, each mapped to its
            // store.
            int index = (int) (Math.random()*100+1);
            for (int i = 0; i < deviceStores.size(); i++) {
                TitanDeviceStore deviceStore = deviceStores.get(i);

                menuItemIdToStoreMap.put(index, deviceStore);

                MenuItem item = switchAccountsItem.getSubMenu().add(Menu.NONE, index, i, deviceStore.getAccount().name);
                // The active store's entry is set in bold so the user sees which account is
                // loaded.
                if (activeDeviceStore.equals(deviceStore)) {
                    SpannableString spanString = new SpannableString(item.getTitle());
                    spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
                    item.setTitle(spanString);
                }

                index++;
            }
        } else {
            moreItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.location) {
            openAllDevicesMap();
            return true;
        } else if(menuItemIdToStoreMap.containsKey(item.getItemId())) {
            showLoadingView();
            activeDeviceStore = menuItemIdToStoreMap.get(item.getItemId());
            refreshDeviceStore(this);
            reloadOptionsMenu();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs an active store; resets paging, opens the map first and then feeds beacon pages into
     * it.
     */
    private void openAllDevicesMap() {
        if (activeDeviceStore == null) {
            return;
        }
        nextPage = 0;
        DevicesMapFragment fragment = DevicesMapFragment.newInstance(TitanDeviceModel.BEACON_B1);
        goToFragment(fragment);
        loadNextPageOfMapDevices(fragment);
    }

    /**
     * Each callback turns one page of summaries into their configurations, adds them to the map
     * and asks for the next page; a null or empty page ends the chain. For example, items on pages
     * 0 and 1 and an empty page 2 give two addDevices calls and leave nextPage at 2.
     */
    private void loadNextPageOfMapDevices(DevicesMapFragment fragment) {
        Set moreBeacons = new HashSet<>();
        activeDeviceStore.loadBeaconsForDisplay(nextPage, beaconSummaries -> {
            if (beaconSummaries == null || beaconSummaries.size() == 0) {
                return;
            }
            if (fragment != null) {
                // Cleared per page so the set holds only the current page's configurations.
                moreBeacons.clear();
                for (Object beaconSummary: beaconSummaries) {
                    TitanBeaconSummary summary = (TitanBeaconSummary) beaconSummary;
                    moreBeacons.add(summary.getConfiguration());
                }
                fragment.addDevices(moreBeacons);
                nextPage++;
                // Keep paging until an empty page comes back
                loadNextPageOfMapDevices(fragment);
            }
        });
    }

    @Override
    public int getTitleStringId() {
        return R.string.beacons;
    }

    /**
     * Copies the store's beacons into a new list; the adapter and view checks cover results that
     * arrive while the view does not exist.
     */
    @Override
    public void devicesUpdated(TitanDevices devices) {
        displayedBeacons = new ArrayList<>(devices.beacons);

        hideLoadingView();
        if (adapter != null) {
            adapter.setBeacons(displayedBeacons, false);
        }
        if (getView() != null) {
            SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.refresh);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void loadMoreReached() {

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * An empty query restores the full list through a normal refresh; otherwise the store's search
     * results replace the displayed list. Returning false leaves default handling to the
     * SearchView.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (StringUtils.isEmpty(newText)) {
            refreshDeviceStore(this);
            return false;
        }

        if (activeDeviceStore != null) {
            activeDeviceStore.searchBeacons(newText, beaconSummaries -> {
                displayedBeacons = beaconSummaries;

                if (adapter != null) {
                    adapter.setBeacons(displayedBeacons, false);
                }
            });
        }

        return false;
    }

    @Override
    public void selectedBeacon(TitanBeaconSummary beacon) {
        // Passes the active store along so the detail screen works with the same account.
        BeaconDetailsFragment fragment = BeaconDetailsFragment.newInstance(beacon, activeDeviceStore);
        goToFragment(fragment);
    }

    /**
     * Offers the org units of every store's account, merged into a set so each unit appears once,
     * and gives the popup a copy of the current filter so it stays unchanged until an option is
     * picked.
     */
    private void filterClicked(View view) {
        Set<TitanOrgUnit> orgUnits = new HashSet<>();
        for (TitanDeviceStore deviceStore: deviceStores) {
            orgUnits.addAll(deviceStore.getAccount().orgUnits);
        }

        if (helper == null) {
            helper = new TitanDevicesFilterHelper(orgUnits, new HashSet<>(this.devicesOrgUnitFilter), TitanBeaconsFragment.this);
            dimView();
            helper.showFilterMenu(view);
        }
    }

    @Override
    public void filterMenuDismissed() {
        helper = null;
        hideLoadingView();
    }

    /**
     * Replaces the shared filter with the popup's selection, updates the badge, then reloads,
     * which sends the filter to the store when it is not empty.
     */
    @Override
    public void filterHelperOptionSelected(TitanDevicesFilterHelper helper) {
        devicesOrgUnitFilter.clear();
        devicesOrgUnitFilter.addAll(helper.getSelectedOrgUnits());
        configureFilterBadgeView();

        refreshDeviceStore(TitanBeaconsFragment.this);
    }

    /**
     * Skips when the view or activity is missing. The badge shows the number of selected org
     * units, for example "2" for two units, and is hidden when none are selected.
     */
    private void configureFilterBadgeView() {
        if (filterBadgeView == null || getActivity() == null) {
            return;
        }

        if (devicesOrgUnitFilter == null || devicesOrgUnitFilter.size() == 0) {
            filterBadgeView.setVisibility(View.GONE);
        } else {
            TitanBadgeDrawable badge = new TitanBadgeDrawable.Builder()
                    .badgeColor(ContextCompat.getColor(getActivity(), R.color.titanRed))
                    .text(String.valueOf(devicesOrgUnitFilter.size()))
                    .build();
            filterBadgeView.setVisibility(View.VISIBLE);
            filterBadgeView.setImageDrawable(badge);
        }
    }
}
