/*
 * Saves a preset broadcast message to every org unit it targets, first getting a media id when the
 * preset carries an attachment or audio. The saveMessage variants choose the route: copying an
 * existing media item, uploading a file attachment, uploading the audio file, or sending with no
 * media. An upload whose status is not yet ready is followed by checkMediaStatus polls every two
 * seconds on the main looper, sharing the mediaStatusCheckCnt counter that uploadMedia resets.
 * sendWithMedia then issues one create call, or one edit call when a preset was given, per org
 * unit and reports once every unit has answered.
 */
package swipe.android.titanHst.data;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.Call;

import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.BroadcastMessagesApi;
import swipe.android.titanHst.api.MediaApi;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanFileAttachment;
import swipe.android.titanHst.model.TitanMediaStatus;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastNotificationMethod;
import swipe.android.titanHst.model.broadcasts.TitanPresetBroadcastMessage;
import swipe.android.titanHst.model.hardware.TitanZone;
import swipe.android.titanHst.model.people.PeopleUser;
import swipe.android.titanHst.utils.MediaUtils;

public class PresetBroadcastMessageCreator {

    /**
     * FILE_READ_ERROR when attachment bytes could not be read, UPLOAD_FAILED for upload or
     * status-poll failures, REQUEST_FAILED for failed copy or save calls.
     */
    public enum PresetBroadcastMessageError {
        FILE_READ_ERROR,
        UPLOAD_FAILED,
        REQUEST_FAILED
    }

    /**
     * Called once, after every org unit's save call has succeeded.
     */
    public interface SavePresetSuccess {
        void finishedUploadingAttachment();
    }

    /**
     * failedOrgUnits is null when the failure came before saving, during media copy or upload.
     */
    public interface SavePresetError {
        void savePresetFailed(PresetBroadcastMessageError error, Set<TitanOrgUnit> failedOrgUnits);
    }

    private interface UploadMediaSuccess {
        void finishedUploadingMedia(String mediaId);
    }

    private interface UploadMediaError {
        void uploadFailed(PresetBroadcastMessageError error);
    }

    /**
     * Status polls made since the last upload started; checkMediaStatus stops once this reaches
     * six.
     */
    private int mediaStatusCheckCnt = 0;

    private final Map<TitanOrgUnit, Set<TitanRole>> recipients;
    private final Map<TitanOrgUnit, Set<TitanZone>> recipientZones;
    private final Map<TitanOrgUnit, Set<PeopleUser>> individuals;
    private final Set<TitanBroadcastNotificationMethod> notificationMethods;
    private final String message;
    private final String subject;
    /**
     * Org units saved to even when no roles, zones or individuals are selected for them.
     */
    private final Set<TitanOrgUnit> orgUnits;
    private final BroadcastMessagesStore store;
    private final Activity activity;
    private final Uri audioFile;

    /**
     * Kept so cancelMediaUpload can cancel an upload in progress.
     */
    private Call uploadMediaCall;

    private ProgressUIListener progressUIListener;
    /**
     * When set, saves edit this preset by its id instead of creating new ones.
     */
    private TitanPresetBroadcastMessage editingPreset;


    /**
     * Constructor for a preset that may carry an audio file, which the no-argument-media
     * saveMessage uploads.
     */
    public PresetBroadcastMessageCreator(Activity activityContext, String broadcastMessageText, String presetName, Uri audioFile, Set<TitanOrgUnit> orgUnits,
                                         Map<TitanOrgUnit, Set<TitanZone>> recipientZones, Map<TitanOrgUnit, Set<TitanRole>> recipients,
                                         Map<TitanOrgUnit, Set<PeopleUser>> individuals, BroadcastMessagesStore store,
                                         Set<TitanBroadcastNotificationMethod> notificationMethods, ProgressUIListener listener,
                                         TitanPresetBroadcastMessage preset) {
        this.message = broadcastMessageText;
        this.subject = presetName;
        this.store = store;
        this.activity = activityContext;
        this.audioFile = audioFile;
        this.recipients = recipients;
        this.individuals = individuals;
        this.recipientZones = recipientZones;
        this.notificationMethods = notificationMethods;
        this.progressUIListener = listener;
        this.editingPreset = preset;
        this.orgUnits = orgUnits;
    }

    /**
     * Same as the other constructor but with audioFile null, so the no-attachment saveMessage
     * sends straight away.
     */
    public PresetBroadcastMessageCreator(Activity activityContext, String broadcastMessageText, String presetName, Set<TitanOrgUnit> orgUnits,
                                         Map<TitanOrgUnit, Set<TitanZone>> recipientZones, Map<TitanOrgUnit, Set<TitanRole>> recipients,
                                         Map<TitanOrgUnit, Set<PeopleUser>> individuals, BroadcastMessagesStore store,
                                         Set<TitanBroadcastNotificationMethod> notificationMethods, ProgressUIListener listener,
                                         TitanPresetBroadcastMessage preset) {
        this.store = store;
        this.audioFile = null;
        this.activity = activityContext;
        this.message = broadcastMessageText;
        this.subject = presetName;
        this.recipients = recipients;
        this.individuals = individuals;
        this.recipientZones = recipientZones;
        this.notificationMethods = notificationMethods;
        this.progressUIListener = listener;
        this.editingPreset = preset;
        this.orgUnits = orgUnits;
    }

