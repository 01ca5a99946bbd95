/*
 * Shows tagged assets on a Google map, grouping them into pins (AssetPinData), each drawn as a
 * single marker. onCreateView adds a child SupportMapFragment, and its callback onMapReady
 * configures the map, stores it and tells the listener, after which addAsset may be called.
 * addAsset places each asset into an existing or new group and replaces that group's marker,
 * tracking the current marker by group id in pinDataToMarkerMap. The info window adapter records
 * which group's window is open so a replaced marker can show it again, and clicking a multi-asset
 * window opens a popup list whose group is tracked until it is dismissed.
 */
package swipe.android.titanHst.fragments.hardware;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.fragments.PermissionAwareFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.hardware.AssetPinData;
import swipe.android.titanHst.model.hardware.TitanAssetLocation;
import swipe.android.titanHst.model.hardware.TitanAssetTag;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.hardware.AssetMapAssetInfoListHelper;

public class LocationTagsMapFragment extends PermissionAwareFragment implements OnMapReadyCallback, View.OnClickListener,
		GoogleMap.OnInfoWindowClickListener, AssetMapAssetInfoListHelper.AssetMapAssetInfoListHelperListener {

   /**
    * Notified at the end of onMapReady, once the map is configured and stored, so the receiver can
    * begin feeding assets.
    */
   public interface AssetMapFragmentListener extends Serializable{
      void onAssetMapReady();
   }

	public static final String TAG = "LocationTagsMapFragment";

	private TitanDeviceModel deviceType;
	/**
	 * Created empty in newInstance and nulled in onDestroy; addAsset does not read it.
	 */
	private Set<TitanAssetTag> assets;
	/**
	 * Set from the position of the marker whose info window was clicked.
	 */
	private TitanLocation clickedLocation;
	private AssetMapFragmentListener listener;

	/**
	 * Every group addAsset has created; a group is dropped once an asset removal leaves it without
	 * a marker position.
	 */
	private HashSet<AssetPinData> allPinData = new HashSet<>();

	private SupportMapFragment mapFragment;
	private FrameLayout mapContainer;
	private MapInfoWindowAdapter mapInfoWindowAdapter;
	private AssetMapAssetInfoListHelper helper;

	/**
	 * Set by the info window adapter when a window is drawn and cleared by the close listener only
	 * when that same marker closes.
	 */
	private Marker openInfoWindowMarker;
	private AssetPinData openPinData;
	/**
	 * Group shown in the popup list, so addAsset can push changes into it; cleared when the popup
	 * reports dismissal.
	 */
	private AssetPinData openHelperWindowPinData;

	/**
	 * Keyed by group id, so a group keeps its entry while its marker object is swapped for a new
	 * one.
	 */
	private Map<String, Marker> pinDataToMarkerMap = new HashMap<>();

	private boolean hasOpenedMap = false;
	private boolean hasOpenedFirstMarkerWindow = false;
	private boolean hasCameraOpened = false;

	/**
	 * Receives the position of each newly created group's marker.
	 */
	LatLngBounds.Builder builder = new LatLngBounds.Builder();

	public LocationTagsMapFragment() {
	}

	/**
	 * The argument bundle stays empty; device model, listener and an empty asset set are assigned
	 * straight onto the new instance.
	 */
	public static LocationTagsMapFragment newInstance(TitanDeviceModel deviceType, AssetMapFragmentListener listener) {
		Bundle args = new Bundle();
		LocationTagsMapFragment fragment = new LocationTagsMapFragment();
		fragment.deviceType = deviceType;
		fragment.assets = new HashSet<>();
		fragment.listener = listener;
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hidden again at the start of onMapReady.
		showLoadingView();
		reloadTitle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_status_map, container, false);
		mapContainer = view.findViewById(R.id.map_fragment_container);

			// The map fragment is added only once per instance; executePendingTransactions commits
			// the add right away before getMapAsync, which later calls onMapReady.
			if (mapFragment == null) {
				mapFragment = new SupportMapFragment();
				getChildFragmentManager().beginTransaction().add(R.id.map_fragment_container, mapFragment, null).commit();
				getChildFragmentManager().executePendingTransactions();
				mapFragment.getMapAsync(this);
			}

			// One adapter, built with this inflater, serves every marker on the map.
			mapInfoWindowAdapter = new MapInfoWindowAdapter(inflater);
			view.findViewById(R.id.hybrid_map).setOnClickListener(this);
			view.findViewById(R.id.normal_map).setOnClickListener(this);
			view.findViewById(R.id.ar_view).setVisibility(View.GONE);

		return view;
	}

	@Override
	public void fragmentDismissed() {
		super.fragmentDismissed();
		if (helper != null) {
			helper.dismissPopupWindow();
		}
		hideLoadingView();
	}


	@Override
	public boolean shouldGoBack() {
		if (helper != null) {
			helper.dismissPopupWindow();
			return false;
		} else {
			return super.shouldGoBack();
		}
	}

	public void goToFragment(BaseFragment fragment) {
		if (helper != null) {
			helper.dismissPopupWindow();
		}
		super.goToFragment(fragment);
	}

	@Override
	public void onDestroy() {
		// Clearing googleMap makes addAsset and onClick return early after destruction.
		googleMap = null;
		mapFragment = null;
		openInfoWindowMarker = null;
		mapInfoWindowAdapter = null;
		assets = null;
		deviceType = null;
		super.onDestroy();
	}

	@Override
	public void onMapReady(GoogleMap map) {
      // Runs before the activity check so the loading view is hidden even when the fragment is
      // detached.
      hideLoadingView();
		// Returning here leaves googleMap unset, so later addAsset and onClick calls do nothing.
		if ((getActivity() == null) || (getContext() == null)) {
			return;
		}
		UiSettings settings = map.getUiSettings();
		settings.setCompassEnabled(true);
		settings.setTiltGesturesEnabled(true);
		settings.setZoomGesturesEnabled(true);
		settings.setZoomControlsEnabled(true);
		settings.setAllGesturesEnabled(true);
		// The location button starts off and is turned on only when fine location permission is
		// already granted.
		settings.setMyLocationButtonEnabled(false);
		settings.setMapToolbarEnabled(false);
		map.setInfoWindowAdapter(mapInfoWindowAdapter);

		map.setOnInfoWindowClickListener(this);
		// Clears the open state only when the closing marker is the tracked one, so closing
		// another marker leaves it alone.
		map.setOnInfoWindowCloseListener(marker -> {
			if (openInfoWindowMarker != null) {
				if (openInfoWindowMarker.equals(marker)) {
					openPinData = null;
					openInfoWindowMarker = null;
				}
			}
		});

		ApplicationPermissionsManager.requestLocationPermissions(getActivity());
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED) {
			map.setMyLocationEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(true);
		}
		// The map is stored only after setup, and the listener is told last.
		googleMap = map;
		TitanUtils.setMapDarkMode(getActivity(), googleMap);
		if(listener != null){ listener.onAssetMapReady();}
	}

	/**
	 * Work is posted to a Handler and runs later on this thread's looper; the null map check
	 * happens only before posting. Example: asset A sits in group G1 but no longer matches it and
	 * matches G2, so A is removed from G1 and G1 is redrawn, then the loop adds A to G2, swaps
	 * G2's marker and returns.
	 */
	public void addAsset(final TitanAssetTag asset) {
		if (googleMap == null) {
			return;
		}

		new Handler().post(() -> {
			// see if asset needs to be removed from existing group
			AssetPinData existingAssetPinData = findPinDataForAsset(asset);
			Marker existingMarker = null;
			if (existingAssetPinData != null) {
				// The asset still belongs to its group, so the group is refreshed and redrawn in
				// place.
				if (existingAssetPinData.shouldAssetBeAddedToPinData(asset)) {
					existingAssetPinData.updateAsset(asset);
					// The old marker is removed only after its replacement exists, so the map
					// keeps a pin for the group throughout.
					existingMarker = pinDataToMarkerMap.get(existingAssetPinData.getId());
					if(existingMarker != null){
						pinDataToMarkerMap.remove(existingAssetPinData.getId());
						Marker newMarker = existingAssetPinData.setMarkerOnMap(googleMap, getContext());
						if (newMarker == null) {
							// The asset has no location, so no replacement marker is registered
							// for this group and the old one is removed.
							existingMarker.remove();
							return; //no location information on the asset
						}
						// Reopens the info window on the replacement marker when this group's
						// window was open.
						if ((openPinData != null) && openPinData.getId().equals(existingAssetPinData.getId())) {
							newMarker.showInfoWindow();
						}
						if((openHelperWindowPinData!= null) && (openHelperWindowPinData.equals(existingAssetPinData))){
							helper.updateData(existingAssetPinData);
						}
						existingMarker.remove();
						pinDataToMarkerMap.put(existingAssetPinData.getId(), newMarker);
					}
					// no need to continue since asset must be placed in an existing group
					return;
				} else {
					// remove from existing pin since it no longer matches the people
					existingAssetPinData.removeAsset(asset);

					// This old marker of the group just left is not removed here; each later exit
					// path removes it once the asset's new placement is settled.
					existingMarker = pinDataToMarkerMap.get(existingAssetPinData.getId());
					if(existingMarker != null) {
						pinDataToMarkerMap.remove(existingAssetPinData.getId());
						Marker newMarker = existingAssetPinData.setMarkerOnMap(googleMap, getContext());
						if (newMarker == null) {
							// remove the pin since it no longer has a location
							allPinData.remove(existingAssetPinData);
							if((openHelperWindowPinData!= null) && (openHelperWindowPinData.equals(existingAssetPinData))){
								helper.dismissPopupWindow();
							}

						} else {
							if ((openPinData != null) && openPinData.equals(existingAssetPinData)) {
								newMarker.showInfoWindow();
							}
							pinDataToMarkerMap.put(existingAssetPinData.getId(), newMarker);
							if((openHelperWindowPinData!= null) && (openHelperWindowPinData.equals(existingAssetPinData))){
								helper.updateData(existingAssetPinData);
							}
						}
					}
					// do not return since we want to put this asset in an existing group if possible or create a new group
				}
			}

			// The asset joins the first group that accepts it and has a registered marker.
			for(AssetPinData assetPin : allPinData) {
				if(assetPin.shouldAssetBeAddedToPinData(asset)) {
					AssetPinData oldPinData = assetPin;
					Marker oldMarker = pinDataToMarkerMap.get(oldPinData.getId());
					// Groups without a registered marker are skipped.
					if(oldMarker == null) { continue; }
					pinDataToMarkerMap.remove(oldPinData.getId());

					oldPinData.addAsset(asset);
					Marker newMarker = oldPinData.setMarkerOnMap(googleMap, getContext());

					if ((openPinData != null) && openPinData.equals(oldPinData)) {
						newMarker.showInfoWindow();
					}

					if((openHelperWindowPinData!= null) && (openHelperWindowPinData.equals(oldPinData))){
						helper.updateData(oldPinData);
					}
					oldMarker.remove();
					if(existingMarker != null) { existingMarker.remove(); }

					pinDataToMarkerMap.put(oldPinData.getId(), newMarker);
					return;
				}
			}

			// create a new group since we weren't able to place the asset into an existing one
			final AssetPinData newAssetPinData = new AssetPinData(asset);
			// A null marker means the asset has no location, so no group is stored.
			Marker newMarker = newAssetPinData.setMarkerOnMap(googleMap, getContext());
			if (newMarker == null) {
				if(existingMarker != null) { existingMarker.remove(); }
				return; //no location information on the asset
			}
			builder.include(newMarker.getPosition());
			// Only the first new group to get a marker moves the camera, centring it at zoom 15.
			if(!hasCameraOpened){
				   hasCameraOpened = true;
               googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newMarker.getPosition(), 15));
			}

			allPinData.add(newAssetPinData);
			if ((openPinData != null) && openPinData.equals(newAssetPinData)) {
				newMarker.showInfoWindow();
			}

			if(existingMarker != null) {
				existingMarker.remove();
			}

			pinDataToMarkerMap.put(newAssetPinData.getId(), newMarker);

		});
	}

	/**
	 * Linear scan returning the first group containing the asset, or null for a null asset or no
	 * groups.
	 */
	private AssetPinData findPinDataForAsset(TitanAssetTag asset) {
		if ((asset == null) || (allPinData == null) || allPinData.isEmpty()) {
			return null;
		}

		for (AssetPinData tempPinData : allPinData) {
			if (tempPinData.contains(asset)) {
				return tempPinData;
			}
		}

		return null;
	}

	@Override
	public void onClick(View v) {

		if (googleMap == null) {
			return;
		}

		// The map type is set only when it differs from the current one.
		switch (v.getId()) {
			case R.id.hybrid_map:
				if (googleMap.getMapType() != GoogleMap.MAP_TYPE_HYBRID) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
				break;
			case R.id.normal_map:
				if (googleMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
				break;
		}
	}

	@Override
	public void assetInfoMenuOptionSelected(AssetMapAssetInfoListHelper source, TitanAssetTag asset) {

	}

	@Override
	public void assetInfoMenuDismissed() {
		this.helper = null;
		this.openHelperWindowPinData = null;
		hideLoadingView();
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		final Object tag = marker.getTag();
		if (!(tag instanceof AssetPinData)) {
			return;
		}

		AssetPinData pinData = (AssetPinData) tag;

		// The constructor receives longitude before latitude, then two zeros.
		clickedLocation = new TitanLocation(marker.getPosition().longitude, marker.getPosition().latitude, 0, 0);

		TitanAssetTag asset;

		if (pinData.assets.size() == 1) {
			asset = pinData.initialAsset;
		} else if (pinData.assets.size() > 1) {
			if (helper != null) {
				helper.dismissPopupWindow();
			}
			helper = new AssetMapAssetInfoListHelper(pinData, TitanUtils.getDeviceDisplayRect(), this);
			dimView();
			helper.showExtendedInfoWindow(mapContainer, pinData);
			this.openHelperWindowPinData = pinData;
		}
	}

	@Override
	public int getTitleStringId() {
		return R.string.asset_locations;
	}

	/**
	 * getInfoWindow returns the whole window view; when it returns null, the Maps library asks
	 * getInfoContents, and a null there gives the default window.
	 */
	private class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		View contentView;

		TextView nameText;
		RelativeLayout beaconLayout;
		TextView beaconName;
		TextView beaconDetails;
		TextView lastUpdateTime;

		TextView notSafeTitle;
		ListView userListUnsafe;
		TextView safeTitle;
		ListView userListSafe;

		MapInfoWindowAdapter(LayoutInflater inflater) {
			// Inflated once with no parent; the same view is returned for every marker, so each
			// call resets its visibility and text.
			contentView = inflater.inflate(R.layout.item_status_map_info_window,null);

			nameText = contentView.findViewById(R.id.user_name);
			beaconLayout = contentView.findViewById(R.id.beacon_layout);
			beaconName = contentView.findViewById(R.id.beacon_name);
			beaconDetails = contentView.findViewById(R.id.beacon_details);
			lastUpdateTime = contentView.findViewById(R.id.last_update_time);

			notSafeTitle = contentView.findViewById(R.id.not_safe_title);
			userListUnsafe = contentView.findViewById(R.id.user_list_unsafe);
			safeTitle = contentView.findViewById(R.id.safe_title);
			userListSafe = contentView.findViewById(R.id.user_list_safe);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			Object markerTag = marker.getTag();
			if (!(markerTag instanceof AssetPinData) || (getContext() == null)) {
				return null;
			} else {

				// Drawing a window is where the open marker and group are recorded for the close
				// listener and addAsset.
				openInfoWindowMarker = marker;
				AssetPinData pinData = (AssetPinData) markerTag;
				openPinData = pinData;
				openInfoWindowMarker = marker;

				TitanAssetLocation assetLocation = pinData.getLocation();
				if (pinData.getLocation() != null) {

					nameText.setVisibility(View.GONE);
					lastUpdateTime.setVisibility(View.GONE);
					beaconLayout.setVisibility(View.VISIBLE);

					List<String> userNames = pinData.getUserNameList(getContext());

					notSafeTitle.setVisibility(View.GONE);
					safeTitle.setVisibility(View.GONE);

					// Names are listed only when there are two or more; otherwise the list adapter
					// is cleared. Example: three names give a three-row list and getDisplayString
					// receives false; one name gives no list and true.
					if (userNames.size() > 1) {
						ArrayAdapter adapter = new ArrayAdapter<>(getContext(), R.layout
								.item_simple, R.id.text1, userNames);
						userListUnsafe.setAdapter(adapter);
					} else {
						userListUnsafe.setAdapter(null);
					}

					beaconName.setText(pinData.getMarkerTitle(getContext()));
					String beaconDetailsString = assetLocation.getDisplayString(getContext(), userNames.size()
							> 1 ? false : true);
					// isNotBlank treats null, empty and whitespace-only strings alike, so the
					// details line is hidden for any of them.
					if (StringUtils.isNotBlank(beaconDetailsString)) {
						beaconDetails.setVisibility(View.VISIBLE);
						beaconDetails.setText(beaconDetailsString);
					} else {
						beaconDetails.setVisibility(View.GONE);
						beaconDetails.setText("");
					}
				}
			}
			return contentView;
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	}



}
