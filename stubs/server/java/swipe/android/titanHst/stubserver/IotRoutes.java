/*
 * Part of the stand-in server (see StubServer): the IoT service (/iot/v1) with the devices of each
 * account, seeded from seed.json's "iot": gateways, location beacons, alert buttons (panicbuttons),
 * user tags, asset tags and their categories. An account's lists filter by org unit and name; the
 * lists without an account are the caller's own assigned buttons and tags. Alert buttons are
 * registered from the stock of made devices, by serial number, and assigned to a site's user.
 */
package swipe.android.titanHst.stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

final class IotRoutes {
    private final Store st;
    private final List<JSONObject> gateways, beacons, panicButtons, userTags, assets, categories;
    /** Made but unregistered alert buttons, by serial number. */
    private final List<JSONObject> stock = new ArrayList<>();

    IotRoutes(Store st) {
        this.st = st;
        gateways = st.devices("gateways");
        beacons = st.devices("beacons");
        panicButtons = st.devices("panicButtons");
        userTags = st.devices("userTags");
        assets = st.devices("assets");
        categories = st.devices("categories");
        JSONObject seed = st.seed.optJSONObject("iot");
        if (seed == null) return;
        try {
            for (JSONObject d : Store.objects(seed.optJSONArray("gateways"))) gateways.add(configured(d));
            for (JSONObject d : Store.objects(seed.optJSONArray("beacons"))) beacons.add(configured(d));
            for (JSONObject d : Store.objects(seed.optJSONArray("panicButtons"))) panicButtons.add(assigned(d, "registration"));
            for (JSONObject d : Store.objects(seed.optJSONArray("userTags"))) userTags.add(assigned(d, "assignment"));
            categories.addAll(Store.objects(seed.optJSONArray("categories")));
            for (JSONObject d : Store.objects(seed.optJSONArray("assets"))) {
                JSONObject a = new JSONObject(d.toString()).put("orgUnit", st.orgUnitRef(d.optString("orgUnit")));
                assets.add(a.put("category", category(d.optString("category"))));
            }
            stock.addAll(Store.objects(seed.optJSONArray("alertButtonStock")));
        } catch (Exception e) {
            throw new RuntimeException("Bad iot seed", e);
        }
    }

    /** A seeded device whose configuration names its org unit by id. */
    private JSONObject configured(JSONObject d) throws Exception {
        JSONObject device = new JSONObject(d.toString());
        JSONObject config = device.getJSONObject("configuration");
        config.put("orgUnit", st.orgUnitRef(config.optString("orgUnit")));
        return device;
    }

    /** A seeded button or tag whose holder ({orgUnit, user} ids) is under key. */
    private JSONObject assigned(JSONObject d, String key) throws Exception {
        JSONObject device = new JSONObject(d.toString());
        JSONObject holder = d.optJSONObject(key);
        if (holder != null) device.put(key, holder(holder.optString("orgUnit"), holder.optString("user")));
        return device;
    }

    private JSONObject holder(String orgUnitId, String userId) throws Exception {
        Store.User user = st.users.get(userId);
        return Req.o("orgUnit", st.orgUnitRef(orgUnitId), "user", Req.o("id", userId, "name", user == null ? "" : user.name()));
    }

    private Object category(String name) {
        for (JSONObject c : categories) {
            if (c.optString("name").equals(name) || c.optString("id").equals(name)) return c;
        }
        return JSONObject.NULL;
    }

    MockResponse handle(Req r, Store.User u) throws Exception {
        String kind = r.seg(0);
        if (kind == null) return null;
        switch (kind) {
            case "gateways":
                return configurable(r, "gateways", gateways);
            case "beacons":
                return configurable(r, "beacons", beacons);
            case "panicbuttons":
                return panicButtons(r, u);
            case "usertags":
                return userTags(r, u);
            case "assets":
                return "categories".equals(r.seg(1)) ? categories(r) : assets(r);
            default:
                return null;
        }
    }

