package swipe.android.titanHst.model.populationstatus;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.hardware.TitanBeaconDiscovery;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.GroupLocationPinView;

/**
 * Groups status responses that share one map pin. Responses whose strongest beacon matches share a
 * pin; without a beacon, the pin is placed at the initial response's location.
 */
public class PopulationStatusPinData {

    public static final String TAG = "PopulationStatusPinData";

    public HashSet<TitanPopulationStatusResponse> responses = new HashSet<>();
    public TitanPopulationStatusRequest request;
    public TitanPopulationStatusResponse initialResponse;
    private TitanLocation location;
    public TitanBeaconDiscovery strongestBeacon;

    public PopulationStatusPinData(TitanPopulationStatusRequest request, TitanPopulationStatusResponse response) {
        this.request = request;
        this.initialResponse = response;
        calculateBestLocation(response);
        responses.add(response);
    }

    // Private util methods

    private boolean anySafeResponses() {
        for (TitanPopulationStatusResponse response : responses) {
            if (response.status.equals(TitanPopulationStatus.SAFE)) {
                return true;
            }
        }
        return false;
    }

    private boolean anyUnsafeResponses() {
        for (TitanPopulationStatusResponse response : responses) {
            if (response.status.equals(TitanPopulationStatus.UNSAFE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts any status other than SAFE or UNSAFE as a no reply, custom statuses included. Mixed
     * means at least two of the three groups are present.
     */
    private boolean hasMixedResponses() {
        boolean hasSafe = false;
        boolean hasUnsafe = false;
        boolean hasNoReply = false;
        for (TitanPopulationStatusResponse response : responses) {
            if (response.status.equals(TitanPopulationStatus.SAFE)) {
                hasSafe = true;
            } else if (response.status.equals(TitanPopulationStatus.UNSAFE)) {
                hasUnsafe = true;
            } else {
                //no reply or custom status response
                hasNoReply = true;
            }
        }
        // For example, one SAFE and one custom response is mixed, but two UNSAFE responses are
        // not.
        return (hasSafe && hasUnsafe || hasSafe && hasNoReply || hasUnsafe && hasNoReply);
    }

    private boolean anyCustomResponses() {
        for (TitanPopulationStatusResponse response : responses) {
            if (!response.status.equals(TitanPopulationStatus.SAFE) && !response.status.equals(TitanPopulationStatus.UNSAFE) &&
                    !response.status.equals(TitanPopulationStatus.NO_REPLY)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasBeacon() {
        return strongestBeacon != null;
    }

    /**
     * Adds the marker to the map, and sets the tag to self
     *
     * @param map     - Google map
     * @param context Context object
     */
    public Marker setMarkerOnMap(GoogleMap map, Context context) {
        if (map == null || context == null) return null;
        // An empty pin drops its position data, so a later call still has nothing to place.
        if (responses.isEmpty()) {
            // There are no more responses attached to this pin data so we remove the location data from it
            location = null;
            strongestBeacon = null;
            return null;
        }
        LatLng position = getPinLocation();
        if (position == null) {
            // Don't have anything to do with this pin data if there is no recorded location
            return null;
        }
        Marker marker = map.addMarker(new MarkerOptions().position(position).title(getMarkerTitle(context)));
        // A group pin is SPLIT when mixed, UNSAFE when all are unsafe, and SAFE otherwise. That
        // includes groups made up only of no-reply or custom responses.
        if (responses.size() > 1) {
            GroupLocationPinView.GroupLocationPinType type;
            if (hasMixedResponses())
                type = GroupLocationPinView.GroupLocationPinType.SPLIT;
            else if (anyUnsafeResponses())
                type = GroupLocationPinView.GroupLocationPinType.UNSAFE;
            else
                type = GroupLocationPinView.GroupLocationPinType.SAFE;
            GroupLocationPinView pinView = new GroupLocationPinView(context);
            pinView.setPinType(type);
            pinView.setGroupCnt(responses.size());
            marker.setIcon(pinView.getBitmapMarker());
        } else if (anyUnsafeResponses()) {
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        } else if (anySafeResponses() || anyCustomResponses()) {
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN));
        }
        // The tag lets a marker click lead back to this pin data.
        marker.setTag(this);
        return marker;
    }

    /**
     * Determines the pins map position from the {@link TitanLocation} or the strongest beacon
     *
     * @return {@link LatLng} position
     */
    private LatLng getPinLocation() {
        // The constructor sets location only when no beacon was found, so normally only one of the
        // two is set. If both are set, no position is returned.
        if (location != null && strongestBeacon == null) {
            return new LatLng(location.latitude, location.longitude);
        } else if (location == null && strongestBeacon != null && strongestBeacon.getLocation() != null) {
            // use the beacon's position for the map marker
            return new LatLng(
                    strongestBeacon.beacon.getLocation().latitude,
                    strongestBeacon.beacon.getLocation().longitude
            );
        }
        return null;
    }

    /**
     * This method finds a more readable name for the marker of each clump
     */

    public String getMarkerTitle(Context context) {

        if (context == null) return "";

        // Used when there is no beacon; the title is built from the initial response's name.
        String userLocation = initialResponse.name + "'s " + context.getResources().getString(R.string.location);
        return (strongestBeacon != null) ? this.strongestBeacon.beacon.getName() : userLocation;
    }

    /**
     * Gets the user name list for this pin data, up to three names followed by a "+N More" entry if there are more
     *
     * @param listNotUnsafe true to list people not marked unsafe, false to list only people marked unsafe
     * @return list of names with the time since their response
     */
    public List<String> getUserNameList(boolean listNotUnsafe, Context context) {

        List<String> nameList = new ArrayList<>();
        for (TitanPopulationStatusResponse response : responses) {
            // The flag picks one of two disjoint sets: UNSAFE responses, or everything else,
            // no-reply and custom included.
            if ((!listNotUnsafe && response.status.equals(TitanPopulationStatus.UNSAFE)) ||
                    (listNotUnsafe && !response.status.equals(TitanPopulationStatus.UNSAFE)))
                nameList.add(response.name + " (" + TitanUtils.timeAgo(new Date(response.timestamp.getTime()), context) + ")");
        }
        List<String> resultList = nameList;
        // With 5 matches this gives 3 names plus "+2 More". The order follows the HashSet, so
        // which three names appear is not fixed.
        if (nameList.size() > 3) {
            int moreCount = nameList.size() - 3;
            resultList = nameList.subList(0, 3);
            // Adding through the subList view inserts at index 3 of the backing list, so the
            // returned list has exactly four entries.
            resultList.add("+" + moreCount + " More");

        }
        return resultList;
    }

    /**
     * Finds the strongest beacon in the response, and if there is no beacon, then it sets {@code location} to the response's location
     *
     * @param response the candidate response to go through
     */
    private void calculateBestLocation(TitanPopulationStatusResponse response) {

        // A response with no location contributes no position, even if it has beacons.
        if (response == null || response.location == null) return;
        strongestBeacon = TitanUtils.findStrongestBeacon(response.beacons);

        // In the case where we have no available beacons we can try to still get position
        // through the last known location
        if (strongestBeacon == null) {
            location = response.location;
        }
    }

    /**
     * This method checks the strongest beacon in the response and checks to see if it matches the strongest beacon of this pin data
     *
     * @param response potential candidate to add to the data set
     * @return boolean if there is a match of beacons
     */
    public boolean shouldResponseBeAddedToPinData(TitanPopulationStatusResponse response) {

        // Only beacon-based pins can take more responses. Pins placed by location always keep to
        // one response unless addResponse is called directly.
        if (strongestBeacon == null || response.beacons == null || response.beacons.size() == 0) return false;
        TitanBeaconDiscovery beaconDiscovery = TitanUtils.findStrongestBeacon(response.beacons);
        return (beaconDiscovery != null && beaconDiscovery.beacon.getId().equals(strongestBeacon.beacon.getId()));
    }

    public void addResponse(TitanPopulationStatusResponse response) {
        responses.add(response);
    }

    public void removeResponse(TitanPopulationStatusResponse response) {
        responses.remove(response);
        if (initialResponse.equals(response) && responses.size() > 0) {
            // After the initial response is removed, an arbitrary remaining response takes its
            // place, which can change the title and id. If the set is empty, the old response is
            // kept.
            initialResponse = new ArrayList<>(responses).get(0);
        }
    }

    public boolean contains(TitanPopulationStatusResponse response) {
        return responses.contains(response);
    }

    //returns the beacon id when there is a beacon
    public String getPinDataId() {
        if (strongestBeacon != null) {
            return strongestBeacon.beacon.getId();
        }
        //else return the initial response's id
        return initialResponse.id;
    }

    public String getLastUpdateTime(Context context) {
        if (strongestBeacon == null) {
            return TitanUtils.timeAgo(new Date(initialResponse.timestamp.getTime()), context);
        } else {
            return TitanUtils.timeAgo(strongestBeacon.timestamp, context);
        }

    }

    /**
     * Equality is by pin id, meaning the beacon id or the initial response id.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof PopulationStatusPinData)) return false;
        return obj == this || getPinDataId().equals(((PopulationStatusPinData) obj).getPinDataId());
    }

    public int hashCode() {
        return getPinDataId().hashCode();
    }
}
