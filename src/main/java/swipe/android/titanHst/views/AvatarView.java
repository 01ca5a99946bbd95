/*
 * Shows one user as an initials badge next to their full name. The two TextViews are created and
 * added in the constructor, while setUser() fills and styles them and can be called again on the
 * same view.
 */
package swipe.android.titanHst.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import swipe.android.titanHst.R;
import swipe.android.titanHst.utils.TitanUtils;

public class AvatarView extends LinearLayout {

    private Context context;
    private TextView avatar, fullName;

    public AvatarView(Context context) {
        super(context);
        this.context = context;
        initializeViews();
    }

    private void initializeViews() {
        this.avatar = new TextView(context);
        this.fullName = new TextView(context);
        this.addView(this.avatar);
        this.addView(this.fullName);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initializeViews();
    }

    public void setUser(String initials, String name) {
        avatar.setText(initials);
        avatar.setTextColor(ContextCompat.getColor(context, R.color.white));
        // Text sizes are in sp: 10 for the badge and 14 for the name.
        avatar.setTextSize(10);
        avatar.setLines(1);
        avatar.setMaxLines(1);
        avatar.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        avatar.setBackgroundResource(R.drawable.initials);
        avatar.setGravity(Gravity.CENTER);
        avatar.setClickable(true);

        // The badge is a square with sides of avatar_size, with 10 px margins on each side; the
        // margins are raw pixels, not dp.
        int size = (int) this.context.getResources().getDimension(R.dimen.avatar_size);

        LinearLayout.LayoutParams layoutAvatarParams = new LinearLayout.LayoutParams(size, size);
        layoutAvatarParams.setMarginStart(10);
        layoutAvatarParams.setMarginEnd(10);
        avatar.setLayoutParams(layoutAvatarParams);

        // With negative colours on, the badge text and background use the accessibility colours;
        // SRC_ATOP tints only the pixels the background drawable already draws.
        if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            avatar.setTextColor(this.context.getResources().getColor(R.color.acc_colorBasicText));
            avatar.getBackground().setColorFilter(this.context.getResources()
                    .getColor(R.color.acc_initials_back), PorterDuff.Mode.SRC_ATOP);
        }

        // The name is sized to its text and starts 10 px after the badge.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginStart(10);
        fullName.setTextColor(ContextCompat.getColor(context, R.color.colorText));
        fullName.setTextSize(14);
        fullName.setText(name);
        fullName.setLayoutParams(layoutParams);
    }
}
