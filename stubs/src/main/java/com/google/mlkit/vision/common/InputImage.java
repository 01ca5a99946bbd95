// Stand-in for ML Kit's InputImage: a camera frame or a bitmap to scan.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

public class InputImage {
    private final Image mediaImage;
    private final Bitmap bitmap;
    private final int rotationDegrees;

    /**
     * Accepts any rotation; ML Kit rejects values other than 0, 90, 180 or 270.
     */
    private InputImage(Image mediaImage, Bitmap bitmap, int rotationDegrees) {
        this.mediaImage = mediaImage;
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(image, null, rotationDegrees);
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(null, bitmap, rotationDegrees);
    }

    public Image getMediaImage() {
        return mediaImage;
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
