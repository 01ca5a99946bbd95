/*
 * Sends a broadcast message to every targeted org unit, optionally first getting a media id by
 * copying existing server media or by uploading file bytes. Each public sendMessage overload
 * resolves its media step and then calls sendWithMedia, which builds one TitanNewBroadcast per
 * unit and hands it to the store, either immediately or as a scheduled broadcast depending on the
 * constructor used. Uploads that come back still processing are polled every two seconds through
 * checkMediaStatus, sharing the mediaStatusCheckCnt counter that uploadMedia resets. The caller
 * gets exactly one outcome on each path that reaches a result: success once every unit has
 * reported, or an error carrying the failed units.
 */
package swipe.android.titanHst.data;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.Call;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.MediaApi;
import swipe.android.titanHst.fragments.broadcasts.BroadcastType;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanFileAttachment;
import swipe.android.titanHst.model.TitanMediaStatus;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastNotificationMethod;
import swipe.android.titanHst.model.broadcasts.TitanNewBroadcast;
import swipe.android.titanHst.model.hardware.TitanZone;
import swipe.android.titanHst.model.people.PeopleUser;
import swipe.android.titanHst.utils.MediaUtils;

/**
 * An instance is built for one message and sent with one of the sendMessage overloads; its fields
 * hold the message content, the targets and the in-progress upload state.
 */
public class BroadcastMessageSender {

    private final String message;
    private final String subject;
    private final boolean scheduled;
    private final BroadcastType broadcastType;
    /**
     * Set only by the scheduled constructors; it stays null otherwise and is read only when
     * scheduled is true, as are the end time and interval.
     */
    private Date scheduledTime;
    private Date scheduledEndTime;
    private String scheduleInterval;
    /**
     * Null in the constructors that take no audio, which makes the two-argument sendMessage skip
     * the upload.
     */
    private final Uri audioFile;
    private final Activity activity;
    private final BroadcastMessagesStore store;
    /**
     * Keyed by org unit; the key sets of this map and the two below are merged to decide which
     * units receive a broadcast.
     */
    private final Map<TitanOrgUnit, Set<TitanRole>> recipients;
    private final Map<TitanOrgUnit, Set<PeopleUser>> individuals;
    private final Map<TitanOrgUnit, Set<TitanZone>> recipientZones;
    private final Set<TitanBroadcastNotificationMethod> notificationMethods;
    /**
     * Passed to the media API on uploads so the caller can show upload progress.
     */
    private ProgressUIListener progressUIListener;
    /**
     * Holds the call from the most recent upload so cancelMediaUpload can cancel it.
     */
    private Call uploadMediaCall;
    /**
     * Counts status polls for the current upload; uploadMedia resets it and checkMediaStatus
     * increments it and gives up at six.
     */
    private int mediaStatusCheckCnt = 0;

    /**
     * Immediate broadcast without audio: scheduled is false and audioFile is null.
     */
    public BroadcastMessageSender(
            Activity activity,
            String message,
            String subject,
            BroadcastType broadcastType,
            Map<TitanOrgUnit, Set<TitanZone>> recipientZones,
            Map<TitanOrgUnit, Set<TitanRole>> recipients,
            Map<TitanOrgUnit, Set<PeopleUser>> individuals,
            BroadcastMessagesStore store,
            Set<TitanBroadcastNotificationMethod> notificationMethods,
            ProgressUIListener progressUIListener) {
        this.store = store;
        this.audioFile = null;
        this.activity = activity;
        this.message = message;
        this.subject = subject;
        this.broadcastType = broadcastType;
        this.scheduled = false;
        this.recipients = recipients;
        this.individuals = individuals;
        this.recipientZones = recipientZones;
        this.notificationMethods = notificationMethods;
        this.progressUIListener = progressUIListener;
    }

    /**
     * Immediate broadcast with an audio file that the two-argument sendMessage uploads before
     * sending.
     */
    public BroadcastMessageSender(
            Activity activity,
            String message,
            String subject,
            BroadcastType broadcastType,
            Uri audioFile,
            Map<TitanOrgUnit, Set<TitanZone>> recipientZones,
            Map<TitanOrgUnit, Set<TitanRole>> recipients,
            Map<TitanOrgUnit, Set<PeopleUser>> individuals,
            BroadcastMessagesStore store,
            Set<TitanBroadcastNotificationMethod> notificationMethods,
            ProgressUIListener progressUIListener) {
        this.message = message;
        this.subject = subject;
        this.broadcastType = broadcastType;
        this.scheduled = false;
        this.store = store;
        this.activity = activity;
        this.audioFile = audioFile;
        this.recipients = recipients;
        this.individuals = individuals;
        this.recipientZones = recipientZones;
        this.notificationMethods = notificationMethods;
        this.progressUIListener = progressUIListener;
    }

