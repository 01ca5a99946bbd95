/*
 * A ViewPager whose swipe paging can be turned off with setLockPage(true).
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class LockableViewPager extends ViewPager {

    private boolean lockPage = false;

    public LockableViewPager(@NonNull Context context) {
        super(context);
    }

    public LockableViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLockPage(boolean lockPage) {
        this.lockPage = lockPage;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked this never intercepts, so child views still receive their touches.
        return !lockPage && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Consumes the event without passing it to the pager, so no drag or page change starts.
        if (lockPage) {
            return true;
        }

        return super.onTouchEvent(motionEvent);
    }
}
