/*
 * Shows a map dialog in which the user pans the map under a fixed pin icon to choose a location
 * near a starting point. The constructor builds the dialog, wires its buttons and starts the
 * MapView, whose getMapAsync call later delivers onMapReady. That callback draws a circle of at
 * least one mile around the start and keeps the camera centre inside it. Each idle camera position
 * inside the circle becomes latestLocation, which submit hands to the listener. Dismissal runs
 * goBack, which tears down the map and reports a dismissal unless a location was already
 * submitted.
 */
package swipe.android.titanHst.views;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.utils.TitanUtils;

public class LocationPickerView implements OnMapReadyCallback {
    public interface LocationPickerViewListener{
        void locationSelected(TitanLocation location);
        void locationPickerViewDismissed();
    }
    public enum LocationPickerView_PinColor{
        RED, BLUE
    }

    private Circle circle;
    /**
     * Lower bound, in meters, for the radius of the allowed circle.
     */
    private int mileInMeters = 1609; //1 mile
    private Button normalBtn;
    private Button hybridBtn;
    private Context context;
    private Dialog dialog;
    private GoogleMap googleMap;
    private MapView mapView;
    private Button submitBtn;
    /**
     * Set by submit before dismissing, so that goBack does not also report
     * locationPickerViewDismissed.
     */
    private boolean locationSelected = false;
    /**
     * Last accepted map centre; it starts as the given location and changes only when the camera
     * settles inside the circle.
     */
    private TitanLocation latestLocation;
    private TitanLocation originalLocation;
    private ImageView pinIcon;

    private boolean doDismiss = false;
    private LocationPickerViewListener listener = null;

