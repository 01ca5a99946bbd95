/*
 * Shows one asset's details in a list whose rows come from AssetDetailsAdapter, then loads the
 * full asset from TitanDeviceStore shortly after the view is built. Once loaded, a lite-mode
 * MapView that is never put on screen is built at the asset's last known location. When both the
 * map and the adapter's image size are known, a pin is drawn and the rendered map is copied into a
 * bitmap that the adapter shows as the location picture. The edit menu item and the map row open
 * child fragments, which report back through the listener methods here; an edit result replaces
 * the shared asset field.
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
import swipe.android.titanHst.adapters.hardware.AssetDetailsAdapter;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.fragments.FullImageFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.hardware.TitanAssetTag;
import swipe.android.titanHst.model.hardware.TitanUpdatedAssetTag;
import swipe.android.titanHst.utils.TitanUtils;

public class AssetDetailsFragment extends BaseFragment  implements OnMapReadyCallback, AssetDetailsAdapter.AssetDetailsAdapterListener, EditAssetsDetailsFragment.EditAssetDetailsListener, LocationTagsMapFragment.AssetMapFragmentListener {
    private static final String TAG = "AssetDetailsFragment";

    /**
     * Created in onCreate and reused for the fragment's life; receives the loaded or edited asset
     * and the map snapshot.
     */
    private AssetDetailsAdapter adapter;
    /**
     * Pixel size of the adapter's location image, zero until imageViewReady; the map is laid out
     * and snapshotted at exactly this size.
     */
    private int imageW = 0;
    private int imageH = 0;
    private MapView mapView;
    /**
     * Null until onMapReady, which is one of the two conditions updateMapMarker waits on.
     */
    GoogleMap googleMap = null;


    /**
     * Starts as the asset given to newInstance, then is replaced by the loaded asset and by each
     * successful edit.
     */
    private TitanAssetTag asset;

    private TitanDeviceStore deviceStore;
    private LocationTagsMapFragment deviceMapFragment;

    /**
     * Sets the asset and store directly on the new instance.
     */
    public static AssetDetailsFragment newInstance(TitanAssetTag asset, TitanDeviceStore store) {
        AssetDetailsFragment fragment = new AssetDetailsFragment();
        fragment.asset = asset;
        fragment.deviceStore = store;
        return fragment;
    }

    public AssetDetailsFragment() {
    }

    @Override
    public int getTitleStringId() {
        return R.string.asset_details;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here, before onCreateView, so the recycler view can attach it at once; it first
        // shows the asset passed to newInstance.
        adapter = new AssetDetailsAdapter(getActivity(), asset, this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_basic, container, false);
        // Configure recycler view.
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        registerForContextMenu(recyclerView);
        // Rebuilds the menu so the edit item's enabled state matches the current asset.
        reloadOptionsMenu();

        // The full asset is loaded on the main thread about 250 ms after the view is created, not
        // during onCreateView.
        new Handler(Looper.getMainLooper()).postDelayed(this::getExtendedDetails, 250);

        return view;
    }

    private void getExtendedDetails() {
        if (deviceStore == null) return;

        // The result replaces asset even when it is null; a null then disables the edit item and
        // makes configureMapView return early, while the adapter keeps its old data.
        deviceStore.loadAsset(asset.getId(), asset -> {
            this.asset = asset;

            if (adapter != null && asset != null)
                adapter.updateAsset(asset);

            reloadOptionsMenu();

            configureMapView();
        });
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_menu, menu);
        MenuItem editMenuItem = menu.findItem(R.id.edit);
        // Edit is enabled only while an asset is held.
        editMenuItem.setEnabled(asset != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit) {
            goToFragment(EditAssetsDetailsFragment.newInstance(deviceStore, asset, this));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void photoClicked() {
        // Needs media to open and an attached context for getString.
        if (asset == null || asset.getMedia() == null || getContext() == null) return;
        goToFragment(FullImageFragment.newInstance(asset.getMedia().url, getString(R.string.asset_details)));
    }

    @Override
    public void imageViewReady(int width, int height) {
        imageW = width;
        imageH = height;

        // May be the second of the two events updateMapMarker needs, so it tries to draw now.
        updateMapMarker();
    }

    private void updateMapMarker() {
        // Both the map and the image size must be known, and imageViewReady and onMapReady can
        // arrive in either order. Whichever comes second draws the marker. Both dimensions must
        // be positive to pass.
        if ((imageW <= 0 || imageH <= 0) || googleMap == null || getContext() == null) { return; }

        // The pin sits on the same point the map camera was centred on in configureMapView.
        final LatLng pinLocation = new LatLng(asset.getLastKnownLocation().latitude, asset.getLastKnownLocation().longitude);
        final BitmapDescriptor pinDescriptor = BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(getContext().getResources(), R.drawable.pin_location_safe));

        googleMap.addMarker(new MarkerOptions().icon(pinDescriptor).position(pinLocation));

        // The MapView has no parent here, so it is measured and laid out by hand; an image view of
        // 1080×540 gives a map, and later a bitmap, of 1080×540.
        int w = imageW;
        int h = imageH;
        mapView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, w,h);

        TitanUtils.setMapDarkMode(getActivity(), googleMap);
        // Runs once the lite map has rendered; layout is repeated, and the drawing cache is copied
        // into a new bitmap before the cache is turned off again.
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
        // Without a last known location no map is built, so onMapReady never fires and no snapshot
        // is made.
        if (getContext() == null || asset == null || asset.getLastKnownLocation() == null) { return; }

        LatLng initialPosition = new LatLng(asset.getLastKnownLocation().latitude, asset.getLastKnownLocation().longitude);

        // Lite mode draws a static map, centred on the location at zoom 19, without compass or
        // toolbar.
        GoogleMapOptions options = new GoogleMapOptions()
                .compassEnabled(false)
                .mapToolbarEnabled(false)
                .camera(CameraPosition.fromLatLngZoom(initialPosition, 19f))
                .liteMode(true);

        mapView = new MapView(getContext(), options);
        // A MapView made in code needs onCreate before getMapAsync; getMapAsync later calls
        // onMapReady on this fragment.
        mapView.onCreate(null);
        mapView.getMapAsync(this);
    }

    @Override
    public void mapClicked() {
        deviceMapFragment = LocationTagsMapFragment.newInstance(TitanDeviceModel.ASSET_AB1, this);
        goToFragment(deviceMapFragment);

        // The map fragment also gets the asset from onAssetMapReady once it says it is ready, so
        // both paths add it only when a location exists.
        if (asset.getLastKnownLocation() != null)
            deviceMapFragment.addAsset(asset);
    }

    @Override
    public void assetDetailsUpdated(TitanUpdatedAssetTag updatedAsset) {
        if (getContext() == null) return;

        // Sends the edited fields for the current asset id; the callback always hides the loading
        // view and leaves the edit screen before reporting the result.
        deviceStore.editAssetConfiguration(asset.getId(), updatedAsset, newAsset -> {
            hideLoadingView();

            goBack();

            // On failure the old asset stays in place and the adapter is not touched.
            if (newAsset == null) {
                showError(getString(R.string.asset_not_updated));
                return;
            }

            asset = newAsset;

            showSuccess(getString(R.string.asset_updated));

            adapter.updateAsset(asset);
        });
    }

    @Override
    public void onAssetMapReady() {
        if (asset == null || asset.getLastKnownLocation() == null)
            return; // Can't add an asset without a location.

        // Called back by the map fragment opened in mapClicked, so deviceMapFragment is set by
        // then.
        deviceMapFragment.addAsset(asset);
    }
}
