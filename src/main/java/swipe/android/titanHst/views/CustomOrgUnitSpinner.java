/*
 * Dropdown-style row inflated from view_custom_orgunit_spinner, made of a title, an org-unit name
 * and an arrow. initView makes those children neither clickable nor focusable, so they do not
 * consume taps. setOnClickListener then installs the same listener on this view and on the inner
 * layout, so a tap anywhere on the row reaches it. getCenterView returns the layout's centerView
 * child to callers.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import swipe.android.titanHst.R;

public class CustomOrgUnitSpinner extends RelativeLayout {
    private Context context;
    private RelativeLayout layout;
    private TextView textView_sendTo;
    private TextView textView_orgUnit;
    private ImageView dropDownArrow;
    private View centerView;

    public CustomOrgUnitSpinner(Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    public CustomOrgUnitSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.view_custom_orgunit_spinner, this);

        layout = findViewById(R.id.custom_org_unit_spinner_layout);
        textView_sendTo = findViewById(R.id.send_textview);
        textView_orgUnit = findViewById(R.id.org_unit_name);
        dropDownArrow = findViewById(R.id.drop_down_arrow);
        centerView = findViewById(R.id.centerView);

        // If these children were clickable, they would take the touch themselves and the row's
        // listener would not fire for taps on them.
        textView_sendTo.setClickable(false);
        textView_sendTo.setFocusable(false);
        textView_orgUnit.setClickable(false);
        textView_orgUnit.setFocusable(false);
        dropDownArrow.setClickable(false);
        dropDownArrow.setFocusable(false);
    }

    public void setTitleText(String text) {
        textView_sendTo.setText(text);
    }

    public void setOrgUnitName(String text) {
        // Guarded against null, unlike setTitleText.
        if (textView_orgUnit != null) textView_orgUnit.setText(text);
    }

    public View getCenterView() {
        return centerView;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        layout.setOnClickListener(listener);
    }
}
