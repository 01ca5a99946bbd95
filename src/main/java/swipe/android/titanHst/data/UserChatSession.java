/*
 * Keeps one chat websocket connection for a user, tracks its connection state, holds the user's
 * conversation list and passes incoming events to two listeners on the main thread. connect()
 * builds an authenticated request and opens the socket through OkHttp. A per-connection listener
 * routes each JSON frame by its "topic" to a processing method, which updates the shared
 * conversation list and posts callbacks. When a socket closes or fails without a prior
 * disconnect(), a reconnect is scheduled after a fixed delay, sometimes after refreshing the user
 * first. Outgoing frames (read receipts, text and media messages) go straight to the current
 * socket.
 */
package swipe.android.titanHst.data;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.auth.TitanAuthentication;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.model.userchat.UserChatConversation;
import swipe.android.titanHst.model.userchat.UserChatMessage;
import swipe.android.titanHst.utils.TitanUtils;

public class UserChatSession {
    private static final String TAG = "UserChatSession";

    public final String url;
    public final TitanUser user;

    private final OkHttpClient httpClient;
    /**
     * Close code sent on a deliberate disconnect; it lies in the 4000–4999 range the WebSocket
     * standard leaves for application use.
     */
    private static final int FORCE_CLOSE_STATUS = 4001;
    /**
     * Delay in milliseconds before a scheduled reconnect, passed to postDelayed.
     */
    private static final int RECONNECT_PERIOD = 3000;
    /**
     * Read and written both from the caller's thread and from OkHttp's callback threads without
     * locking. It blocks duplicate connects and decides whether a close should lead to a
     * reconnect.
     */
    private UserChatSessionState state;
    private WebSocket webSocket;
    /**
     * Null until a list arrives from the server or from processConversations(List); the public
     * getter and archive methods treat null as empty.
     */
    private List<UserChatConversation> conversations;
    /**
     * Identifies the listener created by the most recent connect(). Close and failure callbacks
     * from an older socket compare themselves against it and return, so they cannot tear down or
     * reschedule the current connection.
     */
    private volatile TitanWebSocketListener activeListener;
    /**
     * Cleared by disconnect() and by the runnable itself, so a reconnect that is queued or waiting
     * on a user refresh is skipped once the session is closed on purpose.
     */
    private volatile boolean reconnectPending;
    private final Handler reconnectHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper; the flag check turns a stale post into a no-op, and connect() also
     * returns early if already connecting or connected.
     */
    private final Runnable reconnectRunnable = () -> {
        if (reconnectPending) {
            reconnectPending = false;
            connect();
        }
    };

    /**
     * Callbacks for session-wide events; each one is posted to the main thread.
     */
    public interface UserChatSessionListener {
        void sessionConnected();
        void sessionReceivedConversationsList();
        void sessionAddedToConversation(UserChatConversation conversation);
        void sessionRemovedFromConversation(UserChatConversation conversation);
        void sessionConversationReceivedMessage(UserChatMessage message, String conversationId);
        void sessionSentMessageSuccess(UserChatMessage message, String conversationId);
        void sessionConversationUpdated(UserChatConversation conversation);
        void sessionConversationUnarchived(UserChatConversation conversation);
        void sessionDisconnected();
    }

    /**
     * Callbacks for a single-conversation view; they are set separately and may be null, in which
     * case their events are dropped.
     */
    public interface UserChatMessageSessionListener {
        void sessionReceivedChatMessage(UserChatMessage message, String conversationId);
        void sessionSentMessageSuccess(UserChatMessage message, String conversationId);
        void sessionConversationUpdated(UserChatConversation conversation);
        void sessionSendMessageFailed(String messageId, String conversationId);
    }

    private UserChatSessionListener sessionListener;
    private UserChatMessageSessionListener messageListener;

    public UserChatSession(TitanUser user, String url, UserChatSessionListener listener) {
        this.url = url;
        this.user = user;
        this.sessionListener = listener;
        this.state = UserChatSessionState.DISCONNECTED;

        // OkHttp sends a ping every 10 seconds, so a dead connection ends in onFailure instead of
        // hanging silently.
        this.httpClient = new OkHttpClient.Builder()
            .pingInterval(10, TimeUnit.SECONDS)
            .build();
    }

