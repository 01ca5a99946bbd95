/*
 * Part of the stand-in server (see StubServer): a core, under /core/<core id>/api/v1 and /api/v3.
 * Alerts and their messages, markers and invitees; broadcasts, scheduled broadcasts, presets,
 * deliveries and comments; org units, people and user groups. The other areas of a core
 * are in CoreAreas.
 */
package swipe.android.titanHst.stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

final class CoreRoutes {
    private final Store st;
    final CoreAreas areas;
    private final TMedRoutes tmed;

    CoreRoutes(Store st) {
        this.st = st;
        this.areas = new CoreAreas(st);
        this.tmed = new TMedRoutes(st);
    }

    MockResponse handle(Req r) throws Exception {
        if (!"api".equals(r.seg(0))) return null;
        boolean v3 = "v3".equals(r.seg(1));
        r.shift(2);
        if (r.user == null) return Req.unauthorized();
        if (v3 && r.is("GET", "presetbroadcasts")) return presets(r.user);
        MockResponse res = tmed.handle(r, r.user);
        if (res == null) res = alerts(r, r.user);
        if (res == null) res = broadcasts(r, r.user);
        if (res == null) res = misc(r, r.user);
        if (res == null) res = areas.handle(r, r.user);
        return res;
    }

    // ---- alerts

