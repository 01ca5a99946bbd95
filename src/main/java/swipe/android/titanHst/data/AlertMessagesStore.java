/*
 * Pages the messages of one alert from its core and keeps them in a set, together with the
 * language each was fetched in. To send, the store builds a local message with a random client id,
 * marks that id as in flight, and queues the request on a single background thread. That thread is
 * shared by every store, and a semaphore holds it until each callback fires, so sends go out one
 * at a time. Text messages appear at once as placeholders, are retried, and are replaced by the
 * server copy on success. Imports either page by offset or pass the newest known message as an
 * anchor. They skip messages that are already stored or still being sent.
 */
package swipe.android.titanHst.data;

import android.os.Handler;
import android.os.HandlerThread;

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

import swipe.android.titanHst.api.AlertMessagesApi;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.model.alerts.TitanAlertMessage;
import swipe.android.titanHst.model.user.TitanUser;

public class AlertMessagesStore extends PagedDataStore<TitanAlertMessage> {

    public interface MessageSendCompletion {
        void messageSent(boolean success, TitanAlertMessage message);
    }

    public interface MessageUpdateCompletion {
        void messageUpdated(TitanAlertMessage message);
    }

    private static final String TAG = "AlertMessagesStore";
    /**
     * On a reload, a full page of 20 means more messages may exist.
     */
    private static final int PAGE_SIZE = 20;
    private static final String IMAGE_FILENAME = "image.jpeg";
    /**
     * Starts with zero permits, so the acquire in each posted task blocks until that task's
     * callback releases. Every callback path releases exactly once.
     */
    private static Semaphore sendSemaphore = new Semaphore(0);
    /**
     * Static, so one thread serves every store instance. It is started lazily on the first send.
     */
    private static HandlerThread sendThread = new HandlerThread("com.titanhst.alertMessageStore", 0);
    private static Handler sendHandler;

    public final TitanAlert alert;

    private TitanLanguage sessionLanguage = null;
    /**
     * Starts true and is changed only by reload imports.
     */
    private boolean hasMoreMessages = true;
    /**
     * After the first successful import, later imports are sorted oldest first instead of newest
     * first.
     */
    private boolean hasLoadedMessages = false;
    private Set<TitanAlertMessage> alertMessages = new HashSet<>();
    /**
     * Message id mapped to the language the message was last fetched in: the session language for
     * imports, or the requested language for reloads.
     */
    private HashMap<String, TitanLanguage> alertMessagesLanguageMap = new HashMap<>();
    /**
     * The anchor passed as lastImportedMessageId on non-reload imports.
     */
    private TitanAlertMessage lastNonClientMessage;
    /**
     * Client ids whose send has not finished. parseAlertMessages skips server messages that carry
     * these ids, so an in-flight message is not stored twice.
     */
    private Set<String> messageIdsBeingSent = new HashSet<>();
    /**
     * Local text placeholders not yet confirmed by the server. They are left out of the paging
     * offset.
     */
    private Set<TitanAlertMessage> localPlaceholders = new HashSet<>();

    public AlertMessagesStore(TitanUser user, TitanAlert alert) {
        super(user);
        this.alert = alert;
    }

    @Override
    public boolean hasMoreToLoad() {
        return hasMoreMessages;
    }

    /**
     * Null for ids that were never imported or reloaded.
     */
    public TitanLanguage currentLanguage(TitanAlertMessage message) {
        return alertMessagesLanguageMap.get(message.id);
    }

    /**
     * Applies to later imports only; messages already stored keep the language recorded for them.
     */
    public void setSessionLanguage(TitanLanguage language) {
        this.sessionLanguage = language;
    }

    public TitanLanguage getSessionLanguage() {
        return sessionLanguage;
    }

    /**
     * Fetches one message in forLanguage, swaps it into the set, and records the language under
     * the new message's id. On failure nothing changes and the completion receives null.
     */
    public void reloadMessage(TitanAlertMessage message, TitanLanguage forLanguage, MessageUpdateCompletion completion) {
        ApiCache.coreApi(alert.getOrgUnit().core, AlertMessagesApi.class).getAlertMessage(
                message.id, forLanguage, (success, response) -> {
            if (success && response != null) {
                TitanAlertMessage updatedMsg = new TitanAlertMessage(alert, response);
                alertMessages.remove(message);
                alertMessagesLanguageMap.put(updatedMsg.id, forLanguage);
                alertMessages.add(updatedMsg);
                completion.messageUpdated(updatedMsg);
            }
            else {
                completion.messageUpdated(null);
            }
        });
    }

