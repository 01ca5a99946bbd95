// Stand-in for ML Kit's BarcodeScanning: reads a frame of the camera stand-in (plane 0 holds
// the text of the code in view) as one code of the first format asked for. Bitmaps hold no
// readable code here and give no result.
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        int formats = options.getBarcodeFormats();
        int format = formats == Barcode.FORMAT_ALL_FORMATS ? Barcode.FORMAT_QR_CODE : Integer.lowestOneBit(formats);
        return new BarcodeScanner() {
            private boolean closed;

            @Override
            public com.google.android.gms.tasks.Task<List<Barcode>> process(InputImage image) {
                if (closed) {
                    return Tasks.forException(new IllegalStateException("This detector is already closed!"));
                }
                List<Barcode> found = new ArrayList<>();
                Image media = image.getMediaImage();
                if (media != null && media.getPlanes().length > 0) {
                    ByteBuffer buffer = media.getPlanes()[0].getBuffer();
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    if (bytes.length > 0) {
                        found.add(new Barcode(format, new String(bytes, StandardCharsets.UTF_8)));
                    }
                }
                return Tasks.forResult(found);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
