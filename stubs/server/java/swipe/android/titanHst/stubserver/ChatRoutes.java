/*
 * Part of the stand-in server (see StubServer): user chat. The hub's chat calls (/hub/chat:
 * user search, new conversation) and the chat service under /chat/v1: conversations,
 * messages, participants, admins, name, mute, archive, conferences, and the live session at
 * /chat/v1/chat (WebSocket) that carries the conversation list and every message to the
 * participants who are connected.
 */
package swipe.android.titanHst.stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatRoutes {
    private final Store st;
    private final List<JSONObject> conversations;
    private final Map<String, List<JSONObject>> messages;
    private final Map<String, List<WebSocket>> sockets = new HashMap<>();

    ChatRoutes(Store st) {
        this.st = st;
        this.conversations = st.conversations;
        this.messages = st.chatMessages;
    }

    /** The hub's part, /hub/chat/... */
    MockResponse handleHub(Req r) throws Exception {
        if (r.user == null) return Req.unauthorized();
        if (r.is("GET", "chat", "users")) {
            JSONArray users = new JSONArray();
            String search = r.q("search") == null ? null : r.q("search").toLowerCase();
            for (Store.User other : st.users.values()) {
                if (other == r.user) continue;
                Map<String, String> mem = st.memberships(other);
                boolean shares = false;
                for (String ou : mem.keySet()) shares |= st.memberships(r.user).containsKey(ou);
                if (!shares) continue;
                if (search != null && !(other.name() + " " + other.username()).toLowerCase().contains(search)) continue;
                if (r.q("orgUnit") != null && !r.q("role").equals(mem.get(r.q("orgUnit")))) continue;
                users.put(chatUser(st, other));
            }
            return Req.ok(new JSONObject().put("users", users));
        }
        if (r.is("POST", "chat")) {
            JSONObject in = r.obj("conversation");
            JSONArray people = new JSONArray().put(r.user.id());
            for (String token : Store.strings(in.optJSONArray("tokens"))) if (st.users.containsKey(token)) people.put(token);
            JSONObject c = Req.o("id", st.newId("conv"), "name", in.optString("name"), "context", in.optString("context", "STANDARD"),
                    "orgUnitId", in.optString("orgUnitId", ""), "starterUserId", r.user.id(), "participants", people,
                    "admins", new JSONArray().put(r.user.id()), "archivedBy", new JSONArray(), "mutedBy", new JSONArray(),
                    "lastActivityTimestamp", System.currentTimeMillis(), "ongoingAudioConference", false, "ongoingVideoConference", false,
                    "lastRead", new JSONObject());
            conversations.add(c);
            messages.put(c.getString("id"), new ArrayList<>());
            // The starter's own session gets it too, as the list it keeps.
            for (String p : Store.strings(people)) push(p, "added_to_conversation", view(c, p));
            return Req.ok(view(c, r.user.id()));
        }
        return null;
    }

    MockResponse handle(Req r) throws Exception {
        if (!"v1".equals(r.seg(0))) return null;
        r.shift(1);
        if (r.user == null) return Req.unauthorized();
        String me = r.user.id();
        if (r.is("GET", "chat")) {
            return new MockResponse().withWebSocketUpgrade(new Session(me));
        }
        if (r.is("GET", "conversations")) {
            JSONArray list = new JSONArray();
            boolean archived = "1".equals(r.q("archived"));
            for (JSONObject c : conversations) {
                if (member(c, me) && archived == Store.strings(c.getJSONArray("archivedBy")).contains(me)) list.put(view(c, me));
            }
            return Req.ok(new JSONObject().put("conversations", list));
        }
        JSONObject c = conversation(r.seg(1));
        if (c == null || !member(c, me)) return Req.notFound("Conversation");
        String id = c.getString("id");
        if (r.is("PATCH", "conversations", "*")) {
            c.put("name", r.obj("conversation").optString("name", c.optString("name")));
            changed(c);
            return Req.ok(view(c, me));
        }
        if (r.is("GET", "conversations", "*", "messages")) {
            List<JSONObject> all = messages.get(id);
            int end = all.size();
            for (int i = 0; i < all.size(); i++) if (all.get(i).optString("id").equals(r.q("before"))) end = i;
            JSONArray page = new JSONArray();
            for (int i = end - 1; i >= Math.max(0, end - r.qInt("size", 20)); i--) page.put(all.get(i));
            return Req.ok(new JSONObject().put("messages", page));
        }
        if (r.is("GET", "conversations", "*", "messages", "*")) {
            for (JSONObject m : messages.get(id)) if (m.optString("id").equals(r.seg(3))) return Req.ok(m);
            return Req.notFound("Message");
        }
        if (r.is("GET", "conversations", "*", "participants")) {
            JSONArray list = new JSONArray();
            for (String p : Store.strings(c.getJSONArray("participants"))) {
                Store.User u = st.users.get(p);
                list.put(Req.o("id", p, "name", u == null ? p : u.name(), "conversationAdmin", Store.strings(c.getJSONArray("admins")).contains(p)));
            }
            return Req.ok(new JSONObject().put("participants", list));
        }
        if (r.is("POST", "conversations", "*", "participants")) {
            String token = r.json.optString("token");
            if (!st.users.containsKey(token)) return Req.notFound("User");
            if (!member(c, token)) c.getJSONArray("participants").put(token);
            event(c, r.user, r.user.name() + " added " + st.users.get(token).name());
            push(token, "added_to_conversation", view(c, token));
            changed(c);
            return Req.ok(view(c, me));
        }
        if (r.is("DELETE", "conversations", "*", "participants", "*")) {
            String p = r.seg(3);
            removeValue(c.getJSONArray("participants"), p);
            removeValue(c.getJSONArray("admins"), p);
            push(p, "removed_from_conversation", Req.o("id", id));
            if (st.users.containsKey(p)) event(c, st.users.get(p), st.users.get(p).name() + " left the conversation");
            changed(c);
            return Req.ok(null);
        }
        if (r.is("POST", "conversations", "*", "participants", "*", "admin") || r.is("DELETE", "conversations", "*", "participants", "*", "admin")) {
            removeValue(c.getJSONArray("admins"), r.seg(3));
            if (r.method.equals("POST")) c.getJSONArray("admins").put(r.seg(3));
            changed(c);
            return Req.ok(null);
        }
        if (r.is("POST", "conversations", "*", "mute") || r.is("DELETE", "conversations", "*", "mute")) {
            // POST mutes the conversation for the caller and DELETE unmutes it, as for tips.
            removeValue(c.getJSONArray("mutedBy"), me);
            if (r.method.equals("POST")) c.getJSONArray("mutedBy").put(me);
            return Req.ok(view(c, me));
        }
        if (r.is("POST", "conversations", "*", "archive") || r.is("DELETE", "conversations", "*", "archive")) {
            removeValue(c.getJSONArray("archivedBy"), me);
            if (r.method.equals("POST")) c.getJSONArray("archivedBy").put(me);
            else push(me, "conversation_unarchived", view(c, me));
            return Req.ok(view(c, me));
        }
        if (r.is("POST", "conversations", "*", "audioconference")) {
            conference(c, "ongoingAudioConference", true, "audio_conference_started");
            if (!Store.strings(c.optJSONArray("audioCallers")).contains(me)) c.append("audioCallers", me);
            return Req.ok(Req.o("accessToken", "stand-in-audio-" + me, "room", "conv-" + id));
        }
        if (r.is("GET", "conversations", "*", "audioconference")) {
            JSONArray list = new JSONArray();
            for (String p : Store.strings(c.optJSONArray("audioCallers"))) list.put(Req.o("id", p, "name", st.users.get(p).name()));
            return Req.ok(new JSONObject().put("participants", list));
        }
        if (r.is("POST", "conversations", "*", "videoconference")) {
            conference(c, "ongoingVideoConference", true, "video_conference_started");
            return Req.ok(Req.o("accessToken", "stand-in-video-" + me, "room", "conv-" + id, "audioTrackName", "audio-" + me, "videoTrackName", "video-" + me));
        }
        if (r.is("DELETE", "conversations", "*", "videoconference")) {
            conference(c, "ongoingVideoConference", false, "video_conference_ended");
            return Req.ok(null);
        }
        return null;
    }

    /** A user with the names of its roles and org units, as the chat user search and the medical providers list give it. */
    static JSONObject chatUser(Store st, Store.User u) throws Exception {
        JSONArray mem = new JSONArray();
        for (Map.Entry<String, String> e : st.memberships(u).entrySet()) {
            JSONObject role = st.roles.get(e.getValue());
            JSONObject ou = st.orgUnits.get(e.getKey());
            mem.put(Req.o("role", e.getValue(), "orgUnit", e.getKey(), "roleName", role == null ? "" : role.optString("name"),
                    "orgUnitName", ou == null ? "" : ou.optString("name")));
        }
        return Req.o("id", u.id(), "token", u.id(), "email", u.username(), "firstName", u.rec.optString("firstName"),
                "lastName", u.rec.optString("lastName"), "memberships", mem);
    }

    private JSONObject conversation(String id) {
        return Store.byId(conversations, id);
    }

    private static boolean member(JSONObject c, String userId) {
        return Store.strings(c.optJSONArray("participants")).contains(userId);
    }

    private static void removeValue(JSONArray a, String value) {
        for (int i = a.length() - 1; i >= 0; i--) if (a.optString(i).equals(value)) a.remove(i);
    }

    /** The conversation as one participant sees it. */
    private JSONObject view(JSONObject c, String userId) throws Exception {
        List<JSONObject> list = messages.get(c.getString("id"));
        return Req.o("id", c.getString("id"), "name", c.optString("name"), "context", c.optString("context"),
                "orgUnitId", c.optString("orgUnitId"), "starterUserId", c.optString("starterUserId"),
                "conversationAdmin", Store.strings(c.getJSONArray("admins")).contains(userId),
                "lastActivityTimestamp", c.optLong("lastActivityTimestamp"),
                "latestMessage", list.isEmpty() ? null : list.get(list.size() - 1),
                "lastReadTimestamp", c.getJSONObject("lastRead").optLong(userId),
                "muted", Store.strings(c.getJSONArray("mutedBy")).contains(userId),
                "archived", Store.strings(c.getJSONArray("archivedBy")).contains(userId),
                "ongoingAudioConference", c.optBoolean("ongoingAudioConference"),
                "ongoingVideoConference", c.optBoolean("ongoingVideoConference"),
                "participants", c.getJSONArray("participants"));
    }

    private void changed(JSONObject c) throws Exception {
        for (String p : Store.strings(c.getJSONArray("participants"))) push(p, "conversation_changed", view(c, p));
    }

    private void conference(JSONObject c, String key, boolean on, String topic) throws Exception {
        c.put(key, on);
        for (String p : Store.strings(c.getJSONArray("participants"))) push(p, topic, Req.o("id", c.getString("id")));
    }

    private JSONObject message(JSONObject c, Store.User sender, String type, String text, JSONObject media, String clientId) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject m = Req.o("id", st.newId("msg"), "conversationId", c.getString("id"), "senderId", sender.id(),
                "senderName", sender.name(), "clientMessageId", clientId, "clientId", clientId, "type", type,
                "media", media, "text", text, "timestamp", now);
        messages.get(c.getString("id")).add(m);
        c.put("lastActivityTimestamp", now);
        // A participant who archived the conversation gets it back with the next message.
        c.put("archivedBy", new JSONArray());
        return m;
    }

    private void event(JSONObject c, Store.User actor, String text) throws Exception {
        JSONObject m = message(c, actor, "conversation_event", text, null, null);
        for (String p : Store.strings(c.getJSONArray("participants"))) {
            push(p, "receive_user_message", Req.o("conversationId", c.getString("id"), "message", m));
        }
    }

    private void push(String userId, String topic, JSONObject data) throws Exception {
        List<WebSocket> list = sockets.get(userId);
        if (list == null) return;
        String text = Req.o("topic", topic, "data", data).toString();
        for (WebSocket ws : new ArrayList<>(list)) ws.send(text);
    }

    private void received(String userId, WebSocket ws, String text) throws Exception {
        JSONObject in = new JSONObject(text);
        JSONObject data = in.optJSONObject("data") != null ? in.optJSONObject("data") : new JSONObject();
        Store.User u = st.users.get(userId);
        if ("read_conversation".equals(in.optString("topic"))) {
            JSONObject c = conversation(data.optString("id"));
            if (c != null) c.getJSONObject("lastRead").put(userId, System.currentTimeMillis());
            return;
        }
        if (!"send_user_message".equals(in.optString("topic"))) return;
        JSONObject c = conversation(data.optString("conversationId"));
        JSONObject msg = data.optJSONObject("message") != null ? data.optJSONObject("message") : new JSONObject();
        String clientId = msg.optString("clientId", msg.optString("clientMessageId", null));
        if (c == null || !member(c, userId)) {
            ws.send(Req.o("topic", "send_user_message_failure", "data", Req.o("id", clientId, "conversationId", data.optString("conversationId"))).toString());
            return;
        }
        JSONObject media = null;
        JSONObject mediaIn = msg.optJSONObject("media");
        if (mediaIn != null) {
            String mediaId = mediaIn.optString("mediaId");
            media = Req.o("mediaId", mediaId, "type", mediaIn.optString("type", "image"), "url", st.mediaUrl(mediaId), "previewUrl", st.mediaUrl(mediaId));
        }
        JSONObject m = message(c, u, "user_message", mediaIn != null ? null : msg.optString("text"), media, clientId);
        JSONObject payload = Req.o("conversationId", c.getString("id"), "message", m);
        ws.send(Req.o("topic", "send_user_message_success", "data", payload).toString());
        for (String p : Store.strings(c.getJSONArray("participants"))) {
            if (!p.equals(userId)) push(p, "receive_user_message", payload);
        }
    }

    /** One live session; sends the conversation list on open. */
    private final class Session extends WebSocketListener {
        private final String userId;

        Session(String userId) {
            this.userId = userId;
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            synchronized (st) {
                sockets.computeIfAbsent(userId, k -> new ArrayList<>()).add(ws);
                try {
                    JSONArray list = new JSONArray();
                    for (JSONObject c : conversations) {
                        if (member(c, userId) && !Store.strings(c.getJSONArray("archivedBy")).contains(userId)) list.put(view(c, userId));
                    }
                    ws.send(Req.o("topic", "conversations", "data", Req.o("conversations", list)).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            synchronized (st) {
                try {
                    received(userId, ws, text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(code, null);
            gone(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            gone(ws);
        }

        private void gone(WebSocket ws) {
            synchronized (st) {
                List<WebSocket> list = sockets.get(userId);
                if (list != null) list.remove(ws);
            }
        }
    }
}
