/*
 * Scans the QR code on an alert button or card. A QR-only barcode detector is fed by a
 * CameraSource that previews into the SurfaceView, while the model's instruction video loops.
 * Detections are passed to the main thread through a Handler. foundCode makes sure only the first
 * code is accepted: it shows a success image, fades the video out and, one second later, opens the
 * pair-and-verify step with that Barcode. The camera starts when the surface is created, stops
 * when it is destroyed, and is released along with the detector in onDestroyView.
 */
package swipe.android.titanHst.fragments.hardware;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.lang.reflect.Field;

import swipe.android.titanHst.R;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.fragments.base.BaseFragment;

public class AddAlertButtonScanQRCodeFragment extends BaseFragment {

  private static final String TAG = AddAlertButtonScanQRCodeFragment.class.getSimpleName();

  private TitanDeviceModel model;
  /**
   * A null value means no code has been accepted yet; once set, every later detection is ignored.
   */
  private Barcode foundCode = null;

  private ImageView successImageView;

  private TitanDeviceStore deviceStore;

  private VideoView videoView;
  private SurfaceView surfaceView;
  private CameraSource cameraSource;
  private BarcodeDetector barcodeDetector;

  public AddAlertButtonScanQRCodeFragment() {
    // Required empty public constructor
  }

  public static AddAlertButtonScanQRCodeFragment newInstance(TitanDeviceStore deviceStore, TitanDeviceModel model) {
    AddAlertButtonScanQRCodeFragment fragment = new AddAlertButtonScanQRCodeFragment();
    fragment.deviceStore = deviceStore;
    fragment.model = model;
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_add_device_scan_qr_code, container, false);
    if (getActivity() == null)
      return view;
    if (getContext() == null)
      return view;

    // Reset on each view creation so that a recreated view can accept a new code.
    foundCode = null;
    Uri uri = null;
    TextView title = view.findViewById(R.id.title);
    videoView = view.findViewById(R.id.video_view);
    surfaceView = view.findViewById(R.id.camerapreview);
    successImageView = view.findViewById(R.id.success);

    // The detector and camera source are built before the permission check, so both exist for
    // onDestroyView to release even when permission is missing.
    barcodeDetector = new BarcodeDetector.Builder(getContext()).setBarcodeFormats(Barcode.QR_CODE).build();
    // Asks for a 300 by 300 preview, and the detector is given frames from this source.
    cameraSource = new CameraSource.Builder(getContext(), barcodeDetector).setRequestedPreviewSize(300, 300).build();

    // Without camera permission the method returns before the video, the surface callback and the
    // processor are set, so no scanning takes place.
    if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      showError(R.string.qr_camera_permissions);
      return view;
    }

    switch (model) {
      case ALERT_BUTTON_SEAC1:
        title.setText("Scan the QR code on the back of the Alert Card.");
        uri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/2131820589");
        break;

      case ALERT_BUTTON_SEAB1:
        title.setText("Scan the QR code on the back of the Alert Button.");
        uri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/2131820586");
        break;
    }

    if (uri != null) {
      videoView.setOnCompletionListener(mp -> videoView.start());
      videoView.setVideoURI(uri);
      videoView.requestFocus();
      videoView.start();
    }

    surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        try {
          // Permission is checked again when the surface appears, because CameraSource.start needs
          // camera access.
          if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            showError("You must give camera access to the Titan HST app to complete this process.");
            return;
          }
          cameraSource.start(holder);
          // Applies continuous focus once the camera has started; cameraFocus returns false if no
          // Camera is available yet.
          cameraFocus(cameraSource, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } catch (IOException e) {
          e.printStackTrace();
          showError("The camera could not be started.");
        }
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        // Only stops the preview; the camera and the detector are released later in onDestroyView.
        cameraSource.stop();
      }
    });
    // Tapping the preview applies the focus mode again.
    surfaceView.setOnClickListener(v -> cameraFocus(cameraSource, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO));
    barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
      @Override
      public void release() {
      }

      @Override
      public void receiveDetections(Detector.Detections<Barcode> detections) {
        final SparseArray<Barcode> barcodes = detections.getDetectedItems();
        // Every barcode in a batch is posted to the main thread; foundQrCode drops all but the
        // first.
        for (int i = 0; i < barcodes.size(); i++) {
          final Barcode foundCode = barcodes.valueAt(i);
          Handler mainHandler = new Handler(Looper.getMainLooper());
          mainHandler.post(() -> foundQrCode(foundCode));
        }
      }
    });
    return view;
  }

  /**
   * Returns early for a null code, an already accepted code, or views that were never set up.
   */
  private void foundQrCode(Barcode code) {
    if (code == null)
      return;
    if (foundCode != null)
      return;
    if (successImageView == null)
      return;
    if (videoView == null)
      return;
    // Set before the animations start, so any detections posted later return at the foundCode
    // check.
    foundCode = code;
    successImageView.setVisibility(View.VISIBLE);
    // The success image fades in while the video fades out, both over 500 ms, and both keep their
    // final alpha.
    AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    fadeIn.setDuration(500);
    fadeIn.setFillAfter(true);
    successImageView.startAnimation(fadeIn);
    AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
    fadeOut.setDuration(500);
    fadeOut.setFillAfter(true);
    videoView.startAnimation(fadeOut);

    Handler handler = new Handler(Looper.getMainLooper());
    // Navigation waits 1000 ms, which lets both 500 ms fades finish first.
    handler.postDelayed(() -> {
      goToFindDevice(code);
    }, 1000);
  }

  private void goToFindDevice(Barcode code) {
    Log.d(TAG, "goToFindDevice: " + code.displayValue);
    // Passes the barcode to the pair-and-verify step, which parses its URL and serial number.
    goToFragment(AddAlertButtonPairAndVerifyFragment.newInstance(deviceStore, model, code));
  }

  // Sets the focus mode on the Camera held privately by the CameraSource, found by reflection
  private static boolean cameraFocus(@NonNull CameraSource cameraSource, @NonNull String focusMode) {
    // The first declared field of type Camera decides the result: true when it holds a Camera and
    // the focus mode is applied, false when it is null or cannot be read. If no such field exists,
    // the result is false.
    Field[] declaredFields = CameraSource.class.getDeclaredFields();
    for (Field field : declaredFields) {
      if (field.getType() == Camera.class) {
        field.setAccessible(true);
        try {
          Camera camera = (Camera) field.get(cameraSource);
          if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            params.setFocusMode(focusMode);
            camera.setParameters(params);
            return true;
          }
          return false;
        } catch (IllegalAccessException e) {
          e.printStackTrace();
          return false;
        }
      }
    }
    return false;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Both are checked for null because onCreateView can return before building them when there is
    // no activity or context.
    if (cameraSource != null)
      cameraSource.release();
    if (barcodeDetector != null)
      barcodeDetector.release();
  }

  @Override
  public String getTitleString() {
    // The title names the card or the button; any other model falls back to the app name.
    switch (model) {
      case ALERT_BUTTON_SEAC1:
        return "Add Alert Card";
      case ALERT_BUTTON_SEAB1:
        return "Add Alert Button";
      default:
        return "Titan HST";
    }
  }
}