    /**
     * Any exception during setup is caught, and the listener receives the original location as if
     * it were chosen, so the caller still gets a location when setup fails.
     */
    public LocationPickerView(Context context, TitanLocation location, LocationPickerView_PinColor pinColor, LocationPickerViewListener listener ) {
        try {
            this.context = context;
            this.originalLocation = location;
            this.latestLocation = location;
            this.listener = listener;

            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_check_in_map);
            // Dismissals from cancel, submit or dismiss() all reach goBack through this listener.
            dialog.setOnDismissListener(dialogInterface -> goBack());

            if(doDismiss){
                dialog.dismiss();
                return;
            }

            if(dialog.findViewById(R.id.cancel_btn) != null){
                dialog.findViewById(R.id.cancel_btn).setOnClickListener(v -> {
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                    dialog = null;
                    googleMap = null;
                });
            }

            submitBtn = dialog.findViewById(R.id.submit_btn);
            if(submitBtn != null){
                // locationSelected is set before the dismiss, so goBack skips the dismissed
                // callback; with no listener the flag stays false.
                submitBtn.setOnClickListener(v -> {
                    if(listener != null){
                        locationSelected = true;
                        listener.locationSelected(latestLocation);
                    }
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                });
            }

            pinIcon = dialog.findViewById(R.id.pin_icon);

            //setup pin drawable
            if(pinIcon != null && pinColor == LocationPickerView_PinColor.BLUE){
                pinIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.safe_pin_small));
            } else  if(pinIcon != null && pinColor == LocationPickerView_PinColor.RED){
                pinIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.unsafe_pin_small));
            }

            if(dialog != null){
                dialog.show();
            } else {
                goBack();
            }

            // The MapView's lifecycle is driven by hand here, create then resume, and goBack later
            // pauses and destroys it; getMapAsync leads to onMapReady.
            MapsInitializer.initialize(context);
            mapView = dialog.findViewById(R.id.mapView);
            mapView.onCreate(dialog.onSaveInstanceState());
            mapView.onResume();
            mapView.getMapAsync(this);

            hybridBtn = dialog.findViewById(R.id.hybrid_map);
            normalBtn = dialog.findViewById(R.id.normal_map);
            if(normalBtn != null && hybridBtn != null) {
                hybridBtn.setOnClickListener(view -> {
                    if (googleMap != null && googleMap.getMapType() != GoogleMap.MAP_TYPE_HYBRID) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        hybridBtn.setBackground(context.getResources().getDrawable(R.drawable.square_primary));
                        normalBtn.setBackground(context.getResources().getDrawable(R.drawable.square_primary_border));
                        toggleButtons(hybridBtn, normalBtn);
                    }
                });

                normalBtn.setOnClickListener(view -> {
                    if (googleMap != null && googleMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        toggleButtons(normalBtn, hybridBtn);
                    }
                });
            }

            Window window = dialog.getWindow();
            if(window != null){
                // Clearing the dim flag leaves the screen behind the dialog undimmed.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        } catch (Exception e){
            e.printStackTrace();
            if(listener!=null){
                listener.locationSelected(location);
            }
        }
    }

    /**
     * Runs from the dismiss listener and clears dialog and googleMap, so a later onMapReady or
     * map-type button sees null and does nothing.
     */
    private void goBack(){
        if(mapView != null){
            mapView.onPause();
            mapView.onDestroy();
            mapView = null;
        }
        dialog = null;
        googleMap = null;
        if(listener != null && !locationSelected){
            listener.locationPickerViewDismissed();
        }
    }

    /**
     * Dismisses the live dialog, or records the request in doDismiss when there is no dialog.
     */
    public void dismiss(){
        if (dialog != null){
            dialog.dismiss();
        } else {
            doDismiss = true;
        }
    }

    /**
     * Gives the active button a filled background and white text, and returns the other button to
     * a bordered background with text in the primary color.
     */
    private void toggleButtons(Button active, Button inactive){
        active.setBackground(context.getResources().getDrawable(R.drawable.square_primary));
        active.setTextColor(context.getResources().getColor(R.color.white));

        inactive.setBackground(context.getResources().getDrawable(R.drawable.square_primary_border));
        inactive.setTextColor(context.getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Returns when the dialog was dismissed before the map loaded, since goBack has already
        // destroyed the MapView.
        if(dialog == null){
            return;
        }
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setCompassEnabled(true);
        uiSettings.setTiltGesturesEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setAllGesturesEnabled(true);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        this.googleMap = googleMap;
        LatLng latLng = new LatLng(originalLocation.latitude, originalLocation.longitude);
        // Zoom level 17 centres the camera closely on the starting point.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));

        // Any camera motion disables submit until the idle listener below confirms that the new
        // centre is inside the circle.
        googleMap.setOnCameraMoveListener(() -> {
            if(submitBtn != null){
                submitBtn.setEnabled(false);
            }
        });


        TitanUtils.setMapDarkMode(context, googleMap);
        googleMap.setOnCameraIdleListener(() -> {
            float[] distance = new float[2];
            LatLng latLngCenter = googleMap.getCameraPosition().target;
            // distance[0] receives the straight-line distance in meters from the camera centre to
            // the circle's centre.
            Location.distanceBetween( latLngCenter.latitude, latLngCenter.longitude,
                    circle.getCenter().latitude, circle.getCenter().longitude, distance);
            if( distance[0] > circle.getRadius()  ){
                // The duration in milliseconds is 500 plus 1 per kilometer: 2,000 m gives 502 ms,
                // and only distances beyond 1,000 km reach the 1,500 ms cap.
                int duration = (int) ((distance[0] / 1000.0) + 500); //adding half second
                if(duration > 1500){
                    duration = 1500; // 1.5 seconds max
                }
                //move map back to the inside the circle
                LatLng latLng2 = new LatLng(latestLocation.latitude , latestLocation.longitude);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng2, googleMap.getCameraPosition().zoom);
                googleMap.animateCamera(cameraUpdate, duration, null);
            } else {
                // Passes longitude before latitude, keeps the original altitude and fixes accuracy
                // at 100.
                latestLocation = new TitanLocation(googleMap.getCameraPosition().target.longitude, googleMap.getCameraPosition().target.latitude, originalLocation.altitude, 100);
                if(submitBtn != null){
                    submitBtn.setEnabled(true);
                }
            }
        });

        // The radius is the larger of the reported accuracy and one mile: an accuracy of 50 gives
        // 1,609 m, and an accuracy of 3,000 gives 3,000 m.
        int radius = (int) ((originalLocation.accuracy < mileInMeters) ? mileInMeters : originalLocation.accuracy);

        //add a radius marker to the map
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(new LatLng(originalLocation.latitude, originalLocation.longitude));
        circleOptions.radius(radius);
        circleOptions.clickable(false);
        circleOptions.strokeWidth(2);
        circleOptions.strokeColor(ContextCompat.getColor(context, R.color.red));
        circleOptions.fillColor((context.getResources().getColor(R.color.alpha_red)));
        // The idle listener measures against this circle's centre and radius.
        circle = googleMap.addCircle(circleOptions);
    }
}
