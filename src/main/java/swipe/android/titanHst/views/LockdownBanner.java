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

/**
 * A banner showing lockdown state. The active state stays visible, and the inactive state shows
 * briefly and then hides itself.
 */
public class LockdownBanner extends FrameLayout {
    private Context context;
    private FrameLayout layout;
    private TextView statusTitleView;
    private Animation startAnimation;
    private Animation endAnimation;
    private final Runnable hideRunnable = this::hide;

    public LockdownBanner(@NonNull Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    public LockdownBanner(@NonNull Context context, @Nullable AttributeSet attrs) {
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

    /**
     * show(true) cancels any pending hide; while visible it only switches to the active message.
     * Otherwise does nothing when the request matches the current visibility, so show(false) acts
     * only while the banner is visible: it shows the inactive message and then hides after the delay.
     */
    public void show(boolean status) {
        if (status) layout.removeCallbacks(hideRunnable);
        if (status && isVisible()) {
            updateLockdown(true);
            return;
        }
        if (status == isVisible()) return;
        this.startAnimation(startAnimation);
        this.setVisibility(VISIBLE);
        updateLockdown(status);
    }

    void updateLockdown(boolean value) {
        if (value) {
            statusTitleView.setText(context.getResources().getString(R.string.lockdown_active_msg));
            layout.setBackgroundColor(context.getResources().getColor(R.color.lockdown_active));
        } else {
            statusTitleView.setText(context.getResources().getString(R.string.lockdown_inactive_msg));
            layout.setBackgroundColor(context.getResources().getColor(R.color.lockdown_inactive));

            // This delayed hide is cancelled only by a later active request, so otherwise it runs
            // 2 s after every inactive update.
            layout.postDelayed(hideRunnable, 2000);
        }
    }

    public void hide() {
        // This has no visibility check, so calling it while hidden replays the end animation.
        this.startAnimation(endAnimation);
        this.setVisibility(GONE);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Support clients that will override the default animation.
     */
    public void overrideDefaultInAnimation(Animation startAnimation) {
        this.startAnimation = startAnimation;
    }

    /**
     * Support clients that will override the default animation.
     */
    public void overrideDefaultOutAnimation(Animation endAnimation) {
        this.endAnimation = endAnimation;
    }
}