    /**
     * Scheduled broadcast without audio. The scheduled constructors take individuals before
     * recipients, the reverse of the immediate ones, so callers must match that order.
     */
    public BroadcastMessageSender(
            Activity activity,
            String message,
            String subject,
            BroadcastType broadcastType,
            Date scheduledTime,
            Date scheduledEndTime,
            String scheduleInterval,
            Map<TitanOrgUnit, Set<TitanZone>> recipientZones,
            Map<TitanOrgUnit, Set<PeopleUser>> individuals,
            Map<TitanOrgUnit, Set<TitanRole>> recipients,
            BroadcastMessagesStore store,
            Set<TitanBroadcastNotificationMethod> notificationMethods,
            ProgressUIListener progressUIListener) {
        this.store = store;
        this.audioFile = null;
        this.activity = activity;
        this.message = message;
        this.subject = subject;
        this.broadcastType = broadcastType;
        this.scheduled = true;
        this.scheduledTime = scheduledTime;
        this.scheduledEndTime = scheduledEndTime;
        this.scheduleInterval = scheduleInterval;
        this.recipients = recipients;
        this.individuals = individuals;
        this.recipientZones = recipientZones;
        this.notificationMethods = notificationMethods;
        this.progressUIListener = progressUIListener;
    }

    /**
     * Scheduled broadcast with an audio file; sets scheduled to true and stores the start time,
     * end time and interval that each unit's broadcast carries.
     */
    public BroadcastMessageSender(Activity activity,
                                  String message,
                                  String subject,
                                  BroadcastType broadcastType,
                                  Date scheduledTime,
                                  Date scheduledEndTime,
                                  String scheduleInterval,
                                  Uri audioFile,
                                  Map<TitanOrgUnit, Set<TitanZone>> recipientZones,
                                  Map<TitanOrgUnit, Set<PeopleUser>> individuals,
                                  Map<TitanOrgUnit, Set<TitanRole>> recipients,
                                  BroadcastMessagesStore store,
                                  Set<TitanBroadcastNotificationMethod> notificationMethods,
                                  ProgressUIListener progressUIListener) {
        this.message = message;
        this.subject = subject;
        this.broadcastType = broadcastType;
        this.scheduled = true;
        this.scheduledTime = scheduledTime;
        this.scheduledEndTime = scheduledEndTime;
        this.scheduleInterval = scheduleInterval;
        this.store = store;
        this.activity = activity;
        this.audioFile = audioFile;
        this.recipientZones = recipientZones;
        this.individuals = individuals;
        this.recipients = recipients;
        this.notificationMethods = notificationMethods;
        this.progressUIListener = progressUIListener;
    }

    /**
     * Asks the server to copy the given media and, on success, sends the broadcast with the copy's
     * new id as a document attachment of the given type. A copy failure reports REQUEST_FAILED
     * with a null unit set.
     */
    public void sendMessage(
            String mediaId,
            TitanDocumentType documentType,
            SendBroadcastSuccess success,
            SendBroadcastError error) {
        copyMedia(
                mediaId,
                copiedMediaId -> sendWithMedia(copiedMediaId, documentType, null, success, error),
                attachmentError -> error.sendBroadcastFailed(attachmentError, null)
        );
    }

    /**
     * Uploads the file's bytes first, then sends with the uploaded id and the attachment's own
     * type. Upload failures reach the error callback with a null unit set.
     */
    public void sendMessage(
            TitanFileAttachment fileAttachment,
            SendBroadcastSuccess success,
            SendBroadcastError error) {
        uploadMedia(
                fileAttachment,
                uploadedMediaId -> sendWithMedia(uploadedMediaId, fileAttachment.type, null, success, error),
                attachmentError -> error.sendBroadcastFailed(attachmentError, null)
        );
    }

