/*
 * Shows a camera-based AR view in which each ArModel becomes a floating label placed at its
 * latitude and longitude, or at its strongest beacon's location when it has one, alongside a
 * compass overlay. Once the activity is available, the accelerometer and magnetic field sensors
 * are registered so the compass heading can be set once. Each resume checks location permission,
 * walks the location-then-camera permission requests, and then setUpSession builds the ARCore
 * session and LocationScene and renders the markers. Marker views are built asynchronously,
 * wrapped in LocationMarkers, attached to the scene after a short delay, and kept in the locations
 * map so updateModel can move them later. Each marker's render event refreshes its distance and
 * altitude text, its compass marker and the edge arrows, while a calibration banner reports
 * compass accuracy three seconds after the view is created.
 */
package swipe.android.titanHst.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableException;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.Scene;
import com.google.ar.sceneform.rendering.ViewRenderable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.ArModel;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatus;
import swipe.android.titanHst.utils.DeviceOrientation;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.CompassView;
import swipe.android.titanHst.views.LocationScene;
import swipe.android.titanHst.views.dialogs.ScrollableDialog;

import uk.co.appoly.arcorelocation.LocationMarker;
import uk.co.appoly.arcorelocation.utils.ARLocationPermissionHelper;
import uk.co.appoly.arcorelocation.utils.LocationUtils;

public class ArFragment extends BaseFragment implements SensorEventListener, DeviceOrientation.OrientationChangeListener {

    private static final String TAG = "ArFragment";

    private static final double METERS_TO_FEET = 3.28084;
    /**
     * One mile is about 1609 meters, so multiplying meters by this value gives miles;
     * calculateFeetMilesFromMeters uses it to choose between feet and miles.
     */
    private static final double METERS_TO_MILES = 0.00062137;

    // Response type used to pick marker colors and passed to the CompassView
    public enum ResponseType {
        ALERT,
        POLL,
        SAFETY_STATUS
    }

    private MainActivity activity;
    private ArSceneView arSceneView;
    private LocationScene locationScene;
    private CompassView compassView;
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private Sensor magneticFieldSensor;

    private LinearLayout calibratingLayout;
    private TextView calibratingText;
    private ProgressBar calibratingProgressBar;
    private ImageView calibratingInfoIcon;
    private ImageView calibratingCheckIcon;
    private ImageView leftArrowImage;
    private ImageView rightArrowImage;

    // Latest accelerometer and magnetic field readings
    private float[] mGravity;
    /**
     * Both arrays hold the event's values array by reference, and a rotation matrix is computed
     * only once both have been set.
     */
    private float[] mGeomagnetic;
    // Compass sensor accuracy
    private int accuracy;

    /**
     * All delayed UI work in this fragment goes through this one handler: the calibration banner
     * update, marker attachment and anchor refreshes.
     */
    private Handler arHandler = new Handler();

    // List of ar objects in the scene, so we can locate when their data changes.
    private HashMap<LocationMarker, ArModel> locations = new HashMap<>();

    /**
     * Set to true only after the first batch of markers has been created; until then the scene
     * update listener skips processFrame.
     */
    private boolean hasFinishedLoading = false;

    // List containing the ar model objects.
    private ArrayList<ArModel> arModels;

    // Enum used to determine what is currently being rendered
    private ResponseType responseType;

    /**
     * Stops each onResume from prompting again while the permission flow is in progress; it is
     * cleared only when the camera permission (request code 3) is granted.
     */
    private boolean requestingPermissions = false;
    /**
     * Set by onClickNeedHelp so that the next setUpSession builds a fresh LocationScene and
     * renders the markers again.
     */
    private boolean resetLocationScene = false;

    /**
     * Passed to createArSession; after a null session it becomes true when location permission is
     * held, so the next install request is made with userRequestedInstall set to false.
     */
    private boolean installRequested;

    /**
     * Phone number to dial: set by the contact action, cleared by cancel, and read by
     * doCallIntent, possibly only after the CALL_PHONE permission result arrives.
     */
    private String clickedPhone;

    // Scene update listener currently attached, so it can be replaced rather than stacked.
    private Scene.OnUpdateListener sceneUpdateListener;

