/*
 * Compresses strings or bytes with zlib deflate at best compression and inflates them back into a
 * String. Both directions use the platform default charset, so text round-trips only when compress
 * and decompress run with the same one.
 */
package swipe.android.titanHst.utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Compressor {

    private Compressor() {
    }

    public static byte[] compress(String data) {
        return compress(data.getBytes());
    }

    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        // A 32,767-byte scratch buffer; the loop drains the deflater one buffer at a time until it
        // is finished, so output of any length is collected.
        byte[] originalData = new byte[Short.MAX_VALUE];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (!deflater.finished()) {
            int size = deflater.deflate(originalData);
            out.write(originalData, 0, size);
        }
        deflater.end();
        return out.toByteArray();
    }

    public static String decompress(byte[] data) {
        if (data == null) {
            return null;
        } else if (data.length == 0) {
            return "";
        }

        Inflater inflater = new Inflater();
        inflater.setInput(data, 0, data.length);

        List<Byte> decompressed = new ArrayList<>();
        try {
            while (!inflater.finished()) {
                // Each pass inflates into a buffer the size of the compressed input, so output
                // larger than the input takes several passes.
                byte[] fromInflate = new byte[data.length];
                int size = inflater.inflate(fromInflate);

                for (int i = 0; i < size; i++) {
                    decompressed.add(fromInflate[i]);
                }
                // Stops when no progress is possible because the input is truncated or needs a
                // preset dictionary; the bytes inflated so far are returned.
                if (size == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
            }

            byte[] nativeFromInflate = new byte[decompressed.size()];

            for (int i = 0; i < nativeFromInflate.length; i++) {
                nativeFromInflate[i] = decompressed.get(i);
            }

            inflater.end();

            return new String(nativeFromInflate);

        } catch (DataFormatException e) {
            // Corrupt data returns null after freeing the native inflater.
            e.printStackTrace();
            inflater.end();
            return null;
        }
    }

}
