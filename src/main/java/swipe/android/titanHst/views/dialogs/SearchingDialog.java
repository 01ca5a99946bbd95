/*
 * Shows a progress dialog with a message and, only when a listener is given, a cancel button that
 * notifies the listener and closes the dialog for good. The progress bar is exposed through a
 * public field that show() fills in.
 */
package swipe.android.titanHst.views.dialogs;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import swipe.android.titanHst.R;

public class SearchingDialog extends BaseDialog {

    /**
     * Null until show() has found the progress bar in the layout.
     */
    public ProgressBar progress;
    private SearchingDialogListener listener = null;
    private String msg;

    private SearchingDialog(Context ctx) {
        super(ctx);
    }

    public static SearchingDialog newDialog(Context context, String msg, SearchingDialogListener listener) {
        SearchingDialog dialog = new SearchingDialog(context);
        dialog.msg = msg;
        dialog.listener = listener;
        return dialog;
    }

    public void show() {

        // setup and show dialog
        dialog = prepareDialog(R.layout.view_searching_dialog, true);
        if(dialog == null) {
            return;
        }

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow == null) {
            return;
        }

        TextView searchMessage = dialogWindow.findViewById(R.id.message);
        progress = dialogWindow.findViewById(R.id.progress_bar);
        // A null message falls back to the please_wait string.
        if (msg != null) {
            searchMessage.setText(msg);
        } else {
            searchMessage.setText(getString(R.string.please_wait));
        }

        AppCompatButton cancelButton = dialogWindow.findViewById(R.id.cancel_button);
        // Without a listener, the button keeps its layout visibility and has no click handler.
        if (listener != null) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(view -> {
                listener.cancelClicked();
                // dismissDialog also clears the context, so this instance can't be shown again.
                dismissDialog();
            });
        }
        try {
            dialog.show();
        } catch (Exception e) {
            System.out.println("Unable to show dialog.");
            e.printStackTrace();
        }
    }

    public interface SearchingDialogListener {
        void cancelClicked();
    }
}
