package swipe.android.titanHst.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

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

    /** Waits until the top fragment shows this text. */
    public void waitForText(String shown) {
        try {
            App.waitFor(() -> text().contains(shown));
        } catch (AssertionError e) {
            throw new AssertionError("No " + shown + " on " + top().getClass().getSimpleName() + ":\n" + text());
        }
    }

    /** Taps the menu item with this id, as the action bar does. */
    public void menu(int id) {
        Shadows.shadowOf(main).clickMenuItem(id);
        App.settle();
    }

    /** Taps the view of the top fragment with this id. */
    public void tap(int id) {
        top().getView().findViewById(id).performClick();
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

    /** Taps the button with this text in the dialog on top. */
    public static void tapInDialog(String label) {
        View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label, true);
        if (button == null) {
            throw new AssertionError("No button " + label + " in the dialog");
        }
        button.performClick();
        App.settle();
    }

    private static View find(View view, String label) {
        return find(view, label, false);
    }

    private static View find(View view, String label, boolean clickable) {
        if (view == null || !view.isShown()) {
            return null;
        }
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText()) && (!clickable || view.isClickable())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label, clickable);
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
            List<View> children = new ArrayList<>();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                children.add(((ViewGroup) view).getChildAt(i));
            }
            if (view instanceof RecyclerView) {
                // Rows in the order the user reads them, top to bottom.
                children.sort(Comparator.comparingInt(View::getTop));
            }
            for (View child : children) {
                collect(child, out);
            }
        }
    }
}
