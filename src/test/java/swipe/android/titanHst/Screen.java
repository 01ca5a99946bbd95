package swipe.android.titanHst;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** Reads and drives what an activity shows, as a user would: by the views' ids and texts. */
public final class Screen {

    private Screen() {
    }

    /** The visible texts, fields and buttons, one a line, and those of a dialog on top. */
    public static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        View dialog = dialogView();
        if (dialog != null) {
            out.append("--- dialog ---\n");
            collect(dialog, out);
        }
        return out.toString();
    }

    private static View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
            CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : text.getHint();
            if (text.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod) {
                shown = shown == text.getHint() ? shown : "*".repeat(shown.length());
            }
            if (shown != null && shown.length() > 0) {
                out.append('[').append(kind).append("] ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The shown view with this id name, or null. */
    public static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        return view != null && view.isShown() ? view : null;
    }

    /** Types into the shown field with this id name; false when there is none. */
    public static boolean type(Activity activity, String idName, String text) {
        View view = find(activity, idName);
        if (!(view instanceof EditText)) {
            return false;
        }
        ((EditText) view).setText(text);
        return true;
    }

    /** Taps the shown button with this text, in a dialog on top or else in the activity. */
    public static void tapText(Activity activity, String label) {
        View dialog = dialogView();
        View button = dialog != null ? withText(dialog, label) : null;
        if (button == null) {
            button = withText(activity.getWindow().getDecorView(), label);
        }
        if (button == null) {
            throw new AssertionError("No " + label + " on " + activity.getClass().getSimpleName());
        }
        button.performClick();
    }

    /** The shown text view with this text under view, or null. */
    public static View withText(View view, String label) {
        if (view == null || !view.isShown()) {
            return null;
        }
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void tap(Activity activity, String idName) {
        View view = find(activity, idName);
        if (view == null) {
            throw new AssertionError("No " + idName + " on " + activity.getClass().getSimpleName());
        }
        view.performClick();
    }
}
