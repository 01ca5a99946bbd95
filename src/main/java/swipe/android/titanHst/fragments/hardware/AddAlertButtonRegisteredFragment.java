/*
 * Confirms that a device was registered. It shows a title, image and text chosen by the registered
 * button's type. Three buttons decide what comes next: add another goes back to type selection,
 * done goes back to the alert button list, and assign opens organisation unit selection. The
 * assign path returns to the list once the assignment callback gets a button.
 */
package swipe.android.titanHst.fragments.hardware;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.hardware.TitanAlertButton;

public class AddAlertButtonRegisteredFragment extends BaseFragment implements View.OnClickListener {

  private static final String TAG = AddAlertButtonRegisteredFragment.class.getSimpleName();

  private TitanAlertButton alertButton;
  private TitanDeviceStore deviceStore;

  public AddAlertButtonRegisteredFragment() {
    // Required empty public constructor
  }

  /**
   * alertButton must not be null, because onCreateView and getTitleString both switch on its type.
   */
  public static AddAlertButtonRegisteredFragment newInstance(TitanDeviceStore deviceStore, TitanAlertButton alertButton) {
    AddAlertButtonRegisteredFragment fragment = new AddAlertButtonRegisteredFragment();
    fragment.alertButton = alertButton;
    fragment.deviceStore = deviceStore;
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_add_device_registered, container, false);
    // Without an activity the listeners are never set, so the three buttons do nothing.
    if (getActivity() == null)
      return view;
    TextView title = view.findViewById(R.id.title);
    ImageView imageView = view.findViewById(R.id.image_view);
    TextView description = view.findViewById(R.id.description);
    View addAnother = view.findViewById(R.id.add_another_btn);
    View done = view.findViewById(R.id.done_btn);
    View assignButton = view.findViewById(R.id.assign_to_user_btn);

    addAnother.setOnClickListener(this);
    done.setOnClickListener(this);
    assignButton.setOnClickListener(this);

    // Only SEAC1 and SEAB1 fill in the views; other types keep the layout defaults.
    switch(alertButton.getType()) {
      case SEAC1:
        title.setText("Alert Card Registered");
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.alert_card));
        description.setText("The Alert Card has been successfully registered to your account. You may now proceed to assign it for use.");
        break;
      case SEAB1:
        title.setText("Alert Button Registered");
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.alert_button));
        description.setText("The Alert Button has been successfully registered to your account. You may now proceed to assign it for use.");
        break;
    }
    return view;
  }

  @Override
  public String getTitleString() {
    switch (alertButton.getType()) {
      case SEAC1:
        return "Add Alert Card";
      case SEAB1:
        return "Add Alert Button";
      default:
        return "Titan HST";
    }
  }

  @Override
  public void onClick(View v) {
    // The three buttons share this listener and are told apart by view id.
    int id = v.getId();
    if (id == R.id.add_another_btn) {
      // Goes back to the type selection screen so that another device can be added.
      goBackSilently(AddAlertButtonSelectTypeFragment.class);
    } else if (id == R.id.done_btn) {
      goBackSilently(TitanAlertButtonsFragment.class);
    } else if (id == R.id.assign_to_user_btn) {
      goToAssignUserFragment();
    }
  }

  private void goToAssignUserFragment() {
    // The callback gets the assigned button. A null result leaves this screen in place, and a
    // non-null one returns to the alert button list.
    goToFragment(AlertButtonSelectOrgUnitFragment.newInstance(alertButton, deviceStore, titanAlertButton -> {
      if (titanAlertButton != null) {
        // The log reads the registration user's name, so a non-null result must carry a
        // registration with a user.
        Log.d(TAG, "goToAssignUserFragment: AlertButton assigned to: " + titanAlertButton.getRegistration().getUser().getName());
        goBackSilently(TitanAlertButtonsFragment.class);
      }
    }));
  }
}
