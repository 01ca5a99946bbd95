/*
 * Hosts a form for editing an asset's name, description, category, org unit and photo, shown
 * through an EditAssetDetailsAdapter in a RecyclerView. The adapter reports edits back through
 * listener callbacks, which enable the save menu item or open category and org-unit pickers whose
 * results are pushed back into the adapter. Photos come from the camera or an image picker after
 * runtime permission checks, and the adapter holds the resulting attachment. On save, a newly
 * added attachment is uploaded first behind a progress dialog. Only then is a TitanUpdatedAssetTag
 * built from the adapter's values and handed to the EditAssetDetailsListener.
 */
package swipe.android.titanHst.fragments.hardware;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;

import org.apache.commons.io.FileUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.hardware.EditAssetDetailsAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.MediaApi;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanFileAttachment;
import swipe.android.titanHst.model.hardware.TitanAssetTag;
import swipe.android.titanHst.model.hardware.TitanDeviceCategory;
import swipe.android.titanHst.model.hardware.TitanUpdatedAssetTag;
import swipe.android.titanHst.utils.MediaUtils;
import swipe.android.titanHst.views.dialogs.UploadingDialog;

import static com.google.android.gms.common.util.Strings.isEmptyOrWhitespace;
import static java.lang.System.currentTimeMillis;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static swipe.android.titanHst.data.ApplicationIntentManager.dispatchOpenImageSelectorIntent;
import static swipe.android.titanHst.data.ApplicationIntentManager.dispatchTakePictureIntent;
import static swipe.android.titanHst.data.ApplicationPermissionsManager.permissionsGranted;
import static swipe.android.titanHst.data.ApplicationPermissionsManager.permissionsSilenced;
import static swipe.android.titanHst.utils.MediaUtils.createImageFile;

/**
 * Acts as both the adapter's listener for form events and the click listener of the photo-source
 * dialog, so the fragment itself receives both.
 */
