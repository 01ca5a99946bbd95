/*
 * Shows one device's stored location as a single pin on a Google map, and lets the user report a
 * new location through a Move/Cancel/Save menu. The map arrives asynchronously: onCreateView adds
 * a child SupportMapFragment and requests the map, and onMapReady configures and stores it.
 * updateMapMarker draws only once both the map and a device configuration exist, so
 * updateDeviceLocation may be called before or after the map is ready. A camera-idle listener
 * keeps the latest map center, and Save hands that center to the DeviceMapListener. A private
 * adapter renders the marker's info window from the current configuration.
 */
package swipe.android.titanHst.fragments.hardware;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.fragments.PermissionAwareFragment;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.hardware.TitanDeviceConfiguration;
import swipe.android.titanHst.model.hardware.TitanDeviceLocation;
import swipe.android.titanHst.utils.TitanUtils;

public class DeviceMapFragment extends PermissionAwareFragment implements OnMapReadyCallback, View.OnClickListener {

    public static final String TAG = "DeviceMapFragment";

    private SupportMapFragment mapFragment;

    private MapInfoWindowAdapter mapInfoWindowAdapter;
    private ImageView addMarkerPin;

    /**
     * These are filled by newInstance, not read from the arguments bundle; deviceType only chooses
     * the title and may be null.
     */
    private TitanDeviceModel deviceType;
    private TitanDeviceConfiguration deviceConfiguration;
    /**
     * True between choosing Move and choosing Cancel or Save; inflateMenu reads it to show either
     * Move or Cancel plus Save, and to show or hide the pin overlay.
     */
    private boolean isMovingPin = false;

    private DeviceMapListener listener;
    /**
     * Created on the first updateMapMarker that gets past its checks and reused afterward, so
     * later location updates move this one marker instead of adding more.
     */
    private Marker deviceMarker = null;
    /**
     * Camera target from the last time the camera went idle; it stays null until the map is shown
     * and the camera has settled at least once, and Save passes it to the listener as it is.
     */
    private TitanLocation latestMapCenterLocation;
    /**
     * Cleared by the info-window close listener when it matches the marker whose window closed.
     */
    private Marker openInfoWindowMarker;

    /**
     * The arguments bundle is left empty; all three values are kept only in fields of this
     * instance.
     */
    public static DeviceMapFragment newInstance(TitanDeviceModel deviceType,
                                                TitanDeviceConfiguration deviceConfiguration,
                                                DeviceMapListener listener) {
        final Bundle args = new Bundle();

        final DeviceMapFragment fragment = new DeviceMapFragment();
        fragment.deviceType = deviceType;
        fragment.deviceConfiguration = deviceConfiguration;
        fragment.listener = listener;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loading view stays up until onMapReady or fragmentDismissed hides it.
        showLoadingView();
        reloadTitle();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_status_map, container, false);

