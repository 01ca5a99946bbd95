/*
 * Shows poll responses as markers on a Google Map in a child SupportMapFragment, and opens a
 * contact menu for a pin's first response so the user can call, text or get directions. The map
 * arrives asynchronously in onMapReady, which stores it and then notifies the listener;
 * addPollResponse does nothing until then. Responses are kept per userId in responseMap and
 * grouped into PollPinData pins, whose markers are tracked by pin id. Adding a response first
 * pulls it out of any pin that already holds it and redraws that pin. While an AR view opened from
 * here is showing, new responses also update its models.
 */
package swipe.android.titanHst.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Marker;
import com.google.ar.core.ArCoreApk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.ArModel;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.polling.PollPinData;
import swipe.android.titanHst.model.polling.TitanPollResponse;
import swipe.android.titanHst.utils.TitanUtils;

public class PollReportMapFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, DialogInterface.OnClickListener, View.OnClickListener {

	public static final String TAG = "PollReportMapFragment";

	/**
	 * Its callback fires at the end of onMapReady, once the map is configured and stored, so
	 * callers can start adding responses from it.
	 */
	public interface ContactMapFragmentListener extends Serializable {
		void onContactMapReady();
	}

	private MapInfoWindowAdapter mapInfoWindowAdapter;
	private ContactMapFragmentListener listener;
	private GoogleMap googleMap;
	private TitanLocation clickedLocation;
	private String clickedPhone;
	/**
	 * Pins now on the map; findPinDataForResponse scans it linearly to find which pin holds a
	 * given response.
	 */
	private HashSet<PollPinData> allPinData = new HashSet<>();
	private String title;
	/**
	 * Both contact flags are set by buildUserContactMenu and read by onClick(DialogInterface) to
	 * map menu positions to actions.
	 */
	private boolean canContactUserByPhone = false;
	private boolean canContactUserBySms = false;

	/**
	 * Set as a side effect when the adapter renders a window, and cleared by the close listener;
	 * used to reopen the window when that pin's marker is replaced.
	 */
	private PollPinData openPinData;
	private Marker openInfoWindowMarker;
	/**
	 * Makes the camera jump happen only once, on the first response added with moveCamera set.
	 */
	private boolean hasCameraOpened = false;
	private FrameLayout mapContainer;

	private Map<String, Marker> pinDataToMarkerMap = new HashMap<>();
	/**
	 * Holds the latest response per userId, so a later response from the same user replaces the
	 * earlier one; the AR model list is built from it.
	 */
	private Map<String, TitanPollResponse> responseMap = new HashMap<>();
	private SupportMapFragment mapFragment;
	private Button arButton;
	private ArFragment arFragment;
	private ArrayList<ArModel> arModels;

	public static PollReportMapFragment newInstance(ContactMapFragmentListener listener, String title) {
		Bundle args = new Bundle();
		PollReportMapFragment fragment = new PollReportMapFragment();
		fragment.listener = listener;
		fragment.title = title;
		// The bundle is empty; listener and title are set directly on the instance fields.
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showLoadingView();
		reloadTitle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_status_map, container, false);

		mapContainer = view.findViewById(R.id.map_fragment_container);
		// Creates the child map fragment only once per instance. Pending transactions are executed
		// so it is attached before getMapAsync is called.
		if (mapFragment == null) {
			mapFragment = new SupportMapFragment();
			getChildFragmentManager().beginTransaction()
					.add(R.id.map_fragment_container, mapFragment, null)
					.commit();
			getChildFragmentManager().executePendingTransactions();
			mapFragment.getMapAsync(this);
		}
		mapInfoWindowAdapter = new MapInfoWindowAdapter(inflater);

		view.findViewById(R.id.hybrid_map).setOnClickListener(this);
		view.findViewById(R.id.normal_map).setOnClickListener(this);