    public void setMessageListener(UserChatMessageSessionListener listener) {
        this.messageListener = listener;
    }

    public boolean isConnected() { return state == UserChatSessionState.CONNECTED; }

    /**
     * Returns without changing state when url, user or stored credentials are missing, so the
     * caller cannot tell from this call whether a connection was attempted.
     */
    public void connect() {
        if (state == UserChatSessionState.CONNECTED || state == UserChatSessionState.CONNECTING) {
            return;
        }

        if (url == null || user == null) {
            return;
        }

        String wsUrl = url + "/v1/chat";

        // A language code of "fr" gives url + "/v1/chat?language=fr"; a blank or whitespace-only
        // code adds no query.
        if (user.getLanguage() != null && user.getLanguage().code().trim().length() > 0) {
            wsUrl += "?language=" + user.getLanguage().code();
        }

        Request.Builder requestBuilder = new Request.Builder().url(wsUrl);
        TitanAuthentication auth = UserManager.getInstance().getCredentials();

        if (auth == null) {
            return;
        }

        // Copies each authorization header built from the current access token onto the upgrade
        // request; a token refreshed later is only used on the next connect().
        for (Map.Entry<String, String> e : TitanUtils.authenticationHeader(auth.getAccessToken()).entrySet()) {
            requestBuilder.header(e.getKey(), e.getValue());
        }

        Request request = requestBuilder.build();
        TitanWebSocketListener listener = new TitanWebSocketListener();

        // State and activeListener are set before newWebSocket, so any callback from the new
        // socket already finds itself the active listener.
        state = UserChatSessionState.CONNECTING;
        activeListener = listener;
        webSocket = httpClient.newWebSocket(request, listener);
    }

    /**
     * Cancels a pending reconnect first, so a queued runnable cannot reopen the socket after this
     * call.
     */
    public void disconnect() {
        reconnectPending = false;
        reconnectHandler.removeCallbacks(reconnectRunnable);
        if (webSocket != null) {
            // Setting DISCONNECTED before close makes processSessionDisconnected compute
            // shouldReconnect as false when onClosed arrives, so no reconnect is scheduled. With
            // no socket yet, state is left as it is.
            state = UserChatSessionState.DISCONNECTED;
            webSocket.close(FORCE_CLOSE_STATUS, null);
        }
    }

    // region Listener

    private final class TitanWebSocketListener extends WebSocketListener {

        @Override
        public void onOpen(final WebSocket webSocket, Response response) {
            processSessionConnected();
        }

        @Override
        public void onMessage(final WebSocket webSocket, final String text) {
            // Each text frame must be a JSON object with a string "topic" and an object "data". A
            // missing key or any exception from a handler is logged and the frame dropped; unknown
            // topics are ignored.
            try {
                JSONObject jsonObject = new JSONObject(text);
                String topic = jsonObject.getString("topic");
                JSONObject data = jsonObject.getJSONObject("data");


                switch (topic) {
                    case "conversations":
                        processConversations(data);
                        break;
                    case "conversation_changed":
                        updateConversation(data);
                        break;
                    case "receive_user_message":
                        processMessage(data);
                        break;
                    case "send_user_message_success":
                        processMessageSuccess(data);
                        break;
                    case "added_to_conversation":
                        processAddedConversation(data);
                        break;
                    case "removed_from_conversation":
                        processRemovedConversation(data);
                        break;
                    case "send_user_message_failure":
                        processMessageFailure(data);
                        break;
                    case "audio_conference_started":
                        processAudioConferenceState(data, true);
                        break;
                    case "audio_conference_ended":
                        processAudioConferenceState(data, false);
                        break;
                    case "video_conference_started":
                        processVideoConferenceState(data, true);
                        break;
                    case "video_conference_ended":
                        processVideoConferenceState(data, false);
                        break;
                    case "conversation_unarchived":
                        conversationUnarchived(data);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                TitanApplication.log("Failed to process websocket message: " + e.getMessage());
            }
        }

        /**
         * Binary frames are ignored.
         */
        @Override
        public void onMessage(final WebSocket webSocket, final ByteString bytes) {}

        @Override
        public void onClosed(final WebSocket webSocket, final int code, final String reason) {
            if (this != activeListener) {
                return;
            }
            processSessionDisconnected(false);
        }

        @Override
        public void onFailure(final WebSocket webSocket, final Throwable t, final Response response) {
            if (this != activeListener) {
                return;
            }
            // A failure that still carries an HTTP 200 response takes the path that refreshes the
            // user before reconnecting; any other failure, including one with no response,
            // reconnects directly.
            if (response!=null && response.code() == 200) {
                processSessionDisconnected(true);
            } else {
                processSessionDisconnected(false);
            }
        }
    }

