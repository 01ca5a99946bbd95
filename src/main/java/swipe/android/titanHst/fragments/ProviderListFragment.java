/*
 * Shows, in a dialog stretched to fill the window, the medical providers of a request's org unit
 * and lets the user pick one. newInstance sets the listener and request, which onCreate needs to
 * build the adapter with the org unit id. onCreateView starts the fetch from the org unit's core
 * API; the parsed providers, sorted by first name, become the master list in users. The search box
 * filters that list by first or last name. Picking a provider hands the request and provider to
 * the listener and dismisses the dialog.
 */
package swipe.android.titanHst.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.ProviderListAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.TMedCoreApi;
import swipe.android.titanHst.model.tmed.TitanMedicalProvider;
import swipe.android.titanHst.model.tmed.TitanMedicalRequest;

public class ProviderListFragment extends DialogFragment implements SearchView.OnQueryTextListener, ProviderListAdapter.ProviderListAdapterListener {

    public static final String TAG = ProviderListFragment.class.getSimpleName();

    private ProviderListAdapter providerListAdapter;
    private RecyclerView recyclerView;
    /**
     * Unfiltered master list; starts empty, is replaced whole when the fetch succeeds, and every
     * search filters from it.
     */
    private ArrayList<TitanMedicalProvider> users = new ArrayList<>();
    private FrameLayout loadingView;
    /**
     * Id of the newest search; a search loop stops once this no longer holds its own id.
     */
    private String currentSearchId;
    private TitanMedicalRequest medicalRequest;
    private ProviderListListener listener;

    /**
     * Both fields are set straight on the instance; onCreate and providerSelected need them
     * non-null.
     */
    public static ProviderListFragment newInstance(ProviderListListener providerListener, TitanMedicalRequest medicalRequest) {
        ProviderListFragment providerListFragment = new ProviderListFragment();
        providerListFragment.listener = providerListener;
        providerListFragment.medicalRequest = medicalRequest;
        return providerListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        providerListAdapter = new ProviderListAdapter(getContext(), medicalRequest.getOrgUnit().id, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_provider_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(providerListAdapter);
        // The fetch runs every time the view is created; its callback uses only the adapter and
        // users.
        getProviderList();

        SearchView searchView = (SearchView) view.findViewById(R.id.searchView);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        // Shows the search field expanded rather than as an icon; clearFocus leaves it unfocused
        // when the dialog opens.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        TextView doneButton = view.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(v -> {
            dismiss();
        });

        this.loadingView = view.findViewById(R.id.loading_view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() != null) {
            if (getDialog().getWindow() != null) {
                // Done in onResume because the dialog window exists by then; both dimensions are
                // set to match the parent.
                ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Drops the listener and view references so they are not held after the dialog is gone.
        listener = null;
        recyclerView = null;
        super.onDestroy();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering happens on every text change, so submit has nothing extra to do.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        findUsersWithinText(newText);
        return false;
    }

    private void findUsersWithinText(String searchTerm) {
        // An empty term restores the full master list, which is already sorted by first name.
        if (searchTerm.isEmpty()) {
            providerListAdapter.updateUserList(this.users);
            return;
        }
        // Each call stamps a fresh random id; the loop below returns without updating the adapter
        // if a newer search has replaced it.
        String searchId = UUID.randomUUID().toString();
        this.currentSearchId = searchId;

        ArrayList<TitanMedicalProvider> filteredUsers = new ArrayList<>();
        for (TitanMedicalProvider user : this.users) {
            if (!searchId.equals(this.currentSearchId)) {
                return;
            }
            // Matching is a case-insensitive substring test: "an" keeps both "Anna" (first name)
            // and "Morgan" (last name).
            searchTerm = searchTerm.toLowerCase();
            String firstName = user.firstName.toLowerCase();
            String lastName = user.lastName.toLowerCase();

            if (firstName.contains(searchTerm) ||
                    lastName.contains(searchTerm)) {
                filteredUsers.add(user);
            }
        }
        // Results are sorted by lowercased first name, like the master list, so "anna" and "Anna"
        // sort together.
        Collections.sort(filteredUsers,
                (o1, o2) -> o1.firstName.toLowerCase().compareTo(o2.firstName.toLowerCase()));
        providerListAdapter.updateUserList(filteredUsers);
    }

    private void getProviderList() {
        TMedCoreApi api = ApiCache.coreApi(medicalRequest.getOrgUnit().core, TMedCoreApi.class);
        api.getMedicalProviders(medicalRequest.getOrgUnit().id, (success, response) -> {
            // A failed call, a null response, or one missing the _embedded object or its users
            // array leaves the current list unchanged.
            if (success && response != null) {
                ArrayList<TitanMedicalProvider> items = new ArrayList<>();
                JSONObject embedded = response.optJSONObject("_embedded");
                if (embedded == null) {
                    return;
                }
                JSONArray usersArray = embedded.optJSONArray("users");
                if (usersArray == null) {
                    return;
                }

                for (int i = 0; i < usersArray.length(); i++) {
                    try {
                        JSONObject object = usersArray.getJSONObject(i);
                        TitanMedicalProvider provider = new TitanMedicalProvider(object);
                        items.add(provider);
                    } catch (Exception e) {

                    }
                }
                Collections.sort(items,
                        (o1, o2) -> o1.firstName.toLowerCase().compareTo(o2.firstName.toLowerCase()));
                // The adapter shows the full new list, so a search typed before the fetch finished
                // is not applied to it.
                this.users = items;
                providerListAdapter.updateUserList(items);

            }
        });
    }

    @Override
    public void providerSelected(TitanMedicalProvider titanMedicalProvider) {
        // Relies on the listener passed to newInstance; it is cleared in onDestroy.
        listener.selectedProvider(this.medicalRequest, titanMedicalProvider);
        dismiss();
    }

    public interface ProviderListListener {
        void selectedProvider(TitanMedicalRequest request, TitanMedicalProvider provider);
    }
}
