/*
 * Shows a dialog that asks for a phone verification code and passes the typed code to a listener
 * when the right/bottom button is pressed. One factory leaves a generic message, and the other
 * fills the message with the phone number and the delivery method. Both buttons dismiss the dialog
 * and set the field to null. A failure to show is printed instead of thrown.
 */
package swipe.android.titanHst.views.dialogs;

import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;

public class PhoneVerificationDialog extends BaseDialog {


    public enum VerificationMethod {
        SMS,
        CALL
    }

    private PVActionListener listener;
    private EditText editCode;
    private String phoneNumber;
    /**
     * Null when the dialog is built with the short factory, which leads to the generic message.
     */
    private VerificationMethod method;

    public interface PVActionListener {
        void submitSelected(String code);
    }

    public static PhoneVerificationDialog newDialog(Context ctx, PVActionListener listener) {
        PhoneVerificationDialog dialog = new PhoneVerificationDialog(ctx);
        dialog.listener = listener;
        return dialog;
    }

    public static PhoneVerificationDialog newDialog(Context context, String phoneNumber, VerificationMethod method, PVActionListener listener) {
        PhoneVerificationDialog dialog = new PhoneVerificationDialog(context);
        dialog.listener = listener;
        dialog.phoneNumber = phoneNumber;
        dialog.method = method;
        return dialog;
    }

    private PhoneVerificationDialog(Context ctx) {
        super(ctx);
    }

    public void show() {
        // setup and show dialog
        dialog = prepareDialog(R.layout.phone_verification_view, true);
        if(dialog == null || context == null) {
            return;
        }

        Window dialog_window = dialog.getWindow();
        if (dialog_window == null) {
            return;
        }

        Button right_bottom = dialog_window.findViewById(R.id.right_bottom_button);
        Button left_top = dialog_window.findViewById(R.id.left_top_button);
        editCode = dialog_window.findViewById(R.id.edit_code);

        TextView dialog_body_message_text = dialog_window.findViewById(R.id.titan_dialog_body_text);

        // The filled message is used only when the number has non-whitespace text and a method is
        // set; "", "   " or a null method fall back to the generic message.
        if (StringUtils.isNotBlank(phoneNumber) && (method != null)) {
            String value = getString(R.string.text_message);
            // CALL selects the phone_call string, and SMS selects the text_message string.
            String via = (method == VerificationMethod.CALL) ? getString(R.string.phone_call) : value;
            dialog_body_message_text.setText(context.getString(R.string.phone_verification_message_placeholders, phoneNumber, via));

        } else {
            dialog_body_message_text.setText(getString(R.string.phone_verification_message));
        }

        left_top.setOnClickListener(v -> {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        });

        // Dismisses first and then reads the code; editCode still holds the view after the dialog
        // field is set to null.
        right_bottom.setOnClickListener(v -> {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            submitSelected();
        });

        try {
            dialog.show();
        } catch (Exception e) {
            System.out.println("Unable to show dialog.");
            e.printStackTrace();
        }
    }

    /**
     * The code is passed as typed, without trimming, and nothing happens if no listener was given.
     */
    private void submitSelected() {
        if ((listener != null) && (editCode != null)) {
            listener.submitSelected(editCode.getText().toString());
        }
    }
}
