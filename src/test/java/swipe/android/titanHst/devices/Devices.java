package swipe.android.titanHst.devices;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Shadows;

import swipe.android.titanHst.Screen;
import swipe.android.titanHst.App;
import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.fragments.base.BaseFragment;

/** Reaches screens under Me as a user does: Me, then a row of its list; taps list rows by their text. */
public final class Devices {

    private Devices() {
    }

    /** Opens Me from the menu and taps the row with this label. */
    public static BaseFragment open(MainActivity main, String row) {
        Shadows.shadowOf(main).clickMenuItem(R.id.me);
        App.settle();
        tapRow(main, row);
        App.settle();
        return top(main);
    }

    public static BaseFragment top(MainActivity main) {
        return main.getViewPagerAdapter().containerAt(main.getViewPager().getCurrentItem()).getTopFragment();
    }

    /** Taps the list row (the nearest clickable view around it) that shows this text. */
    public static void tapRow(Activity activity, String label) {
        View view = Screen.withText(activity.getWindow().getDecorView(), label);
        if (view == null) {
            throw new AssertionError("No " + label + " on " + activity.getClass().getSimpleName());
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    public static View withText(Activity activity, String label) {
        return Screen.withText(activity.getWindow().getDecorView(), label);
    }

}
