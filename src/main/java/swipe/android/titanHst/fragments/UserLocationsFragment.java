/*
 * A screen for searching people in an org unit where the user holds tracking admin permissions,
 * loading them a page at a time into a list, and showing a chosen person's location on a map. Each
 * search records a fresh request id, and callbacks whose id is no longer current are dropped, so
 * only the latest query fills the list. Opening the map starts a location poll that repeats every
 * five seconds while the map fragment is attached. A poll counter captured by each request and
 * timer stops earlier poll chains once a newer one starts.
 */
package swipe.android.titanHst.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.UserLocationsListAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.PeopleApi;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanUserLocation;
import swipe.android.titanHst.model.people.PeopleUser;

/**
 * Acts as the search bar listener, the map fragment listener and the list adapter listener, so
 * query typing, list paging, row taps and map readiness all call back into this one instance.
 */
public class UserLocationsFragment extends BaseFragment
        implements SearchView.OnQueryTextListener,
        UserLocationsMapFragment.ContactMapFragmentListener,
        UserLocationsListAdapter.UserLocationsListAdapterListener {
    private final static String TAG = "UserLocationsFragment";

    @Override
    public int getTitleStringId() {
        return R.string.track_users;
    }

    /**
     * Page size sent with each search; it also sets the offset step for paging and the row count
     * that signals more results.
     */
    private final int SEARCH_LIMIT = 100;
    private List<TitanOrgUnit> selectableOrgUnits;
    private TitanOrgUnit selectedOrgUnit;
    private UserLocationsListAdapter adapter;
    /**
     * Links the random submenu ids made in inflateMenu to org units, so onOptionsItemSelected can
     * tell an org pick from any other menu item.
     */
    private Map<Integer, TitanOrgUnit> menuItemIdToOrgMap = new HashMap<>();
    private String currentSearchQuery = "";
    private PeopleUser selectedUser;
    private int searchOffset = 0;
    private boolean newSearchList = false;
    private UserLocationsMapFragment mapFragment;
    /**
     * Set anew by each getUsersList call; a response whose captured id differs from this one is
     * ignored.
     */
    private String currentSearchId;
    /**
     * True while a request that will replace the list is in flight; loadMoreReached checks it so a
     * page is not appended onto results that are about to be replaced.
     */
    private boolean newSearchPending = false;
    /**
     * Counter for the location poll; callbacks and delayed posts keep the value from when they
     * were made and do nothing once it has moved on.
     */
    private int locationPollId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectableOrgUnits = getUser().orgUnitsWithUserTrackingAdminPermissions();
        // The first permitted org unit becomes the default selection, and an empty list leaves the
        // selection null.
        if (selectableOrgUnits.size() > 0) {
            selectedOrgUnit = selectableOrgUnits.get(0);
        }
        adapter = new UserLocationsListAdapter(getContext(), this);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(
                R.layout.fragment_search_and_list_users,
                container,
                false
        );
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // Setup recycler view
        recyclerView.setLayoutManager(linearLayoutManager);
        if (getActivity() != null) {
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                    getActivity(),
                    DividerItemDecoration.VERTICAL
            );
            recyclerView.addItemDecoration(dividerItemDecoration);
        }
        recyclerView.setAdapter(adapter);

        // Setup Search bar
        final SearchView searchView = rootView.findViewById(R.id.searchView);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint(getString(R.string.search_for_a_user));
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        // initial call auto loads to query: ""
        showLoadingView();
        // newSearchList is still false here, so this first page goes through addUsersToList rather
        // than setUsersList.
        getUsersList();
        return rootView;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.user_locations_menu, menu);
        // With no user, the menu keeps its inflated defaults and no org items are added.
        if (getUser() == null) return;

        MenuItem moreMenuItem = menu.findItem(R.id.more);
        if (selectableOrgUnits.size() > 1) {
            moreMenuItem.setVisible(true);
            MenuItem selectOrganizationMenuItem = menu.findItem(R.id.select_organization_option);
            // A random base from 1 to 100, then one id per org in order; a base of 42 with three
            // orgs gives ids 42, 43 and 44. The orgIndex order argument keeps the submenu in list
            // order.
            int menuItemId = (int) (Math.random() * 100) + 1;
            for (int orgIndex = 0; orgIndex < selectableOrgUnits.size(); orgIndex++) {
                TitanOrgUnit orgUnit = selectableOrgUnits.get(orgIndex);
                menuItemIdToOrgMap.put(menuItemId, orgUnit);
                MenuItem menuItem = selectOrganizationMenuItem
                        .getSubMenu()
                        .add(0, menuItemId, orgIndex, orgUnit.name);
                // Bold marks the org currently in use.
                if (selectedOrgUnit.equals(orgUnit)) {
                    SpannableString s = new SpannableString(menuItem.getTitle());
                    s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
                    menuItem.setTitle(s);
                }
                menuItemId++;
            }
        } else {
            moreMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (menuItemIdToOrgMap.containsKey(item.getItemId())) {
            // Choosing the org already selected does nothing and skips the reload.
            if (selectedOrgUnit == menuItemIdToOrgMap.get(item.getItemId())) {
                return false;
            }

            selectedOrgUnit = menuItemIdToOrgMap.get(item.getItemId());
            // Marks the next results to replace the list and restarts paging at offset 0, then
            // rebuilds the menu so the bold mark moves to the new org.
            newSearchList = true;
            searchOffset = 0;
            showLoadingView();
            getUsersList();
            reloadOptionsMenu();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapFragment = null;
    }

    private void getUsersList() {
        Log.d(TAG, "searchQuery: " + currentSearchQuery + "\tSelectedOrg: " + selectedOrgUnit.name);
        // Captured so the callback files results under the org that was searched, even if the
        // selection changes before the reply.
        final TitanOrgUnit apiSelectedOrgUnit = selectedOrgUnit;
        String id = UUID.randomUUID().toString();
        currentSearchId = id;
        final boolean apiNewSearchList = newSearchList;
        // The flag is cleared after it is copied, so a later paging call appends unless something
        // sets it again.
        newSearchPending = apiNewSearchList;
        newSearchList = false;

        ApiCache
                .coreApi(selectedOrgUnit.core, PeopleApi.class)
                .searchPeople(
                        apiSelectedOrgUnit,
                        currentSearchQuery,
                        SEARCH_LIMIT,
                        searchOffset,
                        true,
                        (requestSuccess, response) -> {
                                // Runs for every reply, including failed and outdated ones.
                                hideLoadingView();
                                // Only the latest request may clear the pending flag; a stale
                                // reply leaves it as the newer request set it.
                                if (id.equals(currentSearchId)) newSearchPending = false;
                                // Ignore failed requests and responses of outdated searches
                                if (!requestSuccess || response == null || !id.equals(currentSearchId)) return;

                                JSONObject embeddedObject = response.optJSONObject("_embedded");
                                JSONArray usersArray = embeddedObject == null ? null : embeddedObject.optJSONArray("users");
                                List<PeopleUser> newUsers = parseUsersList(usersArray, apiSelectedOrgUnit);
                                // A full page means there may be more. With a limit of 100, 100
                                // entries gives true and 99 gives false. Entries that fail to
                                // parse are dropped from the list but still counted here.
                                boolean hasMoreResults = usersArray != null && SEARCH_LIMIT <= usersArray.length();
                                // A new search or org change replaces the adapter's rows, while
                                // paging appends to them.
                                if (apiNewSearchList) {
                                    adapter.setUsersList(
                                            apiSelectedOrgUnit,
                                            newUsers,
                                            hasMoreResults
                                    );
                                } else {
                                    adapter.addUsersToList(
                                            apiSelectedOrgUnit,
                                            newUsers,
                                            hasMoreResults
                                    );
                                }
                        }
                );
    }

    /**
     * Turns the users array into model objects for one org. An entry that throws while being read
     * or built is skipped, so the list can be shorter than the array.
     */
    private List<PeopleUser> parseUsersList(JSONArray jsonArray, TitanOrgUnit orgUnit) {
        List<PeopleUser> newUsers = new ArrayList<>();
        try {
            // A missing "_embedded" object or "users" array gives a null array and an empty list.
            if (jsonArray == null) {
                return newUsers;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    PeopleUser user = new PeopleUser(jsonObject, orgUnit);
                    newUsers.add(user);
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newUsers;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the search view; searches start from
        // onQueryTextChange instead.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every text change starts a new search from offset 0 that replaces the list; replies to
        // earlier keystrokes fail the id check and are dropped.
        searchOffset = 0;
        currentSearchQuery = newText;
        newSearchList = true;
        getUsersList();
        return false;
    }

    @Override
    public void loadMoreReached() {
        // Pages advance by the limit: offsets 0, 100, 200. newSearchList stays false, so results
        // are appended. No page is loaded while a new search is still pending.
        if (newSearchPending) return;
        searchOffset += SEARCH_LIMIT;
        getUsersList();
    }

    /**
     * Fetches the tapped person's location once and opens the map with it, or shows an error if
     * the request fails.
     */
    @Override
    public void selectedUser(PeopleUser user) {
        Log.d(TAG, "selectedUser: " + user.getName());
        selectedUser = user;
        ApiCache.getLocationApi().getUserLocations(
                selectedUser.getId(),
                selectedUser.getManageToken(),
                (success, response) -> {
                    if (!success) {
                        showError(R.string.failed_to_load_user_location);
                        return;
                    }
                    goToUserLocationMap(new TitanUserLocation(response));
                }
        );
    }

    public void goToUserLocationMap(TitanUserLocation userLocation) {
        // Returns early when no user has been chosen.
        if (selectedUser == null) return;
        mapFragment = UserLocationsMapFragment.newInstance(
                this,
                "User Location",
                new UserLocationsMapFragment.ContactInfo(
                        selectedUser.getEmail(),
                        selectedUser.getName(),
                        selectedUser.getPhone(),
                        userLocation,
                        userLocation.timestamp.getTime(),
                        userLocation.getBeacons()
                )
        );
        goToFragment(mapFragment);
    }

    @Override
    public void onContactMapReady() {
        // Readiness is ignored when no map fragment is held, for example after onDestroy cleared
        // it.
        if (mapFragment == null) {
            return;
        }

        // Raising the counter cuts off any poll chain left from an earlier map, so only the chain
        // started here keeps running.
        locationPollId++;
        getUpdatedUserLocation();
    }

    private void getUpdatedUserLocation() {
        if (selectedUser == null) {
            return;
        }

        final int pollId = locationPollId;
        ApiCache.getLocationApi().getUserLocations(
                selectedUser.getId(),
                selectedUser.getManageToken(),
                (success, response) -> {
                    // A reply from a superseded poll is dropped and does not schedule another
                    // poll.
                    if (pollId != locationPollId) return;
                    if (!success) {
                        showError(R.string.failed_to_load_user_location);
                        // A failed fetch still schedules the next poll, so errors do not stop
                        // tracking.
                        scheduleLocationPoll();
                        return;
                    }
                    updateUserLocationMap(new TitanUserLocation(response));
                }
        );
    }

    private void updateUserLocationMap(TitanUserLocation userLocation) {
        // The map may be gone by the time the reply arrives; then the marker is not drawn and no
        // further poll is scheduled.
        if (mapFragment == null) {
            return;
        }

        UserLocationsMapFragment.ContactInfo contactInfo = new UserLocationsMapFragment.ContactInfo(
                selectedUser.getEmail(),
                selectedUser.getName(),
                selectedUser.getPhone(),
                userLocation,
                userLocation.timestamp.getTime(),
                userLocation.getBeacons()
        );

        mapFragment.addMarker(
                selectedUser.getId(),
                userLocation,
                contactInfo,
                UserLocationsMapFragment.MarkerType.SAFE,
                true
        );

        // Poll the location again while the map is shown
        scheduleLocationPoll();
    }

    private void scheduleLocationPoll() {
        // Stops the chain once the map fragment is cleared or no longer attached.
        if (mapFragment == null || !mapFragment.isAdded()) return;
        final int pollId = locationPollId;
        // Runs on the main thread after 5000 ms, and checks the counter again in case a newer map
        // started during the wait.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (pollId == locationPollId) getUpdatedUserLocation();
        }, 5000);
    }
}
