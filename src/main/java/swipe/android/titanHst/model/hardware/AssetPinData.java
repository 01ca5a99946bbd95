/*
 * Groups asset tags that share one reported location into a single Google Maps pin. A pin starts
 * from one tag and takes its last known location; callers use shouldAssetBeAddedToPinData to
 * decide whether another tag belongs on the same pin, then addAsset, removeAsset or updateAsset to
 * keep the set current. setMarkerOnMap draws the pin as a cyan marker, or as a count bubble when
 * it holds more than one tag, and stores this object as the marker's tag. Pins are told apart by a
 * random UUID, not by their contents.
 */
package swipe.android.titanHst.model.hardware;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import swipe.android.titanHst.model.populationstatus.PopulationStatusPinData;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.GroupLocationPinView;

public class AssetPinData {

    public static final String TAG = PopulationStatusPinData.class.getSimpleName();

    /**
     * TitanAssetTag equality and hash use only the tag id, so this set holds at most one tag per
     * id. HashSet.add keeps the instance already stored when an equal one is added.
     */
    public HashSet<TitanAssetTag> assets = new HashSet<>();

    // We need a unique identifier for the pin, when the location across
    //   multiple assets are the same we separate each pin using this id.
    public String id;

    /**
     * The tag the pin was built from. It gives the title of a single-asset pin and is replaced in
     * removeAsset when that tag leaves.
     */
    public TitanAssetTag initialAsset;

    /**
     * Starts as the first tag's location. updateAsset replaces it with a newer one, and
     * setMarkerOnMap clears it when the set is empty.
     */
    private TitanAssetLocation location;

    /**
     * The asset must be non-null. If it has no last known location, the pin has no position and
     * setMarkerOnMap returns null.
     */
    public AssetPinData(TitanAssetTag asset) {
        this.id = UUID.randomUUID().toString();
        this.initialAsset = asset;
        this.location = asset.getLastKnownLocation();
        this.assets.add(asset);
    }

