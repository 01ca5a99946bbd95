/*
 * Runs the form for creating a new preset broadcast or editing an existing one. A
 * PresetBroadcastFormAdapter holds the title, message, org unit and attachment, and reports edits
 * through formDataChanged, which rebuilds the options menu so Save is enabled only when the
 * required fields are filled and no save is running. saveClicked sets isSaving and shows the
 * loading view, and presetBroadcastResult clears it and, on success, tells the completion
 * listener. uploadMedia sends an attachment's bytes through the media API while an UploadingDialog
 * shows progress and offers cancelling, and it passes the returned media id to its completion
 * callback.
 */
package swipe.android.titanHst.fragments.broadcasts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.File;
import java.util.UUID;

import okhttp3.Call;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.broadcasts.PresetBroadcastFormAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.BroadcastMessagesApi;
import swipe.android.titanHst.api.MediaApi;
import swipe.android.titanHst.model.TitanFileAttachment;
import swipe.android.titanHst.model.broadcasts.TitanPresetBroadcastMessage;
import swipe.android.titanHst.views.dialogs.UploadingDialog;

public class PresetBroadcastFormFragment extends BroadcastFormFragment implements PresetBroadcastFormAdapter.PresetBroadcastFormListener {

    /**
     * Implemented by the list screen, which reloads its presets and navigates back when told a
     * preset was saved.
     */
    interface PresetBroadcastCompletion {
        void finishedChangingPresetBroadcast();
    }

    /**
     * onCreate removes this key after reading it, so a later onCreate with the same arguments
     * bundle finds no preset and treats the form as new.
     */
    private static final String EDITING_PRESET_ARGUMENT = "EDITING_PRESET";
    private TitanPresetBroadcastMessage editingPreset;
    private PresetBroadcastFormAdapter adapter;
    private PresetBroadcastCompletion completionListener;
    /**
     * While true, shouldSaveBeEnabled returns false and onOptionsItemSelected ignores the Save
     * item, so one save cannot be started twice.
     */
    private boolean isSaving = false;
    private Call uploadAttachmentCall;
    /**
     * Set by cancelledUpload and cleared at the start of each uploadMedia call, so the response of
     * a cancelled upload is dropped.
     */
    private boolean isCancelled = false;
    /**
     * Shared by uploadMedia, its progress callbacks and cancelledUpload; it is nulled once the
     * upload ends or is cancelled, so the next upload builds a new dialog.
     */
    private UploadingDialog uploadingDialog;

