/*
 * Shows a banner that reuses the lockdown status layout, with a no-internet message on the
 * lockdown-active color. show(true) reveals it with the start animation, show(false) removes it
 * with the end animation, and a request that matches the current visibility changes nothing. No
 * delayed hide is scheduled, so the banner stays until show(false) or hide() is called.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import swipe.android.titanHst.R;

public class NoInternetAccessBanner extends FrameLayout {
    private Context context;
    private FrameLayout layout;
    private TextView statusTitleView;
    private Animation startAnimation;
    private Animation endAnimation;

    public NoInternetAccessBanner(@NonNull Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    public NoInternetAccessBanner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }


    private void initView(Context context) {
        inflate(context, R.layout.view_lockdown_status, this);
        layout = findViewById(R.id.lock_down_background_layout);
        statusTitleView = findViewById(R.id.status_title_view);
        initAnimations();
    }

    private void initAnimations() {
        startAnimation = AnimationUtils.loadAnimation(context, R.anim.lockdown_start_anim);
        endAnimation = AnimationUtils.loadAnimation(context, R.anim.lockdown_end_anim);
    }

    public void show(boolean status) {
        // Only VISIBLE counts as visible, so INVISIBLE and GONE both read as hidden.
        if (status == isVisible()) return;
        this.startAnimation(startAnimation);
        this.setVisibility(VISIBLE);
        // For show(false) on a visible banner, the start animation and VISIBLE are set first, and
        // updateLockdown then calls hide, which replaces them with the end animation and GONE.
        updateLockdown(status);
    }

    void updateLockdown(boolean value) {
        if (value) {
            statusTitleView.setText(R.string.no_internet_access);
            layout.setBackgroundColor(context.getResources().getColor(R.color.lockdown_active));
        } else {
            hide();
        }
    }

    public void hide() {
        this.startAnimation(endAnimation);
        this.setVisibility(GONE);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * A replacement takes effect on the next show or hide, because the animation field is read at
     * that time.
     */
    public void overrideDefaultInAnimation(Animation startAnimation) {
        this.startAnimation = startAnimation;
    }

    public void overrideDefaultOutAnimation(Animation endAnimation) {
        this.endAnimation = endAnimation;
    }
}
