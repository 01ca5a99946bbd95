/*
 * Keeps the user's broadcast messages in memory, newest first, and merges them from paged server
 * fetches, pushed JSON and peer-to-peer mesh payloads. Each message is indexed in broadcastMap
 * under both its server id and its client id, so a copy from another source either replaces the
 * held one in place or, when the held one came from the server and the new one from mesh, is
 * dropped. Sends go through the per-core BroadcastMessagesApi. When mesh networking is enabled and
 * a plain text send gets no response, the draft is queued in pendingNewBroadcasts, shown locally
 * and handed to the listener for peers; the queue is drained in order once connectivity returns.
 * After changes, up to ten recent messages are written through UserManager's encrypted storage,
 * and they are read back when every core fails to load.
 */
package swipe.android.titanHst.data;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.api.BroadcastMessagesApi;
import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.PagingStatus;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastMessage;
import swipe.android.titanHst.model.broadcasts.TitanNewBroadcast;
import swipe.android.titanHst.model.peers.TitanPeerPayload;
import swipe.android.titanHst.model.peers.TitanPeerPayloadSender;
import swipe.android.titanHst.model.peers.TitanPeerPayloadType;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

public class BroadcastMessagesStore extends PagedDataStore<TitanBroadcastMessage> {

    public static final String TAG = "BroadcastMessagesStore";
    /**
     * Page size requested from each core; a page that returns exactly this many parsed messages
     * leaves hasMoreData true for that core.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Minutes after creation during which a message is still relayed to peers; also used to build
     * the payload expiration in epoch seconds.
     */
    private static final int MAX_MESH_TIME_MINUTES = 60;
    /**
     * Client message ids of every send attempted here, recorded whether the send succeeded or
     * failed; didUserSendBroadcast checks both a message's id and its client id against this set.
     */
    private Set<String> sentBroadcastMessageIDs = new HashSet<>();
    /**
     * Re-sorted newest first after each new insert, so index 0 is treated as the most recent
     * message by hasReadMostRecentMessage and isLatestBroadcastRecent.
     */
    private List<TitanBroadcastMessage> broadcastMessages = new ArrayList<>();
    /**
     * FIFO queue of mesh-eligible drafts whose send got no response; the head is removed only
     * after it succeeds, or when a duplicate of it sits later in the queue.
     */
    private List<TitanNewBroadcast> pendingNewBroadcasts = new ArrayList<>();
    /**
     * Guards against a second drain of the queue starting while a send from it is still in flight.
     */
    private boolean isSendingPendingBroadcastMessages = false;
    /**
     * Each message is stored twice, under its server id and its client id; entries are overwritten
     * on replacement and removed only by clearData.
     */
    private Map<String, TitanBroadcastMessage> broadcastMap = new HashMap<>();
    /**
     * Local read state: seeded from isRead when a message is first inserted, and set to true by
     * markBroadcastAsRead.
     */
    private Map<String, Boolean> readBroadcastIDs = new HashMap<>();
    private BroadcastMessageStoreMainListener mainListener;
    /**
     * Language last requested through reloadBroadcastMessage, keyed by server id;
     * insertNewBroadcast uses its presence to keep the translated subject and body when a fresh
     * copy arrives.
     */
    private HashMap<String, TitanLanguage> broadcastMessagesLanguageMap = new HashMap<>();

    /**
     * mainListener may be null; the sending and relay paths check for it before use.
     */
    public BroadcastMessagesStore(TitanUser user, BroadcastMessageStoreMainListener mainListener) {
        super(user);
        this.mainListener = mainListener;
    }

    /**
     * Returns null for a message that was never reloaded in a chosen language.
     */
    public TitanLanguage currentMessageLanguage(TitanBroadcastMessage broadcastMessage) {
        return broadcastMessagesLanguageMap.get(broadcastMessage.getId());
    }

    /**
     * Only the transition to connected does anything; the empty callback means the result of
     * draining the queue is ignored.
     */
    public void internetConnectivityStatusChanged(boolean isConnected) {
        if (isConnected) {
            sendPendingNearbyBroadcast(result -> {
            });
        }
    }

    /**
     * Fetches one message in selectedLanguage and swaps it in at its current list position. The
     * completion receives null when the message is not held, the request fails, the result is
     * null, or the message left the list while the request was pending.
     */
    public void reloadBroadcastMessage(TitanBroadcastMessage titanBroadcastMessage, TitanLanguage selectedLanguage, BroadcastMessageUpdateCompletion updateCompletion) {
        final int broadcastIndex = getBroadcastIndex(titanBroadcastMessage);
        final BroadcastMessagesApi broadcastMessagesApi = ApiCache.coreApi(titanBroadcastMessage.getOrgUnit().core, BroadcastMessagesApi.class);

        // Skips the network request entirely when the message is not in the list.
        if (broadcastIndex == -1) {
            updateCompletion.broadcastMessageUpdated(null);
            return;
        }
        broadcastMessagesApi.getSingleBroadcast(titanBroadcastMessage.getId(), selectedLanguage, (succeed, result) -> {
            if (succeed) {
                // The index is looked up again because the list can be re-sorted or changed while
                // the request is pending.
                final int currentIndex = getBroadcastIndex(titanBroadcastMessage);
                if (result != null && currentIndex != -1) {
                    TitanBroadcastMessage newBroadcastMessage = new TitanBroadcastMessage(result, titanBroadcastMessage.getOrgUnit());
                    // Replaced in place without re-sorting; both map keys and the language entry
                    // are updated so later inserts keep this translated text.
                    broadcastMessages.set(currentIndex, newBroadcastMessage);
                    broadcastMap.put(newBroadcastMessage.getId(), newBroadcastMessage);
                    broadcastMap.put(newBroadcastMessage.getClientId(), newBroadcastMessage);
                    broadcastMessagesLanguageMap.put(newBroadcastMessage.getId(), selectedLanguage);
                    updateCompletion.broadcastMessageUpdated(newBroadcastMessage);
                    return;
                }
            }
            updateCompletion.broadcastMessageUpdated(null);
        });
    }

