/*
 * Hosts a Google Map inside this fragment, places and updates markers for contacts and custom
 * points, and draws their info windows through one shared, reused view. newInstance stores the
 * listener, title and contact directly on fields. onCreateView attaches a child SupportMapFragment
 * and asks for the map asynchronously. onMapReady configures the map, stores it and then notifies
 * the listener; addMarker calls made before that point are dropped. markerMap lets repeated
 * addMarker calls with the same id move an existing marker instead of adding a duplicate, and
 * openInfoWindowMarker is shared between the adapter, the close listener and addMarker so an open
 * window is redrawn after an update.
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
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.TitanUserBeaconLocation;
import swipe.android.titanHst.model.TitanUserLocation;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.utils.TitanUtils;

public class UserLocationsMapFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, DialogInterface.OnClickListener, View.OnClickListener {
    public static final String TAG = "UserLocationsMapFragment";

    /**
     * Returned unchanged by getTitleString.
     */
    private String title;
    /**
     * Rewritten from the camera target each time the camera comes to rest.
     */
    private TitanLocation latestMapCenterLocation;
    private boolean userCanAddMarkers = false;
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    private MapInfoWindowAdapter mapInfoWindowAdapter;
    /**
     * Marker whose info window was rendered last; set by the adapter and cleared by the close
     * listener only when that same marker closes.
     */
    private Marker openInfoWindowMarker;
    private TitanLocation clickedLocation;
    private boolean canContactUserByPhone = false;
    private boolean canContactUserBySms = false;
    private String clickedPhone;
    private ContactMapFragmentListener listener;
    /**
     * Keyed by the caller's marker id; a non-empty map also hides the invalid-location overlay.
     */
    private Map<String, Marker> markerMap = new HashMap<>();
    /**
     * Starts as the value given to newInstance and is replaced whenever addMarker receives a
     * ContactInfo.
     */
    private ContactInfo contactInfo;
    private TitanAlert alert;

    /**
     * The Bundle passed to setArguments stays empty, so the listener, title and contact exist only
     * in the fields set here.
     */
    public static UserLocationsMapFragment newInstance(@NonNull ContactMapFragmentListener listener, @NonNull String title, @Nullable ContactInfo contactInfo) {
        Bundle args = new Bundle();

        UserLocationsMapFragment fragment = new UserLocationsMapFragment();
        fragment.listener = listener;
        fragment.title = title;
        fragment.contactInfo = contactInfo;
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
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            @Nullable
                    Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_status_map, container, false);
        // The child map fragment is created at most once per instance; onDestroy clears it.
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.map_fragment_container, mapFragment, null)
                    .commit();
            // Runs the add at once, so the child fragment is attached before getMapAsync is called
            // on it.
            getChildFragmentManager().executePendingTransactions();
            mapFragment.getMapAsync(this);
        }

        // The adapter inflates its single info-window view here, so it exists by the time
        // onMapReady installs it.
        mapInfoWindowAdapter = new MapInfoWindowAdapter(inflater);

        ((ImageView) v.findViewById(R.id.add_marker_pin)).setVisibility(View.GONE);
        v.findViewById(R.id.hybrid_map).setOnClickListener(this);
        v.findViewById(R.id.normal_map).setOnClickListener(this);
        ((Button) v.findViewById(R.id.ar_view)).setVisibility(View.GONE);


        return v;
    }

    @Override
    public void fragmentDismissed() {
        super.fragmentDismissed();
        hideLoadingView();
    }

    @Override
    public void onDestroy() {
        // Clearing the map reference makes later addMarker and map-type clicks return early, and
        // clearing the listener stops any further notification.
        googleMap = null;
        mapFragment = null;
        listener = null;
        super.onDestroy();

    }

    @Override
    public void onMapReady(@NonNull final GoogleMap googleMap) {
        // Hidden before the activity check, so the loading view goes away even when the fragment
        // has been detached.
        hideLoadingView();

        if (getActivity() == null) {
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
        googleMap.setOnInfoWindowClickListener(this);
        // Comparing with the closing marker keeps a window opened on another marker from being
        // forgotten, so addMarker can still re-show that window.
        googleMap.setOnInfoWindowCloseListener(marker -> {
            if (openInfoWindowMarker != null && openInfoWindowMarker.equals(marker)) {
                openInfoWindowMarker = null;
            }
        });

        // The permission is requested, but the my-location layer is enabled only if the permission
        // is already granted when this check runs.
        ApplicationPermissionsManager.requestLocationPermissions(getActivity());
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        // Stored before the listener is notified, so addMarker calls made from onContactMapReady
        // reach a live map.
        this.googleMap = googleMap;
        TitanUtils.setMapDarkMode(getActivity(), googleMap);
        googleMap.setOnCameraIdleListener(() -> {
            LatLng mapTarget = googleMap.getCameraPosition().target;
            // The constructor receives longitude before latitude.
            latestMapCenterLocation =
                    new TitanLocation(mapTarget.longitude, mapTarget.latitude, 0, 100.0);
        });

        if (listener != null) {
            listener.onContactMapReady();
        }
    }


    /**
     * Returns silently when there is no view or no overlay. Example: locationValid false with
     * markerMap empty shows the overlay with the default text; adding any marker hides it, because
     * addMarker always passes true.
     */
    public void setLocationValidOverlay(boolean locationValid) {
        if (getView() == null) {
            return;
        }

        View overlay;
        TextView overlayTextView;

        overlay = getView().findViewById(R.id.overlay);
        overlayTextView = getView().findViewById(R.id.overlay_text);

        if (overlay == null) {
            return;
        }

        // The overlay is only shown when the location is invalid and no markers are on the map
        if (locationValid || !markerMap.isEmpty()) {
            overlay.setVisibility(View.GONE);
            overlayTextView.setVisibility(View.GONE);
        } else {
            overlay.setVisibility(View.VISIBLE);
            overlayTextView.setVisibility(View.VISIBLE);
            overlayTextView.setText(R.string.invalid_location_default);
        }
    }


    /**
     * Only SAFE exists; the switch in addMarker keeps the orange default for any constant it does
     * not match.
     */
    public enum MarkerType {
        SAFE
    }

    /**
     * Does nothing until the map is ready. The marker position comes from markerLocation, except
     * for a ContactInfo whose beacon list is non-empty and has a strongest beacon; that position
     * is taken from the contact's own location instead.
     */
    public void addMarker(String markerId, TitanUserLocation markerLocation, BaseMarkerInfo markerInfo,
                          MarkerType markerType, boolean focusOnMarker) {
        if (googleMap == null) {
            return;
        }

        LatLng pos = new LatLng(markerLocation.latitude, markerLocation.longitude);
        if (markerInfo instanceof ContactInfo) {
            contactInfo = (ContactInfo) markerInfo;
            if (contactInfo.beacons != null && contactInfo.beacons.size() > 0) {
                TitanUserBeaconLocation strongestBeacon = TitanUtils.findStrongestUserBeacon(contactInfo.beacons);
                if (strongestBeacon != null) {
                    pos = new LatLng(contactInfo.location.latitude, contactInfo.location.longitude);
                }
            }
        }

        float markerHue = BitmapDescriptorFactory.HUE_ORANGE;
        switch (markerType) {
            case SAFE:
                markerHue = BitmapDescriptorFactory.HUE_CYAN;
                break;
        }

        // An existing marker is updated in place with its position, icon and tag, but its title is
        // not changed and focusOnMarker is ignored.
        Marker existingMarker = markerMap.get(markerId);
        if (existingMarker != null) {
            existingMarker.setPosition(pos);
            existingMarker.setIcon(BitmapDescriptorFactory.defaultMarker(markerHue));
            existingMarker.setTag(markerInfo);
            // Re-showing the window makes the adapter render it again from the new tag.
            if (existingMarker.equals(openInfoWindowMarker)) {
                existingMarker.showInfoWindow();
            }
            setLocationValidOverlay(true);
            return;
        }

        // The marker title comes from markerInfo.name, and the tag carries the full info that the
        // adapter reads later.
        Marker marker = googleMap.addMarker(new MarkerOptions()
                .position(pos)
                .title(markerInfo.name)
                .icon(BitmapDescriptorFactory.defaultMarker(markerHue)));
        marker.setTag(markerInfo);
        markerMap.put(markerId, marker);
        setLocationValidOverlay(true);
        if (focusOnMarker) {
            marker.showInfoWindow();
            // Moves the camera to a fixed zoom level of 15, centred on the new marker.
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(pos, 15);
            googleMap.moveCamera(cu);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Clicks on markers whose tag is not a BaseMarkerInfo are ignored, and nothing further is
        // done for other markers either.
        if (!(marker.getTag() instanceof BaseMarkerInfo)) {
            return;
        }
    }

    /**
     * which is the index of the item chosen from the dialog list. Index 0 opens directions when
     * there is no phone, sends a text when only SMS is allowed, and otherwise places a call. Index
     * 1 opens directions when exactly one contact method is allowed and sends a text otherwise.
     * For example, phone allowed and SMS not allowed gives directions. Indexes 1 and 2 do nothing
     * without a phone.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        switch (which) {
            case 0:
                if (clickedPhone == null) {
                    doDirectionsIntent();
                } else {
                    if (!canContactUserByPhone && canContactUserBySms) {
                        doTextIntent();
                    } else {
                        if (ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            // Request code 100 is matched in onRequestPermissionsResult, which
                            // places the call once the permission is granted.
                            requestPermissions(new String[] {Manifest.permission.CALL_PHONE}, 100);
                        } else {
                            doCallIntent();
                        }
                    }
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

    /**
     * The private constructor allows only the nested subclasses below. They fill the public fields
     * in their own constructors.
     */
    abstract static class BaseMarkerInfo {
        public String id;
        public String name;
        public String phoneNumber;
        public TitanUserLocation location;

        private BaseMarkerInfo() {
        }
    }

    /**
     * Equality and hashCode use only id, so two infos with the same id are equal even if their
     * name or message differs; a null id throws in hashCode.
     */
    public static class CustomMarkerInfo extends BaseMarkerInfo {
        public final String message;

        public CustomMarkerInfo(String id, String name, String message, String phone, TitanUserLocation location) {
            this.id = id;
            this.name = name;
            this.message = message;
            this.location = location;
            phoneNumber = phone;
        }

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
        public final List<TitanUserBeaconLocation> beacons;

        public ContactInfo(String id, String name, String phoneNumber, TitanUserLocation location,
                           long lastLocationTimestamp, List<TitanUserBeaconLocation> beacons) {
            this.id = id;
            this.name = name;
            // The literal text "null" is treated the same as a missing phone number.
            if (phoneNumber != null) {
                this.phoneNumber = phoneNumber.equals("null") ? null : phoneNumber;
            } else {
                this.phoneNumber = null;
            }
            this.location = location;
            this.lastLocationTimestamp = lastLocationTimestamp;
            this.beacons = beacons;
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        /**
         * A ContactInfo never equals a CustomMarkerInfo, even when the two share an id.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ContactInfo)) {
                return false;
            }

            return id.equals(((ContactInfo) obj).id);
        }
    }

    /**
     * Shows three items in order (remove, directions, cancel); their positions reach the listener
     * as which. Returns without showing anything when there is no context.
     */
    private void showAlertMarkerActionsMenu(DialogInterface.OnClickListener optionsListener) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        List<String> menuItems = new ArrayList<>();
        menuItems.add(getString(R.string.remove));
        menuItems.add(getString(R.string.directions));
        menuItems.add(getString(R.string.cancel));

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        // The array given to toArray is smaller than the list, so toArray allocates a new array of
        // three.
        alertBuilder.setTitle(getString(R.string.available_actions)).setItems(menuItems.toArray(new String[2]), optionsListener).create().show();
    }

    /**
     * Ignored before the map is ready, and the map type is set only when it differs from the
     * current one.
     */
    @Override
    public void onClick(View v) {
        if (googleMap == null) {
            return;
        }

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

    private void doDirectionsIntent() {
        // Example: a latitude of 51.5 and a longitude of -0.12 give daddr=51.5,-0.12, which is
        // opened by whatever app handles the URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "http://maps.google.com/maps?daddr=" +
                        clickedLocation.latitude + "," + clickedLocation.longitude));
        startActivity(intent);
    }

    private void doTextIntent() {
        // ACTION_VIEW on an sms: URI opens a messaging app without sending anything, so no
        // permission is needed.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + clickedPhone));
        startActivity(intent);
    }

    private void doCallIntent() {
        // ACTION_CALL places the call directly and needs CALL_PHONE, which is why the dialog
        // handler checks for it first.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + clickedPhone));
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // When the permission is denied or the result is empty, the call is dropped and only the
        // options menu is rebuilt.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doCallIntent();
            } else {
                activity.invalidateOptionsMenu();
            }
        }
    }

    @Override
    public boolean shouldGoBackToRoot() {
        // True whenever no alert is set, and otherwise only when the alert was sent by someone
        // else or is no longer active.
        return alert == null
                || !alert.getSenderId().equals(getUser().id)
                || !alert.isActive();
    }

    /**
     * One view is inflated once and reused for every marker, so each render must reset every
     * section's visibility. Otherwise state from the previous marker would show through.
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

        MapInfoWindowAdapter(LayoutInflater layoutInflater) {
            // Inflated with no parent, because the map measures and draws the returned view
            // itself.
            contentView = layoutInflater.inflate(R.layout.item_map_info_window, null);
            nameText = contentView.findViewById(R.id.user_name);
            beaconLayout = contentView.findViewById(R.id.beacon_layout);
            beaconIcon = contentView.findViewById(R.id.beacon_icon);
            beaconName = contentView.findViewById(R.id.beacon_name);
            beaconDetails = contentView.findViewById(R.id.beacon_details);
            beaconTime = contentView.findViewById(R.id.beacon_time);
            gpsTime = contentView.findViewById(R.id.gps_time);
            userMessage = contentView.findViewById(R.id.user_message);
        }

        @Nullable
        @Override
        public View getInfoContents(Marker marker) {
            // Never consulted in practice, because getInfoWindow always returns a view and the map
            // falls back to this method only when getInfoWindow returns null.
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Tags that are not a ContactInfo, including null tags, go to the custom renderer.
            if (!(marker.getTag() instanceof ContactInfo)) {
                return displayCustomMarkerInfoWindow(marker);
            }

            ContactInfo markerInfo = (ContactInfo) marker.getTag();
            String name = markerInfo.name;

            String windowTitle = name + "'s " + getString(R.string.location);
            // Hidden first, so the beacon path never shows both time rows.
            gpsTime.setVisibility(View.GONE);

            nameText.setText(windowTitle);

            openInfoWindowMarker = marker;
            userMessage.setVisibility(View.GONE);

            // With a strongest beacon, the window shows its name, optional details and a relative
            // time from lastLocationTimestamp, then returns. Otherwise it falls through to the GPS
            // time row.
            if (markerInfo.beacons != null && markerInfo.beacons.size() > 0) {
                beaconLayout.setVisibility(View.VISIBLE);
                TitanUserBeaconLocation strongest = TitanUtils.findStrongestUserBeacon(markerInfo.beacons);
                if (strongest != null) {
                    beaconName.setText(strongest.getName());

                    String beaconDetailsString = strongest.getDisplayString(getContext());
                    if (StringUtils.isNotBlank(beaconDetailsString)) {
                        beaconDetails.setVisibility(View.VISIBLE);
                        beaconDetails.setText(beaconDetailsString);
                    } else {
                        beaconDetails.setVisibility(View.GONE);
                        beaconDetails.setText("");
                    }

                    // Without a context, the time row keeps whatever visibility and text the
                    // previous render left behind.
                    if (getContext() != null) {
                        beaconTime.setVisibility(View.VISIBLE);
                        beaconTime.setText(TitanUtils.timeAgo(
                                new Date(markerInfo.lastLocationTimestamp), getContext()));
                    }

                    return contentView;
                }
            }

            // Reached when there are no beacons or no strongest beacon is found.
            beaconLayout.setVisibility(View.GONE);
            if (getContext() != null) {
                gpsTime.setVisibility(View.VISIBLE);
                gpsTime.setText(TitanUtils.timeAgo(new Date(markerInfo.lastLocationTimestamp), getContext()));
            }

            return contentView;
        }

        /**
         * Tags of neither marker type get the shared view exactly as the previous render left it.
         */
        private View displayCustomMarkerInfoWindow(Marker marker) {
            if (!(marker.getTag() instanceof CustomMarkerInfo)) {
                return contentView;
            }

            CustomMarkerInfo markerInfo = (CustomMarkerInfo) marker.getTag();
            String windowTitle = markerInfo.name;

            nameText.setText(windowTitle);
            openInfoWindowMarker = marker;
            beaconLayout.setVisibility(View.GONE);
            gpsTime.setVisibility(View.GONE);

            userMessage.setVisibility(View.VISIBLE);
            // Null or empty messages show an italic placeholder; the typeface is reset in the
            // other branch because the view is shared.
            if (StringUtils.isEmpty(markerInfo.message)) {
                userMessage.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                userMessage.setText("No Message");
            } else {
                userMessage.setTypeface(Typeface.DEFAULT);
                userMessage.setText(markerInfo.message);
            }

            return contentView;
        }
    }

    /**
     * Told once the map is configured and stored, which is the point from which addMarker takes
     * effect.
     */
    public interface ContactMapFragmentListener extends Serializable {
        void onContactMapReady();
    }
}
