/*
 * Lets the user choose one or more org units (sites) for a preset broadcast. The adapter keeps the
 * selection and calls selectedOrgUnit() on each change, which rebuilds the menu. The Next item is
 * enabled only while the selection is non-empty. Tapping Next passes the adapter's set to the
 * listener supplied to newInstance.
 */
package swipe.android.titanHst.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.PresetOrgUnitsAdapter;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanOrgUnit;

public class PresetOrgUnitsFragment extends BaseFragment implements PresetOrgUnitsAdapter.PresetOrgUnitsListener {
    private PresetOrgUnitsAdapter adapter;
    private PresetOrgUnitsListener listener;

    public static PresetOrgUnitsFragment newInstance(PresetOrgUnitsListener listener) {
        Bundle args = new Bundle();
        PresetOrgUnitsFragment fragment = new PresetOrgUnitsFragment();
        fragment.listener = listener;

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new PresetOrgUnitsAdapter(getContext(), getUser(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        reloadOptionsMenu();

        return view;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater menuInflater) {
        // The send menu is reused and its item is retitled Next. If the adapter is null, the item
        // keeps the title and enabled state from the menu resource.
        menuInflater.inflate(R.menu.send_menu, menu);

        MenuItem item = menu.findItem(R.id.send_item);
        if (item != null && adapter != null) {
            item.setTitle(R.string.next);

            boolean enabled = !adapter.getOrgUnits().isEmpty();
            item.setEnabled(enabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_item) {
            if (listener != null) {
                // The listener receives the adapter's set as returned. The item is not consumed
                // here, and the base class's result is returned in every case.
                listener.selectedOrgUnit(adapter.getOrgUnits());
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void selectedOrgUnit() {
        reloadOptionsMenu();
    }

    @Override
    public int getTitleStringId() {
        return R.string.select_sites;
    }

    public interface PresetOrgUnitsListener {
        void selectedOrgUnit(Set<TitanOrgUnit> orgUnits);
    }
}
