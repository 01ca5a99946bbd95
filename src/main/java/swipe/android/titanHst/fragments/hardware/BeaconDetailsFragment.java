/*
 * Shows a beacon's details starting from its summary, then loads the full beacon from
 * TitanDeviceStore and builds an off-screen lite-mode map at its location. When both the map and
 * the adapter's image size are known, a pin is drawn and the rendered map is copied into a bitmap
 * for the adapter. The edit item opens an editor for the beacon's configuration, and the map row
 * opens DeviceMapFragment, where moving the beacon sends its new location to the store. Store
 * calls use the summary's id, while results replace the loaded beacon, which the menu, photo, map
 * and edit paths all read.
 */
package swipe.android.titanHst.fragments.hardware;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.hardware.BeaconDetailsAdapter;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.fragments.FullImageFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.hardware.TitanBeacon;
import swipe.android.titanHst.model.hardware.TitanBeaconSummary;
import swipe.android.titanHst.model.hardware.TitanDeviceConfiguration;
import swipe.android.titanHst.model.hardware.TitanDeviceLocation;
import swipe.android.titanHst.model.hardware.TitanNewDeviceConfiguration;
import swipe.android.titanHst.utils.TitanUtils;

public class BeaconDetailsFragment extends BaseFragment implements OnMapReadyCallback, BeaconDetailsAdapter.BeaconDetailsAdapterListener, DeviceMapFragment.DeviceMapListener, EditDeviceDetailsFragment.EditDeviceDetailsListener {
    private static final String TAG = "BeaconDetailsFragment";

    /**
     * Created in onCreate from the summary; later receives the loaded beacon and the map snapshot.
     */
    private BeaconDetailsAdapter adapter;
    /**
     * Pixel size of the adapter's location image, zero until imageViewReady; the map snapshot is
     * made at this size.
     */
    private int imageW = 0;
    private int imageH = 0;
    private MapView mapView;
    /**
     * Null until onMapReady, one of the two conditions updateMapMarker waits on.
     */
    GoogleMap googleMap = null;


    /**
     * Given by newInstance and kept for the fragment's life; its id is used for every store call.
     */
    private TitanBeaconSummary beaconSummary;
    /**
     * Null until getBeaconDetails returns a beacon; replaced after each successful location or
     * configuration edit.
     */
    private TitanBeacon beaconDetails;

    private DeviceMapFragment deviceMapFragment;

    private TitanDeviceStore deviceStore;

    public static BeaconDetailsFragment newInstance(TitanBeaconSummary beaconSummary, TitanDeviceStore store) {
        BeaconDetailsFragment fragment = new BeaconDetailsFragment();
        fragment.beaconSummary = beaconSummary;
        fragment.deviceStore = store;
        return fragment;
    }

    public BeaconDetailsFragment() {
    }

    @Override
    public String getTitleString() {
        return "Beacon Details";
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list first shows summary data; full details arrive later through updateBeacon.
        adapter = new BeaconDetailsAdapter(getActivity(), beaconSummary, this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_basic, container, false);
        // Configure recycler view.
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        registerForContextMenu(recyclerView);
        // Rebuilds the menu so the edit item is disabled until the full beacon loads.
        reloadOptionsMenu();

        // The full beacon is loaded on the main thread about 250 ms after the view is created, not
        // during onCreateView.
        new Handler(Looper.getMainLooper()).postDelayed(this::getBeaconDetails, 250);

        return view;
    }

    private void getBeaconDetails() {
        if (deviceStore == null) return;

        // A null result clears beaconDetails, keeps the edit item disabled and makes
        // configureMapView return early, while the adapter keeps showing the summary.
        deviceStore.loadBeacon(beaconSummary.getId(), beaconDetails -> {
            this.beaconDetails = beaconDetails;

            if (adapter != null && beaconDetails != null)
                adapter.updateBeacon(beaconDetails);

            reloadOptionsMenu();

            configureMapView();
        });
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_menu, menu);
        MenuItem editMenuItem = menu.findItem(R.id.edit);
        // Edit needs the loaded beacon, because the editor is given its configuration.
        editMenuItem.setEnabled(beaconDetails != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit) {
            goToFragment(EditDeviceDetailsFragment.newInstance(deviceStore, beaconDetails.getConfiguration(), TitanDeviceModel.BEACON_B1, this));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void photoClicked() {
        // Each link in the chain is checked, so a beacon without configuration or media opens
        // nothing.
        if (beaconDetails == null || beaconDetails.getConfiguration() == null || beaconDetails.getConfiguration().getMedia() == null) return;
        goToFragment(FullImageFragment.newInstance(beaconDetails.getConfiguration().getMedia().url, "Beacon Details"));
    }

    @Override
    public void imageViewReady(int width, int height) {
        imageW = width;
        imageH = height;

        // May be the second of the two events updateMapMarker needs, so it tries to draw now.
        updateMapMarker();
    }

    private void updateMapMarker() {
        // Both the map and the image size must be known, and the two callbacks can arrive in
        // either order. Whichever comes second draws the marker. Both dimensions must be positive
        // to pass.
        if (imageW <= 0 || imageH <= 0 || googleMap == null || getContext() == null) { return; }

        // Uses the same location the camera was centred on in configureMapView.
        final LatLng pinLocation = new LatLng(beaconDetails.getLocation().latitude, beaconDetails.getLocation().longitude);
        final BitmapDescriptor pinDescriptor = BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pin_location_safe));
        googleMap.addMarker(new MarkerOptions().icon(pinDescriptor).position(pinLocation));

