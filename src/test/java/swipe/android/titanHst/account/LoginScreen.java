package swipe.android.titanHst.account;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import swipe.android.titanHst.App;
import swipe.android.titanHst.Host;
import swipe.android.titanHst.R;
import swipe.android.titanHst.Screen;
import swipe.android.titanHst.activities.LoginActivity;
import swipe.android.titanHst.activities.PermissionsActivity;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.stubserver.StubServer;

/** The log-in screen as a signed-out user meets it, and the steps this area's tests take on screens. */
final class LoginScreen {

    private LoginScreen() {
    }

    /** Signed out, LoginActivity started, past the welcome step: the e-mail field shows. */
    static LoginActivity open() {
        StubServer.start();
        Host.allowPatch();
        UserManager.getInstance().logoutUser(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        App.waitFor(() -> Screen.find(login, "lets_go_button") != null);
        Screen.tap(login, "lets_go_button");
        App.waitFor(() -> Screen.find(login, "edit_email") != null);
        return login;
    }

    static void enterEmail(LoginActivity login, String email) {
        Screen.type(login, "edit_email", email);
        Screen.tap(login, "next_button");
    }

    static void enterPassword(LoginActivity login, String password) {
        App.waitFor(() -> Screen.find(login, "edit_password") != null);
        Screen.type(login, "edit_password", password);
        Screen.tap(login, "login_button");
        Screen.tapText(login, login.getString(R.string.agree));
    }

    /** Waits until the screen (or a dialog on it) shows this string. */
    static void waitForText(Activity activity, int stringId) {
        String text = activity.getString(stringId);
        App.waitFor(() -> Screen.text(activity).contains(text));
    }

    /** Waits for the app's activity that this one starts (passing over other apps' intents), and returns its intent. */
    static Intent next(Activity activity) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent[] next = new Intent[1];
        App.waitFor(() -> {
            for (Intent i = shadow.getNextStartedActivity(); i != null; i = shadow.getNextStartedActivity()) {
                if (i.getComponent() != null) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    /** After log-in the app starts the main screen, and the permission onboarding on top of it on the first log-in. */
    static Intent mainAfterLogIn(Activity login) {
        Intent top = next(login);
        return PermissionsActivity.class.getName().equals(className(top)) ? next(login) : top;
    }

    static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Starts the activity that the intent names, as Android does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        try {
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(className(intent)), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens a link as Android does: the activity whose manifest filter takes it. */
    static <T extends Activity> T openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        if (info == null) {
            throw new AssertionError("No activity takes " + link);
        }
        return start(view.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    /** Taps the action bar item with this id, as the user does. */
    static void menu(Activity activity, int id) {
        activity.invalidateOptionsMenu();
        App.settle();
        MenuItem item = Shadows.shadowOf(activity).getOptionsMenu().findItem(id);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        App.settle();
    }

    /** Taps the list row that shows this text, scrolling the lists to their ends to find it. */
    static void tapRow(Activity activity, String label) {
        View view = Screen.withText(activity.getWindow().getDecorView(), label);
        if (view == null) {
            scrollToEnds(activity.getWindow().getDecorView());
            App.settle();
            view = Screen.withText(activity.getWindow().getDecorView(), label);
        }
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            throw new AssertionError("No row " + label);
        }
        view.performClick();
    }

    private static void scrollToEnds(View view) {
        if (view instanceof RecyclerView && view.isShown() && ((RecyclerView) view).getAdapter() != null) {
            ((RecyclerView) view).scrollToPosition(((RecyclerView) view).getAdapter().getItemCount() - 1);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            scrollToEnds(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Android hands a finished activity's result to the activity that started it for one. */
    static void returnResult(Activity finished, Activity caller, Intent startedWith) {
        ShadowActivity shadow = Shadows.shadowOf(finished);
        Shadows.shadowOf(caller).receiveResult(startedWith, shadow.getResultCode(), shadow.getResultIntent());
    }
}