    // endregion

    // region Session state processing

    private void processSessionConnected() {
        // Called on OkHttp's thread; only the listener callback moves to the main thread.
        state = UserChatSessionState.CONNECTED;
        if (sessionListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> sessionListener.sessionConnected());
        }
    }

    private void processSessionDisconnected(boolean refreshUser) {
        // False when disconnect() already set DISCONNECTED, so only unexpected closes schedule a
        // reconnect. Example: the server drops a CONNECTED socket, so shouldReconnect is true and
        // connect() runs again 3000 ms later.
        boolean shouldReconnect = (state != UserChatSessionState.DISCONNECTED);
        state = UserChatSessionState.DISCONNECTED;
        Handler handler = new Handler(Looper.getMainLooper());
        if (sessionListener != null) {
            handler.post(() -> sessionListener.sessionDisconnected());
        }

        if (refreshUser && shouldReconnect) {
            reconnectPending = true;
            // The delay is only posted once the refresh callback runs, and only if disconnect()
            // has not cleared the flag in the meantime.
            UserManager.getInstance().refreshUser(user -> {
                if (reconnectPending) {
                    reconnectHandler.postDelayed(reconnectRunnable, RECONNECT_PERIOD);
                }
            });
        } else if (shouldReconnect) {
            reconnectPending = true;
            reconnectHandler.postDelayed(reconnectRunnable, RECONNECT_PERIOD);
        }
    }

    private void processConversations(JSONObject jsonObject) {
        // Builds a new list instead of changing the old one. Entries that fail to parse are
        // skipped one by one, and a missing "conversations" array leaves an empty list.
        List<UserChatConversation> conversations = new ArrayList<>();

        try {
            JSONArray convosJson = jsonObject.getJSONArray("conversations");

            for (int i = 0; i < convosJson.length(); i++) {
                try {
                    conversations.add(new UserChatConversation(convosJson.getJSONObject(i)));
                } catch (Exception e) {
                    TitanApplication.log("Failed to parse chat conversation: " + e.getMessage());
                }
            }

            this.conversations = conversations;
        } catch (Exception e) {
            this.conversations = new ArrayList<>();
        }

        new Handler(Looper.getMainLooper()).post(() -> sessionListener.sessionReceivedConversationsList());
    }

    public void processConversations(List<UserChatConversation> conversations) {
        // Keeps the caller's list object itself, so later additions and removals made here also
        // change the caller's list.
        this.conversations = conversations;
        new Handler(Looper.getMainLooper()).post(() -> sessionListener.sessionReceivedConversationsList());
    }
    
    /**
     * Appends without checking for an entry with the same id, then notifies both listeners; the
     * session listener gets an update callback followed by the unarchive callback.
     */
    private synchronized void conversationUnarchived(JSONObject jsonObject) {
        try {
            UserChatConversation conversation = new UserChatConversation(jsonObject);
            conversations.add(conversation);

            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(() -> {
                if (sessionListener != null) {
                    sessionListener.sessionConversationUpdated(conversation);
                    sessionListener.sessionConversationUnarchived(conversation);
                }
            });

            handler.post(() -> {
                if (messageListener != null) {
                    messageListener.sessionConversationUpdated(conversation);
                }
            });
        } catch (Exception e) {
            TitanApplication.log("Failed to process added chat conversation: " + e.getMessage());
        }
    }

