/*
 * Shows a message and a half-circle ArcProgress while data uploads. show sets up the arc's colours
 * and text size and sets the message text, falling back to a default string when the message is
 * null. Callers drive the progress through the public field after show has run. The cancel button
 * is made visible and wired only when a listener was supplied.
 */
package swipe.android.titanHst.views.dialogs;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.github.lzyzsd.circleprogress.Utils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.utils.TitanUtils;

public class UploadingDialog extends BaseDialog {
    private String msg;
    /**
     * Public so callers can update progress. It stays null until show finds the view.
     */
    public ArcProgress progress;
    private UploadingViewListener listener=null;

    private UploadingDialog(Context context) {
        super(context);
    }

    public static UploadingDialog newDialog(Context context, String msg, UploadingViewListener listener) {
        UploadingDialog dialog = new UploadingDialog(context);
        dialog.msg = msg;
        dialog.listener=listener;

        return dialog;
    }

    public void show() {
        this.dialog = prepareDialog(R.layout.view_uploading_dialog, true);

        if (this.dialog == null) {
            return;
        }

        Window dialogWindow = this.dialog.getWindow();
        if (dialogWindow == null) {
            return;
        }

        TextView msgView = (TextView) dialogWindow.findViewById(R.id.titan_body_text);

        progress = (ArcProgress) dialogWindow.findViewById(R.id.arc_progress);
        progress.setUnfinishedStrokeColor(ContextCompat.getColor(context, R.color.white));
        progress.setTextColor(ContextCompat.getColor(context, R.color.colorText));
        //convert sp to px
        float sp=20f;
        // Converts 20 sp into pixels for the current display before setting the text size.
        progress.setTextSize(Utils.sp2px(progress.getResources(), sp));
        progress.setFinishedStrokeColor(TitanUtils.getTitanColor(context, R.attr.colorPrimary));
        // An arc angle of 180 degrees draws the progress as a half circle.
        progress.setArcAngle(180);

        if (msg != null) {
            msgView.setText(msg);
        } else {
            msgView.setText(getString(R.string.uploading_data));
        }

        AppCompatButton cancelBtn=(AppCompatButton)dialogWindow.findViewById(R.id.cancel_button);
        // Without a listener the button keeps whatever visibility the layout gives it and has no
        // click handler.
        if(listener!=null) {
            cancelBtn.setVisibility(View.VISIBLE);
            cancelBtn.setOnClickListener(view -> {
                listener.cancelClicked();
                // The listener is notified before the dialog is dismissed.
                dismissDialog();
            });
        }

        // Any exception from showing is printed rather than passed to the caller.
        try {
            this.dialog.show();
        } catch ( Exception e ) {
            System.out.println("Unable to show dialog.");
            e.printStackTrace();
        }
    }

    public interface UploadingViewListener {
        void cancelClicked();
    }
}
