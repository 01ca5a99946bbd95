/*
 * Searches the people of one org unit as the user types, and after a confirmation passes the
 * chosen user's id back to its listener and leaves. Each text change starts a searchPeople call
 * through the unit's core API. Replies are parsed from "_embedded.users" into PeopleUser entries,
 * each tied to the unit, and go to the adapter only when no newer search has started since.
 */
package swipe.android.titanHst.fragments.hardware;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

public class AlertButtonSelectUserFragment extends BaseFragment implements SearchView.OnQueryTextListener, SelectUserAdapter.SelectUserAdapterListener {

    private static final String TAG = "AlertButtonSelectUserFragment";

    private AlertButtonSelectUserListener listener;
    private RecyclerView recyclerView;
    private TitanOrgUnit orgUnit;
    private SelectUserAdapter userAdapter;
    /**
     * Raised by every query change so that replies to older searches can be recognised and
     * dropped.
     */
    private int searchGeneration;
    /**
     * Read only in onCreate. When false no adapter is built, so the list has no adapter and search
     * results are discarded.
     */
    public boolean selectOrgUnit = true;


    public interface AlertButtonSelectUserListener {
        void selectedUser(String userId);
    }

    public static AlertButtonSelectUserFragment newInstance(TitanOrgUnit orgUnit, AlertButtonSelectUserListener listener) {
        AlertButtonSelectUserFragment fragment = new AlertButtonSelectUserFragment();
        fragment.listener = listener;
        fragment.orgUnit = orgUnit;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (selectOrgUnit) {
            userAdapter = new SelectUserAdapter(getContext(), getCurrentUser(), this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_and_list_users, container, false);
        // Configure recycler view
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Create the divider
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(
                getActivity(),
                DividerItemDecoration.VERTICAL
        );
        recyclerView.addItemDecoration(mDividerItemDecoration);

        // userAdapter may be null when selectOrgUnit was false.
        setRecyclerViewAdapter(userAdapter);

        // Search View
        SearchView searchView = (SearchView) view.findViewById(R.id.searchView);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint("Search for a User");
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

    private void setRecyclerViewAdapter(RecyclerView.Adapter adapter) {
        if (recyclerView == null) {
            return;
        }

        recyclerView.setAdapter(adapter);
    }

    private String getStringResource(int stringResource) {
        return getContext().getResources().getString(stringResource);
    }

    // SearchView.OnQueryTextListener

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every text change sends a search for at most 100 people from offset 0. The list stays
        // empty until the first change. Only the reply to the most recent search is shown.
        final int generation = ++searchGeneration;
        ApiCache.coreApi(orgUnit.core, PeopleApi.class).searchPeople(orgUnit, newText, 100, 0, false, (success, response) -> {
            // Failed replies leave the list unchanged. Typing "a" then "ab" gives generations 1
            // and 2, so a late reply for "a" (1 ≠ 2) is ignored.
            if (success && generation == searchGeneration) {
                List<PeopleUser> people = parsePeople(response);
                if (userAdapter != null) {
                    userAdapter.setPeopleList(people);
                }
            }
        });

        return false;
    }

    /**
     * Any exception, such as a missing "_embedded" or "users" key or a bad entry, stops parsing
     * and returns the people collected so far. If the third entry fails, the first two are still
     * shown.
     */
    private List<PeopleUser> parsePeople(final JSONObject response) {
        List<PeopleUser> peopleList = new ArrayList<>();

        try {
            JSONObject responseEmbedded = response.getJSONObject("_embedded");
            JSONArray usersJSON = responseEmbedded.getJSONArray("users");

            for (int i = 0; i < usersJSON.length(); i++) {
                JSONObject userJSON = usersJSON.getJSONObject(i);
                // Each person is tied to this org unit, the same unit that was searched.
                peopleList.add(new PeopleUser(userJSON, orgUnit));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return peopleList;
    }

    // Callback from SelectUser Adapter

    @Override
    public void userSelected(final PeopleUser user) {
        // The first and last names are joined with a space for the confirmation message.
        final String name = user.getFirstName() + " " + user.getLastName();

        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getActivity());
        // Assign does nothing once the listener has been cleared by onDestroy. Otherwise it hands
        // back the user's id first and then leaves this screen.
        AlertView.AlertViewAction assignAction = new AlertView.AlertViewAction("Assign", () -> {
            if (listener != null) {
                listener.selectedUser(user.getId());
                goBack();
            }
        });

        String message = "Are you sure you want to assign this " + "Alert Button" + " to " + name + "?";
        AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, null, message, assignAction, cancelAction, AlertView.AlertViewOrientation.VERTICAL);
        alertView.show();
    }

    @Override
    public String getTitleString() {
        return "Assign Alert Button";
    }
}