    /**
     * The attachment container is returned to the caller but never put in alertMessages, so only
     * the server copy enters the store. The media branch never calls sendMessageWithRetry again,
     * so attachments are not retried.
     */
    public TitanAlertMessage sendNewAlertAttachment(String attachmentPath, TitanDocumentType documentType, MessageSendCompletion completion) {
        String clientMessageId = UUID.randomUUID().toString();
        TitanAlertMessage messageContainer = new TitanAlertMessage(user, clientMessageId, "", attachmentPath, documentType, alert);
        messageIdsBeingSent.add(clientMessageId);
        sendMessageWithRetry(messageContainer, attachmentPath, 0, completion);
        return messageContainer;
    }

    public TitanAlertMessage sendAlertMessage(String messageText, MessageSendCompletion completion) {
        final String clientMessageId = UUID.randomUUID().toString();
        TitanAlertMessage messageContainer = new TitanAlertMessage(user, clientMessageId, messageText, null, null, alert);
        // Stored at once and counted as a placeholder, so the text shows before the server
        // confirms it.
        alertMessages.add(messageContainer);
        localPlaceholders.add(messageContainer);
        messageIdsBeingSent.add(clientMessageId);
        sendMessageWithRetry(messageContainer, null, 0, completion);
        return messageContainer;
    }

    private void sendMessageWithRetry(TitanAlertMessage messageContainer, String messageAttachmentPath, int retries, MessageSendCompletion sendCompletion) {
        // The first call starts the shared thread and builds its handler; later calls reuse them.
        if (sendHandler == null) {
            sendThread.start();
            sendHandler = new Handler(sendThread.getLooper());
        }
        // retries counts earlier failed attempts: failures at 0, 1 and 2 lead to a call with 3,
        // which reports failure and frees the in-flight id. A text message is therefore tried at
        // most three times. A null alert fails before any request is made.
        if (retries > 2 || alert == null) {
            messageIdsBeingSent.remove(messageContainer.clientMessageId);
            sendCompletion.messageSent(false, messageContainer);
            return;
        }
        sendHandler.post(() -> {
            AlertMessagesApi messagesApi = ApiCache.coreApi(alert.getOrgUnit().core, AlertMessagesApi.class);
            if (messageAttachmentPath != null) {
                messagesApi.sendAlertMessageWithMedia(messageAttachmentPath, messageContainer, (success, resp) -> {
                    messageIdsBeingSent.remove(messageContainer.clientMessageId);
                    // A refused send is reported as failed. With no response body, a sent message
                    // is reported using the local placeholder.
                    if (!success || resp == null) {
                        sendCompletion.messageSent(success, messageContainer);
                        sendSemaphore.release();
                        return;
                    }
                    try {
                        TitanAlertMessage sentMessage = new TitanAlertMessage(alert, resp);
                        alertMessages.contains(messageContainer);
                        alertMessages.remove(messageContainer);
                        alertMessages.contains(messageContainer);
                        alertMessages.add(sentMessage);
                        sendCompletion.messageSent(true, sentMessage);
                    } catch (Exception e) {
                        sendCompletion.messageSent(true, messageContainer);
                    }
                    sendSemaphore.release();
                });
            }
            else {
                messagesApi.sendAlertMessage(messageContainer.message, messageContainer.clientMessageId, alert, (success, resp) -> {
                    if (!success) {
                        // The retry is posted before the release, so it waits in the queue behind
                        // any sends already there.
                        sendMessageWithRetry(messageContainer, null,retries + 1, sendCompletion);
                        sendSemaphore.release();
                        return;
                    }
                    messageIdsBeingSent.remove(messageContainer.clientMessageId);
                    // Once confirmed, the message stops counting as a placeholder, so
                    // storedServerMessageCount includes it.
                    localPlaceholders.remove(messageContainer);
                    if (resp == null) {
                        sendCompletion.messageSent(true, messageContainer);
                        sendSemaphore.release();
                        return;
                    }
                    try {
                        // The server copy replaces the placeholder, as for attachments, so a refresh
                        // finds it stored (the set looks messages up by id).
                        TitanAlertMessage sentMessage = new TitanAlertMessage(alert, resp);
                        alertMessages.remove(messageContainer);
                        alertMessages.add(sentMessage);
                        sendCompletion.messageSent(true, sentMessage);
                    } catch (Exception e) {
                        sendCompletion.messageSent(true, messageContainer);
                    }
                    sendSemaphore.release();
                });
            }
            // Block the send thread until the callback fires so messages go out one at a time
            sendSemaphore.acquireUninterruptibly();
        });
    }

