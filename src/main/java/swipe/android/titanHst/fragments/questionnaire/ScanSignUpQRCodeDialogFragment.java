/*
 * Shows a full-screen dialog that scans a sign-up QR code with CameraX and ML Kit, takes a site
 * code out of its text, and hands it to a listener. onCreateView wires a cancel button and then
 * either asks for camera permission or starts the camera. startCamera gets the provider
 * asynchronously, and bindPreview binds a preview plus an analyzer that sends each frame to the
 * scanner. The first detected code is held in foundCode and parsed by foundQrCode, which reports
 * the site code or shows an error and then dismisses the dialog.
 */
package swipe.android.titanHst.fragments.questionnaire;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.views.AlertView;

public class ScanSignUpQRCodeDialogFragment extends DialogFragment {
    public static final String TAG = ScanSignUpQRCodeDialogFragment.class.getSimpleName();

    /**
     * Null when the dialog was not made through newInstance or after onDestroy; foundQrCode then
     * shows an error instead of reporting a site code.
     */
    private ScanSignUpQRCodeDialogListener listener;

    private ProgressBar progressBar;
    private PreviewView previewView;
    /**
     * Once set, later detections are ignored; only a new view in onCreateView clears it, so each
     * opening handles at most one code.
     */
    private Barcode foundCode = null;

    private AlertView errorPrompt;

