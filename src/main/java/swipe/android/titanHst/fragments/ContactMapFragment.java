/*
 * Shows a contact's or an alert sender's position, plus any alert markers, on a map hosted in a
 * child fragment, and lets the user switch map type, open an AR view, and act on a tapped marker
 * by calling, texting, getting directions or removing it. The factories put every setting into
 * fields, and `onCreateView` attaches the map and requests it asynchronously. `onMapReady` stores
 * the map, tracks the camera target in `latestMapCenterLocation`, and then notifies the listener.
 * `addMarker` does nothing until that has happened. `onInfoWindowClick` records the clicked phone,
 * location and contact abilities, and the dialog handler and intent helpers later read them. The
 * info-window adapter records which marker's window is open, so that an updated marker can show it
 * again.
 */
package swipe.android.titanHst.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.ar.core.ArCoreApk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.api.AlertsApi;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.ArModel;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.model.alerts.TitanAlertMarker;
import swipe.android.titanHst.model.hardware.TitanBeaconDiscovery;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.dialogs.AddMapMarkerDescriptionDialog;

/**
 * A single instance serves as the map-ready callback, the info-window click listener, the click
 * handler for the contact menu dialog, and the click handler for the two map-type buttons.
 */
public class ContactMapFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, DialogInterface.OnClickListener, View.OnClickListener {
    public static final String TAG = "ContactMapFragment";

    /**
     * Keyed by the caller's marker key. A repeated key moves and re-tags the existing marker
     * instead of adding a second one. Any entry here keeps the invalid-location overlay hidden.
     */
    private Map<String, Marker> markerMap = new HashMap<>();
    private GoogleMap googleMap;
    /**
     * Set by the adapter each time it draws a window and cleared by the close listener only when
     * the closing marker matches. `addMarker` reads it to reopen the window after an update.
     */
    private Marker openInfoWindowMarker;
    private SupportMapFragment mapFragment;
    private String title;
    /**
     * Null when the tapped marker has no phone number. This null check decides what each
     * contact-menu item does in `onClick`.
     */
    private String clickedPhone;
    /**
     * The first entry is always the contact or sender model, and `updateMarker` overwrites it in
     * place.
     */
    private ArrayList<ArModel> arModels = new ArrayList<>();
    private ArFragment arFragment;
    private Button arButton;
    private MapInfoWindowAdapter mapInfoWindowAdapter;
    private ImageView addMarkerPin;
    private ContactMapFragmentListener listener;
    /**
     * Replaced on every camera idle, with the camera target. It stays null until the camera first
     * settles. It is the location handed to `addMarkerListener`.
     */
    private TitanLocation latestMapCenterLocation;
    /**
     * Only the factory that takes an `AddMarkerListener` sets this to true. It controls whether
     * the add-marker menu item is visible.
     */
    private boolean userCanAddMarkers = false;
    /**
     * While true, the title reads "Add Marker", the adding-marker menu replaces the normal one,
     * and the overlay stays hidden.
     */
    private boolean isAddingMarker = false;
    /**
     * Destination used by `doDirectionsIntent`, taken from the tapped marker's position.
     */
    private TitanLocation clickedLocation;
    private boolean canContactUserByPhone = false;
    private boolean canContactUserBySms = false;
    private MapType mapType;
    private ContactInfo contactInfo;
    private TitanAlert alert;
    private AddMarkerListener addMarkerListener;

