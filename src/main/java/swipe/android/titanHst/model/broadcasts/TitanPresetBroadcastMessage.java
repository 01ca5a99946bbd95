/*
 * Holds a reusable broadcast template and maps it between objects and the preset JSON shape. The
 * JSON constructor resolves roles through the given org unit, builds zones and users against it,
 * and collects notification flags on top of a push method that is always present. It turns any
 * parse failure into TitanObjectCreationException. getJSON writes the template back, nesting
 * recipient id arrays under a recipients object and writing empty objects where there is no
 * recording id or attachment. hasRecipients reads the same three sets that getJSON serializes.
 */
package swipe.android.titanHst.model.broadcasts;

import static swipe.android.titanHst.model.broadcasts.TitanBroadcastNotificationMethod.AUTOCALL;
import static swipe.android.titanHst.model.broadcasts.TitanBroadcastNotificationMethod.EMAIL;
import static swipe.android.titanHst.model.broadcasts.TitanBroadcastNotificationMethod.FACEBOOK;
import static swipe.android.titanHst.model.broadcasts.TitanBroadcastNotificationMethod.PUSH;
import static swipe.android.titanHst.model.broadcasts.TitanBroadcastNotificationMethod.TEXT_MESSAGE;
import static swipe.android.titanHst.model.broadcasts.TitanBroadcastNotificationMethod.TWITTER;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanMediaAttachment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.hardware.TitanZone;
import swipe.android.titanHst.model.people.PeopleUser;

public class TitanPresetBroadcastMessage implements Serializable {
    public final String id;
    public final String message;
    public final String title;
    /**
     * The field-wise constructor stores the same value here and in recordingMediaId.
     */
    public String recordingURL;
    public String recordingMediaId;
    public final TitanOrgUnit orgUnit;
    private TitanDocumentType type;
    private Set<TitanRole> roles;
    private Set<TitanZone> zones;
    private Set<PeopleUser> individuals;
    public String mediaId;
    /**
     * Public and mutable. getJSON reads its membership directly.
     */
    public Set<TitanBroadcastNotificationMethod> notificationMethods;
    public TitanMediaAttachment mediaAttachment;

    /**
     * recordingURL is stored as the recording id too, so getJSON writes it as recordingMediaId
     * and, when it is non-null, writes an empty attachment even if a media id is set.
     * mediaAttachment stays null.
     */
    public TitanPresetBroadcastMessage(String id, String message, String title, String recordingURL, TitanOrgUnit orgUnit,
                                       Set<TitanZone> zones, Set<TitanRole> roles, Set<PeopleUser> individuals,
                                       String mediaId, TitanDocumentType type,
                                       Set<TitanBroadcastNotificationMethod> notificationMethods) {
        this.id = id;
        this.message = message;
        this.title = title;
        this.recordingURL = recordingURL;
        this.recordingMediaId = recordingURL;
        this.orgUnit = orgUnit;
        this.type = type;
        this.roles = roles;
        this.zones = zones;
        this.individuals = individuals;
        this.mediaId = mediaId;
        this.notificationMethods = notificationMethods;
    }