    private ProcessCameraProvider cameraProvider;
    private BarcodeScanner scanner;
    /**
     * Single background thread for the image analyzer; it is shut down in onDestroy.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    private boolean enableToggle = false;

    public static ScanSignUpQRCodeDialogFragment newInstance(ScanSignUpQRCodeDialogListener listener) {
        ScanSignUpQRCodeDialogFragment fragment = new ScanSignUpQRCodeDialogFragment();
        // The listener is kept only in this field, not in the fragment's arguments.
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build();
        scanner = BarcodeScanning.getClient(options);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_sign_up_qr_code, container, false);

        if (getActivity() == null || getContext() == null) {
            return view;
        }

        // reset
        foundCode = null;

        progressBar = view.findViewById(R.id.progress_bar);

        enableToggle = false;

        previewView = view.findViewById(R.id.camera);

        Button cancelBtn = view.findViewById(R.id.cancel_btn);
        // Cancel closes the dialog without reporting anything.
        cancelBtn.setOnClickListener(v -> {
            dismiss();
        });

        // Request code 3 must match the check in onRequestPermissionsResult.
        if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
        }
        else if (getActivity() != null) {
            // Start the camera
            startCamera();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // set dialog full screen
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Setting the size in onResume, once the dialog window exists, makes the dialog fill
            // the screen in both directions.
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant starts the camera; on a denial the preview stays empty and the cancel
        // button is the way out.
        if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    public void onDestroy() {
        listener = null; // remove the listener
        ((ExecutorService) executor).shutdown();
        if (scanner != null) {
            // Releases the scanner built in onCreate.
            scanner.close();
        }
        super.onDestroy();
    }

    private void startCamera() {
        if (getContext() == null) {
            return;
        }

        // The listener runs on the main thread, where binding and view access happen.
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getContext());

        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                bindPreview();
            } catch(Exception e){
                e.printStackTrace();
            }

        }, ContextCompat.getMainExecutor(getContext()));
    }

    void bindPreview() {
        // Returns without binding if the context, provider or preview is missing.
        if (getContext() == null || cameraProvider == null || previewView == null) {
            return;
        }

        // Drops any earlier binding so only this preview and analyzer stay bound.
        cameraProvider.unbindAll();

        Preview preview = new Preview.Builder().build();

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();

        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().build();
        // use custom executor
        imageAnalysis.setAnalyzer(executor, imageProxy -> {
            Image mediaImage = imageProxy.getImage();

            if (mediaImage != null && scanner != null) {
                // The frame's rotation goes with it so the scanner reads the code upright.
                InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());

                if (lensFacing == CameraSelector.LENS_FACING_FRONT) { // mirror image for front camera
                    // If no bitmap can be made, the mirror helper returns null and the unmirrored
                    // frame is scanned.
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
                                // Only the first code in a frame is handled.
                                foundQrCode(barcodes.get(0));
                            }
                        })
                        .addOnFailureListener(Throwable::printStackTrace)
                        .addOnCompleteListener(task -> {
                            // Runs after success or failure, releasing the frame so the analyzer
                            // can deliver the next one.
                            mediaImage.close();
                            imageProxy.close();
                        });
            }
            else {
                Log.v(TAG, "analyze: no image found");
            }
        });

        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Bound to this dialog. The camera is released when it is destroyed.
        Camera camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);

        // metering point keeps focus center based on user tap
        previewView.setOnTouchListener((view, motionEvent) -> {

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                MeteringPoint point = previewView.getMeteringPointFactory()
                        .createPoint(motionEvent.getX(), motionEvent.getY());
                FocusMeteringAction action = new FocusMeteringAction.Builder(point).build();
                // Each touch-down focuses and meters at the tapped point of the preview.
                camera.getCameraControl().startFocusAndMetering(action);

                return true;
            }

            return false;
        });

        // enable the option camera scan toggle
        enableToggle = true;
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
            matrix.postScale(1.0F, -1.0F, w / 2.0F, h / 2.0F);
            // Scales y by -1 about the centre, so with h = 100 row 10 lands at row 90.
            return Bitmap.createBitmap(original, 0, 0, w, h, matrix, true);
        }
    }

    private void foundQrCode(Barcode qrCode) {
        // Null codes, and any code after the first, are ignored.
        if (qrCode != null && foundCode == null) {
            foundCode = qrCode;

            String siteCode = null;

            try {
                progressBar.setVisibility(View.VISIBLE);

                // Three text forms are accepted, tried in this order; the site code is the text
                // after the marker, up to the next copy of the marker if it appears twice.
                String data = foundCode.getDisplayValue();

                if (data.contains("phoneNumber=") && data.contains("message=subscribe")) {
                    // Example: text containing phoneNumber= and ending in message=subscribe 4521
                    // gives a value with a leading space, which trim turns into 4521 below.
                    siteCode = data.split("message=subscribe")[1];
                }
                else if (data.contains("subscribe ")) {
                    // Example: subscribe 4521 gives 4521.
                    siteCode = data.split("subscribe ")[1];
                }
                else if (data.contains("siteCode=")) {
                    // Example: text ending in siteCode=4521 gives 4521; split takes a regular
                    // expression, but none of these markers holds a special character.
                    siteCode = data.split("siteCode=")[1];
                }
                else {
                    // Text with none of the markers ends up in the catch, and so does text where
                    // nothing follows the marker, because index 1 is then absent.
                    throw new Exception();
                }
            }
            catch (Exception e) {
                // siteCode stays null here, so the check below takes its error branch too; the
                // errorPrompt guard keeps that second call from opening another prompt.
                showErrorPrompt(R.string.qr_code_not_valid);
            }

            // A null or empty site code, or a missing listener, is reported as an invalid code.
            if (listener != null && StringUtils.isNotEmpty(siteCode)) {
                listener.scannedSiteCode(siteCode.trim());
            }
            else {
                showErrorPrompt(R.string.qr_code_not_valid);
            }

            // finally return back
            this.dismiss();
        }
    }

    /**
     * Shows an error prompt with the specified message.
     *
     * @param message Error message to be shown.
     */
    private void showErrorPrompt(int message) {
        // One prompt at a time; its OK action clears errorPrompt so the next error can show.
        if (getContext() != null && errorPrompt == null) {
            // no error prompt has been shown yet
            AlertView.AlertViewAction errorOkBtn = new AlertView.AlertViewAction(getString(R.string.ok), () -> errorPrompt = null);

            errorPrompt = new AlertView(getContext(), AlertView.AlertViewType.ERROR, getString(R.string.error), getString(message), errorOkBtn);
            errorPrompt.show();
        }
    }

    /**
     * Implemented by the caller of newInstance to receive the site code, already trimmed.
     */
    public interface ScanSignUpQRCodeDialogListener {
        void scannedSiteCode(String siteCode);
    }
}
