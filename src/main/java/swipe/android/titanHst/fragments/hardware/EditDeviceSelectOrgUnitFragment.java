/*
 * Lets the user pick one of the account's org units (searched as sites) and hands the choice back
 * to the caller. newInstance sets the store and listener directly on the instance. onCreate builds
 * the adapter from the account's org units, and onCreateView attaches it to the list. Each change
 * to the search text narrows the adapter by name. A tapped row comes back through orgUnitSelected,
 * which forwards it to the listener and closes this screen.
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

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.hardware.SelectOrgUnitAdapter;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanOrgUnit;

public class EditDeviceSelectOrgUnitFragment extends BaseFragment
    implements SearchView.OnQueryTextListener, SelectOrgUnitAdapter.SelectOrgUnitAdapterListener {

  private static final String TAG = "EditDeviceSelectOrgUnitFragment";

  public interface EditDeviceSelectOrgUnitListener {
    void orgUnitSelected(TitanOrgUnit orgUnit);
  }

  private EditDeviceSelectOrgUnitListener listener;
  private TitanDeviceStore deviceStore;
  private RecyclerView recyclerView;
  private SelectOrgUnitAdapter orgUnitAdapter;

  /**
   * Read only in onCreate, so it must be set before the fragment is created; when false no adapter
   * is built, the list stays empty and typing in the search box does nothing.
   */
  public boolean selectOrgUnit = true;

  /**
   * The store and listener are put in plain fields, not a Bundle; when selectOrgUnit is true,
   * deviceStore must be non-null before onCreate, which reads its account.
   */
  public static EditDeviceSelectOrgUnitFragment newInstance(
      TitanDeviceStore deviceStore, EditDeviceSelectOrgUnitListener listener) {
    EditDeviceSelectOrgUnitFragment fragment = new EditDeviceSelectOrgUnitFragment();
    fragment.listener = listener;
    fragment.deviceStore = deviceStore;
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (selectOrgUnit) {
      orgUnitAdapter =
          new SelectOrgUnitAdapter(
              getContext(), getUser(), deviceStore.getAccount().orgUnits, this);
    }
  }

  @Nullable
  @Override
  public View onCreateView(
      LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_search_and_list_users, container, false);

    recyclerView = view.findViewById(R.id.recycler_view);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(layoutManager);

    // set the recycler view adapter
    if (orgUnitAdapter != null) {
      setRecyclerViewAdapter(orgUnitAdapter);
    }

    // setup the site search
    SearchView searchUsers = view.findViewById(R.id.searchView);
    // Lets the search field use the full width and shows it expanded rather than as an icon;
    // clearFocus runs last so the field does not start focused.
    searchUsers.setMaxWidth(Integer.MAX_VALUE);
    searchUsers.setIconifiedByDefault(false);
    searchUsers.setIconified(false);
    searchUsers.setQueryHint(getStringResource(R.string.search_sites));
    searchUsers.setOnQueryTextListener(this);
    searchUsers.clearFocus();
    return view;
  }

  @Override
  public void onDestroy() {
    // After this, orgUnitSelected no longer reports or goes back, because the listener check
    // fails.
    listener = null;
    recyclerView = null;
    super.onDestroy();
  }

  /** sets the recycler view adapter */
  private void setRecyclerViewAdapter(RecyclerView.Adapter<?> adapter) {
    if (recyclerView != null) {
      recyclerView.setAdapter(adapter);
    }
  }

  /** returns the specified string resource */
  private String getStringResource(int stringID) {
    // Returns an empty string when the fragment is detached, so title and hint lookups do not need
    // a context.
    if (getContext() == null) {
      return "";
    }
    return getContext().getResources().getString(stringID);
  }

  @Override
  public String getTitleString() {
    return getStringResource(R.string.select_site);
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    if (orgUnitAdapter != null) {
      orgUnitAdapter.setNameFilter(newText);
    }
    // Returning false leaves the default handling of the text change to the SearchView.
    return false;
  }

  @Override
  public void orgUnitSelected(TitanOrgUnit orgUnit) {
    // goBack runs only when a listener is set, so without one a tap neither reports nor closes the
    // screen.
    if (listener != null) {
      listener.orgUnitSelected(orgUnit);
      goBack();
    }
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    // Submitting adds nothing, because filtering already happened on each text change.
    return false;
  }
}
