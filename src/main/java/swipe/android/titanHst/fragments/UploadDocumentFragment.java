/*
 * A form screen for sending one attachment as a document to chosen organisations and roles. The
 * adapter holds the title, the recipients and the attachment; this fragment fills the attachment
 * from the camera or a picked file and keeps the Submit item disabled until the form is complete.
 * On submit, the attachment's bytes are uploaded through MediaApi while a cancellable progress
 * dialog is shown. The returned media id is then sent to DocumentsApi once per selected
 * organisation. When the last of those callbacks arrives, the combined result is reported once.
 * currentMediaPath carries the capture file path from the camera launch to onActivityResult, and
 * the permission request codes link onClick to onRequestPermissionsResult.
 */
package swipe.android.titanHst.fragments;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.UploadDocumentAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.DocumentsApi;
import swipe.android.titanHst.api.MediaApi;
import swipe.android.titanHst.data.ApplicationIntentManager;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanFileAttachment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.utils.MediaUtils;
import swipe.android.titanHst.views.dialogs.UploadingDialog;

/**
 * Listens to the adapter's form events and to clicks in the attachment-options dialog, and reports
 * a finished upload to an optional UploadDocumentListener.
 */
public class UploadDocumentFragment extends BaseFragment implements UploadDocumentAdapter.UploadDocumentAdapterListener,
    DialogInterface.OnClickListener {
    private static final String TAG = "UploadDocumentFragment";

    /**
     * These indexes must match the item order in R.array.file_options. The two camera options
     * double as permission request codes when multiplied by 3: picture gives 0 and video gives 3,
     * while the storage request uses 2.
     */
    private static final int PICTURE_OPTION = 0;
    private static final int VIDEO_OPTION = 1;
    private static final int GALLERY_OPTION = 2;

    /**
     * True from the start of submitDocument until the upload fails or every document callback has
     * arrived; while it is true, inflateMenu disables Submit.
     */
    private boolean isUploading = false;

    /**
     * Absolute path of the file created for the camera app to write into; onActivityResult reads
     * it and then clears it.
     */
    private String                  currentMediaPath;
    private int                     numberOfEntries        = 0;
    /**
     * Logical AND of every per-organisation result in the current createDocument round; it is set
     * back to true at the start of each round.
     */
    private boolean                 didSucceedCreatingDocument = true;
    /**
     * Set by the dialog's cancel action so that the upload failure callback skips the error
     * message; it is cleared at the start of each upload.
     */
    private boolean                  isCancelled = false;
    /**
     * Static, so one camera-permission denial is remembered by every instance of this fragment for
     * the life of the process.
     */
    private static boolean          hasDeniedCameraPermissionBefore;
    private UploadingDialog uploadingDialog;
    /**
     * The in-flight upload, kept so that the dialog's cancel action can abort it.
     */
    private Call uploadMediaCall;

    private UploadDocumentAdapter adapter;
    private UploadDocumentListener listener;

    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);
        // The adapter is created here rather than in onCreateView, so the form state survives view
        // recreation; the fragment passes itself as the adapter's listener.
        adapter = new UploadDocumentAdapter(getActivity(), getUser(), this);
        reloadOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View root = inflater.inflate(R.layout.fragment_upload_document, container, false);

        RecyclerView recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        return root;
    }


    @Override
    public void onDestroy() {
        // Once the adapter is null, inflateMenu and createDocument return early, so a late menu
        // rebuild or upload callback does nothing there.
        adapter = null;
        listener = null;
        super.onDestroy();
    }

    @Override
    public int getTitleStringId() {
        return R.string.upload_document;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        // The menu can be rebuilt after onDestroy has cleared the adapter.
        if (adapter == null) {
            return;
        }

        inflater.inflate(R.menu.send_menu, menu);
        menu.findItem(R.id.send_item).setTitle(R.string.submit);

        // Disable if still uploading, if title is empty, if no roles are selected
        // or if there are no attachments
        if (isUploading) {
            menu.findItem(R.id.send_item).setEnabled(false);
        } else if (StringUtils.isBlank(adapter.getTitleInput())) {
            menu.findItem(R.id.send_item).setEnabled(false);
        } else if (adapter.getSelectedRecipients().isEmpty()) {
            menu.findItem(R.id.send_item).setEnabled(false);
        } else if (adapter.getSelectedAttachment() == null) {
            menu.findItem(R.id.send_item).setEnabled(false);
        } else {
            menu.findItem(R.id.send_item).setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_item) {
            submitDocument();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the attachment into memory, uploads it, and on success hands the media id to
     * createDocument. A missing attachment or unreadable bytes end the submit with the file-read
     * error before any network call is made.
     */
    private void submitDocument() {
        closeKeyboard();
        showLoadingView();

        TitanFileAttachment attachment = adapter.getSelectedAttachment();
        if (attachment == null) {
            hideLoadingView();
            showFileReadError();
            return;
        }

        byte[] data = attachment.getBytes(getContext());
        if (data == null) {
            hideLoadingView();
            showFileReadError();
            return;
        }

        final String titleInput = adapter.getTitleInput();
        final TitanDocumentType type = attachment.type;
        // The upload name is the last segment of the attachment URI, so a URI ending in /IMG_1.jpg
        // is uploaded as IMG_1.jpg.
        final String name = attachment.uri.getLastPathSegment();

        // This is set before the upload starts so the menu rebuild disables Submit, and a second
        // tap cannot start a parallel upload.
        isUploading = true;
        reloadOptionsMenu();

        uploadMedia(data, name, mediaId -> {
            createDocument(mediaId, titleInput, type, attachment);
        }, () -> {
            hideLoadingView();
            if(!isCancelled)
                showFileReadError();
            isUploading = false;
            reloadOptionsMenu();
        });
    }

    /**
     * Sends one create request per selected organisation, all using the same media id. Completion
     * is counted in the callbacks: with three organisations whose results are true, false and
     * true, the third callback brings the count to 3 and calls onDocumentCreated(false, ...)
     * exactly once. The menu keeps Submit disabled while the recipient map is empty, so at least
     * one request is sent.
     */
    private void createDocument(String mediaId, String title, TitanDocumentType type, TitanFileAttachment attachment) {
        if(adapter == null)
            return;

        didSucceedCreatingDocument = true;

        final Map<TitanOrgUnit, Set<TitanRole>> recipients = adapter.getSelectedRecipients();

        for (final Map.Entry<TitanOrgUnit, Set<TitanRole>> entry : recipients.entrySet()) {
            // Counted up once per organisation as each callback arrives. The completion check in
            // the callback compares it with the entry count and resets it to 0 when they match.
            TitanOrgUnit org = entry.getKey();
            Set<TitanRole> selectedRoles = entry.getValue();
            ArrayList<TitanRole> recipientRoles = new ArrayList<>(selectedRoles);
            boolean allSelected = adapter.areAllSelectableRolesSelected(org);
            // When every selectable role of the organisation is chosen, null is passed in place of
            // the explicit role list.
            if (allSelected) recipientRoles = null;

            // Each organisation gets the DocumentsApi for its own core, so requests can go to
            // different backends.
            DocumentsApi documentsApi = ApiCache.coreApi(org.core, DocumentsApi.class);

            documentsApi.createDocument(mediaId, type, title, org, recipientRoles, (success, obj) -> {
                didSucceedCreatingDocument = didSucceedCreatingDocument && success;
                numberOfEntries++;

                if (recipients.entrySet().size() == numberOfEntries) {
                    numberOfEntries = 0;
                    onDocumentCreated(didSucceedCreatingDocument, attachment);
                }
            });
        }
    }

    /**
     * Runs once per submit after all organisations have answered. On success it notifies the
     * listener, deletes a captured temporary file through deletedAttachment, leaves the screen and
     * shows a toast-style success message. Either way it clears isUploading so Submit can be used
     * again.
     */
    private void onDocumentCreated(boolean status, TitanFileAttachment attachment){
        hideLoadingView();

        if (status) {
            if (listener != null) {
                listener.finishedUploadingDocument();
            }
            deletedAttachment(attachment);
            goBack();
            showSuccess(R.string.upload_document_success);
        } else {
            showFileReadError();
        }

        isUploading = false;
        reloadOptionsMenu();
    }

    /**
     * Receives the id parsed from the upload response.
     */
    private interface UploadMediaSuccess {
        void finishedUploadingMedia(String mediaId);
    }

    /**
     * Invoked for a failed or cancelled request, or for a response without an id.
     */
    private interface UploadMediaFailure {
        void uploadMediaFailed();
    }

    /**
     * Shows the progress dialog, starts the upload and keeps its Call for cancellation. The
     * progress listener drives the bar, and the result callback decides between the success and
     * failure callbacks.
     */
    private void uploadMedia(final byte[] data, final String name,
                             final UploadMediaSuccess success, final UploadMediaFailure failure) {
        final MediaApi mediaApi = ApiCache.mediaApi();

        isCancelled = false;
        uploadingDialog = UploadingDialog.newDialog(getContext(), getString(R.string.uploading_your_document)
                + "\n" + getString(R.string.this_may_take_several_minutes_for_file), () -> {
                if(uploadMediaCall != null){
                    uploadMediaCall.cancel();
                }
                isCancelled = true;
             });
        uploadingDialog.show();

        // Used in onUIProgressFinish so that a fast upload still shows a full bar for a moment.
        long startTime = System.currentTimeMillis();

        uploadMediaCall = mediaApi.uploadMedia(data, name, true, new ProgressUIListener() {
            @Override
            public void onUIProgressStart(long totalBytes) {
                uploadingDialog.progress.setProgress(0);
                super.onUIProgressStart(totalBytes);
            }

            @Override
            public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                // percent is treated as a fraction, so 0.456 becomes 45. The bar is capped at 99
                // here so that 100 appears only in onUIProgressFinish.
                int progress = (int) (percent * 100);
                if (progress >= 100) {
                    uploadingDialog.progress.setProgress(99);
                } else {
                    uploadingDialog.progress.setProgress(progress);
                }
            }

            @Override
            public void onUIProgressFinish() {
                super.onUIProgressFinish();

                if(uploadingDialog == null)
                    return;

                long currentTIme = System.currentTimeMillis();
                long duration = currentTIme - startTime;
                uploadingDialog.progress.setProgress(100);

                // For an upload taking, say, 1200 ms, the dialog stays up another 500 ms at 100%
                // before it closes; a longer upload closes the dialog at once.
                if(duration < 2000) {
                    new Handler().postDelayed(uploadingDialog::dismissDialog, 500);
                } else {
                    uploadingDialog.dismissDialog();
                }
            }
        }, (status, obj) -> {
            // The result callback also dismisses the dialog, which covers failures where no finish
            // progress event arrives.
            if (uploadingDialog != null) {
                uploadingDialog.dismissDialog();
            }

            if (!status) {
                failure.uploadMediaFailed();
                return;
            }

            // A successful status without an "id" string in the response JSON is treated as a
            // failure.
            String mediaId = obj.optString("id", null);
            if (mediaId == null) {
                failure.uploadMediaFailed();
                return;
            }

            success.finishedUploadingMedia(mediaId);
        });
    }

    // ROLES / RECIPIENTS LISTENER

    @Override
    public void formUpdated() {
        // Any edit to the title, recipients or attachment re-runs the enable rules in inflateMenu.
        reloadOptionsMenu();
    }

    @Override
    public void selectedAddRecipients() {
        // The recipients screen gets a shallow HashMap clone: the map is new, but the role sets
        // inside are the same objects. The chosen selection comes back to the adapter through
        // setSelectionListener. The cast requires the adapter to return a HashMap.
        DocumentRecipientsFragment fragment = DocumentRecipientsFragment
                .newInstance((HashMap<TitanOrgUnit, Set<TitanRole>>) ((HashMap<TitanOrgUnit, Set<TitanRole>>) adapter.getSelectedRecipients()).clone());
        fragment.setSelectionListener(adapter);
        goToFragment(fragment);
    }

    // ATTACHMENT

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ApplicationIntentManager.REQUEST_IMAGE_CAPTURE: // take picture
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        // The camera was told to write to currentMediaPath, so this first tries to
                        // decode that file as ARGB_8888.
                        Bitmap cameraImage = BitmapFactory.decodeFile(currentMediaPath, options);

                        // Fall back to the bitmap in the intent extras when the file can't be decoded
                        if ((cameraImage == null) && (data != null) && (data.getExtras() != null)) {
                            cameraImage = (Bitmap) data.getExtras().get("data");
                            // The extras bitmap is written to currentMediaPath, so the attachment
                            // URI built from that path below refers to this image.
                            MediaUtils.saveImageToFile(currentMediaPath, cameraImage);
                        }

                        if(cameraImage != null) {
                            cameraImage = MediaUtils.correctOrientation(currentMediaPath, cameraImage);
                            Bitmap thumb = MediaUtils.generateThumbnail(cameraImage);
                            // false marks the file as created by this app, so deletedAttachment
                            // removes it from disk later.
                            adapter.setAttachment(new TitanFileAttachment(Uri.parse(
                                    currentMediaPath), cameraImage, thumb, false)
                            );
                            currentMediaPath = null;
                        } else {
                            showError(R.string.file_read_error);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        showError(R.string.file_read_error);
                    } finally {
                        // Runs after success, a decode failure or an exception, so a stale path is
                        // never reused by a later capture result.
                        currentMediaPath = null;
                    }
                }
                break;
            case ApplicationIntentManager.PICK_FILE: // open file
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        Uri uri = null;

                        if (data != null) {
                            uri = data.getData();
                            // Classification relies on substrings of the string returned by
                            // MediaUtils.getFileType, and the branches are checked in order.
                            String type = MediaUtils.getFileType(getContext(),uri);

                            if(type==null || type.contains("null") || type.contains("vnd.google-apps.map") || type.contains("audio")){
                                showError(R.string.file_read_error);
                                return;
                            }else if(type.contains("downloaded")){
                                if(type.contains("image")){
                                    Bitmap generic = decodeImage(uri);
                                    Bitmap thumb = MediaUtils.generateThumbnail(generic);
                                    adapter.setAttachment(new TitanFileAttachment(uri, generic, thumb,true));
                                }
                                else if(type.contains("video")) {
                                    adapter.setAttachment(new TitanFileAttachment(uri, TitanDocumentType.VIDEO, true));
                                }else
                                    adapter.setAttachment(new TitanFileAttachment(uri, TitanDocumentType.DOCUMENT, true));

                                return;
                            }else if(type.contains("googledrive")){
                                if(type.contains("image")){
                                    Bitmap generic = decodeImage(uri);
                                    Bitmap thumb = MediaUtils.generateThumbnail(generic);
                                    adapter.setAttachment(new TitanFileAttachment(uri, generic, thumb,true));
                                }
                                else if(type.contains("video")) {
                                    adapter.setAttachment(new TitanFileAttachment(uri, TitanDocumentType.VIDEO, true));
                                }else
                                    adapter.setAttachment(new TitanFileAttachment(uri, TitanDocumentType.DOCUMENT, true));

                                return;
                            }


                            // Videos from other sources are attached by their resolved file path
                            // rather than by the content URI.
                            if(type.contains("video")) {
                                String filePath = MediaUtils.getPath(getContext(), data.getData());
                                Uri videoUri= Uri.parse(filePath);
                                adapter.setAttachment(new TitanFileAttachment(videoUri, TitanDocumentType.VIDEO, true));

                                return;
                            }

                            // Images are decoded from the URI, rotated using the resolved file
                            // path, and then attached under that path.
                            if(type.contains("image") || type.contains("jpg")){
                                Bitmap generic = decodeImage(uri);
                                String filePath = MediaUtils.getPath(getContext(), data.getData());
                                generic = MediaUtils.correctOrientation(filePath,generic);
                                Bitmap thumb = MediaUtils.generateThumbnail(generic);
                                Uri imageUri= Uri.parse(filePath);
                                adapter.setAttachment(new TitanFileAttachment(imageUri, generic, thumb,true));
                                return;
                            }

                            // Anything else not matched above is sent as a generic document with
                            // its original URI.
                            adapter.setAttachment(new TitanFileAttachment(data.getData(), TitanDocumentType.DOCUMENT, true));
                        } else {
                            showError(R.string.file_read_error);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showError(R.string.file_read_error);
                }
                break;
            case ApplicationIntentManager.REQUEST_VIDEO_CAPTURE: // record video
                if (resultCode == Activity.RESULT_OK) {
                    // The recorded video stays at the path created in openVideoCapture, and false
                    // lets deletedAttachment remove it.
                    adapter.setAttachment(new TitanFileAttachment(Uri.parse(currentMediaPath), TitanDocumentType.VIDEO, false));
                    currentMediaPath = null;
                }
            default:
                break;
        }
    }


    private void showFileReadError() {
        showError(R.string.file_read_error);
    }

    /**
     * Returns false when there is no context or resolver, or when the resolver reports no MIME
     * type; only types starting with "image" count.
     */
    private boolean isImageFile(Uri uri) {
        boolean isImage = false;
        if ((getContext() != null) && (getContext().getContentResolver() != null)) {
            String mimeType = getContext().getContentResolver().getType(uri);
            if ((mimeType != null) && mimeType.startsWith("image")) {
                isImage = true;
            }
        }
        return isImage;
    }

    /**
     * Works the same way as isImageFile, but for MIME types starting with "video".
     */
    private boolean isVideoFile(Uri uri) {
        boolean isImage = false;
        if ((getContext() != null) && (getContext().getContentResolver() != null)) {
            String mimeType = getContext().getContentResolver().getType(uri);
            if ((mimeType != null) && mimeType.startsWith("video")) {
                isImage = true;
            }
        }
        return isImage;
    }

    @Override
    public void selectedChooseAttachment() {
        if (getActivity() == null) {
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setItems(R.array.file_options, this)
                .create();

        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        if (getContext() == null) {
            return;
        }

        // Both camera options share the permission flow. If permission is granted, the matching
        // capture opens. If it was never denied, permission is requested. After a denial, a
        // silenced permission shows an error, and otherwise permission is requested again.
        switch (item) {
            case VIDEO_OPTION:
            case PICTURE_OPTION:
                if (ApplicationPermissionsManager.permissionsGranted(getContext(), Manifest.permission.CAMERA)) {
                    if (item == PICTURE_OPTION) {
                        openPhotoCapture();
                    } else {
                        openVideoCapture();
                    }
                } else if (!hasDeniedCameraPermissionBefore) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, item * 3);
                } else if (ApplicationPermissionsManager.permissionsSilenced(getActivity(), Manifest.permission.CAMERA)) {
                    showError(R.string.camera_permission_error_generic);
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, item * 3);
                }
                break;

            case GALLERY_OPTION:
                selectedChooseFile();
                break;
        }
    }

    private void selectedChooseFile() {
        // Request code 2 is matched in onRequestPermissionsResult, which opens the file picker
        // once access is granted.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
        } else {
            ApplicationIntentManager.dispatchOpenFileIntent(this);
        }
    }

    /**
     * Creates the output file before launching the camera so the camera app writes there, and
     * stores the path for onActivityResult. If the file cannot be created, the camera is not
     * launched.
     */
    public void openPhotoCapture() {
        try {
            File file;
            file = MediaUtils.createImageFile(getContext());
            currentMediaPath = file.getAbsolutePath();
            ApplicationIntentManager.dispatchTakePictureIntent(this, file);
        } catch (IOException e) {
            e.printStackTrace();
            showError(R.string.file_read_error);
        }
    }

    public void openVideoCapture() {
        try {
            File file;
            file = MediaUtils.createVideoFile(getContext());
            currentMediaPath = file.getAbsolutePath();
            ApplicationIntentManager.dispatchRecordVideoIntent(this, file);
        } catch (IOException e) {
            e.printStackTrace();
            showError(R.string.file_read_error);
        }
    }

    /**
     * Only files this app created for camera captures are deleted; files picked from storage are
     * never touched. onDocumentCreated also calls this after a successful submit.
     */
    @Override
    public void deletedAttachment(TitanFileAttachment attachment) {
        if (!attachment.isFromFileSystem) {
            FileUtils.deleteQuietly(new File(attachment.uri.getPath()));
        }
        reloadOptionsMenu();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Camera request codes are the chosen option index * 3; 2 is the storage request
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openPhotoCapture();
            } else if (ApplicationPermissionsManager.permissionsSilenced(getActivity(), Manifest.permission.CAMERA)) {
                showError(R.string.camera_permission_error_generic);
            } else {
                // After a denial that is not silenced, the next camera choice checks for silencing
                // before asking again.
                hasDeniedCameraPermissionBefore = true;
            }
        } else if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openVideoCapture();
            } else if (ApplicationPermissionsManager.permissionsSilenced(getActivity(), Manifest.permission.CAMERA)) {
                showError(R.string.camera_permission_error_generic);
            } else {
                hasDeniedCameraPermissionBefore = true;
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ApplicationIntentManager.dispatchOpenFileIntent(this);
            } else if (ApplicationPermissionsManager.permissionsSilenced(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showError(R.string.storage_permissions_error);
            }
        }
    }

    public void setListener(UploadDocumentListener listener) {
        this.listener = listener;
    }

    // INTERFACES

    public interface UploadDocumentListener {
        /**
         * Called once after every organisation's document has been created successfully, just
         * before the fragment navigates back.
         */
        void finishedUploadingDocument();
    }
}
