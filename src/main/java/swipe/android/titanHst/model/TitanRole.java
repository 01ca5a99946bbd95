package swipe.android.titanHst.model;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

/**
 * Representation of an Organization User Role object
 */
public class TitanRole implements Serializable, Comparable<TitanRole>{

    /***
     * Organization user role unique identifier
     */
    public final String id;

    /***
     * Organization user role name
     */
    public final String name;

    /***
     * User role can send alerts
     */
    public final boolean sendAlerts;

    /***
     * User role can receive alerts
     */
    public final boolean receivesAlerts;

    /**
     * User role can add alert map markers
     */
    public final boolean addsAlertMarkers;

    /***
     * User role can respond to tips
     */
    public final boolean tipResponder;

    /***
     * User role can lockdown organization units
     */
    public final boolean locksdownOrgUnit;

    /***
     * User role can send medical requests
     */
    public final boolean sendMedicalRequests;

    /***
     * User role can respond to medical requests
     */
    public final boolean medicalProvider;

    /***
     * User role can manage documents
     */
    public final boolean managesDocuments;

    /***
     * User role can receive lockdown notifications
     */
    public final boolean receivesLockdowns;

    /***
     * Indicates whether the current role requires a subscription
     */
    public final boolean subscriptionBased;

    /***
     * User role can send broadcast notifications
     */
    public final boolean sendsBroadcasts;

    /***
     * User role can receive all broadcasts, even those without any role restrictions.
     */
    public final boolean receivesAllBroadcasts;

    /***
     * User role can send relationship requests to other users
     */
    public final boolean sendsRelateRequests;

    /***
     * User role can accept relationship requests from other users
     */
    public final boolean acceptsRelateRequests;

    /***
     * User role can receive zone density notifications
     */
    public final boolean receiveZoneDensityNotifications;

    /***
     * User role can send population status requests
     */
    public final boolean sendsPopulationStatusRequests;

    /***
     * Indicates whether the user role can receive alerts sent from related users
     */
    public final boolean receivesAlertsFromRelatedUser;

    /***
     * Indicates whether the user can sends emergency broadcasts
     */
    public final boolean sendsEmergencyBroadcasts;

    /***
     * User role can send responses to an incoming population status request
     */
    public final boolean receivesPopulationStatusRequests;

    /** Indicates whether the current user can send alerts outside of the geofence for the given org
    */
    public final boolean sendsAlertsOutsideGeofence;

    /*** 
     * User role can send polls
     */
    public final boolean canSendPolls;

    /*** 
     * User role can receive polls
     */
    public final boolean canReceivePolls;

    /***
     * User role can manage covid reports
     */
    public final boolean manageCovidReports;

    /***
     * Indicates whether the user role can check in users
     */
    public final boolean entryChecker;

    /***
     * Indicates whether the user role can schedule broadcast messages for the future
     */
    public final boolean scheduleBroadcastMessage;

    /***
     * Indicates whether the user role can send broadcasts to specific individuals
     */
    public final boolean sendBroadcastToIndividuals;

    /***
     * Indicates whether the user role can only send pre-set broadcasts
     */
    public final boolean sendOnlyPresetBroadcasts;

    /***
     * Indicates whether the user role has user tracking administrator permissions
     */
    public final boolean userTrackingAdmin;

    /***
     * Indicates whether the user role can view and act on alert invitations
     */
    public final boolean receiveAlertInvitations;

    /**
     * Indicates whether the user role can reactivate alerts
     */
    public final boolean canReactivateAlerts;

    /***
     * Indicates whether the user role can manage users
     */
    public final boolean manageUsers;

    /***
     * Session timeout interval, or null if none is set.
     */
    public final Integer sessionTimeoutInterval;

    /***
     * Whether chat is available or not
     */
    public final boolean chatAvailable;

    /***
     * Capability of this role with respect to chat
     */
    public final String chatCapability;

    /***
     * If this role produces tracing data, the availability of that data
     */
    public final String tracingRequirement;

    /**
     * Unlike the other fields this one is not final, but it is assigned only in the constructor.
     * It is null when the JSON has no configuration object.
     */
    private TitanRoleConfiguration configuration;

