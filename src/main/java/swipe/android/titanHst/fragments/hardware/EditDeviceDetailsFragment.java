/*
 * Edits a device's details in a list driven by EditDeviceDetailsAdapter and hands the result to an
 * EditDeviceDetailsListener. The adapter reports events through callbacks: one toggles the save
 * menu item, one opens an org unit picker, and one asks for a photo. A photo comes from the camera
 * or the gallery once the matching runtime permission is granted, and it returns through
 * onActivityResult as a TitanFileAttachment that is set on the adapter. On save, a newly added
 * attachment is first uploaded through MediaApi behind an UploadingDialog, and the returned media
 * id is merged with the adapter's field values into a TitanNewDeviceConfiguration.
 * currentMediaPath carries the camera file path from openPhotoCapture to onActivityResult.
 */
package swipe.android.titanHst.fragments.hardware;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.annotation.TargetApi;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.Strings;

import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.hardware.EditDeviceDetailsAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.MediaApi;
import swipe.android.titanHst.data.ApplicationIntentManager;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanFileAttachment;
import swipe.android.titanHst.model.hardware.TitanDeviceConfiguration;
import swipe.android.titanHst.model.hardware.TitanNewDeviceConfiguration;
import swipe.android.titanHst.utils.MediaUtils;
import swipe.android.titanHst.views.dialogs.UploadingDialog;

