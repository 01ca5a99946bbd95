/*
 * Lets the user answer a screening questionnaire, either for themselves (backed by a screenings
 * store) or for a group member (through the questionnaire API), then attach documents and submit.
 * Answers live in a ScreeningAdapter; this fragment reacts to its selection and attachment
 * callbacks, picks images from the camera or file chooser, and hands them back to the adapter. On
 * submit, any attachment without a media id is uploaded first, with a progress dialog and status
 * polling, and submission then restarts. After a successful submit, the fresh questionnaire is
 * reloaded and the user is sent to the results fragment.
 */
package swipe.android.titanHst.fragments.questionnaire;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.ScreeningAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.MediaApi;
import swipe.android.titanHst.api.QuestionnaireApi;
import swipe.android.titanHst.data.ApplicationIntentManager;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.data.BroadcastMessageSender;
import swipe.android.titanHst.data.ScreeningsStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanFileAttachment;
import swipe.android.titanHst.model.TitanIdentifier;
import swipe.android.titanHst.model.TitanMediaStatus;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaire;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaireAttachment;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaireAttachmentType;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaireOption;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaireQuestion;
import swipe.android.titanHst.utils.MediaUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.dialogs.UploadingDialog;

/**
 * Acts as the adapter's selection listener and as the click listener for the camera-or-gallery
 * choice dialog, so both flows come back into this fragment.
 */
public class ScreeningFragment extends BaseFragment implements ScreeningAdapter.SelectionListener, DialogInterface.OnClickListener {

    private static final String TAG = "ScreeningFragment";
    /**
     * Questionnaire being answered; it is replaced by the reloaded copy once a submission
     * succeeds.
     */
    private TitanQuestionnaire questionnaire;
    /**
     * Set only by the group-member factory; when non-null, submission and reload go through the
     * questionnaire API for this member's id.
     */
    private TitanIdentifier groupUserMember;
    /**
     * Set only by the store factory; exactly one of this and groupUserMember is non-null, and that
     * choice decides which submit path runs.
     */
    private ScreeningsStore screeningsStore;
    private ScreeningAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Non-null while the leave confirmation is showing; shouldGoBack uses it to tell a first back
     * press from a confirmed one.
     */
    private AlertView goBackConfirmation;
    /**
     * Index of the last question to reveal, set from the first COVID question's answer in
     * selectionChanged.
     */
    private int lastIndexVisible;
    /**
     * Handle to the upload in flight, kept so the uploading dialog's cancel action and
     * cancelMediaUpload can abort it.
     */
    private Call uploadMediaCall;
    /**
     * Absolute path of the file handed to the camera; read back when the capture result arrives
     * and cleared afterwards.
     */
    private String currentMediaPath;
    /**
     * Static, so once set after a normal camera denial it carries over to every later instance of
     * this fragment in the process.
     */
    private static boolean hasDeniedCameraPermissionBefore = false;
    /**
     * Assigned by the attachment-level uploadMedia just before it calls the byte-level overload,
     * which passes this field to the media API.
     */
    private ProgressUIListener progressUIListener;
    /**
     * Remembers which attachment slot the user picked, between the choice dialog and the activity
     * result that tags the new attachment with it.
     */
    TitanQuestionnaireAttachmentType selectedChooseAttachmentType;
    /**
     * Positions in R.array.image_options as reported to onClick: item 0 takes a photo, item 1
     * opens the file chooser.
     */
    private static final int PICTURE_OPTION = 0;
    private static final int GALLERY_OPTION = 1;
    /**
     * Number of status polls made for the current upload; reset at each upload start and capped at
     * 6 in checkMediaStatus.
     */
    private int mediaStatusCheckCnt = 0;

