/*
 * Shows a bottom sheet listing emergency call numbers, and forwards the number the user taps to a
 * listener before dismissing itself. newInstance stores the list and listener directly in fields
 * rather than in arguments. A fragment rebuilt through the no-argument constructor therefore
 * starts with an empty list and no listener. onCreateView builds the list with dividers and picks
 * a black or white background depending on night mode, and onDetach drops both references.
 */
package swipe.android.titanHst.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.EmergencyCallNumbersSpinnerListAdapter;
import swipe.android.titanHst.model.alerts.TitanCustomAlertEmergencyNumber;
import swipe.android.titanHst.utils.TitanUtils;

public class EmergencyCallNumbersBottomSheetFragment extends BottomSheetDialogFragment
        implements EmergencyCallNumbersSpinnerListAdapter.EmergencyCallNumbersSelectionListener{

    public static final String TAG = "EmergencyCallNumbersBottomSheetFragment";

    public interface EmergencyCallNumbersBottomSheetListener {
        void emergencyNumberSelected(TitanCustomAlertEmergencyNumber number);
    }

    private EmergencyCallNumbersBottomSheetListener listener;
    /**
     * Starts empty in the constructor, so the adapter never receives null when newInstance was not
     * used.
     */
    private List<TitanCustomAlertEmergencyNumber> emergencyNumbers;

    public EmergencyCallNumbersBottomSheetFragment() {
        emergencyNumbers = new ArrayList<>();
    }

    public static EmergencyCallNumbersBottomSheetFragment newInstance(List<TitanCustomAlertEmergencyNumber> emergencyNumbers,
                                                                      EmergencyCallNumbersBottomSheetListener listener) {
        EmergencyCallNumbersBottomSheetFragment fragment = new EmergencyCallNumbersBottomSheetFragment();
        // Stores the caller's list reference itself, not a copy.
        fragment.emergencyNumbers = emergencyNumbers;
        fragment.listener = listener;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.items_list_bottom_sheet, container, false);

        EmergencyCallNumbersSpinnerListAdapter adapter =
                new EmergencyCallNumbersSpinnerListAdapter(view.getContext(), emergencyNumbers,
                        this);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL);

        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(linearLayoutManager);

        // When there is no context, the white background is used.
        if (getContext() != null && TitanUtils.isNightModeEnabled(getContext())) {
            view.setBackgroundColor(getResources().getColor(R.color.black));
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.white));
        }

        TextView titleTextView = view.findViewById(R.id.title_text);
        titleTextView.setText(R.string.call_help);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Releases the list and listener once the fragment leaves its activity.
        emergencyNumbers = null;
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void emergencyNumberSelected(TitanCustomAlertEmergencyNumber number) {
        // Relies on the listener given to newInstance, which is notified before the sheet is
        // dismissed.
        listener.emergencyNumberSelected(number);
        dismiss();
    }
}
