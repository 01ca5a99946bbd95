/*
 * Holds the messages of one medical request and pages them in from the TMed messages API: older
 * pages by a skip count, newer ones anchored on the newest message seen. Outgoing text and
 * attachment messages appear at once as placeholders with a random client id, are tracked in
 * messageIdsBeingSent and unsentMessages, and are replaced by the server's copy when a send
 * succeeds. Sends from every store run on one shared background HandlerThread, and a shared
 * semaphore holds that thread until each API callback releases it, so only one send is outstanding
 * at a time. A per-message language map records which language each message was last fetched in.
 */
package swipe.android.titanHst.data;

import android.os.Handler;
import android.os.HandlerThread;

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
import swipe.android.titanHst.api.TMedMessagesApi;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.tmed.TitanMedicalRequest;
import swipe.android.titanHst.model.tmed.TitanMedicalRequestMessage;
import swipe.android.titanHst.model.user.TitanUser;

/**
 * Controls the loading, sending, and state participation for medical request messages.
 */
public class MedicalRequestMessagesStore extends PagedDataStore<TitanMedicalRequestMessage> {
    private static final String TAG = "MedicalRequestMessagesStore";

    private static final int PAGE_SIZE = 20;
    /**
     * Static, so one thread and its handler serve every store instance; the thread is started on
     * the first send.
     */
    private static HandlerThread sendThread = new HandlerThread("com.titanhst.medicalRequestMessageStore");
    private static Handler sendHandler;
    /**
     * Starts with zero permits, so each posted send task blocks on acquire until its API callback
     * releases one.
     */
    private static Semaphore sendSemaphore = new Semaphore(0);

    public final TitanMedicalRequest medicalRequest;
    private TitanMedicalRequestMessage lastNonClientMessage;

    /**
     * Passed to every page request and recorded as the language of each message that page returns.
     */
    private TitanLanguage sessionLanguage = null;

    /**
     * Changed only by older loads, so it stays true until an older page comes back short.
     */
    private boolean hasMoreMessages = true;
    private boolean hasLoadedMessages = false;

    private Set<TitanMedicalRequestMessage> medicalRequestMessages = new HashSet<>();
    // Map of alert message ids with their current language state
    private HashMap<String, TitanLanguage> titanMedicalMessagesLanguageMap = new HashMap<>();
    private static final String IMAGE_FILENAME = "image.jpeg";

    // Client message ids that are being sent.
    private Set<String> messageIdsBeingSent = new HashSet<>();

    // Local placeholders that have not been sent successfully.
    private Set<TitanMedicalRequestMessage> unsentMessages = new HashSet<>();

    public MedicalRequestMessagesStore(TitanUser user, TitanMedicalRequest medicalRequest) {
        super(user);
        this.medicalRequest = medicalRequest;
    }

    @Override
    public boolean hasMoreToLoad() {
        return hasMoreMessages;
    }

    public TitanLanguage currentLanguage(TitanMedicalRequestMessage message) {
        // Returns null for messages never fetched through doImport or reloadMessage, such as local
        // placeholders.
        return titanMedicalMessagesLanguageMap.get(message.id);
    }

    public void setSessionLanguage(TitanLanguage sessionLanguage) {
        this.sessionLanguage = sessionLanguage;
    }

    public TitanLanguage getSessionLanguage() {
        return sessionLanguage;
    }

    public interface MessageUpdateCompletion {
        void messageUpdated(TitanMedicalRequestMessage message);
    }

    public void reloadMessage(final TitanMedicalRequestMessage message, final TitanLanguage language, final MessageUpdateCompletion completion) {
        // On success the old object is swapped for the refetched one and its id is mapped to the
        // requested language; on failure nothing changes and the completion gets null.
        ApiCache.coreApi(medicalRequest.getOrgUnit().core, TMedMessagesApi.class).getMedicalRequestMessage(message.id, language, (success, response) -> {
            if (success && response != null) {
                final TitanMedicalRequestMessage messageResult = new TitanMedicalRequestMessage(medicalRequest, response);
                medicalRequestMessages.remove(message);
                titanMedicalMessagesLanguageMap.put(messageResult.id, language);
                medicalRequestMessages.add(messageResult);
                completion.messageUpdated(messageResult);
            } else {
                completion.messageUpdated(null);
            }
        });
    }

    public interface MessageSendCompletion {
        void messageSent(boolean success, TitanMedicalRequestMessage message);
    }

