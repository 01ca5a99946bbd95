/*
 * Part of the stand-in server (see StubServer): the hub, under /hub. Log-in (password, login
 * token, single sign-on codes), token refresh, registration and its links, passwords, and the
 * signed-in user's own record: name, language, emails, phone numbers, emergency contacts,
 * memberships, push tokens.
 */
package swipe.android.titanHst.stubserver;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubRoutes {
    private final Store st;

    HubRoutes(Store st) {
        this.st = st;
    }

    MockResponse handle(Req r) throws Exception {
        MockResponse open = unauthenticated(r);
        if (open != null) return open;
        if (r.user == null) return Req.unauthorized();
        return user(r, r.user);
    }

    private MockResponse unauthenticated(Req r) throws Exception {
        if (r.is("GET", "v2", "users", "*", "check")) {
            Store.User u = st.userByName(r.seg(2));
            String domain = r.seg(2).substring(r.seg(2).indexOf('@') + 1);
            JSONObject sso = st.seed.optJSONObject("ssoConfigurations");
            JSONArray list = sso != null && sso.optJSONArray(domain) != null ? sso.optJSONArray(domain) : new JSONArray();
            // A single sign-on domain's users are known to its identity provider, not here.
            if (u == null && list.length() == 0) return Req.notFound("User");
            if (u != null && !u.rec.optBoolean("complete", true)) return Req.error(403, "USER_NOT_COMPLETE", "Registration not complete");
            return Req.ok(Req.o("username", r.seg(2), "ssoConfigurations", list));
        }
        if (r.is("POST", "v2", "users", "authenticate")) {
            String[] cred = r.basic();
            if (cred == null) return Req.error(401, "UNAUTHORIZED_ACCESS", "Missing credentials");
            Store.User u = st.userByName(cred[0]);
            if (u == null) return Req.notFound("User");
            if (!u.rec.optString("password").equals(cred[1])) return Req.error(401, "INCORRECT_PASSWORD", "Incorrect password");
            return login(u);
        }
        if (r.is("POST", "v2", "users", "authenticate", "logintoken")) {
            return loginWithLink(r.json.optString("token"));
        }
        if (r.is("POST", "v2", "users", "authenticate", "logintoken", "exchange")) {
            return st.linkTokens.containsKey(r.json.optString("token")) ? Req.ok(null) : Req.notFound("Token");
        }
        if (r.is("GET", "v2", "users", "authenticate", "google")) {
            return loginWithSso(r.q("code"));
        }
        if (r.is("POST", "v2", "users", "authenticate", "microsoft") || r.is("POST", "v2", "users", "authenticate", "okta")) {
            return loginWithSso(r.bearer());
        }
        if (r.is("POST", "v2", "users", "authenticate", "refresh")) {
            String userId = st.refreshTokens.remove(r.bearer());
            if (userId == null) return Req.unauthorized();
            return Req.ok(new JSONObject().put("secureTokens", st.issueTokens(st.users.get(userId))));
        }
        if (r.is("POST", "v2", "users", "authenticate", "refresh", "confirm")) {
            return Req.ok(null);
        }
        if (r.is("POST", "v2", "users", "complete", "request") || r.is("POST", "v2", "users", "password", "forgot")
                || r.is("POST", "users", "verify", "resend")) {
            Store.User u = st.userByName(r.json.optString("username"));
            if (u == null) return Req.notFound("User");
            st.linkTokens.put(st.newId("link"), u.id());
            return Req.ok(null);
        }
        if (r.is("POST", "v2", "users", "password", "forgot", "exchange")) {
            String userId = st.linkTokens.get(r.json.optString("token"));
            if (userId == null) return Req.notFound("Token");
            st.linkTokens.put(st.newId("link"), userId);
            return Req.ok(null);
        }
        if (r.is("POST", "v2", "users", "password", "reset")) {
            String userId = st.linkTokens.remove(r.json.optString("token"));
            if (userId == null) return Req.notFound("Token");
            Store.User u = st.users.get(userId);
            u.rec.put("password", r.json.optString("password"));
            return Req.ok(st.loginJson(u));
        }
        if (r.is("GET", "v2", "orgunits", "*", "valid")) {
            return st.orgUnitByCode(r.seg(2)) != null ? Req.ok(null) : Req.error(404, "INVALID_SITE_CODE", "Unknown site code");
        }
        if (r.is("GET", "v2", "users", "*", "valid")) {
            if (!r.seg(2).contains("@")) return Req.error(400, "INVALID_EMAIL_ADDRESS", "Invalid email address");
            Store.User existing = st.userByName(r.seg(2));
            // An account whose registration is not complete is the one its completion claims.
            return existing == null || !existing.rec.optBoolean("complete", true) ? Req.ok(null) : Req.error(409, "ALREADY_EXISTS", "User already exists");
        }
        if (r.is("POST", "v2", "users", "phonenumbers", "verification", "send")) {
            return Req.ok(null);
        }
        if (r.is("POST", "v2", "users", "emails", "verify")) {
            String emailId = st.linkTokens.remove(r.json.optString("token"));
            for (Store.User any : st.users.values()) {
                JSONObject email = emailId == null ? null : find(any.list("emails"), "id", emailId);
                if (email != null) {
                    email.put("verified", true);
                    return Req.ok(null);
                }
            }
            return Req.notFound("Token");
        }
        if (r.is("POST", "v2", "users", "register")) {
            return register(r.obj("user"));
        }
        if (r.is("POST", "v2", "users", "complete", "check")) {
            String userId = st.linkTokens.get(r.json.optString("token"));
            if (userId == null) return Req.notFound("Token");
            return st.users.get(userId).rec.optBoolean("complete", true) ? Req.error(409, "ALREADY_EXISTS", "Already complete") : Req.ok(null);
        }
        if (r.is("POST", "v2", "users", "complete")) {
            String userId = st.linkTokens.remove(r.json.optString("token"));
            if (userId == null) return Req.notFound("Token");
            JSONObject in = r.obj("user");
            Store.User u = st.users.get(userId);
            JSONObject name = in.optJSONObject("name");
            if (name != null) {
                u.rec.put("firstName", name.optString("firstName", u.rec.optString("firstName")));
                u.rec.put("lastName", name.optString("lastName", u.rec.optString("lastName")));
            }
            u.rec.put("password", in.optString("password", u.rec.optString("password")));
            u.rec.put("complete", true);
            return Req.ok(null);
        }
        if (r.is("POST", "v2", "users", "subscription", "merge", "request")) {
            return st.linkTokens.containsKey(r.json.optString("token")) ? Req.ok(null) : Req.notFound("Token");
        }
        if (r.is("POST", "v2", "users", "subscription", "merge")) {
            if (!st.verificationCode.equals(r.json.optString("phoneVerificationCode"))) return Req.error(400, "PHONE_NEEDS_VERIFICATION", "Wrong code");
            return loginWithLink(r.json.optString("token"));
        }
        return null;
    }

    private MockResponse login(Store.User u) throws Exception {
        if (!u.rec.optBoolean("complete", true)) return Req.error(403, "USER_NOT_COMPLETE", "Registration not complete");
        return Req.ok(st.loginJson(u));
    }

    private MockResponse loginWithLink(String token) throws Exception {
        String userId = st.linkTokens.get(token);
        return userId == null ? Req.notFound("Token") : login(st.users.get(userId));
    }

    /** The sign-in stand-ins hand over a code; here the code is the user name it stands for. */
    private MockResponse loginWithSso(String code) throws Exception {
        Store.User u = code == null ? null : st.userByName(code);
        return u == null ? Req.notFound("User") : login(u);
    }

    private MockResponse register(JSONObject in) throws Exception {
        String email = in.optString("email");
        JSONObject name = in.optJSONObject("name") != null ? in.optJSONObject("name") : new JSONObject();
        JSONObject phone = in.optJSONObject("phoneNumber") != null ? in.optJSONObject("phoneNumber") : new JSONObject();
        if (!email.contains("@")) return Req.error(400, "INVALID_EMAIL_ADDRESS", "Invalid email address");
        if (st.userByName(email) != null) return Req.error(409, "ALREADY_EXISTS", "User already exists");
        if (in.optString("password").length() < 8) return Req.error(400, "PASSWORD_LENGTH", "Password too short");
        if (name.optString("firstName").isEmpty()) return Req.error(400, "MISSING_FIRST_NAME", "First name missing");
        if (name.optString("lastName").isEmpty()) return Req.error(400, "MISSING_LAST_NAME", "Last name missing");
        if (in.optString("orgUnit").isEmpty()) return Req.error(400, "MISSING_SITE_CODE", "Site code missing");
        String ou = st.orgUnitByCode(in.optString("orgUnit"));
        if (ou == null) return Req.error(400, "INVALID_SITE_CODE", "Unknown site code");
        if (!phone.optString("number").isEmpty() && !st.verificationCode.equals(phone.optString("verificationCode"))) return Req.error(400, "PHONE_NEEDS_VERIFICATION", "Wrong verification code");
        String id = st.newId("u");
        JSONObject rec = Req.o("id", id, "username", email, "password", in.optString("password"),
                "firstName", name.optString("firstName"), "lastName", name.optString("lastName"),
                "phoneNumbers", new JSONArray(), "emails", new JSONArray().put(Req.o("id", "em-" + id, "emailAddress", email, "verified", false)),
                "memberships", new JSONArray().put(Req.o("id", st.newId("mb"), "orgUnit", ou, "role", st.orgUnits.get(ou).optString("defaultRole"))),
                "emergencyContacts", new JSONArray());
        if (!phone.optString("number").isEmpty()) {
            rec.getJSONArray("phoneNumbers").put(Req.o("id", st.newId("ph"), "number", phone.optString("number"),
                    "countryCode", phone.optString("countryCode", "US"), "extension", null, "useForSms", true, "useForVoice", true, "label", "mobile"));
        }
        st.users.put(id, new Store.User(rec));
        return Req.ok(null);
    }

    private MockResponse user(Req r, Store.User u) throws Exception {
        if (r.is("GET", "v2", "users", "me")) {
            return Req.ok(st.userJson(u));
        }
        if (r.is("POST", "v2", "users", "me")) {
            JSONObject in = r.obj("user");
            JSONObject name = in.optJSONObject("name");
            if (name != null) {
                u.rec.put("firstName", name.optString("firstName"));
                u.rec.put("lastName", name.optString("lastName"));
            }
            if (in.has("translateContent")) {
                u.rec.put("translateContent", in.optBoolean("translateContent"));
                if (in.has("language")) u.rec.put("language", in.optString("language"));
            }
            return Req.ok(st.userJson(u));
        }
        if (r.is("PATCH", "v2", "users", "me", "preferences")) {
            JSONObject prefs = r.obj("preferences");
            String size = prefs.optString("appFilesCacheSizeMegabytes", "null");
            u.rec.put("preferences", new JSONObject().put("appFilesCacheSizeMegabytes", size.equals("null") ? JSONObject.NULL : Integer.valueOf(size)));
            return Req.ok(new JSONObject().put("preferences", u.rec.get("preferences")));
        }
        if (r.is("POST", "users", "password", "change")) {
            JSONObject p = r.obj("password");
            if (!u.rec.optString("password").equals(p.optString("currentPassword"))) return Req.error(400, "INCORRECT_PASSWORD", "Incorrect password");
            if (p.optString("newPassword").length() < 8) return Req.error(400, "PASSWORD_LENGTH", "Password too short");
            u.rec.put("password", p.optString("newPassword"));
            return Req.ok(null);
        }
        if (r.is("POST", "users", "memberships")) {
            String ou = st.orgUnitByCode(r.json.optString("orgUnitCode"));
            if (ou == null) return Req.error(404, "NOT_FOUND", "Unknown site code");
            String role = st.orgUnits.get(ou).optString("defaultRole", null);
            if (role == null) return Req.error(400, "TITAN_CORE_ERROR", "No default role");
            if (!st.memberships(u).containsKey(ou)) u.list("memberships").put(Req.o("id", st.newId("mb"), "orgUnit", ou, "role", role));
            return Req.ok(st.userJson(u));
        }
        if (r.is("DELETE", "v2", "users", "memberships")) {
            return removeMemberships(u, "orgUnit", r.q("orgUnitId"));
        }
        if (r.is("DELETE", "v2", "users", "memberships", "*")) {
            return removeMemberships(u, "id", r.seg(3));
        }
        if (r.is("POST", "v2", "users", "pushtokens")) {
            remove(u.list("pushTokens"), "token", r.obj("pushToken").optString("token"));
            u.list("pushTokens").put(r.obj("pushToken"));
            return Req.ok(null);
        }
        if (r.is("DELETE", "v2", "users", "pushtokens", "*")) {
            remove(u.list("pushTokens"), "token", r.seg(3));
            return Req.ok(null);
        }
        if (r.is("POST", "v2", "users", "emails")) {
            String address = r.obj("email").optString("emailAddress");
            if (!address.contains("@")) return Req.error(400, "INVALID_EMAIL_ADDRESS", "Invalid email address");
            if (st.userByName(address) != null || find(u.list("emails"), "emailAddress", address) != null) return Req.error(409, "ALREADY_EXISTS", "Email already exists");
            JSONObject email = Req.o("id", st.newId("em"), "emailAddress", address, "verified", false);
            u.list("emails").put(email);
            st.linkTokens.put("verify-" + email.getString("id"), email.getString("id"));
            return Req.ok(new JSONObject().put("email", email));
        }
        if (r.is("POST", "v2", "users", "emails", "*", "resend")) {
            JSONObject email = find(u.list("emails"), "emailAddress", r.seg(3));
            if (email == null) return Req.notFound("Email");
            st.linkTokens.put(st.newId("link"), email.getString("id"));
            return Req.ok(null);
        }
        if (r.is("DELETE", "v2", "users", "emails", "*")) {
            return remove(u.list("emails"), "emailAddress", r.seg(3)) ? Req.ok(null) : Req.notFound("Email");
        }
        if (r.is("POST", "v2", "users", "phonenumbers")) {
            JSONObject in = r.obj("phoneNumber");
            if (!st.verificationCode.equals(in.optString("verificationCode"))) return Req.error(400, "PHONE_NEEDS_VERIFICATION", "Wrong verification code");
            if (find(u.list("phoneNumbers"), "number", in.optString("number")) != null) return Req.error(409, "DUPLICATE", "Number already added");
            JSONObject phone = Req.o("id", st.newId("ph"), "number", in.optString("number"), "countryCode", in.optString("countryCode"),
                    "extension", in.optString("extension", null), "useForSms", in.optBoolean("useForSms"),
                    "useForVoice", in.optBoolean("useForVoice"), "label", in.optString("label"));
            u.list("phoneNumbers").put(phone);
            return Req.ok(new JSONObject().put("phoneNumber", phone));
        }
        if (r.is("POST", "v2", "users", "phonenumbers", "*")) {
            JSONObject phone = find(u.list("phoneNumbers"), "id", r.seg(3));
            if (phone == null) return Req.notFound("Phone number");
            JSONObject in = r.obj("phoneNumber");
            JSONObject newNumber = in.optJSONObject("newNumber");
            if (newNumber != null) {
                if (!st.verificationCode.equals(in.optString("verificationCode"))) return Req.error(400, "PHONE_NEEDS_VERIFICATION", "Wrong verification code");
                phone.put("number", newNumber.optString("number")).put("countryCode", newNumber.optString("countryCode"));
            }
            for (String k : new String[]{"useForSms", "useForVoice", "extension", "label"}) if (in.has(k)) phone.put(k, in.get(k));
            return Req.ok(new JSONObject().put("phoneNumber", phone));
        }
        if (r.is("DELETE", "v2", "users", "phonenumbers", "*")) {
            return remove(u.list("phoneNumbers"), "id", r.seg(3)) ? Req.ok(null) : Req.notFound("Phone number");
        }
        if (r.is("GET", "v2", "users", "emergencycontacts")) {
            return Req.ok(new JSONObject().put("emergencyContacts", u.list("emergencyContacts")));
        }
        if (r.is("POST", "v2", "users", "emergencycontacts")) {
            JSONObject contact = new JSONObject(r.obj("emergencyContact").toString());
            int max = 0;
            for (JSONObject c : Store.objects(u.list("emergencyContacts"))) max = Math.max(max, c.optInt("id"));
            contact.put("id", max + 1);
            u.list("emergencyContacts").put(contact);
            return Req.ok(new JSONObject().put("emergencyContact", contact));
        }
        if (r.is("PUT", "v2", "users", "emergencycontacts", "*") || r.is("DELETE", "v2", "users", "emergencycontacts", "*")) {
            JSONArray list = u.list("emergencyContacts");
            for (int i = 0; i < list.length(); i++) {
                if (String.valueOf(list.getJSONObject(i).optInt("id")).equals(r.seg(3))) {
                    if (r.method.equals("DELETE")) {
                        list.remove(i);
                        return Req.ok(null);
                    }
                    JSONObject contact = new JSONObject(r.obj("emergencyContact").toString()).put("id", list.getJSONObject(i).optInt("id"));
                    list.put(i, contact);
                    return Req.ok(new JSONObject().put("emergencyContact", contact));
                }
            }
            return Req.notFound("Emergency contact");
        }
        return null;
    }

    private MockResponse removeMemberships(Store.User u, String key, String value) throws Exception {
        JSONArray list = u.list("memberships");
        boolean removed = false;
        for (int i = list.length() - 1; i >= 0; i--) {
            if (list.getJSONObject(i).optString(key).equals(value)) {
                list.remove(i);
                removed = true;
            }
        }
        return removed ? Req.ok(st.userJson(u)) : Req.notFound("Membership");
    }

    static JSONObject find(JSONArray list, String key, String value) {
        for (JSONObject o : Store.objects(list)) if (o.optString(key).equals(value)) return o;
        return null;
    }

    static boolean remove(JSONArray list, String key, String value) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && o.optString(key).equals(value)) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }
}