    /**
     * Creates a fragment that answers the user's own questionnaire; dependencies go straight into
     * fields, and the arguments bundle stays empty.
     */
    public static ScreeningFragment newInstance(TitanQuestionnaire questionnaire, ScreeningsStore screeningsStore) {
        Bundle args = new Bundle();

        ScreeningFragment fragment = new ScreeningFragment();
        fragment.screeningsStore = screeningsStore;
        fragment.groupUserMember = null;
        fragment.questionnaire = questionnaire;
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Creates a fragment that answers on behalf of a group member; the store is left null, so
     * submission uses the member path.
     */
    public static ScreeningFragment newInstance(TitanQuestionnaire questionnaire, TitanIdentifier groupUserMember) {
        Bundle args = new Bundle();

        ScreeningFragment fragment = new ScreeningFragment();
        fragment.screeningsStore = null;
        fragment.groupUserMember = groupUserMember;
        fragment.questionnaire = questionnaire;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built here rather than in onCreateView so it already exists when the
        // options menu asks whether the screening is complete.
        adapter = new ScreeningAdapter(getContext(), getUser(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_basic, container, false);

        recyclerView =  v.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        // Set the data.
        adapter.updateScreening(questionnaire);

        return v;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.done_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.done_item);
        if (menuItem != null) {
            if (getContext() != null) {
                menuItem.setTitle(R.string.submit);
            }

            if (adapter != null) {
                menuItem.setEnabled(adapter.isScreeningComplete());
            }
            else {
                menuItem.setEnabled(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.done_item) {
            onClickDone();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for consent before sending anything; only the Submit action of this alert calls
     * submitResponses, and Cancel just closes it.
     */
    private void onClickDone() {
        if (getContext() == null) {
            return;
        }

        // Verify.
        AlertView.AlertViewAction submitAction = new AlertView.AlertViewAction(this.getString(R.string.submit), this::submitResponses);
        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.redCancelAction(getContext());

        String message = this.getString(R.string.screening_questionnaire_consent_prompt);

        // Display the alert.
        AlertView alertView = new AlertView(getContext(), AlertView.AlertViewType.INFO, message, null, submitAction, cancelAction);
        alertView.show();
    }

    /**
     * Runs in stages: each pass uploads at most one attachment that has a file but no media id,
     * stores the id on the adapter's attachment, then calls itself again. For example, with both
     * documents required and attached, pass one uploads the vaccine proof, pass two uploads the
     * test result, and pass three submits. Each pass shows the loading view again.
     */
    public void submitResponses() {

        if (adapter == null || questionnaire == null) {
            return;
        }

        // Show loading.
        showLoadingView();

        // Get the answers from the adapter and submit.
        HashMap<TitanQuestionnaireQuestion, List<TitanQuestionnaireOption>> answers = adapter.getSelection();
        // An attachment only counts when the questionnaire requires that document; otherwise null
        // is sent, even if the adapter holds one.
        TitanQuestionnaireAttachment vaccineProofAttachment = questionnaire.isVaccinePassportRequired() ? adapter.getVaccineProofAttachment() : null;
        TitanQuestionnaireAttachment covidTestResultAttachment = questionnaire.isCovidTestResultRequired() ? adapter.getCovidTestResultAttachment() : null;

        // An attachment that already has a media id was uploaded on an earlier pass, so it is
        // skipped and not sent twice.
        if (vaccineProofAttachment != null && vaccineProofAttachment.getFileAttachment() != null && vaccineProofAttachment.getMediaId() == null) {
            // If we need to upload the vaccine proof, do that first.
            Log.d(TAG, "submitResponses: Need to upload vaccine proof.");
            this.uploadMedia(vaccineProofAttachment,
                    mediaId -> {
                        // The id is set on the adapter's attachment, which is the one read on the
                        // next pass, so the recursive call finds it uploaded.
                        adapter.getVaccineProofAttachment().setMediaId(mediaId);
                        submitResponses();
                    },
                    error -> {
                        hideLoadingView();
                        showError(R.string.document_failed_to_upload);
                    });
            return;
        }

        if (covidTestResultAttachment != null && covidTestResultAttachment.getFileAttachment() != null && covidTestResultAttachment.getMediaId() == null) {
            // If we need to upload the covid test result, do that first.
            Log.d(TAG, "submitResponses: Need to upload covid test result.");
            this.uploadMedia(covidTestResultAttachment,
                    mediaId -> {
                        adapter.getCovidTestResultAttachment().setMediaId(mediaId);
                        submitResponses();
                    },
                    error -> {
                        hideLoadingView();
                        showError(R.string.document_failed_to_upload);
                    });
            return;
        }

        // Reached only after all needed uploads are done; with no selection map there is nothing
        // to submit.
        if (answers == null) {
            return;
        }

        if (screeningsStore != null) {
            screeningsStore.submitQuestionnaireResponse(answers, vaccineProofAttachment, covidTestResultAttachment, questionnaire.getId(), success -> {
                if (success) {
                    // On success, refresh and load the most up-to-date questionnaire.
                    screeningsStore.refresh(questionnaires -> onQuestionnaireLoaded(screeningsStore.getQuestionnaire(questionnaire.getId())));
                }
                else {
                    // Otherwise, display the error and return.
                    hideLoadingView();
                    // On failure the loading view is hidden and the user is returned before the
                    // error is shown.
                    goBack();
                    showError(R.string.submit_error);
                }
            });
        }
        else if (groupUserMember != null) {
            // The group-member path talks to the API of the questionnaire's own core instead of
            // going through a store.
            QuestionnaireApi questionnaireApi = ApiCache.coreApi(questionnaire.getCore(), QuestionnaireApi.class);
            questionnaireApi.submitAnswersForGroupMember(
                    groupUserMember.id,
                    answers,
                    vaccineProofAttachment,
                    covidTestResultAttachment,
                    questionnaire.getId(),
                    (success, response) -> {
                if (success) {
                    // On success, refresh and load the most up-to-date questionnaire.
                    questionnaireApi.getQuestionnaireAnswersForGroupMember(questionnaire, groupUserMember.id,(answersLoaded, qResponse) -> {
                        if (!answersLoaded) {
                            hideLoadingView();
                            goBack();
                            return;
                        }
                        // The freshly loaded answers are merged into the existing questionnaire
                        // object, which is then shown as the result.
                        questionnaire.updateWithAnswerResult(qResponse);
                        onQuestionnaireLoaded(questionnaire);
                    });
                }
                else {
                    // Otherwise, display the error and return.
                    hideLoadingView();
                    goBack();
                    showError(R.string.submit_error);
                }
            });
        }
    }

    /**
     * Shows an uploading dialog whose cancel button aborts the call in flight, builds the progress
     * listener the byte-level upload will use, then reads the file's bytes and name and starts the
     * upload. Success is passed through unchanged; the dialog is closed by the listener's finish
     * callback, or by the wrapped error callback on failure.
     */
    private void uploadMedia(TitanQuestionnaireAttachment attachment,
                             UploadMediaSuccess success,
                             UploadMediaError onError) {

        UploadingDialog uploadingDialog = UploadingDialog.newDialog(
                getContext(),
                getString(R.string.uploading_your_document) +
                        "\n"+
                        getString(R.string.this_may_take_several_minutes_for_file),
                () -> {
                    if (uploadMediaCall != null) {
                        uploadMediaCall.cancel();
                    }
                }
        );

        // Captured so the finish callback can tell how long the upload took.
        long startTime = System.currentTimeMillis();
        progressUIListener = new ProgressUIListener() {
            @Override
            public void onUIProgressStart(long totalBytes) {
                super.onUIProgressStart(totalBytes);

                if (uploadingDialog == null) return;

                uploadingDialog.show();
                uploadingDialog.progress.setProgress(0);
            }

            @Override
            public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                // The fraction becomes a whole percent by truncation: for example, 0.375 gives 37.
                int progress = (int) (percent*100);
                if (uploadingDialog == null) return;
                // Hold at 99% until the upload has finished.
                if (progress >= 100) {
                    uploadingDialog.progress.setProgress(99);
                }
                else {
                    uploadingDialog.progress.setProgress(progress);
                }

            }

            @Override
            public void onUIProgressFinish() {
                super.onUIProgressFinish();

                if (uploadingDialog == null) return;

                // If the upload took under 2000 ms, the dialog stays at 100% for 500 ms more so
                // the user sees it finish rather than flash by.
                long totalTime = (System.currentTimeMillis() - startTime);

                uploadingDialog.progress.setProgress(100);
                if (totalTime < 2000) {
                    new Handler().postDelayed(uploadingDialog::dismissDialog, 500);
                }
                else {
                    uploadingDialog.dismissDialog();
                }
            }
        };


        // The display name comes from MediaUtils, with the URI's last path segment as the
        // fallback; a null byte array is handled by the overload below.
        uploadMedia(attachment.getFileAttachment().getBytes(getActivity()),
                MediaUtils.extractFileName(getActivity(), attachment.getFileAttachment().uri, attachment.getFileAttachment().uri.getLastPathSegment()), success,
                error -> {
                    // The dialog is closed before the caller's error handler runs, so the error is
                    // not shown behind a dialog that is still open.
                    uploadingDialog.dismissDialog();
                    onError.uploadFailed(error);
                });
    }

    /**
     * Starts the upload and interprets the first response. FAILED is an error; any status other
     * than READY begins polling every 2000 ms; READY with an id succeeds, and READY without one is
     * an error.
     */
    private void uploadMedia(byte[] fileData, String fileName, UploadMediaSuccess success, UploadMediaError onError) {
        if (fileData == null) {
            // Unreadable file data fails at once with a read error, with no network call.
            onError.uploadFailed(BroadcastMessageSender.BroadcastMessageError.FILE_READ_ERROR);
            return;
        }

        String filename = fileName;
        if (fileName == null) {
            // Without a name, a random UUID string is sent as the file name.
            filename = UUID.randomUUID().toString();
        }

        MediaApi mediaApi =  ApiCache.mediaApi();

        // The poll counter is reset for each new upload so an earlier upload's polls do not count
        // against this one.
        this.mediaStatusCheckCnt = 0;
        uploadMediaCall = mediaApi.uploadMedia(fileData, filename, false, progressUIListener,(uploaded, response) -> {
            if (!uploaded) {
                onError.uploadFailed(BroadcastMessageSender.BroadcastMessageError.UPLOAD_FAILED);
            }
            else {
                // Passing null as the fallback keeps a missing id as null, so the READY branch can
                // reject it.
                String id = response.optString("id", null);
                String status = response.optString("status");
                TitanMediaStatus mediaStatus = TitanMediaStatus.fromValue(status);
                if (mediaStatus == TitanMediaStatus.FAILED) {
                    onError.uploadFailed(BroadcastMessageSender.BroadcastMessageError.UPLOAD_FAILED);
                }
                else if (mediaStatus != TitanMediaStatus.READY) {
                    // Check for status changes.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        checkMediaStatus(id, success, onError);
                    }, 2000);
                }
                else if (id == null){
                    onError.uploadFailed(BroadcastMessageSender.BroadcastMessageError.UPLOAD_FAILED);
                }
                else {
                    success.finishedUploadingMedia(id);
                }
            }
        });
    }

    /**
     * Cancels only a call that has already started executing; if none has been made yet, this does
     * nothing.
     */
    public void cancelMediaUpload() {
        if (uploadMediaCall != null && uploadMediaCall.isExecuted()) {
            uploadMediaCall.cancel();
        }
    }

    /**
     * Polls the media status until it is READY or FAILED, waiting 2000 ms between checks. The
     * counter allows six requests: counts 0 to 5 each send one, and the seventh entry, at count 6,
     * fails. That is about 14 seconds after the first upload response.
     */
    private void checkMediaStatus(String mediaId, UploadMediaSuccess success, UploadMediaError onError) {

        if (mediaStatusCheckCnt >= 6) {
            onError.uploadFailed(BroadcastMessageSender.BroadcastMessageError.UPLOAD_FAILED);
            return;
        }

        // Incremented before the request so that a poll that fails still counts toward the limit.
        mediaStatusCheckCnt++;

        ApiCache.mediaApi().getMediaStatus(mediaId, (statusLoaded, response) -> {
            if (!statusLoaded) {
                onError.uploadFailed(BroadcastMessageSender.BroadcastMessageError.UPLOAD_FAILED);
            }
            else {
                String status = response.optString("status");
                TitanMediaStatus mediaStatus = TitanMediaStatus.fromValue(status);
                if (mediaStatus == TitanMediaStatus.FAILED) {
                    onError.uploadFailed(BroadcastMessageSender.BroadcastMessageError.UPLOAD_FAILED);
                }
                else if (mediaStatus != TitanMediaStatus.READY) {
                    // Check for status changes.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        checkMediaStatus(mediaId, success, onError);
                    }, 2000);
                }
                else if (mediaId == null){
                    onError.uploadFailed(BroadcastMessageSender.BroadcastMessageError.UPLOAD_FAILED);
                }
                else {
                    success.finishedUploadingMedia(mediaId);
                }
            }
        });
    }