    private MockResponse alerts(Req r, Store.User u) throws Exception {
        if (r.is("POST", "alerts")) {
            JSONObject in = r.obj("alert");
            String ou = in.optString("orgUnit");
            String role = st.memberships(u).get(ou);
            JSONObject type = st.alertTypes.get(in.optString("type"));
            if (role == null || type == null || !st.roles.get(role).optBoolean("sendAlerts")) return Req.error(403, "UNAUTHORIZED_ACCESS", "Cannot send this alert");
            JSONObject config = st.orgUnits.get(ou).optJSONObject("configuration");
            if (config == null || !config.optBoolean("allowMultipleAlerts")) {
                for (JSONObject a : st.alerts) {
                    if (a.optBoolean("active") && a.optString("senderId").equals(u.id()) && a.optString("orgUnit").equals(ou)) {
                        return Req.error(400, "ALREADY_EXISTS", "An alert is already active for this site");
                    }
                }
            }
            boolean valid = in.optBoolean("validLocation", in.has("latitude"));
            String id = st.newId("alert");
            JSONObject alert = Req.o("id", id, "clientId", in.optString("clientId", id), "active", true, "messageCount", 0,
                    "triggeredOn", Store.now(), "conference", false, "ongoingVideoCall", false, "unreadMessages", 0,
                    "validLocation", valid, "orgUnit", ou, "senderId", u.id(),
                    "type", Req.o("id", type.getString("id"), "name", type.optString("name"), "icon", type.optString("icon")),
                    "_embedded", Req.o("user", st.person(u, ou), "orgUnit", st.orgUnitRef(ou)),
                    "longitude", in.optDouble("longitude", 0), "latitude", in.optDouble("latitude", 0), "altitude", in.optDouble("altitude", 0),
                    "lastLongitude", in.optDouble("longitude", 0), "lastLatitude", in.optDouble("latitude", 0), "lastAltitude", in.optDouble("altitude", 0),
                    "locationTimestamp", System.currentTimeMillis(), "markers", new JSONArray(), "beaconData", new JSONArray(),
                    "addedUsers", new JSONArray());
            st.alerts.add(0, alert);
            st.alertMessages.put(id, new ArrayList<>());
            return Req.ok(alert);
        }
        if (r.is("GET", "alerts")) {
            List<JSONObject> list = new ArrayList<>();
            String active = r.q("active");
            for (JSONObject a : st.alerts) {
                if (a.optBoolean("medical") || !canSee(u, a)) continue;
                if (active != null && a.optBoolean("active") != active.equals("1")) continue;
                if (r.q("user") != null && !a.optString("senderId").equals(r.q("user"))) continue;
                list.add(a);
            }
            return Req.ok(Req.embedded("alerts", list, r.qInt("offset", 0), r.qInt("limit", 100)));
        }
        if (!"alerts".equals(r.seg(0)) && !"alertmessages".equals(r.seg(0))) return null;
        if (r.is("POST", "alertmessages")) {
            JSONObject in = r.obj("alertMessage");
            JSONObject alert = alert(in.optString("alert"));
            if (alert == null) return Req.notFound("Alert");
            return Req.ok(addMessage(alert, u, in.optString("message"), in.optString("contentMimeType", "text/plain"), null, in.optString("clientMessageId", null)));
        }
        if (r.is("GET", "alertmessages", "*")) {
            for (List<JSONObject> messages : st.alertMessages.values()) {
                for (JSONObject m : messages) if (m.optString("id").equals(r.seg(1))) return Req.ok(m);
            }
            return Req.notFound("Alert message");
        }
        JSONObject alert = alert(r.seg(1));
        if (alert == null || !canSee(u, alert)) return Req.notFound("Alert");
        String id = alert.getString("id");
        if (r.is("GET", "alerts", "*")) return Req.ok(alert);
        if (r.is("DELETE", "alerts", "*")) {
            alert.put("active", false);
            addMessage(alert, u, u.name() + " ended the alert", "event/ended", null, null);
            return Req.ok(alert);
        }
        if (r.is("PUT", "alerts", "*", "reactivate")) {
            alert.put("active", true);
            addMessage(alert, u, u.name() + " reactivated the alert", "event/reactivated", null, null);
            return Req.ok(alert);
        }
        if (r.is("GET", "alerts", "*", "messages")) {
            List<JSONObject> list = new ArrayList<>(st.alertMessages.get(id));
            Collections.reverse(list);
            String from = r.q("fromMessage");
            if (from != null) {
                List<JSONObject> newer = new ArrayList<>();
                for (JSONObject m : list) {
                    if (m.optString("id").equals(from)) break;
                    newer.add(m);
                }
                list = newer;
            }
            return Req.ok(Req.embedded("alertMessages", list, r.qInt("offset", 0), r.qInt("limit", 20)));
        }
        if (r.is("POST", "alerts", "*", "messages")) {
            if (!alert.optBoolean("active")) return Req.error(400, "BAD_REQUEST", "The alert is inactive");
            JSONObject media = r.obj("media");
            String mediaId = media.optString("id");
            return Req.ok(addMessage(alert, u, "", media.optString("type", "image"), mediaId, r.json.optString("clientMessageId", null)));
        }
        if (r.is("POST", "alerts", "*", "markers")) {
            JSONObject in = r.obj("marker");
            alert.getJSONArray("markers").put(Req.o("id", st.newId("marker"), "message", in.optString("message"),
                    "longitude", in.optDouble("longitude", 0), "latitude", in.optDouble("latitude", 0), "altitude", 0,
                    "user", st.person(u, alert.optString("orgUnit"))));
            return Req.ok(alert);
        }
        if (r.is("DELETE", "alerts", "*", "markers", "*")) {
            return HubRoutes.remove(alert.getJSONArray("markers"), "id", r.seg(3)) ? Req.ok(alert) : Req.notFound("Marker");
        }
        if (r.is("GET", "alerts", "*", "addedusers")) {
            JSONArray users = new JSONArray();
            for (String userId : Store.strings(alert.getJSONArray("addedUsers"))) {
                if (st.users.containsKey(userId)) users.put(st.person(st.users.get(userId), alert.optString("orgUnit")));
            }
            return Req.ok(new JSONObject().put("users", users));
        }
        if (r.is("POST", "alerts", "*", "addedusers", "*")) {
            if (!st.users.containsKey(r.seg(3))) return Req.notFound("User");
            if (!Store.strings(alert.getJSONArray("addedUsers")).contains(r.seg(3))) alert.getJSONArray("addedUsers").put(r.seg(3));
            addMessage(alert, u, st.users.get(r.seg(3)).name() + " was added to the alert", "event/added", null, null);
            return Req.ok(alert);
        }
        if (r.is("DELETE", "alerts", "*", "addedusers", "*")) {
            JSONArray added = alert.getJSONArray("addedUsers");
            for (int i = 0; i < added.length(); i++) if (added.optString(i).equals(r.seg(3))) added.remove(i);
            return Req.ok(alert);
        }
        if (r.is("POST", "alerts", "*", "conference")) {
            alert.put("conference", true);
            if (!Store.strings(alert.optJSONArray("conferenceUsers")).contains(u.id())) alert.append("conferenceUsers", u.id());
            return Req.ok(Req.o("twilioToken", "stand-in-token-" + u.id(), "room", "alert-" + id, "conferenceNumber", "+15550100"));
        }
        if (r.is("GET", "alerts", "*", "conference")) {
            JSONArray participants = new JSONArray();
            for (String p : Store.strings(alert.optJSONArray("conferenceUsers"))) participants.put(Req.o("_embedded", Req.o("user", st.person(st.users.get(p), alert.optString("orgUnit")))));
            return Req.ok(new JSONObject().put("participants", participants));
        }
        if (r.is("GET", "alerts", "*", "videocall")) {
            alert.put("ongoingVideoCall", true);
            return Req.ok(Req.o("token", Req.videoToken(u), "room", "alert-" + id,
                    "audioTrackName", "audio-" + u.id(), "videoTrackName", "video-" + u.id()));
        }
        return null;
    }

