package swipe.android.titanHst.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for picked and captured media: file names, sizes, types and paths of content uris,
 * capture files, and bitmap scaling, rotation and encoding.
 */
public class MediaUtils {

    /**
     * Longest side of a thumbnail, in pixels.
     */
    private static final int THUMBNAIL_SIZE = 256;

    private MediaUtils() {
    }

    public interface AudioDownloadListener {
        /**
         * Called on the main thread with the downloaded file, or with null on failure.
         */
        void audioDownloaded(File audioFile);
    }

    /**
     * JPEG bytes of the bitmap at quality 90.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }

    /**
     * A copy scaled down so that its longer side is at most maxSize pixels. A smaller bitmap is
     * returned as it is; null gives null.
     */
    public static Bitmap compress(Bitmap bitmap, int maxSize) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxSize && height <= maxSize) {
            return bitmap;
        }
        float scale = Math.min((float) maxSize / width, (float) maxSize / height);
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    public static Bitmap generateThumbnail(Bitmap bitmap) throws IOException {
        return compress(bitmap, THUMBNAIL_SIZE);
    }

    /**
     * Rotates and mirrors the bitmap as the EXIF orientation of the file at path says. A null path,
     * an unreadable file or a normal orientation returns the bitmap unchanged.
     */
    public static Bitmap correctOrientation(String path, Bitmap bitmap) {
        if (path == null || bitmap == null) {
            return bitmap;
        }
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(270);
                matrix.postScale(-1, 1);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap to path as JPEG at quality 100. Failures are printed; nothing is thrown.
     */
    public static void saveImageToFile(String path, Bitmap bitmap) {
        if (path == null || bitmap == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A new empty JPEG file in the app's external pictures folder, for the camera to write into.
     */
    public static File createImageFile(Context context) throws IOException {
        return createMediaFile(context, Environment.DIRECTORY_PICTURES, "JPEG_", ".jpg");
    }

    /**
     * A new empty MP4 file in the app's external movies folder, for the recorder to write into.
     */
    public static File createVideoFile(Context context) throws IOException {
        return createMediaFile(context, Environment.DIRECTORY_MOVIES, "VIDEO_", ".mp4");
    }

    private static File createMediaFile(Context context, String type, String prefix, String suffix) throws IOException {
        if (context == null) {
            throw new IOException("No context");
        }
        File directory = context.getExternalFilesDir(type);
        if (directory == null) {
            // No external storage: the app's own files folder serves instead.
            directory = new File(context.getFilesDir(), type);
        }
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile(prefix + timeStamp + "_", suffix, directory);
    }

    /**
     * Where a uri comes from and its MIME type, as one string for substring tests: "downloaded "
     * for the downloads provider, "googledrive " for Google Drive, nothing for other sources,
     * followed by the MIME type. An unknown type reads "null".
     */
    public static String getFileType(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        String mimeType = null;
        if ("content".equals(uri.getScheme())) {
            mimeType = context.getContentResolver().getType(uri);
        }
        if (mimeType == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extension != null && extension.length() > 0) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
            }
        }

        String source = "";
        if (isDownloadsDocument(uri)) {
            source = "downloaded ";
        } else if (isGoogleDriveUri(uri)) {
            source = "googledrive ";
        }
        return source + mimeType;
    }

    /**
     * The file system path of a uri: file uris, external storage, downloads and media documents,
     * and content uris whose provider reports a data column. Returns null when none is known.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (context == null) {
            return null;
        }

        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            if (isExternalStorageDocument(uri)) {
                String[] split = documentId.split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + (split.length > 1 ? "/" + split[1] : "");
                }
                return null;
            }
            if (isDownloadsDocument(uri)) {
                if (documentId.startsWith("raw:")) {
                    return documentId.substring("raw:".length());
                }
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if (isMediaDocument(uri)) {
                String[] split = documentId.split(":");
                Uri contentUri;
                switch (split[0]) {
                    case "image":
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "video":
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "audio":
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        break;
                    default:
                        return null;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{split.length > 1 ? split[1] : ""});
            }
            return null;
        }

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            if (isGooglePhotosUri(uri)) {
                return uri.getLastPathSegment();
            }
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        final String column = MediaStore.MediaColumns.DATA;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The display name of the uri, or the last part of its path; fallback when neither is known.
     */
    public static String extractFileName(Context context, Uri uri, String fallback) {
        String name = queryDisplayName(context, uri);
        if (name == null && uri != null && uri.getPath() != null) {
            name = new File(uri.getPath()).getName();
        }
        if (name == null || name.length() == 0) {
            return fallback;
        }
        return name;
    }

    /**
     * The file name, shortened to maxLength characters with an ellipsis in the middle so that
     * the extension stays readable.
     */
    public static String extractFileName(Context context, Uri uri, int maxLength) {
        String name = extractFileName(context, uri, "");
        if (name.length() <= maxLength || maxLength < 5) {
            return name;
        }
        int tail = (maxLength - 3) / 2;
        int head = maxLength - 3 - tail;
        return name.substring(0, head) + "..." + name.substring(name.length() - tail);
    }

    /**
     * The size of the uri's content in readable form, such as "1.2 MB"; "" when not known.
     */
    public static String extractFileSize(Context context, Uri uri) {
        return extractFileSize(context, uri, "");
    }

    /**
     * The size of the uri's content in readable form, such as "1.2 MB"; fallback when not known.
     */
    public static String extractFileSize(Context context, Uri uri, String fallback) {
        if (context == null || uri == null) {
            return fallback;
        }
        long size = -1;
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    size = cursor.getLong(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (uri.getPath() != null) {
            File file = new File(uri.getPath());
            if (file.exists()) {
                size = file.length();
            }
        }
        if (size < 0) {
            return fallback;
        }
        return Formatter.formatShortFileSize(context, size);
    }

    private static String queryDisplayName(Context context, Uri uri) {
        if (context == null || uri == null || !"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Downloads the audio file at url into the cache folder. The listener is called on the main
     * thread with the file, or with null when the download fails.
     */
    public static void downloadAudioMessage(Context context, String url, AudioDownloadListener listener) {
        if (context == null || url == null) {
            if (listener != null) listener.audioDownloaded(null);
            return;
        }
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = String.valueOf(url.hashCode());
        }
        File file = new File(context.getCacheDir(), "audio_" + name);
        new DownloadFilesTask(file, url, new DownloadFilesTask.DownloadProgress() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(float progress, float total) {
            }

            @Override
            public void onError() {
                if (listener != null) listener.audioDownloaded(null);
            }

            @Override
            public void onComplete(File downloaded) {
                if (listener != null) listener.audioDownloaded(downloaded);
            }
        }).execute();
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    private static boolean isGoogleDriveUri(Uri uri) {
        String authority = uri.getAuthority();
        return authority != null && authority.startsWith("com.google.android.apps.docs.storage");
    }
}