    /**
     * Values are stored straight into fields, so the arguments Bundle stays empty and carries none
     * of this state. Add-marker mode stays unavailable for this map.
     */
    public static ContactMapFragment newInstance(ContactMapFragmentListener listener, String title, ContactInfo contactInfo, MapType mapType) {
        Bundle args = new Bundle();
        ContactMapFragment fragment = new ContactMapFragment();
        fragment.listener = listener;
        fragment.title = title;
        fragment.mapType = mapType;
        fragment.contactInfo = contactInfo;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Alert map without marker adding. `contactInfo` stays null here, so `generateModels` builds
     * its first model from the alert sender.
     */
    public static ContactMapFragment newInstance(ContactMapFragmentListener listener, TitanAlert alert, String title) {
        Bundle args = new Bundle();
        ContactMapFragment fragment = new ContactMapFragment();
        fragment.listener = listener;
        fragment.alert = alert;
        fragment.title = title;
        fragment.mapType = MapType.ALERT;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Alert map on which the user may add markers. Confirmed markers are reported through
     * `addMarkerListener`.
     */
    public static ContactMapFragment newInstance(ContactMapFragmentListener listener, TitanAlert alert, String title, AddMarkerListener addMarkerListener) {
        Bundle args = new Bundle();
        ContactMapFragment fragment = new ContactMapFragment();
        fragment.listener = listener;
        fragment.title = title;
        fragment.alert = alert;
        fragment.mapType = MapType.ALERT;
        fragment.userCanAddMarkers = true;
        fragment.addMarkerListener = addMarkerListener;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The loading view stays up until `onMapReady` or `fragmentDismissed` hides it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLoadingView();
        reloadTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status_map, container, false);
        // The child map fragment is created and map loading is requested only once per instance,
        // even if the view is created again.
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.map_fragment_container, mapFragment, null)
                    .commit();
            // Runs the queued add right away, so the child fragment is attached before the map is
            // requested.
            getChildFragmentManager().executePendingTransactions();
            mapFragment.getMapAsync(this);
        }

        // A new adapter is built for each view creation. It inflates one window view and reuses it
        // for every marker.
        mapInfoWindowAdapter = new MapInfoWindowAdapter(inflater);
        addMarkerPin = view.findViewById(R.id.add_marker_pin);
        addMarkerPin.setVisibility(View.GONE);
        view.findViewById(R.id.hybrid_map).setOnClickListener(this);
        view.findViewById(R.id.normal_map).setOnClickListener(this);
        arButton = view.findViewById(R.id.ar_view);

