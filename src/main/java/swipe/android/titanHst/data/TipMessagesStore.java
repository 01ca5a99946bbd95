/*
 * Keeps the message thread of one tip: it loads pages of messages from the tip's core, sends text
 * and attachment messages with retries, and reloads single messages in another language. All sends
 * from every instance go through one static handler thread and one static semaphore, so they run
 * one at a time. A text message is held locally as soon as it is sent and swapped for the server's
 * copy when the reply parses. The client ids of messages being sent keep those messages from also
 * being added by a page load that arrives first.
 */
package swipe.android.titanHst.data;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.google.android.gms.common.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.TipMessagesApi;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.tips.TitanTip;
import swipe.android.titanHst.model.tips.TitanTipMessage;
import swipe.android.titanHst.model.user.TitanUser;

public class TipMessagesStore extends PagedDataStore<TitanTipMessage> {
    private static final String IMAGE_FILENAME = "image.jpeg";
    /**
     * Messages requested per page load. A load for more that returns fewer than this ends paging.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Static, so every store shares one send thread. It is created and the thread started on the
     * first send.
     */
    private static Handler sendHandler;
    /**
     * Starts with no permits, so each send task waits until its reply callback releases one.
     */
    private static Semaphore sendSemaphore = new Semaphore(0);
    private static HandlerThread sendThread = new HandlerThread("com.titanhst.tipMessageStore",
            Process.THREAD_PRIORITY_DEFAULT);


    public final TitanTip tip;

    /**
     * Sent with each page load and recorded as the language of every message that load returns.
     */
    private TitanLanguage sessionLanguage = null;
    /**
     * Changed only by loads for more messages, so it stays true after the first load whatever that
     * load returned.
     */
    private boolean hasMoreMessages = true;
    private boolean hasLoadedMessages = false;
    /**
     * Newest server message from the latest non-adding load. Its id is passed to the next
     * non-adding load.
     */
    private TitanTipMessage lastNonClientMessage;

    // todo note that sending messages is not thread safe
    private Set<TitanTipMessage> tipMessages = new HashSet<>();
    /**
     * Message id to the language the message was loaded or reloaded in.
     */
    private HashMap<String, TitanLanguage> tipMessagesLanguageMap = new HashMap<>();

    /**
     * Client ids currently being sent. An id is removed on success or when retries run out.
     */
    private Set<String> messageIdsBeingSent = new HashSet<>();

    // Local text placeholders that have not been sent successfully.
    private Set<TitanTipMessage> unsentMessages = new HashSet<>();


    public TipMessagesStore(TitanUser user, TitanTip tip) {
        super(user);
        this.tip = tip;
    }


    @Override
    public boolean hasMoreToLoad() {
        return hasMoreMessages;
    }

    public interface MessageSendCompletion {
        void messageSent(boolean success, TitanTipMessage message);
    }

    public interface MessageUpdateCompletion {
        void messageUpdated(TitanTipMessage message);
    }

    /**
     * Returns null for a message never loaded in a language, such as a local message before its
     * send completes.
     */
    public TitanLanguage currentLanguage(TitanTipMessage message) {
        return tipMessagesLanguageMap.get(message.getId());
    }

    public void setSessionLanguage(TitanLanguage language) {
        sessionLanguage = language;
    }

    public TitanLanguage getSessionLanguage() {
        return sessionLanguage;
    }

    /**
     * On failure the completion gets null and the held messages are left unchanged. On success the
     * passed object is swapped for the new one and the language is recorded.
     */
    public void reloadMessage(TitanTipMessage message, TitanLanguage language,
                                                        MessageUpdateCompletion completion) {
        ApiCache.coreApi(tip.getOrgUnit().core, TipMessagesApi.class)
                .getTipMessage(tip.getId(), message.getId(), language, (success, response) -> {
            TitanTipMessage newMessage;

            if (success && response != null) {
                newMessage = new TitanTipMessage(tip, response);
            } else {
                completion.messageUpdated(null);
                return;
            }

            tipMessages.remove(message);
            tipMessagesLanguageMap.put(newMessage.getId(), language);
            tipMessages.add(newMessage);

            completion.messageUpdated(newMessage);
        });
    }

