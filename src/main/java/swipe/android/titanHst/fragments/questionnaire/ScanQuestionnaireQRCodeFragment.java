/*
 * Scans QR codes from a CameraX preview, turns each accepted code into an entry-check request, and
 * shows the returned user's questionnaire result for a few seconds. onCreateView either asks for
 * camera permission or calls startCamera. startCamera gets the ProcessCameraProvider
 * asynchronously and hands it to bindPreview, which binds a preview and an image analyzer that
 * sends frames to the ML Kit QR scanner. The first code seen goes to foundQrCode, which holds it
 * in foundCode so later frames are ignored, decodes it and calls checkQRCode. checkQRCode's API
 * callbacks either show an error or fill the info panel, and foundCode is cleared when a check
 * fails or when the panel hides, so a new code can be scanned.
 */
package swipe.android.titanHst.fragments.questionnaire;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.QuestionnaireApi;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaire;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaireUser;
import swipe.android.titanHst.views.AlertView;

public class ScanQuestionnaireQRCodeFragment extends BaseFragment {
    private static final String TAG = ScanQuestionnaireQRCodeFragment.class.getSimpleName();
    /**
     * Pattern for the completion time: full month name, two-digit day, four-digit year, then
     * 12-hour clock time with an AM/PM marker.
     */
    private static final String DATE_FORMAT = "MMMM dd, yyyy hh:mm a";

    private TitanQuestionnaireUser user;

    private ProgressBar progressBar;
    private PreviewView previewView;
    private LinearLayout questionnaireInfoLayout;
    private TextView nameText;
    private TextView statusText;
    private TextView timeText;
    private TextView siteText;
    /**
     * While this is non-null, foundQrCode ignores every new detection; it is cleared after a
     * decode error, an invalid or failed check, or when the info panel hides.
     */
    private Barcode foundCode = null;

    private AlertView errorPrompt;

    /**
     * Runs the delayed hide of the info panel; its pending callbacks are removed in onDestroyView.
     */
    private Handler handler = new Handler();
    private ProcessCameraProvider cameraProvider;
    private BarcodeScanner scanner;
    /**
     * Single background thread on which the image analyzer runs; it is shut down in onDestroy.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Chooses which camera bindPreview selects; onClickToggleCamera flips it between back and
     * front, and the analyzer reads it to decide whether to mirror frames.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    /**
     * Read by inflateMenu to enable the camera switch item, so the item stays disabled until
     * bindPreview has bound a camera.
     */
    private boolean enableToggle = false;

    /**
     * Initializes the fragment.
     *
     * @return Fragment for questionnaire actions.
     */
    public static ScanQuestionnaireQRCodeFragment newInstance() {
        return new ScanQuestionnaireQRCodeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restricting the scanner to QR codes means other barcode formats in view are not
        // reported.
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build();
        scanner = BarcodeScanning.getClient(options);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_questionnaire_qr_code, container, false);

        if (getActivity() == null || getContext() == null) {
            return view;
        }

        // reset
        foundCode = null;

        progressBar = view.findViewById(R.id.progress_bar);
        questionnaireInfoLayout = view.findViewById(R.id.info_layout);
        nameText = view.findViewById(R.id.name_text);
        statusText = view.findViewById(R.id.status_text);
        timeText = view.findViewById(R.id.time_text);
        siteText = view.findViewById(R.id.site_text);

        // The toggle is disabled for the new view until bindPreview enables it again.
        enableToggle = false;
        reloadOptionsMenu();

        previewView = view.findViewById(R.id.camera);