    /**
     * Reports true when there is nothing to read. Otherwise it checks only the head of the list,
     * which counts as read if the server flag or the local flag says so.
     */
    public boolean hasReadMostRecentMessage() {
        if (broadcastMessages != null && broadcastMessages.size() != 0 && readBroadcastIDs != null) {
            TitanBroadcastMessage mostRecent = broadcastMessages.get(0);
            Boolean localRead = readBroadcastIDs.get(mostRecent.getId());
            boolean alreadyRead = mostRecent.isRead();
            return alreadyRead || (localRead != null && localRead);
        } else return true;
    }

    /**
     * A null broadcast is ignored and the completion is not called.
     */
    public void markBroadcastAsRead(TitanBroadcastMessage broadcast, BroadcastMessageUpdateCompletion updateCompletion) {
        if (broadcast == null) {
            return;
        }

        final BroadcastMessagesApi broadcastMessagesApi = ApiCache.coreApi(broadcast.getOrgUnit().core, BroadcastMessagesApi.class);
        broadcastMessagesApi.markBroadcastAsRead(broadcast, (succeed, result) -> {
            // The local read flag is set whether or not the server call succeeded, so
            // hasReadMostRecentMessage reports read even after a failed request; the completion
            // fires only on success.
            readBroadcastIDs.put(broadcast.getId(), true);
            if (succeed && updateCompletion != null) {
                updateCompletion.broadcastMessageUpdated(broadcast);
            }
        });
    }

    /**
     * Drains the queue one draft at a time, recursing from each success callback so sends stay
     * strictly sequential. It reports true when the queue is empty or a drain is already running,
     * and false at the first failure, leaving that draft for the next connectivity change.
     * Scheduled drafts go through sendScheduledBroadcastMessage, all others through
     * sendBroadcastMessage.
     */
    private void sendPendingNearbyBroadcast(final SendBroadcastMessageCompletion broadcastMessageCompletion) {
        if (pendingNewBroadcasts == null || pendingNewBroadcasts.size() == 0 || isSendingPendingBroadcastMessages) {
            if (broadcastMessageCompletion != null) {
                broadcastMessageCompletion.finishedSendingBroadcast(true);
            }
            return;
        }
        // Set before the asynchronous call so that a concurrent trigger returns early.
        isSendingPendingBroadcastMessages = true;
        if (pendingNewBroadcasts.get(0).isScheduled()) {
            sendScheduledBroadcastMessage(pendingNewBroadcasts.get(0), succeed -> {
                if (succeed) {
                    pendingNewBroadcasts.remove(0);
                    // Cleared before recursing; otherwise the recursive call would see a running
                    // drain and stop at once.
                    isSendingPendingBroadcastMessages = false;
                    sendPendingNearbyBroadcast(broadcastMessageCompletion);
                } else {
                    isSendingPendingBroadcastMessages = false;
                    if (broadcastMessageCompletion != null) {
                        broadcastMessageCompletion.finishedSendingBroadcast(false);
                    }
                }
            });
        } else {
            sendBroadcastMessage(pendingNewBroadcasts.get(0), succeed -> {
                if (succeed) {
                    pendingNewBroadcasts.remove(0);
                    isSendingPendingBroadcastMessages = false;
                    sendPendingNearbyBroadcast(broadcastMessageCompletion);
                } else {
                    // A repeated no-response failure makes finishedSendingBroadcast_Failed append
                    // the same draft again, so the head copy is dropped. For example, with queue
                    // [A, B], A fails again and becomes [A, B, A]; lastIndexOf(A) is 2, so the
                    // head is removed, giving [B, A].
                    if (!pendingNewBroadcasts.isEmpty() && pendingNewBroadcasts.lastIndexOf(pendingNewBroadcasts.get(0)) > 0) {
                        pendingNewBroadcasts.remove(0);
                    }
                    isSendingPendingBroadcastMessages = false;
                    if (broadcastMessageCompletion != null) {
                        broadcastMessageCompletion.finishedSendingBroadcast(false);
                    }
                }
            });
        }
    }

    /**
     * If any of the draft's roles is missing from its org unit's roles, the send is rejected
     * before any request and reports false. Mesh use requires a listener with mesh enabled and a
     * draft with no media, no recording and no type. On success the parsed server message is
     * inserted and saved, and the completion gets true.
     */
    public void sendBroadcastMessage(final TitanNewBroadcast messageObject, final SendBroadcastMessageCompletion broadcastMessageCompletion) {

        for (TitanRole role : messageObject.getRoles()) {
            if (!messageObject.getOrgUnit().roles.contains(role)) {
                finishedSendingBroadcast(null, broadcastMessageCompletion, false, false, false);
                return;
            }
        }

        boolean useMeshNetwork;
        useMeshNetwork = mainListener != null && mainListener.isMeshNetworkingEnabled() &&
                messageObject.getMediaId() == null && messageObject.getRecordingMediaId() == null &&
                messageObject.getType() == null;

        final BroadcastMessagesApi broadcastMessagesApi = ApiCache.coreApi(messageObject.getOrgUnit().core, BroadcastMessagesApi.class);
        final boolean shouldUseMeshNetwork = useMeshNetwork;

        broadcastMessagesApi.sendBroadcastMessage(messageObject, (succeed, result) -> {
            // Recorded before the outcome is checked, so failed sends also count for
            // didUserSendBroadcast.
            sentBroadcastMessageIDs.add(messageObject.getClientMessageId());

            if (succeed && result != null) {
                try {
                    TitanBroadcastMessage broadcastMessage = new TitanBroadcastMessage(result, messageObject.getOrgUnit());
                    // finishedSendingBroadcast inserts the same message again; that second insert
                    // finds this one by client id and replaces it in place.
                    insertNewBroadcast(broadcastMessage, true, null);
                    finishedSendingBroadcast(broadcastMessage, broadcastMessageCompletion, shouldUseMeshNetwork, true, true);
                } catch (TitanObjectCreationException e) {
                    // A response that cannot be parsed is treated as a server answer, so the draft
                    // is neither queued nor relayed.
                    finishedSendingBroadcast_Failed(messageObject, broadcastMessageCompletion, false, result);
                }
            } else {
                // With no response and mesh eligibility, the draft is queued and relayed; with an
                // error response, it is only reported as failed.
                finishedSendingBroadcast_Failed(messageObject, broadcastMessageCompletion, shouldUseMeshNetwork, result);
            }
        });
    }