public class EditAssetsDetailsFragment extends BaseFragment

        implements EditAssetDetailsAdapter.EditAssetDetailsAdapterListener,
        DialogInterface.OnClickListener {

    private static final String TAG = EditAssetsDetailsFragment.class.getSimpleName();

    /**
     * Indexes of the R.array.image_options dialog items, as passed to onClick; PICTURE_OPTION
     * doubles as the camera permission request code.
     */
    private static final int PICTURE_OPTION = 0;
    private static final int GALLERY_OPTION = 1;
    // permission request code for reading external storage
    private static final int CHOOSE_FILE_OPTION = 2;
    // activity result request codes
    private static final int IMAGE_SELECTOR_REQUEST = 1;
    private static final int TAKE_PICTURE_REQUEST = 2;
    /**
     * Static, so a recorded camera denial is shared by every instance of this fragment for the
     * life of the process; once true, onClick checks whether the permission is silenced before
     * asking again.
     */
    private static boolean hasDeniedCameraPermissionBefore = false;

    private TitanDeviceStore deviceStore;
    private TitanAssetTag      asset;
    private EditAssetDetailsListener listener;
    /**
     * Mirrors the adapter's latest report through shouldSaveBeEnabled and is read each time the
     * menu is inflated.
     */
    private boolean                  saveEnabled        = false;
    private UploadingDialog          uploadingDialog;
    /**
     * Absolute path of the file created for a pending camera capture; set in openPhotoCapture and
     * cleared after the capture result is handled or an attachment is deleted.
     */
    private String                   currentMediaPath;
    /**
     * The in-flight upload; the dialog's cancel action acts on it only while it is set and
     * executed, and onUIProgressFinish resets it to null.
     */
    private Call                     uploadAttachmentCall;
    private EditAssetDetailsAdapter adapter;

    /**
     * State is passed by assigning fields on the new instance, while the arguments bundle stays
     * empty.
     */
    public static EditAssetsDetailsFragment newInstance(TitanDeviceStore deviceStore,
                                                        TitanAssetTag asset,
                                                        EditAssetDetailsListener listener) {
        Bundle bundle = new Bundle();
        EditAssetsDetailsFragment fragment = new EditAssetsDetailsFragment();
        fragment.deviceStore = deviceStore;
        fragment.asset = asset;
        fragment.listener = listener;
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than in onCreateView, so recreating the view reuses the same adapter
        // and the values already entered in it.
        adapter = new EditAssetDetailsAdapter(getContext(), asset, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.new_conversation_fragment, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        reloadOptionsMenu();
        return rootView;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save_item) {
            saveConfiguration();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        // Without getCurrentUser() no save menu is inflated at all.
        if (getCurrentUser() == null) return;

        inflater.inflate(R.menu.save_menu, menu);
        menu.findItem(R.id.save_item).setEnabled(saveEnabled);
    }

    /**
     * Chooses the media id for the update in three ways: a newly added attachment is uploaded and
     * its returned id used; otherwise, when the adapter reports an original attachment, the
     * asset's existing media id is kept; otherwise null is passed and no new media id is set.
     */
    private void saveConfiguration() {
        final TitanFileAttachment fileAttachment = adapter.getAddedAttachment();

        if (fileAttachment != null) {
            showLoadingView();

            // The loading view stays up on success, since completion passes to the listener; it is
            // hidden on failure or when the user cancels the upload dialog.
            uploadAttachment(fileAttachment, (fileUploaded, mediaId) -> {
                if (fileUploaded) {
                    notifyListenerFormCompletion(mediaId);
                } else {
                    hideLoadingView();
                    showError(R.string.could_not_upload_attachment);
                }
            }, this::hideLoadingView);
            return;
        }

        if (adapter.getOriginalAttachment() != null) {
            notifyListenerFormCompletion(asset.getMedia().id);
            return;
        }

        notifyListenerFormCompletion(null);
    }

    /**
     * Reads the attachment's bytes, shows a cancellable progress dialog and starts the upload
     * through MediaApi, reporting the outcome to the given listener. If the bytes cannot be read,
     * an error is shown and neither listener is called.
     */
    protected void uploadAttachment(@NonNull TitanFileAttachment fileAttachment,
                                    UploadAttachmentListener listener,
                                    UploadAttachmentCancelListener cancelListener) {
        byte[] attachmentBytes = fileAttachment.getBytes(getContext());
        if (attachmentBytes == null) {
            showError(R.string.file_read_error);
            hideLoadingView();
            return;
        }

        uploadingDialog = UploadingDialog.newDialog(getContext(),
                getString(R.string.uploading_your_document) + "\n" + getString(R.string.this_may_take_several_minutes_for_file),
                () -> {
                    // Cancelling does nothing before the call has executed or after it has
                    // finished and been cleared; only a real cancellation notifies cancelListener.
                    if (uploadAttachmentCall != null && uploadAttachmentCall.isExecuted()) {
                        uploadAttachmentCall.cancel();
                        if (cancelListener != null) cancelListener.cancelled();
                    }
                });

        uploadingDialog.show();

        MediaApi mediaApi = ApiCache.mediaApi();
        long startTimeMs = currentTimeMillis();

        // The asset's current name, not the name being edited in the form, is sent with the file.
        uploadAttachmentCall = mediaApi.uploadMedia(
                attachmentBytes,
                asset.getName(),
                false,
                new ProgressUIListener() {
                    @Override
                    public void onUIProgressStart(long totalBytes) {
                        uploadingDialog.progress.setProgress(0);
                        super.onUIProgressStart(totalBytes);
                    }

                    @Override
                    public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                        // percent is a fraction, so 0.456 becomes 45; a value of 1.0 gives 100,
                        // which is held at 99 so the bar only reaches 100 in onUIProgressFinish.
                        int progress = (int) (percent * 100f);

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

                        // keep the dialog visible briefly when the upload finished quickly
                        long delta = currentTimeMillis() - startTimeMs;

                        uploadingDialog.progress.setProgress(100);

                        // For example, an upload that took 1200 ms leaves the full bar visible for
                        // another 500 ms, while one that took 3000 ms is dismissed at once.
                        if (delta < 2000) {
                            new Handler().postDelayed(uploadingDialog::dismissDialog, 500);
                        } else {
                            uploadingDialog.dismissDialog();
                        }

                        // Clearing the call makes a later press of the dialog's cancel action a
                        // no-op.
                        uploadAttachmentCall = null;
                    }
                },
                (success, json) -> {
                    // This listener is the method parameter, not the fragment's field, so a null
                    // callback silently drops the result.
                    if (listener == null) return;

                    // json is only read on success, so a failed response never touches it.
                    String newMediaId = success ? json.optString("id", null) : null;

                    // A successful response with a blank or missing id is reported as a failed
                    // upload, as is a failed request.
                    if (!isEmptyOrWhitespace(newMediaId)) {
                        listener.fileUploaded(true, newMediaId);
                    } else {
                        listener.fileUploaded(false, null);
                    }
                });
    }

    /**
     * Starts from a copy built from the original asset and overrides only the values the adapter
     * supplies, so any null value keeps the original; newMediaId is null when no new media was
     * uploaded.
     */
    private void notifyListenerFormCompletion(String newMediaId) {
        String name             = adapter.getName();
        String description      = adapter.getDescription();
        String orgUnitId        = adapter.getOrgUnitId();
        String orgUnitName      = adapter.getOrgUnitName();
        TitanDeviceCategory category = adapter.getCategory();

        // The local name shadows the field, so this.asset is needed to reach the source asset.
        TitanUpdatedAssetTag asset = new TitanUpdatedAssetTag(this.asset);

        if (name != null) asset.setName(name);
        if (description != null) asset.setDescription(description);
        if (newMediaId != null) asset.setNewMediaId(newMediaId);
        if (category != null) asset.setCategory(category);

        // The org unit is replaced only when both id and name are non-blank, so a half-filled pair
        // never reaches the update.
        if (isNotBlank(orgUnitId) && isNotBlank(orgUnitName)) {
            asset.setOrgUnitId(orgUnitId);
            asset.setOrgUnitName(orgUnitName);
        }

        if (this.listener != null) {
            this.listener.assetDetailsUpdated(asset);
        }
    }

    /**
     * Called by the adapter as the form changes; storing the flag before reloading the menu lets
     * inflateMenu enable or disable the save item to match.
     */
    @Override
    public void shouldSaveBeEnabled(boolean saveEnabled) {
        this.saveEnabled = saveEnabled;
        reloadOptionsMenu();
    }

    @Override
    public void assignSiteSelected() {
        // A null org unit from the picker leaves the adapter's current one unchanged.
        goToFragment(EditDeviceSelectOrgUnitFragment.newInstance(deviceStore, orgUnit -> {
            if (orgUnit != null) {
                adapter.setOrgUnit(orgUnit);
            }
        }));
    }

    @Override
    public void assignCategorySelected() {
        // As with the org unit, a null category leaves the adapter's current category in place.
        goToFragment(EditDeviceSelectCategoryFragment.newInstance(deviceStore, category -> {
            if (category != null) {
                adapter.setCategory(category);
            }
        }));
    }

    @Override
    public void addPhotoSelected() {
        // Returns quietly when detached, since the dialog needs an activity.
        if (getActivity() == null) return;

        new AlertDialog.Builder(getActivity())
                .setItems(R.array.image_options, this)
                .create()
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (getContext() == null) return;

        switch (which) {
            // Camera flow: use the camera when permission is granted; on a first request ask
            // directly; after a recorded denial, show an error if the permission is silenced,
            // otherwise ask again.
            case PICTURE_OPTION:
                if (permissionsGranted(getContext(), Manifest.permission.CAMERA)) {
                    openPhotoCapture();
                } else if (!hasDeniedCameraPermissionBefore) {
                    // which is 0 for this option, so the request code is 0 and matches
                    // PICTURE_OPTION in onRequestPermissionsResult.
                    requestPermissions(new String[] { Manifest.permission.CAMERA },
                            which * 3);
                } else if (permissionsSilenced(getActivity(),
                        Manifest.permission.CAMERA)) {
                    showError(R.string.camera_permission_error_generic);
                } else {
                    requestPermissions(new String[] { Manifest.permission.CAMERA },
                            which * 3);
                }
                break;
            case GALLERY_OPTION:
                selectedChooseFile();
                break;
        }
    }

    /**
     * Follows the same grant, silenced, request order as the camera branch but without the denial
     * flag; the answer arrives in onRequestPermissionsResult under CHOOSE_FILE_OPTION.
     */
    private void selectedChooseFile() {
        if (permissionsGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // if we have permissions go ahead and show the image selector
            dispatchOpenImageSelectorIntent(this);
        } else if (permissionsSilenced(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // failed due to silenced permission
            showError(R.string.storage_permissions_error);
        } else {
            // seems we do not have the permissions
            // request for permission
            requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                    CHOOSE_FILE_OPTION);
        }
    }

    /**
     * If creating the file throws, the error is only logged, no capture starts and
     * currentMediaPath keeps its previous value.
     */
    public void openPhotoCapture() {
        try {
            if (getContext() == null) return;

            File image = createImageFile(getContext());

            // remembered so the captured image can be read back in onActivityResult
            currentMediaPath = image.getAbsolutePath();
            dispatchTakePictureIntent(this, image);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A plain camera denial sets the static flag so the next attempt first checks for a
        // silenced permission; a denied storage request that is not silenced does nothing.
        if (requestCode == PICTURE_OPTION) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openPhotoCapture();
            } else if (permissionsSilenced(getActivity(),
                    Manifest.permission.CAMERA)) {
                showError(R.string.camera_permission_error_generic);
            } else {
                hasDeniedCameraPermissionBefore = true;
            }
        } else if (requestCode == CHOOSE_FILE_OPTION) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchOpenImageSelectorIntent(this);
            } else if (permissionsSilenced(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showError(R.string.storage_permissions_error);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // File type checks run in order: unsupported types show an error; downloaded and Google
        // Drive files are taken only when they are images and keep their picked uri; other image
        // or jpg types get their path resolved and orientation corrected, and that path becomes
        // the uri. Any other type is ignored with no message.
        if (requestCode == IMAGE_SELECTOR_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                Uri uri = intent.getData();
                String filetype = MediaUtils.getFileType(getContext(), uri);
                if (filetype == null || filetype.contains("null") || filetype.contains("vnd.google-apps.map")
                        || filetype.contains("audio")) {
                    showError(R.string.file_read_error);
                } else {
                    if (filetype.contains("downloaded")) {
                        if (filetype.contains("image")) {
                            Bitmap bitmap = decodeImage(uri);
                            Bitmap thumbnail = MediaUtils.generateThumbnail(bitmap);

                            // true marks the file as coming from the file system, so
                            // deletedAttachment leaves it on disk.
                            adapter.setAttachment(new TitanFileAttachment(uri, bitmap, thumbnail, true));
                        }
                    } else if (filetype.contains("googledrive")) {
                        if (filetype.contains("image")) {
                            Bitmap bitmap = decodeImage(uri);
                            Bitmap thumbnail = MediaUtils.generateThumbnail(bitmap);

                            adapter.setAttachment(new TitanFileAttachment(uri, bitmap, thumbnail, true));
                        }
                    } else if (filetype.contains("image") || filetype.contains("jpg")) {
                        Bitmap bitmap = decodeImage(uri);

                        String imagePath = MediaUtils.getPath(getContext(), uri);

                        bitmap = MediaUtils.correctOrientation(imagePath, bitmap);
                        Bitmap thumbnail = MediaUtils.generateThumbnail(bitmap);

                        adapter.setAttachment(new TitanFileAttachment(Uri.parse(imagePath), bitmap, thumbnail, true));

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                showError(R.string.file_read_error);
            }
        } else if (requestCode == TAKE_PICTURE_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Reads the capture back from the file whose path openPhotoCapture stored.
                Bitmap bitmap = BitmapFactory.decodeFile(currentMediaPath, options);

                // If nothing could be read from the file, fall back to the bitmap
                // provided in the extras of the intent and store it in the file.
                if ((bitmap == null) && (intent != null) && (intent.getExtras() != null)) {
                    Bundle extras = intent.getExtras();
                    bitmap = (Bitmap) extras.get("data");
                    MediaUtils.saveImageToFile(currentMediaPath, bitmap);
                }

                if (bitmap != null) {
                    bitmap = MediaUtils.correctOrientation(currentMediaPath, bitmap);
                    Bitmap thumbnail = MediaUtils.generateThumbnail(bitmap);
                    // false marks this as a file the capture flow created, which deletedAttachment
                    // removes from disk.
                    adapter.setAttachment(new TitanFileAttachment(Uri.parse(currentMediaPath), bitmap, thumbnail, false));
                } else {
                    showError(R.string.file_read_error);
                }
            } catch (Exception e) {
                // Exceptions here are only logged; unlike the null-bitmap case, no error message
                // is shown.
                e.printStackTrace();
            } finally {
                // The path is cleared whether or not decoding succeeds, so each capture result is
                // handled once.
                currentMediaPath = null;
            }
        }
    }

    @Override
    public void deletedAttachment(TitanFileAttachment titanFileAttachment) {
        try {
            currentMediaPath = null;

            // Only files from the camera flow are deleted; picked files stay in place, and
            // deleteQuietly ignores a file that is already gone.
            if (titanFileAttachment != null && !titanFileAttachment.isFromFileSystem) {
                FileUtils.deleteQuietly(new File(titanFileAttachment.uri.getPath()));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getTitleStringId() {
        return R.string.edit_asset;
    }

    /**
     * Receives the completed update only after any needed upload has succeeded.
     */
    public interface EditAssetDetailsListener {
        void assetDetailsUpdated(TitanUpdatedAssetTag updatedAsset);
    }

    /**
     * Called with true and the id for an upload whose response has a non-blank id, otherwise with
     * false and null.
     */
    protected interface UploadAttachmentListener {
        void fileUploaded(boolean uploaded, String mediaId);
    }

    /**
     * Called only when an upload that has executed is cancelled from the dialog.
     */
    protected interface UploadAttachmentCancelListener {
        void cancelled();
    }
}
