/*
 * Lets the user pick people within one org unit. The list shows the current picks until text is
 * typed into the search field, then switches to search results fetched from the people API;
 * tapping a result adds it and switches back. The picks are edited on a copy held by the
 * selected-users adapter, and only the Done menu item hands that set back to the listener along
 * with the org unit. Each search is tagged with a random id, so only the latest query's response
 * updates the results.
 */
package swipe.android.titanHst.fragments.broadcasts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.broadcasts.BroadcastIndividualRecipientsSelectedUsersAdapter;
import swipe.android.titanHst.adapters.broadcasts.BroadcastIndividualRecipientsUsersSearchAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.PeopleApi;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.people.PeopleUser;

/**
 * This fragment allows the user to add recipients to a broadcast
 *
 */
public class BroadcastIndividualRecipientsUsersFragment extends BaseFragment implements SearchView.OnQueryTextListener, BroadcastIndividualRecipientsUsersSearchAdapter.AddUsersAdapterListener {

    private RecyclerView recyclerView;

    private TitanOrgUnit orgUnit;
    private BroadcastIndividualRecipientsUsersListener listener;

    /**
     * The selection passed in by the caller. It may be null, and it is copied in onCreate rather
     * than edited directly.
     */
    private Set<PeopleUser> selectedUsers;

    // Search
    private String currentSearchId;
    /**
     * Holds the results of the latest search and is shown only while the query text is not empty.
     */
    private BroadcastIndividualRecipientsUsersSearchAdapter userSearchAdapter;

    /**
     * Holds the working selection and is shown while the query text is empty.
     */
    private BroadcastIndividualRecipientsSelectedUsersAdapter selectedUsersAdapter;

    public interface BroadcastIndividualRecipientsUsersListener {
        void doneSelected(TitanOrgUnit orgUnit, Set<PeopleUser> selectedUsers);
    }

    public static BroadcastIndividualRecipientsUsersFragment newInstance(BroadcastIndividualRecipientsUsersListener listener, TitanOrgUnit orgUnit,
                                                                         Set<PeopleUser> selectedUsers) {
        BroadcastIndividualRecipientsUsersFragment fragment = new BroadcastIndividualRecipientsUsersFragment();
        fragment.listener = listener;
        fragment.orgUnit = orgUnit;
        fragment.selectedUsers = selectedUsers;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userSearchAdapter = new BroadcastIndividualRecipientsUsersSearchAdapter(getContext(), this);

        // A copy, so picks made here do not change the caller's set unless Done returns them. A
        // null or empty input starts an empty selection.
        Set<PeopleUser> selectedUsers = new HashSet<>();
        if(this.selectedUsers != null && !this.selectedUsers.isEmpty()) {
            selectedUsers.addAll(this.selectedUsers);
        }
        selectedUsersAdapter = new BroadcastIndividualRecipientsSelectedUsersAdapter(getContext(), selectedUsers);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_and_list_users, container, false);

        // RecyclerView
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The selection list is shown first, and onQueryTextChange swaps adapters as text is typed
        // or cleared.
        recyclerView.setAdapter(selectedUsersAdapter);

        // Search View
        SearchView searchView = (SearchView) view.findViewById(R.id.searchView);
        // The unlimited max width lets the field fill the row. It stays expanded rather than
        // iconified, and focus is cleared at the end so it does not start focused.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint(getStringResource(R.string.search_all_users));
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        return view;
    }

    @Override
    public void onDestroy() {
        listener = null;
        recyclerView = null;
        super.onDestroy();
    }

    private void setRecyclerViewAdapter(RecyclerView.Adapter<?> adapter) {
        // The view may already be gone when a query change arrives, and then the swap is skipped.
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    private String getStringResource(int resourceId) {
        return getContext().getResources().getString(resourceId);
    }

    @Override
    public String getTitleString() {
        // Falls back to a fixed label when no org unit was given.
        if (orgUnit != null) {
            return orgUnit.name;
        } else {
            return "Add Users";
        }
    }

    public boolean onQueryTextChange(String newText) {
        // Clearing the query brings back the selection list, and any other text shows the search
        // adapter and starts a new search. Returning false lets the SearchView apply its default
        // handling.
        if (newText.length()==0) {
            setRecyclerViewAdapter(selectedUsersAdapter);
            return false;
        } else {
            setRecyclerViewAdapter(userSearchAdapter);
            findUsersWithinText(newText);
        }


        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    // Search

    private void findUsersWithinText(String query) {
        // Requires orgUnit: its core selects the API instance, and the unit is passed to the
        // search and to each parsed user.
        PeopleApi peopleApi = ApiCache.coreApi(orgUnit.core, PeopleApi.class);

        String searchId = UUID.randomUUID().toString();
        // Overwriting the id makes any earlier request still in flight stale, because the callback
        // compares its captured id with this field. For the queries a and then ab, only the ab
        // response reaches the adapter.
        currentSearchId = searchId;

        peopleApi.searchPeople(orgUnit, query, 100, 0, false, (success, jsonObject) -> {
            if (!success || jsonObject == null) {
                return;
            }

            ArrayList<PeopleUser> users = new ArrayList<>();
            // Results are read from _embedded.users. If the object or the array is missing, the
            // callback ends without changing the list.
            JSONObject embedded = jsonObject.optJSONObject("_embedded");
            JSONArray usersArray = embedded == null ? null : embedded.optJSONArray("users");

            if (!searchId.equals(currentSearchId) || usersArray == null) {
                return;
            }

            for (int i = 0; i < usersArray.length(); i++) {
                // An entry that cannot be read or turned into a PeopleUser is skipped, and the
                // others are kept.
                try {
                    JSONObject user = usersArray.getJSONObject(i);

                    users.add(new PeopleUser(user, orgUnit));

                } catch (Exception ignored) {
                }
            }

            userSearchAdapter.updateUserList(users);

        });

    }

    @Override
    public void addUserSelected(PeopleUser user) {
        // Goes back to the selection list so the added user is visible; the query text is left
        // unchanged.
        recyclerView.setAdapter(selectedUsersAdapter);
        selectedUsersAdapter.addUserToList(user);
    }

    // MARK: Menu Options

    @Override
    public void inflateMenu(Menu menu, MenuInflater menuInflater) {
        super.inflateMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.done_menu, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.done_item:
                // Hands back the adapter's set, not the original, together with the org unit. The
                // sites fragment then goes back and stores or removes the entry.
                listener.doneSelected(orgUnit, selectedUsersAdapter.getSelectedUsers());
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