        // The MapView has no parent, so it is measured and laid out by hand; an image view of
        // 1080×540 gives a snapshot bitmap of 1080×540.
        int w = imageW;
        int h = imageH;
        mapView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, w,h);

        TitanUtils.setMapDarkMode(getActivity(), googleMap);
        // Runs once the lite map has rendered; layout is repeated and the drawing cache is copied
        // into a new bitmap before the cache is turned off.
        googleMap.setOnMapLoadedCallback(() -> {
            mapView.setDrawingCacheEnabled(true);
            mapView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            mapView.layout(0, 0, w,h);

            mapView.buildDrawingCache(true);
            Bitmap b = Bitmap.createBitmap(mapView.getDrawingCache());
            mapView.setDrawingCacheEnabled(false);
            if (adapter != null)
                adapter.setLocationSnapshot(b);
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        updateMapMarker();
    }

    private void configureMapView() {
        // Only the loaded beacon is used here, so nothing is drawn from summary data alone.
        if (getContext() == null || beaconDetails == null) { return; }

        LatLng initialPosition = new LatLng(beaconDetails.getLocation().latitude, beaconDetails.getLocation().longitude);

        // Lite mode draws a static map, centred on the beacon at zoom 19, without compass or
        // toolbar.
        GoogleMapOptions options = new GoogleMapOptions()
                .compassEnabled(false)
                .mapToolbarEnabled(false)
                .camera(CameraPosition.fromLatLngZoom(initialPosition, 19f))
                .liteMode(true);

        mapView = new MapView(getContext(), options);
        // A MapView made in code needs onCreate before getMapAsync, which later calls onMapReady
        // on this fragment.
        mapView.onCreate(null);
        mapView.getMapAsync(this);
    }

    @Override
    public void mapClicked() {
        // The map can open before the full beacon loads, in which case the summary's configuration
        // is shown.
        TitanDeviceConfiguration config = beaconDetails == null ? beaconSummary.getConfiguration() : beaconDetails.getConfiguration();

        // The fragment is kept so deviceLocationMoved can push the saved location back to it.
        deviceMapFragment = DeviceMapFragment.newInstance(TitanDeviceModel.BEACON_B1, config, this);
        goToFragment(deviceMapFragment);
    }

    @Override
    public void deviceLocationMoved(TitanLocation newLocation) {
        // Returns before the loading view is shown, so no spinner is left without a callback to
        // hide it.
        if (deviceStore == null) return;

        showLoadingView();

        // The new coordinates are written into the loaded beacon's own location object, or the
        // summary's before the full beacon loads, as mapClicked allows, and that object is then
        // sent to the store.
        TitanDeviceLocation deviceLocation = beaconDetails == null ? beaconSummary.getConfiguration().getLocation() : beaconDetails.getLocation();
        deviceLocation.updateGPSCoords(newLocation);

        // The request pairs the summary with the updated location object.
        deviceStore.editBeaconLocation(beaconSummary, deviceLocation, updatedBeacon -> {
            hideLoadingView();

            if (updatedBeacon == null) {
                showError("Unable to update beacon location at this time.");
            } else {
                beaconDetails = updatedBeacon;

                showSuccess("Beacon location successfully updated!");

                // On success the open map fragment is moved to the location the store returned,
                // not the one that was sent.
                if (deviceMapFragment != null)
                    deviceMapFragment.updateDeviceLocation(beaconDetails.getConfiguration());
            }
        });
    }

    @Override
    public void deviceDetailsUpdated(TitanNewDeviceConfiguration newConfig) {
        // The summary's id picks the beacon; the callback hides the loading view and leaves the
        // editor before reporting the result.
        deviceStore.editBeaconConfiguration(beaconSummary.getId(), newConfig, updatedBeacon -> {
            hideLoadingView();

            goBack();

            // On failure the previous beaconDetails and adapter contents stay as they were.
            if (updatedBeacon == null) {
                showError("Unable to update beacon at this time.");
                return;
            }

            beaconDetails = updatedBeacon;

            showSuccess("Beacon successfully updated!");

            adapter.updateBeacon(beaconDetails);
        });
    }
}
