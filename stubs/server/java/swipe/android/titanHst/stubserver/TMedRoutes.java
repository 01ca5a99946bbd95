/*
 * Part of the stand-in server (see StubServer): a core's medical requests (tMed). A medical
 * request is an alert marked "medical", kept with the other alerts, so its messages, end and
 * video call go through the alert routes of CoreRoutes. Here: sending one, the lists for senders
 * and providers, acknowledging (assigning), inviting a provider, the providers of a site and the
 * video call with its recording.
 */
package swipe.android.titanHst.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers a core's medical-request calls from the in-memory Store, treating a request as an entry
 * of st.alerts flagged medical, so it shares the alert list and its message lists. handle first
 * serves the provider list and the send and list calls, then finds the request by id and answers
 * not found to anyone canSee rejects. A provider is a member whose role in the request's org unit
 * has medicalProvider set; acknowledging stores the assignee in _embedded.assignedUser and will
 * not replace another assignee unless forced. Inviting adds a user id to addedUsers at most once,
 * and videoCall files a recording only for the assigned provider's calls, and only when the first
 * call asked for recording.
 */
final class TMedRoutes {
    private final Store st;

    TMedRoutes(Store st) {
        this.st = st;
    }

    /** Who may see a medical request: its sender, the site's providers and invited providers. */
    static boolean canSee(Store st, Store.User u, JSONObject request) {
        return request.optString("senderId").equals(u.id()) || provider(st, u, request.optString("orgUnit"))
                || Store.strings(request.optJSONArray("addedUsers")).contains(u.id());
    }

    private static boolean provider(Store st, Store.User u, String orgUnit) {
        String role = st.memberships(u).get(orgUnit);
        return role != null && st.roles.get(role).optBoolean("medicalProvider");
    }

    MockResponse handle(Req r, Store.User u) throws Exception {
        if (r.is("GET", "people", "medicalproviders")) return providers(r.q("orgUnit"));
        if (!"alerts".equals(r.seg(0))) return null;
        if (r.is("POST", "alerts", "medical")) return send(u, r.obj("alert"));
        if (r.is("GET", "alerts", "medical")) return list(r, u);
        boolean medicalPath = "medical".equals(r.seg(1));
        JSONObject request = request(medicalPath ? r.seg(2) : r.seg(1));
        if (request == null) return medicalPath ? Req.notFound("Medical request") : null;
        if (!canSee(st, u, request)) return Req.notFound("Medical request");
        if (r.is("POST", "alerts", "medical", "*", "acknowledge")) {
            JSONObject ack = r.obj("acknowledgement");
            boolean force = "1".equals(r.q("force")) || ack.optBoolean("force");
            Store.User assignee = ack.has("user") ? st.users.get(ack.optString("user")) : u;
            JSONObject assigned = request.getJSONObject("_embedded").optJSONObject("assignedUser");
            if (assignee == null || !provider(st, assignee, request.optString("orgUnit"))) return Req.error(403, "UNAUTHORIZED_ACCESS", "Not a medical provider of this site");
            if (assigned != null && !assigned.optString("id").equals(assignee.id()) && !force) return Req.error(409, "ALREADY_ACKNOWLEDGED", "The medical request is already acknowledged");
            request.getJSONObject("_embedded").put("assignedUser", Req.o("id", assignee.id(), "name", assignee.name()));
            return Req.ok(request);
        }
        if (r.is("DELETE", "alerts", "medical", "*", "acknowledge")) {
            request.getJSONObject("_embedded").remove("assignedUser");
            return Req.ok(request);
        }
        if (r.is("PUT", "alerts", "medical", "*", "invitation", "*")) {
            Store.User invited = st.users.get(r.seg(4));
            if (invited == null || !st.can(invited, "medicalProvider")) return Req.notFound("Medical provider");
            if (!Store.strings(request.getJSONArray("addedUsers")).contains(invited.id())) request.getJSONArray("addedUsers").put(invited.id());
            return Req.ok(request);
        }
        if (r.is("GET", "alerts", "*", "videocall")) return videoCall(request, u, "1".equals(r.q("record")));
        return null;
    }