    /**
     * Uses the same role check as sendBroadcastMessage but never uses mesh. On success the message
     * is inserted only through finishedSendingBroadcast, and only once its scheduled time has been
     * reached.
     */
    public void sendScheduledBroadcastMessage(final TitanNewBroadcast scheduledBroadcast, final SendBroadcastMessageCompletion broadcastMessageCompletion) {

        for (TitanRole role : scheduledBroadcast.getRoles()) {
            if (!scheduledBroadcast.getOrgUnit().roles.contains(role)) {
                finishedSendingBroadcast(null, broadcastMessageCompletion, false, false, false);
                return;
            }
        }

        final BroadcastMessagesApi broadcastMessagesApi = ApiCache.coreApi(scheduledBroadcast.getOrgUnit().core, BroadcastMessagesApi.class);

        broadcastMessagesApi.sendScheduledBroadcastMessage(scheduledBroadcast, (succeed, result) -> {
            sentBroadcastMessageIDs.add(scheduledBroadcast.getClientMessageId());

            if (succeed && result != null) {
                try {
                    TitanBroadcastMessage broadcastMessage = new TitanBroadcastMessage(result, scheduledBroadcast.getOrgUnit());
                    finishedSendingBroadcast(broadcastMessage, broadcastMessageCompletion, false, true, true);
                } catch (TitanObjectCreationException e) {
                    finishedSendingBroadcast_Failed(scheduledBroadcast, broadcastMessageCompletion, false, result);
                }
            } else {
                finishedSendingBroadcast_Failed(scheduledBroadcast, broadcastMessageCompletion, false, result);
            }
        });
    }

    /**
     * Posts content received from a peer, using the token carried in the payload instead of the
     * local session. The completion receives the server's version, already inserted and saved, or
     * null on failure or a parse error. The completion must not be null.
     */
    private void sendBroadcastMessageForPeer(JSONObject contents, TitanOrgUnit thisOrgUnit, String token, final BroadcastMessageUpdateCompletion broadcastMessageCompletion) {
        final BroadcastMessagesApi broadcastMessagesApi = ApiCache.coreApi(thisOrgUnit.core, BroadcastMessagesApi.class);

        broadcastMessagesApi.sendBroadcastMessageSpecifyToken(contents, token, (succeed, result) -> {
            if (succeed && result != null) {
                try {
                    TitanBroadcastMessage broadcastMessage = new TitanBroadcastMessage(result, thisOrgUnit);
                    insertNewBroadcast(broadcastMessage, true, null);
                    broadcastMessageCompletion.broadcastMessageUpdated(broadcastMessage);
                    return;
                } catch (TitanObjectCreationException e) {
                    e.printStackTrace();
                }
            }
            broadcastMessageCompletion.broadcastMessageUpdated(null);
        });
    }

    private void finishedSendingBroadcast_Failed(TitanNewBroadcast messageObject, SendBroadcastMessageCompletion broadcastMessageCompletion,
                                                 boolean shouldUseMeshNetwork, JSONObject response) {
        // A null response is taken to mean the server was not reached, which makes the draft a
        // mesh candidate; a non-null response means the server answered.
        boolean shouldBeSentViaMeshNetwork = (response == null);

        if (messageObject != null) {
            if (shouldBeSentViaMeshNetwork && shouldUseMeshNetwork) {
                // Queued only when the draft is also mesh eligible; failedToSendBroadcast then
                // reports false in every case.
                pendingNewBroadcasts.add(messageObject);
            }
        }
        failedToSendBroadcast(messageObject, broadcastMessageCompletion, shouldUseMeshNetwork, false, shouldBeSentViaMeshNetwork);
    }

