// Stand-in for Play services' BarcodeDetector: reads the text shown to the camera stand-in as a
// code of the first format asked for.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public final class BarcodeDetector extends Detector<Barcode> {
    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    protected SparseArray<Barcode> detect(String frameText) {
        SparseArray<Barcode> found = new SparseArray<>();
        if (frameText != null && !frameText.isEmpty()) {
            found.put(0, new Barcode(formats == Barcode.ALL_FORMATS ? Barcode.QR_CODE : Integer.lowestOneBit(formats), frameText));
        }
        return found;
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
