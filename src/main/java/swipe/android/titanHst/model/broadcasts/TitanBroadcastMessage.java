/*
 * Models one broadcast message in an org unit. There are four ways to build one: from server JSON
 * with a known org unit, from server JSON whose org unit is found among a user's memberships, from
 * a locally composed TitanNewBroadcast, or from a mesh peer payload. The JSON-based paths all go
 * through parseJson, which also stores the raw text in originalJSON. The local path instead
 * serializes itself with objectToJson into the same shape parseJson reads. Every constructor wraps
 * any failure in TitanObjectCreationException, keeping the cause's message.
 */
package swipe.android.titanHst.model.broadcasts;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanFile;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.hardware.TitanZone;
import swipe.android.titanHst.model.peers.TitanPeerPayload;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanBroadcastMessage implements Serializable {
    public static final String TAG = "TitanBroadcastMessage";
    private TitanOrgUnit orgUnit;
    private String id, clientMessageId, senderName, senderEmail, message, subject, senderRole, recordingUrl;
    private boolean read;
    private List<TitanRole> sentToRoles;
    private List<TitanZone> sentToZones;
    private int commentsCount;
    private Date creationDate;
    public boolean generated;
    public boolean isEmergency;
    public boolean scheduled;
    public String scheduleInterval;
    public Date scheduledTime, scheduledEndTime;
    public int recipientCount;
    public int version;
    private List<TitanFile> files = new ArrayList<>();
    private Set<TitanBroadcastNotificationMethod> notificationMethods;

    /**
     * True for broadcasts created on the phone or received over the mesh,
     * false for those parsed from server JSON.
     */
    public boolean fromMesh;

    /**
     * The raw JSON this broadcast was built from.
     */
    public String originalJSON;

    public Set<TitanBroadcastNotificationMethod> getNotificationMethods() {
        return notificationMethods;
    }

    public String getRecordingUrl() {
        return recordingUrl;
    }

    public List<TitanFile> getFiles() {
        return files;
    }

    public String getOriginalJSON() {
        return originalJSON;
    }

    /**
     * Broadcast Message Object that parses with parseJson()
     */
    public TitanBroadcastMessage(JSONObject json, TitanOrgUnit orgUnit) {
        // The org unit is stored before parsing so it is set even though parseJson receives it as
        // a parameter. Roles are resolved against that parameter.
        this.orgUnit = orgUnit;
        this.fromMesh = false;
        try {
            parseJson(json, orgUnit);
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanBroadcastMessage.class, e.getMessage());
        }
    }

    /**
     * Broadcast Message Object that parses with parseJson()
     *
     * @throws TitanObjectCreationException
     */
    public TitanBroadcastMessage(JSONObject json, TitanUser user) throws TitanObjectCreationException {
        try {
            // The org unit id comes from "_embedded" when present, otherwise from the top-level "orgUnit" field.
            JSONObject orgUnitJson = json.optJSONObject("_embedded");
            // If "_embedded" exists but lacks "orgUnit", getJSONObject throws and construction
            // fails. It does not fall back to the top-level field.
            String orgUnitId = orgUnitJson != null ? orgUnitJson.getJSONObject("orgUnit").getString("id") : json.getString("orgUnit");
            // Returns null when the user has no membership in that org unit. The throw on the next
            // line is caught below and rewrapped with its message.
            TitanOrgUnit orgUnit = findOrgUnit(orgUnitId, user.memberships);
            if (orgUnit == null) throw new TitanObjectCreationException(TitanObjectCreationException.class, "Org Unit is null!");
            this.orgUnit = orgUnit;
            parseJson(json, orgUnit);
            // fromMesh is set only after parsing succeeds, because an exception leaves the object
            // unconstructed.
            this.fromMesh = false;
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanBroadcastMessage.class, e.getMessage());
        }
    }

    /**
     * Used for local broadcasts i.e. those created from the app
     */
    public TitanBroadcastMessage(TitanNewBroadcast newBroadcast, String userId, String userName, String userRole, TitanUser currentUser) throws TitanObjectCreationException {
        try {
            TitanOrgUnit orgUnit = newBroadcast.getOrgUnit();
            if (orgUnit == null) throw new TitanObjectCreationException(TitanObjectCreationException.class, "Org Unit is null!");
            this.orgUnit = orgUnit;
            // A locally created broadcast has no server id yet, so both id and clientMessageId
            // take the client-generated id.
            this.id = newBroadcast.getClientMessageId();
            this.clientMessageId = newBroadcast.getClientMessageId();
            this.message = newBroadcast.getMessage();
            this.subject = newBroadcast.getSubject();
            this.senderName = userName;
            this.senderRole = userRole;
            this.senderEmail = null;
            this.commentsCount = 0;
            this.recordingUrl = null;
            // Copies the roles and zones into new lists, so later edits to the new-broadcast's
            // collections do not change this message. The elements themselves are shared.
            this.sentToRoles = new ArrayList<>(newBroadcast.getRoles());
            this.sentToZones = new ArrayList<>(newBroadcast.getZones());
            this.creationDate = TitanUtils.getCurrentDate();
            this.generated = false;
            this.isEmergency = false;
            this.scheduled = newBroadcast.isScheduled();
            this.scheduleInterval = newBroadcast.getScheduleInterval();
            this.scheduledTime = newBroadcast.getScheduledTime();
            this.scheduledEndTime = newBroadcast.getScheduledEndTime();
            this.recipientCount = newBroadcast.getRecipientCount();
            if(userId == null || !currentUser.id.equals(userId))
                this.read = false;

            // objectToJson returns null on any internal failure. In that case originalJSON falls
            // back to the new-broadcast's own JSON.
            JSONObject json = objectToJson();
            if(json != null)
                this.originalJSON = json.toString();
            else
                this.originalJSON = newBroadcast.getJSON().toString();
            this.fromMesh = true;
        } catch (Exception e) {
            // Logs the source JSON before rethrowing. If getJSON itself throws here, that
            // exception escapes instead of the wrapped one.
            Log.e("BROADCASTMESSAGE_ERROR", newBroadcast.getJSON().toString());
            throw new TitanObjectCreationException(TitanBroadcastMessage.class, e.getMessage());
        }
    }

    /**
     * This constructor is used by the mesh to create broadcasts from the payload
     */
    public TitanBroadcastMessage(TitanPeerPayload payload, TitanUser currentUser) throws TitanObjectCreationException {
        try {
            // The payload content must be JSON text; otherwise the JSONObject constructor throws
            // and construction fails.
            JSONObject json = new JSONObject(payload.content);
            String orgUnitId = json.optString("orgUnit", null);
            // Treats a missing, empty, or literal "null" org unit id as absent, then requires
            // "_embedded.orgUnit.id". If neither is present, construction fails.
            if(StringUtils.isEmpty(orgUnitId) || orgUnitId.equals("null"))
                orgUnitId = json.getJSONObject("_embedded").getJSONObject("orgUnit").getString("id");
            TitanOrgUnit orgUnit = findOrgUnit(orgUnitId, currentUser.memberships);
            if (orgUnit == null) throw new TitanObjectCreationException(TitanObjectCreationException.class, "Org Unit is null!");
            this.orgUnit = orgUnit;
            parseJson(json, orgUnit);
            // These fields are still null only when the JSON had no "_embedded" block. In that
            // case the sender's details come from the payload. When "_embedded" exists without
            // "user", parseJson sets them to "" instead, and no fallback happens.
            if (senderName == null) senderName = payload.sender.name;
            if (senderRole == null) senderRole = payload.sender.role;
            // A message from another peer is forced unread. The current user's own message keeps
            // the "read" value from the JSON.
            if (!currentUser.id.equals(payload.sender.id)) this.read = false;
            this.fromMesh = true;
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanBroadcastMessage.class, e.getMessage());
        }
    }

    private void parseJson(JSONObject json, TitanOrgUnit orgUnit) throws Exception {
        //parse json
        this.originalJSON = json.toString();
        this.clientMessageId = json.optString("clientMessageId", null);
        // id and clientMessageId fill in for each other. {"id":"42"} gives clientMessageId "42".
        // {"clientMessageId":"c1"} with no id gives id "c1". The literal text "null" counts as
        // missing.
        this.id = json.optString("id", clientMessageId);
        if(clientMessageId == null || clientMessageId.equals("null"))
            clientMessageId = id;
        this.read = json.optBoolean("read", false);
        // "message" is the only required key here; its absence throws and aborts construction.
        this.message = json.getString("message");
        this.subject = json.optString("subject");
        this.commentsCount = json.optInt("comments");
        this.generated = json.optBoolean("generated");
        this.isEmergency = json.optBoolean("isEmergency");
        String dateStr = json.optString("triggeredOn", null);
        // A missing "triggeredOn" makes the creation date the moment of parsing.
        if (dateStr == null) this.creationDate = new Date();
        else this.creationDate = TitanUtils.extractDate(dateStr);
        scheduled = json.optBoolean("scheduled");
        String scheduledTime = json.optString("scheduledTime");
        // optString returns "" for a missing key, so scheduledTime is parsed only when it holds
        // real text. Otherwise the field stays null.
        if(!scheduledTime.equals("null") && !scheduledTime.isEmpty())
            this.scheduledTime = TitanUtils.extractDate(scheduledTime);
        scheduledTime = json.optString("scheduledEndTime");
        if(!scheduledTime.equals("null") && !scheduledTime.isEmpty())
            this.scheduledEndTime = TitanUtils.extractDate(scheduledTime);
        // A missing interval becomes "", not null, because of optString's default.
        scheduleInterval = json.optString("scheduleInterval");
        recipientCount = json.optInt("recipientCount");
        version = json.optInt("version");
        //This sets the recordingURL if one exists (this means audio message)
        if (!json.isNull("recordingURL")) {
            String rURL = json.optString("recordingURL");
            if (rURL != null && rURL.isEmpty()) {
                this.recordingUrl = null;
            } else {
                this.recordingUrl = rURL;
            }
        } else {
            this.recordingUrl = null;
        }
        //parse arrays and nested jsons
        sentToRoles = new ArrayList<>();
        JSONArray rolesArray = json.optJSONArray("roles");
        if (rolesArray != null) {
            for (int i = 0; i < rolesArray.length(); i++) {
                JSONObject recipientJson = rolesArray.optJSONObject(i);
                if (recipientJson == null) continue;
                // A role id that the org unit does not know is silently dropped, as are array
                // entries that are not objects.
                TitanRole titanRole = orgUnit.getRole(recipientJson.optString("id"));
                if (titanRole != null) sentToRoles.add(titanRole);
            }
        }
        sentToZones = new ArrayList<>();
        JSONArray zonesArray = json.optJSONArray("zones");
        if (zonesArray != null) {
            for (int i = 0; i < zonesArray.length(); i++) {
                JSONObject recipientJson = zonesArray.optJSONObject(i);
                if (recipientJson == null) continue;
                // Zones are not filtered against the org unit; every object entry becomes a zone.
                TitanZone titanZone = new TitanZone(recipientJson, orgUnit);
                sentToZones.add(titanZone);
            }
        }
        notificationMethods = new HashSet<>();
        // A TreeSet of enum values iterates in declaration order, so PUSH comes first regardless
        // of how methods are added.
        notificationMethods = new TreeSet<>();
        // Push is always included; other methods are enabled by the "notificationMethods" flags.
        notificationMethods.add(TitanBroadcastNotificationMethod.PUSH);
        JSONObject methodsJson = json.optJSONObject("notificationMethods");
        if(methodsJson != null) {
            // Each method is enabled by a boolean under its key(). For example
            // {"sms":true,"voice":false} yields {PUSH, TEXT_MESSAGE}. A "push":false flag cannot
            // remove PUSH. Flags for methods that allMethods omits are ignored.
            for(TitanBroadcastNotificationMethod method : TitanBroadcastNotificationMethod.allMethods()) {
                boolean enabled = methodsJson.optBoolean(method.key(), false);
                if(enabled)
                    notificationMethods.add(method);
            }
        }

        JSONObject embeddedJson = json.optJSONObject("_embedded");
        if (embeddedJson != null) {
            JSONObject senderJson = embeddedJson.optJSONObject("user");
            //set sender information
            if (senderJson != null) {
                // With a user object present, a missing name gives null, while a missing or null
                // role or email gives "". Without "_embedded" at all, these fields are left
                // untouched.
                senderName = senderJson.optString("name", null);
                senderRole = senderJson.isNull("role") ? "" : senderJson.optString("role");
                senderEmail = senderJson.isNull("email") ? "" : senderJson.optString("email");
            } else {
                senderName = senderEmail = senderRole = "";
            }
        }
        JSONArray filesJSONArray = json.optJSONArray("files");
        if (filesJSONArray != null) {
            for (int i = 0; i < filesJSONArray.length(); i++) {
                // getJSONObject throws on a non-object entry and aborts construction. Roles and
                // zones skip such entries instead.
                JSONObject fileJson = filesJSONArray.getJSONObject(i);
                files.add(new TitanFile(fileJson));
            }
        }
    }

    /**
     * Linear scan that returns the first membership whose org unit id matches, or null if none
     * does. A null orgUnitId throws NullPointerException.
     */
    private TitanOrgUnit findOrgUnit(String orgUnitId, List<TitanMembership> memberships) {
        //searches the memberships for the org unit with the given id
        for (TitanMembership m : memberships) {
            if (orgUnitId.equals(m.orgUnit.id)) return m.orgUnit;
        }
        return null;
    }

    private List<String> changeToRoleIds(Set<TitanRole> roles) {
        //converts set of roles into list of ids
        List<String> roleIdList = new ArrayList<>();
        for (TitanRole r : roles) {
            roleIdList.add(r.id);
        }
        return roleIdList;
    }

    /**
     * Builds JSON in the shape parseJson reads, with the sender and org unit under "_embedded",
     * roles as {id,name} objects and zones as {id} objects. Putting a null value removes the key,
     * so a null scheduled time or recordingURL is left out and reads back as absent. Returns null
     * on any failure.
     */
    private JSONObject objectToJson() {
        try{
            JSONObject json = new JSONObject();
            json.put("triggeredOn", TitanUtils.convertToCoreDateFormat(creationDate));
            json.put("generated", generated);
            json.put("isEmergency", isEmergency);
            json.put("scheduled", scheduled);
            json.put("scheduledTime", scheduledTime == null ? null : TitanUtils.convertToCoreDateFormat(scheduledTime));
            json.put("scheduledEndTime", scheduledEndTime == null ? null : TitanUtils.convertToCoreDateFormat(scheduledEndTime));
            json.put("scheduleInterval", scheduleInterval);
            json.put("clientMessageId", clientMessageId);
            json.put("read", read);

            JSONObject jsonEm = new JSONObject();
            JSONObject user = new JSONObject();
            JSONObject orgUnit = new JSONObject();

            user.put("name", senderName);
            user.put("email", senderEmail);
            user.put("role", senderRole);
            // Needs this.orgUnit to be set, which every constructor ensures before calling this.
            orgUnit.put("id", this.orgUnit.id);
            orgUnit.put("name", this.orgUnit.name);
            jsonEm.put("orgUnit", orgUnit);
            jsonEm.put("user", user);

            json.put("_embedded", jsonEm);
            json.put("recordingURL", this.recordingUrl);
            JSONArray jsonArrayFiles = new JSONArray();
            for (TitanFile file : getFiles()){
                //files are not serialized yet
            }
            json.put("files", jsonArrayFiles);


            json.put("id", this.id);

            //Set a roles jsonArray
            JSONArray jsonSentToRoles = new JSONArray();
            for (TitanRole titanRole : this.sentToRoles) {
                JSONObject roleJson = new JSONObject();
                roleJson.put("id", titanRole.id);
                roleJson.put("name", titanRole.name);
                jsonSentToRoles.put(roleJson);
            }
            json.put("roles", jsonSentToRoles);

            //Set a zones jsonArray
            JSONArray jsonSentToZones = new JSONArray();
            for (TitanZone titanZone : this.sentToZones) {
                JSONObject zoneJson = new JSONObject();
                zoneJson.put("id", titanZone.getId());
                jsonSentToZones.put(zoneJson);
            }
            json.put("zones", jsonSentToZones);
            json.put("comments", commentsCount);
            json.put("recordingMediaId", null);
            json.put("message", message);
            json.put("subject", subject);
            return json;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Read state is the only flag with a setter. Note that the mesh and local constructors may
     * already have forced it to false.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getSubject() {
        return subject;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getClientId() {
        return clientMessageId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderRole() {
        return senderRole;
    }

    public Date getCreatedDate() {
        return creationDate;
    }

    public TitanOrgUnit getOrgUnit() {
        return orgUnit;
    }

    public int getRecipientCount() {
        return recipientCount;
    }

    public List<TitanRole> getRecipientRoles() {
        return sentToRoles;
    }

    public List<TitanZone> getRecipientZones() {
        return sentToZones;
    }
}