    /**
     * Copies the existing media item with this id and saves the preset with the copy's id as its
     * attachment and the given media type.
     */
    public void saveMessage(String titanAttachment, TitanDocumentType presetMediaType,
                            SavePresetSuccess success, SavePresetError error) {
        copyMedia(titanAttachment, mediaId -> sendWithMedia(mediaId, presetMediaType, null, success, error),
                (uploadError) -> error.savePresetFailed(uploadError, null));
    }

    /**
     * Uploads a file attachment and uses the attachment's own type as the preset's media type.
     */
    public void saveMessage(TitanFileAttachment currentAttachment, SavePresetSuccess success, SavePresetError error) {
        uploadMedia(currentAttachment, mediaId -> sendWithMedia(mediaId, currentAttachment.type, null, success, error),
                (uploadError) -> error.savePresetFailed(uploadError, null));
    }

    /**
     * Without audio the preset is saved at once with no media; otherwise the audio is uploaded and
     * its id goes in the audio slot, not the attachment slot.
     */
    public void saveMessage(SavePresetSuccess success, SavePresetError error) {
        if (audioFile == null) {
            sendWithMedia(null, null, null, success, error);
        } else {
            uploadMedia(new TitanFileAttachment(audioFile, TitanDocumentType.DOCUMENT, true),
                    mediaId -> sendWithMedia(null, null, mediaId, success, error),
                    (uploadError) -> error.savePresetFailed(uploadError, null));
        }
    }

    /**
     * Sends to the union of org units named in recipients, recipientZones, individuals and
     * orgUnits; each unit gets its own roles, zones and people, or empty sets where a map lacks
     * it. Each callback marks its unit finished, and the one that completes the set reports
     * REQUEST_FAILED with all failed units, or success. For example, with units A and B where B
     * fails, the later callback reports failure with {B}. An empty union sends nothing and calls
     * neither handler.
     */
    private void sendWithMedia(final String mediaAttachmentId, final TitanDocumentType presetMediaType,
                               final String audioMediaId, final SavePresetSuccess successHandler,
                               final SavePresetError errorHandler) {
        final Set<TitanOrgUnit> targetOrgUnits = new HashSet<>();
        final Set<TitanOrgUnit> finishedOrgUnits = new HashSet<>();
        final Set<TitanOrgUnit> failedOrgUnits = new HashSet<>();

        targetOrgUnits.addAll(recipients.keySet());
        targetOrgUnits.addAll(recipientZones.keySet());
        targetOrgUnits.addAll(individuals.keySet());
        targetOrgUnits.addAll(orgUnits);

        for (final TitanOrgUnit targetOrgUnit : targetOrgUnits) {
            Set<TitanRole> roles = new HashSet<>();
            Set<TitanZone> zones = new HashSet<>();
            Set<PeopleUser> peopleUsers = new HashSet<>();

            if (recipients.containsKey(targetOrgUnit)) {
                roles = recipients.get(targetOrgUnit);
            }

            if (recipientZones.containsKey(targetOrgUnit)) {
                zones = recipientZones.get(targetOrgUnit);
            }

            if (individuals.containsKey(targetOrgUnit)) {
                peopleUsers = individuals.get(targetOrgUnit);
            }

            BroadcastMessagesApi broadcastMessagesApi = ApiCache.coreApi(targetOrgUnit.core, BroadcastMessagesApi.class);

            // Without a preset being edited a new one is created with a null id; otherwise the
            // edit call reuses editingPreset.id.
            if (editingPreset == null) {
                broadcastMessagesApi.createPresetBroadcastMessage(new TitanPresetBroadcastMessage(null, message, subject, audioMediaId, targetOrgUnit, zones,
                        roles, peopleUsers, mediaAttachmentId, presetMediaType, notificationMethods), (success, response) -> {
                    finishedOrgUnits.add(targetOrgUnit);
                    if (!success) {
                        failedOrgUnits.add(targetOrgUnit);
                    }

                    if (finishedOrgUnits.size() == targetOrgUnits.size()) {
                        if (failedOrgUnits.size() > 0) {
                            errorHandler.savePresetFailed(PresetBroadcastMessageError.REQUEST_FAILED, failedOrgUnits);
                        } else {
                            successHandler.finishedUploadingAttachment();
                        }
                    }
                });
            } else {
                broadcastMessagesApi.editPresetBroadcast(new TitanPresetBroadcastMessage(editingPreset.id, message, subject, audioMediaId, targetOrgUnit, zones,
                        roles, peopleUsers, mediaAttachmentId, presetMediaType, notificationMethods), (success, response) -> {
                    finishedOrgUnits.add(targetOrgUnit);
                    if (!success) {
                        failedOrgUnits.add(targetOrgUnit);
                    }

                    if (finishedOrgUnits.size() == targetOrgUnits.size()) {
                        if (failedOrgUnits.size() > 0) {
                            errorHandler.savePresetFailed(PresetBroadcastMessageError.REQUEST_FAILED, failedOrgUnits);
                        } else {
                            successHandler.finishedUploadingAttachment();
                        }
                    }
                });
            }
        }
    }

