package swipe.android.titanHst.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import swipe.android.titanHst.R;

/**
 * Shows a menu item as its icon with a red badge in the top corner. The item's action view is
 * replaced; tapping it still selects the item through the activity's menu dispatch.
 */
public class TitanActionItemBadge {

    private TitanActionItemBadge() {
    }

    /**
     * A null, blank or "0" badge shows the icon alone. The title, when not empty, is the view's
     * content description; otherwise the item's own title is.
     */
    public static void update(final Activity activity, final MenuItem menuItem, String title, Drawable icon, String badge) {
        if (activity == null || menuItem == null) {
            return;
        }
        float density = activity.getResources().getDisplayMetrics().density;

        FrameLayout layout = new FrameLayout(activity);
        int size = Math.round(48 * density);
        layout.setLayoutParams(new ViewGroup.LayoutParams(size, size));

        TypedValue background = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, background, true)) {
            layout.setBackgroundResource(background.resourceId);
        }

        ImageView iconView = new ImageView(activity);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        iconView.setImageDrawable(icon);
        layout.addView(iconView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView badgeView = new ImageView(activity);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        int margin = Math.round(6 * density);
        badgeParams.setMargins(margin, margin, margin, margin);
        if (badge == null || badge.trim().length() == 0 || badge.trim().equals("0")) {
            badgeView.setVisibility(View.GONE);
        } else {
            badgeView.setImageDrawable(new TitanBadgeDrawable.Builder()
                    .badgeColor(ContextCompat.getColor(activity, R.color.titanRed))
                    .text(badge)
                    .build());
        }
        layout.addView(badgeView, badgeParams);

        if (title != null && title.length() > 0) {
            layout.setContentDescription(title);
        } else {
            layout.setContentDescription(menuItem.getTitle());
        }
        layout.setOnClickListener(v -> activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem));

        menuItem.setActionView(layout);
    }
}
