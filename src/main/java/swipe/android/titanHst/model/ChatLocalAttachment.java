/*
 * Holds an attachment picked for a chat message, either as a decoded bitmap or as a Uri, with a
 * title, a preview bitmap and a document type. getBytes converts it to bytes lazily and caches the
 * result. The conversion tries several sources in turn until one succeeds: encoding the bitmap,
 * reading the Uri path as a file, reading a path resolved by MediaUtils, opening a
 * content-resolver stream, and opening a typed asset file descriptor.
 */
package swipe.android.titanHst.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

import swipe.android.titanHst.utils.MediaUtils;

public class ChatLocalAttachment {
    private static final String TAG = ChatLocalAttachment.class.getSimpleName();
    /**
     * Filled on the first successful getBytes. A null result is not cached, so a failed conversion
     * is retried on the next call.
     */
    private byte[] attachmentBytes;

    public final TitanDocumentType type;
    public final Bitmap image;
    public final Bitmap previewImage;
    public final Uri uri;
    public String title;

    public ChatLocalAttachment(String title, Uri uri, Bitmap image, Bitmap previewImage, TitanDocumentType type) {
        this.uri = uri;
        this.title = title;
        this.image = image;
        this.previewImage = previewImage;
        this.type = type;
    }

    /**
     * The context is needed only by the fallback paths that resolve the Uri.
     */
    public byte[] getBytes(Context context) {
        if (attachmentBytes == null) {
            attachmentBytes = convertAttachmentToBytes(context);
        }
        return attachmentBytes;
    }

    private byte[] convertAttachmentToBytes(Context context) {
        try {
            // When a bitmap is present it is encoded and the Uri is not read. Otherwise the Uri
            // path is first treated as a plain file path.
            if (image != null) {
                return MediaUtils.bitmapToByteArray(image);
            } else {
                return FileUtils.readFileToByteArray(new File(uri.getPath()));
            }
        } catch (IOException ex0) {
            // Second attempt: let MediaUtils map the Uri to a filesystem path and read that file.
            try {
                return FileUtils.readFileToByteArray(new File(MediaUtils.getPath(context, uri)));
            } catch (Exception ex1) {
                // Third attempt: stream the content through the content resolver.
                // try-with-resources closes the stream.
                try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                    return getBytes(inputStream);
                } catch (IOException ex2) {
                    try {
                        ContentResolver contentResolver = context.getContentResolver();
                        String[] mimeTypes = contentResolver.getStreamTypes(uri, "*/*");
                        if (mimeTypes == null || mimeTypes.length < 1) throw new Exception();
                        AssetFileDescriptor afd = contentResolver.openTypedAssetFileDescriptor(uri, mimeTypes[0], null);
                        try (InputStream afdStream = afd.createInputStream()) {
                            return getBytes(afdStream);
                        }
                    } catch (Exception ex3) {
                        // All four failures are printed and null is returned, so callers must
                        // handle a null byte array.
                        ex0.printStackTrace();
                        ex1.printStackTrace();
                        ex2.printStackTrace();
                        ex3.printStackTrace();
                        return null;
                    }
                }
            }
        } catch (OutOfMemoryError ex) {
            return null;
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. For example, a 2500-byte stream
     * is written as 1024, 1024 and 452 bytes.
     */
    private byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        for (int len = 0; (len = inputStream.read(buffer)) != -1; ) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }
}
