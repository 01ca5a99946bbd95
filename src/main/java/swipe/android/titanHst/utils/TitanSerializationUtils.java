/*
 * Turns a Serializable object into a byte array and back with standard Java object streams. A null
 * input gives null in both directions, and an IOException or ClassNotFoundException is rethrown
 * wrapped in the unchecked commons-lang3 SerializationException.
 */
package swipe.android.titanHst.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.lang3.SerializationException;

/**
 * Java serialization helpers for converting objects to and from byte arrays.
 */
public class TitanSerializationUtils {

    public static byte[] serialize(final Serializable obj) {
        if (obj == null) {
            return null;
        }
        // 512 is only the starting buffer size; the stream grows to fit larger objects.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        try (final ObjectOutputStream out = new ObjectOutputStream(baos)) {
            out.writeObject(obj);
        } catch (final IOException ex) {
            // on failure, raise an unchecked SerializationException
            throw new SerializationException(ex);
        }
        // The bytes are taken after try-with-resources has closed the ObjectOutputStream, so all
        // buffered output has been flushed into baos.
        return baos.toByteArray();
    }


    public static <T> T deserialize(final byte[] objectData) {
        if (objectData == null) {
            return null;
        }
        final ByteArrayInputStream bais = new ByteArrayInputStream(objectData);
        try {
            try (final ObjectInputStream in = new ObjectInputStream(bais)) {
                // The cast to T is unchecked; if the stored type does not match what the caller
                // expects, the ClassCastException appears at the caller's assignment, not here.
                return (T) in.readObject();
            }
        } catch (final ClassNotFoundException | IOException ex) {
            throw new SerializationException(ex);
        }
    }
}
