package swipe.android.titanHst.broadcasts;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import android.Manifest;
import android.location.Location;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.atomic.AtomicReference;

import swipe.android.titanHst.Screen;
import swipe.android.titanHst.App;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.fragments.base.BaseFragment;

/** Drives one tab of the main screen: its top fragment's texts, taps and the action bar menu. */
public final class Ui {

    private Ui() {
    }

    /** Opens the tab as a tap on it does, and returns its top fragment. */
    public static BaseFragment openTab(MainActivity main, TabType type) {
        main.getTablayout().getTabAt(main.getTabTypes().indexOf(type)).select();
        App.settle();
        return top(main);
    }

    public static BaseFragment top(MainActivity main) {
        return main.getViewPagerAdapter().containerAt(main.getViewPager().getCurrentItem()).getTopFragment();
    }

    /** Waits until the current tab shows a fragment of this class, and returns it. */
    public static <T extends BaseFragment> T waitTop(MainActivity main, Class<T> type) {
        App.waitFor(() -> type.isInstance(top(main)) && top(main).getView() != null);
        App.settle();
        return type.cast(top(main));
    }

    /** The visible texts of the view, one a line. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            CharSequence shown = t.getText().length() > 0 || !(view instanceof EditText) ? t.getText() : t.getHint();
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

    /** Taps the shown view with this text, or its nearest clickable parent. */
    public static void tapText(View root, String label) {
        View found = Screen.withText(root, label);
        if (found == null) {
            throw new AssertionError("No " + label + " in\n" + text(root));
        }
        View v = found;
        while (!v.isClickable() && v.getParent() instanceof View && v != root) {
            v = (View) v.getParent();
        }
        (v.isClickable() ? v : found).performClick();
        App.settle();
    }

    /** Taps the switch in the row of the shown label. */
    public static void toggle(View root, String label) {
        View v = Screen.withText(root, label);
        CompoundButton button = null;
        while (v != null && v != root && (button = find(v, CompoundButton.class)) == null) {
            v = (View) v.getParent();
        }
        if (button == null) {
            throw new AssertionError("No switch by " + label + " in\n" + text(root));
        }
        button.performClick();
        App.settle();
    }

    /** Types into the shown field whose hint is this text. */
    public static void typeInto(View root, String hint, String text) {
        EditText field = withHint(root, hint);
        if (field == null) {
            throw new AssertionError("No field " + hint + " in\n" + text(root));
        }
        field.setText(text);
        App.settle();
    }

    private static EditText withHint(View view, String hint) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof EditText && ((EditText) view).getHint() != null && hint.contentEquals(((EditText) view).getHint())) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = withHint(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The map that the map view inside root shows. */
    public static GoogleMap map(View root) {
        MapView view = find(root, MapView.class);
        if (view == null) {
            throw new AssertionError("No map in\n" + text(root));
        }
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        view.getMapAsync(map::set);
        App.waitFor(() -> map.get() != null);
        return map.get();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the app use the location and puts the device at this place, within 3 m; before startMain. */
    public static void locateDevice(double latitude, double longitude) {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(3);
        location.setTime(System.currentTimeMillis());
        LocationServices.setLastLocation(location);
    }

    /** The action bar menu as the top fragment builds it. */
    public static Menu menu(MainActivity main) {
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Taps the action bar item with this id name; it must be shown and enabled. */
    public static void tapMenu(MainActivity main, String idName) {
        int id = main.getResources().getIdentifier(idName, "id", main.getPackageName());
        MenuItem item = menu(main).findItem(id);
        if (item == null || !item.isVisible() || !item.isEnabled()) {
            throw new AssertionError("Menu item " + idName + " not available: " + item);
        }
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        App.settle();
    }
}