public class EditDeviceDetailsFragment extends BaseFragment implements EditDeviceDetailsAdapter.EditDeviceDetailsAdapterListener,
        DialogInterface.OnClickListener {

    private static final String TAG = "EditDeviceDetailsFragment";
    /**
     * The device being edited. getTitleString treats null as a new device, and both the adapter
     * and the saved configuration are built from it.
     */
    private TitanDeviceConfiguration configuration;
    private EditDeviceDetailsListener listener;
    private EditDeviceDetailsAdapter adapter;
    /**
     * Read by inflateMenu to enable the save item, and changed only through shouldSaveBeEnabled.
     */
    private boolean saveEnabled = false;
    private TitanDeviceModel deviceType;
    private TitanDeviceStore deviceStore;
    /**
     * Static, so every instance of this fragment shares it for the life of the process. It is set
     * after a camera denial that is not silenced, and it makes onClick check permissionsSilenced
     * before asking again.
     */
    private static boolean hasDeniedCameraPermissionBefore = false;
    /**
     * Item indices of the image source dialog as delivered to onClick. GALLERY_OPTION is also the
     * request code under which onActivityResult handles a picked file.
     */
    private static final int PICTURE_OPTION = 0;
    private static final int GALLERY_OPTION = 1;
    /**
     * Absolute path of the file the camera is asked to write. openPhotoCapture sets it, the camera
     * result under request code 2 reads it, and it is cleared afterwards and when an attachment is
     * deleted.
     */
    private String currentMediaPath;
    private UploadingDialog uploadingDialog;
    /**
     * The running upload. The dialog's cancel action uses it, and onUIProgressFinish clears it, so
     * a cancel after completion does nothing.
     */
    private Call uploadAttachmentCall;

    public static EditDeviceDetailsFragment newInstance(TitanDeviceStore deviceStore, TitanDeviceConfiguration configuration, TitanDeviceModel deviceType, EditDeviceDetailsListener listener) {
        // The arguments bundle stays empty; the store, type, configuration and listener are held
        // only in the fields set below.
        Bundle args = new Bundle();

        EditDeviceDetailsFragment fragment = new EditDeviceDetailsFragment();
        fragment.deviceStore = deviceStore;
        fragment.deviceType = deviceType;
        fragment.configuration = configuration;
        fragment.listener = listener;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment instance rather than in onCreateView, so the same adapter, with
        // its edits and attachment, is reused when the view is recreated.
        adapter = new EditDeviceDetailsAdapter(getContext(), configuration, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.new_conversation_fragment, container, false);

        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        // Rebuilds the menu so the save item reflects saveEnabled as it stands when the view is
        // created.
        reloadOptionsMenu();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.save_item) {
            saveConfiguration();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        // When getCurrentUser returns null, no menu is added and save cannot be reached.
        if (getCurrentUser() == null) return;

        inflater.inflate(R.menu.save_menu, menu);
        // Save starts disabled and is enabled only after the adapter calls
        // shouldSaveBeEnabled(true).
        menu.findItem(R.id.save_item).setEnabled(saveEnabled);
    }

    @Nullable
    @Override
    public String getTitleString() {
        // A non-null configuration means an existing device, titled by its type; deviceType is
        // read only in that case.
        if (configuration != null) {
            switch (deviceType) {
                case BEACON_B1:
                    return "Modify Beacon";
                case GATEWAY_DCMNG1:
                    return "Modify Gateway";
                default:
                    return "Modify Device";
            }
        }
        else {
            return "New Device";
        }
    }

    /**
     * Picks the media id for the saved configuration in one of three ways. A newly added
     * attachment is uploaded first and its returned id is used. With no new attachment but an
     * original one, the configuration's existing media id is kept. With neither, null is passed,
     * so no media id is set.
     */
    private void saveConfiguration() {
        final TitanFileAttachment attachment = adapter.getAddedAttachment();
        if (attachment != null) {
            showLoadingView();
            // Failure hides the loading view and shows an error. Cancelling from the upload dialog
            // only hides it. In neither case is the form reported.
            uploadAttachment(attachment, (success, fileId) -> {
                if (success) {
                    notifyListenerFormCompletion(fileId);
                }
                else {
                    hideLoadingView();
                    showError(R.string.could_not_upload_attachment);
                }
            }, this::hideLoadingView);
        }
        else {
            final TitanFileAttachment originalAttachment = adapter.getOriginalAttachment();
            if (originalAttachment != null) {
                notifyListenerFormCompletion(configuration.getMedia().id);
            }
            else {
                notifyListenerFormCompletion(null);
            }
        }
    }

    protected void uploadAttachment(@NonNull TitanFileAttachment attachment, UploadAttachmentListener listener, UploadAttachmentCancelListener cancelListener) {

        // Reads the whole file into memory. A null result stops here with an error, and neither
        // listener is called.
        final byte[] fileBytes = attachment.getBytes(getContext());
        if (fileBytes == null) {
            showError(R.string.file_read_error);
            hideLoadingView();
            return;
        }
        // The dialog's cancel action aborts the call only once the call exists and has been
        // executed, and only then reports the cancellation.
        this.uploadingDialog = UploadingDialog.newDialog(getContext(), getString(R.string.uploading_your_document)
                + "\n" + getString(R.string.this_may_take_several_minutes_for_file), () -> {
            if (this.uploadAttachmentCall != null && this.uploadAttachmentCall.isExecuted()) {
                this.uploadAttachmentCall.cancel();
                if (cancelListener != null) {
                    cancelListener.cancelled();
                }
            }
        });
        uploadingDialog.show();

        final MediaApi mediaApi = ApiCache.mediaApi();
        final long start = System.currentTimeMillis();
        // The upload is named after the configuration's name. The progress callbacks drive the
        // dialog, and the completion callback reports the media id.
        this.uploadAttachmentCall = mediaApi.uploadMedia(
                fileBytes, configuration.getName(), false, new ProgressUIListener() {
                    @Override
                    public void onUIProgressStart(long totalBytes) {
                        uploadingDialog.progress.setProgress(0);
                        super.onUIProgressStart(totalBytes);
                    }
                    @Override
                    public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                        // percent is scaled by 100 and truncated, so 0.456 gives 45. Values at or
                        // above 100 are held at 99, so only onUIProgressFinish shows a full bar.
                        final int percentComplete = (int) (percent * 100);
                        if (percentComplete >= 100) {
                            uploadingDialog.progress.setProgress(99);
                        }
                        else {
                            uploadingDialog.progress.setProgress(percentComplete);
                        }
                    }

                    @Override
                    public void onUIProgressFinish() {
                        super.onUIProgressFinish();
                        if (uploadingDialog == null) return;
                        // Elapsed time since the upload started decides how the dialog closes.
                        // Under 2000 ms, for example 800 ms, it is dismissed 500 ms later;
                        // otherwise it is dismissed at once.
                        final long timeElapsed = System.currentTimeMillis() - start;
                        uploadingDialog.progress.setProgress(100);
                        if (timeElapsed < 2000) { // provide enough time for the progress bar to fill
                            new Handler().postDelayed(uploadingDialog::dismissDialog, 500);
                        }
                        else {
                            uploadingDialog.dismissDialog();
                        }
                        // Clearing the call makes a later cancel from the dialog a no-op.
                        uploadAttachmentCall = null;
                    }
                }, (success, response) -> {

                    // With no listener, the upload result is dropped.
                    if (listener == null) return;

                    // parse the media's id
                    String mediaId = success ? response.optString("id", null) : null;
                    // A successful response without a non-blank id is reported as a failure, as
                    // is a failed request.
                    if (!Strings.isEmptyOrWhitespace(mediaId)) {
                        listener.fileUploaded(true, mediaId);
                    }
                    else {
                        listener.fileUploaded(false, null);
                    }
                });
    }

    /**
     * Starts from a TitanNewDeviceConfiguration built from the current configuration and overrides
     * only the fields for which the adapter returns non-null. A null getter keeps the built value,
     * while an empty string still replaces it.
     */
    private void notifyListenerFormCompletion(@Nullable String mediaId) {
        final String name = adapter.getName();
        final String room = adapter.getRoom();
        final String floor = adapter.getFloor();
        final String notes = adapter.getNotes();
        final String orgUnitId = adapter.getOrgUnitId();
        final String orgUnitName = adapter.getOrgUnitName();

        final TitanNewDeviceConfiguration newDeviceConfiguration = new TitanNewDeviceConfiguration(this.configuration);

        if (name != null) {
            newDeviceConfiguration.setName(name);
        }

        if (room != null) {
            newDeviceConfiguration.getLocation().setRoom(room);
        }

        if (floor != null) {
            newDeviceConfiguration.getLocation().setFloor(floor);
        }

        if (notes != null) {
            newDeviceConfiguration.setNotes(notes);
        }

        if (mediaId != null) {
            newDeviceConfiguration.setMediaId(mediaId);
        }

        // The org unit is set only as a pair. If either the id or the name is null, empty or
        // whitespace, neither one is changed.
        if (StringUtils.isNotBlank(orgUnitId) && StringUtils.isNotBlank(orgUnitName)) {
            newDeviceConfiguration.setOrgUnitId(orgUnitId);
            newDeviceConfiguration.setOrgUnitName(orgUnitName);
        }

        // Without a listener, the built configuration is discarded.
        if (this.listener != null) {
            this.listener.deviceDetailsUpdated(newDeviceConfiguration);
        }
    }

    /**
     * Reports an upload result. fileId is non-blank when success is true and null otherwise.
     */
    protected interface UploadAttachmentListener {
        void fileUploaded(boolean success, @Nullable String fileId);

    }
    /**
     * Called after the user cancels an executed upload from the dialog.
     */
    protected interface UploadAttachmentCancelListener {
        void cancelled();

    }

    @Override
    public void shouldSaveBeEnabled(boolean enabled) {
        // Stores the flag and rebuilds the menu so inflateMenu applies it to the save item.
        this.saveEnabled = enabled;
        reloadOptionsMenu();
    }

    @Override
    public void assignSiteSelected() {
        // Opens the org unit picker. A null selection leaves the adapter's org unit unchanged.
        final EditDeviceSelectOrgUnitFragment fragment = EditDeviceSelectOrgUnitFragment.newInstance(deviceStore, unit -> {
            if (unit != null) {
                adapter.setOrgUnit(unit);
            }
        });
        goToFragment(fragment);
    }

    /**
     * Shows the options for selecting an image
     */
    @Override
    public void addPhotoSelected() {
        if (getActivity() == null) {
            return;
        }
        final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        // This fragment is the click listener, so the index of the tapped item arrives at onClick
        // as which.
        adb.setItems(R.array.image_options, this);
        adb.create().show();
    }

    /**
     * Called when an image source option is selected
     */
    @Override
    @TargetApi(23)
    public void onClick(@NonNull DialogInterface dialog, int which) {
        if (getContext() == null) {
            return;
        }

        // Index 0 takes the camera path and index 1 the gallery path; any other index does
        // nothing.
        switch (which) {
            case PICTURE_OPTION:
                // Camera order: capture when permission is already granted; ask when no denial has
                // been recorded; after a recorded denial, show an error if the permission is
                // reported silenced, or else ask again.
                if (ApplicationPermissionsManager.permissionsGranted(getContext(), Manifest.permission.CAMERA)) {
                    openPhotoCapture();
                } else if (!hasDeniedCameraPermissionBefore) {
                    // which is PICTURE_OPTION here, so the request code is 0 * 3 = 0, the case
                    // onRequestPermissionsResult handles for the camera.
                    this.requestPermissions(new String[]{Manifest.permission.CAMERA}, which * 3);
                } else if (ApplicationPermissionsManager.permissionsSilenced(getActivity(), Manifest.permission.CAMERA)) {
                    showError(R.string.camera_permission_error_generic);
                } else {
                    this.requestPermissions(new String[]{Manifest.permission.CAMERA}, which * 3);
                }
                break;
            case GALLERY_OPTION:
                selectedChooseFile();
        }
    }

    private void selectedChooseFile() {
        // Follows the same pattern for storage but keeps no denial flag. Request code 2 matches
        // the storage case in onRequestPermissionsResult.
        if (ApplicationPermissionsManager.permissionsGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            //did we get the storage permission?
            ApplicationIntentManager.dispatchOpenImageSelectorIntent(this);
        } else if (ApplicationPermissionsManager.permissionsSilenced(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showError(R.string.storage_permissions_error);
        } else {
            this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
        }
    }


    public void openPhotoCapture() {
        try {
            if (getContext() == null) {
                return;
            }
            // The target file is created before the intent so its path can be stored. The result
            // is later read back from currentMediaPath.
            File file = MediaUtils.createImageFile(getContext());
            currentMediaPath = file.getAbsolutePath();
            ApplicationIntentManager.dispatchTakePictureIntent(this, file);
        } catch (IOException ex) {
            ex.printStackTrace();
            showError(R.string.file_read_error);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                // A grant opens the camera and a silenced denial shows an error. Any other denial
                // sets the static flag, so onClick checks for silencing before the next request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openPhotoCapture();
                } else if (ApplicationPermissionsManager.permissionsSilenced(getActivity(), Manifest.permission.CAMERA)) {
                    showError(R.string.camera_permission_error_generic);
                } else {
                    hasDeniedCameraPermissionBefore = true;
                }
                break;
            // A storage grant opens the picker and a silenced denial shows an error. Other denials
            // do nothing.
            case 2:
                // for storage access
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ApplicationIntentManager.dispatchOpenImageSelectorIntent(this);
                } else if (ApplicationPermissionsManager.permissionsSilenced(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showError(R.string.storage_permissions_error);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // For a picked file, the type string from MediaUtils.getFileType chooses how the image
            // is built. Any exception, including one from a null data intent, ends in
            // file_read_error.
            case GALLERY_OPTION:
                if (resultCode == RESULT_OK) {
                    try {
                        final Uri uri = data.getData();
                        final String fileType = MediaUtils.getFileType(getContext(), uri);
                        // Missing types, and types containing "null", "vnd.google-apps.map" or
                        // "audio", are rejected before any decoding.
                        if (fileType == null || fileType.contains("null") || fileType.contains("vnd.google-apps.map") || fileType.contains("audio")) {
                            showError(R.string.file_read_error);
                            return;
                        }
                        // "downloaded" and "googledrive" content is decoded straight from the
                        // picked uri with no orientation correction. A non-image type in either
                        // branch returns without setting an attachment.
                        if (fileType.contains("downloaded")) {
                            if (fileType.contains("image")) {
                                final Bitmap image = decodeImage(uri);
                                final Bitmap thumbnail = MediaUtils.generateThumbnail(image);
                                // Gallery attachments pass true as the last constructor argument,
                                // and the camera one passes false. deletedAttachment deletes the
                                // file only when isFromFileSystem is false.
                                final TitanFileAttachment attachment = new TitanFileAttachment(uri, image, thumbnail, true);
                                adapter.setAttachment(attachment);
                            }
                            return;
                        } else if (fileType.contains("googledrive")) {
                            if (fileType.contains("image")) {
                                final Bitmap image = decodeImage(uri);
                                final Bitmap thumbnail = MediaUtils.generateThumbnail(image);
                                final TitanFileAttachment attachment = new TitanFileAttachment(uri, image, thumbnail, true);
                                adapter.setAttachment(attachment);
                            }
                            return;
                        } else if (fileType.contains("image") || fileType.contains("jpg")) {
                            // For other images, the file path is resolved so the bitmap can be
                            // rotated by its orientation, and the attachment is keyed by that path
                            // rather than the content uri. A type that matches none of these
                            // branches is ignored.
                            final Bitmap inputImage = decodeImage(uri);
                            final String path = MediaUtils.getPath(getContext(), uri);
                            final Bitmap finalImage = MediaUtils.correctOrientation(path, inputImage);
                            final Bitmap thumbnail = MediaUtils.generateThumbnail(finalImage);
                            final TitanFileAttachment attachment = new TitanFileAttachment(Uri.parse(path), finalImage, thumbnail, true);
                            adapter.setAttachment(attachment);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showError(R.string.file_read_error);
                    }
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    try {
                        // For a camera result, the full image is decoded in ARGB_8888 from the
                        // file written at currentMediaPath.
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap finalImage = BitmapFactory.decodeFile(currentMediaPath, options);
                        if (finalImage == null) {
                            // If the file could not be decoded, fall back to the bitmap in the
                            // "data" extra and write it to currentMediaPath so the attachment's
                            // uri names a real file. This fallback only runs when the result
                            // intent carries extras.
                            if (data != null && data.getExtras() != null) {
                                final Bundle extras = data.getExtras();
                                finalImage = (Bitmap) extras.get("data");
                                MediaUtils.saveImageToFile(currentMediaPath, finalImage);
                            }
                        }
                        if (finalImage != null) {
                            // Orientation is corrected from the same file path before the
                            // thumbnail is made, so both bitmaps show the corrected image.
                            finalImage = MediaUtils.correctOrientation(currentMediaPath, finalImage);
                            final Bitmap thumbnail = MediaUtils.generateThumbnail(finalImage);
                            final TitanFileAttachment attachment = new TitanFileAttachment(Uri.parse(currentMediaPath), finalImage, thumbnail, false);
                            adapter.setAttachment(attachment);
                        }
                        else {
                            showError(R.string.file_read_error);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        // The path is cleared whatever the outcome, so a later result cannot reuse
                        // an old file.
                        currentMediaPath = null;
                    }
                }
                break;
        }
    }

    @Override
    public void deletedAttachment(final TitanFileAttachment attachment) {
        try {
            // Clears the pending camera path, then deletes the backing file only for attachments
            // not marked isFromFileSystem. A failed delete is ignored.
            currentMediaPath = null;
            if (attachment == null || attachment.isFromFileSystem) return;
            File file = new File(attachment.uri.getPath());
            FileUtils.deleteQuietly(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the merged configuration when the form is saved. When a photo was added, this
     * happens only after a successful upload.
     */
    public interface EditDeviceDetailsListener {
        void deviceDetailsUpdated(@NonNull TitanNewDeviceConfiguration newDeviceConfiguration);
    }
}