    /***
     * @param json JSONObject representing the organization user role
     */
    public TitanRole(JSONObject json, TitanCore core) {

        // Only id and name are required. Every other value has a default.
        try {
            this.id = json.getString("id");
            this.name = json.getString("name");
        } catch (JSONException e) {
            throw new TitanObjectCreationException(TitanRole.class);
        }
        // optBoolean gives false for a missing or non-boolean value, so an absent permission means
        // the role lacks it.
        sendAlerts = json.optBoolean("sendAlerts");
        // Several JSON keys differ from the field names: receivesAlerts reads "receiveAlerts" and
        // locksdownOrgUnit reads "lockdownOrgunits". Renaming a field must not change its key.
        receivesAlerts = json.optBoolean("receiveAlerts");
        addsAlertMarkers = json.optBoolean("addsAlertMarkers");
        tipResponder = json.optBoolean("tipResponder");
        locksdownOrgUnit = json.optBoolean("lockdownOrgunits");
        sendMedicalRequests = json.optBoolean("sendMedicalRequests");
        medicalProvider = json.optBoolean("medicalProvider");
        managesDocuments = json.optBoolean("manageDocuments");
        receivesLockdowns = json.optBoolean("receiveLockDownNotifications");
        subscriptionBased = json.optBoolean("subscriptionBased");
        sendsBroadcasts = json.optBoolean("sendBroadcastMessage");
        receivesAllBroadcasts = json.optBoolean("receiveBroadcasts");
        sendsRelateRequests = json.optBoolean("sendRelateRequests");
        acceptsRelateRequests = json.optBoolean("acceptRelateRequests");
        receiveZoneDensityNotifications = json.optBoolean("receiveZoneDensityNotifications");
        sendsPopulationStatusRequests = json.optBoolean("sendStatusRequests");
        receivesAlertsFromRelatedUser = json.optBoolean("receiveAlertsFromRelatedUser");
        sendsEmergencyBroadcasts = json.optBoolean("sendEmergencyBroadcastMessage");
        receivesPopulationStatusRequests = json.optBoolean("receiveStatusRequests");
        sendsAlertsOutsideGeofence = json.optBoolean("canSendAlertsOutOfGeoFence");
        canSendPolls = json.optBoolean("canSendPolls");
        canReceivePolls = json.optBoolean("canReceivePolls");
        manageCovidReports = json.optBoolean("manageCovidReports");
        entryChecker = json.optBoolean("entryChecker");
        scheduleBroadcastMessage = json.optBoolean("scheduleBroadcastMessage");
        sendBroadcastToIndividuals = json.optBoolean("sendBroadcastToIndividuals");
        sendOnlyPresetBroadcasts = json.optBoolean("sendOnlyPresetBroadcasts");
        userTrackingAdmin = json.optBoolean("userTrackingAdmin");
        receiveAlertInvitations = json.optBoolean("receiveAlertInvitations");
        canReactivateAlerts = json.optBoolean("canReactivateAlerts");
        manageUsers = json.optBoolean("manageUsers");
        // An explicit JSON null comes back from optString as the text "null", hence the extra
        // check. Text that is not a whole number, such as "15.5", makes Integer.valueOf throw
        // NumberFormatException out of the constructor, because this step sits outside the try.
        String sti = json.optString("sessionTimeoutInterval", null);
        if (StringUtils.isNotBlank(sti) && !sti.equals("null"))
            sessionTimeoutInterval = Integer.valueOf(sti);
        else
            sessionTimeoutInterval = null;
        chatAvailable = json.optBoolean("chatAvailable");
        // isNull is true for both a missing key and an explicit null, so either case gives null
        // instead of "" or "null".
        chatCapability = json.isNull("chatCapability") ? null : json.optString("chatCapability");
        tracingRequirement = json.isNull("tracingRequirement") ? null : json.optString("tracingRequirement");

        // optJSONObject returns null when the key is missing or holds something other than an
        // object.
        JSONObject config = json.optJSONObject("configuration");
        if (config != null)
            configuration = new TitanRoleConfiguration(config);
        else
            configuration = null;
    }

    /**
     * May return null.
     */
    public TitanRoleConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * The hash goes by id alone, matching equals.
     */
    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        // Two roles are equal when their ids match. Name and permissions are not
        // compared.
        if (!(object instanceof TitanRole))
            return false;
        if (object == this)
            return true;
        if (this.id.equals(((TitanRole) object).id))
            return true;

        return false;
    }

    @Override
    public int compareTo(TitanRole titanRole) {
        // Ordering is by name, case-sensitive, while equality is by id.
        return this.name.compareTo(titanRole.name);
    }
}
