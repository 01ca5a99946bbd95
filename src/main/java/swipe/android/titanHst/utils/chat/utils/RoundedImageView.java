package swipe.android.titanHst.utils.chat.utils;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.annotation.DimenRes;

/**
 * Image view clipped to a rectangle with rounded corners. Without setCorners the corners stay
 * square.
 */
public class RoundedImageView extends ShapeImageView {

    private final float[] radii = new float[8];

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets each corner radius from a dimension resource, clockwise from the top left.
     */
    public void setCorners(@DimenRes int topLeft, @DimenRes int topRight, @DimenRes int bottomRight, @DimenRes int bottomLeft) {
        int[] corners = {topLeft, topRight, bottomRight, bottomLeft};
        for (int i = 0; i < corners.length; i++) {
            float radius = getResources().getDimension(corners[i]);
            radii[2 * i] = radius;
            radii[2 * i + 1] = radius;
        }
        rebuildClipPath();
    }

    @Override
    protected void buildClipPath(Path path, int width, int height) {
        path.addRoundRect(0, 0, width, height, radii, Path.Direction.CW);
    }
}
