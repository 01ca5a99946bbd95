/*
 * Part of the stand-in server (see StubServer): the location service (/location: zones, zone
 * density notifications, location updates, contact-tracing identities and sessions), the IoT
 * service (/iot: beacons, assets, user tags, gateways, alert buttons) and the medical service
 * (/tmed: consent agreements). Lists come from the seed and grow with what the app posts.
 */
package swipe.android.titanHst.stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServiceRoutes {
    private final Store st;
    /** The last location each user sent. */
    private final Map<String, JSONObject> locations = new HashMap<>();
    private final Map<String, List<JSONObject>> devices = new HashMap<>();

    ServiceRoutes(Store st) {
        this.st = st;
    }

    MockResponse handle(String service, Req r) throws Exception {
        if (r.user == null) return Req.unauthorized();
        if (!"v1".equals(r.seg(0))) return null;
        r.shift(1);
        switch (service) {
            case "location":
                return location(r, r.user);
            case "iot":
                return iot(r, r.user);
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
            locations.put(u.id(), new JSONObject(r.json.toString()).put("timestamp", Store.now()));
            return Req.ok(null);
        }
        if (r.is("GET", "users", "*", "location")) {
            JSONObject last = locations.get(r.seg(1));
            return last == null ? Req.notFound("Location") : Req.ok(last);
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

    private MockResponse iot(Req r, Store.User u) throws Exception {
        String kind = r.seg(0);
        String key;
        switch (kind == null ? "" : kind) {
            case "beacons":
                key = "beacons";
                break;
            case "assets":
                key = "categories".equals(r.seg(1)) ? "categories" : "assets";
                break;
            case "usertags":
                key = "userTags";
                break;
            case "gateways":
                key = "gateways";
                break;
            case "panicbuttons":
                key = "panicButtons";
                break;
            default:
                return null;
        }
        List<JSONObject> list = devices.computeIfAbsent(key, k -> new ArrayList<>(Store.objects(st.seed.optJSONArray(k))));
        if (r.method.equals("GET") && (r.size() == 1 || (r.size() == 2 && key.equals("categories")))) {
            return Req.ok(Req.embedded(key, list, 0, 1000).put(key, new JSONArray(list)));
        }
        if (r.is("POST", "panicbuttons", "registrations") || r.is("POST", "assets", "categories")) {
            JSONObject d = new JSONObject(r.json.toString()).put("id", st.newId(key));
            list.add(d);
            return Req.ok(d);
        }
        if (r.is("POST", "beacons", "discovery")) {
            return Req.ok(null);
        }
        for (JSONObject d : list) {
            if (!d.optString("id").equals(r.seg(1))) continue;
            if (!r.method.equals("GET")) {
                for (String k : Store.keys(r.json)) d.put(k, r.json.get(k));
            }
            return Req.ok(d);
        }
        return r.method.equals("GET") ? Req.notFound("Device") : Req.ok(null);
    }

    private MockResponse tmed(Req r) throws Exception {
        if (r.is("GET", "consentagreements")) {
            return Req.ok(Req.o("url", st.base + "/media/files/media-plan", "orgUnitId", r.q("orgUnitId")));
        }
        return null;
    }
}