    /**
     * Unlike a text message, the attachment is not added to the held messages or to
     * unsentMessages. It enters the set only when a reply parses into the server's copy.
     */
    public TitanTipMessage sendTipAttachment(String imagePath, TitanDocumentType documentType,
                                             MessageSendCompletion completion) {

        String clientMessageId = UUID.randomUUID().toString();
        TitanTipMessage tipMessage = new TitanTipMessage(user, clientMessageId, "", imagePath,
                documentType, tip);
        messageIdsBeingSent.add(clientMessageId);
        sendMessageWithRetry(tipMessage, imagePath, 0, completion);
        return tipMessage;
    }

    /**
     * The local message is added at once so it can be shown, and it stays in unsentMessages until
     * a send succeeds.
     */
    public TitanTipMessage sendTipMessage(String message, MessageSendCompletion completion) {
        String clientMessageId = UUID.randomUUID().toString();
        TitanTipMessage messageObject = new TitanTipMessage(user, clientMessageId, message, null,
                null, tip);
        tipMessages.add(messageObject);
        unsentMessages.add(messageObject);
        messageIdsBeingSent.add(clientMessageId);
        sendMessageWithRetry(messageObject, null, 0, completion);
        return messageObject;
    }

    private void sendMessageWithRetry(TitanTipMessage message, String mediaFile,
                                      int retryCount, MessageSendCompletion completion) {

        if (sendHandler == null) {
            sendThread.start();
            sendHandler = new Handler(sendThread.getLooper());
        }

        // retryCount values 0, 1 and 2 make three attempts; the call with 3 reports failure. A
        // failed text message stays in tipMessages and in unsentMessages.
        if (retryCount > 2 || tip == null) {
            messageIdsBeingSent.remove(message.getClientMessageId());
            completion.messageSent(false, message);
            return;
        }

        sendHandler.post(() -> {
            TipMessagesApi api = ApiCache.coreApi(tip.getOrgUnit().core, TipMessagesApi.class);

            // A non-blank media path selects the upload call. The attachment itself travels inside
            // the message object, not as the path.
            if (!Strings.isEmptyOrWhitespace(mediaFile)) {
                // A failed upload is retried like a text message. On success the completion
                // reports true, with the server's copy when the reply parses.
                api.sendTipMessageWithMedia(message, (success, response) ->  {
                    if (!success) {
                        // The retry is posted before the release, so it runs after this task's
                        // acquire returns and the task ends.
                        sendMessageWithRetry(message, mediaFile, retryCount + 1, completion);
                        sendSemaphore.release();
                        return;
                    }

                    messageIdsBeingSent.remove(message.getClientMessageId());

                    // With no reply body, the local object stays in the set and is reported as the
                    // sent message.
                    if (response == null) {
                        completion.messageSent(true, message);
                        sendSemaphore.release();
                        return;
                    }

                    try {
                        TitanTipMessage newMessage = new TitanTipMessage(tip, response);
                        tipMessages.remove(message);
                        tipMessages.add(newMessage);
                        completion.messageSent(true, newMessage);
                    } catch (Exception ex) {
                        completion.messageSent(true, message);
                    }

                    sendSemaphore.release();
                });
            } else {
                api.sendTipMessage(message.getMessage(), message.getClientMessageId(),
                        tip, (success, response) ->  {

                    if (!success) {
                        sendMessageWithRetry(message, null, retryCount + 1, completion);
                        sendSemaphore.release();
                        return;
                    }

                    messageIdsBeingSent.remove(message.getClientMessageId());
                    // Once sent, the message counts toward the start offset of later loads for
                    // more.
                    unsentMessages.remove(message);

                    if (response == null) {
                        completion.messageSent(true, message);
                        sendSemaphore.release();
                        return;
                    }

                    try {
                        TitanTipMessage newMessage = new TitanTipMessage(tip, response);
                        tipMessages.remove(message);
                        tipMessages.add(newMessage);
                        completion.messageSent(true, newMessage);
                    } catch (Exception ex) {
                        completion.messageSent(true, message);
                    }

                    sendSemaphore.release();
                });
            }

            // Block the send thread until the response callback has run
            sendSemaphore.acquireUninterruptibly();
        });
    }

