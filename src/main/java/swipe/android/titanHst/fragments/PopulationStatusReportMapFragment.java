/*
 * Shows population status responses as pins on a Google Map, lets the user contact the person
 * behind a pin, and can open an AR view of the same people. newInstance stores the request,
 * listener and title. onCreateView adds a child SupportMapFragment and asks for the map
 * asynchronously, and onMapReady configures the map, stores it and notifies the listener.
 * addStatusResponse ignores responses until the map is stored, then merges each response into an
 * existing pin, moves it to another pin, or starts a new pin, keeping pinDataToMarkerMap pointing
 * at each pin's current marker. Tapping an info window opens a contact dialog for a one-person pin
 * or a list popup for a group, and dialog choices launch call, SMS or directions intents.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.ar.core.ArCoreApk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.ArModel;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.hardware.TitanBeaconDiscovery;
import swipe.android.titanHst.model.populationstatus.PopulationStatusPinData;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusRequest;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusResponse;
import swipe.android.titanHst.utils.PopulationMapUserInfoListHelper;
import swipe.android.titanHst.utils.TitanUtils;

/**
 * Has two onClick overloads: the DialogInterface one handles contact-menu choices and the View one
 * handles the map-type buttons.
 */
public class PopulationStatusReportMapFragment extends BaseFragment
        implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, DialogInterface.OnClickListener,
        View.OnClickListener, PopulationMapUserInfoListHelper.PopulationMapUserInfoListHelperListener {

    /**
     * Pins currently known to the map. A pin is dropped from this set when setMarkerOnMap returns
     * null for it, meaning it no longer draws a marker.
     */
    private HashSet<PopulationStatusPinData> allPinData = new HashSet<>();
    /**
     * Maps getPinDataId to the marker now drawn for that pin. An entry is briefly absent while its
     * pin is redrawn, and zoomToShowAllMarkers frames only the markers listed here.
     */
    private Map<String, Marker> pinDataToMarkerMap = new HashMap<>();
    public static final String TAG = PopulationStatusReportMapFragment.class.getSimpleName();


    private String title;
    private ContactMapFragmentListener listener;
    private TitanPopulationStatusRequest request;


    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;

    private PopulationStatusPinData openPinData;

    /**
     * Keyed by userId, so a later response for the same user replaces the earlier one. It is
     * written only when a response starts a new pin, and buildArModelsList reads it.
     */
    private Map<String, TitanPopulationStatusResponse> responseMap = new HashMap<>();

    /**
     * Set by the first new pin that asks to move the camera, so later pins never move it again.
     */
    private boolean hasCameraOpened = false;
    /**
     * These two flags are recomputed by buildUserContactMenu and read by the dialog onClick to
     * decide what each item index does.
     */
    private boolean canContactUserByPhone = false;
    private boolean canContactUserBySms = false;
    /**
     * Null when the chosen response has no phone number. This changes the meaning of the dialog
     * items.
     */
    private String clickedPhone;
    /**
     * Taken from the tapped marker's position, and used as the destination for directions.
     */
    private TitanLocation clickedLocation;
    private MapInfoWindowAdapter mapInfoWindowAdapter;

    private PopulationMapUserInfoListHelper helper;
    /**
     * The pin whose multi-user popup is open, so that redraws in addStatusResponse can push fresh
     * data into the helper.
     */
    private PopulationStatusPinData openHelperWindowPinData;
    /**
     * Set by the info window adapter together with openPinData, and cleared by the close listener
     * only when the marker that closes matches it.
     */
    private Marker openInfoWindowMarker;

    private Button arButton;
    private FrameLayout mapContainer;
    private ArFragment arFragment;

    /**
     * Built when the AR button is pressed. addOrUpdateMarker then updates or appends entries while
     * the AR fragment is open.
     */
    private ArrayList<ArModel> arModels;

    /**
     * Receives a callback once the map is ready and another when this fragment is destroyed.
     */
    public interface ContactMapFragmentListener extends Serializable {
        void onContactMapReady();

        void contactMapDestroyed();
    }

    /**
     * The arguments bundle stays empty, and the request, listener and title are held directly as
     * fields of the new instance.
     */
    public static PopulationStatusReportMapFragment newInstance(TitanPopulationStatusRequest request, ContactMapFragmentListener listener,
                                               String title) {
        Bundle args = new Bundle();

        PopulationStatusReportMapFragment fragment = new PopulationStatusReportMapFragment();
        fragment.listener = listener;
        fragment.request = request;
        fragment.title = title;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading view stays visible until onMapReady hides it.
        showLoadingView();
        reloadTitle();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status_map, container, false);

        mapContainer = view.findViewById(R.id.map_fragment_container);
        // If the view is rebuilt while this instance still holds a map fragment, no second map is
        // added. executePendingTransactions commits the add at once, before getMapAsync is called.
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();

            getChildFragmentManager().beginTransaction().add(R.id.map_fragment_container, mapFragment, null).commit();
            getChildFragmentManager().executePendingTransactions();

            mapFragment.getMapAsync(this);
        }

        mapInfoWindowAdapter = new MapInfoWindowAdapter(inflater);

        view.findViewById(R.id.hybrid_map).setOnClickListener(this);
        view.findViewById(R.id.normal_map).setOnClickListener(this);

        arButton = view.findViewById(R.id.ar_view);

        // The click listener is attached only on API 24 and above, so on older devices the button,
        // if shown, does nothing.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            arButton.setOnClickListener((View clicked) -> {
                arButtonClicked();
            });
        }

        // Shows or hides the AR button by ARCore support, and may keep polling while that check is
        // still pending.
        enableARButton();

        return view;
    }

    @Override
    public void fragmentDismissed() {
        super.fragmentDismissed();
        // Closes any open user-list popup so it does not stay on screen after the fragment is
        // dismissed.
        if (helper != null) {
            helper.dismissPopupWindow();
        }
        hideLoadingView();
    }

    @Override
    public boolean shouldGoBack() {
        // While a list popup is open, back closes the popup and stays on this fragment, returning
        // false, instead of navigating back.
        if (helper != null) {
            helper.dismissPopupWindow();
            return false;
        }
        return super.shouldGoBack();
    }

    @Override
    public void goToFragment(BaseFragment fragment) {
        // Closes the popup before navigating, because the popup is anchored to this fragment's map
        // container.
        if (helper != null) {
            helper.dismissPopupWindow();
        }
        super.goToFragment(fragment);
    }

    @Override
    public void onDestroy() {
        // Clearing googleMap makes later addStatusResponse, zoom and map-type calls return early.
        // The listener is told once and then released.
        googleMap = null;
        mapFragment = null;
        if (listener != null) {
            listener.contactMapDestroyed();
        }
        listener = null;
        super.onDestroy();
    }

    public void onMapReady(GoogleMap googleMap) {
        // Runs before the activity check so the spinner goes away even when the fragment is
        // detached. The hideLoadingView override still does nothing while a popup helper exists.
        hideLoadingView();
        if (getActivity() == null) {
            return;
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
        // After a redraw the replacement marker's window is shown first, so openInfoWindowMarker
        // can already point at the new marker. In that case a close from the removed marker does
        // not clear the open state.
        googleMap.setOnInfoWindowCloseListener(marker -> {
            if (marker.equals(openInfoWindowMarker)) {
                openPinData = null;
                openInfoWindowMarker = null;
            }
        });

        //PERMISSIONS TO SEE CURRENT USER ON MAP

        ApplicationPermissionsManager.requestLocationPermissions(getActivity());
        // The check runs right after the request, so the my-location layer is enabled only if
        // permission was already granted at this moment.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        // Stored only after all setup is done. Until then addStatusResponse and the map-type
        // buttons do nothing.
        this.googleMap = googleMap;

        TitanUtils.setMapDarkMode(getActivity(), googleMap);

        if (listener != null) {
            listener.onContactMapReady();
        }
    }

    private void arButtonClicked(){

        // Rebuilt from responseMap on every press, so the AR view starts with one model per stored
        // user.
        arModels = buildArModelsList();

        arFragment = ArFragment.newInstance(arModels, ArFragment.ResponseType.SAFETY_STATUS);

        goToFragment(arFragment);
    }

    /**
     * Builds one ArModel per non-null response in responseMap, attaching the strongest beacon from
     * that response's beacon list as chosen by TitanUtils.findStrongestBeacon.
     */
    private ArrayList<ArModel> buildArModelsList(){

        ArrayList<ArModel> arModelsList = new ArrayList<>();

        for(String key : responseMap.keySet()){
            TitanPopulationStatusResponse titanResponse = responseMap.get(key);

            if(titanResponse != null){
                TitanBeaconDiscovery strongestBeacon = TitanUtils.findStrongestBeacon(titanResponse.beacons);
                ArModel arModel = new ArModel(titanResponse.userId, titanResponse.name, titanResponse.phoneNumber, titanResponse.location, titanResponse.status, strongestBeacon);
                arModelsList.add(arModel);
            }
        }

        return arModelsList;

    }

    /**
     * Appends to arModels, so arModels must already be non-null. addStatusResponse checks this
     * before calling.
     */
    private ArModel addArModel(TitanPopulationStatusResponse titanResponse){

        TitanBeaconDiscovery strongestBeacon = TitanUtils.findStrongestBeacon(titanResponse.beacons);
        ArModel arModel = new ArModel(titanResponse.userId, titanResponse.name, titanResponse.phoneNumber, titanResponse.location, titanResponse.status, strongestBeacon);
        arModels.add(arModel);

        return arModel;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clears the reference on every resume, so live updates are forwarded to the AR view only
        // while it is open on top of this fragment.
        arFragment = null;
    }

    private void enableARButton() {
        // While ARCore reports a transient state the check is re-posted every 200 ms (five times a
        // second). Such a state does not count as supported, so the button stays hidden until the
        // answer settles.
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(getContext());
        if (availability.isTransient()) {
            // Continue to query availability at 5Hz while compatibility is checked in the background.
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

    /**
     * Does nothing with zero markers. With one marker it centres on it at zoom 15. With two or
     * more it fits all marker positions inside a 50-pixel margin. The catch also absorbs the
     * exception newLatLngBounds throws when the map has not been laid out yet.
     */
    public void zoomToShowAllMarkers() {
        try {

            if (googleMap == null) {
                return;
            }

            ArrayList<Marker> markers = new ArrayList<>(pinDataToMarkerMap.values());

            if (markers.size() == 0) {
                return;
            } else if (markers.size() == 1) {
                Marker marker = markers.get(0);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15));
            } else {

                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                for (Marker marker : markers) {
                    builder.include(marker.getPosition());
                }
                LatLngBounds bounds = builder.build();
                int padding = 50; // offset from edges of the map in pixels
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                googleMap.moveCamera(cu);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before the map is ready. The work is posted to a Handler on the calling
     * thread's looper, so it runs after the caller returns, one response at a time.
     */
    public void addStatusResponse(TitanPopulationStatusResponse response, boolean shouldMoveCamera) {
        if (googleMap == null) {
            return;
        }
        Handler handler = new Handler();
        handler.post(() -> {

            // When the AR view is open, the response also updates or adds its AR model, in
            // addition to the map update below.
            if (arFragment != null && arModels != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (arFragment.isFragmentOpen()) {
                    addOrUpdateMarker(response);
                }
            }


            PopulationStatusPinData matchingPinData = null;
            Marker staleMarker = null;

            //STEP ONE: IF THAT RESPONSE IS ALREADY ATTACHED TO A PIN, UPDATE THAT PIN.
            matchingPinData = findPinDataForResponse(response);

            // A response already in a pin either still belongs there, and that pin is redrawn in
            // place, or it is removed and then placed like a new response.
            if (matchingPinData != null) {

                // Redraws by creating a new marker and removing the old one. For example, a pin
                // with users A and B that gets A's newer status keeps both, and its marker is
                // swapped.
                if (matchingPinData.shouldResponseBeAddedToPinData(response)) {

                    matchingPinData.addResponse(response);

                    Marker oldMarker = pinDataToMarkerMap.get(matchingPinData.getPinDataId());
                    if (oldMarker != null) {

                        // The entry is dropped before redrawing, and the old marker is removed
                        // only after the redraw. This lets the open info window or list
                        // popup move to the replacement first.
                        pinDataToMarkerMap.remove(matchingPinData.getPinDataId());

                        // A null marker means the pin has nothing left to draw. The old marker and
                        // the pin are then discarded.
                        Marker pinMarker = matchingPinData.setMarkerOnMap(googleMap, getContext());
                        if (pinMarker == null) {
                            oldMarker.remove();
                            allPinData.remove(matchingPinData);
                            return;
                        }

                        if (openPinData != null && openPinData.getPinDataId().equals(matchingPinData.getPinDataId())) {
                            pinMarker.showInfoWindow();
                        }
                        if (openHelperWindowPinData != null && openHelperWindowPinData.equals(matchingPinData)) {
                            helper.updateData(matchingPinData);
                        }

                        oldMarker.remove();
                        pinDataToMarkerMap.put(matchingPinData.getPinDataId(), pinMarker);

                    }
                    return;
                } else {

                    //STEP TWO: REMOVE THIS RESPONSE FROM THE ROW.
                    matchingPinData.removeResponse(response);

                    // The old marker is kept in staleMarker and removed only at the end of
                    // whichever placement path below runs. Every later exit removes it.
                    staleMarker = pinDataToMarkerMap.get(matchingPinData.getPinDataId());
                    if (staleMarker != null) {

                        pinDataToMarkerMap.remove(matchingPinData.getPinDataId());

                        // Redraws the pin without the departed response. For example, a pin with A
                        // and B that loses A is redrawn showing only B.
                        Marker pinMarker = matchingPinData.setMarkerOnMap(googleMap, getContext());
                        if (pinMarker == null) {
                            allPinData.remove(matchingPinData);
                            if (openHelperWindowPinData != null && openHelperWindowPinData.equals(matchingPinData)) {
                                helper.dismissPopupWindow();
                            }
                        } else {
                            if (openPinData != null && openPinData.equals(matchingPinData)) {
                                pinMarker.showInfoWindow();
                            }
                            pinDataToMarkerMap.put(matchingPinData.getPinDataId(), pinMarker);

                            if (openHelperWindowPinData != null && openHelperWindowPinData.equals(matchingPinData)) {
                                helper.updateData(matchingPinData);
                            }
                        }

                    }
                }
            }


            //STEP TWO: FIND WICH PIN TO ATTACH NEW RESPONSE TO
            for (PopulationStatusPinData pinData : allPinData) {

                // The first pin that accepts the response gets it. Pins with no recorded marker
                // are skipped, so they never take new responses.
                if (pinData.shouldResponseBeAddedToPinData(response)) {
                    Marker oldMarker = pinDataToMarkerMap.get(pinData.getPinDataId());
                    if (oldMarker == null) {
                        continue;
                    }

                    pinDataToMarkerMap.remove(pinData.getPinDataId());

                    pinData.addResponse(response);
                    Marker marker = pinData.setMarkerOnMap(googleMap, getContext());
                    if (marker == null) {
                        oldMarker.remove();
                        if (staleMarker != null) {
                            staleMarker.remove();
                        }
                        // Removing from allPinData during the for-each is followed at once by
                        // return, so the iteration never continues after the set changes.
                        allPinData.remove(pinData);
                        return;
                    }
                    if (openPinData != null && openPinData.equals(pinData)) {
                        marker.showInfoWindow();
                    }

                        // Keeps an open list popup in step with the pin's new set of responses.
                        if (openHelperWindowPinData != null && openHelperWindowPinData.equals(pinData)) {
                            helper.updateData(pinData);
                        }

                    oldMarker.remove();
                    if (staleMarker != null) {
                        staleMarker.remove();
                    }

                    pinDataToMarkerMap.put(pinData.getPinDataId(), marker);

                    return;
                }
            }

            //STEP THREE: IF THE REPSONSE WAS NOT ADDED TO ANY OF THE PINS, CREATE A NEW PIN AND ADD IT TO THE MAP.

            PopulationStatusPinData pinData = new PopulationStatusPinData(request, response);


            // Stored even when the marker below turns out null.
            responseMap.put(response.userId, response);
            Marker marker = pinData.setMarkerOnMap(googleMap, getContext());
            // A null marker means the new pin is not kept in allPinData, though its response stays
            // in responseMap.
            if (marker == null) {
                Log.d(TAG, "addStatusResponse: Marker is null!");
                if (staleMarker != null) {
                    staleMarker.remove();
                }
                return;
            } else {
                Log.d(TAG, "addStatusResponse: Marker is good! " + shouldMoveCamera + "\t" + hasCameraOpened);
            }

            // Only the first new pin that asks for it moves the camera and opens its info window.
            // Later requests are ignored because hasCameraOpened stays true.
            if (shouldMoveCamera) {
                if (!hasCameraOpened) {

                    hasCameraOpened = true;
                    marker.showInfoWindow();
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15));
                    Log.d(TAG, "addStatusResponse: ZOOOOOOM");
                }
            }


            // The pin is added only after its marker exists, so allPinData and pinDataToMarkerMap
            // gain it together.
            allPinData.add(pinData);

            if (openPinData != null && openPinData.equals(pinData)) {
                marker.showInfoWindow();
            }

            if (staleMarker != null) {
                staleMarker.remove();
            }
            pinDataToMarkerMap.put(pinData.getPinDataId(), marker);
        });
    }

    /**
     * Matches by userId with a linear scan. A match has its location, strongest beacon and status
     * overwritten in place. With no match, a new model is appended and sent to the AR fragment.
     */
    private void addOrUpdateMarker(TitanPopulationStatusResponse response){

        TitanBeaconDiscovery strongestBeacon = TitanUtils.findStrongestBeacon(response.beacons);

        boolean foundMarker = false;
        for(ArModel arModel : arModels){
            if(arModel.userId.equals(response.userId)) {

                arModel.location = response.location;
                arModel.strongestBeacon = strongestBeacon;
                arModel.safetyStatus = response.status;
                arFragment.updateModel(arModel);
                foundMarker = true;
                break;
            }
        }

        if(!foundMarker){
            ArModel arModel = addArModel(response);
            arFragment.updateModel(arModel);
        }

    }

    /**
     * Returns the first pin whose contains accepts the response, or null for a null response or
     * when no pins exist.
     */
    private PopulationStatusPinData findPinDataForResponse(TitanPopulationStatusResponse response) {
        if (response == null || allPinData == null || allPinData.isEmpty()) {
            return null;
        }
        for (PopulationStatusPinData pinData : allPinData) {
            if (pinData.contains(response)) {
                return pinData;
            }
        }
        return null;
    }

    /**
     * Markers whose tag is not a PopulationStatusPinData are ignored.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        Object markerTag = marker.getTag();
        if (!(markerTag instanceof PopulationStatusPinData)) {
            return;
        }
        PopulationStatusPinData pinData = (PopulationStatusPinData) markerTag;

        // The TitanLocation constructor takes longitude before latitude.
        clickedLocation = new TitanLocation(marker.getPosition().longitude, marker.getPosition().latitude, 0, 0);

        // A pin with one response goes straight to the contact menu. A larger group opens a list
        // popup instead. An empty pin does nothing.
        if (pinData.responses.size() == 1) {
            buildUserContactMenu(pinData.initialResponse);
        } else if (pinData.responses.size() > 1) {

            // Only one list popup is kept, so any earlier popup is closed before the new helper is
            // created.
            if (helper != null) {
                helper.dismissPopupWindow();
            }

            helper = new PopulationMapUserInfoListHelper(pinData,
                    TitanUtils.getDeviceDisplayRect(), this);
            dimView();
            helper.showExtendedInfoWindow(mapContainer, pinData);
            openHelperWindowPinData = pinData;
        }
    }

    /**
     * Clearing helper lets hideLoadingView act again and lets back navigate normally.
     */
    @Override
    public void userInfoMenuDismissed() {
        helper = null;
        openHelperWindowPinData = null;
        hideLoadingView();
    }

    @Override
    public void userInfoMenuOptionSelected(PopulationMapUserInfoListHelper listHelper, TitanPopulationStatusResponse populationStatusResponse) {
        buildUserContactMenu(populationStatusResponse);
    }

    /**
     * An empty phone number is treated the same as none. Call and SMS availability is checked only
     * when a number exists, otherwise both flags stay false.
     */
    private void buildUserContactMenu(TitanPopulationStatusResponse response) {
        if (response == null || getContext() == null) {
            return;
        }

        if (StringUtils.isEmpty(response.phoneNumber)) {
            clickedPhone = null;
        } else {
            clickedPhone = response.phoneNumber;
        }

        boolean partnerHasPhone = clickedPhone != null;

        canContactUserByPhone = false;
        canContactUserBySms = false;
        if (partnerHasPhone) {
            canContactUserByPhone = TitanUtils.isPhoneAvailable(getContext());
            canContactUserBySms = TitanUtils.isSmsAvailable(getContext());
        }

        showContactUserMenu(response.name, canContactUserByPhone, canContactUserBySms, true,
                this);
    }

    /**
     * The meaning of which depends on the flags computed in buildUserContactMenu. With no phone,
     * item 0 is directions. With a phone that cannot call but can text, item 0 sends a text.
     * Otherwise item 0 calls, first requesting CALL_PHONE with code 100 if it is not yet granted.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (getActivity() == null) {
            return;
        }
        switch (which) {
            case 0: //call
                if (clickedPhone == null) {
                    doDirectionsIntent();
                } else {
                    if (!canContactUserByPhone && canContactUserBySms) {
                        doTextIntent();
                    } else if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[] {Manifest.permission.CALL_PHONE}, 100);
                    } else {
                        doCallIntent();
                    }
                }
                break;
            case 1: //text
                if (clickedPhone != null) {
                    // When exactly one of call and SMS is available, item 1 is directions. For
                    // example, phone available and SMS not leads to doDirectionsIntent.
                    if (canContactUserBySms != canContactUserByPhone) {
                        doDirectionsIntent();
                    } else {
                        doTextIntent();
                    }
                }
                break;
            case 2: //directions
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
        if (helper == null) {
            super.hideLoadingView();
        }
    }

    /**
     * One content view is inflated once and rewritten on every call, so only one info window's
     * contents exist at a time.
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
            contentView = inflater.inflate(R.layout.item_status_map_info_window, null);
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
            // Returning null makes the map call getInfoContents, which also returns null, so the
            // default window is used.
            if (!(markerTag instanceof PopulationStatusPinData) || getContext() == null) {
                return null;
            }
            PopulationStatusPinData pinData = (PopulationStatusPinData) markerTag;
            String title = pinData.getMarkerTitle(getContext());
            nameText.setText(title);
            // Records which pin and marker have their window open. addStatusResponse uses this to
            // reopen the window on a redrawn marker.
            openPinData = pinData;
            openInfoWindowMarker = marker;
            // Beacon pins show the beacon's name, its location text and the users split into
            // unsafe and safe lists, and hide the plain title and timestamp.
            if (pinData.hasBeacon()) {
                nameText.setVisibility(View.GONE);
                lastUpdateTime.setVisibility(View.GONE);
                beaconLayout.setVisibility(View.VISIBLE);
                TitanBeaconDiscovery beaconDiscovery = pinData.strongestBeacon;
                beaconName.setText(beaconDiscovery.beacon.getName());
                String location = beaconDiscovery.beacon.getConfiguration().getLocation()
                        .getDisplayString(getContext());
                if (StringUtils.isNotBlank(location)) {
                    beaconDetails.setVisibility(View.VISIBLE);
                    beaconDetails.setText(location);
                } else {
                    beaconDetails.setVisibility(View.GONE);
                    beaconDetails.setText("");
                }

                // Each list, with its heading, is hidden when empty, so a pin whose users are all
                // safe shows no unsafe section.
                List<String> nameListUnsafe = pinData.getUserNameList(false, getContext());
                if (nameListUnsafe.size() > 0) {
                    notSafeTitle.setVisibility(View.VISIBLE);
                    userListUnsafe.setVisibility(View.VISIBLE);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                            R.layout.item_simple,
                            R.id.text1, nameListUnsafe);
                    userListUnsafe.setAdapter(adapter);
                } else {
                    notSafeTitle.setVisibility(View.GONE);
                    userListUnsafe.setVisibility(View.GONE);
                }

                List<String> nameListSafe = pinData.getUserNameList(true, getContext());
                if (nameListSafe.size() > 0) {
                    safeTitle.setVisibility(View.VISIBLE);
                    userListSafe.setVisibility(View.VISIBLE);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                            R.layout.item_simple,
                            R.id.text1, nameListSafe);
                    userListSafe.setAdapter(adapter);
                } else {
                    safeTitle.setVisibility(View.GONE);
                    userListSafe.setVisibility(View.GONE);
                }

            } else {
                // Pins without a beacon show the title and last update time and hide the beacon
                // section.
                lastUpdateTime.setVisibility(View.VISIBLE);
                String timestampString = pinData.getLastUpdateTime(getContext());
                lastUpdateTime.setText(timestampString);
                nameText.setVisibility(View.VISIBLE);
                beaconLayout.setVisibility(View.GONE);
            }

            return contentView;
        }

        @Nullable
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    /**
     * Builds a directions query from the last tapped marker. Latitude 40.1 and longitude -75.2
     * give "daddr=40.1,-75.2".
     */
    private void doDirectionsIntent() {
        Intent navigationIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr=" + clickedLocation.latitude + "," +
                        clickedLocation.longitude));
        startActivity(navigationIntent);
    }

    private void doTextIntent() {
        // Opens the messaging app addressed to clickedPhone, and does not send anything by itself.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + clickedPhone));
        startActivity(smsIntent);
    }

    private void doCallIntent() {
        // ACTION_CALL places the call directly and needs CALL_PHONE. The dialog onClick checks or
        // requests that permission before this path runs.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + clickedPhone));
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (getActivity() == null) {
            return;
        }
        // Code 100 is the one this class requests. Code 1 is handled the same way. A refusal only
        // refreshes the options menu.
        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doCallIntent();

                } else {
                    getActivity().invalidateOptionsMenu();
                }
                return;
            }


            case 100: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doCallIntent();
                } else {
                    getActivity().invalidateOptionsMenu();
                }
                return;
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Ignores clicks before the map is ready, and sets the map type only when it differs from
        // the current one.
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
}
