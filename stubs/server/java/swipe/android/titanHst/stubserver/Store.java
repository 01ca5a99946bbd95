/*
 * Part of the stand-in server (see StubServer): the in-memory state that every route reads and
 * changes, seeded from seed.json, and the JSON views of users, org units and tokens that the app
 * parses.
 */
package swipe.android.titanHst.stubserver;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Store {

    /** One account holder; rec is the seed record and changes in place. */
    public static final class User {
        public final JSONObject rec;

        User(JSONObject rec) {
            this.rec = rec;
        }

        public String id() {
            return rec.optString("id");
        }

        public String username() {
            return rec.optString("username");
        }

        public String name() {
            return rec.optString("firstName") + " " + rec.optString("lastName");
        }

        JSONArray list(String key) {
            JSONArray a = rec.optJSONArray(key);
            if (a == null) {
                a = new JSONArray();
                try {
                    rec.put(key, a);
                } catch (Exception ignored) {
                }
            }
            return a;
        }
    }

    String base;
    String verificationCode;
    private byte[] ca, cert, pk;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    final Map<String, JSONObject> roles = new LinkedHashMap<>();
    final Map<String, JSONObject> alertTypes = new LinkedHashMap<>();
    final Map<String, JSONObject> orgUnits = new LinkedHashMap<>();
    final List<JSONObject> accounts = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> accessTokens = new HashMap<>();
    final Map<String, String> refreshTokens = new HashMap<>();
    final Map<String, String> linkTokens = new HashMap<>();
    JSONObject seed;

    /** Shared lists of the routes; each entry is the JSON the app is sent. */
    final List<JSONObject> alerts = new ArrayList<>();
    final Map<String, List<JSONObject>> alertMessages = new HashMap<>();
    final List<JSONObject> broadcasts = new ArrayList<>();
    final Map<String, List<JSONObject>> comments = new HashMap<>();
    final Map<String, Set<String>> readBy = new HashMap<>();
    final List<JSONObject> presets = new ArrayList<>();
    /** Of CoreAreas: locked-down role ids by org unit id; polls and status requests, their answers by user id. */
    final Map<String, List<String>> lockdowns = new LinkedHashMap<>();
    final List<JSONObject> polls = new ArrayList<>();
    final Map<String, Map<String, JSONObject>> pollReplies = new HashMap<>();
    final List<JSONObject> statusRequests = new ArrayList<>();
    final Map<String, Map<String, JSONObject>> statusResponses = new HashMap<>();
    /** Of the location service: zone density notifications, newest first, and the zones now over their threshold. */
    final List<JSONObject> zoneNotifications = new ArrayList<>();
    final Set<String> zonesOverThreshold = new LinkedHashSet<>();
    final List<JSONObject> media = new ArrayList<>();
    final Map<String, byte[]> mediaBytes = new HashMap<>();
    /** Per user id, the last location the user's device sent. */
    final Map<String, JSONObject> locations = new HashMap<>();
    /** Per user id, the token that lets user-tracking admins read that user's location. */
    final Map<String, String> manageTokens = new HashMap<>();
    /** Of contact tracing: sessions (status) by session id, issued beacon identities by "major_minor", recorded interactions. */
    final Map<String, JSONObject> tracingSessions = new HashMap<>();
    final Map<String, JSONObject> tracingIdentities = new LinkedHashMap<>();
    final List<JSONObject> interactions = new ArrayList<>();
    /** The IoT service's lists by kind: gateways, beacons, panicButtons, userTags, assets, categories. */
    private final Map<String, List<JSONObject>> devices = new HashMap<>();

    void load(String base) {
        this.base = base;
        try {
            seed = new JSONObject(readSeed());
            verificationCode = seed.optString("verificationCode", "1234");
            JSONObject creds = seed.getJSONObject("credentials");
            ca = Base64.getDecoder().decode(creds.getString("ca"));
            cert = Base64.getDecoder().decode(creds.getString("cert"));
            pk = Base64.getDecoder().decode(creds.getString("pk"));
            for (JSONObject o : objects(seed.optJSONArray("roles"))) roles.put(o.getString("id"), o);
            for (JSONObject o : objects(seed.optJSONArray("alertTypes"))) alertTypes.put(o.getString("id"), o);
            for (JSONObject o : objects(seed.optJSONArray("orgUnits"))) orgUnits.put(o.getString("id"), o);
            accounts.addAll(objects(seed.optJSONArray("accounts")));
            for (JSONObject o : objects(seed.optJSONArray("users"))) users.put(o.getString("id"), new User(o));
            JSONObject links = seed.optJSONObject("linkTokens");
            if (links != null) {
                for (String k : keys(links)) linkTokens.put(k, links.getString(k));
            }
            for (JSONObject m : objects(seed.optJSONArray("media"))) {
                String id = m.getString("id");
                mediaBytes.put(id, m.has("base64") ? java.util.Base64.getDecoder().decode(m.getString("base64")) : m.optString("text").getBytes(StandardCharsets.UTF_8));
                media.add(new JSONObject().put("id", id).put("name", m.optString("name"))
                        .put("mimeType", m.optString("mimeType")).put("status", "READY").put("url", mediaUrl(id)));
            }
        } catch (Exception e) {
            throw new RuntimeException("Bad seed.json", e);
        }
    }

    private static String readSeed() throws Exception {
        try (InputStream s = Store.class.getResourceAsStream("/seed.json")) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) list.add(o);
        }
        return list;
    }

    static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.optString(i));
        return list;
    }

    static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) list.add(it.next());
        return list;
    }

    /** The entry of the list with this id, or null. */
    static JSONObject byId(List<JSONObject> list, String id) {
        for (JSONObject o : list) if (o.optString("id").equals(id)) return o;
        return null;
    }

    /** Stand-in for the server's machine translation: the text marked with the language code. */
    static String translate(String text, String language) {
        return language == null || language.equals("original") || text.isEmpty() ? text : "[" + language + "] " + text;
    }

    String newId(String prefix) {
        return prefix + "-" + (nextId++);
    }

    static String now() {
        return date(new Date());
    }

    static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    String coreUrl(String coreId) {
        return base + "/core/" + coreId;
    }

    String mediaUrl(String mediaId) {
        return base + "/media/files/" + mediaId;
    }

    // ---- users

    User userByName(String username) {
        for (User u : users.values()) {
            if (u.username().equalsIgnoreCase(username)) return u;
        }
        return null;
    }

    /** For tests: the user with this user name, or null. */
    public synchronized User user(String username) {
        return userByName(username);
    }

    /** For tests: the role with this id, as the server sends it in memberships. */
    public synchronized JSONObject role(String roleId) {
        return roles.get(roleId);
    }

    /** The IoT devices of one kind (for tests too); the list the IoT routes change. */
    public synchronized List<JSONObject> devices(String kind) {
        return devices.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    /** For tests: the alerts, newest first, and the messages of one alert, oldest first. */
    public List<JSONObject> alerts() {
        return alerts;
    }

    public List<JSONObject> alertMessages(String alertId) {
        return alertMessages.getOrDefault(alertId, new ArrayList<>());
    }

    /** The chat service's conversations and their messages, oldest first (for tests too). */
    final List<JSONObject> conversations = new ArrayList<>();
    final Map<String, List<JSONObject>> chatMessages = new HashMap<>();
    /** The tips of the cores and their messages, oldest first (for tests too). */
    final List<JSONObject> tips = new ArrayList<>();
    final Map<String, List<JSONObject>> tipMessages = new HashMap<>();

    public synchronized List<JSONObject> conversations() {
        return new ArrayList<>(conversations);
    }

    public synchronized List<JSONObject> chatMessages(String conversationId) {
        return new ArrayList<>(chatMessages.getOrDefault(conversationId, new ArrayList<>()));
    }

    public synchronized List<JSONObject> tips() {
        return new ArrayList<>(tips);
    }

    public synchronized List<JSONObject> tipMessages(String tipId) {
        return new ArrayList<>(tipMessages.getOrDefault(tipId, new ArrayList<>()));
    }

    /** For tests: the bytes stored under a media id, or null. */
    public synchronized byte[] mediaBytes(String mediaId) {
        return mediaBytes.get(mediaId);
    }

    /** For tests: a fresh access token of the user, as a log-in on another device gives. */
    public synchronized String accessToken(String username) {
        String token = "at-" + token();
        accessTokens.put(token, userByName(username).id());
        return token;
    }

    /** For tests: broadcasts (scheduled ones too) and presets as the server holds them, newest broadcast first. */
    public synchronized List<JSONObject> broadcasts() {
        return new ArrayList<>(broadcasts);
    }

    public synchronized List<JSONObject> comments(String broadcastId) {
        return new ArrayList<>(comments.getOrDefault(broadcastId, new ArrayList<>()));
    }

    public synchronized List<JSONObject> presets() {
        return new ArrayList<>(presets);
    }

    /** For tests: the locked-down role ids by org unit id. */
    public synchronized Map<String, List<String>> lockdowns() {
        return new LinkedHashMap<>(lockdowns);
    }

    /** For tests: the zone density notifications, newest first. */
    public synchronized List<JSONObject> zoneNotifications() {
        return new ArrayList<>(zoneNotifications);
    }

    /** For tests: polls and status requests, newest first, and their answers by user id. */
    public synchronized List<JSONObject> polls() {
        return new ArrayList<>(polls);
    }

    public synchronized Map<String, JSONObject> pollReplies(String pollId) {
        return new LinkedHashMap<>(pollReplies.getOrDefault(pollId, new HashMap<>()));
    }

    public synchronized List<JSONObject> statusRequests() {
        return new ArrayList<>(statusRequests);
    }

    public synchronized Map<String, JSONObject> statusResponses(String requestId) {
        return new LinkedHashMap<>(statusResponses.getOrDefault(requestId, new HashMap<>()));
    }

    /** For tests: the last location this user's device sent, or null. */
    public synchronized JSONObject location(String userId) {
        return locations.get(userId);
    }

    /** For tests: the tracing session with this id (userId, tracingStatus), or null. */
    public synchronized JSONObject tracingSession(String sessionId) {
        return tracingSessions.get(sessionId);
    }

    /** For tests: the beacon identities issued so far, each with userId, accountId, major and minor. */
    public synchronized List<JSONObject> tracingIdentities() {
        return new ArrayList<>(tracingIdentities.values());
    }

    /** For tests: the interactions the devices reported, each with userId, peerUserId and accountId. */
    public synchronized List<JSONObject> interactions() {
        return new ArrayList<>(interactions);
    }

    /** For tests: the link tokens the server has issued (e-mailed links), token to user or email id. */
    public synchronized Map<String, String> links() {
        return new HashMap<>(linkTokens);
    }

    User userForAccessToken(String token) {
        String id = token == null ? null : accessTokens.get(token);
        return id == null ? null : users.get(id);
    }

    /** The org unit ids the user is a member of, with the role id of each. */
    Map<String, String> memberships(User u) {
        Map<String, String> m = new LinkedHashMap<>();
        for (JSONObject mb : objects(u.rec.optJSONArray("memberships"))) m.put(mb.optString("orgUnit"), mb.optString("role"));
        return m;
    }

    boolean can(User u, String permission) {
        for (String role : memberships(u).values()) {
            JSONObject r = roles.get(role);
            if (r != null && r.optBoolean(permission)) return true;
        }
        return false;
    }

    /** The users holding one of roleIds (any role when empty) in the org unit. */
    List<User> members(String orgUnitId, List<String> roleIds) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            String role = memberships(u).get(orgUnitId);
            if (role != null && (roleIds == null || roleIds.isEmpty() || roleIds.contains(role))) list.add(u);
        }
        return list;
    }

    /** The sender object the cores embed under _embedded.user. */
    JSONObject person(User u, String orgUnitId) throws Exception {
        String roleId = orgUnitId != null ? memberships(u).get(orgUnitId) : null;
        if (roleId == null && !memberships(u).isEmpty()) roleId = memberships(u).values().iterator().next();
        JSONObject role = roleId == null ? null : roles.get(roleId);
        JSONArray phones = u.rec.optJSONArray("phoneNumbers");
        String phone = phones != null && phones.length() > 0 ? phones.getJSONObject(0).optString("number") : null;
        return Req.o("id", u.id(), "name", u.name(), "firstName", u.rec.optString("firstName"),
                "lastName", u.rec.optString("lastName"), "email", u.username(), "username", u.username(),
                "phone", phone, "role", role == null ? null : role.optString("name"), "roleId", roleId,
                "memberships", u.list("memberships"));
    }

    String manageToken(User u) {
        return manageTokens.computeIfAbsent(u.id(), k -> token());
    }

    /** Stores the bytes as a new media item and returns its record. */
    JSONObject addMedia(String name, String mime, byte[] bytes) throws Exception {
        String id = newId("media");
        mediaBytes.put(id, bytes);
        JSONObject m = Req.o("id", id, "name", name, "filename", name, "mimeType", mime, "status", "READY",
                "url", mediaUrl(id), "previewUrl", mediaUrl(id), "fileSize", bytes.length);
        media.add(m);
        return m;
    }

    JSONObject mediaRecord(String mediaId) {
        return byId(media, mediaId);
    }

    /** A file entry as broadcasts and documents list them (the app's TitanFile). */
    JSONObject fileJson(String mediaId, String type) throws Exception {
        JSONObject m = mediaRecord(mediaId);
        return Req.o("id", mediaId, "mediaId", mediaId, "url", mediaUrl(mediaId), "previewUrl", mediaUrl(mediaId),
                "name", m == null ? "Media" : m.optString("name"), "editable", false, "fileType", type);
    }

    JSONObject orgUnitJson(String id) throws Exception {
        JSONObject seedOu = orgUnits.get(id);
        if (seedOu == null) return null;
        JSONObject ou = new JSONObject(seedOu.toString());
        JSONArray roleList = new JSONArray();
        for (String r : strings(seedOu.optJSONArray("roles"))) if (roles.containsKey(r)) roleList.put(roles.get(r));
        JSONArray typeList = new JSONArray();
        for (String t : strings(seedOu.optJSONArray("alertTypes"))) if (alertTypes.containsKey(t)) typeList.put(alertTypes.get(t));
        ou.put("roles", roleList);
        ou.put("alertTypes", typeList);
        return ou;
    }

    JSONObject orgUnitRef(String id) throws Exception {
        JSONObject ou = orgUnits.get(id);
        return Req.o("id", id, "name", ou == null ? "" : ou.optString("name"));
    }

    /** {"user": ..., "cores": [...]}, the answer of v2/users/me and the body of a log-in. */
    JSONObject userJson(User u) throws Exception {
        JSONObject user = new JSONObject();
        JSONObject rec = u.rec;
        user.put("id", u.id());
        user.put("username", u.username());
        user.put("email", u.username());
        user.put("name", Req.o("firstName", rec.optString("firstName"), "lastName", rec.optString("lastName")));
        user.put("translateContent", rec.optBoolean("translateContent"));
        user.put("language", rec.optString("language", "en"));
        user.put("phoneNumbers", u.list("phoneNumbers"));
        user.put("emails", u.list("emails"));
        user.put("preferences", rec.optJSONObject("preferences") != null ? rec.optJSONObject("preferences") : new JSONObject());
        Map<String, String> mem = memberships(u);
        JSONArray accountList = new JSONArray();
        for (JSONObject a : accounts) {
            for (String ou : strings(a.optJSONArray("orgUnits"))) {
                if (mem.containsKey(ou)) {
                    // Only the account's managers get its management.
                    accountList.put(strings(a.optJSONArray("managers")).contains(u.id()) ? a : new JSONObject(a.toString()).put("management", Req.o("iotManager", false)));
                    break;
                }
            }
        }
        user.put("accounts", accountList);

        Map<String, JSONObject> cores = new LinkedHashMap<>();
        for (JSONObject mb : objects(rec.optJSONArray("memberships"))) {
            JSONObject ou = orgUnits.get(mb.optString("orgUnit"));
            if (ou == null) continue;
            String coreId = ou.optString("core", "core1");
            JSONObject core = cores.get(coreId);
            if (core == null) {
                core = Req.o("id", coreId, "url", coreUrl(coreId), "memberships", new JSONArray(), "orgUnits", new JSONObject());
                cores.put(coreId, core);
            }
            core.getJSONArray("memberships").put(mb);
            core.getJSONObject("orgUnits").put(ou.getString("id"), orgUnitJson(ou.getString("id")));
        }
        return new JSONObject().put("user", user).put("cores", new JSONArray(cores.values()));
    }

    /** The log-in answer: the user and cores, plus fresh tokens under secureTokens. */
    JSONObject loginJson(User u) throws Exception {
        return userJson(u).put("secureTokens", issueTokens(u));
    }

    JSONObject issueTokens(User u) throws Exception {
        String access = "at-" + token();
        String refresh = "rt-" + token();
        accessTokens.put(access, u.id());
        refreshTokens.put(refresh, u.id());
        return secureTokens(access, refresh);
    }

    private String token() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 24; i++) sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString();
    }

    /**
     * Encrypts the fixed client certificate set and the tokens the way the app's CryptoUtils reads
     * them: a random 32-character key string, PBKDF2-SHA256 over its halves, AES-CBC.
     */
    private JSONObject secureTokens(String access, String refresh) throws Exception {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder rnd = new StringBuilder();
        for (int i = 0; i < 32; i++) rnd.append(alphabet.charAt(random.nextInt(alphabet.length())));
        String r = rnd.toString();
        PBEKeySpec spec = new PBEKeySpec(r.substring(0, 16).toCharArray(), r.substring(16, 32).getBytes(StandardCharsets.UTF_8), 20508, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        Base64.Encoder b64 = Base64.getEncoder();
        return Req.o("ca", b64.encodeToString(aes(key, ca)), "pk", b64.encodeToString(aes(key, pk)),
                "cert", b64.encodeToString(aes(key, cert)),
                "random", b64.encodeToString(r.getBytes(StandardCharsets.UTF_8)),
                "accessToken", b64.encodeToString(aes(key, access.getBytes(StandardCharsets.UTF_8))),
                "refreshToken", b64.encodeToString(aes(key, refresh.getBytes(StandardCharsets.UTF_8))));
    }

    private static byte[] aes(byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(key, 16, 16));
        return c.doFinal(data);
    }

    /** Org unit ids of the seed whose code (or one of its codes) matches, case-insensitively. */
    String orgUnitByCode(String code) {
        if (code == null) return null;
        for (JSONObject ou : orgUnits.values()) {
            if (code.equalsIgnoreCase(ou.optString("code"))) return ou.optString("id");
            for (JSONObject c : objects(ou.optJSONArray("codes"))) {
                if (code.equalsIgnoreCase(c.optString("code"))) return ou.optString("id");
            }
        }
        return null;
    }

    Set<String> userIds(List<User> list) {
        Set<String> ids = new LinkedHashSet<>();
        for (User u : list) ids.add(u.id());
        return ids;
    }
}
