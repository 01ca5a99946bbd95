/*
 * Shows a general text-entry dialog with an optional title, message, hint and starting text, and
 * passes the trimmed input to a listener. newDialog only stores the values, and show() applies
 * each non-null one over the layout defaults. Submit's starting state comes from the default text,
 * and afterwards a watcher keeps submit enabled only while the trimmed input is non-empty.
 */
package swipe.android.titanHst.views.dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import swipe.android.titanHst.R;

public class EnterTextDialog extends BaseDialog {

    private EditText inputEditText;
    private Button submitBtn;
    private String enteredText;
    private EnterTextListener listener;
    private String title;
    private String message;
    private String defaultText;
    private String hintText;

    public interface EnterTextListener {
        void submitAction(String text);
    }

    /**
     * Any of title, message, defaultText or hint may be null, in which case the layout's own value
     * stays. The listener must be non-null, because submit calls it without a check.
     */
    public static EnterTextDialog newDialog(Context context,
                                            String title,
                                            String message,
                                            String defaultText,
                                            String hint,
                                            EnterTextListener listener) {
        EnterTextDialog dialog = new EnterTextDialog(context);
        dialog.title = title;
        dialog.message = message;
        dialog.hintText = hint;
        dialog.defaultText = defaultText;
        dialog.listener = listener;
        return dialog;
    }

    private EnterTextDialog(Context ctx) {
        super(ctx);
    }

    public void show() {
        // setup and show dialog
        dialog = prepareDialog(R.layout.dialog_enter_text, true);
        if(dialog == null) {
            return;
        }

        inputEditText = dialog.findViewById(R.id.input_txt);
        TextView titleTextView = dialog.findViewById(R.id.dialog_title);
        if (title != null) {
            titleTextView.setText(title);
        }
        TextView messageTextView = dialog.findViewById(R.id.dialog_message);
        if (message != null) {
            messageTextView.setText(message);
        }

        if (hintText != null) {
            inputEditText.setHint(hintText);
        }

        // Prefilled before the watcher is attached, so this setText doesn't call enableDisableBtn.
        if (defaultText  != null) {
            inputEditText.setText(defaultText);
        }

        inputEditText.addTextChangedListener(new TextWatcher() {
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

        Button cancelBtn = dialog.findViewById(R.id.cancel_btn);
        submitBtn = dialog.findViewById(R.id.submit_btn);
        // The starting state uses the raw default text, not its trimmed form: "Notes" enables
        // submit, and null or "" disables it.
        submitBtn.setEnabled(!((defaultText == null)||defaultText.isEmpty()));

        cancelBtn.setOnClickListener(v -> dialog.dismiss());

        submitBtn.setOnClickListener(v -> {
            enteredText = inputEditText.getText().toString().trim();
            // The dialog is dismissed directly rather than through dismissDialog, so the context
            // stays set and a later show() can build a fresh dialog.
            listener.submitAction(enteredText);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Runs on every edit: "  x " trims to "x" and enables submit, and a field of only spaces
     * disables it.
     */
    private void enableDisableBtn() {
        enteredText  = inputEditText.getText().toString().trim();
        if(enteredText.length() > 0 ){
            submitBtn.setEnabled(true);
        } else {
            submitBtn.setEnabled(false);
        }
    }

}
