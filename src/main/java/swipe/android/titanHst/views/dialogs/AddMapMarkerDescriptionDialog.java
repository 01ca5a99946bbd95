/*
 * Shows a dialog for entering a map marker description and passes the trimmed text to a listener
 * on submit. Submit starts enabled and is never toggled. After showing, a delayed synthetic tap
 * focuses the text field.
 */
package swipe.android.titanHst.views.dialogs;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;

import swipe.android.titanHst.R;

public class AddMapMarkerDescriptionDialog extends BaseDialog {
    
    private AddMapMarkerDescriptionListener listener;

    public interface AddMapMarkerDescriptionListener {
        void submitAction(String description);
    }

    public static AddMapMarkerDescriptionDialog newDialog(Context ctx, AddMapMarkerDescriptionListener listener) {
        AddMapMarkerDescriptionDialog dialog = new AddMapMarkerDescriptionDialog(ctx);
        dialog.listener = listener;
        return dialog;
    }

    private AddMapMarkerDescriptionDialog(Context ctx) {
        super(ctx);
    }
    
    public void show() {
        dialog = prepareDialog(R.layout.dialog_add_map_marker, true);
        if(dialog == null) {
            return;
        }
        final EditText text = (EditText)dialog.findViewById(R.id.edit_text);
        Button cancelBtn = dialog.findViewById(R.id.cancel_btn);
        Button submitBtn = dialog.findViewById(R.id.submit_btn);
        // No watcher changes this state, so a blank field is passed on as an empty string.
        submitBtn.setEnabled(true);
        cancelBtn.setOnClickListener(v -> dialog.dismiss());

        submitBtn.setOnClickListener(v -> {
            String description = text.getText().toString().trim();
            listener.submitAction(description);
            dialog.dismiss();
        });

        dialog.show();

        // Runs 200 ms after show(), once the dialog is on screen. A down/up touch pair at the
        // field's (0,0) acts as a tap that focuses it, and the cursor is then moved after the last
        // character.
        new Handler().postDelayed(() -> {
            text.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN,0,0, 0));
            text.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP, 0, 0, 0));
            text.setSelection(text.getText().length());

        }, 200);

    }
}
