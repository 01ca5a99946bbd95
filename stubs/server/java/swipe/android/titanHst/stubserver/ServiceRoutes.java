/*
 * Part of the stand-in server (see StubServer): the location service (/location: zones, zone
 * density notifications, location updates, contact-tracing identities and sessions), the IoT
 * service (/iot, in IotRoutes) and the medical service (/tmed: consent agreements). Lists come
 * from the seed and grow with what the app posts.
 */
package swipe.android.titanHst.stubserver;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServiceRoutes {
    private final Store st;
    private final IotRoutes iot;

    ServiceRoutes(Store st) {
        this.st = st;
        this.iot = new IotRoutes(st);
    }

    MockResponse handle(String service, Req r) throws Exception {
        if (r.user == null) return Req.unauthorized();
        if (!"v1".equals(r.seg(0))) return null;
        r.shift(1);
        switch (service) {
            case "location":
                return location(r, r.user);
            case "iot":
                return iot.handle(r, r.user);
            default:
                return tmed(r);
        }
    }

    private MockResponse location(Req r, Store.User u) throws Exception {
        if (r.is("GET", "zones")) {
            JSONArray zones = new JSONArray();
            for (JSONObject z : Store.objects(st.seed.optJSONArray("zones"))) {
                zones.put(new JSONObject(z.toString()).put("orgUnit", st.orgUnitRef(z.optString("orgUnit"))));
            }
            return Req.ok(new JSONObject().put("zones", zones));
        }
        if (r.is("GET", "zones", "populationdensity", "notifications")) {
            return zoneNotifications(r, u);
        }
        if (r.is("POST", "users", "location")) {
            JSONObject fix = r.obj("locationUpdate").optJSONObject("location");
            if (fix != null) {
                st.locations.put(u.id(), Req.o("latitude", fix.optDouble("latitude"), "longitude", fix.optDouble("longitude"),
                        "altitude", fix.optDouble("altitude", 0), "timestamp", Store.date(new java.util.Date(fix.optLong("timestamp"))),
                        "beacons", new JSONArray()));
                checkZoneDensity();
            }
            return Req.ok(null);
        }
        if (r.is("GET", "users", "*", "location")) {
            if (r.q("token") == null || !r.q("token").equals(st.manageTokens.get(r.seg(1)))) return Req.error(403, "FORBIDDEN", "Not allowed to see this user's location");
            JSONObject last = st.locations.get(r.seg(1));
            return last == null ? Req.notFound("Location") : Req.ok(new JSONObject().put("location", last));
        }
        if (r.is("POST", "users", "interactions", "identity")) {
            // One beacon UUID per account; major and minor tell its users apart, for a day.
            String accountId = r.json.optString("accountId");
            int n = st.tracingIdentities.size() + 1;
            JSONObject identity = Req.o("major", String.valueOf(100 + n), "minor", String.valueOf(n),
                    "expiration", System.currentTimeMillis() / 1000 + 24 * 3600);
            st.tracingIdentities.put(identity.getString("major") + "_" + identity.getString("minor"), new JSONObject(identity.toString())
                    .put("userId", u.id()).put("accountId", accountId).put("deviceId", r.json.optString("deviceId")));
            return Req.ok(Req.o("iBeaconUuid", java.util.UUID.nameUUIDFromBytes(accountId.getBytes()).toString(), "identity", identity));
        }
        if (r.is("POST", "users", "interactions")) {
            JSONObject seen = r.obj("userInteractions");
            JSONObject beacons = seen.optJSONObject("userIbeacons");
            for (String key : beacons == null ? new ArrayList<String>() : Store.keys(beacons)) {
                JSONObject peer = st.tracingIdentities.get(key);
                if (peer != null && peer.getString("accountId").equals(seen.optString("accountId"))) {
                    st.interactions.add(Req.o("userId", u.id(), "peerUserId", peer.getString("userId"), "accountId",
                            seen.optString("accountId"), "measurements", beacons.getJSONArray(key), "timestamp", seen.optLong("timestamp")));
                }
            }
            return Req.ok(null);
        }
        if (r.is(r.method, "users", "interactions", "sessions", "*")) {
            if (r.method.equals("DELETE")) {
                st.tracingSessions.remove(r.seg(3));
            } else {
                st.tracingSessions.put(r.seg(3), Req.o("userId", u.id(), "tracingStatus", r.json.optString("tracingStatus")));
            }
            return Req.ok(null);
        }
        return null;
    }

    /**
     * Zone density: a zone holds the users whose last fix lies within its circle. Going over its
     * threshold makes a notification for the zone's site.
     */
    private void checkZoneDensity() throws Exception {
        for (JSONObject z : Store.objects(st.seed.optJSONArray("zones"))) {
            if (!z.has("radius")) continue;
            int count = 0;
            for (JSONObject fix : st.locations.values()) {
                double north = (fix.optDouble("latitude") - z.optDouble("latitude")) * 111320;
                double east = (fix.optDouble("longitude") - z.optDouble("longitude")) * 111320 * Math.cos(Math.toRadians(z.optDouble("latitude")));
                if (Math.hypot(north, east) <= z.optDouble("radius")) count++;
            }
            String id = z.getString("id");
            if (count <= z.optInt("densityThreshold")) {
                st.zonesOverThreshold.remove(id);
            } else if (st.zonesOverThreshold.add(id)) {
                JSONObject zone = new JSONObject(z.toString()).put("orgUnit", st.orgUnitRef(z.optString("orgUnit")));
                st.zoneNotifications.add(0, Req.o("id", st.newId("zn"), "timestamp", Store.now(), "zone", zone,
                        "thresholdPassed", count, "thresholdPassedDurationSeconds", 0));
            }
        }
    }

    /** The notifications of the account's zones whose site lets the user receive them, a page at a time. */
    private MockResponse zoneNotifications(Req r, Store.User u) throws Exception {
        List<String> orgUnits = new ArrayList<>();
        for (JSONObject a : st.accounts) if (a.optString("id").equals(r.q("accountId"))) orgUnits = Store.strings(a.optJSONArray("orgUnits"));
        JSONArray list = new JSONArray();
        int size = r.qInt("size", 20);
        int skip = r.qInt("page", 0) * size;
        for (JSONObject n : st.zoneNotifications) {
            String ou = n.getJSONObject("zone").getJSONObject("orgUnit").getString("id");
            String role = st.memberships(u).get(ou);
            if (!orgUnits.contains(ou) || role == null || !st.roles.get(role).optBoolean("receiveZoneDensityNotifications")) continue;
            if (skip-- > 0) continue;
            if (list.length() < size) list.put(n);
        }
        return Req.ok(new JSONObject().put("notifications", list));
    }

    private MockResponse tmed(Req r) throws Exception {
        if (r.is("GET", "consentagreements")) {
            return Req.ok(Req.o("url", st.mediaUrl("media-consent"), "orgUnitId", r.q("orgUnitId")));
        }
        return null;
    }
}
