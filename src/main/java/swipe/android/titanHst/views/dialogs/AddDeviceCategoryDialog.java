/*
 * Shows a dialog that asks for a category name and hands the trimmed text to a listener. newDialog
 * stores the listener, and show() builds the view through prepareDialog and wires the buttons. A
 * text watcher keeps submit enabled only while the trimmed text is non-empty, and submit passes
 * the name on and then dismisses.
 */
package swipe.android.titanHst.views.dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import swipe.android.titanHst.R;

public class AddDeviceCategoryDialog extends BaseDialog {

    private EditText categoryNameEdit;
    private Button submitBtn;
    private String categoryNameStr;
    /**
     * Set by newDialog and called on submit without a null check, so it must be non-null.
     */
    private AddDeviceCategoryListener listener;

    public interface AddDeviceCategoryListener {
        void submitAction(String categoryName);
    }

    public static AddDeviceCategoryDialog newDialog(Context ctx, AddDeviceCategoryListener listener) {
        AddDeviceCategoryDialog dialog = new AddDeviceCategoryDialog(ctx);
        dialog.listener = listener;
        return dialog;
    }

    private AddDeviceCategoryDialog(Context ctx) {
        super(ctx);
    }

    public void show() {
        // setup and show dialog
        dialog = prepareDialog(R.layout.dialog_add_device_category, true);
        if(dialog == null) {
            return;
        }

        categoryNameEdit = dialog.findViewById(R.id.category_txt);
        // The watcher fires only on later edits, and by then submitBtn has been assigned below.
        categoryNameEdit.addTextChangedListener(new TextWatcher() {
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

        cancelBtn.setOnClickListener(v -> dialog.dismiss());

        submitBtn.setOnClickListener(v -> {
            // The text is trimmed, so "  Tools  " reaches the listener as "Tools".
            categoryNameStr =categoryNameEdit.getText().toString().trim();
            listener.submitAction(categoryNameStr);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Runs on every edit: "   " trims to length 0 and disables submit, while "A" enables it.
     */
    private void enableDisableBtn() {
        categoryNameStr  = categoryNameEdit.getText().toString().trim();
        if(categoryNameStr.length() > 0 ){
            submitBtn.setEnabled(true);
        } else {
            submitBtn.setEnabled(false);
        }
    }
}
