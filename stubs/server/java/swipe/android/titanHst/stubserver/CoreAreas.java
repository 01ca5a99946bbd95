/*
 * Part of the stand-in server (see StubServer): the other areas of a core. Lockdowns, polls and
 * their replies, population status requests and check-ins, tips and their messages, screening
 * questionnaires and answers, and the site documents.
 */
package swipe.android.titanHst.stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

final class CoreAreas {
    private final Store st;
    /** Org unit id to the locked-down role ids. */
    private final Map<String, List<String>> lockdowns;
    private final List<JSONObject> polls;
    private final Map<String, Map<String, JSONObject>> pollReplies;
    private final List<JSONObject> statusRequests;
    private final Map<String, Map<String, JSONObject>> statusResponses;
    private final List<JSONObject> tips;
    private final Map<String, List<JSONObject>> tipMessages;
    private final Map<String, JSONObject> answers = new HashMap<>();
    /** Entry code to the answer it stands for. */
    private final Map<String, JSONObject> entryCodes = new HashMap<>();
    private final List<JSONObject> documents = new ArrayList<>();
    private int responseNumber = 1;

    CoreAreas(Store st) {
        this.st = st;
        lockdowns = st.lockdowns;
        polls = st.polls;
        pollReplies = st.pollReplies;
        statusRequests = st.statusRequests;
        statusResponses = st.statusResponses;
        this.tips = st.tips;
        this.tipMessages = st.tipMessages;
        try {
            for (JSONObject t : Store.objects(st.seed.optJSONArray("tips"))) {
                JSONObject tip = new JSONObject(t.toString());
                tip.remove("messages");
                tip.put("_embedded", Req.o("orgUnit", st.orgUnitRef(t.optString("orgUnit"))))
                        .put("lastActivityTimestamp", t.optString("timestamp")).put("muted", false);
                tips.add(tip);
                tipMessages.put(tip.getString("id"), new ArrayList<>());
                for (JSONObject m : Store.objects(t.optJSONArray("messages"))) addTipMessage(tip, null, m.optString("text"), null, null);
            }
            for (JSONObject d : Store.objects(st.seed.optJSONArray("documents"))) documents.add(new JSONObject(d.toString()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    MockResponse handle(Req r, Store.User u) throws Exception {
        switch (r.seg(0)) {
            case "lockdowns":
                return lockdowns(r, u);
            case "polls":
                return polls(r, u);
            case "populationstatus":
                return status(r, u);
            case "tips":
                return tips(r, u);
            case "covid":
            case "questionnaires":
                return questionnaires(r, u);
            case "orgunits":
                return documents(r, u);
            default:
                return null;
        }
    }

    private static String roleOf(Store st, Store.User u, String ou) {
        return st.memberships(u).get(ou);
    }

    private boolean allowed(Store.User u, String ou, String permission) {
        String role = roleOf(st, u, ou);
        return role != null && st.roles.get(role).optBoolean(permission);
    }

    /** {id, name} of each known role, as the cores list roles. */
    JSONArray roleRefs(List<String> ids) throws Exception {
        JSONArray a = new JSONArray();
        for (String id : ids) if (st.roles.containsKey(id)) a.put(Req.o("id", id, "name", st.roles.get(id).optString("name")));
        return a;
    }

    // ---- lockdowns

    private MockResponse lockdowns(Req r, Store.User u) throws Exception {
        if (r.is("PUT", "lockdowns")) {
            for (JSONObject l : Store.objects(r.json.optJSONArray("lockdowns"))) {
                if (!allowed(u, l.optString("orgUnit"), "lockdownOrgunits")) return Req.error(403, "UNAUTHORIZED_ACCESS", "Cannot lock down this site");
                List<String> roles = Store.strings(l.optJSONArray("roles"));
                if (roles.isEmpty()) lockdowns.remove(l.optString("orgUnit"));
                else lockdowns.put(l.optString("orgUnit"), roles);
            }
        } else if (!r.is("GET", "lockdowns")) {
            return null;
        }
        JSONArray list = new JSONArray();
        for (String ou : st.memberships(u).keySet()) {
            list.put(Req.o("id", ou, "roles", roleRefs(lockdowns.getOrDefault(ou, new ArrayList<>()))));
        }
        return Req.ok(new JSONObject().put("lockdowns", list));
    }

    // ---- polls

    private MockResponse polls(Req r, Store.User u) throws Exception {
        if (r.is("POST", "polls")) {
            JSONObject in = r.obj("poll");
            String ou = in.optString("orgUnit");
            if (!allowed(u, ou, "canSendPolls")) return Req.error(403, "UNAUTHORIZED_ACCESS", "Cannot send polls here");
            JSONObject poll = new JSONObject(in.toString()).put("id", st.newId("poll")).put("timestamp", Store.now()).put("active", true)
                    .put("roleIds", in.optJSONArray("roles")).put("roles", roleRefs(Store.strings(in.optJSONArray("roles"))))
                    .put("user", st.person(u, ou)).put("orgUnit", st.orgUnitRef(ou)).put("senderId", u.id());
            polls.add(0, poll);
            pollReplies.put(poll.getString("id"), new LinkedHashMap<>());
            return Req.ok(pollView(poll, u));
        }
        if (r.is("GET", "polls")) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject p : polls) {
                if (!pollAudience(p).contains(u.id()) && !p.optString("senderId").equals(u.id())) continue;
                if ("1".equals(r.q("active")) && !p.optBoolean("active")) continue;
                list.add(pollView(p, u));
            }
            return Req.ok(Req.embedded("polls", list, r.qInt("offset", 0), r.qInt("limit", 20)));
        }
        JSONObject poll = Store.byId(polls, r.seg(1));
        if (poll == null) return Req.notFound("Poll");
        Map<String, JSONObject> replies = pollReplies.get(poll.getString("id"));
        if (r.is("GET", "polls", "*")) return Req.ok(pollView(poll, u));
        if (r.is("GET", "polls", "*", "results")) return Req.ok(pollView(poll, u).getJSONObject("results"));
        if (r.is("PUT", "polls", "*", "deactivate")) {
            poll.put("active", false);
            return Req.ok(pollView(poll, u));
        }
        if (r.is("PUT", "polls", "*", "resend")) return Req.ok(pollView(poll, u));
        if (r.is("POST", "polls", "*", "replies")) {
            if (!poll.optBoolean("active")) return Req.error(400, "BAD_REQUEST", "The poll is inactive");
            JSONObject in = r.obj("pollReply");
            JSONObject old = replies.get(u.id());
            JSONObject reply = Req.o("id", old != null ? old.getString("id") : st.newId("reply"), "timestamp", Store.now(),
                    "user", st.person(u, poll.getJSONObject("orgUnit").getString("id")), "choice", in.optJSONArray("choice"),
                    "location", in.optJSONObject("location") != null ? in.optJSONObject("location") : new JSONObject(),
                    "totalUpdates", old == null ? 0 : old.optInt("totalUpdates") + 1, "totalComments", in.has("comment") ? 1 : 0,
                    "comments", in.has("comment") ? new JSONArray().put(Req.o("id", st.newId("pc"), "message", in.optString("comment"), "timestamp", Store.now())) : new JSONArray());
            replies.put(u.id(), reply);
            return Req.ok(reply);
        }
        if (r.is("GET", "polls", "*", "current", "reply")) {
            JSONObject reply = replies.get(u.id());
            return reply == null ? Req.notFound("Reply") : Req.ok(reply);
        }
        if (r.is("GET", "polls", "*", "replies", "*")) {
            for (JSONObject reply : replies.values()) if (reply.optString("id").equals(r.seg(3))) return Req.ok(reply);
            return Req.notFound("Reply");
        }
        if (r.is("GET", "polls", "*", "replies")) {
            JSONArray list = new JSONArray();
            String choice = r.q("choice");
            String name = r.q("name") == null ? "" : r.q("name").toLowerCase();
            if ("0".equals(r.q("replied"))) {
                for (String userId : pollAudience(poll)) {
                    Store.User other = st.users.get(userId);
                    if (replies.containsKey(userId) || !other.name().toLowerCase().contains(name)) continue;
                    list.put(Req.o("id", "noreply-" + userId, "timestamp", poll.optString("timestamp"), "choice", new JSONArray(),
                            "user", st.person(other, poll.getJSONObject("orgUnit").getString("id"))));
                }
            } else {
                for (JSONObject reply : replies.values()) {
                    if (choice != null && !Store.strings(reply.optJSONArray("choice")).contains(choice)) continue;
                    if (!reply.getJSONObject("user").optString("name").toLowerCase().contains(name)) continue;
                    list.put(reply);
                }
            }
            return Req.ok(list);
        }
        return null;
    }

    private List<String> pollAudience(JSONObject poll) throws Exception {
        return new ArrayList<>(st.userIds(st.members(poll.getJSONObject("orgUnit").getString("id"), Store.strings(poll.optJSONArray("roleIds")))));
    }

    private JSONObject pollView(JSONObject poll, Store.User u) throws Exception {
        JSONObject v = new JSONObject(poll.toString());
        Map<String, JSONObject> replies = pollReplies.get(poll.getString("id"));
        JSONObject results = new JSONObject();
        for (JSONObject c : Store.objects(poll.optJSONArray("choices"))) results.put(c.optString("id"), 0);
        for (JSONObject reply : replies.values()) {
            for (String c : Store.strings(reply.optJSONArray("choice"))) results.put(c, results.optInt(c) + 1);
        }
        int noReply = 0;
        for (String userId : pollAudience(poll)) if (!replies.containsKey(userId)) noReply++;
        results.put("noReply", noReply);
        return v.put("results", results).put("replied", replies.containsKey(u.id()));
    }

    // ---- population status

    private MockResponse status(Req r, Store.User u) throws Exception {
        if (r.is("POST", "populationstatus")) {
            JSONObject in = r.obj("populationStatusReport");
            String ou = in.optString("orgUnit");
            if (!allowed(u, ou, "sendStatusRequests")) return Req.error(403, "UNAUTHORIZED_ACCESS", "Cannot send status requests here");
            JSONObject req = Req.o("id", st.newId("status"), "active", true, "timestamp", Store.now(), "orgUnit", ou,
                    "roleIds", in.optJSONArray("roles"), "senderId", u.id(),
                    "_embedded", Req.o("roles", roleRefs(Store.strings(in.optJSONArray("roles"))), "user", st.person(u, ou), "orgUnit", st.orgUnitRef(ou)));
            statusRequests.add(0, req);
            statusResponses.put(req.getString("id"), new LinkedHashMap<>());
            return Req.ok(req);
        }
        if (r.is("GET", "populationstatus")) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject s : statusRequests) {
                if (!statusAudience(s).contains(u.id()) && !s.optString("senderId").equals(u.id())) continue;
                if ("1".equals(r.q("active")) && !s.optBoolean("active")) continue;
                JSONObject mine = statusResponses.get(s.getString("id")).get(u.id());
                list.add(new JSONObject(s.toString()).put("status", mine == null ? JSONObject.NULL : mine.optString("status")));
            }
            return Req.ok(Req.embedded("statusRequests", list, r.qInt("offset", 0), r.qInt("limit", 20)));
        }
        JSONObject req = Store.byId(statusRequests, r.seg(1));
        if (req == null) return Req.notFound("Status request");
        Map<String, JSONObject> responses = statusResponses.get(req.getString("id"));
        if (r.is("PUT", "populationstatus", "*", "deactivate")) {
            req.put("active", false);
            return Req.ok(req);
        }
        if (r.is("PUT", "populationstatus", "*", "resend")) return Req.ok(req);
        if (r.is("POST", "populationstatus", "*")) {
            if (!req.optBoolean("active")) return Req.error(400, "BAD_REQUEST", "The status request is inactive");
            JSONObject in = r.obj("statusResponse");
            Store.User who = in.has("user") && st.users.containsKey(in.optString("user")) ? st.users.get(in.optString("user")) : u;
            JSONObject old = responses.get(who.id());
            JSONObject person = st.person(who, req.optString("orgUnit")).put("phoneNumber", st.person(who, null).opt("phone"));
            JSONObject resp = Req.o("id", old != null ? old.getInt("id") : responseNumber++, "timestamp", Store.now(),
                    "status", in.optString("status"), "message", in.optString("message"),
                    "totalStatusUpdates", old == null ? 0 : old.optInt("totalStatusUpdates") + 1,
                    "totalComments", in.optString("message").isEmpty() ? 0 : 1,
                    "location", Req.o("latitude", in.optDouble("latitude", 0), "longitude", in.optDouble("longitude", 0), "altitude", in.optDouble("altitude", 0)),
                    "_embedded", Req.o("user", person));
            responses.put(who.id(), resp);
            return Req.ok(resp);
        }
        if (r.is("GET", "populationstatus", "*", "stats")) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (JSONObject resp : responses.values()) counts.merge(resp.optString("status"), 1, Integer::sum);
            int noReply = 0;
            for (String userId : statusAudience(req)) if (!responses.containsKey(userId)) noReply++;
            counts.put("NO_REPLY", noReply);
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Integer> e : counts.entrySet()) list.put(Req.o("status", e.getKey(), "statusCount", e.getValue()));
            return Req.ok(list);
        }
        if (r.is("GET", "populationstatus", "*", "responses", "*", "comments")) {
            JSONArray list = new JSONArray();
            for (JSONObject resp : responses.values()) {
                if (String.valueOf(resp.optInt("id")).equals(r.seg(3)) && !resp.optString("message").isEmpty()) {
                    list.put(Req.o("id", "c-" + r.seg(3), "message", resp.optString("message"), "timestamp", resp.optString("timestamp"),
                            "_embedded", Req.o("user", resp.getJSONObject("_embedded").getJSONObject("user"))));
                }
            }
            return Req.ok(list);
        }
        if (r.is("GET", "populationstatus", "*")) {
            JSONArray list = new JSONArray();
            String name = r.q("name") == null ? "" : r.q("name").toLowerCase();
            if ("0".equals(r.q("replied"))) {
                for (String userId : statusAudience(req)) {
                    Store.User other = st.users.get(userId);
                    if (responses.containsKey(userId)) continue;
                    list.put(Req.o("id", 100000 + list.length(), "timestamp", req.optString("timestamp"), "status", "NO_REPLY",
                            "location", new JSONObject(), "_embedded", Req.o("user", st.person(other, req.optString("orgUnit")).put("phoneNumber", ""))));
                }
            } else {
                for (JSONObject resp : responses.values()) {
                    if (resp.getJSONObject("_embedded").getJSONObject("user").optString("name").toLowerCase().contains(name)) list.put(resp);
                }
            }
            return Req.ok(list);
        }
        return null;
    }

    private List<String> statusAudience(JSONObject req) {
        return new ArrayList<>(st.userIds(st.members(req.optString("orgUnit"), Store.strings(req.optJSONArray("roleIds")))));
    }

    // ---- tips

    private MockResponse tips(Req r, Store.User u) throws Exception {
        if (r.is("GET", "tips")) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject t : tips) {
                if (!allowed(u, t.optString("orgUnit"), "tipResponder")) continue;
                if (r.q("resolved") != null && t.optBoolean("resolved") != r.q("resolved").equals("1")) continue;
                list.add(t);
            }
            JSONArray page = new JSONArray();
            for (int i = r.qInt("offset", 0); i < list.size() && page.length() < r.qInt("limit", 100); i++) page.put(list.get(i));
            return Req.ok(page);
        }
        JSONObject tip = Store.byId(tips, r.seg(1));
        if (tip == null || !allowed(u, tip.optString("orgUnit"), "tipResponder")) return Req.notFound("Tip");
        List<JSONObject> messages = tipMessages.get(tip.getString("id"));
        if (r.is("GET", "tips", "*")) return Req.ok(tip);
        if (r.is("PUT", "tips", "*", "resolve")) {
            tip.put("resolved", true);
            return Req.ok(tip);
        }
        if (r.is("POST", "tips", "*", "mute") || r.is("DELETE", "tips", "*", "mute")) {
            tip.put("muted", r.method.equals("POST"));
            return Req.ok(tip);
        }
        if (r.is("POST", "tips", "*", "messages")) {
            JSONObject in = r.obj("message");
            JSONObject media = in.optJSONObject("media");
            return Req.ok(addTipMessage(tip, u, in.optString("text"), media, in.optString("clientMessageId", null)));
        }
        if (r.is("GET", "tips", "*", "messages")) {
            List<JSONObject> list = new ArrayList<>(messages);
            java.util.Collections.reverse(list);
            JSONArray page = new JSONArray();
            for (int i = r.qInt("offset", 0); i < list.size() && page.length() < r.qInt("limit", 20); i++) {
                if (list.get(i).optString("id").equals(r.q("after"))) break;
                page.put(list.get(i));
            }
            return Req.ok(page);
        }
        if (r.is("GET", "tips", "*", "messages", "*")) {
            JSONObject m = Store.byId(messages, r.seg(3));
            return m == null ? Req.notFound("Message") : Req.ok(m);
        }
        return null;
    }

    /**
     * A text message to the tip number, "TIP <site code> <message>": opens a tip at the site whose
     * code takes tips, anonymous or with the sender's number. Null when no site takes it.
     */
    JSONObject textTip(String fromNumber, String body) throws Exception {
        String[] parts = body.trim().split("\\s+", 3);
        if (parts.length < 3 || !parts[0].equalsIgnoreCase("TIP")) return null;
        for (JSONObject ou : st.orgUnits.values()) {
            for (JSONObject code : Store.objects(ou.optJSONArray("codes"))) {
                String setting = code.optString("textTipSetting");
                if (!code.optBoolean("enabled") || !code.optString("code").equalsIgnoreCase(parts[1]) || !setting.matches("(?i)(non_)?anonymous")) continue;
                boolean anonymous = setting.equalsIgnoreCase("anonymous");
                JSONObject tip = Req.o("id", st.newId("tip"), "orgUnit", ou.getString("id"), "title", anonymous ? "Anonymous tip" : "Tip from " + fromNumber,
                        "anonymous", anonymous, "phoneNumber", anonymous ? "" : fromNumber, "resolved", false, "timestamp", Store.now(),
                        "_embedded", Req.o("orgUnit", st.orgUnitRef(ou.getString("id"))), "lastActivityTimestamp", Store.now(), "muted", false);
                tips.add(tip);
                tipMessages.put(tip.getString("id"), new ArrayList<>());
                addTipMessage(tip, null, parts[2], null, null);
                return tip;
            }
        }
        return null;
    }

    private JSONObject addTipMessage(JSONObject tip, Store.User u, String text, JSONObject mediaIn, String clientId) throws Exception {
        JSONObject media = null;
        if (mediaIn != null) {
            String mediaId = mediaIn.optString("id");
            media = Req.o("id", mediaId, "url", st.mediaUrl(mediaId), "previewUrl", st.mediaUrl(mediaId), "status", "READY",
                    "type", mediaIn.optString("type", "image"));
        }
        JSONObject m = Req.o("id", st.newId("tm"), "text", text == null ? "" : text, "type", media == null ? "text/plain" : media.optString("type"),
                "timestamp", Store.now(), "media", media, "clientMessageId", clientId,
                "_embedded", u == null ? new JSONObject() : Req.o("user", st.person(u, tip.optString("orgUnit"))));
        List<JSONObject> messages = tipMessages.get(tip.getString("id"));
        messages.add(m);
        tip.put("messageCount", messages.size()).put("lastMessage", m).put("lastActivityTimestamp", m.getString("timestamp"));
        return m;
    }

    // ---- questionnaires

    private MockResponse questionnaires(Req r, Store.User u) throws Exception {
        if (r.is("GET", "covid", "questionnaires") || r.is("GET", "questionnaires")) {
            String who = r.q("groupMember") != null ? r.q("groupMember") : u.id();
            JSONArray list = new JSONArray();
            for (JSONObject q : Store.objects(st.seed.optJSONArray("questionnaires"))) {
                boolean member = false;
                for (JSONObject ou : Store.objects(q.optJSONArray("orgUnits"))) member |= st.memberships(st.users.getOrDefault(who, u)).containsKey(ou.optString("id"));
                if (member) list.put(questionnaireView(q, who));
            }
            return Req.ok(new JSONObject().put("questionnaires", list));
        }
        if (r.is("POST", "questionnaires", "entrycheck")) {
            JSONObject a = entryCodes.get(r.json.optString("code"));
            if (a == null) return Req.notFound("Code");
            JSONObject user = a.getJSONObject("user");
            JSONObject q = Store.byId(Store.objects(st.seed.optJSONArray("questionnaires")), a.getJSONObject("result").getString("questionnaire"));
            return Req.ok(Req.o("result", a.getJSONObject("result").getString("result"), "completionDate", a.getJSONObject("result").getString("timestamp"),
                    "user", Req.o("id", user.getString("id"), "name", user.getString("name")), "orgUnit", q.getJSONArray("orgUnits").getJSONObject(0)));
        }
        JSONObject q = Store.byId(Store.objects(st.seed.optJSONArray("questionnaires")), r.seg(1));
        if (q == null) return Req.notFound("Questionnaire");
        if (r.is("POST", "questionnaires", "*", "answers")) {
            String who = r.json.has("groupMember") ? r.json.optString("groupMember") : u.id();
            String result = "passed";
            for (JSONObject a : Store.objects(r.json.optJSONArray("answers"))) {
                for (JSONObject question : Store.objects(q.optJSONArray("questions"))) {
                    for (JSONObject option : Store.objects(question.optJSONArray("options"))) {
                        if (option.optString("id").equals(a.optString("option")) && option.optBoolean("warningSign")) result = "failed";
                    }
                }
            }
            JSONObject attachments = r.json.optJSONObject("attachments");
            answers.put(q.getString("id") + "/" + who, Req.o("result", Req.o("questionnaire", q.getString("id"), "result", result,
                    "timestamp", Store.now(), "vaccinePassportSubmitted", attachments != null && !attachments.isNull("vaccinePassportMediaId"),
                    "covidTestResultSubmitted", attachments != null && !attachments.isNull("testResultMediaId")),
                    "answers", r.json.optJSONArray("answers"), "user", st.person(st.users.containsKey(who) ? st.users.get(who) : u, null),
                    "profile", new JSONObject()));
            qrCode(answers.get(q.getString("id") + "/" + who), r);
            return Req.ok(null);
        }
        if (r.is("GET", "questionnaires", "*", "me", "answers") || r.is("GET", "questionnaires", "*", "group", "*", "answers")) {
            String who = r.size() == 5 ? r.seg(3) : u.id();
            JSONObject a = answers.get(q.getString("id") + "/" + who);
            return a == null ? Req.notFound("Answers") : Req.ok(a);
        }
        return null;
    }

    /** The answer's entry code, shown as a QR code: Base64 of {code, url} with the entry check's URL. */
    private void qrCode(JSONObject answer, Req r) throws Exception {
        String code = st.newId("entry");
        entryCodes.put(code, answer);
        String url = st.base + r.path.substring(0, r.path.indexOf("/questionnaires/")) + "/questionnaires/entrycheck";
        JSONObject m = st.addMedia("qr.txt", "text/plain",
                java.util.Base64.getEncoder().encodeToString(Req.o("code", code, "url", url).toString().getBytes("UTF-8")).getBytes("UTF-8"));
        answer.put("qrMedia", Req.o("id", m.getString("id"), "url", m.getString("url")));
    }

    private JSONObject questionnaireView(JSONObject q, String userId) throws Exception {
        JSONObject a = answers.get(q.getString("id") + "/" + userId);
        return new JSONObject(q.toString()).put("completionStatus", a == null ? "pending" : a.getJSONObject("result").getString("result"))
                .put("result", a == null ? JSONObject.NULL : a.getJSONObject("result"));
    }

    // ---- documents

    private MockResponse documents(Req r, Store.User u) throws Exception {
        if (r.is("GET", "orgunits", "files")) {
            JSONObject byOrgUnit = new JSONObject();
            for (String ou : st.memberships(u).keySet()) byOrgUnit.put(ou, documentList(ou, u));
            return Req.ok(new JSONObject().put("files", byOrgUnit));
        }
        if (r.is("GET", "orgunits", "*", "files")) {
            return roleOf(st, u, r.seg(1)) == null ? Req.notFound("Org unit") : Req.ok(documentList(r.seg(1), u));
        }
        if (r.is("POST", "orgunits", "*", "files")) {
            if (!allowed(u, r.seg(1), "manageDocuments")) return Req.error(403, "UNAUTHORIZED_ACCESS", "Cannot manage documents here");
            JSONObject in = r.json.has("orgUnitFile") ? r.obj("orgUnitFile") : r.json;
            JSONObject d = Req.o("id", st.newId("doc"), "name", in.optString("name"), "orgUnit", r.seg(1), "fileType", in.optString("fileType", "document"),
                    "mediaId", in.optString("mediaId"), "createdAt", Store.now(), "roles", rolesOrAll(in.optJSONArray("roles"), r.seg(1)));
            documents.add(d);
            return Req.ok(documentJson(d, u));
        }
        if (r.is("PATCH", "orgunits", "files", "*")) {
            JSONObject d = Store.byId(documents, r.seg(2));
            if (d == null) return Req.notFound("Document");
            JSONObject in = r.obj("orgUnitFile");
            if (in.has("mediaId")) d.put("mediaId", in.optString("mediaId"));
            if (in.has("name")) d.put("name", in.optString("name"));
            if (in.has("roles")) d.put("roles", rolesOrAll(in.optJSONArray("roles"), d.optString("orgUnit")));
            return Req.ok(documentJson(d, u));
        }
        if (r.is("DELETE", "orgunits", "*", "files", "*")) {
            JSONObject d = Store.byId(documents, r.seg(3));
            if (d == null) return Req.notFound("Document");
            documents.remove(d);
            return Req.ok(null);
        }
        return null;
    }

    private JSONArray rolesOrAll(JSONArray roles, String ou) {
        return roles != null && roles.length() > 0 ? roles : st.orgUnits.get(ou).optJSONArray("roles");
    }

    private JSONArray documentList(String ou, Store.User u) throws Exception {
        JSONArray list = new JSONArray();
        String role = roleOf(st, u, ou);
        for (JSONObject d : documents) {
            if (d.optString("orgUnit").equals(ou) && (Store.strings(d.optJSONArray("roles")).contains(role) || allowed(u, ou, "manageDocuments"))) {
                list.put(documentJson(d, u));
            }
        }
        return list;
    }

    private JSONObject documentJson(JSONObject d, Store.User u) throws Exception {
        JSONObject file = st.fileJson(d.optString("mediaId"), d.optString("fileType"));
        JSONObject m = st.mediaRecord(d.optString("mediaId"));
        JSONArray roles = new JSONArray();
        for (String id : Store.strings(d.optJSONArray("roles"))) roles.put(Req.o("id", id, "name", st.roles.containsKey(id) ? st.roles.get(id).optString("name") : id));
        return file.put("id", d.getString("id")).put("name", d.optString("name")).put("orgUnit", d.optString("orgUnit"))
                .put("editable", allowed(u, d.optString("orgUnit"), "manageDocuments")).put("createdAt", d.optString("createdAt"))
                .put("mediaStatus", m == null ? "PROCESSING" : m.optString("status")).put("roles", roles);
    }
}
