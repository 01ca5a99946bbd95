/*
 * Horizontal LinearLayout that inflates view_custom_action_banner into itself and keeps references
 * to its inner layout, text and button. All three constructors run the same initView. Callers
 * attach behaviour only through setBannerButtonOnClick.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import swipe.android.titanHst.R;

public class CustomActionBanner extends LinearLayout {
    private LinearLayout layout;
    private TextView bannerText;
    private Button bannerButton;

    public CustomActionBanner(Context context) {
        super(context);
        initView(context);
    }

    public CustomActionBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CustomActionBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.view_custom_action_banner, this);

        layout = findViewById(R.id.banner_layout);
        bannerButton = findViewById(R.id.banner_button);
        bannerText = findViewById(R.id.banner_text);
    }

    /**
     * The listener goes to the inner button, not to the banner itself, so taps elsewhere on the
     * banner do not trigger it.
     */
    public void setBannerButtonOnClick(View.OnClickListener listener) {
        bannerButton.setOnClickListener(listener);
    }
}
