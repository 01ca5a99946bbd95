/*
 * Test helpers under Robolectric that act on the main activity's visible tab the way a user would.
 * Every action starts from top(), so each call works on whatever screen the previous action left
 * on top. shows() waits for an expected fragment class before later calls use its view, and most
 * actions end with App.settle(). Lookups walk the view tree recursively: text() and tap() read
 * texts, type() finds edit fields by index, toggle() finds compound buttons, and tap() scrolls
 * recycler views to reach a label.
 */
package swipe.android.titanHst.files;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Shadows;

import swipe.android.titanHst.Screen;
import swipe.android.titanHst.App;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.fragments.base.BaseFragment;

/** Drives the screen on top of the current tab of the main screen, as a user would. */
public final class Ui {

    /**
     * Only static helpers; there are no instances.
     */
    private Ui() {
    }

    /** The screen on top of the shown tab. */
    public static BaseFragment top(MainActivity main) {
        // Reads the page index the pager shows, then that page's container, then its top fragment,
        // so the result changes when another tab is selected or a fragment is pushed.
        return main.getViewPagerAdapter().containerAt(main.getViewPager().getCurrentItem()).getTopFragment();
    }

    /** Waits until the shown tab's top screen is of this class, and returns it. */
    public static <T extends BaseFragment> T shows(MainActivity main, Class<T> type) {
        // Both checks are needed, because the fragment can already be of the class before its view
        // exists, and callers use getView() at once. top(main) is evaluated again on each poll
        // because the top can change between checks.
        App.waitFor(() -> type.isInstance(top(main)) && top(main).getView() != null);
        // Lets pending work run once the fragment is in place, so its view is populated before the
        // caller reads it.
        App.settle();
        return type.cast(top(main));
    }

    /** Every text of the top screen, its lists scrolled through, one a line. */
    public static String text(MainActivity main) {
        StringBuilder out = new StringBuilder();
        // Texts come out in depth-first tree order, each followed by a newline, so callers can
        // match neighbouring texts, such as a label followed by its count.
        collect(top(main).getView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // An invisible or gone view skips its whole subtree. A null root yields an empty string.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText contributes its hint, so an empty comment field reads as its hint.
            // Any other TextView, including a Button, gives its text.
            CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : text.getHint();
            // Empty texts and missing hints add no line, so blank views leave no empty lines.
            if (shown != null && shown.length() > 0) {
                out.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Taps the row or button that shows this text on the top screen, scrolling its list to it. */
    public static void tap(MainActivity main, String label) {
        View root = top(main).getView();
        // The views already on screen are searched first, and the list scrolling below runs only
        // while nothing is found.
        View found = Screen.withText(root, label);
        // Each adapter-backed list under the root is scrolled one position at a time, and the loop
        // condition stops as soon as the label appears.
        for (RecyclerView list : lists(root, new java.util.ArrayList<>())) {
            for (int i = 0; found == null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                // The list is measured and laid out again at its current size and bounds, so the
                // rows brought in by the scroll are bound before the next search.
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                found = Screen.withText(list, label);
            }
        }
        if (found == null) {
            // The error names the top fragment class and includes everything text() reads, to show
            // what was on screen instead.
            throw new AssertionError("No " + label + " on " + top(main).getClass().getSimpleName() + ":\n" + text(main));
        }
        // The match is often a plain label inside a row, so climbing to the nearest ancestor with
        // a click listener taps the row. If no ancestor has one, the climb stops at the root and
        // clicks that.
        while (!found.hasOnClickListeners() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        found.performClick();
        App.settle();
    }

    private static java.util.List<RecyclerView> lists(View view, java.util.List<RecyclerView> out) {
        // Lists without an adapter are left out, because tap() asks each adapter for its item
        // count.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            out.add((RecyclerView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Types into the n-th field (from 0) of the top screen. */
    public static void type(MainActivity main, int n, String text) {
        // n counts only shown EditTexts in depth-first order, so index 0 is the first visible
        // field and a hidden field does not shift the numbering. An n past the count throws
        // IndexOutOfBoundsException.
        java.util.List<EditText> fields = new java.util.ArrayList<>();
        fields(top(main).getView(), fields);
        fields.get(n).setText(text);
        App.settle();
    }

    private static void fields(View view, java.util.List<EditText> out) {
        // A hidden view and its whole subtree contribute no fields.
        if (view == null || !view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            out.add((EditText) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fields(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Flips the switch in the row that shows this text. */
    public static void toggle(MainActivity main, String label) {
        // Finds the label first, then climbs one ancestor at a time until an ancestor holds a
        // CompoundButton, so the switch chosen belongs to the smallest enclosing row.
        View row = Screen.withText(top(main).getView(), label);
        java.util.List<View> switches = new java.util.ArrayList<>();
        while (switches.isEmpty() && row.getParent() instanceof View) {
            row = (View) row.getParent();
            switchesIn(row, switches);
        }
        // If several switches share that ancestor, the first in tree order is flipped. If the
        // climb reaches the root with none, get(0) throws.
        switches.get(0).performClick();
        App.settle();
    }

    private static void switchesIn(View view, java.util.List<View> out) {
        // CompoundButton matches switches, checkboxes and radio buttons alike.
        if (view instanceof android.widget.CompoundButton) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                switchesIn(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Types into the field of the dialog on top. */
    public static void typeInDialog(String text) {
        java.util.List<EditText> fields = new java.util.ArrayList<>();
        // Searches the newest dialog's whole window from its decor view and fills the first shown
        // field.
        fields(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), fields);
        fields.get(0).setText(text);
    }

    /** Taps the action bar item with this id, if the menu shows it enabled. */
    public static void menu(MainActivity main, int id) {
        // Invalidating and settling rebuilds the options menu, so the item's visibility and
        // enabled state match the current screen before they are read.
        main.invalidateOptionsMenu();
        App.settle();
        Menu menu = Shadows.shadowOf(main).getOptionsMenu();
        MenuItem item = menu == null ? null : menu.findItem(id);
        if (item == null || !item.isVisible() || !item.isEnabled()) {
            // The message names the item by its resource entry name rather than its numeric id.
            throw new AssertionError("Menu item not offered: " + main.getResources().getResourceEntryName(id));
        }
        // Delivers the selection the way the options panel does, so the activity and its fragments
        // handle it as a real tap.
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
        App.settle();
    }

    /** Whether the action bar offers this item, enabled. */
    public static boolean offers(MainActivity main, int id) {
        // Same refresh as menu(), but this method reports the result instead of failing.
        main.invalidateOptionsMenu();
        App.settle();
        Menu menu = Shadows.shadowOf(main).getOptionsMenu();
        MenuItem item = menu == null ? null : menu.findItem(id);
        return item != null && item.isVisible() && item.isEnabled();
    }
}
