/*
 * A ViewPager whose height becomes that of its tallest attached page, not the height its parent
 * offers.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class WrappingViewPager extends ViewPager {

    public WrappingViewPager(Context context) {
        super(context);
    }

    public WrappingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Find the tallest child
        int tallest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child is measured with the pager's own width spec and a very large AT_MOST
            // height, so it reports its natural height. Only pages the pager currently holds as
            // children are counted.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST));

            int height = child.getMeasuredHeight();

            if (height > tallest) {
                tallest = height;
            }
        }

        // Calculate our final size with an exact size-spec

        int measuredHeight = MeasureSpec.makeMeasureSpec(tallest, MeasureSpec.EXACTLY);

        // With no children, tallest stays 0 and the pager measures to zero height.
        super.onMeasure(widthMeasureSpec, measuredHeight);
    }

}
