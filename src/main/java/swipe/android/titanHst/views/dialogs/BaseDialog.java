/*
 * Holds the context and dialog shared by the dialog classes and builds their common window.
 * Subclasses call prepareDialog from show() and store the result in the dialog field.
 * dismissDialog clears both, after which prepareDialog returns null and show() returns without
 * showing anything.
 */
package swipe.android.titanHst.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import swipe.android.titanHst.R;

public class BaseDialog {


    protected Context context;
    /**
     * Assigned by subclasses in show(), so it is null before that and again after dismissDialog.
     */
    protected Dialog dialog;


    BaseDialog (Context ctx) {
        this.context = ctx;
    }

    protected String getString(int resource) {
        if(context == null) {
            return "";
        }
        return context.getString(resource);
    }
    
    protected int getColor(int id) {
        if(context == null) {
            return android.graphics.Color.BLACK;
        }
        return context.getResources().getColor(id);
    }

    /**
     * Returns null when there is no context or no window, and callers return early on null. The
     * dialog can't be closed by the back key or an outside tap, so each layout must offer its own
     * buttons.
     */
    protected Dialog prepareDialog(int layoutResId, boolean darkened) {
        // setup dialog
        if (context == null) {
            return null;
        }
        Dialog dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutResId);

        // replace default background with transparent background
        Window window = dialog.getWindow();
        if (window == null) {
            return null;
        }
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        window.setWindowAnimations(R.style.DialogAnimation);
        window.setGravity(Gravity.CENTER);
        // The darkened flag only replaces the window background with a drawable of
        // R.color.transparent.
        if (darkened) {
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.transparent)));
        }
        return dialog;
    }

    // Dismiss dialog
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // Clearing the context makes the instance single-use: a later show() gets null from
        // prepareDialog.
        context = null;
    }

    /**
     * Takes effect only after show() has created the dialog; before that the call is ignored.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        if (dialog != null) {
            dialog.setOnDismissListener(listener);
        }
    }
}
