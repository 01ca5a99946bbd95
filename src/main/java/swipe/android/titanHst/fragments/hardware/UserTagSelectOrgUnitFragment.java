/*
 * First step of assigning a user tag. It lists the org units from the device store's account and
 * narrows the list by name as the search text changes. Choosing a unit opens the user picker; when
 * that returns a non-blank user id, this fragment asks the store to assign the tag registration to
 * the unit and user. On success it goes back and hands the updated tag to the listener given to
 * newInstance.
 */
package swipe.android.titanHst.fragments.hardware;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.hardware.SelectOrgUnitAdapter;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.hardware.TitanUserTag;

public class UserTagSelectOrgUnitFragment
        extends BaseFragment
        implements SearchView.OnQueryTextListener, SelectOrgUnitAdapter.SelectOrgUnitAdapterListener {

    private final static String TAG = UserTagSelectOrgUnitFragment.class.getSimpleName();

    // Views
    private RecyclerView recyclerView;
    // Action Listener
    private UserTagSelectOrgUnitListener listener;
    // Variables
    private SelectOrgUnitAdapter orgUnitAdapter;
    /**
     * Must be non-null by onCreate, which reads the account's org units from it.
     */
    private TitanDeviceStore deviceStore;
    /**
     * Only its id is sent when assigning.
     */
    private TitanUserTag userTag;

    /**
     * When false, onCreate builds no adapter and the list stays empty.
     */
    public boolean selectOrgUnit = true;

    //
    // Constructor Methods
    //
    public static UserTagSelectOrgUnitFragment newInstance(TitanUserTag userTag, TitanDeviceStore deviceStore, UserTagSelectOrgUnitListener listener) {
        UserTagSelectOrgUnitFragment newFragment = new UserTagSelectOrgUnitFragment();
        newFragment.listener = listener;
        newFragment.userTag = userTag;
        newFragment.deviceStore = deviceStore;

        return newFragment;
    }

    //
    // Life Cycle
    //

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter gets the current user and the account's full org unit list; filtering
        // happens inside the adapter.
        if (selectOrgUnit)
            orgUnitAdapter = new SelectOrgUnitAdapter(getContext(), getCurrentUser(), deviceStore.getAccount().orgUnits, this);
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

        // The adapter is null when selectOrgUnit was false.
        if (orgUnitAdapter != null)
            setRecyclerViewAdapter(orgUnitAdapter);

        // Search View
        SearchView searchView = rootView.findViewById(R.id.searchView);
        // A maximum width lets the field span the toolbar area; not iconified means it starts
        // open, and clearFocus keeps it from starting focused.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint(getStringResource(R.string.search_sites));
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // With the listener cleared, a late assign callback fails its listener check and shows
        // nothing.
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
        // getContext is null once the fragment is detached, so this is only safe while it is
        // attached.
        return getContext().getResources().getString(stringResourceId);
    }

    //
    // Listener Methods
    //

    @Override
    public boolean onQueryTextSubmit(String searchText) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // runs on each change.
        return false;
    }

    //
    // SearchView.OnQueryTextListener
    //
    @Override
    public boolean onQueryTextChange(String searchText) {
        if (orgUnitAdapter != null)
            orgUnitAdapter.setNameFilter(searchText);
        return false;
    }

    //
    // SelectOrgUnitAdapter.SelectOrgUnitAdapterListener
    //
    @Override
    public void orgUnitSelected(TitanOrgUnit orgUnit) {

        // The org unit is captured for the callback; a blank or null user id means nothing was
        // chosen, and nothing is assigned.
        BaseFragment fragment = UserTagSelectUserFragment.newInstance(orgUnit, userId -> {
            if (StringUtils.isNotBlank(userId)) {
                this.assignUserTag(orgUnit, userId);
            }
        });
        goToFragment(fragment);

    }

    private void assignUserTag(TitanOrgUnit unit, String userId) {
        // Sends the tag's id together with the chosen unit and user ids.
        deviceStore.assignUserTagRegistration(userTag.getId(), unit.id, userId, tag -> {
            // A null tag or a destroyed fragment ends the flow quietly, with no message and no
            // navigation.
            if (tag != null && listener != null) {
                showSuccess(R.string.user_tag_unassigned_success);
                // This goBack leaves this picker; the user picker has already gone back itself
                // before calling its listener.
                goBack();
                listener.userTagButtonUpdated(tag);
            }
        });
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
    public interface UserTagSelectOrgUnitListener {
        /**
         * Receives the tag returned by the store after a successful assignment.
         */
        void userTagButtonUpdated(TitanUserTag userTag);
    }

}
