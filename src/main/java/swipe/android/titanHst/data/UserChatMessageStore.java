/*
 * Keeps the message list for one user chat conversation and handles loading, paging, translation,
 * sending and local caching. Messages live in an ordered list with a map from message id to list
 * position, and every operation that shifts positions rebuilds that map. Text sends go through a
 * shared background thread that hands each send to the main looper and waits for it to finish, so
 * sends run one at a time. When the session is not connected, messages are queued as pending and
 * forwarded to nearby peers through the listener. The last ten messages are cached after appends
 * and full loads, and the cache is read back when a server load fails.
 */
package swipe.android.titanHst.data;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.UserChatAPI;
import swipe.android.titanHst.model.TitanChatMessage;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.peers.TitanPeerPayload;
import swipe.android.titanHst.model.peers.TitanPeerPayloadSender;
import swipe.android.titanHst.model.peers.TitanPeerPayloadType;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.model.userchat.UserChatConversation;
import swipe.android.titanHst.model.userchat.UserChatMessage;
import swipe.android.titanHst.utils.TitanUtils;

public class UserChatMessageStore {

    /**
     * Set by both outcomes of loadMessages and by loadPreviousMessages; cleared by
     * setSessionLanguage so callers can tell a reload is due.
     */
    private boolean messagesLoaded = false;
    /**
     * True only when the last successful page came back full, that is, exactly PAGE_SIZE messages.
     */
    private boolean hasMoreMessages = false;
    /**
     * Guard that makes a second load request a no-op while one is in flight; it is cleared in
     * every callback branch.
     */
    private boolean isLoadingMessages = false;
    public final TitanUser user;
    public final UserChatSession session;
    private UserChatConversation conversation;
    private List<UserChatMessage> messages = new ArrayList<>();
    /**
     * Messages created while the session was disconnected or not yet confirmed; drained by
     * sendPendingMessages.
     */
    private List<UserChatMessage> pendingMessages = new ArrayList<>();
    /**
     * Maps a message id to its position in messages; it must be rebuilt whenever entries are
     * inserted before or removed from the middle of the list.
     */
    private Map<String, Integer> messageIndex = new HashMap<>();
    private TitanLanguage sessionLanguage = null;
    private UserChatMessageStoreMainListener mainListener;

    /**
     * Used both as the request limit and as the test for whether more history exists.
     */
    private static final int PAGE_SIZE = 30;

    private final UserChatAPI chatAPI = ApiCache.userChatApi();
    /**
     * Records which language each message id was last fetched or received in, read back by
     * currentMessageLanguage.
     */
    private HashMap<String, TitanLanguage> chatMessagesLanguageMap = new HashMap<>();

    public UserChatMessageStore(TitanUser user,
                                UserChatSession session,
                                UserChatConversation conversation,
                                UserChatMessageStoreMainListener listener) {
        this.user = user;
        this.session = session;
        this.conversation = conversation;
        this.mainListener = listener;
        sessionLanguage = user.getLanguage();
    }

    /**
     * Refetches one message in the given language and swaps it into the list; the completion gets
     * the new message on success, or the original one when the request fails, returns no JSON, or
     * parsing throws.
     */
    public void reloadMessage(final UserChatMessage initialMessage,
                              final TitanLanguage language,
                              final LoadMessageCompletion completion) {
        chatAPI.getMessage(session.url
                , conversation.id
                , initialMessage.id
                , language
                , (success, json) -> {
                    if(success && json != null) {
                        try {
                            final UserChatMessage translatedMessage = new UserChatMessage(json, conversation.id);
                            chatMessagesLanguageMap.put(translatedMessage.getId(), language);
                            // Replacement keeps the message at the same position, so messageIndex
                            // stays valid without a rebuild.
                            replaceTranslatedMessage(translatedMessage);
                            completion.finishedLoadingMessage(true, translatedMessage);
                        }
                        catch (Exception ex) {
                            completion.finishedLoadingMessage(false, initialMessage);
                        }

                        return;
                    }

                    completion.finishedLoadingMessage(false, initialMessage);
                });
    }

    /**
     * Linear scan by id; if no message matches, the list is left unchanged.
     */
    private void replaceTranslatedMessage(final UserChatMessage translatedMessage) {
        for(int i = 0; i < messages.size(); i++) {
            UserChatMessage iteratorMsg = messages.get(i);
            if(translatedMessage.getId().equals(iteratorMsg.getId())) {
                messages.set(i, translatedMessage);
                break;
            }
        }
    }