        // `onCLickArButton` requires API 24. On older devices the button gets no handler and
        // tapping it does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            arButton.setOnClickListener((View v) -> onCLickArButton());
        }

        // The sender of a still-active alert never sees the AR button. In every other case, ARCore
        // support decides. This is the same case in which `shouldGoBackToRoot` returns false.
        if (alert != null && alert.getSenderId().equals(getUser().id) && alert.isActive()) {
            arButton.setVisibility(View.GONE);
        } else {
            enableARButton();
        }

        return view;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        // `reloadOptionsMenu`, called whenever add mode changes, rebuilds the menu through this
        // method.
        if (isAddingMarker) {
            inflater.inflate(R.menu.contact_map_adding_marker_menu, menu);
        } else {
            inflater.inflate(R.menu.contact_map_menu, menu);
            menu.findItem(R.id.add_marker).setVisible(userCanAddMarkers);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each action item is handled only while the fragment is attached to a context. Otherwise
        // the item falls through to the base class.
        if (item.getItemId() == R.id.add_marker && getContext() != null) {
            toggleAddCustomMarkerMode(true);
            return true;
        } else if (item.getItemId() == R.id.cancel && getContext() != null) {
            toggleAddCustomMarkerMode(false);
            return true;
        } else if (item.getItemId() == R.id.add && getContext() != null) {
            submitCustomMarker();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the AR button only when ARCore reports the device as supported. A transient
     * (still-checking) result also schedules another check. A transient state does not count as
     * supported, so the button stays hidden until a later pass reports support.
     */
    private void enableARButton() {
        if (getContext() == null) {
            return;
        }

        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(getContext());
        if (availability.isTransient()) {
            // Re-query at 5Hz while compatibility is checked in the background.
            new Handler().postDelayed(() -> enableARButton(), 200);
        }

        if (availability.isSupported()) {
            arButton.setVisibility(View.VISIBLE);
            arButton.setEnabled(true);
        } else { // Unsupported or unknown.
            arButton.setVisibility(View.GONE);
            arButton.setEnabled(false);
        }
    }

    /**
     * Add mode ends only when the description dialog returns a message. The listener then receives
     * the camera target recorded on the last idle, not a position read from the pin view, so it is
     * null if the camera never settled.
     */
    private void submitCustomMarker() {
        AddMapMarkerDescriptionDialog.newDialog(getContext(), (String message) -> {
            isAddingMarker = false;
            addMarkerPin.setVisibility(View.GONE);
            reloadTitle();
            reloadOptionsMenu();
            if (addMarkerListener != null) {
                addMarkerListener.addedMarker(latestMapCenterLocation, message);
            }
        }).show();
    }

    /**
     * Entering add mode shows the pin and swaps in the cancel/add menu. Leaving it hides the pin
     * and restores the normal menu and title.
     */
    private void toggleAddCustomMarkerMode(boolean isAddingMarker) {
        this.isAddingMarker = isAddingMarker;
        // Passing true always hides the overlay, whether add mode is being entered or left.
        setLocationValidOverlay(true);
        addMarkerPin.setVisibility(isAddingMarker ? View.VISIBLE : View.GONE);
        reloadTitle();
        reloadOptionsMenu();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void onCLickArButton() {

        // Models are rebuilt on every tap and kept in the field, so `updateMarker` can later
        // change the first one while the AR view is open.
        arModels = generateModels();
        arFragment = ArFragment.newInstance(arModels, ArFragment.ResponseType.ALERT);
        goToFragment(arFragment);
    }

    /**
     * Builds the AR list. The first entry is the contact, carrying the strongest beacon from its
     * discoveries, when `contactInfo` is set. Otherwise it is the alert sender at the alert's last
     * location. After that comes one entry for each alert marker, tagged with the alert id. For
     * example, an alert with two markers yields three models.
     */
    public ArrayList<ArModel> generateModels() {
        ArrayList<ArModel> arModels = new ArrayList<>();

        ArModel arModel = null;

        if (contactInfo != null) {
            arModel = new ArModel(
                    contactInfo.id, contactInfo.name, contactInfo.phoneNumber, contactInfo.location, TitanUtils.findStrongestBeacon(contactInfo.beacons));
        }
        else if (alert != null) {
            arModel = new ArModel(alert.getSenderId(), alert.getSenderName(), alert.senderPhone, alert.getLastLocation());
        }


        arModels.add(arModel);

        if (alert != null && alert.getMarkers() != null) {
            for (TitanAlertMarker marker : alert.getMarkers()) {
                arModels.add(new ArModel(alert.getId(), marker));
            }
        }

            return arModels;
        }

        /**
         * Updates the first AR model's location and strongest beacon and pushes it to the open AR
         * fragment. It needs `onCLickArButton` to have set `arFragment` and `arModels`, which
         * `addMarker` checks before calling.
         */
        public void updateMarker (TitanLocation location){
            ArModel arModel = arModels.get(0);
            arModel.location = location;
            arModel.strongestBeacon = TitanUtils.findStrongestBeacon(contactInfo.beacons);
            arFragment.updateModel(arModel);
        }

        @Override
        public void fragmentDismissed () {//i am being dismissed
            super.fragmentDismissed();
            hideLoadingView();
        }

        /**
         * Clearing the map references makes `addMarker` and the map-type click handler return
         * early from now on.
         */
        @Override
        public void onDestroy () {
            googleMap = null;
            mapFragment = null;
            listener = null;
            super.onDestroy();
        }

        @Override
        public void onMapReady (GoogleMap map){
            // The loading view is hidden even when the fragment is no longer attached to an
            // activity.
            hideLoadingView();
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            UiSettings uiSettings = map.getUiSettings();
            uiSettings.setCompassEnabled(true);
            uiSettings.setTiltGesturesEnabled(true);
            uiSettings.setZoomGesturesEnabled(true);
            uiSettings.setZoomControlsEnabled(true);
            // `setAllGesturesEnabled` runs after the individual gesture settings, so all gestures
            // end up enabled.
            uiSettings.setAllGesturesEnabled(true);
            // The built-in my-location button stays off even when the location layer is turned on
            // below.
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setMapToolbarEnabled(false);
            map.setInfoWindowAdapter(mapInfoWindowAdapter);
            map.setOnInfoWindowClickListener(this);
            map.setOnInfoWindowCloseListener((Marker marker) -> {
                if (openInfoWindowMarker != null && openInfoWindowMarker.equals(marker)) {
                    openInfoWindowMarker = null;
                }
            });
            ApplicationPermissionsManager.requestLocationPermissions(getActivity());
            // The check runs right after the request, so the location layer is turned on only if
            // fine location is already granted at this point.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
            }

            // The map is stored only after its settings and listeners are in place. Methods that
            // need the map return early until then.
            this.googleMap = map;
            TitanUtils.setMapDarkMode(getActivity(), googleMap);

            googleMap.setOnCameraIdleListener(() -> {
                CameraPosition cameraPosition = map.getCameraPosition();
                LatLng target = cameraPosition.target;
                // Longitude is passed before latitude, the same order used for `clickedLocation`.
                latestMapCenterLocation = new TitanLocation(target.longitude, target.latitude, 0.0, 100.0);
            });

            // The listener is told last, after `googleMap` is set, so it can add markers straight
            // away.
            if (listener != null) {
                listener.onContactMapReady();
            }
        }

        /**
         * Hides the overlay when the location is valid, when in add mode, or when any marker
         * exists. Otherwise it shows a message chosen by map type. For example, a false argument
         * with no markers and add mode off shows the TMED text only for a TMED map. Every call in
         * this file passes true.
         */
        public void setLocationValidOverlay ( boolean isValidLocation){
            if (getView() == null) {
                return;
            }

            View overlay = getView().findViewById(R.id.overlay);
            TextView overlayText = getView().findViewById(R.id.overlay_text);

            // Returns early when the layout has no overlay view.
            if (overlay == null) {
                return;
            }

            if (isValidLocation || isAddingMarker || !markerMap.isEmpty()) {
                overlay.setVisibility(View.GONE);
                overlayText.setVisibility(View.GONE);
            } else {
                overlay.setVisibility(View.VISIBLE);
                overlayText.setVisibility(View.VISIBLE);
                if (mapType == null || mapType != MapType.TMED) {
                    overlayText.setText(R.string.invalid_location_default);
                } else {
                    overlayText.setText(R.string.invalid_location_tmed);
                }
            }
        }

        /**
         * Adds or updates the marker stored under `markerKey`. It does nothing before the map is
         * ready. A `ContactInfo` becomes the current `contactInfo`. When the contact has beacon
         * discoveries, the marker sits at the strongest beacon's location instead of the given
         * one.
         */
        public void addMarker (String markerKey, TitanLocation location, BaseMarkerInfo
        markerInfo,MarkerType markerType, boolean isPopup){
            if (googleMap == null) {
                return;
            }
            LatLng latLng = new LatLng(location.latitude, location.longitude);
            if (markerInfo instanceof ContactInfo) {
                contactInfo = (ContactInfo) markerInfo;
                if (contactInfo.beacons != null && contactInfo.beacons.size() > 0) {
                    TitanBeaconDiscovery discovery = TitanUtils.findStrongestBeacon(contactInfo.beacons);
                    if (discovery != null) {
                        latLng = new LatLng(discovery.beacon.getLocation().latitude, discovery.beacon.getLocation().longitude);
                    }
                }

                // The open AR view receives the given location, not the beacon position chosen
                // above.
                if (arFragment != null && arModels != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && arFragment.isFragmentOpen()) {
                    updateMarker(location);
                }
            }
            Marker marker = markerMap.get(markerKey);
            // Hue 30 is the default, and `ALERT_MARKER` keeps it. `DANGER` uses 0, the library's
            // red, and `SAFE` uses 180, its cyan.
            float markerHue = 30f;
            switch (markerType) {
                case DANGER:
                    markerHue = 0f;
                    break;
                case SAFE:
                    markerHue = 180f;
                    break;
            }
            // An existing marker keeps its original title. Only its position, colour and tag
            // change.
            if (marker != null) {
                marker.setPosition(latLng);
                marker.setIcon(BitmapDescriptorFactory.defaultMarker(markerHue));
                marker.setTag(markerInfo);
                //checks if current marker was open
                if (marker.equals(openInfoWindowMarker)) {
                    // Showing the window again makes the adapter redraw it from the new tag.
                    marker.showInfoWindow();
                }
                setLocationValidOverlay(true);
            } else {
                // A new marker is remembered under its key. When `isPopup` is set, the map opens
                // its window and jumps to it at zoom 15.
                marker = googleMap.addMarker(new MarkerOptions().position(latLng)
                        .title(markerInfo.name)
                        .icon(BitmapDescriptorFactory.defaultMarker(markerHue)));
                marker.setTag(markerInfo);
                markerMap.put(markerKey, marker);
                setLocationValidOverlay(true);
                if (isPopup) {
                    marker.showInfoWindow();
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                }
            }
        }

        @Override
        public void onInfoWindowClick(final Marker clickedMarker){//handles clicking on info box of marker

            if (!(clickedMarker.getTag() instanceof BaseMarkerInfo)) {
                return;
            }

            final BaseMarkerInfo markerInfo = (BaseMarkerInfo) clickedMarker.getTag();
            if (markerInfo == null || getContext() == null) {
                return;
            }

            // An empty number is normalised to null, so later code only has to test for null.
            if (StringUtils.isEmpty(markerInfo.phoneNumber)) {
                clickedPhone = null;
            } else {
                clickedPhone = markerInfo.phoneNumber;
            }

            // Taken from the marker, which for a contact with beacons is the beacon's position.
            clickedLocation = new TitanLocation(clickedMarker.getPosition().longitude, clickedMarker.getPosition().latitude, 0.0, 0.0);

            boolean phoneNumberExists = clickedPhone != null;
            // Both flags are reset on every tap, so values from the previous marker cannot carry
            // over.
            canContactUserByPhone = false;
            canContactUserBySms = false;
            if (phoneNumberExists) {
                canContactUserByPhone = TitanUtils.isPhoneAvailable(getContext());
                canContactUserBySms = TitanUtils.isSmsAvailable(getContext());
            }

            if (markerInfo instanceof ContactInfo) {
                showContactUserMenu(markerInfo.name, canContactUserByPhone, canContactUserBySms, true, this);
            } else if (alert.isActive() && markerInfo instanceof ContactMapFragment.CustomMarkerInfo) {
                showAlertMarkerActionsMenu((dialog, which) -> {
                    // Indices follow `showAlertMarkerActionsMenu`: 0 is Remove and 1 is
                    // Directions. Cancel, at 2, does nothing.
                    if (which == 0) {
                        removeAlertMarker(markerInfo.id, clickedMarker);
                    } else if (which == 1) {
                        doDirectionsIntent();
                    }
                });
            }

        }


        /**
         * Asks the alert's core API to delete the marker. On success, the stored alert is rebuilt
         * from the response and the marker is taken off the map. On failure, only the result is
         * logged. An empty id or a null marker sends nothing.
         */
        private void removeAlertMarker (String markerId, Marker marker){
            if (!StringUtils.isEmpty(markerId) && marker != null) {
                AlertsApi api = ApiCache.coreApi(alert.getOrgUnit().core, AlertsApi.class);
                api.removeAlertMarker(alert.getId(), markerId, (boolean success, JSONObject object) -> {
                    Log.d(TAG, "removed marker: " + success);
                    hideLoadingView();
                    if (success) {
                        showSuccess(R.string.marker_delete_success);
                        alert = new TitanAlert(object, alert.getOrgUnit());
                        marker.remove();
                    }
                });
            }
        }

        /**
         * Maps the contact-menu index to an action using the flags from `onInfoWindowClick`. For
         * example, with a phone number and both calling and SMS available, 0 calls, 1 texts and 2
         * gets directions. With SMS only, 0 texts and 1 gets directions. Without a number, only 0
         * does anything, which is directions.
         */
        public void onClick (DialogInterface dialog,int which)//these are the three buttons on the menu when you click on a person
        {
            if (getActivity() == null) {
                return;
            }
            switch (which) {
                case 0://get directions or call
                    if (clickedPhone == null) {
                        doDirectionsIntent();

                    } else if (!canContactUserByPhone && canContactUserBySms) {
                        doTextIntent();
                    } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // The request code 100 is matched in `onRequestPermissionsResult`, which
                        // places the call once the permission is granted.
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
                    } else {
                        doCallIntent();
                    }
                    break;
                case 1://get directions or text
                    if (clickedPhone != null) {
                        if (canContactUserBySms == canContactUserByPhone) {
                            doTextIntent();
                        } else {
                            doDirectionsIntent();
                        }
                    }
                    break;
                case 2://cancel or get directions
                    if (clickedPhone != null) {
                        doDirectionsIntent();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * While a marker is being placed, the title shows that mode instead of the given title.
         */
        public String getTitleString () {
            if (isAddingMarker) {
                return "Add Marker";
            } else {
                return title;
            }
        }

        private void showAlertMarkerActionsMenu (DialogInterface.OnClickListener onClickListener){
            Context context = getContext();
            if (context == null) {
                return;
            }

            // The order here fixes the indices that the `onInfoWindowClick` handler tests.
            List<String> options = new ArrayList<>();
            options.add(getString(R.string.remove));
            options.add(getString(R.string.directions));
            options.add(getString(R.string.cancel));

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(getString(R.string.available_actions));
            alertDialog.setItems(options.toArray(new String[2]), onClickListener);
            alertDialog.create().show();
        }

        @Override
        public void onClick (View view){//this is for when you press the hybrid or normal button
            if (googleMap == null) {
                return;
            }
            switch (view.getId()) {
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

        private void doDirectionsIntent () {
            // Builds a maps directions URL with the clicked marker's latitude and longitude as the
            // destination, so it relies on `onInfoWindowClick` having set `clickedLocation`.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + clickedLocation.latitude + "," + clickedLocation.longitude));
            startActivity(intent);
        }

        private void doTextIntent () {//Handles texting the user
            // Opens the messaging app addressed to `clickedPhone`.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + clickedPhone));
            startActivity(intent);
        }

        /**
         * `ACTION_CALL` dials straight away and needs `CALL_PHONE`, which `onClick` checks before
         * calling this method.
         */
        private void doCallIntent () {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + clickedPhone));
            startActivity(intent);
        }

        @Override
        public void onRequestPermissionsResult ( int requestCode, @NonNull String[] permissions, @NonNull int[]
        grantResults){
            if (getActivity() == null) {
                return;
            }
            // A denied or cancelled request invalidates the options menu instead of calling.
            switch (requestCode) {
                case 100:
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        doCallIntent();
                    } else {
                        getActivity().invalidateOptionsMenu();
                    }
                    break;
            }
        }

        /**
         * Returns false only for an active alert sent by the current user. That is the same case
         * in which the AR button is hidden.
         */
        public boolean shouldGoBackToRoot () {
            return alert == null || !alert.getSenderId().equals(getUser().id) || !alert.isActive();
        }

        /**
         * Both listener types extend `Serializable`. They are kept in fields, not in the arguments
         * Bundle.
         */
        public interface ContactMapFragmentListener extends Serializable {
            void onContactMapReady();
        }

        public interface AddMarkerListener extends Serializable {
            void addedMarker(TitanLocation location, String msg);
        }

        /**
         * Only TMED changes behaviour here, by picking the TMED invalid-location text.
         */
        public enum MapType {
            ALERT, TIP, TMED
        }

        /**
         * `ALERT_MARKER` has no case in the hue switch and so takes the default hue.
         */
        public enum MarkerType {
            DANGER, SAFE, ALERT_MARKER
        }

        /**
         * Draws every info window into one shared view. The adapter overwrites the view's fields
         * for each marker and records that marker as the open one.
         */
        private class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

            View contentView;
            TextView nameText;
            RelativeLayout beaconLayout;
            ImageView beaconIcon;
            TextView beaconName;
            TextView beaconDetails;
            TextView beaconTime;
            TextView gpsTime;
            TextView userMessage;

            MapInfoWindowAdapter(LayoutInflater inflater) {
                contentView = inflater.inflate(R.layout.item_map_info_window, null);
                nameText = contentView.findViewById(R.id.user_name);
                beaconLayout = contentView.findViewById(R.id.beacon_layout);
                beaconIcon = contentView.findViewById(R.id.beacon_icon);
                beaconName = contentView.findViewById(R.id.beacon_name);
                beaconDetails = contentView.findViewById(R.id.beacon_details);
                beaconTime = contentView.findViewById(R.id.beacon_time);
                gpsTime = contentView.findViewById(R.id.gps_time);
                userMessage = contentView.findViewById(R.id.user_message);
            }

            /**
             * A contact gets a "name's location" title, plus either the strongest beacon's name,
             * location text and age, or the age of the GPS fix. Any other tag goes to the
             * custom-marker path.
             */
            @Override
            public View getInfoWindow(Marker marker) {//when you tap a user
                if (marker.getTag() instanceof ContactInfo) {
                    ContactInfo contactInfo = (ContactInfo) marker.getTag();
                    String windowTitle = contactInfo.name + "'s " + getString(R.string.location);

                    gpsTime.setVisibility(View.GONE);

                    nameText.setText(windowTitle);
                    openInfoWindowMarker = marker;
                    userMessage.setVisibility(View.GONE);
                    // Beacons that exist, but from which no strongest one is found, fall through
                    // to the GPS-time branch.
                    if (contactInfo.beacons != null && contactInfo.beacons.size() > 0) {
                        beaconLayout.setVisibility(View.VISIBLE);
                        TitanBeaconDiscovery discovery = TitanUtils.findStrongestBeacon(contactInfo.beacons);//if user has beacon
                        if (discovery != null) {
                            beaconName.setText(discovery.beacon.getName());
                            String locationString = discovery.beacon.getConfiguration().getLocation().getDisplayString(getContext());
                            if (StringUtils.isNotBlank(locationString)) {
                                beaconDetails.setVisibility(View.VISIBLE);
                                beaconDetails.setText(locationString);
                            } else {
                                beaconDetails.setVisibility(View.GONE);
                                beaconDetails.setText("");
                            }
                            if (getContext() != null) {
                                beaconTime.setVisibility(View.VISIBLE);
                                beaconTime.setText(TitanUtils.timeAgo(discovery.timestamp, getContext()));
                            }
                            return contentView;
                        }
                    }
                    beaconLayout.setVisibility(View.GONE);
                    if (getContext() != null) {
                        gpsTime.setVisibility(View.VISIBLE);
                        // `lastLocationTimestamp` is read as epoch milliseconds, through `Date`.
                        gpsTime.setText(TitanUtils.timeAgo(new Date(contactInfo.lastLocationTimestamp), getContext()));
                    }
                    return contentView;
                }
                return displayCustomMarkerInfoWindow(marker);
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }

            /**
             * A custom marker shows its name and its message, or "No Message" in italics when the
             * message is empty. Any other tag gets the shared view exactly as it was last drawn.
             */
            private View displayCustomMarkerInfoWindow(Marker marker) {
                View view = contentView;
                if (!(marker.getTag() instanceof ContactMapFragment.CustomMarkerInfo)) {
                    return view;
                }
                CustomMarkerInfo markerInfo = (CustomMarkerInfo) marker.getTag();

                String windowTitle = markerInfo.name;

                nameText.setText(windowTitle);
                openInfoWindowMarker = marker;
                beaconLayout.setVisibility(View.GONE);
                gpsTime.setVisibility(View.GONE);
                userMessage.setVisibility(View.VISIBLE);

                if (StringUtils.isEmpty(markerInfo.message)) {
                    userMessage.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                    userMessage.setText("No Message");
                } else {
                    userMessage.setTypeface(Typeface.DEFAULT);
                    userMessage.setText(markerInfo.message);
                }

                return view;
            }
        }

        public abstract static class BaseMarkerInfo {
            public String id;
            public String name;
            public String phoneNumber;
            public TitanLocation location;

            /**
             * The private constructor means only classes nested in this file can extend it.
             */
            private BaseMarkerInfo() {}
        }

        public static class CustomMarkerInfo extends BaseMarkerInfo {

            /**
             * Shown in the info window and set only at construction.
             */
            public final String message;

            public CustomMarkerInfo(String id, String name, String message, String phoneNumber, TitanLocation location) {
                this.id = id;
                this.name = name;
                this.message = message;
                this.location = location;
                this.phoneNumber = phoneNumber;
            }

            /**
             * Identity rests on `id` alone, so `id` must be non-null or hashing and equality
             * throw. Two markers with the same id are equal whatever their other fields.
             */
            @Override
            public int hashCode() {
                return id.hashCode();
            }

            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof CustomMarkerInfo)) {
                    return false;
                }
                return id.equals(((CustomMarkerInfo) obj).id);
            }
        }

        public static class ContactInfo extends BaseMarkerInfo {

            public final long lastLocationTimestamp;
            /**
             * May be null. Every use in this file checks it for null or size first.
             */
            public final List<TitanBeaconDiscovery> beacons;

            public ContactInfo(String id, String name, String phoneNumber, TitanLocation location, long lastLocationTimestamp, List<TitanBeaconDiscovery> beacons) {
                this.id = id;
                this.name = name;
                // The literal text "null" is treated as no number, so the tap handler sees it as
                // null, just like an empty number.
                this.phoneNumber = phoneNumber == null ? null : phoneNumber.equals("null") ? null : phoneNumber;
                this.location = location;
                this.lastLocationTimestamp = lastLocationTimestamp;
                this.beacons = beacons;
            }

            @Override
            public int hashCode() {
                return id.hashCode();
            }

            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof ContactInfo)) {
                    return false;
                }
                return id.equals(((ContactInfo) obj).id);
            }
        }

    }
