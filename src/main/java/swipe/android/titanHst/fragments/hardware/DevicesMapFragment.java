/*
 * Shows many devices as pins on one Google map, and tags each pin with its device configuration so
 * the info window can show that device's name and location text. onCreateView adds a child
 * SupportMapFragment and requests the map. onMapReady configures the map, stores it and draws
 * whatever devices have arrived, and addDevices merges new configurations into the set and
 * redraws. Each redraw clears the map and rebuilds every marker, and the camera is repositioned to
 * frame all pins only until the first fit succeeds.
 */
package swipe.android.titanHst.fragments.hardware;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.fragments.PermissionAwareFragment;
import swipe.android.titanHst.model.hardware.TitanDeviceConfiguration;
import swipe.android.titanHst.model.hardware.TitanDeviceLocation;
import swipe.android.titanHst.utils.TitanUtils;

public class DevicesMapFragment extends PermissionAwareFragment implements OnMapReadyCallback, View.OnClickListener {

    public static final String TAG = "DevicesMapFragment";

    private SupportMapFragment mapFragment;

    /**
     * Holds the accumulated device configurations: newInstance creates it empty and addDevices
     * only adds, so each redraw shows every configuration received so far.
     */
    private Set<TitanDeviceConfiguration> devices;
    private MapInfoWindowAdapter mapInfoWindowAdapter;

    private TitanDeviceModel deviceType;
    /**
     * Becomes true once the camera has been fitted to the marker bounds; until then every redraw
     * repositions the camera.
     */
    private boolean hasOpenedMap = false;
    private boolean hasOpenedFirstMarkerWindow = false;
    /**
     * The marker whose info window the adapter last rendered; it is cleared when that window
     * closes or the map is cleared.
     */
    private Marker openInfoWindowMarker;

    /**
     * deviceType is kept in a field, not the empty arguments bundle, and only picks the title.
     */
    public static DevicesMapFragment newInstance(TitanDeviceModel deviceType) {
        final Bundle args = new Bundle();

        final DevicesMapFragment fragment = new DevicesMapFragment();
        fragment.deviceType = deviceType;
        fragment.devices = new HashSet<>();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showLoadingView();
        reloadTitle();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_status_map, container, false);

