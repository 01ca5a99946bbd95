/*
 * Shows a message dialog with a scrollable body, a main button with caller-given text and an
 * optional cancel button, and reports the choice to an optional listener. newDialog stores the
 * content. setAllowLinks and showIcon must be called before show(), because show() reads them
 * while building the view. Each button dismisses the dialog and sets the field to null before
 * calling the listener, and a failure to show is printed instead of thrown.
 */
package swipe.android.titanHst.views.dialogs;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;

public class ScrollableDialog extends BaseDialog {

    private DialogActionListener listener;
    private String title;
    private String message;
    /**
     * Off unless setAllowLinks(true) is called before show().
     */
    private boolean allowLinks = false;
    /**
     * Off unless showIcon(true) is called before show(); while it is off, the icon keeps the
     * layout's visibility.
     */
    private boolean showIcon = false;
    private String buttonText;
    private boolean showSecondButton;

    public interface DialogActionListener {
        void submitSelected();
        void cancelSelected();
    }

    public static ScrollableDialog newDialog(Context context,
                                             String title,
                                             String message,
                                             String buttonText,
                                             boolean showSecondButton,
                                             DialogActionListener listener) {
        ScrollableDialog dialog = new ScrollableDialog(context);
        dialog.title = title;
        dialog.message = message;
        dialog.listener = listener;
        dialog.buttonText = buttonText;
        dialog.showSecondButton = showSecondButton;
        return dialog;
    }

    private ScrollableDialog(Context context) {
        super(context);
    }

    public void show() {
        // setup and show dialog
        dialog = prepareDialog(R.layout.scrollable_dialog, true);
        if(dialog == null || context == null) {
            return;
        }

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow == null) {
            return;
        }
        TextView titleTextView = dialogWindow.findViewById(R.id.title_text);
        TextView messageTextView  = dialogWindow.findViewById(R.id.message_text);
        // Lets a long message scroll inside the TextView instead of growing the dialog.
        messageTextView.setMovementMethod(new ScrollingMovementMethod());
        ImageView imageView = dialogWindow.findViewById(R.id.titan_dialog_status_image);
        if(showIcon) {
            imageView.setVisibility(View.VISIBLE);
        }
        Button topButton = dialogWindow.findViewById(R.id.top_button);
        Button bottomButton = dialogWindow.findViewById(R.id.bottom_button);

        // A null or empty title hides the title view, while an empty message leaves the layout's
        // text in place.
        if (StringUtils.isNotEmpty(title)) {
            titleTextView.setText(title);
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        if (StringUtils.isNotEmpty(message)) {
            messageTextView.setText(message);
            // Links are added only when a message was set, and only for web URLs and phone
            // numbers.
            if(allowLinks) {
                Linkify.addLinks(messageTextView, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
            }
        }

        topButton.setText(buttonText);
        // The second button is always labelled with the cancel string and is shown only when the
        // caller asked for it.
        if(showSecondButton){
            bottomButton.setText(R.string.cancel);
            bottomButton.setVisibility(View.VISIBLE);
        } else {
            bottomButton.setVisibility(View.GONE);
        }

        // A hidden button keeps this listener, but it can't be tapped while it is gone.
        bottomButton.setOnClickListener(v -> {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            cancelSelected();
        });

        topButton.setOnClickListener(v -> {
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
     * The listener is optional; without one, both buttons only close the dialog.
     */
    private void submitSelected() {
        if (listener != null) {
            listener.submitSelected();
        }
    }

    private void cancelSelected() {
        if (listener != null) {
            listener.cancelSelected();
        }
    }

    public void setAllowLinks(boolean allow) {
        allowLinks = allow;
    }

    public void showIcon(boolean show) {showIcon = show;}
}
