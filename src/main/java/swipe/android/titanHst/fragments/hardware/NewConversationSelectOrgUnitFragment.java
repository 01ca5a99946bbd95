/*
 * Shows a searchable list of org units so the user can pick one for a new conversation, then
 * reports the pick to a caller-supplied listener and navigates back. newInstance stores the list
 * and the callback directly on the fragment. onCreate builds the adapter only when selectOrgUnit
 * is true, and onCreateView attaches it if it exists. Each change to the search text is passed to
 * the adapter's name filter, and a tap in the adapter comes back through orgUnitSelected.
 * onDestroy drops the listener, so a selection that arrives afterwards is ignored.
 */
package swipe.android.titanHst.fragments.hardware;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.hardware.SelectOrgUnitAdapter;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanOrgUnit;

public class NewConversationSelectOrgUnitFragment extends BaseFragment implements
        SearchView.OnQueryTextListener, SelectOrgUnitAdapter.SelectOrgUnitAdapterListener {
    /**
     * Read once in onCreate. If it is false by then, no adapter is created, the list stays empty
     * and typing in the search view has no effect.
     */
    public boolean selectOrgUnit = true;
    private static final String TAG = NewConversationSelectOrgUnitFragment.class.getSimpleName();

    /**
     * Assigned only in newInstance and never written to the arguments Bundle, so it is set only
     * when the fragment is built through that factory.
     */
    private List<TitanOrgUnit> orgUnits;

    private NewConversationSelectOrgUnitListener listener;

    private RecyclerView recyclerView;
    private SelectOrgUnitAdapter orgUnitAdapter;

    /**
     * The list is stored as given, without a copy, so the adapter filters the caller's own list
     * object.
     */
    public static NewConversationSelectOrgUnitFragment newInstance(List<TitanOrgUnit> orgUnits,
                                                                   NewConversationSelectOrgUnitListener listener) {
        NewConversationSelectOrgUnitFragment newInstance = new NewConversationSelectOrgUnitFragment();
        newInstance.listener = listener;
        newInstance.orgUnits = orgUnits;
        return newInstance;
    }

    // Lifecycle Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built before any view exists so that onCreateView can attach it at once.
        // getUser comes from BaseFragment.
        if (selectOrgUnit)
            orgUnitAdapter = new SelectOrgUnitAdapter(getContext(), getUser(), orgUnits, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_and_list_users, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is null here when selectOrgUnit was false, and then the RecyclerView is left
        // without an adapter.
        if (orgUnitAdapter != null)
            setRecyclerViewAdapter(orgUnitAdapter);

        SearchView searchView = rootView.findViewById(R.id.searchView);
        // The search field is stretched to full width and kept expanded rather than collapsed to
        // an icon. Clearing focus afterwards keeps the keyboard from opening as soon as the screen
        // appears.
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
        // Once the listener is cleared, orgUnitSelected neither reports nor navigates back.
        listener = null;
        recyclerView = null;
        super.onDestroy();
    }

    // Private Methods

    private void setRecyclerViewAdapter(RecyclerView.Adapter<?> adapter) {
        // Guards calls made before onCreateView has run or after onDestroy has cleared the
        // reference.
        if (recyclerView != null)
            recyclerView.setAdapter(adapter);
    }

    private String getStringResource(int id) {
        // Returns an empty string while detached, so the title and hint go blank instead of
        // failing on a missing context.
        if (getContext() == null) {
            return "";
        }
        return getContext().getResources().getString(id);
    }

    // Public Methods

    @Override
    public String getTitleString() {
        return getStringResource(R.string.select_site);
    }

    // -------------------------------------------------------------------------------------------
    // SearchView.OnQueryTextListener
    // -------------------------------------------------------------------------------------------

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false leaves submit to the SearchView's default handling, because filtering
        // already happens on every keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The raw text, including an empty string, goes straight to the adapter, which applies the
        // filter on each change.
        if (orgUnitAdapter != null)
            orgUnitAdapter.setNameFilter(newText);
        return false;
    }

    // -------------------------------------------------------------------------------------------
    // SelectOrgUnitAdapterListener
    // -------------------------------------------------------------------------------------------

    @Override
    public void orgUnitSelected(TitanOrgUnit orgUnit) {
        // goBack runs only after the listener has been told, and it is skipped entirely when there
        // is no listener.
        if (listener != null) {
            listener.orgUnitSelected(orgUnit);
            goBack();
        }
    }

    // -------------------------------------------------------------------------------------------
    // NewConversationSelectOrgUnitListener
    // -------------------------------------------------------------------------------------------

    public interface NewConversationSelectOrgUnitListener {
        void orgUnitSelected(TitanOrgUnit orgUnit);
    }

}