        // The child map is created once per fragment instance; executePendingTransactions runs the
        // add at once so the child is attached before getMapAsync is requested, with onMapReady as
        // the callback.
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().add(R.id.map_fragment_container, mapFragment, null).commit();
            getChildFragmentManager().executePendingTransactions();
            mapFragment.getMapAsync(this);
        }

        // The adapter and the pin overlay lookup are redone for each new view; the pin starts
        // hidden, and the AR view is always hidden here.
        mapInfoWindowAdapter = new MapInfoWindowAdapter(inflater);
        addMarkerPin = view.findViewById(R.id.add_marker_pin);
        addMarkerPin.setVisibility(View.GONE);
        view.findViewById(R.id.hybrid_map).setOnClickListener(this);
        view.findViewById(R.id.normal_map).setOnClickListener(this);
        view.findViewById(R.id.ar_view).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void fragmentDismissed() {
        super.fragmentDismissed();
        hideLoadingView();
    }

    @Override
    public void onDestroy() {
        // After these references are dropped, updateMapMarker and onClick return early because
        // googleMap is null, and Save notifies no one.
        googleMap = null;
        mapFragment = null;
        listener = null;

        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Hidden before the attachment check so the spinner does not stay up if the fragment has
        // already detached.
        hideLoadingView();

        if (getActivity() == null || this.getContext() == null) {
            return;
        }

        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setCompassEnabled(true);
        uiSettings.setTiltGesturesEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setAllGesturesEnabled(true);
        // The my-location button starts off and is turned on below only if fine location is
        // already granted when the check runs.
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setMapToolbarEnabled(false);

        googleMap.setInfoWindowAdapter(mapInfoWindowAdapter);

        googleMap.setOnInfoWindowCloseListener(marker -> {
            if (openInfoWindowMarker != null && openInfoWindowMarker.equals(marker)) {
                openInfoWindowMarker = null;
            }
        });

        googleMap.setOnCameraIdleListener(() -> {
            LatLng newLoc = googleMap.getCameraPosition().target;
            // Longitude is passed before latitude, followed by the fixed values 0 and 100.
            latestMapCenterLocation = new TitanLocation(newLoc.longitude, newLoc.latitude, 0, 100);
        });

        ApplicationPermissionsManager.requestLocationPermissions(this.getActivity());
        if (ContextCompat
                .checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        }

        // Stored only after setup, because updateMapMarker returns while googleMap is null; this
        // call then draws the first marker.
        this.googleMap = googleMap;
        TitanUtils.setMapDarkMode(getActivity(), googleMap);
        updateMapMarker();
    }

    private void updateMapMarker() {
        // Before the map is ready there is nothing to draw on; onMapReady calls this again
        if (deviceConfiguration == null || this.getContext() == null || googleMap == null) {
            return;
        }
        // Example: a device at latitude 51.5 and longitude -0.12 gives LatLng(51.5, -0.12). The
        // pin image is scaled to 80 by 125 pixels without filtering.
        TitanDeviceLocation titanLocation = deviceConfiguration.getLocation();
        LatLng latLng = new LatLng(titanLocation.latitude, titanLocation.longitude);
        Bitmap resizedMarker = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getContext().getResources(),
                R.drawable.pin_location_safe), 80, 125, false);
        BitmapDescriptor bitmapIcon = BitmapDescriptorFactory.fromBitmap(resizedMarker);
        // The first draw adds the marker and centers the camera on it at zoom 19. Later calls only
        // move the existing marker and leave the camera where the user put it.
        if (deviceMarker == null) {
            deviceMarker = googleMap.addMarker(new MarkerOptions().position(latLng)
                    .title(deviceConfiguration.getName()).icon(bitmapIcon));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 19));
        } else {
            deviceMarker.setPosition(latLng);
        }
        // Reopening the info window on each update makes the adapter render the name and
        // description from the current configuration.
        deviceMarker.showInfoWindow();
    }

    /**
     * Can be called before the map is ready: the configuration is kept and then drawn once
     * onMapReady runs.
     */
    public void updateDeviceLocation(TitanDeviceConfiguration configuration) {
        deviceConfiguration = configuration;
        updateMapMarker();
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.device_map_menu, menu);
        // Example: with isMovingPin true, Move is hidden, Cancel and Save are shown, and the pin
        // overlay is visible; with false it is the reverse.
        menu.findItem(R.id.move).setVisible(!isMovingPin);
        menu.findItem(R.id.cancel).setVisible(isMovingPin);
        menu.findItem(R.id.save).setVisible(isMovingPin);
        if (addMarkerPin != null) {
            addMarkerPin.setVisibility(isMovingPin ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.move) {
            // Each branch only changes the flag. The menu is reloaded below so inflateMenu can
            // show the matching items.
            isMovingPin = true;
        } else if (item.getItemId() == R.id.cancel) {
            isMovingPin = false;
        } else if (item.getItemId() == R.id.save) {
            // Save leaves Move mode and reports the latest camera center, which may still be null
            // if the camera has not settled since the map opened.
            isMovingPin = false;
            reloadOptionsMenu();
            if (listener != null) {
                listener.deviceLocationMoved(latestMapCenterLocation);
            }
        }
        reloadOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getTitleString() {
        // Example: a null deviceType gives "Device Location", BEACON_B1 gives "Beacon Location",
        // and any model not named here gives an empty string.
        if (deviceType == null) {
            return "Device Location";
        } else if (deviceType == TitanDeviceModel.BEACON_B1) {
            return "Beacon Location";
        } else if (deviceType == TitanDeviceModel.GATEWAY_DCMNG1) {
            return "Gateway Location";
        } else {
            return "";
        }
    }

    @Override
    public void onClick(View v) {
        // Taps before the map is ready or after onDestroy are ignored.
        if (googleMap == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.normal_map: {
                // The type is set only when it differs, so repeated taps on the same button change
                // nothing.
                if (googleMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                break;
            }
            case R.id.hybrid_map: {
                if (googleMap.getMapType() != GoogleMap.MAP_TYPE_HYBRID) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
                break;
            }
        }
    }

    /**
     * Extends Serializable; the fragment holds it only in a field set by newInstance and cleared
     * in onDestroy.
     */
    public interface DeviceMapListener extends Serializable {

        void deviceLocationMoved(TitanLocation newLoc);

    }

    /**
     * One inflated view is reused for every render, and each call overwrites its text.
     */
    private class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        View contentView;
        TextView beaconName;
        TextView beaconDetails;

        MapInfoWindowAdapter(LayoutInflater inflater) {
            contentView = inflater.inflate(R.layout.item_map_device_info_window, null);
            beaconName = contentView.findViewById(R.id.beacon_name);
            beaconDetails = contentView.findViewById(R.id.beacon_details);
        }

        @Override
        public View getInfoWindow(final Marker marker) {

            // Reads the fragment's current deviceConfiguration rather than the marker, so the
            // window reflects the most recent update.
            beaconName.setText(deviceConfiguration.getName());
            String description = deviceConfiguration.getLocation().getDisplayString(getContext());
            // A blank description hides the details row and clears its text, so no text from an
            // earlier render remains.
            if (StringUtils.isNotBlank(description)) {
                beaconDetails.setVisibility(View.VISIBLE);
                beaconDetails.setText(description);
            } else {
                beaconDetails.setVisibility(View.GONE);
                beaconDetails.setText("");
            }

            return contentView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Because getInfoWindow always returns the full view, the map does not fall back to
            // this method.
            return null;
        }

    }
}
