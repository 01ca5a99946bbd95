/*
 * Starts the add-alert-button flow by listing the models from
 * TitanDeviceModel.getAlertButtonModels() in a vertical RecyclerView with dividers. The adapter
 * reports the tapped model through selectedAlertButtonModel, which opens the power-on step and
 * passes deviceStore along.
 */
package swipe.android.titanHst.fragments.hardware;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.hardware.AddAlertButtonSelectTypeAdapter;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.fragments.base.BaseFragment;

public class AddAlertButtonSelectTypeFragment extends BaseFragment implements AddAlertButtonSelectTypeAdapter.AddAlertButtonSelectTypeAdapterListener {

  private static final String TAG = AddAlertButtonSelectTypeFragment.class.getSimpleName();

  private TitanDeviceStore deviceStore;
  private AddAlertButtonSelectTypeAdapter adapter;

  public AddAlertButtonSelectTypeFragment() {
    // Required empty public constructor
  }

  public static AddAlertButtonSelectTypeFragment newInstance(TitanDeviceStore deviceStore) {
    AddAlertButtonSelectTypeFragment fragment = new AddAlertButtonSelectTypeFragment();
    fragment.deviceStore = deviceStore;
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter is created in onCreate rather than onCreateView, so the same adapter and model
    // list are reused each time the view is recreated during the fragment's life.
    adapter = new AddAlertButtonSelectTypeAdapter(getActivity(), TitanDeviceModel.getAlertButtonModels(), this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The generic fragment_basic layout is used here, and only its recycler_view is filled in.
    View view = inflater.inflate(R.layout.fragment_basic, container, false);
    RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
    recyclerView.addItemDecoration(dividerItemDecoration);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);
    return view;
  }

  @Override
  public void onDestroy() {
    // The reference to the adapter is dropped before the base class finishes destroying the
    // fragment.
    adapter = null;
    super.onDestroy();
  }

  @Override
  public void selectedAlertButtonModel(TitanDeviceModel model) {
    // A null model is ignored, so the flow stays on this list.
    if (model == null)
      return;
    goToFragment(AddAlertButtonPowerOnFragment.newInstance(deviceStore, model));
  }

  @Override
  public String getTitleString() {
    // The title is fixed, because no model has been chosen yet on this screen.
    return "Add Alert Button";
  }
}