    public void sendMessage(
            SendBroadcastSuccess success,
            SendBroadcastError error) {
        // Without an audio file there is nothing to upload, so the broadcast goes out straight
        // away with every media argument null.
        if (this.audioFile == null) {
            sendWithMedia(null, null, null, success, error);
        } else {

            // The audio is uploaded as a DOCUMENT attachment, but its resulting id is passed in
            // the audio slot of sendWithMedia, not as the document media id.
            uploadMedia(
                    new TitanFileAttachment(this.audioFile, TitanDocumentType.DOCUMENT, true),
                    uploadedMediaId -> sendWithMedia(null, null, uploadedMediaId, success, error),
                    attachmentError -> error.sendBroadcastFailed(attachmentError, null)
            );
        }
    }

    /**
     * The string is used as the id of existing media to copy, and the copy's new id is sent as the
     * audio media id.
     */
    public void sendMessage(String audioFileUri, SendBroadcastSuccess success, SendBroadcastError error) {
        copyMedia(
                audioFileUri,
                attachmentId -> sendWithMedia(null, null, attachmentId, success, error),
                attachmentError -> error.sendBroadcastFailed(attachmentError, null)
        );
    }

    /**
     * Targets the union of org units found in the three target maps and schedules one send per
     * unit, spaced 250 ms apart on a Handler. Per-unit results are collected in shared sets, and
     * the final callback fires once the last unit has answered. If all three maps are empty,
     * nothing is posted and neither callback runs.
     */
    private void sendWithMedia(
            String mediaId,
            TitanDocumentType documentType,
            String audioMediaId,
            SendBroadcastSuccess success,
            SendBroadcastError error) {
        // sentUnits counts every unit that has answered, whether it succeeded or not; failedUnits
        // holds only the ones that failed. Both are shared by all the posted tasks and their
        // callbacks.
        Set<TitanOrgUnit> sentUnits = new HashSet<>();
        Set<TitanOrgUnit> failedUnits = new HashSet<>();

        // Send broadcast messages for all units
        Set<TitanOrgUnit> allUnits = new HashSet<>();
        // Merging into a set means a unit that appears in several maps is sent only one broadcast,
        // carrying all of its targets.
        allUnits.addAll(recipients.keySet());
        allUnits.addAll(recipientZones.keySet());
        allUnits.addAll(individuals.keySet());

        // The no-argument Handler binds to the Looper of the thread calling this method, so that
        // thread must have one or construction throws.
        Handler handler = new Handler();
        int delay = 0;
        int interval = 250; // milliseconds between units

        // Each unit is posted at the current delay, which then grows by the interval; with three
        // units the sends start at 0, 250 and 500 ms.
        for (TitanOrgUnit orgUnit : allUnits) {
            handler.postDelayed(() -> {
                // Each category defaults to an empty set, so a unit missing from a map gets an
                // empty target set rather than null.
                Set<TitanRole> orgUnitRecipients = new HashSet<TitanRole>();
                Set<TitanZone> orgUnitRecipientZones = new HashSet<TitanZone>();
                Set<PeopleUser> orgUnitIndividuals = new HashSet<PeopleUser>();
                if (recipients.containsKey(orgUnit)) {
                    orgUnitRecipients = recipients.get(orgUnit);
                }
                if (recipientZones.containsKey(orgUnit)) {
                    orgUnitRecipientZones = recipientZones.get(orgUnit);
                }
                if (individuals.containsKey(orgUnit)) {
                    orgUnitIndividuals = individuals.get(orgUnit);
                }

                // Every unit gets its own random message id, so the broadcasts of a single send do
                // not share one.
                String messageId = UUID.randomUUID().toString();

                boolean isPriorityFlagSet = false;

                // Any broadcast type other than NORMAL sets the priority flag.
                if (broadcastType != BroadcastType.NORMAL) {
                    isPriorityFlagSet = true;
                }

                // Only the constructors decide between an immediate and a scheduled send; the two
                // branches differ only in the constructor and store method they use.
                if (!scheduled) {
                    TitanNewBroadcast newBroadcast =
                            new TitanNewBroadcast(
                                    message,
                                    subject,
                                    isPriorityFlagSet,
                                    messageId,
                                    audioMediaId,
                                    orgUnit,
                                    orgUnitRecipientZones,
                                    orgUnitRecipients,
                                    orgUnitIndividuals,
                                    mediaId,
                                    documentType,
                                    notificationMethods);

                    // Completion is detected by counting answers, not by order: whichever unit
                    // reports last triggers the final callback.
                    store.sendBroadcastMessage(
                            newBroadcast,
                            (succeeded) -> {
                                // The unit is added to sentUnits even on failure, so the size
                                // check below counts answers rather than successes.
                                sentUnits.add(orgUnit);

                                if (!succeeded) {
                                    failedUnits.add(orgUnit);
                                }

                                // Example: with three units where the second fails, the third
                                // answer brings sentUnits to 3, and because failedUnits is not
                                // empty the error receives REQUEST_FAILED with just that second
                                // unit.
                                if (sentUnits.size() == allUnits.size()) {
                                    if (failedUnits.size() > 0) {
                                        error.sendBroadcastFailed(BroadcastMessageError.REQUEST_FAILED, failedUnits);
                                    } else {
                                        success.finishedUploadingAttachment();
                                    }
                                }
                            });
                } else {
                    // The literal true and the three schedule fields mark this broadcast as
                    // scheduled; the other arguments are the same as in the immediate branch.
                    TitanNewBroadcast newBroadcast =
                            new TitanNewBroadcast(
                                    message,
                                    subject,
                                    isPriorityFlagSet,
                                    true,
                                    scheduledTime,
                                    scheduledEndTime,
                                    scheduleInterval,
                                    messageId,
                                    audioMediaId,
                                    orgUnit,
                                    orgUnitRecipientZones,
                                    orgUnitRecipients,
                                    orgUnitIndividuals,
                                    mediaId,
                                    documentType,
                                    notificationMethods);
                    // Uses the same answer counting as the immediate branch, so the success and
                    // error rules are identical.
                    store.sendScheduledBroadcastMessage(
                            newBroadcast,
                            (succeeded) -> {
                                sentUnits.add(orgUnit);

                                if (!succeeded) {
                                    failedUnits.add(orgUnit);
                                }

                                if (sentUnits.size() == allUnits.size()) {
                                    if (failedUnits.size() > 0) {
                                        error.sendBroadcastFailed(BroadcastMessageError.REQUEST_FAILED, failedUnits);
                                    } else {
                                        success.finishedUploadingAttachment();
                                    }
                                }
                            });
                }

            }, delay);

            // The delay grows whether or not a unit's task has run yet, since posting returns at
            // once.
            delay += interval;
        }
    }

