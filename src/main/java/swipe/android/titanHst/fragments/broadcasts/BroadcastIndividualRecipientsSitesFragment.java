/*
 * Shows the org units available for a broadcast and collects the chosen users for each unit.
 * Picking a unit opens the users fragment with that unit's current selection. When that fragment
 * reports back, this one goes back, updates the shared map and passes the whole map to its
 * listener. The adapter is given the same map object that these updates change.
 */
package swipe.android.titanHst.fragments.broadcasts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.broadcasts.BroadcastIndividualRecipientsSitesAdapter;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.people.PeopleUser;

/**
 * This fragment displays a list of sites the user can create a broadcast too
 *
 */
public class BroadcastIndividualRecipientsSitesFragment extends BaseFragment implements BroadcastIndividualRecipientsSitesAdapter.BroadcastIndividualRecipientsSitesAdapterListener, BroadcastIndividualRecipientsUsersFragment.BroadcastIndividualRecipientsUsersListener {

    private RecyclerView recyclerView;
    private BroadcastIndividualRecipientsSitesAdapter sitesAdapter;
    private BroadcastIndividualRecipientsSitesListener listener;

    /**
     * Shared by reference with the caller and the adapter. It maps each unit to its chosen users,
     * and a unit with no users has no entry.
     */
    private Map<TitanOrgUnit, Set<PeopleUser>> selectedUsers;
    private List<TitanOrgUnit> availableOrgUnits;

    private boolean schedule = false;

    public interface BroadcastIndividualRecipientsSitesListener {
        void selectUsers(Map<TitanOrgUnit, Set<PeopleUser>> selectedUsers);
    }

    public static BroadcastIndividualRecipientsSitesFragment newInstance(
            BroadcastIndividualRecipientsSitesListener listener,
            Map<TitanOrgUnit, Set<PeopleUser>> selectedUsers,
            Set<TitanOrgUnit> availableOrgUnits, boolean isSchedule) {
        BroadcastIndividualRecipientsSitesFragment fragment = new BroadcastIndividualRecipientsSitesFragment();
        fragment.listener = listener;
        fragment.selectedUsers = selectedUsers;
        fragment.schedule = isSchedule;
        // Copied into a list for the adapter, in whatever order the given set iterates.
        fragment.availableOrgUnits = new ArrayList<>(availableOrgUnits);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate rather than onCreateView, so the same adapter and its state are reused
        // when the view is recreated.
        sitesAdapter = new BroadcastIndividualRecipientsSitesAdapter(getContext(),
                selectedUsers, availableOrgUnits, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(sitesAdapter);

        return view;
    }

    @Override
    public void onDestroy() {
        // Clears the references to the caller and the view so they are not held after destruction.
        listener = null;
        recyclerView = null;
        super.onDestroy();
    }

    public void setListener(BroadcastIndividualRecipientsSitesListener listener) {
        this.listener = listener;
    }

    @Override
    public void siteSelected(TitanOrgUnit site) {
        // get returns null for a unit with no selection yet, and the users fragment then starts
        // from an empty set.
        goToFragment(BroadcastIndividualRecipientsUsersFragment.newInstance(this, site,
                selectedUsers.get(site)));
    }

    @Override
    public void doneSelected(TitanOrgUnit orgUnit, Set<PeopleUser> users) {
        // Returns from the users screen first; the map is then updated in place.
        goBack();

        // An empty selection removes the unit's entry instead of storing an empty set, so the map
        // only holds units with at least one user.
        if(users.isEmpty()) {
            selectedUsers.remove(orgUnit);
        } else {
            selectedUsers.put(orgUnit, users);
        }

        listener.selectUsers(selectedUsers);

    }

    @Override
    public int getTitleStringId() {
        return R.string.select_site;
    }
}
