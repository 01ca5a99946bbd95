/*
 * Lists alert buttons from one of several device stores, with search, pull-to-refresh, an org-unit
 * filter and a menu for switching between stores. The fragment registers itself as the
 * DevicesUpdatedListener whenever it asks the active store to refresh. devicesUpdated then copies
 * the results into displayedAlertButtons, hides the loading view and updates the adapter. A
 * non-empty search goes to the store's searchAlertButtons, whose callback replaces the shown list.
 * Choosing filter options rewrites the inherited devicesOrgUnitFilter and refreshes, and choosing
 * another store from the menu replaces activeDeviceStore, refreshes and rebuilds the menu.
 */
package swipe.android.titanHst.fragments.hardware;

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
import swipe.android.titanHst.adapters.hardware.AlertButtonsListAdapter;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.hardware.TitanAlertButton;
import swipe.android.titanHst.model.hardware.TitanDevices;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanBadgeDrawable;
import swipe.android.titanHst.utils.TitanDevicesFilterHelper;

public class TitanAlertButtonsFragment extends TitanDevicesFragment implements TitanDeviceStore.DevicesUpdatedListener,
        SearchView.OnQueryTextListener, AlertButtonsListAdapter.AlertButtonListAdapterListener,
        TitanDevicesFilterHelper.TitanDevicesFilterHelperListener {
    private static final String TAG = TitanAlertButtonsFragment.class.getSimpleName();
    private AlertButtonsListAdapter adapter;
    private ImageView filterBadgeView;
    /**
     * Links the generated ids of the store-switch submenu items to their stores. It is filled in
     * inflateMenu and read in onOptionsItemSelected.
     */
    private Map<Integer, TitanDeviceStore> menuItemIdToStoreMap = new HashMap<>();
    /**
     * Holds whichever list was handed to the adapter last, whether it came from a refresh or from
     * a search.
     */
    private List<TitanAlertButton> displayedAlertButtons = new ArrayList<>();
    /**
     * Non-null only while the filter menu is open, which stops a second click from opening another
     * menu.
     */
    private TitanDevicesFilterHelper helper = null;

    public static TitanAlertButtonsFragment newInstance(TitanUser user, List<TitanDeviceStore> deviceStores) {
        TitanAlertButtonsFragment newInstance = new TitanAlertButtonsFragment();
        newInstance.user = user;
        newInstance.deviceStores = deviceStores;
        // With an empty list, activeDeviceStore stays null, and onCreate then skips both the
        // loading view and the refresh.
        if (deviceStores.size() > 0)
            newInstance.activeDeviceStore = deviceStores.get(0);
        return newInstance;
    }

    // Lifecycle Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With an active store, the loading view stays up until devicesUpdated hides it. While it
        // is visible, shouldGoBack blocks back navigation.
        if (activeDeviceStore != null)
            showLoadingView();
        reloadTitle();
        reloadOptionsMenu();

        if (activeDeviceStore != null)
            refreshDeviceStore(this);
        // devicesUpdated checks the adapter for null, so a result that arrives before this line
        // does not fail.
        adapter = new AlertButtonsListAdapter(getContext(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_devices, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(this.getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        SwipeRefreshLayout refresh = rootView.findViewById(R.id.refresh);
        // Pull-to-refresh goes through the same listener path, and devicesUpdated turns off the
        // spinner when the result arrives.
        refresh.setOnRefreshListener(() -> refreshDeviceStore(TitanAlertButtonsFragment.this));

        SearchView searchView = rootView.findViewById(R.id.search_view);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint(getString(R.string.search_alert_buttons));
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        rootView.findViewById(R.id.filter).setOnClickListener(v -> filterClicked(v));
        filterBadgeView = rootView.findViewById(R.id.badge_view);
        return rootView;
    }

    @Override
    public int getTitleStringId() {
        return R.string.alert_buttons;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.device_list_menu, menu);
        menu.findItem(R.id.location).setVisible(false);
        MenuItem more = menu.findItem(R.id.more);
        // The store-switch submenu is offered only when there are at least two stores.
        if (deviceStores.size() > 1) {
            more.setVisible(true);
            MenuItem switchAccounts = menu.findItem(R.id.switch_accounts_option);
            // The random value lies between 1 and 100, and the ids after it are consecutive. For
            // example, a start of 37 with three stores gives ids 37, 38 and 39, and the order
            // argument i keeps the items in list order.
            int startingValue = (int) (Math.random() * 100 + 1);
            for (int i = 0; i < deviceStores.size(); i++) {
                TitanDeviceStore deviceStore = deviceStores.get(i);
                menuItemIdToStoreMap.put(startingValue, deviceStore);
                MenuItem menuItem = switchAccounts.getSubMenu().add(Menu.NONE, startingValue, i, deviceStore.getAccount().name);
                // activeDeviceStore is non-null here, because with two or more stores newInstance
                // set it to the first one. The active store's name is shown in bold.
                if (activeDeviceStore.equals(deviceStore)) {
                    SpannableString spanString = new SpannableString(menuItem.getTitle());
                    spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanString.length(), 0);
                    menuItem.setTitle(spanString);
                }
                startingValue++;
            }
        } else {
            more.setVisible(false);
        }
    }

    @Override
    public boolean shouldGoBack() {
        // Back navigation is refused while the loading view is visible, that is, until a refresh
        // result has arrived.
        return !loadingViewVisible();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_item) {
            goToFragment(AddAlertButtonSelectTypeFragment.newInstance(activeDeviceStore));
        } else if (menuItemIdToStoreMap.containsKey(item.getItemId())) {
            // The loading view comes up first so that back is blocked until the new store's
            // devicesUpdated call hides it.
            showLoadingView();
            activeDeviceStore = menuItemIdToStoreMap.get(item.getItemId());
            refreshDeviceStore(TitanAlertButtonsFragment.this);
            // The menu is rebuilt so that the bold entry moves to the newly chosen store.
            reloadOptionsMenu();
        }
        // super is called in every case, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    // -------------------------------------------------------------------------------------------
    // DevicesUpdatedListener
    // -------------------------------------------------------------------------------------------

    @Override
    public void devicesUpdated(TitanDevices devices) {
        // The result is copied into a new ArrayList, so the fragment and the adapter hold a list
        // separate from devices.alertButtons.
        displayedAlertButtons = new ArrayList<>(devices.alertButtons);
        hideLoadingView();
        if (adapter != null) {
            adapter.setAlertButtons(displayedAlertButtons, false);
        }
        // getView can be null when the result arrives before the view exists or after it has gone,
        // so the spinner is touched only when a view is present.
        if (getView() != null) {
            SwipeRefreshLayout refresh = getView().findViewById(R.id.refresh);
            refresh.setRefreshing(false);
        }
    }

    @Override
    public void loadMoreReached() {

    }

    // -------------------------------------------------------------------------------------------
    // SearchView.OnQueryTextListener
    // -------------------------------------------------------------------------------------------

    @Override
    public boolean onQueryTextSubmit(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // StringUtils.isEmpty is true for both null and an empty string. Clearing the search
        // therefore reloads the full list through a refresh instead of running a search.
        if (StringUtils.isEmpty(newText)) {
            refreshDeviceStore(this);
            return false;
        }
        if (activeDeviceStore != null) {
            // The search result arrives through this callback and replaces both the stored list
            // and the adapter contents. No loading view is shown during a search.
            activeDeviceStore.searchAlertButtons(newText, (displayedAlertButtons) -> {
                this.displayedAlertButtons = displayedAlertButtons;
                if (adapter != null)
                    adapter.setAlertButtons(displayedAlertButtons, false);
            });
        }
        return false;
    }

    // -------------------------------------------------------------------------------------------
    // AlertButtonListAdapterListener
    // -------------------------------------------------------------------------------------------

    @Override
    public void selectedAlertButton(TitanAlertButton alertButton) {
        Log.d(TAG, "Selected Alert Button: " + alertButton.getDisplayableSerialNumber());
        // The details screen reports edits through this lambda, which passes the updated button on
        // to the active store.
        goToFragment(AlertButtonDetailsFragment.newInstance(alertButton, activeDeviceStore,
                (updatedAlertButton) -> activeDeviceStore.alertButtonUpdated(updatedAlertButton)));
    }

    private void filterClicked(View view) {
        // Org units from every store are merged into a HashSet, which drops units that are equal.
        Set<TitanOrgUnit> orgUnits = new HashSet<>();
        for (TitanDeviceStore deviceStore : deviceStores) {
            orgUnits.addAll(deviceStore.getAccount().orgUnits);
        }
        if (helper == null) {
            // The helper receives a copy of the current filter, so changes made inside the menu
            // reach devicesOrgUnitFilter only through filterHelperOptionSelected.
            helper = new TitanDevicesFilterHelper(orgUnits, new HashSet<>(devicesOrgUnitFilter), this);
            dimView();
            helper.showFilterMenu(view);
        }
    }

    @Override
    public void filterMenuDismissed() {
        // Clearing the helper allows the next filter click to open the menu again.
        helper = null;
        hideLoadingView();
    }

    @Override
    public void filterHelperOptionSelected(TitanDevicesFilterHelper helper) {
        // The inherited set is updated in place, since refreshDeviceStore reads
        // devicesOrgUnitFilter.
        devicesOrgUnitFilter.clear();
        devicesOrgUnitFilter.addAll(helper.getSelectedOrgUnits());
        configureFilterBadgeView();
        refreshDeviceStore(this);
    }

    private void configureFilterBadgeView() {
        if (filterBadgeView != null && getActivity() != null) {
            // With no filter, or an empty one, the badge is hidden. Otherwise it shows the number
            // of selected units, so three units give a red badge reading 3.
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
}