    /**
     * Loads the newest page and replaces the whole list, not merging with messages already held.
     */
    public void loadMessages(final LoadMessagesCompletion completion) {
        if(isLoadingMessages) return;
        isLoadingMessages = true;

        chatAPI.getConversationMessages(session.url
                , conversation.id
                , PAGE_SIZE
                , sessionLanguage
                , (success, json) -> {
                    if (success && json != null) {
                        // The index is rebuilt from scratch because the list is replaced
                        // wholesale.
                        messageIndex.clear();
                        List<UserChatMessage> loaded = parseMessages(json);

                        for(int i = 0; i < loaded.size(); i++) {
                            messageIndex.put(loaded.get(i).getId(), i);
                        }

                        messages = loaded;
                        messagesLoaded = true;
                        isLoadingMessages = false;
                        // For example, 30 parsed messages set hasMoreMessages to true, while 12
                        // set it to false.
                        hasMoreMessages = loaded.size() == PAGE_SIZE;

                        encryptAndSaveMessages();

                        completion.finishedLoadingMessages(loaded);
                    }
                    else {
                        // fall back to the locally saved messages
                        messagesLoaded = true;
                        isLoadingMessages = false;

                        messageIndex.clear();
                        // The cached list is empty when nothing has been saved or reading fails,
                        // so the completion can receive an empty list.
                        List<UserChatMessage> loaded = readAndDecryptSavedMessages();

                        for(int i = 0; i < loaded.size(); i++) {
                            messageIndex.put(loaded.get(i).getId(), i);
                        }

                        messages = loaded;
                        messagesLoaded = true;
                        completion.finishedLoadingMessages(loaded);
                    }
                });
    }

    /**
     * Fetches the page before the first message in the list and prepends it; when the list is
     * empty, no more pages exist, or a load is already running, it ends without a request (the
     * running-load case calls no completion at all).
     */
    public void loadPreviousMessages(final LoadMessagesCompletion completion) {
        if(isLoadingMessages) return;

        if(messages.isEmpty() || !hasMoreMessages) {
            completion.finishedLoadingMessages(new ArrayList<>());
            return;
        }

        isLoadingMessages = true;

        final String currentOldest = messages.get(0).id;
        chatAPI.getConversationMessagesBefore(session.url
                , conversation.id
                , currentOldest
                , PAGE_SIZE
                , sessionLanguage
                , (success, json) -> {
                    if (success && json != null) {
                        messageIndex.clear();
                        List<UserChatMessage> loaded = parseMessages(json);

                        // Prepending shifts every existing message; with 30 loaded, the message
                        // that was at 0 moves to 30, hence the full index rebuild below.
                        messages.addAll(0, loaded);

                        for(int i = 0; i < messages.size(); i++) {
                            messageIndex.put(messages.get(i).getId(), i);
                        }
                        messagesLoaded = true;
                        isLoadingMessages = false;
                        hasMoreMessages = loaded.size() == PAGE_SIZE;

                        completion.finishedLoadingMessages(loaded);
                    }
                    else {
                        // On failure the list and hasMoreMessages stay as they were, so the same
                        // page can be requested again.
                        isLoadingMessages = false;
                        ArrayList<UserChatMessage> loaded = new ArrayList<>();
                        completion.finishedLoadingMessages(loaded);
                    }
                });
    }

    /**
     * Builds messages from the "messages" array in reverse array order and tags each with the
     * current session language.
     */
    private List<UserChatMessage> parseMessages(JSONObject body) {
        List<UserChatMessage> newMessages = new ArrayList<>();

        JSONArray jsonArray = body.optJSONArray("messages");
        if (jsonArray == null)  {
            return newMessages;
        }

        // Walking from the last element to the first reverses the server order; the list's first
        // entry is what loadPreviousMessages sends as the anchor for the next older page.
        for (int i = jsonArray.length() - 1; i >= 0; i--) {
            try {
                JSONObject m = jsonArray.getJSONObject(i);
                UserChatMessage message =
                        new UserChatMessage(m, this.conversation.id);
                chatMessagesLanguageMap.put(message.getId(), sessionLanguage);
                newMessages.add(message);
            }
            catch (Exception ex) {

            }
        }

        return newMessages;
    }

    /**
     * Adds an incoming message once and relays it to peers with no forwarding token, keeping the
     * original sender id and name; duplicates are detected with the list's contains check.
     */
    public void receivedMessage(UserChatMessage message) {
        if (!messages.contains(message)) {
            chatMessagesLanguageMap.put(message.getId(), sessionLanguage);
            addNewMessage(message);
            sendMessageViaMesh(message, null, message.senderUserId, message.senderName);
        }
    }