    public static PresetBroadcastFormFragment newInstance(TitanPresetBroadcastMessage editingPreset) {
        Bundle args = new Bundle();
        args.putSerializable(EDITING_PRESET_ARGUMENT, editingPreset);
        PresetBroadcastFormFragment fragment = new PresetBroadcastFormFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            editingPreset = (TitanPresetBroadcastMessage) getArguments().getSerializable(EDITING_PRESET_ARGUMENT);
            getArguments().remove(EDITING_PRESET_ARGUMENT);
        }
        // The adapter needs the user and the preset (null for a new one), so it is built here
        // before onCreateView attaches it.
        adapter = new PresetBroadcastFormAdapter(getContext(), getUser(), editingPreset, this);
        reloadOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_basic,container,false);
        RecyclerView recyclerView = root.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return root;
    }

     @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.send_menu,menu);
        menu.findItem(R.id.send_item).setTitle(R.string.save);
        menu.findItem(R.id.send_item).setEnabled(shouldSaveBeEnabled());
    }

    /**
     * A new preset needs non-blank title and message plus a chosen org unit, and an edited preset
     * needs only the two texts because it keeps its own org unit. For example, a title of three
     * spaces trims to empty and disables Save.
     */
    private boolean shouldSaveBeEnabled() {
        if (adapter == null || isSaving) return false;
        if (editingPreset == null) {
            return !adapter.getMessageInput().trim().isEmpty() && !adapter.getTitle().trim().isEmpty() && adapter.getSelectedOrgUnit() != null;
        } else {
            return !adapter.getMessageInput().trim().isEmpty() && !adapter.getTitle().trim().isEmpty();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_item && !isSaving) {
            saveClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /*********************************************/
    /*               Form handling               */
    /*********************************************/

    @Override
    public void formDataChanged() {
        reloadOptionsMenu();
    }


    /*********************************************/
    /*                 Attachments               */
    /*********************************************/
    @Override
    public void attachmentDeleted(TitanFileAttachment attachment) {
        // Each guard drops an attachment that has no path to delete.
        if (attachment == null) return;
        if (attachment.uri == null) return;
        if (attachment.uri.getPath() == null) return;
        // Files the user picked from the file system are left alone; any other file is deleted,
        // and deleteQuietly throws nothing if it is missing or cannot be removed.
        if (!attachment.isFromFileSystem) {
            FileUtils.deleteQuietly(new File(attachment.uri.getPath()));
        }
    }

    @Override
    protected void updateWithAttachment(TitanFileAttachment attachment) {
        adapter.setAttachment(attachment);
    }

    @Override
    public void attachmentSelected() {
        showAttachmentDialog();
    }


    /*********************************************/
    /*          Navigation & Completion          */
    /*********************************************/

    public void setCompletionListener(PresetBroadcastCompletion completionListener) {
        this.completionListener = completionListener;
    }

    /**
     * Returns at once if the fragment is detached or has no adapter. Setting isSaving before
     * reloadOptionsMenu disables Save while the request runs.
     */
    private void saveClicked() {
        if (getContext() == null || adapter == null) return;
        closeKeyboard();
        showLoadingView();
        isSaving = true;
        reloadOptionsMenu();
        if (editingPreset != null) {
            adapter.getTitle();
            adapter.getMessageInput();
            adapter.getOriginalMedia();
            adapter.getSelectedAttachment();
            BroadcastMessagesApi api = ApiCache.coreApi(editingPreset.orgUnit.core, BroadcastMessagesApi.class);
        }
    }

    /**
     * Undoes the saving state so the form can be saved again, and marks the upload cancelled so
     * its response callback returns early.
     */
    private void cancelledUpload() {
        hideLoadingView();
        isSaving = false;
        isCancelled = true;
        uploadingDialog = null;
        reloadOptionsMenu();
    }

    /**
     * On success the loading view is left up for the completion listener to replace; on failure it
     * is hidden and an error shown. Either way isSaving is cleared and the menu rebuilt.
     */
    private void presetBroadcastResult(boolean success, JSONObject response) {
        isSaving = false;
        if (success) {
            if (completionListener != null) {
                completionListener.finishedChangingPresetBroadcast();
            }
        } else {
            hideLoadingView();
            showError(R.string.file_read_error);
        }
        reloadOptionsMenu();
    }

    private interface UploadMediaCompletion { void uploadedMedia(String mediaId); }

    protected interface UploadAttachmentCancelListener { void cancelled(); }

    /**
     * A null data array from the attachment ends the upload with an error before any dialog is
     * shown.
     */
    private void uploadMedia(TitanFileAttachment attachment, UploadMediaCompletion completion, UploadAttachmentCancelListener cancelListener) {
        Context context = getContext();
        final MediaApi api = ApiCache.mediaApi();
        isCancelled = false;
        byte[] data = attachment.getBytes(context);
        if (data == null) {
            hideLoadingView();
            showError(R.string.file_read_error);
            return;
        }
        // Uses the last path segment of the attachment's URI as the upload name, or a random UUID
        // string when the URI has none.
        String fileName = attachment.uri.getLastPathSegment();

        // Creates upload file name in case it doesn't already have one
        if (fileName == null) {
            fileName = UUID.randomUUID().toString();
        }

        // An existing dialog is reused, so a second upload while one is showing opens no new
        // dialog.
        if (uploadingDialog == null) {
            uploadingDialog = UploadingDialog.newDialog(getContext(), "Uploading your document\nThis may take several minutes for a large file", () -> {
                // The call is cancelled only once it has been executed; the cancel listener is
                // told in every case.
                if (uploadAttachmentCall != null && uploadAttachmentCall.isExecuted()) {
                    uploadAttachmentCall.cancel();
                }
                if (cancelListener != null) {
                    cancelListener.cancelled();
                }
            });
            uploadingDialog.show();
        }

        // Captured so onUIProgressFinish can measure how long the upload took.
        long startTime = System.currentTimeMillis();
        uploadAttachmentCall = api.uploadMedia(data, fileName, true, new ProgressUIListener() {
            @Override
            public void onUIProgressStart(long totalBytes) {
                if (uploadingDialog != null) uploadingDialog.progress.setProgress(0);
                super.onUIProgressStart(totalBytes);
            }
            @Override public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                // percent is scaled by 100, so 0.42 gives 42. Values of 100 or more are held at
                // 99, so the bar reads full only in onUIProgressFinish.
                int progress = (int)(percent * 100);
                if (uploadingDialog == null) return;
                if (progress >= 100) {
                    uploadingDialog.progress.setProgress(99);
                } else {
                    uploadingDialog.progress.setProgress(progress);
                }
            }
            @Override
            public void onUIProgressFinish() {
                super.onUIProgressFinish();
                if (uploadingDialog == null) return;
                long uploadTime = System.currentTimeMillis() - startTime;
                uploadingDialog.progress.setProgress(100);
                // A fast upload would flash the full bar and vanish, so under two seconds the
                // dialog stays up for another 500 ms. For example, an 800 ms upload shows 100 for
                // half a second.
                if (uploadTime < 2000) {
                    Handler handler = new Handler();
                    handler.postDelayed(uploadingDialog::dismissDialog, 500);
                } else {
                    uploadingDialog.dismissDialog();
                }
            }
        }, (success, response) -> {
            // Drops the response once the user has cancelled, so no error or completion follows a
            // cancel.
            if (isCancelled) return;
            if (uploadingDialog != null) {
                uploadingDialog.dismissDialog();
                uploadingDialog = null;
            }
            if (!success) {
                hideLoadingView();
                showError(R.string.file_read_error);
                return;
            }

            // A success response without an "id" field is treated as a failure.
            String mediaId = response.optString("id",null);
            if (mediaId == null) {
                hideLoadingView();
                showError(R.string.file_read_error);
                return;
            }

            // Complete with mediaId
            completion.uploadedMedia(mediaId);
        });
    }

    // Back navigation is blocked while the loading view is shown
    @Override
    public boolean shouldGoBack() {
        return !loadingViewVisible();
    }

}
