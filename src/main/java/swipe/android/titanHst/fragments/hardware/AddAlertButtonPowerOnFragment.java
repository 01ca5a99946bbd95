/*
 * Shows the power-on instructions for the chosen alert model: a model-specific title, a looping
 * video and a description. Its single button moves on to the QR scan step, passing the same
 * deviceStore and model forward.
 */
package swipe.android.titanHst.fragments.hardware;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.fragments.base.BaseFragment;

public class AddAlertButtonPowerOnFragment extends BaseFragment implements View.OnClickListener {

  private static final String TAG = AddAlertButtonPowerOnFragment.class.getSimpleName();

  private TitanDeviceModel model;
  private TitanDeviceStore deviceStore;

  public AddAlertButtonPowerOnFragment() {
    // Required empty public constructor
  }

  /**
   * The model and store are kept in fields and read later by onCreateView, getTitleString and
   * onClick.
   */
  public static AddAlertButtonPowerOnFragment newInstance(TitanDeviceStore deviceStore, TitanDeviceModel model) {
    AddAlertButtonPowerOnFragment fragment = new AddAlertButtonPowerOnFragment();
    fragment.model = model;
    fragment.deviceStore = deviceStore;
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_add_device_power_on, container, false);
    // Without an activity the bare layout is returned and the button is never wired, so the flow
    // cannot continue from this view.
    if (getActivity() == null)
      return view;
    TextView title = view.findViewById(R.id.title);
    VideoView videoView = view.findViewById(R.id.video_view);
    TextView description = view.findViewById(R.id.description);
    Button button = view.findViewById(R.id.button);
    Uri videoUri = null;

    // Only the two alert models set the title, video and text; any other model keeps the layout
    // defaults and plays nothing.
    switch(model) {
      case ALERT_BUTTON_SEAC1:
        title.setText("Power on the Alert Card");
        videoUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/2131820588");
        description.setText("Press and hold the button until the light located on the top right of the back of the card turns solid blue.");
        break;
      case ALERT_BUTTON_SEAB1:
        title.setText("Power on the Alert Button");
        videoUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/2131820585");
        description.setText("Press and hold the button until the light above the shield turns solid blue.");
        break;
    }

    if (videoUri != null) {
      // Restarting on completion makes the video loop for as long as the screen is shown.
      videoView.setOnCompletionListener(mp -> videoView.start());
      videoView.setVideoURI(videoUri);
      videoView.requestFocus();
      videoView.start();
    }
    button.setOnClickListener(this);
    return view;
  }

  @Override
  public String getTitleString() {
    // The action bar title names the card or the button; any other model falls back to the app
    // name.
    switch (model) {
      case ALERT_BUTTON_SEAC1:
        return "Add Alert Card";
      case ALERT_BUTTON_SEAB1:
        return "Add Alert Button";
      default:
        return "Titan HST";
    }
  }

  @Override
  public void onClick(View v) {
    // This fragment listens to only one view, so any click opens the QR scan step.
    goToFragment(AddAlertButtonScanQRCodeFragment.newInstance(deviceStore, model));
  }
}
