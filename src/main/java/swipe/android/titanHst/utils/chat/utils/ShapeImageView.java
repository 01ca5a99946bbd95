package swipe.android.titanHst.utils.chat.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view clipped to the oval that fills its bounds, a circle when the view is square. Used
 * for sender avatars.
 */
public class ShapeImageView extends AppCompatImageView {

    private final Path clipPath = new Path();

    public ShapeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fills the clip path for a view of the given size. Subclasses give other shapes.
     */
    protected void buildClipPath(Path path, int width, int height) {
        path.addOval(0, 0, width, height, Path.Direction.CW);
    }

    protected void rebuildClipPath() {
        clipPath.reset();
        buildClipPath(clipPath, getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rebuildClipPath();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
