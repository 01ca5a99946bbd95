/*
 * Builds a tip thread from server JSON, resolving its org unit against the memberships of the
 * given user. The constructor finds the org unit first, then hands the remaining fields to
 * parseJSON. update reuses parseJSON to refresh the same tip from newer JSON. Each parse may build
 * a TitanTipMessage for the last message and a TitanBeaconDiscovery for each beacon entry, both
 * kept on the tip.
 */
package swipe.android.titanHst.model.tips;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.hardware.TitanBeaconDiscovery;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanTip implements Serializable {
    public static final String TAG = "TitanTip";

    private TitanLocation location;

    private Date locationTimestamp;

    /**
     * Starts empty, so getBeacons never returns null, even for tips that have no location.
     */
    private List<TitanBeaconDiscovery> beacons = new ArrayList<>();

    private String userPhoneNumber;

    private boolean isAnonymous;

    private final String id;
    private String title;
    private boolean resolved;
    private TitanOrgUnit orgUnit;

    private boolean notificationsMuted;
    private int messageCount;
    private int unreadMessageCount;
    private Date creationDate;
    private Date lastActivityDate;
    private TitanTipMessage lastMessage;

    /**
     * Any failure is wrapped in TitanObjectCreationException, including missing keys, a null user
     * and an org unit that matches none of the user's memberships. Construction never yields a
     * half-built tip.
     */
    public TitanTip(JSONObject jsonTip, TitanUser user) {
        try {
            id = jsonTip.getString("id");

            // The org unit id may come flat as "orgUnit" or nested under _embedded.orgUnit.id. The
            // nested form is read only when the flat one is absent or empty.
            String orgUnitId = jsonTip.optString("orgUnit", null);

            if (StringUtils.isEmpty(orgUnitId))
                orgUnitId = jsonTip.getJSONObject("_embedded").getJSONObject("orgUnit").getString("id");

            TitanOrgUnit orgUnit = findOrgUnit(orgUnitId, user.memberships);
            if (orgUnit == null)
                throw new TitanObjectCreationException(TitanTip.class);

            this.orgUnit = orgUnit;

            parseJSON(jsonTip);
        } catch (Exception e) {
            e.printStackTrace();
            throw new TitanObjectCreationException(TitanTip.class);
        }
    }

    /**
     * Shared by the constructor and update. The keys title, resolved, timestamp and
     * lastActivityTimestamp are required and throw if missing. The others fall back to defaults:
     * anonymous to true, the counts to 0 and muted to false.
     */
    private void parseJSON(JSONObject jsonTip) throws Exception {
        title = jsonTip.getString("title");
        resolved = jsonTip.getBoolean("resolved");
        isAnonymous = jsonTip.optBoolean("anonymous", true);
        userPhoneNumber = jsonTip.optString("phoneNumber");

        messageCount = jsonTip.optInt("messageCount", 0);
        unreadMessageCount = jsonTip.optInt("unreadMessages", 0);
        notificationsMuted = jsonTip.optBoolean("muted", false);

        creationDate = TitanUtils.extractDate(jsonTip.getString("timestamp"));
        lastActivityDate = TitanUtils.extractDate(jsonTip.getString("lastActivityTimestamp"));

        // A missing lastMessage leaves the earlier value in place, so an update without it keeps
        // the previous message.
        JSONObject lastMessageJSON = jsonTip.optJSONObject("lastMessage");
        if (lastMessageJSON != null)
            lastMessage = new TitanTipMessage(this, lastMessageJSON);


        JSONObject jsonLocation = jsonTip.optJSONObject("location");
        if (jsonLocation != null) {
            // optDouble returns NaN for a missing coordinate, so a partial location carries NaN
            // values instead of failing.
            double longitude = jsonLocation.optDouble("longitude");
            double latitude = jsonLocation.optDouble("latitude");
            double alt = jsonLocation.optDouble("altitude");
            double accuracy = 0;

            location = new TitanLocation(longitude, latitude, alt, accuracy);
            // A missing timestamp gives 0, which becomes the Unix epoch.
            locationTimestamp = new Date(jsonLocation.optLong("timestamp"));

            JSONArray jsonBeacons = jsonLocation.optJSONArray("beaconData");

            // The list is cleared only when the new array has entries. An absent or empty
            // beaconData keeps the beacons already stored.
            if (jsonBeacons != null && jsonBeacons.length() > 0) {
                beacons.clear();
                for (int i = 0; i < jsonBeacons.length(); i++) {
                    JSONObject jsonBeacon = jsonBeacons.getJSONObject(i);
                    beacons.add(new TitanBeaconDiscovery(jsonBeacon, null));
                }
            }
        }
    }

    /**
     * The ids must match. Errors are only logged, so a parse that fails halfway leaves the fields
     * set before the failure updated and the rest unchanged.
     */
    public void update(JSONObject jsonTip) {
        try {
            String newId = jsonTip.getString("id");
            if (!this.id.equals(newId))
                throw new TitanObjectCreationException(TitanTip.class, "Update object failed. IDs are mismatched. " + id + " != " + newId);

            parseJSON(jsonTip);
        } catch (Exception e) {
            Log.e(TitanTip.class.toString(), "Error updating TitanTip with JSON data: " + e.getMessage());
        }
    }

    /**
     * The first membership whose org unit id matches wins. Returns null when none match, which the
     * constructor turns into a creation failure.
     */
    private TitanOrgUnit findOrgUnit(String id, List<TitanMembership> memberships) {
        for (TitanMembership membership : memberships)
            if (id.equals(membership.orgUnit.id)) {
                return membership.orgUnit;
            }

        return null;
    }

    /**
     * The hash depends only on the id, so two tips with the same id land in the same bucket
     * whatever their other fields.
     */
    @Override
    public int hashCode()
    {
        return getId().hashCode();
    }

    public TitanLocation getLocation() {
        return location;
    }

    public Date getLocationTimestamp() {
        return locationTimestamp;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers show up in the tip.
     */
    public List<TitanBeaconDiscovery> getBeacons() {
        return beacons;
    }

    public String getUserPhoneNumber() {
        return userPhoneNumber;
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    public void setNotificationsMuted(boolean notificationsMuted) {
        this.notificationsMuted = notificationsMuted;
    }

    public String getId()
    {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isResolved() {
        return resolved;
    }

    public TitanOrgUnit getOrgUnit() {
        return orgUnit;
    }

    public boolean areNotificationsMuted() {
        return notificationsMuted;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getLastActivityDate() {
        return lastActivityDate;
    }

    public TitanTipMessage getLastMessage() {
        return lastMessage;
    }
}