    /**
     * Replaces the first entry with a matching id. If none matches, the list is unchanged, but
     * both listeners still receive the parsed conversation.
     */
    private synchronized void updateConversation(JSONObject jsonObject) {
        try
        {
            UserChatConversation conversation = new UserChatConversation(jsonObject);

            for (int i = 0; i < conversations.size(); i++) {
                if (conversation.id.equals(conversations.get(i).id)) {
                    conversations.set(i, conversation);
                    break;
                }
            }

            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(() -> {
                if (sessionListener != null) {
                    sessionListener.sessionConversationUpdated(conversation);
                }
            });

            handler.post(() -> {
                if (messageListener != null) {
                    messageListener.sessionConversationUpdated(conversation);
                }
            });
        } catch (Exception e) {
            TitanApplication.log("Failed to process added chat conversation: " + e.getMessage());
        }
    }

    private void processAddedConversation(JSONObject jsonObject) {
        try {
            UserChatConversation conversation = new UserChatConversation(jsonObject);
            // Only the list change is locked; the parse before it touches no shared state.
            synchronized (this) {
                conversations.add(conversation);
            }
            new Handler(Looper.getMainLooper()).post(() -> sessionListener.sessionAddedToConversation(conversation));
        } catch (Exception e) {
            TitanApplication.log("Failed to process added chat conversation: " + e.getMessage());
        }
    }

    /**
     * Removes only the first entry with the given id; an unknown id produces no callback.
     */
    private synchronized void processRemovedConversation(JSONObject jsonObject) {
        try {
            String conversationId = jsonObject.getString("id");

            for (int i = 0; i < conversations.size(); i++) {
                UserChatConversation conversation = conversations.get(i);
                if (conversation.id.equals(conversationId)) {
                    conversations.remove(i);
                    new Handler(Looper.getMainLooper()).post(() -> sessionListener.sessionRemovedFromConversation(conversation));
                    break;
                }
            }
        } catch (Exception e) {
            TitanApplication.log("Failed to process removed chat conversation: " + e.getMessage());
        }
    }

    //endregion

    // region Message processing

    public void readConversation(String conversationId) {
        // Dropped silently before the first connect(); after that the frame goes to the latest
        // socket whatever its state, and send()'s result is not used.
        if (webSocket == null) {
            return;
        }

        JSONObject mainJSON = new JSONObject();
        JSONObject dataJSON = new JSONObject();
        
        try {
            dataJSON.put("id", conversationId);
            mainJSON.put("data", dataJSON);
            mainJSON.put("topic", "read_conversation");

            Log.d("USerChatSession", "readConversation: " + mainJSON);
            webSocket.send(mainJSON.toString());
        } catch (JSONException e) {
            TitanApplication.log("Failed to read chat conversation: " + e.getMessage());
        }
    }

    public boolean sendTextMessage(UserChatMessage message) {
        // Returns OkHttp's answer on whether the frame was queued for sending.
        return webSocket.send(message.serverJSON().toString());
    }

    /**
     * The frame nests as topic "send_user_message" with data {conversationId, message {clientId,
     * media {mediaId, type}}}, and secret is sent as clientId. The result of send() is not used:
     * true means the JSON was built, false means building it threw.
     */
    public boolean sendMediaMessage(String conversationId, String id, String secret, TitanDocumentType type) {
        JSONObject mainJSON = new JSONObject();
        JSONObject dataJSON = new JSONObject();
        JSONObject mediaJSON = new JSONObject();
        JSONObject messageJSON = new JSONObject();

        try {
            mediaJSON.put("mediaId", id);
            mediaJSON.put("type", type.toString());
            messageJSON.put("clientId", secret);

            messageJSON.put("media", mediaJSON);
            dataJSON.put("conversationId", conversationId);
            dataJSON.put("message", messageJSON);
            mainJSON.put("topic", "send_user_message");
            mainJSON.put("data", dataJSON);
            webSocket.send(mainJSON.toString());

            return true;
        } catch (Exception e) {
            TitanApplication.log("Failed to send chat message: " + e.getMessage());
        }

        return false;
    }

    private void processMessage(JSONObject jsonObject) {
        try {
            // Reads conversationId and the nested message, then hands off to the public overload;
            // malformed payloads are logged and dropped.
            String conversationId = jsonObject.getString("conversationId");
            processMessage(conversationId, new UserChatMessage(jsonObject.getJSONObject("message"), conversationId));
        } catch (Exception e) {
            TitanApplication.log("Failed to process received chat message payload: " + e.getMessage());
        }
    }

