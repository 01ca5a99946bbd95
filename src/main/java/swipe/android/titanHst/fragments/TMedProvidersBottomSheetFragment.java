/*
 * Shows a bottom sheet that lists TitanOrgUnit providers in a RecyclerView, using
 * TMedProviderSpinnerListAdapter with this fragment as its selection listener. Tapping a provider
 * forwards the unit to the TMedProvidersBottomSheetListener and dismisses the sheet. newInstance
 * sets the list and listener as plain fields, and onDetach clears both. The background is black or
 * white depending on TitanUtils' night-mode check.
 */
package swipe.android.titanHst.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.TMedProviderSpinnerListAdapter;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.utils.TitanUtils;

public class TMedProvidersBottomSheetFragment extends BottomSheetDialogFragment
		implements TMedProviderSpinnerListAdapter.TMedProviderSelectionListener {

    public static final String TAG = "TMedProvidersBottomSheetFragment";

    public interface TMedProvidersBottomSheetListener {
        void orgUnitSelected(TitanOrgUnit unit);
    }

    private List<TitanOrgUnit> orgUnits = new ArrayList<>();
    private TMedProvidersBottomSheetListener listener;

    public static TMedProvidersBottomSheetFragment newInstance(List<TitanOrgUnit> providers, TMedProvidersBottomSheetListener listener) {
        TMedProvidersBottomSheetFragment f = new TMedProvidersBottomSheetFragment();
        f.orgUnits = providers;
        f.listener = listener;
        return f;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.items_list_bottom_sheet, container, false);

        TMedProviderSpinnerListAdapter mAdapter =
                new TMedProviderSpinnerListAdapter(v.getContext(), orgUnits, this);

        RecyclerView recyclerView = v.findViewById(R.id.recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL);
		recyclerView.setAdapter(mAdapter);
		recyclerView.addItemDecoration(dividerItemDecoration);
		recyclerView.setLayoutManager(mLayoutManager);
        // Uses the white background when there is no context.
        if (getContext() != null && TitanUtils.isNightModeEnabled(getContext())) {
            v.setBackgroundColor(getResources().getColor(R.color.black));
        } else {
            v.setBackgroundColor(getResources().getColor(R.color.white));
        }
		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing both fields means the sheet holds no reference to the caller's list or listener
        // after detach.
        orgUnits = null;
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called by the adapter when a row is picked. The listener is dereferenced without a null
     * check, so it must still be set; the caller is notified before the sheet closes.
     */
    @Override
    public void selectedSpinnerOrgUnit(TitanOrgUnit unit) {
        listener.orgUnitSelected(unit);
        dismiss();
    }
}
