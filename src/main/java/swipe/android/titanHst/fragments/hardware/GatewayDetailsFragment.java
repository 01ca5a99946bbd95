/*
 * Shows a gateway in a list, starting from its summary and then swapping in full details from the
 * device store. onCreateView posts the load to the main thread 250 ms later. When the details
 * arrive, the adapter is updated, the edit item is enabled and an off-screen lite map is built at
 * the gateway's coordinates. The map snapshot is drawn only after both onMapReady and
 * imageViewReady have run, since both write shared fields. The bitmap then goes to the adapter.
 * The map and edit screens report back through the listener methods, which send changes to the
 * store and replace the shown gateway with the one it returns.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import swipe.android.titanHst.adapters.hardware.GatewayDetailsAdapter;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.fragments.FullImageFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.hardware.TitanDeviceConfiguration;
import swipe.android.titanHst.model.hardware.TitanDeviceLocation;
import swipe.android.titanHst.model.hardware.TitanGateway;
import swipe.android.titanHst.model.hardware.TitanGatewaySummary;
import swipe.android.titanHst.model.hardware.TitanNewDeviceConfiguration;
import swipe.android.titanHst.utils.TitanUtils;

/** Shows details about a specific gateway */
public class GatewayDetailsFragment extends BaseFragment
    implements OnMapReadyCallback,
        DeviceMapFragment.DeviceMapListener,
        EditDeviceDetailsFragment.EditDeviceDetailsListener,
        GatewayDetailsAdapter.GatewayDetailsAdapterListener {

  private static final String TAG = "GatewayDetailsFragment";

  /**
   * Set at creation; its id keys every store call, and its configuration stands in on the map
   * screen until the details load.
   */
  private TitanGatewaySummary gatewaySummary;
  /**
   * Null until loadGateway answers; while null, the edit item stays disabled and no map is built.
   */
  private TitanGateway gatewayDetails;
  private TitanDeviceStore deviceStore;
  private GatewayDetailsAdapter adapter;
  private MapView mapView;
  private DeviceMapFragment deviceMapFragment;

  /**
   * Size of the adapter's image view, reported by imageViewReady; while either value is zero, no
   * snapshot is made.
   */
  private int imageW = 0;
  private int imageH = 0;
  /**
   * Set by onMapReady once the map from configureMapView is ready; while null, updateMapMarker
   * does nothing.
   */
  GoogleMap googleMap = null;

  public static GatewayDetailsFragment newInstance(
      TitanGatewaySummary gatewaySummary, TitanDeviceStore deviceStore) {
    GatewayDetailsFragment fragment = new GatewayDetailsFragment();
    fragment.gatewaySummary = gatewaySummary;
    fragment.deviceStore = deviceStore;
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Built from the summary so the list has rows before the details load.
    adapter = new GatewayDetailsAdapter(getActivity(), gatewaySummary, this);
  }

  @Nullable
  @Override
  public View onCreateView(
      LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_basic, container, false);

    // init the recycler view
    RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.setAdapter(adapter);
    registerForContextMenu(recyclerView);
    // gatewayDetails is still null here, so the edit item starts disabled.
    reloadOptionsMenu();

    // load the gateway details
    GatewayDetailsFragment that = this;
    Handler handler = new Handler(Looper.getMainLooper());
    // Runs the load 250 ms after the view is created, on the main thread, rather than inside
    // onCreateView.
    handler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            that.getGatewayDetails();
          }
        },
        250);

    return view;
  }

  /** gets the gateway details */
  private void getGatewayDetails() {
    if (deviceStore == null) {
      return;
    }
    deviceStore.loadGateway(
        gatewaySummary.getId(),
        gateway -> {
          this.gatewayDetails = gateway;
          // A null reply leaves the adapter showing the summary; the menu reload then keeps edit
          // disabled, and configureMapView returns early.
          if (adapter != null && gateway != null) {
            adapter.updateGateway(gateway);
          }

          // refresh the menu
          reloadOptionsMenu();

          // load the location maps
          configureMapView();
        });
  }

  @Override
  public void inflateMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
    inflater.inflate(R.menu.edit_menu, menu);
    // Enabled only after the details load, because the edit action reads gatewayDetails'
    // configuration.
    menu.findItem(R.id.edit).setEnabled(gatewayDetails != null);
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    if (item.getItemId() == R.id.edit) {
      goToFragment(
          EditDeviceDetailsFragment.newInstance(
              deviceStore, gatewayDetails.getConfiguration(), TitanDeviceModel.GATEWAY_DCMNG1, this));
    }
    // The edit item still falls through to the superclass, and its result is what gets returned.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public String getTitleString() {
    return "Gateway Details";
  }

  @Override
  public void photoClicked() {
    // If the details, their configuration or their media is missing, no full-size image opens.
    if (gatewayDetails == null
        || gatewayDetails.getConfiguration() == null
        || gatewayDetails.getConfiguration().getMedia() == null) {
      return;
    }
    goToFragment(
        FullImageFragment.newInstance(
            gatewayDetails.getConfiguration().getMedia().url, "Beacon Details"));
  }

  @Override
  public void imageViewReady(int w, int h) {
    imageW = w;
    imageH = h;
    updateMapMarker();
  }

  private void updateMapMarker() {
    // Runs from both imageViewReady and onMapReady, so whichever arrives last draws. It skips
    // when either size is zero or less, the map isn't ready, or the fragment is detached.
    if (imageW <= 0 || imageH <= 0 || googleMap == null || getContext() == null) {
      return;
    }
    // Copied into finals so the load callback uses the sizes from this call.
    final int w = imageW;
    final int h = imageH;
    LatLng latLng =
        new LatLng(
            gatewayDetails.getConfiguration().getLocation().latitude,
            gatewayDetails.getConfiguration().getLocation().longitude);
    BitmapDescriptor icon =
        BitmapDescriptorFactory.fromBitmap(
            BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pin_location_safe));
    googleMap.addMarker(new MarkerOptions().icon(icon).position(latLng));

    // setup the map view
    mapView.measure(
        View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    mapView.layout(0, 0, w, h);

    // customize the map view
    TitanUtils.setMapDarkMode(getActivity(), googleMap);

    // have the map take a snapshot
    googleMap.setOnMapLoadedCallback(
        () -> {
          mapView.setDrawingCacheEnabled(true);
          mapView.measure(
              View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
          mapView.layout(0, 0, w, h);
          mapView.buildDrawingCache(true);
          Bitmap b = Bitmap.createBitmap(mapView.getDrawingCache());
          mapView.setDrawingCacheEnabled(false);

          // set the location snapshot
          if (adapter != null) {
            adapter.setLocationSnapshot(b);
          }
        });
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    this.googleMap = googleMap;
    updateMapMarker();
  }

  private void configureMapView() {
    // Returns when the fragment is detached or the details have not loaded, so no map exists yet.
    if (getContext() == null || gatewayDetails == null) {
      return;
    }
    LatLng gatewayLatLng =
        new LatLng(
            gatewayDetails.getConfiguration().getLocation().latitude,
            gatewayDetails.getConfiguration().getLocation().longitude);

    // setup the map view
    GoogleMapOptions googleMapOptions =
        new GoogleMapOptions()
            .compassEnabled(false)
            .mapToolbarEnabled(false)
            .camera(CameraPosition.fromLatLngZoom(gatewayLatLng, 19))
            .liteMode(true);
    mapView = new MapView(getContext(), googleMapOptions);
    // With no saved state, getMapAsync later calls onMapReady on this fragment, which draws the
    // marker if the image size is already known.
    mapView.onCreate(null);
    mapView.getMapAsync(this);
  }

  @Override
  public void mapClicked() {
    // Until the details load, the summary's configuration is used, so the map can open right away.
    TitanDeviceConfiguration deviceConfig =
        gatewayDetails == null
            ? gatewaySummary.getConfiguration()
            : gatewayDetails.getConfiguration();
    // Kept so deviceLocationMoved can push the saved location back to the open map screen.
    deviceMapFragment =
        DeviceMapFragment.newInstance(TitanDeviceModel.GATEWAY_DCMNG1, deviceConfig, this);
    goToFragment(deviceMapFragment);
  }

  @Override
  public void deviceLocationMoved(TitanLocation location) {
    if (deviceStore == null) {
      return;
    }
    showLoadingView();

    // Changes the loaded details' location in place before sending it, or the summary's before
    // the details load, as mapClicked allows.
    TitanDeviceLocation deviceLocation = gatewayDetails == null ? gatewaySummary.getConfiguration().getLocation() : gatewayDetails.getConfiguration().getLocation();
    // The new coordinates are written into that location object, and the same object is then sent
    // to the store.
    deviceLocation.updateGPSCoords(location);
    deviceStore.editGatewayLocation(
        gatewaySummary,
        deviceLocation,
        gateway -> {
          hideLoadingView();
          if (gateway == null) {
            showError("Unable to update gateway location at this time.");
            return;
          }

          this.gatewayDetails = gateway;
          showSuccess("Gateway location successfully updated!");
          if (deviceMapFragment != null) {
            // The map screen is refreshed with the configuration the store returned, not with the
            // local copy.
            deviceMapFragment.updateDeviceLocation(gatewayDetails.getConfiguration());
          }
        });
  }

  @Override
  public void deviceDetailsUpdated(TitanNewDeviceConfiguration deviceConfiguration) {
    // On each reply, the loading view is hidden and the edit screen is closed before success or
    // failure is shown.
    deviceStore.editGatewayConfiguration(
        gatewaySummary.getId(),
        deviceConfiguration,
        gateway -> {
          hideLoadingView();
          goBack();
          if (gateway == null) {
            showError("Unable to update beacon at this time.");
            return;
          }

          // update the views
          this.gatewayDetails = gateway;
          showSuccess("Beacon successfully updated!");
          // The list is refreshed with the gateway the store returned.
          adapter.updateGateway(gatewayDetails);
        });
  }
}