    /**
     * Delivers a message to both listeners without a websocket frame. The message listener is
     * checked for null on the main thread when the post runs, so a listener set just before the
     * post still receives it.
     */
    public void processMessage(String conversationId, UserChatMessage message) {
        if (sessionListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> sessionListener.sessionConversationReceivedMessage(message, conversationId));
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            if (messageListener != null) {
                messageListener.sessionReceivedChatMessage(message, conversationId);
            }
        });
    }

    private void processMessageSuccess(JSONObject jsonObject) {
        try {
            String conversationId = jsonObject.getString("conversationId");
            UserChatMessage message = new UserChatMessage(jsonObject.getJSONObject("message"), conversationId);

            // Both posts go to the main looper in order, so the message listener hears of the
            // success before the session listener does.
            if (messageListener != null) {
                new Handler(Looper.getMainLooper()).post(() -> messageListener.sessionSentMessageSuccess(message, conversationId));
            }

            if (sessionListener != null) {
                new Handler(Looper.getMainLooper()).post(() -> sessionListener.sessionSentMessageSuccess(message, conversationId));
            }
        } catch (Exception e) {
            TitanApplication.log("Failed to process chat message success payload: " + e.getMessage());
        }
    }

    /**
     * Only the message listener learns of a failed send; "id" is read as the message id.
     */
    private void processMessageFailure(JSONObject jsonObject) {
        try {
            String messageId = jsonObject.getString("id");
            String conversationId = jsonObject.getString("conversationId");

            if (messageListener != null) {
                new Handler(Looper.getMainLooper()).post(() -> messageListener.sessionSendMessageFailed(messageId, conversationId));
            }
        } catch (Exception e) {
            TitanApplication.log("Failed to process chat message success payload: " + e.getMessage());
        }
    }

    /**
     * Changes the matching conversation object in place, and getConversations() copies only the
     * list, so copies already handed out see the new flag. Unknown ids produce no callback.
     */
    private void processAudioConferenceState(JSONObject jsonObject, boolean ongoingAudio) {
        try {
            String conversationId = jsonObject.getString("id");

            for (UserChatConversation conversation : conversations) {
                if (conversation.id.equals(conversationId)) {
                    conversation.setOngoingAudioConference(ongoingAudio);

                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(() -> {
                        if (sessionListener != null) {
                            sessionListener.sessionConversationUpdated(conversation);
                        }
                    });

                    handler.post(() -> {
                        if (messageListener != null) {
                            messageListener.sessionConversationUpdated(conversation);
                        }
                    });
                    break;
                }
            }
        } catch (Exception e) {
            TitanApplication.log("Failed to process chat message success payload: " + e.getMessage());
        }
    }

    /**
     * Same flow as processAudioConferenceState, for the video conference flag.
     */
    private void processVideoConferenceState(JSONObject jsonObject, boolean ongoingVideo) {
        try {
            String conversationId = jsonObject.getString("id");

            for (UserChatConversation conversation : conversations) {
                if (conversation.id.equals(conversationId)) {
                    conversation.setOngoingVideoConference(ongoingVideo);

                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(() -> {
                        if (sessionListener != null) {
                            sessionListener.sessionConversationUpdated(conversation);
                        }
                    });

                    handler.post(() -> {
                        if (messageListener != null) {
                            messageListener.sessionConversationUpdated(conversation);
                        }
                    });
                    break;
                }
            }
        } catch (Exception e) {
            TitanApplication.log("Failed to process chat message success payload: " + e.getMessage());
        }
    }

    // endregion

    public synchronized void archiveConversation(UserChatConversation conversation) {
        if (conversations == null) {
            return;
        }

        conversations.remove(conversation);
    }

    /**
     * Appends without a duplicate check and without notifying listeners.
     */
    public synchronized void unarchiveConversation(UserChatConversation conversation) {
        if (conversations == null) {
            return;
        }

        conversations.add(conversation);
    }

    // region getters

    public synchronized List<UserChatConversation> getConversations() {
        if (conversations == null) {
            return new ArrayList<>();
        }

        return new ArrayList<>(conversations);
    }

    // endregion

    private enum UserChatSessionState {
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }
}
