// Part of the CameraX stand-in: a camera frame that shows a text (a code held up to the camera).
// Plane 0 holds the text's UTF-8 bytes.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Presents a text as a frame one pixel high and at least one wide; after close, getImage gives
 * null.
 */
final class TextFrame implements ImageProxy {
    private final byte[] bytes;
    private final int rotation;
    private final long timestamp = System.nanoTime();
    private boolean closed;

    private final Image image = new Image() {
        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return TextFrame.this.getWidth();
        }

        @Override
        public int getHeight() {
            return 1;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            // One plane only, though Android's YUV_420_888 images carry three.
            return new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return bytes.length;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
                }
            }};
        }

        @Override
        public void close() {
        }
    };

    TextFrame(String text, int rotation) {
        this.bytes = text.getBytes(StandardCharsets.UTF_8);
        this.rotation = rotation;
    }

    @Override
    public void close() {
        closed = true;
    }

    public int getWidth() {
        return Math.max(bytes.length, 1);
    }

    @Override
    public ImageInfo getImageInfo() {
        return new ImageInfo() {
            @Override
            public int getRotationDegrees() {
                return rotation;
            }
        };
    }

    @Override
    public Image getImage() {
        return closed ? null : image;
    }
}
