/*
 * Static helpers that launch camera, video-recording and document-picker activities from a
 * fragment. Each launch is tagged with one of the request-code constants, so the fragment's result
 * handler can tell the results apart. The capture methods give the camera app an output URI for a
 * file the caller supplies, and return whether an activity was started. The picker methods always
 * start a chooser and return nothing.
 */
package swipe.android.titanHst.data;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;

import swipe.android.titanHst.R;

/**
 * Static helpers for starting application level intents
 */

public class ApplicationIntentManager {

    private static final String TAG = "ApplicationIntentManager";

    /**
     * Request codes passed to startActivityForResult; they must stay distinct for the results to
     * be told apart.
     */
    public static final int GALLERY = 1;
    public static final int REQUEST_IMAGE_CAPTURE = 2;
    public static final int PICK_FILE = 3;
    public static final int REQUEST_VIDEO_CAPTURE = 4;

    public static boolean dispatchTakePictureIntent(Fragment fragment, File newFile) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The context is needed both for resolveActivity and for building the URI, so without it
        // nothing is started.
        if (fragment.getContext() == null) return false;

        // resolveActivity returns null when no installed app handles the action; false is returned
        // without starting anything.
        if (takePictureIntent.resolveActivity(fragment.getContext().getPackageManager()) != null) {

            if (newFile == null) {
                Log.e(TAG, "dispatchTakePictureIntent: unable to open photo capture 1!!!!!!!!");
                return false;
            }

            Uri photoUri;
            if (Build.VERSION.SDK_INT <= 23) {
                photoUri = Uri.fromFile(newFile);
            } else {
                photoUri = FileProvider.getUriForFile(fragment.getContext(),
                        fragment.getContext().getPackageName() + ".provider",
                        newFile);
            }
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            // setFlags replaces any existing flags. It grants the receiving camera app write
            // access to the output URI.
            takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            fragment.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);

        } else {
            Log.e(TAG, "dispatchTakePictureIntent: unable to open photo capture 2!!!!!!!!");
            return false;
        }

        return true;
    }

    public static boolean dispatchRecordVideoIntent(Fragment fragment, File newFile) {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        if (fragment.getContext() == null) return false;

        if (takeVideoIntent.resolveActivity(fragment.getContext().getPackageManager()) != null) {

            if (newFile == null) {
                Log.e(TAG, "dispatchTakePictureIntent: unable to open video capture 1!!!!!!!!");
                return false;
            }

            Uri videoUri;
            if (Build.VERSION.SDK_INT <= 23) {
                videoUri = Uri.fromFile(newFile);
            } else {
                videoUri = FileProvider.getUriForFile(fragment.getContext(),
                        fragment.getContext().getPackageName() + ".provider",
                        newFile);
            }

            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
            // For this extra, 0 requests the low-quality capture setting.
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

            takeVideoIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            fragment.startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);

        } else {
            Log.e(TAG, "dispatchTakePictureIntent: unable to open video capture 2!!!!!!!!");
            return false;
        }

        return true;
    }

    public static void dispatchOpenImageSelectorIntent(Fragment fragment) {
        String[] mimeTypes = pickImageMimeTypes();

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
        if (mimeTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        // Allows documents that are not stored on the device, not only local files.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        // Wrapped in a chooser titled from a string resource; the result comes back under the
        // GALLERY code.
        Intent chooser = Intent.createChooser(intent, fragment.getString(R.string.choose_from_gallery));
        fragment.startActivityForResult(chooser, GALLERY);
    }

    public static void dispatchOpenFileIntent(Fragment fragment) {
        String[] mimeTypes = pickFileMimeTypes();

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
        if (mimeTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(intent, fragment.getString(R.string.pick_a_file));
        fragment.startActivityForResult(chooser, PICK_FILE);
    }

    private static String[] pickImageMimeTypes() {
        return new String[]{"image/*"};
    }

    /**
     * Office, PDF, RTF, plain-text and CSV documents, plus any image or video.
     */
    private static String[] pickFileMimeTypes() {
        return new String[]{"application/msword", "application/pdf", "application/rtf", "application/vnd.ms-excel", "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "image/*", "video/*", "text/plain", "text/comma-separated-values", "text/csv"};
    }

}