    /**
     * Reports messageOK first. Then, when shouldBeSentViaMeshNetwork is set and a message exists,
     * it builds a peer payload, relays it if mesh is allowed, and inserts the message unless it is
     * scheduled for later. Exceptions in this part are printed and swallowed after the completion
     * has already fired.
     */
    private void finishedSendingBroadcast(TitanBroadcastMessage broadcastMessage, SendBroadcastMessageCompletion broadcastMessageCompletion,
                                          boolean shouldUseMeshNetwork, boolean messageOK, boolean shouldBeSentViaMeshNetwork) {
        if (broadcastMessageCompletion != null) {
            broadcastMessageCompletion.finishedSendingBroadcast(messageOK);
        }
        if (broadcastMessage != null) {
            if (shouldBeSentViaMeshNetwork) {
                try {
                    String fullName = this.user.getFirstName() + " " + this.user.getLastName();
                    TitanPeerPayloadSender peerPayloadSender = new TitanPeerPayloadSender(this.user.id, fullName, broadcastMessage.getSenderRole());
                    TitanPeerPayload peerPayload;
                    // The user's access token goes into the payload's forwarding-token slot only
                    // when messageOK is false; sendBroadcastMessageForPeer is where a receiving
                    // peer uses that token.
                    String accessToken = (!messageOK) ? UserManager.getInstance().getCredentials().getAccessToken() : null;
                    peerPayload = new TitanPeerPayload(broadcastMessage.originalJSON,
                            broadcastMessage.getClientId(),
                            TitanPeerPayloadType.BROADCAST_MESSAGE,
                            accessToken,
                            (int) (TitanUtils.getDateAt(MAX_MESH_TIME_MINUTES).getTime() / 1000),
                            peerPayloadSender);

                    if (shouldUseMeshNetwork) {
                        if (mainListener != null) {
                            mainListener.messageForPeers(peerPayload, TitanUtils.getDateAt(MAX_MESH_TIME_MINUTES));
                        }
                    }

                    Date current = new Date();

                    // compareTo >= 0 means a message scheduled for exactly now is inserted; one
                    // scheduled for later is left out of the list.
                    if (broadcastMessage.scheduledTime == null || current.compareTo(broadcastMessage.scheduledTime) >= 0) {
                        insertNewBroadcast(broadcastMessage, true, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Makes an unsent draft visible locally. It builds a TitanBroadcastMessage from the draft and
     * a peer payload from the draft's JSON, carrying the access token because messageOK is false.
     * The draft is inserted even when mesh is disabled, but relayed only when mesh is allowed.
     * Sender role is the first membership the user holds in the draft's org unit. An exception at
     * any step, for example when there is no such membership, is printed, and the draft is neither
     * relayed nor inserted.
     */
    private void failedToSendBroadcast(TitanNewBroadcast messageObject, SendBroadcastMessageCompletion broadcastMessageCompletion,
                                       boolean shouldUseMeshNetwork, boolean messageOK, boolean shouldBeSentViaMeshNetwork) {
        if (broadcastMessageCompletion != null) {
            broadcastMessageCompletion.finishedSendingBroadcast(messageOK);
        }
        if (messageObject != null) {
            if (shouldBeSentViaMeshNetwork) {
                try {
                    String fullName = this.user.getFirstName() + " " + this.user.getLastName();
                    TitanPeerPayloadSender peerPayloadSender = new TitanPeerPayloadSender(this.user.id, fullName,
                            this.user.getMemberships(messageObject.getOrgUnit()).get(0).role.name);
                    TitanPeerPayload peerPayload;

                    TitanBroadcastMessage broadcastMessage = new TitanBroadcastMessage(messageObject, this.user.id, user.getFirstName() + " " + user.getLastName(),
                            user.getMemberships(messageObject.getOrgUnit()).get(0).role.name, this.user);

                    String accessToken = (!messageOK) ? UserManager.getInstance().getCredentials().getAccessToken() : null;
                    peerPayload = new TitanPeerPayload(messageObject.getJSON().toString(),
                            messageObject.getClientMessageId(),
                            TitanPeerPayloadType.BROADCAST_MESSAGE,
                            accessToken,
                            (int) (TitanUtils.getDateAt(MAX_MESH_TIME_MINUTES).getTime() / 1000),
                            peerPayloadSender);

                    if (shouldUseMeshNetwork) {
                        if (mainListener != null) {
                            mainListener.messageForPeers(peerPayload, TitanUtils.getDateAt(MAX_MESH_TIME_MINUTES));
                        }
                    }

                    insertNewBroadcast(broadcastMessage, true, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Empties every collection but leaves the sending flag and the listener as they are.
     */
    @Override
    protected void clearData() {
        sentBroadcastMessageIDs.clear();
        broadcastMessages.clear();
        pendingNewBroadcasts.clear();
        broadcastMap.clear();
        readBroadcastIDs.clear();
        broadcastMessagesLanguageMap.clear();
    }

    /**
     * Sends one page request per PagingStatus in paging; all callbacks share the local collections
     * below, and the merge runs in whichever callback completes the set of cores. When
     * checkForNewObjects is true, it continues from totalItemsLoaded and skips cores with no more
     * data; when false, it restarts each core from offset 0.
     */
    @Override
    protected void doImport(final boolean checkForNewObjects, final DataUpdateCompletion<TitanBroadcastMessage> updateCompletion) {
        // Counts cores that are done, whether skipped or answered; the merge waits until this
        // reaches paging.size().
        Set<TitanCore> finishedUnits = new HashSet<>();
        ArrayList<Boolean> statuses = new ArrayList<>();
        ArrayList<TitanBroadcastMessage> localBroadcastMessages = new ArrayList<>();
        Set<String> availableBroadcastMessageIDs = new HashSet<>();
        ArrayList<TitanBroadcastMessage> broadcastMessagesToMesh = new ArrayList<>();
        boolean didSendRequest = false;

        for (TitanBroadcastMessage broadcastMessage : broadcastMessages) {
            availableBroadcastMessageIDs.add(broadcastMessage.getId());
        }

        for (final PagingStatus dataPaging : paging) {
            if (checkForNewObjects && !dataPaging.hasMoreData) {
                finishedUnits.add(dataPaging.core);
                continue;
            }

            // Example: a core that has already loaded 40 items asks for offset 40 with page size
            // 20.
            int offset = checkForNewObjects ? dataPaging.totalItemsLoaded : 0;
            final BroadcastMessagesApi broadcastMessagesApi = ApiCache.coreApi(dataPaging.core, BroadcastMessagesApi.class);

            broadcastMessagesApi.getBroadcastMessages(offset, PAGE_SIZE, (succeed, result) -> {
                statuses.add(succeed);

                if (result != null) {
                    List<TitanBroadcastMessage> newBroadcastMessages = parseBroadcasts(result);
                    localBroadcastMessages.addAll(newBroadcastMessages);

                    if (checkForNewObjects) {
                        dataPaging.totalItemsLoaded += newBroadcastMessages.size();
                        // Example: 20 parsed messages leave hasMoreData true; 7 set it false.
                        dataPaging.hasMoreData = (newBroadcastMessages.size() == PAGE_SIZE);
                    } else {
                        // A restart resets the count to the size of the first page.
                        dataPaging.totalItemsLoaded = newBroadcastMessages.size();
                        dataPaging.hasMoreData = (newBroadcastMessages.size() == PAGE_SIZE);
                    }
                }
                if (!succeed) {
                    // A failed request stops further paging of that core, even if some data came
                    // back.
                    dataPaging.hasMoreData = false;
                }
                finishedUnits.add(dataPaging.core);

                // The merge runs only once every core has answered and at least one request
                // succeeded; if all failed, the saved encrypted copy is loaded instead.
                if (finishedUnits.size() == paging.size() && statuses.contains(true)) {
                    if (checkForNewObjects) {
                        // When paging forward, the held messages join the batch, so every message
                        // is re-checked for mesh relay; re-inserting them replaces them in place.
                        localBroadcastMessages.addAll(broadcastMessages);
                    }
                    sortBroadcastMessages();
                    for (final TitanBroadcastMessage broadcastMessage : localBroadcastMessages) {
                        // Messages still inside the mesh window are collected and relayed again
                        // after all inserts are done.
                        if (!TitanUtils.isDateExpired(TitanUtils.getDateAt(broadcastMessage.getCreatedDate(), MAX_MESH_TIME_MINUTES))) {
                            broadcastMessagesToMesh.add(broadcastMessage);
                        }
                        insertNewBroadcast(broadcastMessage, false, null);
                    }
                    for (final TitanBroadcastMessage broadcastMessage : broadcastMessagesToMesh) {
                        sendBroadcastViaMesh(broadcastMessage);
                    }
                    broadcastMessagesToMesh.clear();
                    // The completion receives a copy of the list; the encrypted save runs later on
                    // the handler.
                    updateCompletion.dataUpdated(getItems());

                    encryptAndSaveMessages();
                } else if (finishedUnits.size() == paging.size() && !statuses.contains(true)) {
                    readAndDecryptSavedMessages(updateCompletion);
                }
            });
            didSendRequest = true;
        }
        // Reached when paging is empty or every core was skipped; the completion is then called at
        // once with the current items.
        if (!didSendRequest) {
            updateCompletion.dataUpdated(getItems());
        }
    }

    /**
     * Linear search by server id; the argument's id must be non-null.
     */
    private int getBroadcastIndex(TitanBroadcastMessage broadcastMessage) {
        for (int i = 0; i < broadcastMessages.size(); i++) {
            TitanBroadcastMessage titanBroadcastMessage = broadcastMessages.get(i);
            final String id = broadcastMessage.getId();
            if (id.equals(titanBroadcastMessage.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Relays one message to peers. It skips messages whose client id is null or the literal text
     * "null", cases with no listener or no current user, and messages with less than one minute
     * left in the window. It relays only when the current user has a membership in the message's
     * org unit, and that membership supplies the sender role.
     */
    private void sendBroadcastViaMesh(final TitanBroadcastMessage broadcastMessage) {
        if (broadcastMessage.getClientId() == null || broadcastMessage.getClientId().equals("null")) {
            return;
        }

        if (mainListener == null || mainListener.getCurrentUser() == null) {
            return;
        }
        TitanMembership curMembership = null;
        for (final TitanMembership membership : mainListener.getCurrentUser().memberships) {
            if (broadcastMessage.getOrgUnit().id.equals(membership.orgUnit.id)) {
                curMembership = membership;
                break;
            }
        }

        // Seconds since creation, then the minutes still left in the mesh window
        final long diff = (new Date().getTime() - broadcastMessage.getCreatedDate().getTime()) / 1000;
        final long diffMinutes = MAX_MESH_TIME_MINUTES - TimeUnit.MINUTES.convert(diff, TimeUnit.SECONDS);

        // Example: created 45 minutes ago gives 2700 s, which is 45 minutes, leaving 15, so the
        // message is relayed; at 60 minutes, 0 remain and it is skipped.
        if (diffMinutes < 1) {
            return;
        }

        // Expiry is the creation time plus the mesh window, in epoch seconds; the other branch
        // counts the remaining minutes from now.
        int epochExpiry = (int) ((broadcastMessage.getCreatedDate() != null) ? (TitanUtils.getDateAt(broadcastMessage.getCreatedDate(), MAX_MESH_TIME_MINUTES).getTime() / 1000)
                                                                             :  (TitanUtils.getDateAt((int) diffMinutes).getTime() / 1000));

        if (curMembership != null) {
            String fullName = this.user.getFirstName() + " " + this.user.getLastName();
            TitanPeerPayloadSender peerPayloadSender = new TitanPeerPayloadSender(this.user.id, fullName, curMembership.role.name);
            TitanPeerPayload peerPayload;

            peerPayload = new TitanPeerPayload(broadcastMessage.getOriginalJSON(),
                    broadcastMessage.getClientId(),
                    TitanPeerPayloadType.BROADCAST_MESSAGE,
                    null,
                    epochExpiry,
                    peerPayloadSender);
            if (mainListener != null) {
                mainListener.messageForPeers(peerPayload, new Date(peerPayload.expiration));
            }
        }
    }

    /**
     * Reads the "broadcasts" array; each entry must carry _embedded.orgUnit.id. Entries whose org
     * unit the user does not hold, or that fail to parse, are skipped. The result can therefore be
     * shorter than the page: with 20 entries and 1 dropped, 19 come back and doImport sets
     * hasMoreData to false.
     */
    private List<TitanBroadcastMessage> parseBroadcasts(final JSONObject broadcastMessageResult) {
        List<TitanBroadcastMessage> callbackBroadcastMessages = new ArrayList<>();
        JSONArray broadcastMessageJSONArray = broadcastMessageResult.optJSONArray("broadcasts");
        if (broadcastMessageJSONArray == null) {
            return callbackBroadcastMessages;
        }
        for (int j = 0; j < broadcastMessageJSONArray.length(); j++) {
            try {
                JSONObject jsonObject = broadcastMessageJSONArray.getJSONObject(j);
                JSONObject embeddedJSONObject = jsonObject.getJSONObject("_embedded");
                JSONObject orgUnitJSONObject = embeddedJSONObject.getJSONObject("orgUnit");
                String orgUnitId = orgUnitJSONObject.getString("id");

                TitanOrgUnit orgUnit = user.getOrgUnit(orgUnitId);

                if (orgUnit != null) {
                    TitanBroadcastMessage broadcastMessage = new TitanBroadcastMessage(jsonObject, orgUnit);
                    callbackBroadcastMessages.add(broadcastMessage);
                }
            } catch (Exception e) {
                System.out.println("Failed to parse BROADCAST message: " + e.getMessage());
            }
        }
        return callbackBroadcastMessages;
    }

    /**
     * Parses a pushed raw message, inserts and saves it, reports it through the completion, then
     * relays it to peers if it is still in the window. The user parameter hides the field of the
     * same name. Parse errors report null.
     */
    public void receivedNewBroadcastMessage(final String rawBroadcastMessageJSON, TitanUser user, final BroadcastMessageInsertCompletion broadcastMessageInsertCompletion) {
        try {
            JSONObject broadcastMessageJSON = new JSONObject(rawBroadcastMessageJSON);

            TitanBroadcastMessage messageObject = new TitanBroadcastMessage(broadcastMessageJSON, user);
            insertMessage = messageObject;
            insertNewBroadcast(messageObject, true, broadcastMessageInsertCompletion);
            sendBroadcastViaMesh(messageObject);
        } catch (Exception e) {
            e.printStackTrace();
            if (broadcastMessageInsertCompletion != null) {
                broadcastMessageInsertCompletion.broadcastMessageInserted(null);
            }
        }
    }

    /**
     * Most recently decoded incoming message; written by both receive methods.
     */
    private TitanBroadcastMessage insertMessage;

    /**
     * When isNew is false, the payload holds a message already posted to the server: it is
     * decoded, optionally forwarded unchanged, and inserted only if addressed to this user. When
     * isNew is true, the content is a draft: it is submitted with the payload's forwarding token,
     * then the server version is inserted if returned, otherwise the local decode. The forwarded
     * payload is the server version's or the original.
     */
    public void receivedNewMeshBroadcastMessage(TitanPeerPayload peerPayload, boolean isNew, boolean forward, final BroadcastMeshMessageDecoded broadcastMeshMessageDecoded) {
        try {
            if (!isNew) {
                insertMessage = new TitanBroadcastMessage(peerPayload, mainListener.getCurrentUser());
                if (forward) {
                    mainListener.messageForPeers(peerPayload, TitanUtils.getDateAt(MAX_MESH_TIME_MINUTES));
                }
                if (isMessageValidForUser(insertMessage)) {
                    insertMeshBroadcast(insertMessage, broadcastMeshMessageDecoded);
                }
            } else {
                try {
                    // Tries the content as a draft first, then falls back to decoding the payload
                    // directly.
                    TitanNewBroadcast newBroadcast = new TitanNewBroadcast(new JSONObject(peerPayload.content), user);
                    insertMessage = new TitanBroadcastMessage(newBroadcast, null, peerPayload.sender.name, peerPayload.sender.role, mainListener.getCurrentUser());
                } catch (Exception e) {
                    insertMessage = new TitanBroadcastMessage(peerPayload, user);
                }
                JSONObject rawBroadcastJSON = new JSONObject(peerPayload.content);
                // Copied into a final local because the field can be overwritten by another
                // receive before the callback runs.
                final TitanBroadcastMessage peerInsertMessage = insertMessage;

                sendBroadcastMessageForPeer(rawBroadcastJSON, insertMessage.getOrgUnit(), peerPayload.forwardingToken, updatedMessage -> {
                    TitanPeerPayload updatedPeerPayload = peerPayload;
                    if (updatedMessage != null && isMessageValidForUser(updatedMessage)) {
                        insertMeshBroadcast(updatedMessage, broadcastMeshMessageDecoded);
                        // The regenerated payload carries no sender id and no forwarding token.
                        updatedPeerPayload = generateBroadcastPayload(updatedMessage, null, null);
                    } else if (isMessageValidForUser(peerInsertMessage)) {
                        insertMeshBroadcast(peerInsertMessage, broadcastMeshMessageDecoded);
                    }
                    if (forward) {
                        mainListener.messageForPeers(updatedPeerPayload, TitanUtils.getDateAt(MAX_MESH_TIME_MINUTES));
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (broadcastMeshMessageDecoded != null) {
                broadcastMeshMessageDecoded.broadcastMessageDecoded(null, false);
            }
        }
    }

    /**
     * Matches by server id or client id, but the existing item is looked up by client id only.
     * When the match is by server id alone, the list is left unchanged and only the save runs.
     * Unlike insertNewBroadcast, this method saves on every call.
     */
    private void insertMeshBroadcast(final TitanBroadcastMessage broadcastMessage, final BroadcastMeshMessageDecoded broadcastMeshMessageDecoded) {
        if (broadcastMap.containsKey(broadcastMessage.getId()) || broadcastMap.containsKey(broadcastMessage.getClientId())) {
            TitanBroadcastMessage existingItem = broadcastMap.get(broadcastMessage.getClientId());

            // A held server copy wins over an incoming mesh copy; the caller receives the held
            // copy with isNew false.
            if (existingItem != null && !existingItem.fromMesh && broadcastMessage.fromMesh) {
                if (broadcastMeshMessageDecoded != null) {
                    broadcastMeshMessageDecoded.broadcastMessageDecoded(existingItem, false);
                }
            } else if (existingItem != null) {
                broadcastMessages.set(broadcastMessages.indexOf(existingItem), broadcastMessage);
                broadcastMap.put(broadcastMessage.getId(), broadcastMessage);
                broadcastMap.put(broadcastMessage.getClientId(), broadcastMessage);

                if (broadcastMeshMessageDecoded != null) {
                    broadcastMeshMessageDecoded.broadcastMessageDecoded(broadcastMessage, false);
                }
            }
        } else {
            broadcastMessages.add(0, broadcastMessage);
            readBroadcastIDs.put(broadcastMessage.getId(), broadcastMessage.isRead());
            broadcastMap.put(broadcastMessage.getId(), broadcastMessage);
            broadcastMap.put(broadcastMessage.getClientId(), broadcastMessage);
            sortBroadcastMessages();

            if (broadcastMeshMessageDecoded != null) {
                broadcastMeshMessageDecoded.broadcastMessageDecoded(broadcastMessage, true);
            }
        }
        encryptAndSaveMessages();
    }

    /**
     * Central merge point. It looks up an existing copy by client id first, then by server id. The
     * existing copy is replaced in place unless it is a server copy and the new one came from
     * mesh. New messages go to the front and the list is re-sorted. Exceptions are printed, and
     * the completion is then not called.
     */
    private void insertNewBroadcast(final TitanBroadcastMessage broadcastMessage, boolean shouldSaveMessages, final BroadcastMessageInsertCompletion broadcastMessageInsertCompletion) {
        try {

            // Keeps the translated subject and body from the held copy, so a refresh does not
            // revert a message reloaded in another language.
            if(broadcastMessagesLanguageMap.get(broadcastMessage.getId()) != null){
                TitanBroadcastMessage message = broadcastMap.get(broadcastMessage.getId());
                if(message != null){
                    broadcastMessage.setSubject(message.getSubject());
                    broadcastMessage.setMessage(message.getMessage());
                }
            }

            TitanBroadcastMessage existingItem = broadcastMessage.getClientId() != null ? broadcastMap.get(broadcastMessage.getClientId()) : null;
            if (existingItem == null && broadcastMessage.getId() != null) {
                existingItem = broadcastMap.get(broadcastMessage.getId());
            }
            if (existingItem != null) {

                if (!existingItem.fromMesh && broadcastMessage.fromMesh) {
                    if (broadcastMessageInsertCompletion != null) {
                        broadcastMessageInsertCompletion.broadcastMessageInserted(existingItem);
                    }
                } else {
                    // Replacement keeps the old copy's position without re-sorting.
                    broadcastMessages.set(broadcastMessages.indexOf(existingItem), broadcastMessage);
                    broadcastMap.put(broadcastMessage.getId(), broadcastMessage);
                    broadcastMap.put(broadcastMessage.getClientId(), broadcastMessage);

                    if (broadcastMessageInsertCompletion != null) {
                        broadcastMessageInsertCompletion.broadcastMessageInserted(broadcastMessage);
                    }
                }
            } else {
                broadcastMessages.add(0, broadcastMessage);
                // Read state is seeded only on first insert; later replacements leave it
                // unchanged.
                readBroadcastIDs.put(broadcastMessage.getId(), broadcastMessage.isRead());
                broadcastMap.put(broadcastMessage.getId(), broadcastMessage);
                broadcastMap.put(broadcastMessage.getClientId(), broadcastMessage);
                sortBroadcastMessages();
                if (broadcastMessageInsertCompletion != null) {
                    broadcastMessageInsertCompletion.broadcastMessageInserted(broadcastMessage);
                }
            }
            if (shouldSaveMessages) {
                encryptAndSaveMessages();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a payload from the message's server JSON, with a fresh mesh window counted from now.
     */
    private TitanPeerPayload generateBroadcastPayload(TitanBroadcastMessage broadcastMessage, String id, String forwardingToken) {
        TitanPeerPayloadSender peerPayloadSender = new TitanPeerPayloadSender(id, broadcastMessage.getSenderName(), broadcastMessage.getSenderRole());
        return new TitanPeerPayload(broadcastMessage.originalJSON,
                broadcastMessage.getClientId(),
                TitanPeerPayloadType.BROADCAST_MESSAGE,
                forwardingToken,
                (int) (TitanUtils.getDateAt(MAX_MESH_TIME_MINUTES).getTime() / 1000),
                peerPayloadSender);
    }

    /**
     * True when the user receives all broadcasts in the message's org unit, or holds any of its
     * recipient roles.
     */
    private boolean isMessageValidForUser(TitanBroadcastMessage broadcastMessage) {
        return user.orgUnitsWithReceiveAllBroadcastsPermissions().contains(broadcastMessage.getOrgUnit()) ||
               user.hasAnyMemberships(broadcastMessage.getRecipientRoles());
    }

    /**
     * Checks both ids because sendBroadcastMessage and sendScheduledBroadcastMessage record the
     * client message id.
     */
    public boolean didUserSendBroadcast(TitanBroadcastMessage broadcastMessage) {
        return sentBroadcastMessageIDs.contains(broadcastMessage.getId()) || sentBroadcastMessageIDs.contains(broadcastMessage.getClientId());
    }

    private void sortBroadcastMessages() {
        // Descending by created date, because rhs is compared with lhs.
        Collections.sort(broadcastMessages, (lhs, rhs) -> rhs.getCreatedDate().compareTo(lhs.getCreatedDate()));
    }

    public interface BroadcastMessageInsertCompletion {
        void broadcastMessageInserted(TitanBroadcastMessage broadcastMessage);
    }

    public interface BroadcastMessageUpdateCompletion {
        void broadcastMessageUpdated(TitanBroadcastMessage broadcastMessage);
    }

    /**
     * Supplied by the host: relays a payload to peers until the expiry date, decides whether mesh
     * is used, and provides the user whose memberships drive relaying and decoding.
     */
    public interface BroadcastMessageStoreMainListener {
        void messageForPeers(final TitanPeerPayload peerPayload, Date expiry);

        boolean isMeshNetworkingEnabled();

        TitanUser getCurrentUser();
    }

    public interface SendBroadcastMessageCompletion {
        void finishedSendingBroadcast(boolean success);
    }

    public interface BroadcastMeshMessageDecoded {
        /**
         * isNew is true only when the message was added rather than replacing, or losing to, a
         * held copy.
         */
        void broadcastMessageDecoded(TitanBroadcastMessage broadcastMessage, boolean isNew);
    }

    /**
     * Accepts either a server id or a client id, since both are map keys.
     */
    public TitanBroadcastMessage getBroadcast(String broadCastID){
         return broadcastMap.get(broadCastID);
    }

    public boolean isLatestBroadcastRecent(){
        if(broadcastMessages == null || broadcastMessages.size() == 0)
            return false;
        // True when the newest message was created after the date TitanUtils.getDateFrom(2)
        // returns.
        return broadcastMessages.get(0).getCreatedDate().after(TitanUtils.getDateFrom(2));
    }
 

    @Override
    public List<TitanBroadcastMessage> getItems() {
        // Returns a copy so callers cannot reorder or change the store's list.
        return new ArrayList<>(broadcastMessages);
    }

    // Persists at most the 10 most recent messages
    private void encryptAndSaveMessages() {
        // With an empty list nothing is written, so an earlier save stays on disk.
        if (broadcastMessages.size() == 0)
            return;

        // new Handler() binds to the calling thread's Looper, so the caller's thread must have
        // one; the save runs later on that thread's queue.
        Handler handler = new Handler();
        handler.post(() -> {
            try {
                JSONArray broadcastMessageJSONArray = new JSONArray();

                // Snapshot taken when the posted task runs, not when the save was requested.
                CopyOnWriteArrayList<TitanBroadcastMessage> synchronizedBroadcastMessagesList = new CopyOnWriteArrayList<>(broadcastMessages);
                int maxSize = synchronizedBroadcastMessagesList.size();

                // Example: 25 messages keep the first 10; 6 messages keep all 6.
                synchronizedBroadcastMessagesList = new CopyOnWriteArrayList<>(synchronizedBroadcastMessagesList.subList(0, maxSize < 10 ? maxSize : 10));

                for (TitanBroadcastMessage message : synchronizedBroadcastMessagesList) {
                    // Messages without originalJSON are skipped, so fewer than ten may be written;
                    // the reader casts each element to String.
                    if (message.originalJSON != null) {
                        broadcastMessageJSONArray.put(message.originalJSON);
                    }
                }
                String broadcastMessagesString = broadcastMessageJSONArray.toString();
                byte[] broadcastsData = broadcastMessagesString.getBytes("UTF-8");
                UserManager.getInstance().encryptAndSaveData(broadcastsData, "broadcasts");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Reports the current items at once, then loads the saved messages on the handler and reports
     * again. Entries that fail to parse are skipped; if the whole load fails, the second report
     * still happens with the current items.
     */
    private void readAndDecryptSavedMessages(DataUpdateCompletion<TitanBroadcastMessage> updateCompletion) {
        Handler handler = new Handler();
        handler.post(() -> {
            try {
                ArrayList<TitanBroadcastMessage> savedBroadcastMessages = new ArrayList<>();

                byte[] decryptedData = UserManager.getInstance().getAndDecryptData("broadcasts");

                String broadcastMessagesString = new String(decryptedData, "UTF-8");
                JSONArray broadcastMessagesJSONArray = new JSONArray(broadcastMessagesString);

                for (int i = 0; i < broadcastMessagesJSONArray.length(); i++) {
                    try {
                        Object broadcastMessageObject = broadcastMessagesJSONArray.get(i);

                        String jsonString = (String) broadcastMessageObject;
                        JSONObject messageJSONObject = new JSONObject(jsonString);
                        TitanBroadcastMessage broadcastMessage = new TitanBroadcastMessage(messageJSONObject, UserManager.getInstance().getUser());
                        savedBroadcastMessages.add(broadcastMessage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                for (TitanBroadcastMessage broadcastMessage : savedBroadcastMessages) {
                    // Inserted without saving, so loading does not immediately rewrite the stored
                    // copy.
                    insertNewBroadcast(broadcastMessage, false, null);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            updateCompletion.dataUpdated(getItems());
        });
        updateCompletion.dataUpdated(getItems());
    }
}
