/*
 * Shows a dialog where the user types tip text. The title depends on the anonymous flag given to
 * newDialog. The submit button stays disabled until the trimmed text is non-empty. Tapping submit
 * passes the trimmed text to the listener and then dismisses. Instances come only from newDialog,
 * because the constructor is private, and show reads the flag and listener that newDialog stored.
 */
package swipe.android.titanHst.views.dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import swipe.android.titanHst.R;

public class SendTipFormDialog extends BaseDialog {
    private EditText formView;
    private String formInput;
    private Button submitBtn;
    private boolean isAnonymous;
    private SendTipFormListener listener;

    /**
     * Stores the flag and listener on the new instance so that show can read them later. Nothing
     * is built or displayed until show is called.
     */
    public static SendTipFormDialog newDialog(Context context, boolean isAnonymous, SendTipFormListener listener) {
        SendTipFormDialog sendTipFormDialog = new SendTipFormDialog(context);
        sendTipFormDialog.isAnonymous=isAnonymous;
        sendTipFormDialog.listener=listener;

        return sendTipFormDialog;
    }

    private SendTipFormDialog(Context context) {
        super(context);
    }

    public void show() {
        // prepareDialog can return null, and then show returns without building or displaying
        // anything.
        this.dialog = prepareDialog(R.layout.dialog_send_tip_form,true);

        if (dialog == null) {
            return;
        }

        TextView title = (TextView) this.dialog.findViewById(R.id.title);
        if(isAnonymous){
            title.setText(getString(R.string.anonymous_tip));

        } else {
            title.setText(getString(R.string.non_anonymous_tip));
        }

        formView = (EditText) this.dialog.findViewById(R.id.input_form);
        formView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                    // Runs after every edit, so text made only of spaces trims to length 0 and
                    // keeps submit disabled.
                    enableDisableBtn();
            }
        });
        Button cancelBtn = (Button) this.dialog.findViewById(R.id.cancel_btn);
        submitBtn=(Button)this.dialog.findViewById(R.id.submit_btn);
        // Starts disabled because the field starts empty and the watcher only fires once the text
        // changes.
        submitBtn.setEnabled(false);

        cancelBtn.setOnClickListener(view -> dialog.dismiss());
        submitBtn.setOnClickListener(view -> {
            // Reads the text again at click time, so the listener always gets the current trimmed
            // value.
            formInput=formView.getText().toString().trim();
            listener.submitAction(formInput);
            dialog.dismiss();
        });

        dialog.show();
    }

    private void enableDisableBtn(){
        formInput=formView.getText().toString().trim();
        if(formInput.length()>0){
            submitBtn.setEnabled(true);
        }else{
            submitBtn.setEnabled(false);
        }
    }

    public interface SendTipFormListener {
        void submitAction(String tipText);
    }
}