    /**
     * Called after a successful submit and reload: it hides the loading view, keeps the new
     * questionnaire, and moves to the results fragment for whichever mode this fragment was built
     * in. A null questionnaire only hides the loader.
     */
    public void onQuestionnaireLoaded(TitanQuestionnaire questionnaire) {

        hideLoadingView();

        this.questionnaire = questionnaire;
        if (this.questionnaire == null) {
            return;
        }

        // If there is a screening store, display the completed questionnaire answers.
        if (screeningsStore != null) {
            // Show the screening results fragment.
            ScreeningResultsFragment fragment = ScreeningResultsFragment.newInstance(questionnaire, screeningsStore, true);
            goToFragment(fragment);
        }
        // If there is a group member, display their questionnaire answers.
        else if (groupUserMember != null) {
            // Show the screening results fragment.
            ScreeningResultsFragment fragment = ScreeningResultsFragment.newInstance(questionnaire, groupUserMember, true);
            goToFragment(fragment);
        }
    }

    /**
     * Refreshes the menu on every change so the Submit item tracks completeness. When the first
     * question is of COVID type, its answer also decides how many questions are shown.
     */
    @Override
    public void selectionChanged(TitanQuestionnaireQuestion question, List<TitanQuestionnaireOption> selection) {
        reloadOptionsMenu();
        if (question == null) {
            return;
        }

        // indexOf relies on the adapter passing back the same question object held in the
        // questionnaire's list; otherwise it gives -1 and the reveal logic is skipped.
        int questionIndex = questionnaire.getQuestions().indexOf(question);

        boolean isFirstQuestion = questionIndex == 0;
        boolean isCovidQuestion = question.getType() == TitanQuestionnaireQuestion.TitanQuestionnaireQuestionType.COVID;
        // Only the first question, and only when it is a COVID question, controls visibility.
        // Answering later questions never hides or reveals anything.
        if (isFirstQuestion && isCovidQuestion) {
            boolean hasNonWarningSelection = false;
            // Check whether any selected answer is not a warning sign.
            if (selection != null && !selection.isEmpty()) {
                // One option that is not a warning sign is enough to reveal the rest; a selection
                // made only of warning signs, or an empty one, does not.
                for (TitanQuestionnaireOption option : selection) {
                    if (!option.isWarningSign()) {
                        hasNonWarningSelection = true;
                        break;
                    }
                }
            }

            if (hasNonWarningSelection) {
                // With 5 questions, for example, index 4 becomes visible, so the whole list is
                // shown.
                lastIndexVisible = questionnaire.getQuestions().size() - 1;
            }
            else {
                lastIndexVisible = 0;
            }

            adapter.setLastVisibleIndex(hasNonWarningSelection);
            // Reloaded a second time because hiding or showing questions can change whether the
            // screening counts as complete.
            reloadOptionsMenu();
        }
    }