    /**
     * Asks the server to duplicate existing media and passes the new id on. Either a failed
     * request or a response without an id reports REQUEST_FAILED.
     */
    private void copyMedia(String mediaId, UploadMediaSuccess success, UploadMediaError error) {
        MediaApi mediaApi = ApiCache.mediaApi();

        mediaApi.copyMedia(mediaId, (succeeded, response) -> {
            if (succeeded) {
                // With org.json, optString with a null fallback returns null when the key is
                // absent, which the next check relies on.
                String newMediaId = response.optString("id", null);

                if (newMediaId == null) {
                    error.uploadFailed(BroadcastMessageError.REQUEST_FAILED);
                } else {
                    success.finishedUploadingMedia(newMediaId);
                }
            } else {
                error.uploadFailed(BroadcastMessageError.REQUEST_FAILED);
            }
        });
    }

    /**
     * Reads the attachment's bytes and derives a file name through MediaUtils, also passing the
     * URI's last path segment, then continues with the byte-based upload.
     */
    private void uploadMedia(
            TitanFileAttachment attachment,
            UploadMediaSuccess success,
            UploadMediaError error) {
        byte[] fileData = attachment.getBytes(this.activity);
        String fileName =
                MediaUtils.extractFileName(
                        this.activity,
                        attachment.uri,
                        attachment.uri.getLastPathSegment());

        uploadMedia(fileData, fileName, success, error);
    }

