package swipe.android.titanHst.utils.chat.messages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import swipe.android.titanHst.R;

/**
 * Chat input bar built in code: attachment button, text field and send button. The send button
 * is disabled while the field is empty; callers may enable it for other content, such as a
 * staged attachment. Send hands the text to the InputListener and clears the field when it
 * returns true.
 */
public class MessageInput extends LinearLayout implements View.OnClickListener, TextWatcher {

    private static final int BUTTON_SIZE_DP = 40;

    protected EditText messageInput;
    protected ImageButton messageSendButton;
    protected ImageButton attachmentButton;

    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int buttonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BUTTON_SIZE_DP, getResources().getDisplayMetrics());

        attachmentButton = new ImageButton(context);
        attachmentButton.setId(R.id.attachmentButton);
        attachmentButton.setImageResource(android.R.drawable.ic_input_add);
        attachmentButton.setBackgroundColor(Color.TRANSPARENT);
        attachmentButton.setOnClickListener(this);
        addView(attachmentButton, new LayoutParams(buttonSize, buttonSize));

        messageInput = new EditText(context);
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        messageInput.setMaxLines(5);
        messageInput.addTextChangedListener(this);
        addView(messageInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        // The send button's background is a plain circle so callers can tint it with a color
        // filter.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.LTGRAY);
        messageSendButton = new ImageButton(context);
        messageSendButton.setId(R.id.messageSendButton);
        messageSendButton.setImageResource(android.R.drawable.ic_menu_send);
        messageSendButton.setBackground(circle);
        messageSendButton.setOnClickListener(this);
        messageSendButton.setEnabled(false);
        addView(messageSendButton, new LayoutParams(buttonSize, buttonSize));
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
    }

    public EditText getInputEditText() {
        return messageInput;
    }

    public ImageButton getButton() {
        return messageSendButton;
    }

    @Override
    public void onClick(View view) {
        if (view == messageSendButton) {
            if (inputListener != null && inputListener.onSubmit(messageInput.getText().toString())) {
                messageInput.setText("");
            }
        } else if (view == attachmentButton) {
            if (attachmentsListener != null) {
                attachmentsListener.onAddAttachments();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        messageSendButton.setEnabled(s.length() > 0);
    }

    /**
     * Receives the text when send is tapped.
     */
    public interface InputListener {
        /**
         * @return true to clear the input field
         */
        boolean onSubmit(CharSequence input);
    }

    /**
     * Told when the attachment button is tapped.
     */
    public interface AttachmentsListener {
        void onAddAttachments();
    }
}
