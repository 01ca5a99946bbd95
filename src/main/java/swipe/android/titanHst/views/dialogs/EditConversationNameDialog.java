/*
 * Shows a dialog for renaming a conversation, prefilled with its current name, and hands the
 * trimmed new name to a listener. newDialog stores the listener and the current name. show()
 * builds the view, wires the buttons, and then recomputes the save state, so save is enabled only
 * when the trimmed text is non-empty and differs from the current name. Both buttons close through
 * dismissDialog, so the instance can't be shown again, and the dismiss handler drops the callback.
 */
package swipe.android.titanHst.views.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;

import swipe.android.titanHst.R;

public class EditConversationNameDialog extends BaseDialog {

    private EditText conversationNameEdit;
    private Button saveBtn;
    private Button cancelBtn;
    private String conversationNameStr;
    /**
     * The current name, which the edited text is compared against to decide whether saving would
     * change anything.
     */
    private String inputConversationName;
    private EditConversationNameListener listener;

    public interface EditConversationNameListener {
        void submitAction(String name);
    }

    public static EditConversationNameDialog newDialog(Context context, String conversationName, EditConversationNameListener listener) {
        EditConversationNameDialog dialog = new EditConversationNameDialog(context);
        dialog.listener = listener;
        dialog.inputConversationName = conversationName;
        return dialog;
    }

    private EditConversationNameDialog(Context ctx) {
        super(ctx);
    }

    public void show() {

        // setup and show dialog
        dialog = prepareDialog(R.layout.dialog_edit_conversation_name, true);
        if(dialog == null) {
            return;
        }

        conversationNameEdit = dialog.findViewById(R.id.conversation_name_txt);
        // Set before the watcher is attached, so the prefill doesn't run enableDisableBtn.
        if (inputConversationName != null) {
            conversationNameEdit.setText(inputConversationName);
        }

        conversationNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                enableDisableBtn();
            }

        });
        cancelBtn = dialog.findViewById(R.id.cancel_btn);
        saveBtn = dialog.findViewById(R.id.submit_btn);
        saveBtn.setAlpha(0.6f);
        // Overwritten by the enableDisableBtn call at the end of show(), which also compares the
        // text against the current name.
        saveBtn.setEnabled(!((inputConversationName == null)||inputConversationName.isEmpty()));
        cancelBtn.setOnClickListener(v -> dismissDialog());
        saveBtn.setOnClickListener(v -> {
            conversationNameStr = conversationNameEdit.getText().toString().trim();
            listener.submitAction(conversationNameStr);
            // The listener is called before dismissing, because the dismiss handler set below sets
            // it to null.
            dismissDialog();
        });
        // Calling setOnDismissListener or onDismissListener after show() replaces this handler,
        // and the callback is then no longer cleared.
        dialog.setOnDismissListener(dialog -> {
            listener = null;
        });
        dialog.show();

        // 200 ms after showing, a down/up touch pair at (0,0) taps the field to focus it, and the
        // cursor moves past the prefilled name.
        new Handler().postDelayed(() -> {
            conversationNameEdit.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN, 0, 0, 0));
            conversationNameEdit.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP, 0, 0, 0));
            conversationNameEdit.setSelection(conversationNameEdit.getText().length());
        }, 200);
        enableDisableBtn();
    }

    public void onDismissListener(DialogInterface.OnDismissListener dismissListener) {
        if (dialog != null) {
            dialog.setOnDismissListener(dismissListener);
        }
    }

    /**
     * Example with current name "Team": "Team" or "Team  " disables save and dims it to 0.6 alpha,
     * "Team 2" enables it at full alpha, and an empty field disables it.
     */
    private void enableDisableBtn() {
        conversationNameStr  = conversationNameEdit.getText().toString().trim();
        if(conversationNameStr.length() > 0 && !conversationNameStr.equals(inputConversationName)){
            saveBtn.setAlpha(1.0f);
            saveBtn.setEnabled(true);
        } else {
            saveBtn.setAlpha(0.6f);
            saveBtn.setEnabled(false);
        }
    }
}
