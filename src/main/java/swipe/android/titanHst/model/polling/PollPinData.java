/*
 * Groups poll responses that share one map pin and draws that pin on a Google map. The pin
 * position comes from the initial response's location, read once in the constructor; responses
 * added later only raise the count. setMarkerOnMap shows a numbered group icon when more than one
 * response is held and a cyan default marker otherwise. It also tags the marker with this object.
 * Identity and hashing follow the id of the current initial response.
 */
package swipe.android.titanHst.model.polling;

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
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.GroupLocationPinView;

public class PollPinData {
    public static final String TAG = "PollPinData";

    public TitanPollResponse initialResponse;
    /**
     * Set membership uses TitanPollResponse equality, which compares ids, so a repeated id is
     * stored once.
     */
    public HashSet<TitanPollResponse> responses = new HashSet<>();

    /**
     * Null when the initial response had no usable location; in that case no marker is drawn.
     */
    private TitanLocation location;

    public PollPinData(TitanPollResponse initialResponse){
        this.initialResponse = initialResponse;
        calculateBestLocation(initialResponse);
        responses.add(initialResponse);
    }

    public Marker setMarkerOnMap(GoogleMap map, Context context) {
        if (map == null || context == null) return null;
        // A group that has been emptied clears its location, so it cannot be drawn again later.
        if (responses.isEmpty()) {
            location = null;
            return null;
        }

        LatLng latLngLocation = getPinLocation();
        if (latLngLocation == null) return null;

        Marker marker = map.addMarker(new MarkerOptions()
                .position(latLngLocation)
                .title(getMarkerTitle(context)));
        // Create custom marker with cohort number

        if(responses.size() > 1) {
            GroupLocationPinView.GroupLocationPinType type = GroupLocationPinView.GroupLocationPinType.SAFE;
            GroupLocationPinView groupLocationPinView = new GroupLocationPinView(context);
            groupLocationPinView.setPinType(type);
            groupLocationPinView.setGroupCnt(responses.size());
            marker.setIcon(groupLocationPinView.getBitmapMarker());
        } else {
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN));
        }
        // The tag lets a marker handler get this pin data back from the marker.
        marker.setTag(this);

        return marker;
    }

    private LatLng getPinLocation(){
        LatLng latLng = null;
        if(location != null) {
            latLng = new LatLng(location.latitude, location.longitude);
        }
        return latLng;
    }

    public String getMarkerTitle(Context context) {
        if (context == null) return "";
        return initialResponse.name + "'s " + context.getResources().getString(R.string.location);
    }

    /**
     * A response without a location leaves the current location unchanged.
     */
    private void calculateBestLocation(TitanPollResponse response){
        if(response != null && response.location != null){
            this.location = response.location;
        }
    }

    public void removeResponse(TitanPollResponse response){
        responses.remove(response);
        // When the removed response was the initial one, another remaining response takes its
        // place, chosen by HashSet iteration order. If none remain, initialResponse still holds
        // the removed response, so the id and title stay as before.
        if(initialResponse.equals(response)){
            if(responses.size() > 0){
                List<TitanPollResponse> list = new ArrayList<>(responses);
                initialResponse = list.get(0);
            }
        }
    }

    public boolean contains(TitanPollResponse response){
        return responses.contains(response);
    }

    public String getPinDataId(){
        return this.initialResponse.id;
    }

    public String getLastUpdateTime(Context context) {
        // Copies the timestamp into a new Date and formats it as relative time.
        Date date = new Date(initialResponse.timestamp.getTime());
        return TitanUtils.timeAgo(date, context);
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof PollPinData && (object == this || getPinDataId().equals(((PollPinData) object).getPinDataId()));
    }

    @Override
    public int hashCode() {
        return getPinDataId().hashCode();
    }
}