    @Override
    protected void clearData() {
        this.alertMessages.clear();
        this.alertMessagesLanguageMap.clear();
    }

    @Override
    protected void doImport(boolean isReloading, DataUpdateCompletion<TitanAlertMessage> completion) {

        // With no alert, it returns without calling the completion.
        if (alert == null) {
            return;
        }

        // A reload pages forward by the number of server messages already held. A non-reload
        // import starts at 0 and passes the anchor id instead.
        int importOffset = isReloading ? storedServerMessageCount() : 0;
        String lastImportedMessageId = null;

        if (!isReloading && lastNonClientMessage != null) {
            lastImportedMessageId = lastNonClientMessage.id;
        }

        ApiCache.coreApi(alert.getOrgUnit().core, AlertMessagesApi.class).getAlertMessages(
                alert, sessionLanguage, importOffset, PAGE_SIZE, lastImportedMessageId, (success, response) -> {
            if (success && response != null) {
                List<TitanAlertMessage> importedMessages = parseAlertMessages(response);
                // The first load is sorted newest first and later loads oldest first. The anchor
                // is the newest message of the page.
                sortMessages(importedMessages, !hasLoadedMessages);
                // An empty page keeps the previous anchor, and reload pages never move it.
                if (!importedMessages.isEmpty() && !isReloading) {
                    lastNonClientMessage = importedMessages.get(hasLoadedMessages ? importedMessages.size() -1 : 0);
                }
                for (TitanAlertMessage message : importedMessages) {
                    // Recorded with the session language in effect at import time, which is null
                    // if none was set.
                    alertMessagesLanguageMap.put(message.id, sessionLanguage);
                }
                alertMessages.addAll(importedMessages);
                if (isReloading) {
                    // For example, 20 messages returned gives true and 7 gives false. Non-reload
                    // imports leave the flag unchanged.
                    hasMoreMessages = importedMessages.size() == PAGE_SIZE;
                }
                hasLoadedMessages = true;
                completion.dataUpdated(importedMessages);
            }
            else {
                // A failed request reports an empty list and leaves state unchanged.
                completion.dataUpdated(new ArrayList<>());
            }
        });
    }

    /**
     * Placeholders in the set are not counted in the server's paging, so they are subtracted. For
     * example, 25 stored with 2 unconfirmed gives an offset of 23. The contains check skips
     * placeholders that were already replaced.
     */
    private int storedServerMessageCount() {
        int count = alertMessages.size();
        for (TitanAlertMessage placeholder : localPlaceholders) {
            if (alertMessages.contains(placeholder)) {
                count--;
            }
        }
        return count;
    }

    private List<TitanAlertMessage> parseAlertMessages(JSONObject response) {
        List<TitanAlertMessage> alertMessageList = new ArrayList<>();
        JSONArray messagesArray = response.optJSONArray("alertMessages");
        if (messagesArray == null || alert == null) {
            return alertMessageList;
        }
        for (int i = 0; i < messagesArray.length(); i++) {
            try {
                JSONObject msg = messagesArray.getJSONObject(i);
                TitanAlertMessage parsedAlertMessage = new TitanAlertMessage(alert, msg);
                // Skips messages the set already holds and echoes of messages still being sent.
                if (alertMessages.contains(parsedAlertMessage) || messageIdsBeingSent.contains(parsedAlertMessage.clientMessageId)) {
                    continue;
                }
                alertMessageList.add(parsedAlertMessage);
            }
            catch (Exception e) {
                System.out.println("Failed to parse alert message: " + e.getMessage());
            }
        }
        return alertMessageList;
    }

    private void sortMessages(List<TitanAlertMessage> unSorted, boolean newestFirst) {
        if (newestFirst) {
            // Reversing the arguments to Double.compare on microTimestamp gives descending order.
            Collections.sort(unSorted, (o1, o2) -> Double.compare(o2.microTimestamp, o1.microTimestamp));
        }
        else {
            Collections.sort(unSorted, (o1, o2) -> Double.compare(o1.microTimestamp, o2.microTimestamp));
        }
    }

    public boolean hasLoadedMessages() {
        return hasLoadedMessages;
    }

    @Override
    public List<TitanAlertMessage> getItems() {
        // The copy follows HashSet iteration, which has no defined order, so the sort done during
        // import is not kept here.
        return new ArrayList<>(alertMessages);
    }
}