    /**
     * Returns null without drawing when map or context is null, when the set is empty, or when
     * there is no location. Otherwise it returns the added marker.
     */
    public Marker setMarkerOnMap(GoogleMap map, Context context) {
        if (map == null || context == null) {
            return null;
        }

        // No assets to show on pin
        if (assets.isEmpty()) {
            // Clearing the location means an empty pin keeps no stale position, and getLocation
            // then reports null.
            location = null;
            return null;
        }

        LatLng pinLocation = getPinLocation();
        if (pinLocation == null) {
            return null;
        }

        Marker currentMarker = map.addMarker(new MarkerOptions()
                .position(pinLocation)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN))
                .title(getMarkerTitle(context)));

        // Setup count if there is more than one asset
        if (assets.size() > 1) {
            // For two or more tags the cyan icon is swapped for a rendered count bubble. For
            // example, four tags show a bubble with 4.
            GroupLocationPinView groupLocationPinView = new GroupLocationPinView(context);
            groupLocationPinView.setPinType(GroupLocationPinView.GroupLocationPinType.SAFE);
            groupLocationPinView.setGroupCnt(assets.size());
            currentMarker.setIcon(groupLocationPinView.getBitmapMarker());
        }

        // Set the asset pin data on the marker
        currentMarker.setTag(this);

        return currentMarker;
    }

    /**
     * Converts the stored latitude and longitude into a LatLng. Returns null when no location is
     * set.
     */
    private LatLng getPinLocation() {
        if (location != null) {
            double lat = location.latitude;
            double lng = location.longitude;
            return new LatLng(lat, lng);
        } else {
            return null;
        }
    }

    /**
     * The context is only checked for null, giving "". One tag shows its name. A group shows the
     * shared location name, since grouped tags match on that name.
     */
    public String getMarkerTitle(Context context) {
        if (context == null) {
            return "";
        }

        String title = initialAsset.getName();
        if (assets.size() > 1) {
            // This step needs a non-null location whenever the set holds more than one tag.
            title = location.getName();
        }

        return title;
    }

    /**
     * Builds "name (time ago)" for each tag in HashSet order, which is unspecified. Every tag must
     * have a last known location.
     */
    public List<String> getUserNameList(Context context) {
        List<String> assetNames = new ArrayList<>();
        for (TitanAssetTag asset : assets) {
            String timeAgoString = TitanUtils.timeAgo(asset.getLastKnownLocation().getTimestamp(), context);
            assetNames.add(asset.getName() + " (" + timeAgoString + ")");
        }

        if (assetNames.size() > 3) {
            int additionalUserCnt = assetNames.size() - 3;
            // The list is cut to three entries plus a summary. For example, five tags give three
            // names followed by "+2 More".
            assetNames = assetNames.subList(0, 3);
            assetNames.add("+" + additionalUserCnt + " More");
        }

        return assetNames;
    }

    /**
     * Used in the event of an update
     * @param asset
     */
    public void updateAsset(TitanAssetTag asset) {
        // The stored instance is found by id and removed, so the updated copy replaces it.
        TitanAssetTag oldObj = null;
        for (TitanAssetTag u : assets) {
            if (u.getId().equals(asset.getId())) {
                oldObj = u;
                break;
            }
        }
        // When no stored tag has this id, oldObj stays null and the removal changes nothing, so
        // the call acts as a plain add.
        removeAsset(oldObj);
        // The add must come after the removal, because HashSet.add would keep the old instance
        // that has the same id.
        addAsset(asset);

        // A compareTo result below 1 means the new timestamp is equal or later, so the pin moves
        // to it. An older update leaves the location as it is.
        if (location.getTimestamp().compareTo(asset.getLastKnownLocation().getTimestamp()) < 1) {
            location = asset.getLastKnownLocation();
        }
    }

    /**
     * Returns true only when both locations exist, the pin's location name is non-null and equal
     * to the tag's, and latitude and longitude are exactly equal as doubles. For example, 45.0 and
     * 45.0000001 do not match.
     */
    public boolean shouldAssetBeAddedToPinData(TitanAssetTag asset) {

        // check name and LatLng
        TitanAssetLocation loc = asset.getLastKnownLocation();
        if ( loc != null && location != null) {
            if (location.getName() != null) {
                if (location.getName().equals(asset.getLastKnownLocation().getName())
                        && location.latitude == asset.getLastKnownLocation().latitude
                        && location.longitude == asset.getLastKnownLocation().longitude) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Has no effect when a tag with the same id is already present. It never changes the location
     * or initialAsset.
     */
    public void addAsset(TitanAssetTag asset) {
        assets.add(asset);
    }

    /**
     * If the removed tag was initialAsset and others remain, the next one taken in set order
     * becomes initial. If the set empties, initialAsset keeps the removed tag.
     */
    public void removeAsset(TitanAssetTag asset) {
        assets.remove(asset);

        // Replace the initial asset if needed and the list is not empty
        if (initialAsset.equals(asset) && assets.size() > 0) {
            initialAsset = new ArrayList<>(assets).get(0);
        }
    }

    /**
     * Matches by id.
     */
    public boolean contains(TitanAssetTag asset) {
        for (TitanAssetTag a : assets) {
            if (a.getId().equals(asset.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the pin's location timestamp, which is the latest one adopted by updateAsset. The
     * location must be non-null.
     */
    public String getLastUpdateTime(Context context) {
        return TitanUtils.timeAgo(this.location.getTimestamp(), context);
    }

    public String getId() {
        return id;
    }

    public TitanAssetLocation getLocation() {
        return this.location;
    }

    /**
     * Identity is the random id only, so two pins holding the same tags are still different pins.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AssetPinData)) {
            return false;
        }

        return o == this || this.id.equals(((AssetPinData) o).id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }
}