    private JSONObject alert(String id) {
        return Store.byId(st.alerts, id);
    }

    private boolean canSee(Store.User u, JSONObject alert) {
        if (alert.optBoolean("medical")) return TMedRoutes.canSee(st, u, alert);
        if (alert.optString("senderId").equals(u.id())) return true;
        if (Store.strings(alert.optJSONArray("addedUsers")).contains(u.id())) return true;
        String role = st.memberships(u).get(alert.optString("orgUnit"));
        return role != null && st.roles.get(role).optBoolean("receiveAlerts");
    }

    private JSONObject addMessage(JSONObject alert, Store.User u, String text, String mime, String mediaId, String clientId) throws Exception {
        long micros = System.currentTimeMillis() * 1000L + st.alertMessages.get(alert.getString("id")).size();
        JSONObject m = Req.o("id", st.newId("am"), "alert", alert.getString("id"), "message", text,
                "contentPath", mediaId == null ? null : st.mediaUrl(mediaId), "contentMimeType", mime,
                "previewUrl", mediaId == null ? null : st.mediaUrl(mediaId), "microTimeStamp", (double) micros,
                "clientMessageId", clientId, "timestamp", Store.now(),
                "_embedded", Req.o("user", st.person(u, alert.optString("orgUnit"))));
        st.alertMessages.get(alert.getString("id")).add(m);
        alert.put("messageCount", st.alertMessages.get(alert.getString("id")).size());
        return m;
    }

    // ---- broadcasts

