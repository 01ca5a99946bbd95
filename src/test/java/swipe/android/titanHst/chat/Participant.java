/*
 * Plays a second user on the chat service's live WebSocket session: the constructor connects with
 * that user's access token from the stub store, incoming frames are parsed into received on
 * OkHttp's thread, texts() reads the user-message texts from them, and say sends a message to a
 * conversation. close ends the session; the object is meant to be used between construction and
 * close.
 */
package swipe.android.titanHst.chat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

import swipe.android.titanHst.stubserver.StubServer;

/** Another user's device on the chat service's live session: what it receives, what it sends. */
public final class Participant {
    /**
     * A copy-on-write list lets OkHttp's listener thread append while a test thread iterates it in
     * texts() without a concurrent modification failure.
     */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final WebSocket socket;

    public Participant(String username) {
        String token = StubServer.store().accessToken(username);
        Request request = new Request.Builder().url(System.getProperty(StubServer.URL_PROPERTY) + "/chat/v1/chat")
                .header("Authorization", "Bearer " + token).build();
        socket = new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // JSONException is checked and onMessage cannot throw it, so a frame that isn't
                // JSON surfaces as an unchecked exception on the socket's thread.
                try {
                    received.add(new JSONObject(text));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** The texts of the chat messages received so far. */
    public String texts() {
        // Only frames with topic receive_user_message and a data.message object count; each text
        // ends with a newline, so two messages "a" and "b" give "a\nb\n".
        StringBuilder out = new StringBuilder();
        for (JSONObject in : received) {
            JSONObject message = in.optJSONObject("data") == null ? null : in.optJSONObject("data").optJSONObject("message");
            if ("receive_user_message".equals(in.optString("topic")) && message != null) {
                out.append(message.optString("text")).append('\n');
            }
        }
        return out.toString();
    }

    public void say(String conversationId, String text) throws Exception {
        // nanoTime makes each clientId distinct from the last one sent by this process.
        JSONObject message = new JSONObject().put("clientId", "p-" + System.nanoTime()).put("text", text);
        socket.send(new JSONObject().put("topic", "send_user_message")
                .put("data", new JSONObject().put("conversationId", conversationId).put("message", message)).toString());
    }

    public void close() {
        // 1000 is the WebSocket normal-closure code.
        socket.close(1000, null);
    }
}
