/*
 * Shows a dialog that asks for an email address, prefilled with a given one, and passes the
 * trimmed address to a listener on submit. Submit starts enabled only when a non-empty address was
 * given. After that, a text watcher enables it whenever the trimmed field is non-empty, and no
 * address format is checked.
 */
package swipe.android.titanHst.views.dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import swipe.android.titanHst.R;

public class ForgotPasswordDialog extends BaseDialog {

    private EditText emailAddrEdit;
    private Button submitBtn;
    private String emailAddressStr;
    /**
     * The address passed to newDialog; null leaves the field with its layout text.
     */
    private String inputEmail;
    private ForgotPasswordListener listener;

    public interface ForgotPasswordListener {
        void submitAction(String email);
    }

    public static ForgotPasswordDialog newDialog(Context ctx, String email, ForgotPasswordListener listener) {
        ForgotPasswordDialog dialog = new ForgotPasswordDialog(ctx);
        dialog.inputEmail = email;
        dialog.listener = listener;
        return dialog;
    }

    private ForgotPasswordDialog(Context ctx) {
        super(ctx);
    }

    public void show() {

        // setup and show dialog
        dialog = prepareDialog(R.layout.dialog_forgot_password, true);
        if(dialog == null) {
            return;
        }
        
        emailAddrEdit = dialog.findViewById(R.id.email_txt);
        if (inputEmail != null) {
            emailAddrEdit.setText(inputEmail);
        }
        // Attached after the prefill, so only user edits reach enableDisableBtn.
        emailAddrEdit.addTextChangedListener(new TextWatcher() {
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
        // Uses the raw given address, so null or "" starts submit disabled.
        submitBtn.setEnabled(!((inputEmail == null)||inputEmail.isEmpty()));

        cancelBtn.setOnClickListener(v -> dialog.dismiss());

        submitBtn.setOnClickListener(v -> {
            emailAddressStr = emailAddrEdit.getText().toString().trim();
            listener.submitAction(emailAddressStr);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Example: clearing the field disables submit, and typing any non-space character enables it
     * again.
     */
    private void enableDisableBtn() {
        emailAddressStr  = emailAddrEdit.getText().toString().trim();
        if(emailAddressStr.length() > 0 ){
            submitBtn.setEnabled(true);
        } else {
            submitBtn.setEnabled(false);
        }
    }

}
