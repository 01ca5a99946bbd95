/*
 * Runs the last step of adding an alert button or card. It splits the QR code scanned earlier into
 * a bare URL and an "sn" serial number. It then registers the device with the account through the
 * devices API once one of two things happens: a beacon advertises that same URL, or the hardware
 * scanner reports that same serial number. parseCode must run before the HardwareScanner is built,
 * because the scanner takes scannedSerialNumber when it is constructed. On success the flow moves
 * to the registered screen with a TitanAlertButton built from the response. On failure an error is
 * shown, and the scanner is stopped in onDestroy.
 */
package swipe.android.titanHst.fragments.hardware;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.vision.barcode.Barcode;

import java.net.URI;
import java.util.ArrayList;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.utils.UrlBeaconUrlCompressor;
import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.hardware.TitanAlertButton;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.ble.BeaconScanner;
import swipe.android.titanHst.utils.hardware.HardwareScanner;

public class AddAlertButtonPairAndVerifyFragment extends BaseFragment implements BeaconScanner.BeaconScannerListener, HardwareScanner.HardwareScannerListener {

  private static final String TAG = AddAlertButtonPairAndVerifyFragment.class.getSimpleName();

  private TitanDeviceModel model;
  private Barcode code;
  private TextView deviceRangeWarning;
  private HardwareScanner hardwareScanner;
  private TitanDeviceStore deviceStore;
  /**
   * Both values start empty, so the blank checks in registerAlertButton fail until parseCode fills
   * them. Keeping scannedSerialNumber non-null also lets foundTargetSerialNumber call toUpperCase
   * on it.
   */
  private String scannedUrl = "", scannedSerialNumber = "";

  public AddAlertButtonPairAndVerifyFragment() {
    // Required empty public constructor
  }

  /**
   * The arguments are stored straight into fields. A null code makes parseCode return early, which
   * leaves both scanned values empty, so no registration can happen.
   */
  public static AddAlertButtonPairAndVerifyFragment newInstance(TitanDeviceStore deviceStore, TitanDeviceModel model, Barcode code) {
    AddAlertButtonPairAndVerifyFragment fragment = new AddAlertButtonPairAndVerifyFragment();
    fragment.deviceStore = deviceStore;
    fragment.model = model;
    fragment.code = code;
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_add_device_pair_and_verify, container, false);
    // Views and the scanner are set up only when the host is MainActivity. Otherwise the bare
    // layout is returned and hardwareScanner stays null, which onDestroy allows for.
    if (getActivity() != null && getActivity() instanceof MainActivity) {
      deviceRangeWarning = view.findViewById(R.id.device_out_of_range);
      parseCode();
      hardwareScanner = new HardwareScanner(getContext(), scannedSerialNumber, this);
      Uri videoUri = null;
      VideoView videoView = view.findViewById(R.id.video_view);
      TextView description = view.findViewById(R.id.description);

      // Only the two alert models set a video and a description; any other model leaves videoUri
      // null, so nothing plays.
      switch (model) {
        case ALERT_BUTTON_SEAC1:
          videoUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/2131820587");
          description.setText("Place the Alert Card near the right side of your phone while we pair with and verify the device.\n\n" +
                  "This may take up to 60 seconds to complete.");
          break;

        case ALERT_BUTTON_SEAB1:
          videoUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/2131820584");
          description.setText("Place the Alert Button near the right side of your phone while we pair with and verify the device.\n\n" +
                  "This may take up to 60 seconds to complete.");
          break;
      }

      if (videoUri != null) {
        // Restarting on completion makes the instruction video loop.
        videoView.setOnCompletionListener(mp -> videoView.start());
        videoView.setVideoURI(videoUri);
        videoView.requestFocus();
        videoView.start();
      }
    }
    return view;
  }

  private void parseCode() {
    if (code == null)
      return;
    Uri url = Uri.parse(code.displayValue);
    String urlString = getUrlWithoutParameters(url);
    if (StringUtils.isNotBlank(urlString)) {
      scannedUrl = urlString;
    }
    String sn = url.getQueryParameter("sn");
    if (StringUtils.isNotBlank(sn)) {
      scannedSerialNumber = sn;
    }
  }

  private String getUrlWithoutParameters(Uri uri) {
    try {
      // Rebuilds the URI with a null query, keeping the scheme, authority, path and fragment. Any
      // exception returns null, which parseCode treats as blank.
      URI uriWithoutQuery = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment());
      return uriWithoutQuery.toString();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public String getTitleString() {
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
  public void onDestroy() {
    super.onDestroy();
    if (hardwareScanner != null) {
      hardwareScanner.stopScan();
      hardwareScanner = null;
    }
  }

  @Override
  public void foundBeacons(ArrayList<Beacon> beacons) {
    Log.d(TAG, "foundBeacons: " + beacons.size());
    for (Beacon beacon : beacons) {
      try {
        // Only beacons with this service UUID and type code are decoded. The try sits inside the
        // loop, so a beacon that fails to decode does not stop the others from being checked.
        if (beacon.getServiceUuid() == 65194 && beacon.getBeaconTypeCode() == 16) {
          // This is Eddystone... lets see if it's a url type
          byte[] id1 = beacon.getId1().toByteArray();
          // Turns the compressed id1 bytes back into a full URL string.
          String url = UrlBeaconUrlCompressor.uncompress(id1);
          Uri uri = Uri.parse(url);
          // The host must be in TitanUtils.ALLOWED_HOSTS, and the whole URL must then equal
          // scannedUrl exactly, which has no query, before registration starts.
          if (TitanUtils.ALLOWED_HOSTS.contains(uri.getHost())) {
            if (beacon.getRssi() <= 0) {
              if (url.equals(scannedUrl)) {
                registerAlertButton();
              }
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void registerAlertButton() {
    // Without a URL, a serial number and a deviceStore, this returns silently and no request is
    // made.
    if (!StringUtils.isBlank(scannedUrl) && !StringUtils.isBlank(scannedSerialNumber) && deviceStore != null) {
      // Sends the account id, serial number and bare URL; the callback gets a success flag and the
      // response used to build the button.
      ApiCache.getDevicesApi().registerAlertButton(deviceStore.getAccount().id, scannedSerialNumber, scannedUrl, (success, response) -> {
        if (success) {
          TitanAlertButton button = new TitanAlertButton(response);
          goToFragment(AddAlertButtonRegisteredFragment.newInstance(deviceStore, button));
        } else {
          showError("Unable to register alert button. PLease try again later.");
        }
      });
    }
  }

  @Override
  public void targetDeviceOutOfRange() {
    if (deviceRangeWarning == null)
      return;
    deviceRangeWarning.setVisibility(View.VISIBLE);
    // The warning pulses between alpha 0.2 and 0.7 once a second, reversing forever, and holds its
    // last value between runs.
    AlphaAnimation fadeIn = new AlphaAnimation(0.2f, 0.7f);
    fadeIn.setDuration(1000);
    fadeIn.setFillAfter(true);
    fadeIn.setRepeatCount(Animation.INFINITE);
    fadeIn.setRepeatMode(Animation.REVERSE);
    deviceRangeWarning.startAnimation(fadeIn);
  }

  @Override
  public void foundTargetSerialNumber(String serialNumber) {
    Log.d(TAG, "foundTargetSerialNumber");
    // Comparing the upper-cased forms makes the match case-insensitive, so ab12 matches AB12.
    if (StringUtils.isNotBlank(serialNumber) && serialNumber.toUpperCase().equals(scannedSerialNumber.toUpperCase())) {
      registerAlertButton();
    }
  }
}