    /**
     * The placeholder has empty text, carries the file path and format, and is returned right away
     * so it can be shown before the upload finishes.
     */
    public TitanMedicalRequestMessage sendMedicalRequestAttachmentMessage(final String filePath, final TitanDocumentType format, final MessageSendCompletion completion) {
        String messageId = UUID.randomUUID().toString();
        final TitanMedicalRequestMessage medicalRequestMessage = new TitanMedicalRequestMessage(user, messageId, "", filePath, format, medicalRequest);
        medicalRequestMessages.add(medicalRequestMessage);
        unsentMessages.add(medicalRequestMessage);
        messageIdsBeingSent.add(messageId);
        sendMessageWithRetry(medicalRequestMessage, filePath, 0, completion);
        return medicalRequestMessage;
    }

    public TitanMedicalRequestMessage sendMedicalRequestMessage(String message, final MessageSendCompletion completion) {
        final String messageId = UUID.randomUUID().toString();
        // A text placeholder has no file path or format, which sends it down the text branch of
        // sendMessageWithRetry.
        final TitanMedicalRequestMessage medicalRequestMessage = new TitanMedicalRequestMessage(user, messageId, message, null, null, medicalRequest);
        medicalRequestMessages.add(medicalRequestMessage);
        unsentMessages.add(medicalRequestMessage);
        messageIdsBeingSent.add(messageId);
        sendMessageWithRetry(medicalRequestMessage, null, 0, completion);
        return medicalRequestMessage;
    }

    private void sendMessageWithRetry(final TitanMedicalRequestMessage message, final String mediaPath, final int attempt, final MessageSendCompletion completion) {
        // The null check keeps start from running twice, which would throw for an already started
        // thread.
        if (sendHandler == null) {
            sendThread.start();
            sendHandler = new Handler(sendThread.getLooper());
        }

        // Attempts 0, 1 and 2 are allowed; the call made after a third failure carries attempt 3
        // and reports failure. With no request it fails at once.
        if (attempt > 2 || medicalRequest == null) {
            messageIdsBeingSent.remove(message.clientMessageId);
            completion.messageSent(false, message);
            return;
        }

        sendHandler.post(() -> {
            final TMedMessagesApi api = ApiCache.coreApi(medicalRequest.getOrgUnit().core, TMedMessagesApi.class);
            // The branch is chosen by the media path alone: a non-blank path sends the file,
            // anything else sends message.message as text.
            if (!Strings.isEmptyOrWhitespace(mediaPath)) {
                api.sendMedicalRequestMessageWithMedia(mediaPath, message.getMedia().type.toString(), medicalRequest, message.clientMessageId, (success, response) -> {

                    // The media branch removes the id before checking success and reports a
                    // failure directly, without another attempt.
                    messageIdsBeingSent.remove(message.clientMessageId);
                    if (!success) {
                        completion.messageSent(false, message);
                        sendSemaphore.release();
                        return;
                    }
                    // Leaving unsentMessages lets doImport count this message in the skip for
                    // older pages.
                    unsentMessages.remove(message);
                    // Let's extract the alert message if exists and pass it onto the completion block.
                    if (response != null) {
                        try {
                            final TitanMedicalRequestMessage alertMessageSent = new TitanMedicalRequestMessage(medicalRequest, response);
                            // The server copy replaces the placeholder, so the caller should
                            // switch to the message passed to the completion.
                            medicalRequestMessages.remove(message);
                            medicalRequestMessages.add(alertMessageSent);
                            completion.messageSent(true, alertMessageSent);
                        } catch (Exception ignored) {
                            completion.messageSent(true, message);
                        }
                    } else {
                        completion.messageSent(true, message);
                    }
                    sendSemaphore.release();
                });
            } else {
                api.sendMedicalRequestMessage(message.message, message.clientMessageId, medicalRequest, (success, response) -> {
                    if (!success) {
                        // The retry is posted behind the current task and only starts after the
                        // release below lets this task's acquire return.
                        sendMessageWithRetry(message, mediaPath, attempt + 1, completion);
                        sendSemaphore.release();
                        return;
                    }

                    messageIdsBeingSent.remove(message.clientMessageId);
                    unsentMessages.remove(message);

                    // Let's extract the alert message if exists and pass it onto the completion block.
                    if (response != null) {
                        try {
                            final TitanMedicalRequestMessage alertMessageSent = new TitanMedicalRequestMessage(medicalRequest, response);
                            medicalRequestMessages.remove(message);
                            medicalRequestMessages.add(alertMessageSent);
                            completion.messageSent(true, alertMessageSent);
                        } catch (Exception ignored) {
                            completion.messageSent(true, message);
                        }
                    } else {
                        completion.messageSent(true, message);
                    }
                    sendSemaphore.release();
                });
            }

            // Holds the shared thread after posting the API call, so the next queued send waits
            // for this callback to release a permit.
            sendSemaphore.acquireUninterruptibly();
        });
    }