    /**
     * Creates a temporary message with a random UUID as its client id, adds it to the list and
     * starts sending; the returned message is the one already stored.
     */
    public UserChatMessage sendMessage(String text) {
        // The shared send thread is started lazily on the first send from any store, since the
        // thread and handler are static.
        if(sendHandler == null) {
            sendThread.start();
            sendHandler = new Handler(sendThread.getLooper());
        }

        String clientMessageTsId = UUID.randomUUID().toString();

        final UserChatMessage message = UserChatMessage.temporaryMessage(text
                , conversation.id
                , clientMessageTsId
                , user);

        sendMessage(message);

        return message;
    }

    /**
     * Adds the message first so it shows at once, then sends over the session if connected,
     * otherwise queues it and forwards it to peers.
     */
    private void sendMessage(final UserChatMessage message) {
        final String name = this.user.getFirstName() + " " + this.user.getLastName();
        addNewMessage(message);
        if (session != null && session.isConnected()) {
            // the send thread waits until the main thread has handled this message
            sendHandler.post(() -> {
                new Handler(Looper.getMainLooper()).post(() -> {
                    boolean sentOverInternet = this.session.sendTextMessage(message);

                    // When the session reports the send failed, the message is also forwarded to
                    // peers, carrying the current access token.
                    if(!sentOverInternet) {
                        String accessToken = UserManager.getInstance().getCredentials().getAccessToken();
                        sendMessageViaMesh(message, accessToken, this.user.id, name);
                    }

                    sendSemaphore.release();
                });

                // Blocks the send thread until the main-looper task releases a permit; the
                // semaphore starts at zero, so each posted send finishes before the next queued
                // one starts.
                sendSemaphore.acquireUninterruptibly();
            });
        } else {
            this.pendingMessages.add(message);
            String accessToken = UserManager.getInstance().getCredentials().getAccessToken();
            sendMessageViaMesh(message, accessToken, this.user.id, name);
        }
    }

    /**
     * Wraps the message in a peer payload and hands it to the main listener; nothing is sent when
     * no listener is set.
     */
    public void sendMessageViaMesh(UserChatMessage message, String forwardingToken, String senderId, String senderName) {
        TitanPeerPayload payload = generatePayload(message, forwardingToken, senderId, senderName);

        if (this.mainListener != null) {
            // The expiration date here and the one written into the payload both come from
            // getDateAt(60).
            this.mainListener.messageForPeers(payload, TitanUtils.getDateAt(60));
        }
    }

    /**
     * Creates an attachment message with a random UUID, appends it, and sends it at once if the
     * session is connected, otherwise queues it as pending.
     */
    public UserChatMessage sendNewAttachmentMessage(String mediaFilePath
            , TitanDocumentType type
            , final LoadMessageCompletion completion) {
        String _uuid = UUID.randomUUID().toString();
        UserChatMessage message = new UserChatMessage(user, _uuid, "", mediaFilePath, type, conversation);
        addNewMessage(message);

        if (session != null && session.isConnected()) {
            sendAttachmentMessageWithRetry(message, 0, completion);
        } else {
            pendingMessages.add(message);
        }

        return message;
    }

    /**
     * Looks up the stored copy by client id before sending so a failure can report the stored
     * message.
     */
    private void sendAttachmentMessageWithRetry(UserChatMessage message, int retryCount, final LoadMessageCompletion completion) {
        final Integer indexMsg = messageIndex.get(message.clientMessageId);
        // With the retry count of 0 that every caller passes, this limit branch is not taken.
        if(retryCount > 2) {
            if(completion != null && indexMsg != null) {
                completion.finishedLoadingMessage(false, messages.get(indexMsg));
            }
            return;
        }

        boolean success = session.sendMediaMessage(conversation.id
                , message.media.mediaId
                , message.clientMessageId
                , message.media.type);

        if(success) {
            if(completion != null) {
                completion.finishedLoadingMessage(true, message);
            }
        }
        else {
            // A failed send calls the completion only when the client id is found in the index;
            // otherwise the caller gets no callback.
            if(completion != null && indexMsg != null) {
                completion.finishedLoadingMessage(false, messages.get(indexMsg));
            }
        }
    }

