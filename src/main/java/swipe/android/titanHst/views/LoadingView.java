package swipe.android.titanHst.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * An overlay over the whole screen that swallows touches. show() dims the screen behind a
 * spinner, dim() dims it without the spinner, and hide() removes it. It starts hidden.
 */
public class LoadingView extends FrameLayout {
    private ProgressBar spinner;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        setBackgroundColor(Color.argb(128, 0, 0, 0));
        setClickable(true);
        setFocusable(true);
        spinner = new ProgressBar(getContext());
        spinner.setIndeterminate(true);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(View.GONE);
    }

    public void show() {
        spinner.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
        bringToFront();
    }

    public void dim() {
        spinner.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
        bringToFront();
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