    @Override
    protected void clearData() {
        // Only the message set and language map are reset; paging flags, the newer-load anchor and
        // the send-tracking sets keep their values.
        medicalRequestMessages.clear();
        titanMedicalMessagesLanguageMap.clear();
    }

    @Override
    protected void doImport(boolean older, DataUpdateCompletion<TitanMedicalRequestMessage> completion) {
        if (medicalRequest == null) {
            return;
        }

        // Older pages skip as many messages as are held locally, unsent placeholders excluded. For
        // example, 40 held messages means skip 40 and fetch the next 20. Newer loads start at 0
        // and pass the id of lastNonClientMessage.
        int skip = 0;
        if (older) {
            for (TitanMedicalRequestMessage m : medicalRequestMessages) {
                if (!unsentMessages.contains(m)) {
                    skip++;
                }
            }
        }
        String beforeId = null;
        if (!older && lastNonClientMessage != null) {
            beforeId = lastNonClientMessage.id;
        }

            ApiCache.coreApi(medicalRequest.getOrgUnit().core, TMedMessagesApi.class).getMedicalRequestMessages(medicalRequest, sessionLanguage, skip, PAGE_SIZE, beforeId, (success, response) -> {

                // A failed fetch reports an empty list and leaves the paging flags and the anchor
                // unchanged.
                if (!success || response == null) {
                    completion.dataUpdated(new ArrayList<>());
                    return;
                }

                List<TitanMedicalRequestMessage> newMessages = parseMedicalRequestMessages(response);
                // The first load sorts newest first and later loads sort oldest first. The anchor
                // for newer loads is the newest message of the page.
                sortMessages(newMessages, !hasLoadedMessages);

                if (!newMessages.isEmpty() && !older) {
                    // Example: on the first load, timestamps 5, 9, 7 sort to 9, 7, 5 and index 0
                    // gives 9; on later loads they sort to 5, 7, 9 and the last index gives 9.
                    // hasLoadedMessages is read here before it is set below.
                    lastNonClientMessage = newMessages.get(hasLoadedMessages ? newMessages.size() - 1 : 0);
                }

                for (TitanMedicalRequestMessage m : newMessages) {
                    // Every message in the page is tagged with the session language, replacing any
                    // language set earlier by reloadMessage for the same id.
                    titanMedicalMessagesLanguageMap.put(m.id, sessionLanguage);
                }

                medicalRequestMessages.addAll(newMessages);

                if (older) {
                    // The count is taken after duplicates are filtered out, so 20 keeps paging
                    // going while 13 stops it.
                    hasMoreMessages = newMessages.size() == PAGE_SIZE;
                }

                hasLoadedMessages = true;
                completion.dataUpdated(newMessages);
            });
    }

    private List<TitanMedicalRequestMessage> parseMedicalRequestMessages(JSONObject messagesObject) {
        List<TitanMedicalRequestMessage> newMessages = new ArrayList<>();
        JSONArray messages = messagesObject.optJSONArray("alertMessages");
        if (messages != null && medicalRequest != null) {
            for (int i = 0; i < messages.length(); i++) {
                try {
                    JSONObject json = messages.getJSONObject(i);
                    TitanMedicalRequestMessage newMessage = new TitanMedicalRequestMessage(medicalRequest, json);
                    // Drops messages already held and server echoes of this client's messages
                    // still being sent, matched by client message id.
                    if (!medicalRequestMessages.contains(newMessage) && !messageIdsBeingSent.contains(newMessage.clientMessageId)) {
                        newMessages.add(newMessage);
                    }
                } catch (Exception e) {
                    // A bad entry is logged and skipped, and the rest of the page is still parsed.
                    System.out.println("Failed to parse medical request message: " + e.getMessage());
                }
            }
        }
        return newMessages;
    }

    private void sortMessages(List<TitanMedicalRequestMessage> list, boolean descending) {
        if (descending) {
            // Double.compare keeps the ordering consistent for equal timestamps.
            Collections.sort(list, (a, b) -> Double.compare(b.microTimestamp, a.microTimestamp));
        } else {
            Collections.sort(list, (a, b) -> Double.compare(a.microTimestamp, b.microTimestamp));
        }
    }

    public boolean hasLoadedMessages() {
        return hasLoadedMessages;
    }


    @Override
    public List<TitanMedicalRequestMessage> getItems() {
        // Returns an unordered copy of the set; ordering is left to the caller.
        return new ArrayList<>(medicalRequestMessages);
    }
}
