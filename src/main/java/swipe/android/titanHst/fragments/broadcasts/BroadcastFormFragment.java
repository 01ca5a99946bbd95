/*
 * Lets a broadcast form attach a photo, a video or a picked file. A three-item dialog sends each
 * choice through a runtime permission check. It then launches a camera, recorder or file picker
 * intent, and onActivityResult turns the returned file into a TitanFileAttachment that it passes
 * to updateWithAttachment. Camera captures write to a file created beforehand, and
 * currentMediaPath holds that file's path between the launch and the result, so a capture result
 * only makes sense after openPhotoCapture or openVideoCapture has run. A denied permission either
 * leads to a new request or to an error, depending on what permissionsSilenced reports.
 */
package swipe.android.titanHst.fragments.broadcasts;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import swipe.android.titanHst.R;
import swipe.android.titanHst.data.ApplicationIntentManager;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanFileAttachment;
import swipe.android.titanHst.utils.MediaUtils;

/**
 * This class contains base methods used to create a broadcast
 *
 */
public class BroadcastFormFragment extends BaseFragment implements DialogInterface.OnClickListener {

    /**
     * These values are the list positions in R.array.file_options, because onClick receives the
     * tapped position as which. They also produce the permission request codes: 0 for photo, 3 for
     * video and 2 for gallery.
     */
    private static final int PICTURE_OPTION = 0;
    private static final int VIDEO_OPTION = 1;
    private static final int GALLERY_OPTION = 2;

    /**
     * Absolute path of the file created for the pending camera capture. It is set just before the
     * capture intent is dispatched, and read and then cleared when the result arrives.
     */
    private String currentMediaPath;

    /**
     * Static, so one denial is remembered across every instance of this fragment for the life of
     * the process. It is set only when a camera request is denied while the prompt is not
     * silenced; after that, a tap checks for silencing before asking again.
     */
    private static boolean hasDeniedCameraPermissionBefore;
    /**
     * Kept so that a second tap cannot stack another dialog on top of one already showing.
     */
    private AlertDialog attachmentDialog;



