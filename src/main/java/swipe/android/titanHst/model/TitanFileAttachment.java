/*
 * Represents something to attach: a file or content Uri, a remote url, or an in-memory Bitmap.
 * getBytes loads its content once and caches it. convertAttachmentToBytes tries several sources in
 * turn, each fallback running only after the previous one throws.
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
import org.apache.commons.io.IOUtils;

import swipe.android.titanHst.utils.MediaUtils;

public class TitanFileAttachment {
    private static final String TAG = "TitanFileAttachment";

    public final String url;
    public final Uri uri;
    public final TitanDocumentType type;
    public final Bitmap image;
    public final Bitmap previewImage;
    public final boolean isFromFileSystem;
    /**
     * Filled by getBytes on first use; a null result leaves it null, so a failed load is retried
     * on the next call.
     */
    private byte[] attachmentBytes;
    public String title;

    public TitanFileAttachment(Uri uri, TitanDocumentType type, boolean isFromFileSystem) {
        this.uri = uri;
        this.url = null;
        this.image = null;
        this.previewImage = null;
        this.type = type;
        this.isFromFileSystem = isFromFileSystem;
    }

    public TitanFileAttachment(TitanFile file, TitanDocumentType type) {
        this.url = file.url;
        // The uri is parsed from the file's url only when that url is not null.
        this.uri = this.url == null ? null : Uri.parse(this.url);
        this.image = null;
        this.type = type;
        this.previewImage = null;
        this.isFromFileSystem = false;
    }

    public TitanFileAttachment(String url, TitanDocumentType type) {
        this.url = url;
        this.uri = null;
        this.image = null;
        this.type = type;
        this.previewImage = null;
        this.isFromFileSystem = false;
    }

    /**
     * Bitmap plus url form; the type is always IMAGE and the uri is parsed from the url.
     */
    public TitanFileAttachment(Bitmap image, String url) {
        this.url = url;
        this.image = image;
        this.previewImage = null;
        this.uri = Uri.parse(url);
        this.isFromFileSystem = false;
        this.type = TitanDocumentType.IMAGE;
    }

    public TitanFileAttachment(Uri uri, Bitmap image, Bitmap previewImage, boolean isFromFileSystem) {
        this.uri = uri;
        this.url = null;
        this.image = image;
        this.previewImage = previewImage;
        this.type = TitanDocumentType.IMAGE;
        this.isFromFileSystem = isFromFileSystem;
    }

    /**
     * Lazily computes and caches the bytes; the Context is needed only for the resolver-based
     * fallbacks.
     */
    public byte[] getBytes(Context context) {
        if (this.attachmentBytes == null) {
            this.attachmentBytes = convertAttachmentToBytes(context);
        }
        return this.attachmentBytes;
    }

    /**
     * Order of attempts: compress the bitmap if there is one, else read the uri path as a local
     * file; then read the path MediaUtils resolves; then open the uri through the content
     * resolver; then open a typed asset descriptor. If all of these fail, the result is null.
     */
    private byte[] convertAttachmentToBytes(Context context) {
        try {
            if (this.image != null) {
                return MediaUtils.bitmapToByteArray(this.image);
            } else {
                return FileUtils.readFileToByteArray(new File(this.uri.getPath()));
            }
        } catch (Exception e) {
            // fall back to the resolved file path
            e.printStackTrace();
            try {
                String path = MediaUtils.getPath(context, this.uri);
                return FileUtils.readFileToByteArray(new File(path));
            } catch (Exception e1) {
                // fall back to reading through the content resolver
                e1.printStackTrace();
                try {
                    InputStream in = context.getContentResolver().openInputStream(this.uri);
                    try {
                        return getBytes(in);
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    try {
                        // find input stream for attachment bytes
                        ContentResolver cr = context.getContentResolver();
                        String[] streamTypes = cr.getStreamTypes(this.uri, "*/*");

                        if (streamTypes == null || streamTypes.length < 1) {
                            // A null or empty list is turned into an exception so control reaches
                            // the final catch and returns null.
                            throw new Exception();
                        }

                        AssetFileDescriptor fd;
                        fd = cr.openTypedAssetFileDescriptor(this.uri, streamTypes[0], null);
                        InputStream fdIn = fd.createInputStream();
                        try {
                            return getBytes(fdIn);
                        } finally {
                            IOUtils.closeQuietly(fdIn);
                            // The descriptor is closed after its stream, in finally, so both are
                            // released even if reading fails.
                            fd.close();
                        }
                    } catch (Exception e3) {
                        // application could not access attachment
                        e3.printStackTrace();
                        return null;
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            // Only covers an OutOfMemoryError from the bitmap compression or the first file read;
            // a sibling catch does not apply to errors thrown inside the other catch block.
            return null;
        }
    }

    /**
     * Reads the stream to its end, up to 1024 bytes per read, and returns the gathered bytes; e.g.
     * a 2500-byte stream might arrive as 1024, 1024 and 452 before read returns -1. The stream is
     * not closed here, which is why callers close it in finally.
     */
    private byte[] getBytes(InputStream is) throws IOException {

        int len;
        int size = 1024;
        byte[] buf;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        buf = new byte[size];
        while ((len = is.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        buf = bos.toByteArray();

        return buf;
    }
}
