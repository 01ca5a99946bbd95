// Stand-in for Play services' vision Barcode: a code read from a camera frame.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int ALL_FORMATS = 0;
    public static final int QR_CODE = 256;
    public static final int TEXT = 7;

    public int format;
    public String rawValue;
    public String displayValue;
    public int valueFormat;

    /** Stand-in only. */
    public Barcode(int format, String value) {
        this.format = format;
        this.rawValue = value;
        this.displayValue = value;
        this.valueFormat = TEXT;
    }
}