    @Override
    protected void clearData() {
        tipMessages.clear();
        tipMessagesLanguageMap.clear();
    }

    @Override
    protected void doImport(boolean addingMoreData, DataUpdateCompletion<TitanTipMessage> completion) {
        if (tip == null) {
            return;
            // todo log error
        }

        // A load for more messages offsets by everything held, local messages not yet sent
        // excluded. The first load passes the id of the last server message seen.
        int start = 0;
        // Example: 25 held messages, 2 of them unsent text, give a start of 23.
        if (addingMoreData) {
            for (TitanTipMessage m : tipMessages) {
                if (!unsentMessages.contains(m)) {
                    start++;
                }
            }
        }
        String messageId = null;
        if (!addingMoreData && lastNonClientMessage != null) {
            messageId = lastNonClientMessage.getId();
        }

        ApiCache.coreApi(tip.getOrgUnit().core, TipMessagesApi.class).getTipMessages(tip,
                sessionLanguage, start, PAGE_SIZE, messageId, (success, response) -> {
            // On failure the completion gets an empty list and none of the loading flags change.
            if (!success || response == null) {
                completion.dataUpdated(new ArrayList<>());
                return;
            }

            List<TitanTipMessage> newTipMessages = parseTipMessages(response);
            // The first load sorts newest first and later loads sort oldest first. The anchor
            // for newer loads, lastNonClientMessage, is the newest message of the page.
            sortMessages(newTipMessages, !hasLoadedMessages);

            // A load for more brings older messages and leaves the anchor unchanged; an empty page
            // also leaves it.
            if (!newTipMessages.isEmpty() && !addingMoreData) {
                // On the first load the page is sorted newest first, so index 0 is the newest
                // message. Later loads sort oldest first, so the newest is the last element.
                lastNonClientMessage = newTipMessages.get(hasLoadedMessages ? newTipMessages.size() - 1 : 0);
            }

            for (TitanTipMessage message : newTipMessages) {
                tipMessagesLanguageMap.put(message.getId(), sessionLanguage);
            }

            tipMessages.addAll(newTipMessages);

            if (addingMoreData) {
                // Example: a full page of 20 keeps paging on, and 7 ends it.
                hasMoreMessages = (newTipMessages.size() == PAGE_SIZE);
            }

            // Set after the sort and anchor choice above, which read the old value to tell the
            // first load from later ones.
            hasLoadedMessages = true;
            completion.dataUpdated(newTipMessages);
        });
    }

    /**
     * Messages already held, or whose client id is still being sent, are left out. This stops a
     * message whose send is in progress from being added twice. An entry that fails to parse is
     * printed and skipped.
     */
    private List<TitanTipMessage> parseTipMessages(JSONArray messages) {
        List<TitanTipMessage> list = new ArrayList<>();

        if (messages == null || tip == null) {
            return list;
        }

        for (int i = 0; i < messages.length(); i++) {
            try {
                JSONObject object = messages.getJSONObject(i);
                TitanTipMessage message = new TitanTipMessage(tip, object);
                if (!tipMessages.contains(message) &&
                        !messageIdsBeingSent.contains(message.getClientMessageId())) {
                    list.add(message);
                }
            } catch (Exception ex) {
                System.out.println("Failed to parse alert message: " + ex.getMessage());
            }
        }

        return list;
    }

    /**
     * Orders by creation time in milliseconds: newest first when reverseOrder is true, oldest
     * first otherwise.
     */
    private void sortMessages(List<TitanTipMessage> messages, boolean reverseOrder) {
        if (reverseOrder) {
            Collections.sort(messages, (o1, o2)
                    -> Double.compare(o2.getCreationDate().getTime(),
                    o1.getCreationDate().getTime()));
        } else {
            Collections.sort(messages, (o1, o2)
                    -> Double.compare(o1.getCreationDate().getTime(),
                    o2.getCreationDate().getTime()));

        }
    }

    public boolean hasLoadedMessages() {
        return hasLoadedMessages;
    }


    @Override
    public List<TitanTipMessage> getItems() {
        // A new list in HashSet iteration order, which does not follow creation time.
        return new ArrayList<>(tipMessages);
    }
}