    /**
     * Stores a message that came with a peer payload, passes the payload on to the listener and
     * lets the session process it; any exception is printed and not passed to the caller.
     */
    public void insertNewMessage(UserChatMessage message, TitanPeerPayload payload) {
        try {
            String forwardingToken = ( payload != null) ? payload.forwardingToken : null;
            addNewMessage(message);

            this.mainListener.messageForPeers(payload, TitanUtils.getDateAt(60));

            if (session != null) {
                session.processMessage(message.conversationId, message);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface MessageSendCompletion {
        void messageSent(final boolean success, final TitanChatMessage message);
    }

    /**
     * Shared by every store instance: one permit is released per finished main-thread send, with
     * the send thread waiting for it.
     */
    private static final Semaphore sendSemaphore = new Semaphore(0);
    private static HandlerThread sendThread = new HandlerThread("com.titanhst.userChatMessageStore", android.os.Process.THREAD_PRIORITY_DEFAULT);
    private static Handler sendHandler;

    /**
     * Sends one queued text message on the shared send thread; when the session is not connected
     * nothing is posted and the completion is never called.
     */
    private void sendPendingMessage(final UserChatMessage message, final MessageSendCompletion completion) {
        if(sendHandler == null) {
            sendThread.start();
            sendHandler = new Handler(sendThread.getLooper());
        }

        if (session != null && session.isConnected()) {
            sendHandler.post(() -> {
                new Handler(Looper.getMainLooper()).post(() -> {
                    boolean success = this.session.sendTextMessage(message);

                    // The completion runs inside the main-looper task, before the permit is
                    // released.
                    if(success) completion.messageSent(true, message);
                    else {
                        completion.messageSent(false, message);
                    }

                    sendSemaphore.release();
                });

                sendSemaphore.acquireUninterruptibly();
            });
        }
    }

    /**
     * Retries a queued attachment only while connected; when disconnected it does nothing and the
     * completion is not called.
     */
    public void sendPendingAttachmentMessage(final UserChatMessage message, final LoadMessageCompletion completion) {
        if (session != null && session.isConnected()) {
            sendAttachmentMessageWithRetry(message, 0, completion);
        }
    }

    /**
     * Tries to send every queued message, removing each one whose send succeeds.
     */
    public void sendPendingMessages() {
        final List<UserChatMessage> messages = new ArrayList<>();

        for(final UserChatMessage pending : this.pendingMessages) {
            if(pending.media != null) {
                // The attachment send runs synchronously inside this call, so successes are
                // gathered into a separate list and removed after the loop, avoiding modifying
                // pendingMessages while iterating it.
                sendPendingAttachmentMessage(pending, (loaded, msg) -> {
                    if(loaded) messages.add(pending);
                });
                continue;
            }

            sendPendingMessage(pending, (success, msg)  -> {
                // This removal happens inside a task posted to the main looper from the send
                // thread, not during this loop.
                if(success) this.pendingMessages.remove(pending);
            });
        }

        for(UserChatMessage message : messages) {
            this.pendingMessages.remove(message);
        }
    }

    /**
     * Replaces the message stored under the confirmed message's id, keeping its position; an id
     * not in the index is ignored.
     */
    public void confirmMessage(UserChatMessage confirmedMessage) {
        final Integer index = messageIndex.get(confirmedMessage.getId());
        if(index != null) {
            this.messages.set(index, confirmedMessage);
        }
    }

    /**
     * Removes the message with this client id and returns it, or returns null when the id is
     * unknown.
     */
    public UserChatMessage messageFailed(String clientMsgId) {
        final Integer index = messageIndex.get(clientMsgId);
        if(index != null) {
            final UserChatMessage failedMessage = messages.get(index);
            // The int cast selects remove by position rather than remove by object.
            messages.remove((int)index);
            messageIndex.remove(clientMsgId);

            // Removing shifts later entries down by one; with five messages and index 2 removed,
            // the old position 3 becomes 2, so the whole index is rebuilt.
            for(int i = 0; i < messages.size(); i++) {
                messageIndex.put(messages.get(i).getId(), i);
            }

            return failedMessage;
        }

        return null;
    }

    /**
     * Appends at the end, so the new position is size minus one and no other index entries change;
     * the cache is refreshed after every append.
     */
    private void addNewMessage(UserChatMessage message) {
        this.messages.add(message);
        messageIndex.put(message.getId(), messages.size() - 1);
        encryptAndSaveMessages();
    }

    /**
     * Serializes the message data to a JSON string and builds a chat-message payload keyed by the
     * client message id.
     */
    private TitanPeerPayload generatePayload(UserChatMessage message, String forwardingToken, String senderId, String senderName) {
        TitanPeerPayloadSender sender = new TitanPeerPayloadSender(senderId, senderName, null);

        String decryptedMessage = message.dataJSON().toString();
        // getTime gives milliseconds, so dividing by 1000 yields epoch seconds, stored as an int.
        int expiration = (int) (TitanUtils.getDateAt(60).getTime() / 1000L);

        return new TitanPeerPayload(decryptedMessage,
                message.clientMessageId,
                TitanPeerPayloadType.CHAT_MESSAGE,
                forwardingToken,
                expiration,
                sender);
    }

    /**
     * Writes the cache asynchronously on the calling thread's looper; the no-argument Handler
     * constructor requires the caller's thread to have a Looper.
     */
    private void encryptAndSaveMessages() {
        Handler helper = new Handler();

        helper.post(() -> {
            try {
                // only the last 10 messages are saved
                JSONArray messageJSON = new JSONArray();
                // A snapshot copy is taken so later changes to messages do not affect the
                // serialization.
                CopyOnWriteArrayList<UserChatMessage> messagesCopy = new CopyOnWriteArrayList<>(messages);
                // For example, 25 messages give a start of 15, saving positions 15 to 24; 4
                // messages give minus 6, clamped to 0, saving all four.
                int startIndx = messagesCopy.size() - 10;
                if(startIndx < 0) startIndx = 0;
                int length = messagesCopy.size();

                List<UserChatMessage> last10Messages = messagesCopy.subList(startIndx, length);

                for (UserChatMessage message : last10Messages) {
                    JSONObject msgJSON = message.toJSON();
                    messageJSON.put(msgJSON);
                }

                byte[] encodedMessages = messageJSON.toString().getBytes("UTF-8");
                // The cache is written only when the conversation_messages directory check
                // succeeds, under a name equal to the conversation id.
                if (UserManager.getInstance().verifyDirExists("conversation_messages")) {
                    UserManager.getInstance().encryptAndSaveDataToDirectory(encodedMessages, "conversation_messages", conversation.id);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * Reads the cached JSON array in its saved order; any exception, including a missing entry or
     * malformed JSON, yields an empty list.
     */
    private ArrayList<UserChatMessage> readAndDecryptSavedMessages() {
        // should fail quietly
        try {
            ArrayList<UserChatMessage> messageList = new ArrayList<>();
            byte[] bytes = UserManager.getInstance().getAndDecryptDataFromDirectory(
                    "conversation_messages", conversation.id);

            String jsonString = new String(bytes, "UTF-8");
            JSONArray messages = new JSONArray(jsonString);

            for (int i = 0; i < messages.length(); i++) {
                JSONObject jsonObject = messages.getJSONObject(i);
                messageList.add(new UserChatMessage(jsonObject, conversation.id));
            }

            return messageList;
        } catch(Exception e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    /** Public Getters/Setters */

    public void setSessionLanguage(TitanLanguage language) {
        this.messagesLoaded = false;
        // The new language applies to later page loads and to language tags recorded for new
        // messages; messages already held are not refetched here.
        this.sessionLanguage = language;
    }

    /**
     * Returns null for a message whose id was never recorded.
     */
    public TitanLanguage currentMessageLanguage(final UserChatMessage message) {
        return chatMessagesLanguageMap.get(message.getId());
    }

    public boolean messagesLoaded() { return messagesLoaded; }

    public boolean hasMoreMessages() { return hasMoreMessages; }

    public TitanLanguage getSessionLanguage() { return sessionLanguage; }

    /**
     * Returns a copy, so callers cannot change the store's list or its index.
     */
    public List<UserChatMessage> getMessages() { return new ArrayList<>(messages); }

    public UserChatConversation getConversation() { return conversation; }

    public void setConversation(UserChatConversation conversation) { this.conversation = conversation; }

    /**
     * Implemented by the owner to receive payloads that should be sent to nearby peers.
     */
    public interface UserChatMessageStoreMainListener {
        void messageForPeers(TitanPeerPayload payload, Date expirationDate);
        void receivedMeshPayloadData(TitanPeerPayload payload);
    }

    /**
     * Reports whether one message load or send worked, along with the message that now applies.
     */
    public interface LoadMessageCompletion {
        void finishedLoadingMessage(final Boolean loaded, final UserChatMessage message);
    }

    /**
     * Receives only the messages from the current load, which may be an empty list.
     */
    public interface LoadMessagesCompletion {
        void finishedLoadingMessages(final List<UserChatMessage> messages);
    }
}
