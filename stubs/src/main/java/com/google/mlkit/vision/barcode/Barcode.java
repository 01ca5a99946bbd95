// Stand-in for ML Kit's Barcode: a code read from an image.
package com.google.mlkit.vision.barcode;

public class Barcode {
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_QR_CODE = 256;

    private final int format;
    private final String rawValue;

    /** Stand-in only. */
    public Barcode(int format, String rawValue) {
        this.format = format;
        this.rawValue = rawValue;
    }

    public String getDisplayValue() {
        return rawValue;
    }
}