    public TitanPresetBroadcastMessage(JSONObject json, TitanOrgUnit orgUnit) {
        try {
            this.id = json.getString("id");

            // isNull is true both for a missing key and for an explicit JSON null.
            if (json.isNull("title")) {
                this.title = null;
            } else {
                this.title = json.getString("title");
            }

            this.message = json.getString("message");

            // optString gives an empty string when the key is absent. An explicit JSON null gives
            // a null field.
            this.recordingMediaId = json.opt("recordingMediaId") == JSONObject.NULL
                    ? null : json.optString("recordingMediaId");

            this.orgUnit = orgUnit;

            JSONObject jsonMediaAttachment = json.optJSONObject("attachment");
            if (jsonMediaAttachment != null) {
                // Parse failures inside TitanMediaAttachment are caught below and become a
                // creation exception.
                this.mediaAttachment = new TitanMediaAttachment(jsonMediaAttachment);
                // getJSON writes the attachment from these, as for a preset built from the form.
                this.mediaId = mediaAttachment.id;
                this.type = mediaAttachment.type;
            } else {
                this.mediaAttachment = null;
            }

            // An absent key, a JSON null, the text "null" and an empty string all leave
            // recordingURL null.
            if (!json.isNull("recordingURL")) {
                String recordingString = json.optString("recordingURL");

                if(recordingString.equals("null") || recordingString.isEmpty()){
                    this.recordingURL = null;
                } else {
                    this.recordingURL = recordingString;
                }


            } else {
                this.recordingURL = null;
            }

            // Always created, so hasRecipients and getJSON work even when there is no recipients
            // object.
            this.roles = new HashSet<>();
            this.zones = new HashSet<>();
            this.individuals = new HashSet<>();

            JSONObject jsonRecipients = json.optJSONObject("recipients");
            if(jsonRecipients != null) {
                JSONArray jsonRoles = jsonRecipients.optJSONArray("roles");
                if (jsonRoles != null) {
                    for (int i = 0; i < jsonRoles.length(); i++) {
                        JSONObject jsonRole = jsonRoles.optJSONObject(i);
                        if (jsonRole != null) {
                            // Roles are looked up by id in the given org unit, and ids it doesn't
                            // know are skipped. A null orgUnit with a non-empty roles array throws
                            // here, which ends in the creation exception.
                            TitanRole role = orgUnit.getRole(jsonRole.optString("id"));

                            if (role != null) {
                                this.roles.add(role);
                            }
                        }
                    }
                }

                JSONArray jsonZones = jsonRecipients.optJSONArray("zones");
                if (jsonZones != null) {
                    for (int i = 0; i < jsonZones.length(); i++) {
                        JSONObject jsonZone = jsonZones.optJSONObject(i);
                        if (jsonZone != null) {
                            // Zones are built from their JSON with the org unit, not filtered
                            // against it.
                            this.zones.add(new TitanZone(jsonZone, orgUnit));
                        }
                    }
                }

                JSONArray jsonUsers = jsonRecipients.optJSONArray("users");
                if (jsonUsers != null) {
                    for (int i = 0; i < jsonUsers.length(); i++) {
                        JSONObject jsonUser = jsonUsers.optJSONObject(i);
                        if (jsonUser != null) {
                            this.individuals.add(new PeopleUser(orgUnit, jsonUser));
                        }
                    }
                }
            }

            this.notificationMethods = new TreeSet<>(); // PUSH is always included
            this.notificationMethods.add(PUSH);

            JSONObject jsonNotificationMethods = json.optJSONObject("notificationMethods");
            if(jsonNotificationMethods != null){

                // Each method whose key() flag is true is added. Missing keys count as false, so a
                // notificationMethods object with no keys leaves only PUSH.
                for (TitanBroadcastNotificationMethod method : TitanBroadcastNotificationMethod.allMethods()){
                    if (jsonNotificationMethods.optBoolean(method.key(), false)) {
                        this.notificationMethods.add(method);
                    }
                }

            }

        }catch (Exception e) {
            // Any failure, including a missing id or message, aborts construction with this
            // exception.
            throw new TitanObjectCreationException(TitanPresetBroadcastMessage.class);
        }



    }

    /**
     * The id is not written. Sets and orgUnit must be non-null, because only JSONException is
     * caught, and empty recipient sets leave their key out of the recipients object.
     */
    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        JSONArray roleIds = new JSONArray();
        JSONArray zoneIds = new JSONArray();
        JSONArray userIds = new JSONArray();
        JSONObject recipientsObject = new JSONObject();
        JSONObject notificationMethodJson = new JSONObject();

        try {

            // Recipients Arrays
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

            json.put("message", message);
            json.put("title", title);

            // An empty string counts as non-null here. A preset whose source JSON had no
            // recordingMediaId therefore writes "" and an empty attachment.
            if (recordingMediaId != null) {
                json.put("recordingMediaId", recordingMediaId);
            }  else {
                // An empty object stands in for a missing recording id.
                json.put("recordingMediaId", new JSONObject());
            }

            json.put("orgUnit", orgUnit.id);

            if (roleIds != null) {
                recipientsObject.put("roles", roleIds);
            }

            if (zoneIds != null) {
                recipientsObject.put("zones", zoneIds);
            }

            if(userIds != null) {
                recipientsObject.put("users", userIds);
            }

            json.put("recipients", recipientsObject);

            // Attachments
            if (recordingMediaId == null && mediaId != null && type != null) {
                // Written only when there is no recording id and both media id and type are set.
                // Otherwise the attachment is an empty object.
                JSONObject attachment = new JSONObject();
                attachment.put("mediaId", mediaId);
                attachment.put("type", type.toString());

                json.put("attachment", attachment);
            } else  {
                json.put("attachment", new JSONObject());

            }

            // Only five flags are written. PUSH and CONFERENCE don't appear, unlike in
            // TitanNewBroadcast, which also writes conference.
            notificationMethodJson.put("sms", notificationMethods.contains(TEXT_MESSAGE));

            notificationMethodJson.put("email", notificationMethods.contains(EMAIL));

            notificationMethodJson.put("voice", notificationMethods.contains(AUTOCALL));

            notificationMethodJson.put("twitter", notificationMethods.contains(TWITTER));

            notificationMethodJson.put("facebook", notificationMethods.contains(FACEBOOK));

            json.put("notificationMethods", notificationMethodJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public Set<PeopleUser> getIndividuals(){
        return individuals;
    }

    public Set<TitanZone> getZones(){
        return zones;
    }

    public Set<TitanRole> getRoles() {
        return roles;
    }

    /**
     * True when at least one of the three sets is non-empty. The field-wise constructor stores its
     * sets as given, so they must be non-null for this call.
     */
    public boolean hasRecipients() {
        return !individuals.isEmpty() || !zones.isEmpty() || !roles.isEmpty();
    }
}