    /** The account's devices of a list, narrowed by ?orgUnits=, ?name= or ?search= (%..% wildcards). */
    private List<JSONObject> listed(Req r, List<JSONObject> all, String orgUnitPath, String namePath) {
        List<String> orgUnits = r.q("orgUnits") == null ? null : Arrays.asList(r.q("orgUnits").split(","));
        String name = r.q("name") != null ? r.q("name") : r.q("search");
        name = name == null ? "" : name.replace("%", "").toLowerCase();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject d : all) {
            if (!d.optString("accountId").equals(r.q("accountId"))) continue;
            if (orgUnits != null && !orgUnits.contains(at(d, orgUnitPath))) continue;
            if (!name.isEmpty() && !(at(d, namePath) + " " + d.optString("serialNumber")).toLowerCase().contains(name)) continue;
            list.add(d);
        }
        return list;
    }

    /** The text at a dotted path of d, "" when missing. */
    private static String at(JSONObject d, String path) {
        String[] keys = path.split("\\.");
        JSONObject o = d;
        for (int i = 0; i < keys.length - 1 && o != null; i++) o = o.optJSONObject(keys[i]);
        return o == null ? "" : o.optString(keys[keys.length - 1]);
    }

    private static MockResponse page(String key, List<JSONObject> list, Req r) throws Exception {
        int size = r.qInt("size", 1000);
        int from = r.qInt("page", 0) * size;
        JSONArray page = new JSONArray();
        for (int i = from; i < list.size() && page.length() < size; i++) page.put(list.get(i));
        return Req.ok(new JSONObject().put(key, page).put("total", list.size()));
    }

    /** Gateways and location beacons: list, one, and PATCH {configuration: {...}}. */
    private MockResponse configurable(Req r, String key, List<JSONObject> list) throws Exception {
        if (r.is("GET", key)) return page(key, listed(r, list, "configuration.orgUnit.id", "configuration.name"), r);
        JSONObject d = r.size() == 2 ? Store.byId(list, r.seg(1)) : null;
        if (d == null) return r.size() == 2 ? Req.notFound("Device") : null;
        if (r.is("GET", key, "*")) return Req.ok(d);
        if (r.is("PATCH", key, "*")) {
            JSONObject change = r.obj("configuration");
            JSONObject config = d.getJSONObject("configuration");
            for (String k : Store.keys(change)) {
                if (k.equals("orgUnit")) config.put("orgUnit", st.orgUnitRef(change.getString(k)));
                else if (k.equals("mediaId")) config.put("media", media(change.opt(k)));
                else config.put(k, change.get(k));
            }
            return Req.ok(d);
        }
        return null;
    }

    private Object media(Object mediaId) throws Exception {
        for (JSONObject m : st.media) {
            if (m.optString("id").equals(String.valueOf(mediaId))) {
                return Req.o("id", m.optString("id"), "url", m.optString("url"), "previewUrl", m.optString("url"), "type", "image");
            }
        }
        return JSONObject.NULL;
    }

    private MockResponse panicButtons(Req r, Store.User u) throws Exception {
        if (r.is("GET", "panicbuttons")) {
            if (r.q("accountId") != null) return page("panicButtons", listed(r, panicButtons, "registration.orgUnit.id", "registration.user.name"), r);
            return Req.ok(new JSONObject().put("panicButtons", new JSONArray(holdersOwn(panicButtons, "registration", u))));
        }
        if (r.is("POST", "panicbuttons", "registrations")) {
            JSONObject reg = r.obj("registration");
            String serial = reg.optString("serialNumber");
            for (JSONObject d : panicButtons) {
                if (d.optString("serialNumber").equalsIgnoreCase(serial)) return Req.error(409, "ALREADY_REGISTERED", "Alert button already registered");
            }
            for (JSONObject made : stock) {
                if (!made.optString("serialNumber").equalsIgnoreCase(serial)) continue;
                if (!made.optString("advertisingUrl").equals(reg.optString("advertisingUrl"))) break;
                JSONObject d = new JSONObject(made.toString()).put("id", st.newId("panicbutton"))
                        .put("accountId", reg.optString("accountId")).put("inTestingMode", false);
                panicButtons.add(d);
                return Req.ok(d);
            }
            return Req.error(404, "NOT_FOUND", "No alert button with this serial number and URL");
        }
        JSONObject d = r.size() >= 2 ? Store.byId(panicButtons, r.seg(1)) : null;
        if (d == null) return r.size() >= 2 ? Req.notFound("Alert button") : null;
        if (r.is("PUT", "panicbuttons", "*", "assignment")) {
            JSONObject a = r.obj("assignment");
            return Req.ok(d.put("registration", holder(a.optString("orgUnitId"), a.optString("userId"))));
        }
        if (r.is("DELETE", "panicbuttons", "*", "assignment")) {
            d.remove("registration");
            return Req.ok(d);
        }
        if (r.is("POST", "panicbuttons", "*", "testing", "start")) return Req.ok(d.put("inTestingMode", true));
        if (r.is("POST", "panicbuttons", "*", "testing", "success")) {
            return Req.ok(d.put("inTestingMode", false).put("lastTested", Store.now()));
        }
        if (r.is("POST", "panicbuttons", "*", "discovery")) {
            return Req.ok(d.put("lastTriggered", Store.now()).put("lastLocation", r.obj("discovery").optJSONObject("location")));
        }
        return null;
    }

    /** The devices whose holder (registration or assignment) is this user. */
    private static List<JSONObject> holdersOwn(List<JSONObject> list, String key, Store.User u) {
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject d : list) {
            if (at(d, key + ".user.id").equals(u.id())) own.add(d);
        }
        return own;
    }

    private MockResponse userTags(Req r, Store.User u) throws Exception {
        if (r.is("GET", "usertags")) {
            if (r.q("accountId") != null) return page("userTags", listed(r, userTags, "assignment.orgUnit.id", "assignment.user.name"), r);
            return Req.ok(new JSONObject().put("userTags", new JSONArray(holdersOwn(userTags, "assignment", u))));
        }
        JSONObject d = r.size() >= 2 ? Store.byId(userTags, r.seg(1)) : null;
        if (d == null) return r.size() >= 2 ? Req.notFound("User tag") : null;
        if (r.is("PUT", "usertags", "*", "assignment")) {
            JSONObject a = r.obj("assignment");
            return Req.ok(d.put("assignment", holder(a.optString("orgUnitId"), a.optString("userId"))));
        }
        if (r.is("DELETE", "usertags", "*", "assignment")) {
            d.remove("assignment");
            return Req.ok(d);
        }
        return null;
    }

    private MockResponse assets(Req r) throws Exception {
        if (r.is("GET", "assets")) return page("assets", listed(r, assets, "orgUnit.id", "name"), r);
        JSONObject d = r.size() == 2 ? Store.byId(assets, r.seg(1)) : null;
        if (d == null) return r.size() == 2 ? Req.notFound("Asset") : null;
        if (r.is("GET", "assets", "*")) return Req.ok(d);
        if (r.is("PATCH", "assets", "*")) {
            JSONObject change = r.obj("asset");
            for (String k : Store.keys(change)) {
                if (k.equals("orgUnit")) d.put("orgUnit", st.orgUnitRef(change.getString(k)));
                else if (k.equals("category")) d.put("category", category(change.getString(k)));
                else if (k.equals("mediaId")) d.put("media", media(change.opt(k)));
                else d.put(k, change.get(k));
            }
            return Req.ok(d);
        }
        return null;
    }

    private MockResponse categories(Req r) throws Exception {
        if (r.is("GET", "assets", "categories")) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject c : categories) {
                if (c.optString("accountId").equals(r.q("accountId"))) list.add(c);
            }
            return Req.ok(new JSONObject().put("categories", new JSONArray(list)));
        }
        if (r.is("POST", "assets", "categories")) {
            JSONObject c = r.obj("category");
            if (c.optString("name").trim().isEmpty()) return Req.error(400, "INVALID_PARAMETERS", "A category needs a name");
            JSONObject made = Req.o("id", st.newId("category"), "accountId", c.optString("accountId"), "name", c.optString("name"));
            categories.add(made);
            return Req.ok(new JSONObject().put("category", made));
        }
        return null;
    }
}
