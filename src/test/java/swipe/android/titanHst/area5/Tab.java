package swipe.android.titanHst.area5;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Shadows;

import swipe.android.titanHst.App;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.fragments.base.BaseFragment;

/** One tab of the main screen, read and driven through the fragment on top of it. */
public final class Tab {
    private final MainActivity main;
    private final TabType type;

    public Tab(MainActivity main, TabType type) {
        this.main = main;
        this.type = type;
        main.getTablayout().getTabAt(main.getTabTypes().indexOf(type)).select();
        App.settle();
    }

    public BaseFragment top() {
        return main.getViewPagerAdapter().containerWith(type).getTopFragment();
    }

    /** The visible texts of the top fragment, one a line. */
    public String text() {
        StringBuilder out = new StringBuilder();
        collect(top().getView(), out);
        return out.toString();
    }

    /** Taps the menu item with this id, as the action bar does. */
    public void menu(int id) {
        Shadows.shadowOf(main).clickMenuItem(id);
        App.settle();
    }

    /** Taps the shown view of the top fragment whose text is label. */
    public void tapText(String label) {
        View view = find(top().getView(), label);
        if (view == null) {
            throw new AssertionError("No " + label + " in\n" + text());
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        App.settle();
    }

    private static View find(View view, String label) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (shown.length() == 0) {
                shown = ((TextView) view).getHint();
            }
            if (shown != null && shown.length() > 0) {
                out.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
