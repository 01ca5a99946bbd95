/*
 * Lists the account's org units under a name filter. Picking a unit opens the user picker for that
 * unit. When a non-blank user id comes back, the alert device is assigned to that unit and user
 * through the device store. On success it shows a message, goes back and passes the updated device
 * to its listener, which sits between the details screen and the user picker.
 */
package swipe.android.titanHst.fragments.hardware;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.hardware.SelectOrgUnitAdapter;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.hardware.TitanAlertButton;

public class AlertButtonSelectOrgUnitFragment extends BaseFragment implements SearchView.OnQueryTextListener, SelectOrgUnitAdapter.SelectOrgUnitAdapterListener {

    private static final String TAG = "AlertButtonSelectOrgUnitFragment";

    private AlertButtonSelectOrgUnitListener listener;
    private RecyclerView recyclerView;
    private TitanDeviceStore deviceStore;
    private TitanAlertButton alertButton;
    private SelectOrgUnitAdapter orgUnitAdapter;
    /**
     * Read only in onCreate, so it must be set before then. When false no adapter is built, and
     * both the list and the filter do nothing.
     */
    public boolean selectOrgUnit = true;


    public interface AlertButtonSelectOrgUnitListener {
        void alertButtonUpdated(TitanAlertButton alertButton);
    }

    public static AlertButtonSelectOrgUnitFragment newInstance(TitanAlertButton alertButton, TitanDeviceStore deviceStore, AlertButtonSelectOrgUnitListener listener) {
        AlertButtonSelectOrgUnitFragment fragment = new AlertButtonSelectOrgUnitFragment();
        fragment.listener = listener;
        fragment.alertButton = alertButton;
        fragment.deviceStore = deviceStore;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (selectOrgUnit) {
            // The list holds the org units of the store's current account, with the current user
            // passed to the adapter.
            orgUnitAdapter = new SelectOrgUnitAdapter(getContext(), getCurrentUser(), deviceStore.getAccount().orgUnits, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_and_list_users, container, false);
        // Configure recycler view
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        if (orgUnitAdapter != null) {
            setRecyclerViewAdapter(orgUnitAdapter);
        }

        // Search View
        SearchView searchView = (SearchView) view.findViewById(R.id.searchView);
        // The search field is expanded to full width but left without focus, so the keyboard does
        // not open at once.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint("Search Sites");
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        return view;
    }

    @Override
    public void onDestroy() {
        // The assignment callback checks listener, so a reply after destroy shows nothing and does
        // not navigate.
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
        // Submitting does nothing extra, because filtering already follows each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (orgUnitAdapter != null) {
            orgUnitAdapter.setNameFilter(newText);
        }
        return false;
    }

    // Callback from SelectOrg Adapter

    @Override
    public void orgUnitSelected(TitanOrgUnit orgUnit) {
        // The chosen unit is captured by the callback and used for the assignment once a user
        // comes back.
        goToFragment(AlertButtonSelectUserFragment.newInstance(orgUnit, new AlertButtonSelectUserFragment.AlertButtonSelectUserListener() {
            @Override
            public void selectedUser(String userId) {
                // A null, empty or whitespace-only id is ignored and nothing is assigned.
                if (StringUtils.isNotBlank(userId)) {
                    assignAlertButton(orgUnit, userId);
                }
            }
        }));
    }

    private void assignAlertButton(TitanOrgUnit orgUnit, String userId) {
        // The callback's alertButton is the store's updated device, not the field. A null value or
        // a missing listener means no message, no navigation and no update.
        deviceStore.assignAlertButtonRegistration(alertButton.getId(), orgUnit.id, userId, alertButton -> {
            if (alertButton != null && listener != null) {
                showSuccess("Alert Button was successfully assigned!");
                // This picker is left before the listener applies the updated device to the
                // details screen.
                goBack();
                listener.alertButtonUpdated(alertButton);
            }
        });

    }

    @Override
    public String getTitleString() {
        return "Assign Alert Button";
    }
}