    /**
     * Uploads raw bytes and checks the status in the response: READY with an id succeeds, FAILED
     * or a missing id fails, and any other status starts polling two seconds later.
     */
    private void uploadMedia(
            byte[] fileData,
            String fileName,
            UploadMediaSuccess success,
            UploadMediaError error) {
        // Unreadable data fails with FILE_READ_ERROR before any network request is made.
        if (fileData == null) {
            error.uploadFailed(BroadcastMessageError.FILE_READ_ERROR);
            return;
        }

        // A random UUID is used as the name when none could be derived, so the upload always has a
        // file name.
        if (fileName == null) {
            fileName = UUID.randomUUID().toString();
        }

        MediaApi mediaApi = ApiCache.mediaApi();
        // Resetting here gives every upload a fresh budget of six status checks.
        mediaStatusCheckCnt = 0;

        // The returned call is kept so cancelMediaUpload can cancel this request.
        uploadMediaCall = mediaApi.uploadMedia(
                fileData,
                fileName,
                false,
                progressUIListener,
                (succeeded, response) -> {
                    if (succeeded) {
                        String mediaId = response.optString("id", null);
                        String status = response.optString("status");

                        // fromValue is called on the status string from the response; a response
                        // without a status field falls through to the polling branch unless
                        // fromValue maps it to FAILED or READY.
                        if (TitanMediaStatus.fromValue(status) == TitanMediaStatus.FAILED) {
                            error.uploadFailed(BroadcastMessageError.UPLOAD_FAILED);
                        } else if (TitanMediaStatus.fromValue(status) == TitanMediaStatus.READY) {
                            if (mediaId == null) {
                                error.uploadFailed(BroadcastMessageError.UPLOAD_FAILED);
                            } else {
                                success.finishedUploadingMedia(mediaId);
                            }
                        } else {
                            // Polling is posted on the main Looper, so it works no matter which
                            // thread delivers the upload callback.
                            Handler handler = new Handler(Looper.getMainLooper());

                            handler.postDelayed(() -> checkMediaStatus(mediaId, success, error), 2000);
                        }

                    } else {
                        error.uploadFailed(BroadcastMessageError.UPLOAD_FAILED);
                    }
                });
    }

    /**
     * Cancels the latest upload request only when that call exists and has been started; status
     * polling that is already scheduled is not stopped here.
     */
    public void cancelMediaUpload() {
        if (uploadMediaCall != null && uploadMediaCall.isExecuted()) {
            uploadMediaCall.cancel();
        }
    }

    /**
     * Polls the server for the media's processing status and handles it the same way as the upload
     * response. It schedules itself again after two seconds while the status is neither READY nor
     * FAILED.
     */
    private void checkMediaStatus(String mediaId, UploadMediaSuccess success, UploadMediaError error) {
        // The counter is checked before incrementing, so at most six status requests are made. For
        // example, if the media is still processing after the sixth poll at about 12 seconds, the
        // seventh call at about 14 seconds fails at once with UPLOAD_FAILED and sends no request.
        if (mediaStatusCheckCnt >= 6) {
            error.uploadFailed(BroadcastMessageError.UPLOAD_FAILED);

            return;
        }

        // The counter is incremented before the request, so a poll that has been sent counts
        // toward the limit even if it fails.
        mediaStatusCheckCnt++;

        MediaApi mediaApi = ApiCache.mediaApi();

        mediaApi.getMediaStatus(mediaId, (succeeded, response) -> {
            if (succeeded) {
                String status = response.optString("status");

                if (TitanMediaStatus.fromValue(status) == TitanMediaStatus.FAILED) {
                    error.uploadFailed(BroadcastMessageError.UPLOAD_FAILED);
                } else if (TitanMediaStatus.fromValue(status) == TitanMediaStatus.READY) {
                    if (mediaId == null) {
                        error.uploadFailed(BroadcastMessageError.UPLOAD_FAILED);
                    } else {
                        success.finishedUploadingMedia(mediaId);
                    }
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.postDelayed(() -> {
                        checkMediaStatus(mediaId, success, error);
                    }, 2000);
                }
            } else {
                error.uploadFailed(BroadcastMessageError.UPLOAD_FAILED);
            }
        });
    }

    /**
     * FILE_READ_ERROR comes only from unreadable upload data, UPLOAD_FAILED from upload and status
     * polling, and REQUEST_FAILED from media copy and from broadcast sends.
     */
    public enum BroadcastMessageError {
        FILE_READ_ERROR,
        UPLOAD_FAILED,
        REQUEST_FAILED
    }

    /**
     * Receives the usable media id, which is either the id of a new copy or the id of a finished
     * upload.
     */
    private interface UploadMediaSuccess {
        void finishedUploadingMedia(String mediaId);
    }

    private interface UploadMediaError {
        void uploadFailed(BroadcastMessageError error);
    }

    /**
     * Invoked once, after every targeted unit has reported success.
     */
    public interface SendBroadcastSuccess {
        void finishedUploadingAttachment();
    }

    /**
     * units is null when the media step fails and holds the units that failed when the broadcast
     * sends fail.
     */
    public interface SendBroadcastError {
        void sendBroadcastFailed(BroadcastMessageError error, Set<TitanOrgUnit> units);
    }
}
