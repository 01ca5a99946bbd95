/*
 * A banner for call state that animates in and shows one of two states. A connected call gets a
 * tap-to-return message on green. An ended call gets a call-ended message on the inactive color
 * and hides itself two seconds later. The pending hide is one Runnable posted on the inner layout,
 * and each update removes it first. Switching back to connected within the delay therefore cancels
 * the hide.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.utils.TitanUtils;

public class ActiveCallBanner extends FrameLayout {

    private Context context;
    private FrameLayout layout;
    private TextView statusTitleView;
    private Animation startAnimation, endAnimation;
    /**
     * A single instance, so removeCallbacks can cancel exactly the hide that was posted.
     */
    private final Runnable hideRunnable = this::hide;

    public ActiveCallBanner(Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    public ActiveCallBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    /**
     * Both layouts must contain lock_down_background_layout and status_title_view, because the
     * lookups below serve either one.
     */
    private void initView(Context context) {
        if (TitanUtils.getAccessibilityFeaturesEnabled(context)) {
            inflate(context, R.layout.view_active_call_banner_accessible, this);
        } else {
            inflate(context, R.layout.view_lockdown_status, this);
        }
        layout = (FrameLayout) findViewById(R.id.lock_down_background_layout);
        statusTitleView = (TextView) findViewById(R.id.status_title_view);
        initAnimations();
    }

    private void initAnimations() {
        startAnimation = AnimationUtils.loadAnimation(context, R.anim.lockdown_start_anim);
        endAnimation = AnimationUtils.loadAnimation(context, R.anim.lockdown_end_anim);
    }

    public void show(boolean showCallConnected) {
        startAnimation(startAnimation);
        setVisibility(VISIBLE);
        updateCallBanner(showCallConnected);
    }

    /**
     * For example, an ended update followed by another ended update one second later leaves a
     * single hide, due two seconds after the second call.
     */
    void updateCallBanner(boolean showCallConnected) {
        layout.removeCallbacks(hideRunnable);
        if (showCallConnected) {
            statusTitleView.setText(getResources().getString(R.string.tap_to_return_to_call));
            layout.setBackgroundColor(context.getResources().getColor(R.color.titan_green));
            return;
        }

        statusTitleView.setText(getResources().getString(R.string.call_ended));
        layout.setBackgroundColor(context.getResources().getColor(R.color.lockdown_inactive));
        layout.postDelayed(hideRunnable, 2000);
    }

    /**
     * Starts the out animation and sets GONE in the same call.
     */
    public void hide() {
        startAnimation(endAnimation);
        setVisibility(GONE);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Takes effect on the next call to show.
     */
    public void overrideDefaultInAnimation(Animation customIn) {
        startAnimation = customIn;
    }

    public void overrideDefaultOutAnimation(Animation customOut) {
        endAnimation = customOut;
    }
}
