package swipe.android.titanHst.alerts;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import swipe.android.titanHst.App;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.fragments.base.BaseFragment;

/** What the SOS tests share: a signed-in user on the SOS tab with a location, and sending an alert there. */
final class Sos {

    private Sos() {
    }

    /** Signs the user in with the location permission (no fix yet), and opens the main screen (SOS tab first). */
    static MainActivity open(String email, String password) {
        App.signIn(email, password);
        endAllAlerts();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationServices.setLastLocation(null);
        return App.startMain();
    }

    /** The server keeps its state across tests: each starts with no active alert. */
    static void endAllAlerts() {
        try {
            for (org.json.JSONObject alert : swipe.android.titanHst.stubserver.StubServer.store().alerts()) {
                alert.put("active", false);
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The device is at North High now (a fresh fix, as the app wants one under 30 s old). */
    static void here() {
        Location here = new Location("fused");
        here.setLatitude(40.0);
        here.setLongitude(-75.0);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        LocationServices.setLastLocation(here);
    }

    /** Taps the alert type with this name in the shown grid of alert types. */
    static void pickType(Activity activity, String name) {
        pickType(activity.getWindow().getDecorView(), name);
    }

    static void pickType(View root, String name) {
        GridView grid = find(root, GridView.class);
        if (grid == null) {
            throw new AssertionError("No alert types");
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(swipe.android.titanHst.R.id.alert_type_name);
            if (label != null && name.contentEquals(label.getText())) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("No alert type " + name);
    }

    /** Picks the type on the SOS tab, taps Send alert and waits for the active alert's screen. */
    static void sendAlert(MainActivity main, String type) {
        pickType(main, type);
        here();
        App.settle();
        Screen.tap(main, "send_alert_button");
        App.waitFor(() -> Screen.find(main, "end_alert_button") != null);
    }

    /** The fragment on top of the shown tab. */
    static BaseFragment top(MainActivity main) {
        return main.getViewPagerAdapter().containerAt(main.getViewPager().getCurrentItem()).getTopFragment();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the list row that shows this text (the nearest view around it that takes taps). */
    static void tapRow(Activity activity, String text) {
        tapRow(activity.getWindow().getDecorView(), text);
    }

    static void tapRow(View root, String text) {
        View view = Screen.withText(root, text);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            throw new AssertionError("No row " + text);
        }
        view.performClick();
    }

    /** Picks the item with this id name from the screen's options menu, as a tap on it does. */
    static void menu(MainActivity main, String idName) {
        int id = main.getResources().getIdentifier(idName, "id", main.getPackageName());
        android.view.MenuItem item = Shadows.shadowOf(main).getOptionsMenu().findItem(id);
        if (item == null || !item.isVisible()) {
            throw new AssertionError("No menu item " + idName);
        }
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
    }

    /** The window of the dialog on top. */
    static View dialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void dismissDialog(Activity activity) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