    protected void showAttachmentDialog() {

        // Without an attached activity there is no context to build the dialog from.
        if(getActivity() == null) {
            return;
        }

        // A new dialog opens only when none exists or the last one was dismissed, so repeated taps
        // while it is showing do nothing.
        if ((attachmentDialog == null) || (!attachmentDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setItems(R.array.file_options, this).create();

            // show() builds and displays the dialog, and keeping the instance is what lets the
            // check above see that it is still on screen.
            attachmentDialog = builder.show();
        }
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Permission checks need a context, so a tap that arrives after the fragment has detached
        // is ignored.
        if (getContext() == null) {
            return;
        }

        switch (which) {

            case PICTURE_OPTION:
            case VIDEO_OPTION:

                if (ApplicationPermissionsManager.permissionsGranted(getContext(), Manifest.permission.CAMERA)) {

                    if (which == PICTURE_OPTION) {
                        openPhotoCapture();
                    } else {
                        openVideoCapture();
                    }

                } else {

                    // On the first attempt the request is always made. Only after an earlier
                    // denial that was not silenced does a silenced prompt become an error instead
                    // of a request.
                    if (hasDeniedCameraPermissionBefore) {
                        if (ApplicationPermissionsManager.permissionsSilenced(getActivity(), Manifest.permission.CAMERA)) {

                            showError(R.string.camera_permission_error);
                            break;

                        }

                    }
                    // The request code is which * 3, giving 0 for a photo and 3 for a video. This
                    // keeps both apart from the gallery code 2, so onRequestPermissionsResult can
                    // tell them apart.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, which * 3);
                }

                break;

            case GALLERY_OPTION:

                if (ApplicationPermissionsManager.permissionsGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    ApplicationIntentManager.dispatchOpenFileIntent(this);

                } else {
                    // If the prompt can still be shown, storage access is requested with code 2
                    // and the case ends. The error below is reached only when the request is
                    // silenced.
                    if (!ApplicationPermissionsManager.permissionsSilenced(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {

                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, GALLERY_OPTION);
                        break;

                    }

                    showError(R.string.storage_permissions_error);
                }

                break;

            default:
                break;


        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 0 is the photo request from onClick, since PICTURE_OPTION * 3 = 0.
        if (requestCode == PICTURE_OPTION) {

            // An empty grantResults array counts as a denial, as it does when the request is
            // interrupted.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                openPhotoCapture();

            } else {
                if (ApplicationPermissionsManager.permissionsSilenced(getActivity(), Manifest.permission.CAMERA)) {
                    showError(R.string.camera_permission_error);
                } else {
                    // A denial while the prompt is still available only sets the flag. No error is
                    // shown, and the next tap will try again.
                    hasDeniedCameraPermissionBefore = true;
                }
            }

        } else if (requestCode == PICTURE_OPTION + (3 * VIDEO_OPTION)) {

            // Code 3 matches VIDEO_OPTION * 3 from onClick: 0 + 3 * 1 = 3.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                openVideoCapture();

            } else {
                if (ApplicationPermissionsManager.permissionsSilenced(getActivity(), Manifest.permission.CAMERA)) {
                    showError(R.string.camera_permission_error);
                } else {
                    hasDeniedCameraPermissionBefore = true;
                }
            }

        } else if (requestCode == GALLERY_OPTION) {
            // A denied storage request shows an error only when it is silenced; otherwise nothing
            // further happens.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                ApplicationIntentManager.dispatchOpenFileIntent(this);
            } else if (ApplicationPermissionsManager.permissionsSilenced(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showError(R.string.storage_permissions_error);
            }
        }

    }

    /**
     * Creates the destination file and records its path before dispatching, because the result
     * handler decodes from that path first and uses the returned intent only as a fallback.
     */
    public void openPhotoCapture() {

        try {

            File photoFile = MediaUtils.createImageFile(getContext());
            currentMediaPath = photoFile.getAbsolutePath();
            ApplicationIntentManager.dispatchTakePictureIntent(this, photoFile);

        } catch (IOException e) {
            // If the file cannot be created, the capture stops before any intent is sent, and
            // currentMediaPath keeps its previous value.
            e.printStackTrace();
            showError(R.string.file_read_error);
        }
    }


    /**
     * Uses the same order as openPhotoCapture. The recorded video is found only through
     * currentMediaPath, because the result handler does not read the returned intent for this
     * case.
     */
    public void openVideoCapture()  {

        try {
            File videoFile = MediaUtils.createVideoFile(getContext());

            currentMediaPath = videoFile.getAbsolutePath();

            ApplicationIntentManager.dispatchRecordVideoIntent(this, videoFile);

        } catch (IOException e) {
            e.printStackTrace();
            showError(R.string.file_read_error);
        }
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Each case ignores results that are not OK, so a cancelled picker or camera leaves the
        // form unchanged. For the camera cases, currentMediaPath then stays as it was set.
        switch (requestCode) {

            // Picked file
            case ApplicationIntentManager.PICK_FILE:

                if (resultCode == Activity.RESULT_OK) {

                    try {

                        Uri fileUri = data.getData();

                        // The rest of this case classifies the file only by substrings of the
                        // string that MediaUtils.getFileType returns.
                        String mediaType = MediaUtils.getFileType(getContext(), fileUri);

                        // A null type, or one containing null, vnd.google-apps.map or audio, is
                        // rejected with an error before any attachment is built.
                        if ((mediaType == null) || mediaType.contains("null")
                                || mediaType.contains("vnd.google-apps.map") || mediaType.contains("audio")) {
                            showError(R.string.file_read_error);
                            return;
                        }

                        // Downloaded and Google Drive files keep the original content Uri. Only
                        // the local branch further down replaces it with a path from
                        // MediaUtils.getPath.
                        if (mediaType.contains("downloaded")) {

                            if (mediaType.contains("image")) {
                                // Images are decoded into a full bitmap plus a thumbnail, while
                                // videos and all other types become typed attachments with no
                                // bitmap.
                                InputStream inputStream = getActivity().getContentResolver().openInputStream(fileUri);
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                inputStream.close();
                                Bitmap thumbnail = MediaUtils.generateThumbnail(bitmap);

                                TitanFileAttachment attachment = new TitanFileAttachment(fileUri, bitmap, thumbnail, true);
                                updateWithAttachment(attachment);

                            } else if (mediaType.contains("video")) {
                                TitanFileAttachment attachment = new TitanFileAttachment(fileUri, TitanDocumentType.VIDEO, true);
                                updateWithAttachment(attachment);

                            } else {
                                TitanFileAttachment attachment = new TitanFileAttachment(fileUri, TitanDocumentType.DOCUMENT, true);
                                updateWithAttachment(attachment);
                            }

                        } else if(mediaType.contains("googledrive")) {
                            if (mediaType.contains("image")) {
                                InputStream inputStream = getActivity().getContentResolver().openInputStream(fileUri);
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                inputStream.close();
                                Bitmap thumbnail = MediaUtils.generateThumbnail(bitmap);

                                TitanFileAttachment attachment = new TitanFileAttachment(fileUri, bitmap, thumbnail, true);
                                updateWithAttachment(attachment);

                            } else if (mediaType.contains("video")) {
                                TitanFileAttachment attachment = new TitanFileAttachment(fileUri, TitanDocumentType.VIDEO, true);
                                updateWithAttachment(attachment);

                            } else {
                                TitanFileAttachment attachment = new TitanFileAttachment(fileUri, TitanDocumentType.DOCUMENT, true);
                                attachment.getBytes(getContext());
                                updateWithAttachment(attachment);
                            }
                        } else {

                            // In this branch video is tested before image, jpg also counts as an
                            // image, and anything else becomes a DOCUMENT.
                            if (mediaType.contains("video")) {
                                String path = MediaUtils.getPath(getContext(), fileUri);
                                TitanFileAttachment attachment = new TitanFileAttachment(Uri.parse(path), TitanDocumentType.VIDEO, true);
                                updateWithAttachment(attachment);

                            } else if (mediaType.contains("image") || mediaType.contains("jpg")) {
                                InputStream inputStream = getActivity().getContentResolver().openInputStream(fileUri);
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                inputStream.close();
                                String path = MediaUtils.getPath(getContext(), fileUri);
                                // Orientation is corrected using the resolved path, so the bitmap
                                // and thumbnail are upright before the attachment is built.
                                bitmap = MediaUtils.correctOrientation(path, bitmap);
                                Bitmap thumbnail = MediaUtils.generateThumbnail(bitmap);

                                TitanFileAttachment attachment = new TitanFileAttachment(Uri.parse(path), bitmap, thumbnail, true);
                                updateWithAttachment(attachment);

                            } else {
                                TitanFileAttachment attachment = new TitanFileAttachment(fileUri, TitanDocumentType.DOCUMENT, true);
                                updateWithAttachment(attachment);
                            }
                        }


                    } catch (Exception e) {
                        // Any failure in this case, including decoding or stream errors, ends in
                        // the same file read error.
                        e.printStackTrace();
                        showError(R.string.file_read_error);
                    }
                }
                break;

            // Taken picture
            case ApplicationIntentManager.REQUEST_IMAGE_CAPTURE:

                if (resultCode == Activity.RESULT_OK) {

                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // ARGB_8888 asks the decoder for full colour, at four bytes per pixel.
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                        Bitmap bitmap = BitmapFactory.decodeFile(currentMediaPath, options);

                        // If the camera did not write the file, the bitmap from the result's data
                        // extra is used instead and saved to the expected path. This way the
                        // orientation correction and the attachment below still refer to a real
                        // file.
                        if ((bitmap == null) && (data != null) && (data.getExtras() != null)) {

                            bitmap = (Bitmap) data.getExtras().get("data");

                            MediaUtils.saveImageToFile(currentMediaPath, bitmap);
                        }

                        // Reached with null only when neither the file nor the data extra gave a
                        // bitmap.
                        if (bitmap == null) {
                            showError(R.string.file_read_error);
                        } else {

                            bitmap = MediaUtils.correctOrientation(currentMediaPath, bitmap);
                            Bitmap thumbnail = MediaUtils.generateThumbnail(bitmap);

                            TitanFileAttachment attachment = new TitanFileAttachment(Uri.parse(currentMediaPath), bitmap, thumbnail, false);
                            updateWithAttachment(attachment);

                        }

                    } catch (Exception e) {
                        // Failures here are only logged; unlike the other cases, no error is
                        // shown.
                        e.printStackTrace();
                    } finally {
                        // Cleared whether or not decoding succeeded, so a later result cannot
                        // reuse this capture's path.
                        currentMediaPath = null;
                    }
                }

                break;

            // Picked gallery media
            case ApplicationIntentManager.GALLERY:

                if (resultCode == Activity.RESULT_OK) {

                    try {
                        Uri videoUri = data.getData();

                        // The choice depends on the text of the Uri path. A path containing video
                        // becomes a video attachment and one containing images a bitmap
                        // attachment; any other path adds nothing.
                        if (videoUri.getPath().contains("video")) {
                            String path = MediaUtils.getPath(getContext(), videoUri);

                            TitanFileAttachment attachment = new TitanFileAttachment(Uri.parse(path), TitanDocumentType.VIDEO, false);
                            updateWithAttachment(attachment);

                        } else if (videoUri.getPath().contains("images")) {
                            InputStream inputStream = getActivity().getContentResolver().openInputStream(videoUri);
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                            String path = MediaUtils.getPath(getContext(), videoUri);
                            bitmap = MediaUtils.correctOrientation(path, bitmap);
                            Bitmap thumbnail = MediaUtils.generateThumbnail(bitmap);

                            TitanFileAttachment attachment = new TitanFileAttachment(Uri.parse(path), bitmap, thumbnail, true);
                            updateWithAttachment(attachment);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        showError(R.string.file_read_error);
                    }
                }
                break;

            // Recorded video
            case ApplicationIntentManager.REQUEST_VIDEO_CAPTURE:

                if (resultCode == Activity.RESULT_OK) {

                    // currentMediaPath was set by openVideoCapture and the recorder wrote to that
                    // file, so the file is attached directly without reading the returned intent.
                    TitanFileAttachment attachment = new TitanFileAttachment(Uri.parse(currentMediaPath), TitanDocumentType.VIDEO, false);
                    updateWithAttachment(attachment);

                    currentMediaPath = null;
                }
                break;

            default:
                break;

        }
    }

    /**
     * Every successful branch above ends here. This base version ignores the attachment, so a form
     * has to override it to use the result.
     */
    protected void updateWithAttachment(TitanFileAttachment attachment) {}
}