    // Factory method with required args
    public static ArFragment newInstance(ArrayList<ArModel> models, ResponseType responseType) {
        ArFragment arFragment = new ArFragment();
        // The list is kept as given, not copied, so createNewMarker's additions also change the
        // caller's list.
        arFragment.arModels = models;
        arFragment.responseType = responseType;
        return arFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Store MainActivity
        activity = (MainActivity) getActivity();
        // Get the sensors and register listeners for them
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // If either sensor is missing, one of mGravity or mGeomagnetic stays null and the compass
        // azimuth is never set from the sensors.
        if (sensorManager != null) {
            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magneticFieldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (accelerometerSensor != null) {
                sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (magneticFieldSensor != null) {
                sensorManager.registerListener(this, magneticFieldSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ar, container, false);

        arSceneView = view.findViewById(R.id.arSceneView);

        compassView = view.findViewById(R.id.compassView);

        Button exitButton = view.findViewById(R.id.exit);
        Button infoButton = view.findViewById(R.id.info);
        calibratingLayout = view.findViewById(R.id.calibrating_layout);
        calibratingText = view.findViewById(R.id.calibrating);
        calibratingProgressBar = view.findViewById(R.id.progress_bar);
        calibratingInfoIcon = view.findViewById(R.id.info_icon);
        calibratingCheckIcon = view.findViewById(R.id.check_icon);
        leftArrowImage = view.findViewById(R.id.left_arrow);
        rightArrowImage = view.findViewById(R.id.right_arrow);

        infoButton.setOnClickListener(this::onClickInfo);
        exitButton.setOnClickListener(v -> goBack());

        // Runs once, three seconds after the view is created, and uses whatever accuracy
        // onAccuracyChanged last reported; before any report the field is 0, which matches
        // SENSOR_STATUS_UNRELIABLE, so the banner then shows poor accuracy.
        arHandler.postDelayed(this::updateCalibratingText, 3000);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With permission already held the AR session is set up; otherwise the location request
        // starts, followed by the camera request in onRequestPermissionsResult.
        if (ARLocationPermissionHelper.hasPermission(activity)) {
            setUpSession();
        } else if (!requestingPermissions) {
            requestingPermissions = true;
            // The disclaimer is skipped when the location permission prompt has been silenced. A
            // cancelled disclaimer leaves requestingPermissions true, so later resumes do not
            // prompt again.
            if (!ApplicationPermissionsManager.permissionsSilenced(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                TitanUtils.showLocationPermissionDisclaimer(getContext(), new ScrollableDialog.DialogActionListener() {
                    @Override
                    public void submitSelected() {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                    }

                    @Override
                    public void cancelSelected() {

                    }
                });
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            }
        }
    }

    // Sensor listeners
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values;
        }
        // getRotationMatrix needs both a gravity and a geomagnetic reading and returns false for
        // unusable inputs, such as free fall.
        if (mGravity != null && mGeomagnetic != null) {
            final float[] R = new float[9];
            final float[] I = new float[9];
            final boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                final float[] orientation = new float[3];
                SensorManager.getOrientation(R, orientation);
                // getOrientation returns angles in radians, so the azimuth passed to the compass
                // is in radians.
                float azimuth = orientation[0]; // orientation contains: azimuth, pitch and roll
                // The compass is seeded only while it still reads 0; after the first successful
                // fix both listeners are removed, and later heading changes arrive through
                // onOrientationChanged.
                if(compassView.getAzimuth() == 0) {
                    compassView.updateAzimuth(azimuth);
                    sensorManager.unregisterListener(this, this.accelerometerSensor);
                    sensorManager.unregisterListener(this, this.magneticFieldSensor);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Both registered sensors report accuracy here, so the last report from either one wins.
        this.accuracy = accuracy;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationScene != null) {
            locationScene.pause();
        }
        arSceneView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering again is harmless if onSensorChanged has already removed both listeners.
        arSceneView.destroy();
        sensorManager.unregisterListener(this, this.accelerometerSensor);
        sensorManager.unregisterListener(this, this.magneticFieldSensor);
    }

    private void setUpSession() {
        if (arSceneView == null) {
            return;
        }

        // The ARCore session is created only once per scene view; later calls just resume it.
        if (arSceneView.getSession() == null) {
            try {
                Session session = createArSession(installRequested);
                // A null session means either that an ARCore install was requested or that
                // location permission is missing, so setup waits for a later onResume.
                if (session == null) {
                    installRequested = ARLocationPermissionHelper.hasPermission(activity);
                    return;
                } else {

                    arSceneView.setupSession(session);
                }
            } catch (UnavailableException e) {
                showError(R.string.ar_session_error, this::goBack);
            }
        }
        boolean newLocationScene = false;
        // A LocationScene is built on the first call and again after resetLocationScene was set;
        // anchors are refreshed every 30000 ms, which is 30 seconds.
        if (locationScene == null || resetLocationScene) {
            resetLocationScene = false;
            newLocationScene = true;
            locationScene = new LocationScene(getContext(), activity, arSceneView);
            locationScene.setMinimalRefreshing(true);
            locationScene.setOffsetOverlapping(true);
            locationScene.setAnchorRefreshInterval(30000);
            ((DeviceOrientation) locationScene.deviceOrientation).setListener(this);
        }

        // Resuming runs on every call, whether or not a new scene was built.
        resumeARElementsTask.run();

        // Markers belong to a specific LocationScene, so the map is emptied and every model is
        // rendered again only when the scene is new.
        if (newLocationScene) {
            locations.clear();
            renderLocations();
        }
    }

    private Session createArSession(boolean installRequested) throws UnavailableException {
        Session session = null;
        if (ARLocationPermissionHelper.hasPermission(activity)) {
            // requestInstall returns INSTALL_REQUESTED when it has started an install, leaving the
            // session null; any other result creates a session whose update mode hands back the
            // latest camera image.
            switch (ArCoreApk.getInstance().requestInstall(activity, !installRequested)) {
                case INSTALL_REQUESTED:
                    break;
                default:
                    session = new Session(getContext());
                    Config config = new Config(session);
                    config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
                    session.configure(config);
                    break;
            }
        }
        return session;
    }

    private void renderLocations() {
        setupAndRenderLocationMarkers();
        updateLocationMarkers();
    }

    private void setupAndRenderLocationMarkers() {
        // One view renderable per model, all inflated from the same marker layout.
        CompletableFuture[] futures = new CompletableFuture[arModels.size()];
        for (int i = 0; i < arModels.size(); i++) {
            futures[i] = ViewRenderable.builder().setView(getContext(), R.layout.item_ar_view).build();
        }

        // allOf waits for every renderable; if any one fails, an error is shown and no marker is
        // created from this batch.
        CompletableFuture.allOf(futures).handle((notUsed, throwable) -> {
            if (throwable != null) {
                showError(R.string.ar_error_display, null);
                return null;
            }
            int index = 0;
            for (ArModel model : arModels) {

                // The beacon location replaces the model's own location whenever a strongest
                // beacon is known, matching updateModel and createNewMarker.
                double lat = model.location.latitude;
                double lon = model.location.longitude;

                if (model.strongestBeacon != null) {
                    lat = model.strongestBeacon.getLocation().latitude;
                    lon = model.strongestBeacon.getLocation().longitude;
                }
                // Create node
                LocationMarker locationMarker = new LocationMarker(lon, lat, setLocationNode(futures[index], model));
                CompletableFuture finalFuture = futures[index];

                // Attach the marker after a slight delay
                arHandler.postDelayed(() -> {
                    try {
                        // Attach to the scene when the view has rendered
                        attachMarkerToScene(locationMarker, ((ViewRenderable) finalFuture.get()).getView());
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }, 200);
                // Keyed by marker, so render events and updateModel can find the model for each
                // marker.
                locations.put(locationMarker, model);
                index++;
            }
            hasFinishedLoading = true;
            return null;
        });
    }

    /**
     * Called only after the future has completed, so get() returns at once; any exception yields a
     * null node instead of propagating.
     */
    private Node setLocationNode(CompletableFuture<ViewRenderable> futureRenderable, ArModel model) {
        try {
            final Node node = new Node();
            node.setRenderable(futureRenderable.get());
            final View view = futureRenderable.get().getView();
            setUpMarkerView(view, model);
            // On click listener to show contact details.
            view.setOnClickListener(v -> {
                // Show contact details
                showContactUserAlertView(model);
            });
            return node;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Also called on every render event, so label colors and beacon text follow the model
     * currently stored in the locations map.
     */
    private void setUpMarkerView(View view, ArModel model) {
        int imageLabelColor = getTextColor(model);
        TextView text = view.findViewById(R.id.nameText);
        text.setText(model.userName);
        text.setTextColor(activity.getColor(imageLabelColor));
        text = view.findViewById(R.id.distanceText);
        text.setTextColor(activity.getColor(imageLabelColor));
        text = view.findViewById(R.id.altitudeText);
        text.setTextColor(activity.getColor(imageLabelColor));
        text = view.findViewById(R.id.beaconText);
        // The beacon line is hidden when there is no beacon or its display string is empty.
        if (model.strongestBeacon != null) {
            text.setTextColor(activity.getColor(imageLabelColor));
            String locationString = model.strongestBeacon.beacon.getConfiguration().getLocation().getDisplayString(getContext());
            if (StringUtils.isNotEmpty(locationString)) {
                text.setText(locationString);
            } else {
                text.setVisibility(View.GONE);
            }
        } else {
            text.setVisibility(View.GONE);
        }

        ImageView icon = view.findViewById(R.id.circle);
        // Any color other than red, including the blue of POLL responses, gets the blue dot.
        icon.setImageDrawable(imageLabelColor == R.color.red ? activity.getDrawable(R.drawable.red_dot): activity.getDrawable(R.drawable.blue_dot));
    }

    /**
     * No contact dialog is shown for models that carry an alert marker.
     */
    private void showContactUserAlertView(ArModel model) {
        if (getContext() == null) {
            return;
        }
        if (model.alertMarker != null) {
            return;
        }
        // With a phone number the dialog offers Contact and Cancel; without one it shows only a
        // no-contact message and Cancel.
        if (model.userPhone != null && !model.userPhone.isEmpty()) {
            AlertView.AlertViewAction callAction = new AlertView.AlertViewAction(getString(R.string.contact), () -> {
                clickedPhone = model.userPhone;
                onClickCall();
            });
            AlertView.AlertViewAction cancelAction = new AlertView.AlertViewAction(getString(R.string.cancel), () -> clickedPhone = null);

            new AlertView(getContext(), null,
                    getString(R.string.contact),
                    getString(R.string.call_user_at, model.userName, model.userPhone),
                    callAction, cancelAction).show();
        } else {
            AlertView.AlertViewAction contactCancelAction = new AlertView.AlertViewAction(getString(R.string.cancel), () -> clickedPhone = null);
            new AlertView(getContext(), null,
                    getString(R.string.contact),
                    getString(R.string.no_contact_info),
                    contactCancelAction).show();
        }
    }

    private void onClickCall() {
        if (getContext() == null) {
            return;
        }
        // Check for proper permissions
        String callPermission = Manifest.permission.CALL_PHONE;
        // Request code 1 is matched in onRequestPermissionsResult, which places the call once the
        // permission is granted.
        if (ContextCompat.checkSelfPermission(getContext(), callPermission)
                != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{callPermission}, 1);
        } else {
            doCallIntent();
        }
    }

    /**
     * Markers shrink gradually between 0.4 and 0.7 scale with distance, keeping a roughly fixed
     * on-screen size.
     */
    private void attachMarkerToScene(LocationMarker locationMarker, View markerView) {
        if (locationScene == null) {
            return;
        }
        locationMarker.setGradualScalingMinScale(.4f);
        locationMarker.setGradualScalingMaxScale(.7f);
        locationMarker.setScalingMode(LocationMarker.ScalingMode.GRADUAL_FIXED_SIZE);
        locationScene.mLocationMarkers.add(locationMarker);
        //Force an update
        if (locationMarker.anchorNode != null) {
            locationMarker.anchorNode.setEnabled(true);
        }
        // Anchor refresh is posted, not run directly, so it happens after the marker has been
        // added to the scene's list.
        arHandler.post(() -> locationScene.refreshAnchors());
        // The render event fires whenever the marker is drawn and refreshes its label, the compass
        // and the arrows from the model currently mapped to this marker.
        locationMarker.setRenderEvent(node -> {
            if (locationScene == null) {
                return;
            }
            TitanLocation location = locations.get(locationMarker).location;

            TextView distanceTextView = markerView.findViewById(R.id.distanceText);
            TextView altitudeTextView = markerView.findViewById(R.id.altitudeText);
            distanceTextView.setVisibility(View.VISIBLE);
            int distance = node.getDistance();
            double altitude = location.altitude;
            double rotation = getRotation(locationMarker);

            setUpMarkerView(markerView, locations.get(locationMarker));

            compassView.updateCompassResponseType(responseType);

            compassView.updateCompassCurrentLocation(locationScene.deviceLocation.currentBestLocation);

            distanceTextView.setText(getString(R.string.distance_text, calculateFeetMilesFromMeters(distance)));

            // An altitude of exactly 0 is treated as unknown and hides the altitude line.
            if (altitude != 0) {
                altitudeTextView.setVisibility(View.VISIBLE);
                altitudeTextView.setText(getString(R.string.altitude_text, calculateFeetMilesFromMeters(altitude)));
            } else {
                altitudeTextView.setVisibility(View.GONE);
            }

            // Distance goes to the compass in whole feet: 100 m times 3.28084 is 328.084, floored
            // to 328.
            compassView.updateCompassMarker(locationMarker, rotation, (int) Math.floor(distance * 3.28084), locations.get(locationMarker));

            updateArrows(rotation);
        });
    }

    /**
     * Bearing in degrees from the device's best location to the marker, floored to a whole degree,
     * for example 123.7 becomes 123.0.
     */
    private double getRotation(LocationMarker locationMarker) {
        // Bearing from the current device location to the marker
        double rotation = LocationUtils.bearing(locationScene.deviceLocation.currentBestLocation.getLatitude(), locationScene.deviceLocation.currentBestLocation.getLongitude(), locationMarker.latitude, locationMarker.longitude);
        return Math.floor((float) rotation);
    }

    /**
     * Right arrow when the target is clockwise of the heading, left when counterclockwise: bearing
     * 90 and heading 10 give diff 80, so right; bearing 10 and heading 300 give diff -290, which
     * is below -180, so also right. Within 20 degrees both arrows hide, and a diff of exactly 0 or
     * ±180 matches no branch and leaves them as they were.
     */
    private void updateArrows(double rotation) {
        if (locationScene == null) {
            return;
        }
        if (arModels.size() != 1) {
            // Don't show arrow markers for more than one object
            return;
        }
        double diff = rotation - ((DeviceOrientation) locationScene.deviceOrientation).getOrientation();
        // Show arrow markers
        if ((diff < 20 && diff > 0) || (diff > -20 && diff < 0)) {
            rightArrowImage.setVisibility(View.GONE);
            leftArrowImage.setVisibility(View.GONE);
        } else if ((diff > 0 && diff < 180) || (diff < 0 && diff < -180)) {
            rightArrowImage.setVisibility(View.VISIBLE);
            leftArrowImage.setVisibility(View.GONE);
        } else if ((diff < 0 && diff > -180) || (diff > 0 && diff > 180)) {
            leftArrowImage.setVisibility(View.VISIBLE);
            rightArrowImage.setVisibility(View.GONE);
        }
    }

    private void updateLocationMarkers() {
        // The previous listener is removed first so repeated scene setups never stack update
        // listeners.
        if (sceneUpdateListener != null) {
            arSceneView.getScene().removeOnUpdateListener(sceneUpdateListener);
        }
        sceneUpdateListener = time -> {
            if (hasFinishedLoading) {
                if (locationScene == null) {
                    return;
                }
                Frame frame = arSceneView.getArFrame();
                if (frame == null) {
                    return;
                }
                // Frames are passed to the LocationScene only after the first batch of markers has
                // loaded and while the camera is tracking.
                if (frame.getCamera().getTrackingState() != TrackingState.TRACKING) {
                    return;
                }
                locationScene.processFrame(frame);
            }
        };
        arSceneView.getScene().addOnUpdateListener(sceneUpdateListener);
    }

    /**
     * Below one mile the distance is shown in feet, otherwise in miles: 500 m is about 0.31 miles,
     * so 1640.4 feet; 2000 m is about 1.24 miles.
     */
    private String calculateFeetMilesFromMeters(double meters) {
        double miles = meters * METERS_TO_MILES;
        if (miles < 1) {
            return getString(R.string.distance_feet, (meters * METERS_TO_FEET));
        } else {
            return getString(R.string.distance_miles, miles);
        }
    }

    /**
     * Plane detection visuals are hidden each time the scene view resumes; a camera failure shows
     * an error and leaves the screen.
     */
    private final Runnable resumeARElementsTask =
            () -> {
                if (locationScene != null) {
                    locationScene.resume();
                }
                if (arSceneView != null) {
                    try {
                        arSceneView.resume();
                        arSceneView.getPlaneRenderer().setVisible(false);
                    } catch (CameraNotAvailableException e) {
                        showError(R.string.camera_permission_error_ar, () -> goBack());
                    }
                }
            };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 is location; once it is granted the camera is requested with code 3, and
        // clearing requestingPermissions lets a later onResume proceed.
        if (requestCode == 0) {
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                showError(R.string.location_required, this::goBack);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
            }
        } else if (requestCode == 3) {
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                showError(R.string.camera_required, this::goBack);
            } else {
                requestingPermissions = false;
            }
        } else if(requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doCallIntent();
            }
        }
    }

    private void doCallIntent() {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + clickedPhone));
        startActivity(intent);
    }

    /**
     * Matches on userId; a match moves the existing marker to the new coordinates, preferring the
     * beacon location, and stores the new model under that marker. Only the first match is
     * updated, and a model with no match gets a new marker.
     */
    void updateModel(ArModel arModel) {
        if (locationScene == null) {
            return;
        }
        LocationMarker marker = null;
        // Search for model and its corresponding LocationMarker
        for (Map.Entry<LocationMarker, ArModel> entry : locations.entrySet()) {
            ArModel arModelMarker = entry.getValue();
            LocationMarker locationMarker = entry.getKey();
            double lat, lon;
            if (arModelMarker.userId.equals(arModel.userId)) {
                Log.d(TAG, "Old Long: " + arModelMarker.location.longitude + ", Old lat: " + arModelMarker.location.latitude);
                lat = arModel.location.latitude;
                lon = arModel.location.longitude;
                if (arModel.strongestBeacon != null) {
                    lat = arModel.strongestBeacon.getLocation().latitude;
                    lon = arModel.strongestBeacon.getLocation().longitude;
                    // The beacon is also copied onto the old model object before the map entry is
                    // replaced.
                    arModelMarker.strongestBeacon = arModel.strongestBeacon;
                }
                Log.d(TAG, "New Long: " + lon + ", new lat: " + lat);
                locationMarker.latitude = lat;
                locationMarker.longitude = lon;
                marker = locationMarker;
                break;
            }
        }
        if (marker != null) {
            // Update markers location data
            locations.put(marker, arModel);
            return;
        }
        // Create a new location marker
        createNewMarker(arModel);
    }

    @Override
    public void onOrientationChanged(float newOrientation) {
        if (locationScene == null) {
            return;
        }
        compassView.rotate(((DeviceOrientation) locationScene.deviceOrientation).getOrientation());
    }

    private void createNewMarker(ArModel model) {
        // Create a new marker location view, and add it to locations
        arModels.add(model);
        CompletableFuture future = ViewRenderable.builder().setView(getContext(), R.layout.item_ar_view).build();
        CompletableFuture.allOf(future).handle((notUsed, throwable) -> {
            // A missing LocationScene is reported like a render failure, and no marker is created.
            if (throwable != null || locationScene == null) {
                showError(R.string.ar_error_display, null);
                return null;
            }
            double lat = model.location.latitude;
            double lon = model.location.longitude;

            if (model.strongestBeacon != null) {
                lat = model.strongestBeacon.getLocation().latitude;
                lon = model.strongestBeacon.getLocation().longitude;
            }
            // Create node
            LocationMarker locationMarker = new LocationMarker(lon, lat, setLocationNode(future, model));
            // Attach the marker after a slight delay
            arHandler.postDelayed(() -> {
                try {
                    // Attach to the scene when the view has rendered
                    attachMarkerToScene(locationMarker, ((ViewRenderable) future.get()).getView());
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }, 200);
            locations.put(locationMarker, model);
            // Anchors are refreshed as soon as the model is mapped, although the marker itself is
            // attached only after the 200 ms delay.
            locationScene.refreshAnchors();
            return null;
        });
    }

    @Override
    public boolean displayActionBar() {return false;}

    @Override
    public boolean displayNavigationTabs() {
        return false;
    }

    /**
     * The tips dialog offers Need help, which opens the calibration page, and a cancel action
     * shown in red.
     */
    private void onClickInfo(View v) {
        if (getContext() == null) {
            return;
        }
        String tipTitle = getString(R.string.helpful_tips);
        String message = getString(R.string.helpful_tips_message);
        String actionTitleOne = getString(R.string.need_help);

        AlertView.AlertViewAction needHelpAction = new AlertView.AlertViewAction(actionTitleOne, this::onClickNeedHelp);

        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getContext());
        cancelAction.setColor(AlertView.AlertViewActionColor.RED);

        new AlertView(getContext(), null, tipTitle, message,
                needHelpAction, cancelAction).show();
    }

    private void updateCalibratingText() {
        // Other accuracy values, such as SENSOR_STATUS_NO_CONTACT, leave the banner unchanged with
        // its progress bar still showing.
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_UNRELIABLE:
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                updateCalibratingViewPoorAccuracy();
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                updateCalibratingViewGoodAccuracy();
                break;
            default:
                break;
        }
    }

    /**
     * Both dialog actions hide the calibration banner; Need help also opens the calibration page.
     */
    private void onClickCalibratingButton() {
        if (getContext() == null) {
            return;
        }
        AlertView.AlertViewAction needHelpAction = new AlertView.AlertViewAction(getString(R.string.need_help), () -> {
            calibratingLayout.setVisibility(View.GONE);
            onClickNeedHelp();
        });

        AlertView.AlertViewAction dismiss = new AlertView.AlertViewAction(getString(R.string.dismiss), () -> calibratingLayout.setVisibility(View.GONE));

        new AlertView(getContext(), AlertView.AlertViewType.INFO, getString(R.string.inaccurate_compass),
                getString(R.string.poor_accuracy_message),
                needHelpAction, dismiss).show();
    }

    private void onClickNeedHelp() {
        // Returning from the help page then rebuilds the LocationScene in setUpSession.
        resetLocationScene = true;
        goToFragment(WebViewFragment.newInstance(TitanUtils.compassCalibrationUrl(), R.string.ar_compass_calibration_title));
    }

    private void updateCalibratingViewPoorAccuracy() {
        calibratingText.setText(R.string.inaccurate_compass);
        // With poor accuracy the banner becomes tappable and opens the calibration dialog.
        calibratingLayout.setOnClickListener(v-> onClickCalibratingButton());

        calibratingProgressBar.setVisibility(View.GONE);
        calibratingInfoIcon.setVisibility(View.VISIBLE);
    }

    private void updateCalibratingViewGoodAccuracy() {
        calibratingText.setText(R.string.complete);
        calibratingProgressBar.setVisibility(View.GONE);
        calibratingCheckIcon.setVisibility(View.VISIBLE);

        // The banner hides three seconds after showing Complete, so about six seconds after the
        // view was created.
        arHandler.postDelayed(() -> calibratingLayout.setVisibility(View.GONE), 3000);
    }

    /**
     * Show an alert view with an error message
     * @param resId string resource of the error message
     * @param listener method to run when user taps 'OK'
     */
    @Override
    public void showError(int resId, AlertView.AlertActionListener listener) {
        if (getContext() == null) {
            return;
        }
        AlertView.AlertViewAction ok = new AlertView.AlertViewAction(getString(R.string.ok), listener);
        new AlertView(getContext(), AlertView.AlertViewType.ERROR, getString(R.string.error), getString(resId), ok).show();
    }

    /**
     * Get the text color id given a model and response type
     * @param model ArModel
     * @return red or blue color id
     */
    private @ColorRes int getTextColor(ArModel model) {
        // SAFETY_STATUS labels are blue only for SAFE and red otherwise; POLL labels are always
        // blue; ALERT labels are blue when the model has an alert marker, otherwise red.
        switch (responseType) {
            case SAFETY_STATUS:
                if (model.safetyStatus == TitanPopulationStatus.SAFE) {
                    return R.color.blue;
                }
                return R.color.red;
            case POLL:
                return R.color.blue;
            case ALERT:
                if (model.alertMarker != null) {
                    return R.color.blue;
                }
                return R.color.red;
            default:
                return 0;
        }
    }
}
