/*
 * Part of the stand-in server (see StubServer): the location service (/location: zones, zone
 * density notifications, location updates, contact-tracing identities and sessions), the IoT
 * service (/iot, in IotRoutes) and the medical service (/tmed: consent agreements). Lists come
 * from the seed and grow with what the app posts.
 */
package swipe.android.titanHst.stubserver;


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
            return Req.ok(new JSONObject().put("notifications", new JSONArray()));
        }
        if (r.is("POST", "users", "location")) {
            JSONObject fix = r.obj("locationUpdate").optJSONObject("location");
            if (fix != null) {
                st.locations.put(u.id(), Req.o("latitude", fix.optDouble("latitude"), "longitude", fix.optDouble("longitude"),
                        "altitude", fix.optDouble("altitude", 0), "timestamp", Store.date(new java.util.Date(fix.optLong("timestamp"))),
                        "beacons", new JSONArray()));
            }
            return Req.ok(null);
        }
        if (r.is("GET", "users", "*", "location")) {
            if (r.q("token") == null || !r.q("token").equals(st.manageTokens.get(r.seg(1)))) return Req.error(403, "FORBIDDEN", "Not allowed to see this user's location");
            JSONObject last = st.locations.get(r.seg(1));
            return last == null ? Req.notFound("Location") : Req.ok(new JSONObject().put("location", last));
        }
        if (r.is("POST", "users", "interactions", "identity")) {
            return Req.ok(Req.o("identity", Req.o("id", st.newId("identity"), "serialNumber", r.json.optString("serialNumber"),
                    "accountId", r.json.optString("accountId"), "iBeaconUuid", "946D0776-5DE6-45D6-B215-CCDE11A972FF",
                    "major", 1, "minor", 1)));
        }
        if (r.size() >= 2 && r.seg(0).equals("users") && r.seg(1).equals("interactions")) {
            return Req.ok(null);
        }
        return null;
    }

    private MockResponse tmed(Req r) throws Exception {
        if (r.is("GET", "consentagreements")) {
            return Req.ok(Req.o("url", st.mediaUrl("media-consent"), "orgUnitId", r.q("orgUnitId")));
        }
        return null;
    }
}
