/*
 * Shows a light veil with a centered indeterminate spinner over its siblings, fading it in on
 * show() and out on hide(). Both calls check the current visibility first, so repeating either
 * call does nothing and never restarts an animation.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Covers the alert screen while the device location is being found: a light veil that swallows
 * touches, with a spinner. It starts hidden and fades in and out.
 */
public class LocatingView extends FrameLayout {

    private static final long FADE_MILLIS = 200;

    public LocatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        // An alpha of 200 out of 255 leaves the screen below faintly visible. Being clickable
        // makes the veil consume touches, so views underneath get none.
        setBackgroundColor(Color.argb(200, 255, 255, 255));
        setClickable(true);
        ProgressBar spinner = new ProgressBar(getContext());
        spinner.setIndeterminate(true);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(View.GONE);
    }

    public void show() {
        // A visible veil is left as it is, so a second show() starts no second fade-in.
        if (getVisibility() == View.VISIBLE) {
            return;
        }
        setVisibility(View.VISIBLE);
        // Moves the veil to the top of its parent's drawing order, over siblings that were added
        // after it.
        bringToFront();
        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(FADE_MILLIS);
        startAnimation(fadeIn);
    }

    public void hide() {
        // Hidden or GONE veils are left alone, so hide() on a veil that was never shown starts no
        // fade-out.
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(FADE_MILLIS);
        startAnimation(fadeOut);
        setVisibility(View.GONE);
    }
}