        // The child map is added once per fragment instance and run at once, so it is attached
        // before getMapAsync; onMapReady is the callback.
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().add(R.id.map_fragment_container, mapFragment, null).commit();
            getChildFragmentManager().executePendingTransactions();
            mapFragment.getMapAsync(this);
        }

        mapInfoWindowAdapter = new MapInfoWindowAdapter(inflater);
        // The pin overlay and the AR view are not used on this map, so both are hidden.
        view.findViewById(R.id.add_marker_pin).setVisibility(View.GONE);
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
        // Once the map and the set are dropped, updateMapMarkers and onClick return early.
        googleMap = null;
        mapFragment = null;
        openInfoWindowMarker = null;
        mapInfoWindowAdapter = null;
        devices = null;
        deviceType = null;

        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Hidden before the attachment check so the spinner does not stay up if the fragment has
        // detached.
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
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setMapToolbarEnabled(false);

        googleMap.setInfoWindowAdapter(mapInfoWindowAdapter);

        googleMap.setOnInfoWindowCloseListener(marker -> {
            if (openInfoWindowMarker != null && openInfoWindowMarker.equals(marker)) {
                openInfoWindowMarker = null;
            }
        });

        // The my-location layer is enabled only if fine location is already granted when the check
        // below runs.
        ApplicationPermissionsManager.requestLocationPermissions(this.getActivity());
        if (ContextCompat
                .checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        }

        // Assigned after setup, because updateMapMarkers returns while googleMap is null; this
        // call draws any devices added before the map was ready.
        this.googleMap = googleMap;
        TitanUtils.setMapDarkMode(getActivity(), googleMap);
        updateMapMarkers();
    }

    /**
     * Devices added before the map is ready stay in the set and are drawn in onMapReady. Whether
     * an equal configuration is stored twice depends on its equals and hashCode.
     */
    public void addDevices(Set<TitanDeviceConfiguration> devices) {
        this.devices.addAll(devices);
        updateMapMarkers();
    }

    private void updateMapMarkers() {
        if (devices == null || this.getContext() == null || googleMap == null) {
            return;
        }

        // clear removes every marker, so the stored open marker would refer to a removed one and
        // is reset. The loop then recreates all markers from the set.
        googleMap.clear();
        openInfoWindowMarker = null;
        LatLngBounds.Builder markerBoundsBuilder = new LatLngBounds.Builder();

        for (final TitanDeviceConfiguration configuration : devices) {
            TitanDeviceLocation titanLocation = configuration.getLocation();
            LatLng latLng = new LatLng(titanLocation.latitude, titanLocation.longitude);
            BitmapDescriptor bitmapIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory
                    .decodeResource(this.getContext().getResources(),
                            R.drawable.pin_location_safe));

            Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng)
                    .title(configuration.getName()).icon(bitmapIcon));
            // The info window adapter reads this tag to render the device.
            marker.setTag(configuration);
            // Until the first fit, the camera jumps to each marker at zoom 19 in set iteration
            // order; the bounds fit below then replaces that view.
            if (!hasOpenedMap) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 19));
            }
            // Example: devices at (10, 20) and (12, 25) give bounds from (10, 20) to (12, 25),
            // which the camera then frames with 100 pixels of padding.
            markerBoundsBuilder.include(marker.getPosition());

            if (!this.hasOpenedFirstMarkerWindow) {
                this.hasOpenedFirstMarkerWindow = true;
            }
        }

        try {
            // With an empty set, build() throws because no point was included, and newLatLngBounds
            // can also fail if the map has not been laid out yet; in both cases hasOpenedMap stays
            // false.
            if (!hasOpenedMap) {
                int padding = 100;

                CameraUpdate cameraUpdate = CameraUpdateFactory
                        .newLatLngBounds(markerBoundsBuilder.build(), padding);

                googleMap.moveCamera(cameraUpdate);

                hasOpenedMap = true;
            }
        } catch (Exception e) {
            // Ignored; fitting the bounds is tried again on the next update
        }
    }

    @Override
    public String getTitleString() {
        // Example: null gives "Device Locations", GATEWAY_DCMNG1 gives "Gateway Locations", and
        // any model not named here gives an empty string.
        if (deviceType == null) {
            return "Device Locations";
        } else if (deviceType == TitanDeviceModel.BEACON_B1) {
            return "Beacon Locations";
        } else if (deviceType == TitanDeviceModel.GATEWAY_DCMNG1) {
            return "Gateway Locations";
        } else {
            return "";
        }
    }

    @Override
    public void onClick(View v) {
        // Taps before onMapReady or after onDestroy are ignored.
        if (googleMap == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.normal_map:
                if (googleMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                break;
            case R.id.hybrid_map:
                if (googleMap.getMapType() != GoogleMap.MAP_TYPE_HYBRID) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
                break;
        }
    }

    /**
     * One inflated view is reused, and each render overwrites its text for the marker being shown.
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

            // A marker without a configuration tag gets the view unchanged, still holding whatever
            // the previous render put in it.
            if (!(marker.getTag() instanceof TitanDeviceConfiguration)) {
                return contentView;
            }

            // Recorded so the close listener can clear it when this marker's window closes.
            openInfoWindowMarker = marker;

            TitanDeviceConfiguration configuration = (TitanDeviceConfiguration) marker.getTag();

            beaconName.setText(configuration.getName());
            String description = configuration.getLocation().getDisplayString(getContext());
            // A blank description hides the details row and empties it, so text from another
            // device does not remain.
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
            // Not used by the map, since getInfoWindow never returns null and supplies the whole
            // window.
            return null;
        }

    }
}
