// Stand-in for CameraX's PreviewView: a plain FrameLayout; nothing is shown.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;

/**
 * Ignores surface requests; metering points are plain view fractions, unmapped by any preview
 * transform.
 */
public class PreviewView extends FrameLayout {
    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return request -> {
        };
    }

    public MeteringPointFactory getMeteringPointFactory() {
        return new MeteringPointFactory() {
            @Override
            protected float[] convertPoint(float x, float y) {
                float w = Math.max(getWidth(), 1);
                float h = Math.max(getHeight(), 1);
                return new float[]{x / w, y / h};
            }
        };
    }
}