		arButton = view.findViewById(R.id.ar_view);
		// The click handler is attached only on API 24 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			arButton.setOnClickListener(view1 -> arButtonClicked());
		}
		enableARButton();

		return view;
	}

	@Override
	public void fragmentDismissed() {
		super.fragmentDismissed();
		hideLoadingView();
	}

	@Override
	public boolean shouldGoBack() {
		return super.shouldGoBack();
	}

	@Override
	public void goToFragment(BaseFragment fragment) {
		super.goToFragment(fragment);
	}

	@Override
	public void onDestroy() {
		// addPollResponse and onClick(View) check googleMap for null, so they do nothing after
		// this.
		googleMap = null;
		mapFragment = null;
		listener = null;
		super.onDestroy();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		hideLoadingView();

		// Returns before the map is stored or the listener is told, so in this case the fragment
		// stays without a map.
		if (getActivity() == null) {
			return; // Returning for safety just in case
		}

		UiSettings settings = googleMap.getUiSettings();
		settings.setCompassEnabled(true);
		settings.setTiltGesturesEnabled(true);
		settings.setZoomGesturesEnabled(true);
		settings.setZoomControlsEnabled(true);
		settings.setAllGesturesEnabled(true);
		settings.setMyLocationButtonEnabled(false);
		settings.setMapToolbarEnabled(false);

		googleMap.setInfoWindowAdapter(mapInfoWindowAdapter);
		googleMap.setOnInfoWindowClickListener(this);
		// Clears state only when the closing marker is the tracked one, so a replaced marker
		// closing does not wipe the state for its successor.
		googleMap.setOnInfoWindowCloseListener(marker -> {
			if (marker.equals(openInfoWindowMarker)) {
				openPinData = null;
				openInfoWindowMarker = null;
			}
		});

		ApplicationPermissionsManager.requestLocationPermissions(getActivity());
		// The permission is checked right after the request is made, so the location layer is
		// enabled here only if it was already granted.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			googleMap.setMyLocationEnabled(true);
		}

		// The parameter shadows the field; assigning it after setup keeps addPollResponse inactive
		// until the adapter and listeners are in place.
		this.googleMap = googleMap;
		TitanUtils.setMapDarkMode(getActivity(), googleMap);
		if (listener != null) {
			listener.onContactMapReady();
		}
	}

	public void addPollResponse(TitanPollResponse response, boolean moveCamera) {
		if (googleMap == null) {
			return;
		}

		// The null check runs before posting, and the work runs later on the calling thread's
		// looper.
		new Handler().post(() -> {
			// First, find pin data that contains an already added identical response
			// We must remove this existing one, then add back
			Marker replacedMarker;
			PollPinData existingPinData = findPinDataForResponse(response);
			Marker existingMarker = null;

			if (existingPinData != null) {
				// Takes the response out of its old pin and redraws that pin. A null marker means
				// the pin no longer shows anything, so it is dropped from allPinData.
				existingPinData.removeResponse(response);
				existingMarker = pinDataToMarkerMap.get(existingPinData.getPinDataId());
				if (existingMarker != null) {
					pinDataToMarkerMap.remove(existingPinData.getPinDataId());

					replacedMarker = existingPinData.setMarkerOnMap(googleMap, getContext());
					if (replacedMarker == null) {
						allPinData.remove(existingPinData);
					} else {
						if (openPinData != null && openPinData.equals(existingPinData)) {
							replacedMarker.showInfoWindow();
						}
						pinDataToMarkerMap.put(existingPinData.getPinDataId(), replacedMarker);
					}
				}
			}

			// Create new PollPinData on this response
			PollPinData pinData = new PollPinData(response);
			// Keyed by userId, so this overwrites any earlier response from the same user.
			responseMap.put(response.userId, response);

			Marker marker = pinData.setMarkerOnMap(googleMap, getContext());
			// Updates AR models only while the AR fragment is open; otherwise the next AR launch
			// rebuilds them from responseMap.
			if (arFragment!=null && arModels!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && arFragment.isFragmentOpen()) {
				addOrUpdateMarker(response);
			}
			// With no marker, the old marker saved above is removed from the map and the new pin is
			// not tracked.
			if (marker == null) {
				if (existingMarker != null) {
					existingMarker.remove();
				}
				return;
			}
			if (moveCamera && !hasCameraOpened) {
				hasCameraOpened = true;
				marker.showInfoWindow();
				// Centres on the first such marker at zoom level 15 and opens its window.
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15));
			}

			allPinData.add(pinData);

			// Reopens the window when the pin that was open compares equal to the new one, so a
			// redraw keeps it visible.
			if (openPinData != null && openPinData.equals(pinData)) {
				marker.showInfoWindow();
			}

			// The old marker is removed only after the new one is on the map.
			if (existingMarker != null) {
				existingMarker.remove();
			}
			pinDataToMarkerMap.put(pinData.getPinDataId(), marker);
		});
	}

	/**
	 * Needs arModels to be non-null. A model with the same userId only gets its location updated;
	 * otherwise a new model is appended to arModels and sent to the AR fragment.
	 */
	public void addOrUpdateMarker(TitanPollResponse titanPollResponse) {
		for (ArModel arModel : arModels) {
			if (arModel.userId.equals(titanPollResponse.userId)) {
				arModel.location = titanPollResponse.location;
				arFragment.updateModel(arModel);
				return;
			}
		}
		ArModel arModel = addArModel(titanPollResponse);
		arFragment.updateModel(arModel);
	}

	/**
	 * Returns the first pin that contains the response, or null for a null response or an empty
	 * set.
	 */
	private PollPinData findPinDataForResponse(TitanPollResponse response) {
		if (response != null && allPinData != null && !allPinData.isEmpty()) {
			for (PollPinData pinData : allPinData) {
				if (pinData.contains(response)) {
					return pinData;
				}
			}
		}
		return null;
	}

	private void arButtonClicked() {
			// Builds a fresh model list and a new AR fragment on each click, from the responses
			// known at that moment.
			arModels = buildArModelsList();
			arFragment = ArFragment.newInstance(arModels, ArFragment.ResponseType.POLL);
			goToFragment(arFragment);
	}

	private ArrayList<ArModel> buildArModelsList(){
		List<ArModel> arModels=new LinkedList<>();
		for(String key:responseMap.keySet()){
			TitanPollResponse response = responseMap.get(key);
			// Skips responses without a location. The order follows HashMap key iteration, so it
			// is unspecified.
			if(response!=null && response.location !=null) {
				ArModel arModel = new ArModel(response.userId, response.name,response.phoneNumber,response.location);
				arModels.add(arModel);
			}
		}
		return new ArrayList<>(arModels);
	}

	private ArModel addArModel(TitanPollResponse titanPollResponse){
		ArModel arModel = new ArModel(titanPollResponse.userId, titanPollResponse.name,titanPollResponse.phoneNumber,titanPollResponse.location);
		arModels.add(arModel);
		return arModel;
	}

	private void enableARButton(){
		ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(getContext());
		// Checks again every 200 ms while ARCore's answer is transient. The visibility branch
		// below still runs on each pass, so the button follows the latest answer.
		if (availability.isTransient()) {
			// Re-query at 5Hz while compatibility is checked in the background
			new Handler().postDelayed(this::enableARButton, 200);
		}
		if (availability.isSupported()) {
			arButton.setVisibility(View.VISIBLE);
			arButton.setEnabled(true);
		} else { // Unsupported or unknown.
			arButton.setVisibility(View.GONE);
			arButton.setEnabled(false);
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {

		Object tag = marker.getTag();
		if (!(tag instanceof PollPinData)) {
			return;
		}

		PollPinData pinAtClick = (PollPinData) tag;

		// Stored for doDirectionsIntent, which builds its query from this location's latitude and
		// longitude.
		clickedLocation = new TitanLocation(marker.getPosition().longitude, marker.getPosition().latitude, 0.0, 0.0);

		if (!pinAtClick.responses.isEmpty()) {
			// Only the pin's initialResponse feeds the menu, even when the pin holds several
			// responses.
			buildUserContactMenu(pinAtClick.initialResponse);
		}
	}

	private void buildUserContactMenu(TitanPollResponse response) {

		if (response == null || getContext() == null) {
			return;
		}

		// An empty phone number counts as none. Both flags are reset each time so values from a
		// previous pin are not reused.
		if (StringUtils.isEmpty(response.phoneNumber)) {
			clickedPhone = null;
		} else {
			clickedPhone = response.phoneNumber;
		}

		boolean isPhoneNumberAvailable = clickedPhone != null;
		canContactUserByPhone = false;
		canContactUserBySms = false;
		if (isPhoneNumberAvailable) {
			canContactUserByPhone = TitanUtils.isPhoneAvailable(getContext());
			canContactUserBySms = TitanUtils.isSmsAvailable(getContext());
		}

		showContactUserMenu(response.name, canContactUserByPhone, canContactUserBySms, true, this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		if (getActivity() == null) {
			return; // Returning for safety just in case
		}

		// Traced through the flags: with no phone, position 0 gives directions. With call and SMS
		// both available, 0 calls, 1 texts and 2 gives directions. With only SMS, 0 texts and 1
		// gives directions. With only call, 0 calls and 1 gives directions.
		switch (which) {
			case 0:
				if (clickedPhone == null) {
					doDirectionsIntent();
				} else if (!canContactUserByPhone && canContactUserBySms) {
					doTextIntent();
				} else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					// Request code 100 is matched in onRequestPermissionsResult, which places the
					// call once permission is granted.
					requestPermissions(new String[] { Manifest.permission.CALL_PHONE }, 100);
				} else {
					doCallIntent();
				}
				break;
			case 1:
				if (clickedPhone != null) {
					if (canContactUserBySms != canContactUserByPhone) {
						doDirectionsIntent();
					} else {
						doTextIntent();
					}
				}
				break;
			case 2:
				if (clickedPhone != null) {
					doDirectionsIntent();
				}
				break;
		}
	}

	@Override
	public String getTitleString() {
		return title;
	}

	@Override
	public void hideLoadingView() {
		super.hideLoadingView();
	}

	@Override
	public void onClick(View v) {

		if (googleMap == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.hybrid_map: {
				if (googleMap.getMapType() != GoogleMap.MAP_TYPE_HYBRID) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
				break;
			}
			case R.id.normal_map: {
				if (googleMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
				break;
			}
		}
	}

	private void doDirectionsIntent() {
		// Uses the location saved by the last info-window click.
		Intent directions = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + clickedLocation.latitude + "," + clickedLocation.longitude));
		startActivity(directions);
	}

	private void doTextIntent() {
		Intent text = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + clickedPhone));
		startActivity(text);
	}

	private void doCallIntent() {
		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + clickedPhone));
		startActivity(call);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		if (getActivity() == null) {
			return; // This can happen while no longer attached to an activity
		}

		switch (requestCode) {
			case 100: {
				// grantResults can be empty when the request is interrupted, so the length is
				// checked before reading it.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					doCallIntent();
				} else {
					getActivity().invalidateOptionsMenu();
				}
			}
		}
	}

	/**
	 * Inflates one view and reuses it, so each getInfoWindow call overwrites the same widgets.
	 */
	private class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		View contentView;
		TextView nameText;
		RelativeLayout beaconLayout;
		TextView lastUpdateTime;
		TextView notSafeTitle;
		ListView userListUnsafe;
		TextView safeTitle;
		ListView userListSafe;

		MapInfoWindowAdapter(LayoutInflater theInflater) {
			contentView = theInflater.inflate(R.layout.item_status_map_info_window, null);
			nameText = contentView.findViewById(R.id.user_name);
			beaconLayout = contentView.findViewById(R.id.beacon_layout);
			beaconLayout.setVisibility(View.GONE);
			lastUpdateTime = contentView.findViewById(R.id.last_update_time);
			notSafeTitle = contentView.findViewById(R.id.not_safe_title);
			userListUnsafe = contentView.findViewById(R.id.user_list_unsafe);
			safeTitle = contentView.findViewById(R.id.safe_title);
			userListSafe = contentView.findViewById(R.id.user_list_safe);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			Object tag = marker.getTag();
			// Returning null lets the map fall back to getInfoContents and then to its default
			// window.
			if (!(tag instanceof PollPinData) || PollReportMapFragment.this.getContext() == null) {
				return null;
			}

			PollPinData pin = (PollPinData) tag;
			String title = pin.getMarkerTitle(PollReportMapFragment.this.getContext());

			nameText.setText(title);

			// Rendering a window is what records it as open, which addPollResponse relies on to
			// reopen it after a redraw.
			openPinData = pin;
			openInfoWindowMarker = marker;
			lastUpdateTime.setVisibility(View.VISIBLE);
			lastUpdateTime.setText(pin.getLastUpdateTime(PollReportMapFragment.this.getContext()));
			nameText.setVisibility(View.VISIBLE);
			beaconLayout.setVisibility(View.GONE);

			return contentView;
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	}
}