    @Override
    public void selectedChooseAttachment(TitanQuestionnaireAttachmentType type) {
        if (getActivity() == null) return;
        this.selectedChooseAttachmentType = type;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.image_options, this)
                .create()
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (getContext() == null) return;
        // `which` is the tapped position in R.array.image_options, matched to the option constants
        // above.
        switch (which) {
            case GALLERY_OPTION:
                selectedChooseFile();
                break;
            case PICTURE_OPTION:
                // Request code 3 is the camera request and is handled in
                // onRequestPermissionsResult, which opens the camera once it is granted.
                if (!ApplicationPermissionsManager.permissionsGranted(getContext(), Manifest.permission.CAMERA)) {
                    if (!hasDeniedCameraPermissionBefore) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
                    }
                    else {
                        // After an earlier denial, if the system will no longer show the prompt
                        // (as ApplicationPermissionsManager reports it), an error is shown instead
                        // of a request that cannot appear.
                        if (ApplicationPermissionsManager.permissionsSilenced(getActivity(), Manifest.permission.CAMERA)) {
                            showError(R.string.camera_permission_error_generic);
                        } else {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
                        }
                    }
                } else {
                    openPhotoCapture();
                }
                break;
        }
    }

    /**
     * Without storage read permission, it asks with request code 2, and the file chooser opens
     * from onRequestPermissionsResult once granted; otherwise the chooser opens at once.
     */
    private void selectedChooseFile() {
        if (getContext() == null) return;

        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    2);
        } else {
            ApplicationIntentManager.dispatchOpenFileIntent(this);
        }
    }

    /**
     * Creates the target file before starting the camera and stores its path, since the result
     * callback only learns of the image through currentMediaPath.
     */
    public void openPhotoCapture() {
        if (getContext() == null) return;
        try {
            File imgFile = MediaUtils.createImageFile(getContext());
            this.currentMediaPath = imgFile.getAbsolutePath();
            ApplicationIntentManager.dispatchTakePictureIntent(this, imgFile);
        } catch (IOException e) {
            e.printStackTrace();
            showError(R.string.file_read_error);
        }
    }

    @Override
    public int getTitleStringId() {
        return R.string.screening;
    }

    @Override
    public boolean shouldGoBack() {
        // The first back press shows a Stay or Leave prompt and blocks navigation. While that
        // prompt is open the field is non-null, so a later call falls through to the base
        // behaviour.
        if (getContext() != null && goBackConfirmation == null) {

            AlertView.AlertViewAction cancelAction = new AlertView.AlertViewAction(getString(R.string.stay), () -> goBackConfirmation = null);
            AlertView.AlertViewAction goBackAction = new AlertView.AlertViewAction(getString(R.string.leave), () -> {
                // Typed answer text is cleared on leaving, so the options do not keep text from an
                // unsent form.
                resetAnswerTextForOptions();
                super.goBack();
                goBackConfirmation = null;
            }, AlertView.AlertViewActionColor.RED);

            goBackConfirmation = new AlertView(getContext(), AlertView.AlertViewType.INFO, getString(R.string.hold_on), getString(R.string.go_back_form_confirm), cancelAction, goBackAction);
            goBackConfirmation.show();

            return false;
        }

        return super.shouldGoBack();
    }

    /**
     * Clears answer text on every option of every question by setting it to the empty string; with
     * no questionnaire it does nothing.
     */
    public void resetAnswerTextForOptions() {
        if (questionnaire == null) return;
        for (TitanQuestionnaireQuestion question : questionnaire.getQuestions()) {
            for (TitanQuestionnaireOption option : question.getOptions()) {
                option.setAnswerText("");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Files are classified by substrings of the type string from MediaUtils.getFileType.
            // Unknown, audio and the listed map type are rejected. Downloaded and Google Drive
            // files are accepted only when they are images, and other such files are ignored
            // without an error. Everything else is treated as a local file.
            case ApplicationIntentManager.PICK_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Uri uri = data.getData();

                        // Get the file type.
                        String fileType = MediaUtils.getFileType(getContext(), uri);
                        if (fileType == null || fileType.contains("null") || fileType.contains("vnd.google-apps.map") || fileType.contains("audio")) {
                            showError(R.string.file_read_error);
                            return;
                        }

                        // If it's a downloaded file, only process it if it's an image.
                        if (fileType.contains("downloaded") ) {
                            if (fileType.contains("image")) {
                                Bitmap bitmap = decodeImage(uri);
                                Bitmap thumbnail = MediaUtils.generateThumbnail(bitmap);
                                TitanFileAttachment titanFileAttachment = new TitanFileAttachment(uri, bitmap, thumbnail, true);
                                TitanQuestionnaireAttachment titanQuestionnaireAttachment = new TitanQuestionnaireAttachment(titanFileAttachment, selectedChooseAttachmentType);
                                this.adapter.setAttachment(titanQuestionnaireAttachment);
                            }
                            return;
                        }

                        // Otherwise, process it as a cloud file.
                        if (fileType.contains("googledrive")) {
                            if (fileType.contains("image")) {
                                Bitmap bitmap = decodeImage(uri);
                                Bitmap thumbnail = MediaUtils.generateThumbnail(bitmap);
                                TitanFileAttachment titanFileAttachment = new TitanFileAttachment(uri, bitmap, thumbnail, true);
                                TitanQuestionnaireAttachment titanQuestionnaireAttachment = new TitanQuestionnaireAttachment(titanFileAttachment, selectedChooseAttachmentType);
                                this.adapter.setAttachment(titanQuestionnaireAttachment);
                            }
                            return;
                        }

                        // Otherwise, process it as a local file.
                        if (fileType.contains("image") || fileType.contains("jpg")) {
                            Bitmap bitmap = decodeImage(uri);
                            String filePath = MediaUtils.getPath(getContext(), uri);
                            bitmap = MediaUtils.correctOrientation(filePath, bitmap);
                            Bitmap thumbnail = MediaUtils.generateThumbnail(bitmap);
                            TitanFileAttachment titanFileAttachment = new TitanFileAttachment(Uri.parse(filePath) , bitmap, thumbnail, true);
                            TitanQuestionnaireAttachment titanQuestionnaireAttachment = new TitanQuestionnaireAttachment(titanFileAttachment, selectedChooseAttachmentType);
                            this.adapter.setAttachment(titanQuestionnaireAttachment);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        showError(R.string.file_read_error);
                    }
                }
                break;

            case ApplicationIntentManager.REQUEST_IMAGE_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The full image is read from the file the camera wrote to, in ARGB_8888.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap bitmap = BitmapFactory.decodeFile(currentMediaPath, options);

                        // If that file could not be decoded, the bitmap in the intent's "data"
                        // extra is used instead and written to the same path, so the attachment's
                        // URI still points to a real file.
                        if (bitmap == null && data != null && data.getExtras() != null) {
                            bitmap = (Bitmap) data.getExtras().get("data");
                            MediaUtils.saveImageToFile(currentMediaPath, bitmap);
                        }

                        if (bitmap != null) {
                            // The fixed-up bitmap and its thumbnail go into a TitanFileAttachment
                            // with false as its last flag, where the picker paths pass true.
                            bitmap = MediaUtils.correctOrientation(currentMediaPath, bitmap);
                            Bitmap thumbnail = MediaUtils.generateThumbnail(bitmap);
                            TitanFileAttachment titanFileAttachment =
                                    new TitanFileAttachment(Uri.parse(currentMediaPath), bitmap, thumbnail ,false);
                            TitanQuestionnaireAttachment titanQuestionnaireAttachment = new TitanQuestionnaireAttachment(titanFileAttachment, selectedChooseAttachmentType);
                            this.adapter.setAttachment(titanQuestionnaireAttachment);
                            return;
                        }

                        showError(R.string.file_read_error);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        showError(R.string.file_read_error);
                    }
                    finally {
                        // Runs on every exit, including the early return, so a stale path is never
                        // reused by a later capture.
                        currentMediaPath = null;
                    }
                }
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openPhotoCapture();
                } else {
                    // If the system will no longer prompt, an error is shown; otherwise the static
                    // flag is set, so the next camera attempt checks for that silenced state
                    // first.
                    if (ApplicationPermissionsManager.permissionsSilenced(getActivity(), Manifest.permission.CAMERA)) {
                        showError(R.string.camera_permission_error_generic);
                    } else {
                        hasDeniedCameraPermissionBefore = true;
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ApplicationIntentManager.dispatchOpenFileIntent(this);
                } else {
                    // A storage denial shows an error only when the system will no longer prompt;
                    // a plain denial leaves the screen as it was.
                    if (ApplicationPermissionsManager.permissionsSilenced(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showError(R.string.storage_permissions_error);
                    }
                }
                break;
        }
    }

    /**
     * Callback given the server media id once an upload reaches READY with an id.
     */
    private interface UploadMediaSuccess {
        void finishedUploadingMedia(String mediaId);
    }

    /**
     * Callback for any upload failure, given a read error or an upload error.
     */
    private interface UploadMediaError {
        void uploadFailed(BroadcastMessageSender.BroadcastMessageError errorMessage);
    }


}