    /**
     * A successful copy still fails with REQUEST_FAILED when the response carries no id.
     */
    private void copyMedia(String mediaId, UploadMediaSuccess success, UploadMediaError error) {
        ApiCache.mediaApi().copyMedia(mediaId, (success1, response) -> {
            if (success1) {
                String newId = response.optString("id", null);
                if (newId == null) {
                    error.uploadFailed(PresetBroadcastMessageError.REQUEST_FAILED);
                } else {
                    success.finishedUploadingMedia(newId);
                }
            } else {
                error.uploadFailed(PresetBroadcastMessageError.REQUEST_FAILED);
            }
        });
    }

    /**
     * Reads the attachment's bytes through the activity and asks MediaUtils for a file name, also
     * passing it the uri's last path segment.
     */
    private void uploadMedia(final TitanFileAttachment currentAttachment,  final UploadMediaSuccess success, final UploadMediaError error) {
        byte[] mediaBytes = currentAttachment.getBytes(activity);
        String uploadFileName = MediaUtils.extractFileName(activity, currentAttachment.uri, currentAttachment.uri.getLastPathSegment());
        uploadMedia(mediaBytes, uploadFileName, success, error);
    }

    private void uploadMedia(final byte[] imageBytes, final String fileName, final UploadMediaSuccess success, final UploadMediaError error) {
        // Unreadable bytes fail with FILE_READ_ERROR before any network call.
        if (imageBytes == null) {
            error.uploadFailed(PresetBroadcastMessageError.FILE_READ_ERROR);
            return;
        }

        String uploadFileName = fileName;

        // Without a name, a random UUID keeps the upload named.
        if (uploadFileName == null) {
            uploadFileName = UUID.randomUUID().toString();
        }

        MediaApi mediaApi = ApiCache.mediaApi();

        String finalUploadFileName = uploadFileName;

        // Reset so each upload gets its own six status polls.
        mediaStatusCheckCnt = 0;

        uploadMediaCall = mediaApi.uploadMedia(imageBytes, finalUploadFileName, false, progressUIListener, (success1, response) -> {
            if (!success1) {
                error.uploadFailed(PresetBroadcastMessageError.UPLOAD_FAILED);
            } else {
                String mediaId = response.optString("id", null);
                String uploadStatus = response.optString("status");
                // A FAILED status ends the upload; any other status that is not READY schedules a
                // poll in two seconds on the main thread; only READY with an id succeeds at once.
                if (TitanMediaStatus.fromValue(uploadStatus) == TitanMediaStatus.FAILED) {
                    error.uploadFailed(PresetBroadcastMessageError.UPLOAD_FAILED);
                    return;
                } else if (TitanMediaStatus.fromValue(uploadStatus) != TitanMediaStatus.READY) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> checkMediaStatus(mediaId, success, error), 2000);
                } else if (mediaId == null) {
                    error.uploadFailed(PresetBroadcastMessageError.UPLOAD_FAILED);
                } else {
                    success.finishedUploadingMedia(mediaId);
                }
            }
        });
    }

    /**
     * Cancels only a call that has been executed; if no upload was started this does nothing.
     */
    public void cancelMediaUpload() {
        if (uploadMediaCall != null && uploadMediaCall.isExecuted()) {
            uploadMediaCall.cancel();
        }
    }

    // Polls the media status until it is ready, giving up after six checks
    private void checkMediaStatus(String mediaId, UploadMediaSuccess success, UploadMediaError error) {
        // The counter is compared before it is raised, so the seventh scheduled poll fails without
        // a network call.
        if (mediaStatusCheckCnt >= 6) {
            error.uploadFailed(PresetBroadcastMessageError.UPLOAD_FAILED);
            return;
        }

        mediaStatusCheckCnt++;
        ApiCache.mediaApi().getMediaStatus(mediaId, (success1, response) -> {
            if (!success1) {
                error.uploadFailed(PresetBroadcastMessageError.UPLOAD_FAILED);
            } else {
                String uploadStatus = response.optString("status");
                if (TitanMediaStatus.fromValue(uploadStatus) == TitanMediaStatus.FAILED) {
                    error.uploadFailed(PresetBroadcastMessageError.UPLOAD_FAILED);
                    return;
                } else if (TitanMediaStatus.fromValue(uploadStatus) != TitanMediaStatus.READY) {
                    // Each not-ready answer schedules the next poll two seconds later, so six
                    // polls span about twelve seconds plus request time.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> checkMediaStatus(mediaId, success, error), 2000);
                } else if (mediaId == null) {
                    error.uploadFailed(PresetBroadcastMessageError.UPLOAD_FAILED);
                } else {
                    success.finishedUploadingMedia(mediaId);
                }
            }
        });
    }
}
