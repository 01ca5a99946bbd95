/*
 * A RecyclerView whose height is capped at maxHeight density-independent pixels, 400 unless
 * changed.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class TitanRecyclerView extends RecyclerView {
    private int maxHeight = 400;

    public TitanRecyclerView(Context context) {
        super(context);
    }

    public TitanRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitanRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The parent's height spec is replaced with an AT_MOST bound, so the list wraps its
        // content up to the cap. At density 2.0, the default gives 400 × 2.0 + 0.5 = 800.5,
        // truncated to 800 pixels.
        int expandSpec = MeasureSpec.makeMeasureSpec(
                dipToPixels(maxHeight), MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, expandSpec);

    }

    /**
     * Takes dp, not pixels; the value is used on the next measure pass.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    private int dipToPixels(int dipValue) {
        return (int) (dipValue * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

}