        // Request code 3 must match the check in onRequestPermissionsResult, which starts the
        // camera once access is granted.
        if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
        }
        else if (getActivity() != null) {
            // Start the camera
            startCamera();
        }

        return view;
    }

    /**
     * Attaches the camera to the preview.
     */
    private void startCamera() {
        if (getContext() == null) {
            return;
        }

        // The provider arrives asynchronously; the listener runs on the main thread, where CameraX
        // binding and view access must happen.
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getContext());

        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                bindPreview();
            } catch(Exception e) {
                e.printStackTrace();
            }

        }, ContextCompat.getMainExecutor(getContext()));
    }

    /**
     * Handles the camera user interface elements.
     */
    void bindPreview() {
        // Returns without binding if the view was destroyed before the provider arrived, because
        // onDestroyView nulls cameraProvider and previewView.
        if (getContext() == null || cameraProvider == null || previewView == null) {
            return;
        }

        // Unbinding first drops the use cases of an earlier binding, so a camera toggle replaces
        // the old preview and analyzer instead of adding to them.
        cameraProvider.unbindAll();

        Preview preview = new Preview.Builder().build();

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();

        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().build();
        // use custom executor
        imageAnalysis.setAnalyzer(executor, imageProxy -> {
            // Frames with no image, or frames that arrive after the scanner was closed, are only
            // closed and logged.
            Image mediaImage = imageProxy.getImage();

            if (mediaImage != null && scanner != null) {
                // The frame's rotation goes with it so the scanner reads the code upright.
                InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());

                if (lensFacing == CameraSelector.LENS_FACING_FRONT) { // mirror image for front camera
                    // If no bitmap can be made, the mirror helper returns null and the unmirrored
                    // media image is scanned.
                    Bitmap bitmap = createMirroredImage(image.getBitmapInternal());

                    if (bitmap != null) {
                        image = InputImage.fromBitmap(bitmap, imageProxy.getImageInfo().getRotationDegrees());
                    }
                }

                scanner.process(image)
                        // use imageProxy.close() in listeners to allow for new camera analysis images
                        // to be sent to callback
                        .addOnSuccessListener(barcodes -> {
                            if (barcodes.size() > 0) {
                                // Only the first code detected in a frame is passed on.
                                foundQrCode(barcodes.get(0));
                            }
                        })
                        .addOnFailureListener(Throwable::printStackTrace)
                        .addOnCompleteListener(task -> {
                           // This runs after success and failure alike, so the frame is released
                           // whatever the scan result.
                           mediaImage.close();
                           imageProxy.close();
                        });
            }
            else {
                imageProxy.close();
                Log.v(TAG, "analyze: no image found");
            }
        });

        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // The hosting context must be a LifecycleOwner or this cast throws; the bound camera then
        // follows that owner's lifecycle.
        Camera camera = cameraProvider.bindToLifecycle((LifecycleOwner) getContext(), cameraSelector, preview, imageAnalysis);

        // metering point keeps focus center based on user tap
        previewView.setOnTouchListener((view, motionEvent) -> {

            // Only the initial touch starts focus and metering at the tapped point; returning true
            // consumes that event.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                MeteringPoint point = previewView.getMeteringPointFactory()
                        .createPoint(motionEvent.getX(), motionEvent.getY());
                FocusMeteringAction action = new FocusMeteringAction.Builder(point).build();
                camera.getCameraControl().startFocusAndMetering(action);

                return true;
            }

            return false;
        });

        // enable the option camera scan toggle
        enableToggle = true;

        reloadOptionsMenu();
    }

    /**
     * Switches between the back and front cameras.
     */
    public void onClickToggleCamera() {
        if (cameraProvider == null) {
            return;
        }

        // bindPreview unbinds again, so this call only stops the current camera before the lens
        // changes.
        cameraProvider.unbindAll();

        if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            // set to front
            lensFacing = CameraSelector.LENS_FACING_FRONT;
        }
        else {
            lensFacing = CameraSelector.LENS_FACING_BACK;
        }

        // re-bind camera with new settings
        bindPreview();
    }

    /**
     * Mirrors the image captured from camera. Used for the front camera.
     *
     * @return The mirrored image.
     */
    public static Bitmap createMirroredImage(Bitmap original) {
        if (original == null) {
            return null;
        } else {
            int w = original.getWidth();
            int h = original.getHeight();
            Matrix matrix = new Matrix();
            // Scales y by -1 around the centre, moving each row to its opposite row while columns
            // keep their places: with h = 100, row 10 lands at row 90.
            matrix.postScale(1.0F, -1.0F, w / 2.0F, h / 2.0F);
            // Returns a new bitmap; the filter flag smooths the resampling.
            return Bitmap.createBitmap(original, 0, 0, w, h, matrix, true);
        }
    }

    /**
     * Checks the API after QR code is scanned.
     *
     * @param qrCode QR code scanned.
     */
    private void foundQrCode(Barcode qrCode) {
        // A null code, or any code while another is being handled, is ignored.
        if (qrCode != null && foundCode == null) {
            foundCode = qrCode;

            // start progress indicator
            try {
                progressBar.setVisibility(View.VISIBLE);

                // The code's text must be Base64 of UTF-8 JSON holding string fields code and url;
                // bad Base64, bad JSON or a missing field throws into the catch below.
                byte[] decoded = Base64.decode(foundCode.getDisplayValue(), Base64.DEFAULT);
                String data = new String(decoded, StandardCharsets.UTF_8);

                JSONObject json = new JSONObject(data);

                String code = json.getString("code");
                String url = json.getString("url");

                checkQRCode(url, code);
            }
            catch (Exception e) {
                // Clearing foundCode lets a code from a later frame be tried after the error
                // prompt.
                foundCode = null; // reset found code
                showErrorPrompt(R.string.entry_check_error);
            }
        }
    }

    /**
     * API call to check the user by the scanned QR code
     *
     * @param url Found in the scanned QR code.
     * @param code Found in the scanned QR code.
     */
    private void checkQRCode(String url, String code) {
        if (getUser() == null) {
            return;
        }

        // iterate through all cores the user is a part of
        for (TitanCore core : getUser().allCores()) {
            // One entry check is sent per core, and every response runs this callback on its own,
            // hiding the progress bar and showing either the panel or an error.
            final QuestionnaireApi api = ApiCache.coreApi(core, QuestionnaireApi.class);

            api.doEntryCheck(code, url, (success, userJson) -> {
                progressBar.setVisibility(View.GONE);

                if (success && userJson != null) {
                    // The response replaces the stored user, which isUserInvalid and
                    // showQuestionnaireInfo then read.
                    this.user = new TitanQuestionnaireUser(userJson);

                    // isUserInvalid rejects responses missing the fields the panel needs, such as
                    // completionDate for formatting and result for the pass check.
                    if (isUserInvalid()) {
                        foundCode = null; // reset found code
                        showErrorPrompt(R.string.qr_invalid);
                    }
                    else {
                        showQuestionnaireInfo();
                    }
                }
                else {
                    foundCode = null; // reset found code

                    showErrorPrompt(R.string.qr_invalid);
                }
            });
        }
    }

    /**
     * Shows the user's questionnaire info if known.
     */
    private void showQuestionnaireInfo() {
        if (getContext() == null) {
            return;
        }

        // result is non-null here because isUserInvalid ran first; any value other than PASSED is
        // shown as failed.
        boolean passed = user.result.equals(TitanQuestionnaire.TitanQuestionnaireCompletionStatus.PASSED);

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

        questionnaireInfoLayout.setVisibility(View.VISIBLE);
        // Green background for a pass, red otherwise.
        questionnaireInfoLayout.setBackground(getContext().getResources().getDrawable(passed ? R.color.titan_green_transparent : R.color.titan_red_transparent));
        nameText.setText(user.userName);
        statusText.setText(getString(passed ? R.string.passed : R.string.failed));
        timeText.setText(sdf.format(user.completionDate));
        siteText.setText(user.orgUnitName);

        // show for a fixed number of seconds, then hide
        handler.postDelayed(() -> {
            // After 5000 ms (five seconds) the panel hides and foundCode is cleared; codes seen
            // while the panel is showing are ignored.
            questionnaireInfoLayout.setVisibility(View.INVISIBLE);
            foundCode = null; // reset
        }, 5000L);
    }

    @Override
    public void onDestroy() {
        ((ExecutorService) executor).shutdown();

        // The scanner is built in onCreate, so it is closed with the fragment, not with its view.
        if (scanner != null) {
            // Closing releases the scanner, and nulling it makes the analyzer close late frames
            // instead of passing them on.
            scanner.close();
            scanner = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (cameraProvider != null) {
            // Unbinding stops preview and analysis for the destroyed view; nulling the provider
            // and the preview makes a late bindPreview call return early.
            cameraProvider.unbindAll();
            cameraProvider = null;
        }

        if (previewView != null) {
            previewView = null;
        }

        if (handler != null) {
            // Passing null removes every pending callback, including the five-second hide, so it
            // cannot touch views of the destroyed layout.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.camera_menu, menu);

        MenuItem cameraSwitch = menu.findItem(R.id.camera_item);
        // Disabled until bindPreview sets enableToggle.
        cameraSwitch.setEnabled(enableToggle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.camera_item) {
            onClickToggleCamera();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows an error prompt with the specified message.
     *
     * @param message Error message to be shown.
     */
    private void showErrorPrompt(int message) {
        // Only one prompt shows at a time; later errors are dropped until its OK action clears
        // errorPrompt.
        if (getContext() != null && errorPrompt == null) {
            // no error prompt has been shown yet
            AlertView.AlertViewAction errorOkBtn = new AlertView.AlertViewAction(getString(R.string.ok), () -> errorPrompt = null);

            errorPrompt = new AlertView(getContext(), AlertView.AlertViewType.ERROR, getString(R.string.error), getString(message), errorOkBtn);
            errorPrompt.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 3 is the request code used in onCreateView.
        if (requestCode == 3) {
            // An empty result array, as for a cancelled request, is treated as a denial.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            }
            else {
                // camera failure due to no permission
                AlertView.AlertViewAction action = new AlertView.AlertViewAction(getString(R.string.ok), this::goBack);
                // Without camera access the screen cannot scan, so the OK action leaves it through
                // goBack.
                AlertView failure = new AlertView(getContext(), AlertView.AlertViewType.ERROR, getString(R.string.error),
                        getString(R.string.qr_camera_permissions), action);
                failure.show();
            }
        }
    }

    /**
     * Checks if the user's info is invalid.
     *
     * @return True if the user info is invalid, false otherwise.
     */
    private boolean isUserInvalid() {
        // An empty or null site name or user name, or a null date, result or user id, marks the
        // user invalid.
        return StringUtils.isEmpty(user.orgUnitName) || user.completionDate == null || user.result == null
                || user.userId == null || StringUtils.isEmpty(user.userName);
    }

    @Override
    public int getTitleStringId() {
        return R.string.scan_qr;
    }
}