    private MockResponse broadcasts(Req r, Store.User u) throws Exception {
        if (r.is("POST", "broadcasts") || r.is("POST", "scheduledbroadcasts")) {
            return sendBroadcast(u, r.obj("broadcast"), r.seg(0).equals("scheduledbroadcasts"));
        }
        if (r.is("GET", "broadcasts") || r.is("GET", "scheduledbroadcasts")) {
            boolean scheduled = r.seg(0).equals("scheduledbroadcasts");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject b : st.broadcasts) {
                if (scheduled ? b.optBoolean("scheduled") && b.optString("senderId").equals(u.id())
                        : !isPending(b) && recipients(b).contains(u.id())) {
                    list.add(view(b, u));
                }
            }
            return Req.ok(Req.embedded("broadcasts", list, r.qInt("offset", 0), r.qInt("limit", 20)));
        }
        if (r.is("POST", "broadcastdeliveries")) {
            JSONObject b = broadcast(r.obj("broadcastDelivery").optString("broadcast"));
            if (b == null) return Req.notFound("Broadcast");
            st.readBy.computeIfAbsent(b.getString("id"), k -> new LinkedHashSet<>()).add(u.id());
            return Req.ok(Req.o("broadcastDelivery", Req.o("id", st.newId("bd"), "broadcast", b.getString("id"), "read", true)));
        }
        if (!"broadcasts".equals(r.seg(0)) || r.size() < 2) return null;
        JSONObject b = broadcast(r.seg(1));
        if (b == null || !(recipients(b).contains(u.id()) || b.optString("senderId").equals(u.id()))) return Req.notFound("Broadcast");
        if (r.is("GET", "broadcasts", "*")) return Req.ok(translated(view(b, u), r.q("language")));
        if (r.is("DELETE", "broadcasts", "*")) {
            st.broadcasts.remove(b);
            return Req.ok(null);
        }
        if (r.is("PATCH", "broadcasts", "*")) {
            JSONObject in = r.obj("broadcast");
            for (String k : Store.keys(in)) b.put(k, in.get(k));
            return Req.ok(view(b, u));
        }
        List<JSONObject> list = st.comments.computeIfAbsent(b.getString("id"), k -> new ArrayList<>());
        if (r.is("GET", "broadcasts", "*", "comments")) {
            List<JSONObject> page = new ArrayList<>();
            for (JSONObject c : list) if (r.q("id") == null || c.optString("id").equals(r.q("id"))) page.add(translated(new JSONObject(c.toString()), r.q("language")));
            return Req.ok(Req.embedded("comments", page, r.qInt("offset", 0), r.qInt("limit", 50)));
        }
        if (r.is("POST", "broadcasts", "*", "comments")) {
            JSONObject c = Req.o("id", st.newId("comment"), "message", r.obj("comment").optString("message"), "timestamp", Store.now(),
                    "metadata", new JSONObject(), "_embedded", Req.o("user", st.person(u, b.optString("orgUnit"))));
            list.add(c);
            return Req.ok(c);
        }
        return null;
    }

    /** The subject and message in the asked language, by the stand-in translation of Store. */
    private static JSONObject translated(JSONObject o, String language) throws Exception {
        for (String k : new String[]{"subject", "message"}) if (o.has(k)) o.put(k, Store.translate(o.optString(k), language));
        return o;
    }

    private MockResponse sendBroadcast(Store.User u, JSONObject in, boolean scheduled) throws Exception {
        String ou = in.optString("orgUnit");
        String role = st.memberships(u).get(ou);
        if (role == null || !st.roles.get(role).optBoolean("sendBroadcastMessage")) return Req.error(403, "UNAUTHORIZED_ACCESS", "Cannot send broadcasts here");
        String id = st.newId("broadcast");
        JSONObject b = new JSONObject(in.toString());
        List<String> roleIds = Store.strings(in.optJSONArray("roles"));
        Set<String> to = new LinkedHashSet<>();
        if (!roleIds.isEmpty()) to.addAll(st.userIds(st.members(ou, roleIds)));
        for (String userId : Store.strings(in.optJSONArray("recipients"))) if (st.users.containsKey(userId)) to.add(userId);
        to.add(u.id());
        JSONArray files = new JSONArray();
        for (JSONObject a : Store.objects(in.optJSONArray("attachments"))) files.put(st.fileJson(a.optString("mediaId"), a.optString("type")));
        b.put("id", id).put("senderId", u.id()).put("recipientIds", new JSONArray(to)).put("roles", areas.roleRefs(roleIds))
                .put("zones", new JSONArray()).put("files", files).put("comments", 0).put("version", 1)
                .put("triggeredOn", Store.now()).put("scheduled", scheduled || in.optBoolean("scheduled"))
                .put("recipientCount", to.size() - 1)
                .put("recordingURL", in.has("recordingMediaId") ? st.mediaUrl(in.optString("recordingMediaId")) : JSONObject.NULL)
                .put("_embedded", Req.o("user", st.person(u, ou), "orgUnit", st.orgUnitRef(ou)));
        st.broadcasts.add(0, b);
        st.readBy.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(u.id());
        return Req.ok(view(b, u));
    }

    private boolean isPending(JSONObject b) {
        if (!b.optBoolean("scheduled")) return false;
        try {
            Date at = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US).parse(b.optString("scheduledTime"));
            return at.after(new Date());
        } catch (Exception e) {
            return false;
        }
    }

    private List<String> recipients(JSONObject b) {
        return Store.strings(b.optJSONArray("recipientIds"));
    }

    private JSONObject broadcast(String id) {
        return Store.byId(st.broadcasts, id);
    }

    private JSONObject view(JSONObject b, Store.User u) throws Exception {
        JSONObject v = new JSONObject(b.toString());
        v.remove("recipientIds");
        Set<String> read = st.readBy.get(b.getString("id"));
        v.put("read", read != null && read.contains(u.id()));
        List<JSONObject> c = st.comments.get(b.getString("id"));
        v.put("comments", c == null ? 0 : c.size());
        return v;
    }

    // ---- presets

    private MockResponse presets(Store.User u) throws Exception {
        JSONObject byOrgUnit = new JSONObject();
        for (String ou : st.memberships(u).keySet()) {
            JSONArray list = new JSONArray();
            for (JSONObject p : st.presets) if (p.optString("orgUnit").equals(ou)) list.put(p);
            byOrgUnit.put(ou, list);
        }
        return Req.ok(new JSONObject().put("presetBroadcasts", byOrgUnit));
    }

    private JSONObject presetJson(String id, JSONObject in) throws Exception {
        JSONObject p = new JSONObject(in.toString()).put("id", id);
        JSONObject rec = in.optJSONObject("recipients") != null ? in.optJSONObject("recipients") : new JSONObject();
        JSONObject recipients = new JSONObject();
        for (String key : new String[]{"roles", "zones", "users"}) {
            JSONArray refs = new JSONArray();
            for (String ref : Store.strings(rec.optJSONArray(key))) {
                Store.User user = key.equals("users") ? st.users.get(ref) : null;
                refs.put(user != null ? st.person(user, in.optString("orgUnit")) : Req.o("id", ref, "name", ref));
            }
            recipients.put(key, refs);
        }
        p.put("recipients", recipients);
        String recording = in.optString("recordingMediaId", "");
        p.put("recordingURL", recording.isEmpty() || recording.startsWith("{") ? JSONObject.NULL : st.mediaUrl(recording));
        JSONObject attachment = in.optJSONObject("attachment");
        if (attachment != null && attachment.has("mediaId")) {
            JSONObject m = st.mediaRecord(attachment.optString("mediaId"));
            p.put("attachment", Req.o("mediaId", attachment.optString("mediaId"), "type", attachment.optString("type"),
                    "filename", m == null ? "Media" : m.optString("name"), "url", st.mediaUrl(attachment.optString("mediaId"))));
        } else {
            p.remove("attachment");
        }
        return p;
    }

    // ---- org units, people, groups

    private MockResponse misc(Req r, Store.User u) throws Exception {
        if (r.is("POST", "presetbroadcasts")) {
            JSONObject p = presetJson(st.newId("preset"), r.obj("presetBroadcast"));
            st.presets.add(p);
            return Req.ok(new JSONObject().put("presetBroadcast", p));
        }
        if (r.is("PATCH", "presetbroadcasts", "*") || r.is("DELETE", "presetbroadcasts", "*")) {
            for (int i = 0; i < st.presets.size(); i++) {
                if (st.presets.get(i).optString("id").equals(r.seg(1))) {
                    if (r.method.equals("DELETE")) {
                        st.presets.remove(i);
                        return Req.ok(null);
                    }
                    st.presets.set(i, presetJson(r.seg(1), r.obj("presetBroadcast")));
                    return Req.ok(new JSONObject().put("presetBroadcast", st.presets.get(i)));
                }
            }
            return Req.notFound("Preset");
        }
        if (r.is("GET", "orgunits", "*") && !"files".equals(r.seg(1))) {
            if (!st.memberships(u).containsKey(r.seg(1))) return Req.notFound("Org unit");
            return Req.ok(st.orgUnitJson(r.seg(1)));
        }
        if (r.is("GET", "people")) {
            List<JSONObject> list = new ArrayList<>();
            String ouFilter = r.q("orgUnit") != null ? r.q("orgUnit") : r.q("orgUnits");
            String search = r.q("search") == null ? "" : r.q("search").replace("%", "").toLowerCase();
            for (Store.User other : st.users.values()) {
                Set<String> shared = new LinkedHashSet<>(st.memberships(other).keySet());
                shared.retainAll(st.memberships(u).keySet());
                if (shared.isEmpty() || (ouFilter != null && !shared.contains(ouFilter))) continue;
                if (!(other.name() + " " + other.username()).toLowerCase().contains(search)) continue;
                if (r.q("enabledPermissions") != null && !st.can(other, r.q("enabledPermissions"))) continue;
                JSONObject person = st.person(other, ouFilter != null ? ouFilter : shared.iterator().next());
                if ("1".equals(r.q("manage")) && st.can(u, "userTrackingAdmin")) {
                    JSONObject last = st.locations.get(other.id());
                    person.put("manageToken", st.manageToken(other)).put("locationUpdateTimestamp", last == null ? null : last.optString("timestamp"));
                }
                list.add(person);
            }
            return Req.ok(Req.embedded("users", list, r.qInt("offset", 0), r.qInt("limit", 50)));
        }
        if (r.is("GET", "usergroups", "me")) {
            JSONArray groups = new JSONArray();
            for (String ou : st.memberships(u).keySet()) {
                JSONObject config = st.orgUnits.get(ou).optJSONObject("configuration");
                if (config == null || !config.optBoolean("userGroupsEnabled")) continue;
                JSONArray members = new JSONArray();
                JSONArray admins = new JSONArray();
                for (Store.User m : st.members(ou, null)) {
                    String roleId = st.memberships(m).get(ou);
                    JSONObject entry = Req.o("user", st.person(m, ou), "role", st.roles.get(roleId));
                    (st.roles.get(roleId).optBoolean("manageUsers") ? admins : members).put(entry);
                }
                groups.put(Req.o("id", "group-" + ou, "type", "family", "orgUnit", ou, "admins", admins, "members", members));
            }
            return Req.ok(new JSONObject().put("userGroups", groups));
        }
        return null;
    }
}
