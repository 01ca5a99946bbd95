/*
 * Second step of assigning a user tag: it searches people in the chosen org unit through that
 * unit's core API. Each change to the query sends a search, and the JSON response is parsed into
 * PeopleUser objects for the adapter. Choosing a person shows a confirmation. Confirming passes
 * the person's id to the listener and goes back to the org unit picker.
 */
package swipe.android.titanHst.fragments.hardware;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.hardware.SelectUserAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.PeopleApi;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.people.PeopleUser;
import swipe.android.titanHst.views.AlertView;

public class UserTagSelectUserFragment
        extends BaseFragment
        implements SearchView.OnQueryTextListener, SelectUserAdapter.SelectUserAdapterListener {

    private final static String TAG = UserTagSelectUserFragment.class.getSimpleName();

    // Views
    private RecyclerView recyclerView;
    // Action Listener
    private UserTagSelectUserListener listener;
    // Variables
    private SelectUserAdapter userAdapter;
    /**
     * Gives the core API that is searched and is attached to each parsed PeopleUser.
     */
    private TitanOrgUnit orgUnit;
    /**
     * Counts the searches sent; a response counts only if its generation is still the latest.
     */
    private int searchGeneration;

    /**
     * When false, no adapter is built and the list stays without one.
     */
    public boolean selectOrgUnit = true;

    //
    // Constructor Methods
    //
    public static UserTagSelectUserFragment newInstance(TitanOrgUnit orgUnit, UserTagSelectUserListener listener) {
        UserTagSelectUserFragment newFragment = new UserTagSelectUserFragment();
        newFragment.listener = listener;
        newFragment.orgUnit = orgUnit;
        return newFragment;
    }

    //
    // Life Cycle
    //
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (selectOrgUnit)
            userAdapter = new SelectUserAdapter(getContext(), getCurrentUser(), this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_and_list_users, container, false);

        // Views
        recyclerView = rootView.findViewById(R.id.recycler_view);

        // Layout Manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        // The adapter may be null here, which leaves the list empty.
        setRecyclerViewAdapter(userAdapter);

        // Search View
        SearchView searchView = rootView.findViewById(R.id.searchView);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint(getStringResource(R.string.search_for_a_user));
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // With the listener cleared, the assign action does nothing once the fragment is
        // destroyed.
        listener = null;
        recyclerView = null;
        super.onDestroy();
    }

    //
    // Helper Functions
    //
    private void setRecyclerViewAdapter(RecyclerView.Adapter<?> adapter) {
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    private String getStringResource(int stringResourceId) {
        return getContext().getResources().getString(stringResourceId);
    }

    //
    // Listener Methods
    //

    @Override
    public boolean onQueryTextSubmit(String searchText) {
        // Searches run on every change, so submit adds nothing and is left to the SearchView's
        // default handling.
        return false;
    }

    //
    // SearchView.OnQueryTextListener
    //
    @Override
    public boolean onQueryTextChange(String searchText) {

        // Each text change sends a new search to the org unit's core API. Only a successful
        // response to the most recent search replaces the list. Failures leave the list
        // as it was.
        PeopleApi api = ApiCache.coreApi(orgUnit.core, PeopleApi.class);
        // Example: typing "ab" sends searches 1 and 2. If search 1 answers last, its generation of
        // 1 no longer equals 2, so it is dropped.
        final int generation = ++searchGeneration;

        // The text is sent as typed, including an empty string when the field is cleared.
        api.searchPeople(orgUnit, searchText, 100, 0, false, (success, response) -> {
            if (success && generation == searchGeneration) {
                List<PeopleUser> list = parsePeople(response);
                // The adapter is null when selectOrgUnit was false, and then results are
                // discarded.
                if (userAdapter != null)
                    userAdapter.setPeopleList(list);
            }
        });

        return false;
    }

    //
    // Helpers
    //
    private List<PeopleUser> parsePeople(JSONObject response) {
        // Expects users under "_embedded". If a key is missing or an entry fails, parsing stops;
        // entries before it are kept, so a failure at index 1 returns only index 0.
        List<PeopleUser> list = new ArrayList<>();
        try {
            JSONObject embedded = response.getJSONObject("_embedded");
            JSONArray users = embedded.getJSONArray("users");

            for (int i = 0; i < users.length(); i++) {
                JSONObject jsonObject = users.getJSONObject(i);
                // Each user is tied to the org unit that was searched.
                PeopleUser user = new PeopleUser(jsonObject, orgUnit);
                list.add(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    //
    // SelectUserAdapterListener
    //
    @Override
    public void userSelected(final PeopleUser user) {
        // First and last name are joined with a space.
        String name = user.getFirstName() + " " + user.getLastName();
        //Cancel Action
        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getActivity());
        //Action
        AlertView.AlertViewAction assignAction = new AlertView.AlertViewAction(getStringResource(R.string.assign), () -> {
            // Does nothing if onDestroy has already cleared the listener.
            if (listener != null) {
                // The listener runs before goBack, so the org unit picker starts the assignment
                // while this screen closes.
                listener.selectedUser(user.getId());
                goBack();
            }
        });
        //Dialog
        String promptMessageText = getStringResource(R.string.assign_user_tag_prompt) + " " + name + "?";
        // No heading is passed; the prompt ends with the person's full name and a question mark.
        AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, null, promptMessageText, assignAction, cancelAction, AlertView.AlertViewOrientation.VERTICAL);
        alertView.show();
    }

    //
    // Other Methods
    //

    @Override
    public int getTitleStringId() {
        return R.string.assign_user_tag;
    }

    //
    // Action Listener
    //
    public interface UserTagSelectUserListener {
        /**
         * Receives the chosen person's id; the org unit picker ignores blank ids.
         */
        void selectedUser(String userId);
    }

}
