/*
 * Models a broadcast being composed for sending and converts it to and from the JSON payload. The
 * two field-wise constructors take recipients that are already resolved and set the recipient
 * count from the individual users. The JSONObject constructor rebuilds a broadcast from a payload:
 * it first finds the org unit among the user's memberships and then looks up role ids inside that
 * org unit. getJSON reverses the mapping, turning recipient sets into id arrays and notification
 * methods into a fixed set of boolean flags, and it writes a media attachment only when there is
 * no recording. The getters return the stored sets themselves, so changes made through them show
 * up in later getJSON calls.
 */
package swipe.android.titanHst.model.broadcasts;

import static swipe.android.titanHst.model.broadcasts.TitanBroadcastNotificationMethod.AUTOCALL;
import static swipe.android.titanHst.model.broadcasts.TitanBroadcastNotificationMethod.CONFERENCE;
import static swipe.android.titanHst.model.broadcasts.TitanBroadcastNotificationMethod.EMAIL;
import static swipe.android.titanHst.model.broadcasts.TitanBroadcastNotificationMethod.FACEBOOK;
import static swipe.android.titanHst.model.broadcasts.TitanBroadcastNotificationMethod.TEXT_MESSAGE;
import static swipe.android.titanHst.model.broadcasts.TitanBroadcastNotificationMethod.TWITTER;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.hardware.TitanZone;
import swipe.android.titanHst.model.people.PeopleUser;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanNewBroadcast {

    private String message;
    private String subject;
    private boolean isEmergency;
    private String clientMessageId;
    private String recordingMediaId;
    private TitanOrgUnit orgUnit;
    private Set<TitanRole> roles;
    private Set<TitanZone> zones;
    private Set<PeopleUser> individuals;
    /**
     * Public and writable. The field-wise constructors count only the individual users, while the
     * JSON constructor copies the payload's recipientCount as it stands.
     */
    public int recipientCount;
    private TitanDocumentType type;
    private String mediaId;
    /**
     * getJSON only checks six methods of this set, one boolean flag each, so anything else in the
     * set is never written.
     */
    private Set<TitanBroadcastNotificationMethod> notificationMethods;
    private boolean scheduled;
    private Date scheduledTime;
    private Date scheduledEndTime;
    private String scheduleInterval;

    /**
     * Builds an unscheduled broadcast: scheduled stays false and both schedule dates stay null, so
     * getJSON writes scheduled as false and leaves out both times. The sets are stored by
     * reference and must be non-null, because individuals.size() is read here and getJSON iterates
     * all three.
     */
    public TitanNewBroadcast(String message, String subject, boolean isEmergency,
                             String clientMessageId, String recordingMediaId, TitanOrgUnit orgUnit,
                             Set<TitanZone> zones, Set<TitanRole> roles,
                             Set<PeopleUser> individuals, String mediaId, TitanDocumentType type,
                             Set<TitanBroadcastNotificationMethod> notificationMethods) {
        this.message = message;
        this.subject = subject;
        this.isEmergency = isEmergency;
        this.clientMessageId = clientMessageId;
        this.recordingMediaId = recordingMediaId;
        this.orgUnit = orgUnit;
        this.roles = roles;
        this.zones = zones;
        this.individuals = individuals;
        // For example, three individuals plus any number of roles or zones gives 3, because users
        // reached through roles or zones are not counted.
        this.recipientCount = individuals.size();
        this.mediaId = mediaId;
        this.type = type;
        this.notificationMethods = notificationMethods;
    }

    /**
     * Same as the other field-wise constructor, but also carries the schedule flag, start and end
     * dates and the interval string, which getJSON writes out.
     */
    public TitanNewBroadcast(String message, String subject, boolean isEmergency, boolean scheduled,
                             Date scheduledTime, Date scheduledEndTime, String scheduleInterval,
                             String clientMessageId, String recordingMediaId,
                             TitanOrgUnit orgUnit, Set<TitanZone> zones, Set<TitanRole> roles,
                             Set<PeopleUser> individuals, String mediaId, TitanDocumentType type,
                             Set<TitanBroadcastNotificationMethod> notificationMethods) {
        this.message = message;
        this.subject = subject;
        this.isEmergency = isEmergency;
        this.scheduled = scheduled;
        this.scheduledEndTime = scheduledEndTime;
        this.scheduledTime = scheduledTime;
        this.scheduleInterval = scheduleInterval;
        this.clientMessageId = clientMessageId;
        this.recordingMediaId = recordingMediaId;
        this.individuals = individuals;
        this.recipientCount = individuals.size();
        this.orgUnit = orgUnit;
        this.roles = roles;
        this.zones = zones;
        this.mediaId = mediaId;
        this.type = type;
        this.notificationMethods = notificationMethods;
    }

    /**
     * Order matters here. orgUnit must be resolved before the roles, because findRoleWithId
     * searches this.orgUnit.roles. An org unit id that matches none of the user's memberships
     * leaves orgUnit null and the role set empty. Any exception is printed and parsing stops at
     * that step, leaving later fields at their defaults. For example, a missing recipientCount
     * leaves notificationMethods null.
     */
    public TitanNewBroadcast(JSONObject json, TitanUser user) {

        // Set before the try so the field is non-null even when parsing fails. Individual users
        // are never read from the payload, so this set stays empty and getJSON leaves out
        // recipients.
        this.individuals = new HashSet<>();
        try {
            this.message = json.getString("message");
            this.subject = json.getString("subject");
            this.clientMessageId = json.getString("clientMessageId");
            // A missing isEmergency key counts as false. The keys read with getString above are
            // required, and a missing one ends parsing.
            this.isEmergency = json.optBoolean("isEmergency", false);
            this.orgUnit = checkOrgUnitId(json.getString("orgUnit"), user.memberships);
            this.roles = convertRolesList(json.getJSONArray("roles"));
            this.zones = convertZonesList(json.getJSONArray("zones"));
            if (json.has("recordingMediaId")) {
                this.recordingMediaId = json.getString("recordingMediaId");
            }

            if (json.has("attachments")) {
                JSONArray attachmentsArray = json.getJSONArray("attachments");
                if (attachmentsArray.length() > 0) {
                    // Only the first attachment is kept. valueOf throws for a type name that isn't
                    // a TitanDocumentType constant, and that ends parsing in the catch below.
                    JSONObject attachment = attachmentsArray.getJSONObject(0);
                    this.mediaId = attachment.getString("mediaId");
                    this.type = TitanDocumentType.valueOf(attachment.getString("type"));
                }
            }

            if (this.recordingMediaId == null && this.mediaId != null && this.type != null) {
                JSONObject recordingObject = new JSONObject();
                recordingObject.put("type", this.type.toString());
            }

            this.scheduled = json.optBoolean("scheduled");

            // optString returns "" for a missing key and, with Android's org.json, the text "null"
            // for an explicit JSON null. Only the latter is skipped here, so a missing key still
            // reaches extractDate.
            String scheduledDateString = json.optString("scheduledTime");
            if (!scheduledDateString.equals("null")) {
                this.scheduledTime = TitanUtils.extractDate(scheduledDateString);
            }

            String scheduledEndDateString = json.optString("scheduledEndTime");
            if (!scheduledEndDateString.equals("null")) {
                this.scheduledEndTime = TitanUtils.extractDate(scheduledEndDateString);
            }

            // A missing key gives "" rather than null, and getJSON then writes that empty string
            // back.
            this.scheduleInterval = json.optString("scheduleInterval");

            this.recipientCount = json.getInt("recipientCount");

            this.notificationMethods = new HashSet<>();
            // Each getBoolean below requires its key. For example, a payload without "twitter"
            // adds sms, email and voice methods, then stops before facebook and conference are
            // checked.
            JSONObject methodsObject = json.getJSONObject("notificationMethods");

            if (methodsObject.getBoolean("sms")) {
                notificationMethods.add(TEXT_MESSAGE);
            }

            if (methodsObject.getBoolean("email")) {
                notificationMethods.add(EMAIL);
            }

            if (methodsObject.getBoolean("voice")) {
                notificationMethods.add(AUTOCALL);
            }

            if (methodsObject.getBoolean("twitter")) {
                notificationMethods.add(TWITTER);
            }

            if (methodsObject.getBoolean("facebook")) {
                notificationMethods.add(FACEBOOK);
            }

            if (methodsObject.getBoolean("conference")) {
                notificationMethods.add(CONFERENCE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Role ids that the org unit doesn't contain are dropped. For example, ["r1","x"] where only
     * r1 exists gives a one-element set.
     */
    private Set<TitanRole> convertRolesList(JSONArray jsonRolesArray) throws JSONException {
        Set<TitanRole> jsonRoles = new HashSet<>();
        for (int i = 0; i < jsonRolesArray.length(); i++) {
            TitanRole role = findRoleWithId(jsonRolesArray.getString(i));
            if (role != null) {
                jsonRoles.add(role);
            }
        }
        return jsonRoles;
    }

    /**
     * Linear search of the already resolved org unit's roles. Returns null when orgUnit is unset
     * or no id matches.
     */
    private TitanRole findRoleWithId(String roleId) {
        if (this.orgUnit == null) {
            return null;
        }
        for (TitanRole role : this.orgUnit.roles) {
            if (role.id.equals(roleId)) {
                return role;
            }
        }
        return null;
    }

    /**
     * Builds each zone straight from its JSON object, without checking it against the org unit.
     */
    private Set<TitanZone> convertZonesList(JSONArray jsonZonesArray) throws JSONException {

        Set<TitanZone> authorizedZones = new HashSet<>();
        for (int i = 0; i < jsonZonesArray.length(); i++) {
            authorizedZones.add(new TitanZone(jsonZonesArray.getJSONObject(i)));
        }
        return authorizedZones;
    }

    /**
     * Returns the org unit of the first membership whose id matches, or null when none does.
     */
    private TitanOrgUnit checkOrgUnitId(String orgUnitId, List<TitanMembership> memberships) {
        for (TitanMembership membership : memberships) {
            if (membership.orgUnit.id.equals(orgUnitId)) {
                return membership.orgUnit;
            }
        }
        return null;
    }

    /**
     * Needs non-null roles, zones, individuals, notificationMethods and orgUnit, because only
     * JSONException is caught. An empty set becomes a null array, and org.json's put removes the
     * key for a null value, so an empty role set means no "roles" key at all rather than [].
     */
    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        JSONArray roleIds = new JSONArray();
        JSONArray zoneIds = new JSONArray();
        JSONArray userIds = new JSONArray();
        JSONArray attachmentArray = new JSONArray();
        JSONObject notificationMethodJson = new JSONObject();

        try {

            if (roles.isEmpty()) {
                roleIds = null;
            } else {
                for (TitanRole role : roles) {
                    roleIds.put(role.id);
                }
            }
            if (zones.isEmpty()) {
                zoneIds = null;
            } else {
                for (TitanZone zone : zones) {
                    zoneIds.put(zone.getId());
                }
            }
            if (individuals.isEmpty()) {
                userIds = null;
            } else {
                for (PeopleUser user : individuals) {
                    userIds.put(user.getId());
                }
            }

            // Required Info
            json.put("clientMessageId", clientMessageId);
            json.put("message", message);
            json.put("subject", subject);

            if (recordingMediaId != null) {
                json.put("recordingMediaId", recordingMediaId);
            }

            json.put("orgUnit", orgUnit.id);
            json.put("isEmergency", isEmergency);

            //Recipients
            json.put("roles", roleIds);
            json.put("zones", zoneIds);
            json.put("recipients", userIds);
            // Written as stored: a payload value for parsed broadcasts, the number of individuals
            // otherwise.
            json.put("recipientCount", recipientCount);

            // Attachments
            if (recordingMediaId == null && mediaId != null && type != null) {
                // The recording id takes precedence: the attachment is written only when there is
                // no recording and both media id and type are set. It goes into a one-element
                // array, the same shape whose first element the JSON constructor reads.
                JSONObject attachment = new JSONObject();
                attachment.put("mediaId", mediaId);
                attachment.put("type", type.toString());

                attachmentArray.put(0, attachment);
                json.put("attachments", attachmentArray);
            }

            // Scheduled
            json.put("scheduled", scheduled);

            // A null interval, as left by the first constructor, removes the key instead of
            // writing null.
            json.put("scheduleInterval", scheduleInterval);

            // The dates are left out when null, as for broadcasts built with the unscheduled
            // constructor.
            if (scheduledTime != null) {
                json.put("scheduledTime", TitanUtils.convertToCoreDateFormat(scheduledTime));
            }

            if (scheduledEndTime != null) {
                json.put("scheduledEndTime", TitanUtils.convertToCoreDateFormat(scheduledEndTime));
            }

            // Notification Methods
            notificationMethodJson.put("sms", notificationMethods.contains(TEXT_MESSAGE));

            // Every flag is written as true or false, so all six keys are always present. This
            // matches the six getBoolean checks the JSON constructor needs to get through.
            notificationMethodJson.put("email", notificationMethods.contains(EMAIL));

            notificationMethodJson.put("voice", notificationMethods.contains(AUTOCALL));

            notificationMethodJson.put("twitter", notificationMethods.contains(TWITTER));

            notificationMethodJson.put("facebook", notificationMethods.contains(FACEBOOK));

            notificationMethodJson.put("conference", notificationMethods.contains(CONFERENCE));

            json.put("notificationMethods", notificationMethodJson);

        } catch (JSONException e) {
            // On failure the partly filled object is still returned.
            e.printStackTrace();
        }
        return json;
    }

    public String getMessage() {
        return message;
    }

    public String getSubject() {
        return subject;
    }

    public String getClientMessageId() {
        return clientMessageId;
    }

    public String getRecordingMediaId() {
        return recordingMediaId;
    }

    public TitanOrgUnit getOrgUnit() {
        return orgUnit;
    }

    /**
     * Returns the stored set itself, not a copy.
     */
    public Set<TitanRole> getRoles() {
        return roles;
    }

    public String getMediaId() {
        return mediaId;
    }

    public TitanDocumentType getType() {
        return type;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public Date getScheduledEndTime() {
        return this.scheduledEndTime;
    }

    public Date getScheduledTime() {
        return this.scheduledTime;
    }

    /**
     * Same value as the public recipientCount field.
     */
    public int getRecipientCount() {
        return this.recipientCount;
    }

    public String getScheduleInterval() {
        return this.scheduleInterval;
    }

    public Set<TitanBroadcastNotificationMethod> getNotificationMethods() {
        return this.notificationMethods;
    }

    public Set<TitanZone> getZones() {
        return this.zones;
    }


}