    private MockResponse send(Store.User u, JSONObject in) throws Exception {
        String ou = in.optString("orgUnit");
        String role = st.memberships(u).get(ou);
        if (role == null || !st.roles.get(role).optBoolean("sendMedicalRequests")) return Req.error(403, "UNAUTHORIZED_ACCESS", "Not allowed to send medical requests here");
        for (JSONObject a : st.alerts) {
            if (a.optBoolean("medical") && a.optBoolean("active") && a.optString("senderId").equals(u.id()) && a.optString("orgUnit").equals(ou)) {
                return Req.error(400, "ALREADY_EXISTS", "A medical request is already active for this site");
            }
        }
        boolean valid = in.optBoolean("validLocation");
        String id = st.newId("medical");
        JSONObject request = Req.o("id", id, "clientId", id, "medical", true, "active", true, "messageCount", 0,
                "triggeredOn", Store.now(), "conference", false, "ongoingVideoCall", false, "unreadMessages", 0,
                "validLocation", valid, "orgUnit", ou, "senderId", u.id(),
                "_embedded", Req.o("user", st.person(u, ou), "orgUnit", st.orgUnitRef(ou)),
                "longitude", in.optDouble("longitude", 0), "latitude", in.optDouble("latitude", 0), "altitude", in.optDouble("altitude", 0),
                "lastLongitude", in.optDouble("longitude", 0), "lastLatitude", in.optDouble("latitude", 0), "lastAltitude", in.optDouble("altitude", 0),
                "locationTimestamp", System.currentTimeMillis(), "markers", new JSONArray(), "beaconData", new JSONArray(),
                "addedUsers", new JSONArray(), "files", new JSONArray());
        st.alerts.add(0, request);
        st.alertMessages.put(id, new ArrayList<>());
        return Req.ok(request);
    }

    /** Waiting: active and unassigned; treating: active and assigned; discharged: ended. */
    private MockResponse list(Req r, Store.User u) throws Exception {
        List<String> orgUnits = r.q("orgUnits") == null ? null : Arrays.asList(r.q("orgUnits").split(","));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : st.alerts) {
            if (!a.optBoolean("medical") || !canSee(st, u, a)) continue;
            if (r.q("active") != null && a.optBoolean("active") != r.q("active").equals("1")) continue;
            boolean assigned = a.getJSONObject("_embedded").has("assignedUser");
            if (r.q("acknowledged") != null && assigned != r.q("acknowledged").equals("1")) continue;
            if (r.q("user") != null && !a.optString("senderId").equals(r.q("user"))) continue;
            if (orgUnits != null && !orgUnits.contains(a.optString("orgUnit"))) continue;
            list.add(a);
        }
        return Req.ok(Req.embedded("alerts", list, r.qInt("offset", 0), r.qInt("limit", 20)));
    }

    private MockResponse providers(String orgUnit) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (Store.User p : st.members(orgUnit, null)) {
            if (provider(st, p, orgUnit)) list.add(ChatRoutes.chatUser(st, p));
        }
        return Req.ok(Req.embedded("users", list, 0, 100));
    }

    /**
     * Joins the request's video room. The first call decides recording; each call that the assigned
     * provider makes on a recorded request adds its recording to the request's files.
     */
    private MockResponse videoCall(JSONObject request, Store.User u, boolean record) throws Exception {
        String id = request.getString("id");
        request.put("ongoingVideoCall", true);
        if (!request.has("recordingVideo")) request.put("recordingVideo", record);
        JSONObject assigned = request.getJSONObject("_embedded").optJSONObject("assignedUser");
        if (request.getBoolean("recordingVideo") && assigned != null && assigned.optString("id").equals(u.id())) {
            String mediaId = st.addMedia("Recording.mp4", "video/mp4", ("recording of " + id).getBytes(StandardCharsets.UTF_8)).getString("id");
            request.getJSONArray("files").put(Req.o("id", st.newId("file"), "timestamp", Store.now(), "url", st.mediaUrl(mediaId), "mediaId", mediaId));
        }
        return Req.ok(Req.o("token", "stand-in-video-" + u.id(), "room", "medical-" + id,
                "audioTrackName", "audio-" + u.id(), "videoTrackName", "video-" + u.id()));
    }

    private JSONObject request(String id) {
        for (JSONObject a : st.alerts) if (a.optBoolean("medical") && a.optString("id").equals(id)) return a;
        return null;
    }
}
