/*
 * Binds outgoing text messages: it picks the bubble shape and bottom padding from the grouping
 * state, tints the bubble, and builds the screen reader text from the message and its time.
 */
package swipe.android.titanHst.views.chat;

import android.graphics.PorterDuff;
import android.view.View;

import androidx.core.content.ContextCompat;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanChatMessage;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.chat.messages.MessageHolders;
import swipe.android.titanHst.utils.chat.utils.DateFormatter;

public class CustomOutcomingTextMessageViewHolder extends MessageHolders.OutcomingTextMessageViewHolder<TitanChatMessage> {

    private static final String MESSAGE_TIME_FORMAT = "hh:mm a";

    public CustomOutcomingTextMessageViewHolder(final View itemView) {
        super(itemView);
    }

    @Override
    public void onBind(final TitanChatMessage message) {
        super.onBind(message);

        bubble.setContentDescription(message.getText());
        time.setText(DateFormatter.format(message.getCreatedAt(), MESSAGE_TIME_FORMAT));

        // Grouped messages reuse the incoming bubble shape with no padding, while ungrouped ones
        // use the outgoing shape with a 50 px bottom gap.
        if (isPartOfMessageGroup()) {
            itemView.setPadding(0, 0, 0, 0);
            bubble.setBackground(bubble.getContext().getResources().getDrawable(R.drawable.shape_incoming_bubble));
        } else {
            itemView.setPadding(0, 0, 0, 50);
            bubble.setBackground(bubble.getContext().getResources().getDrawable(R.drawable.shape_outcoming_message));
        }
        // The tint is applied after the shape is chosen, so either shape takes the primary color.
        // The negative-colors mode then replaces it with black and makes the text white.
        bubble.getBackground().setColorFilter(itemView.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            bubble.getBackground().setColorFilter(itemView.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            text.setTextColor(ContextCompat.getColor(bubble.getContext(), R.color.white));
        }

        String dateResult = DateFormatter.format(message.getCreatedAt(), MESSAGE_TIME_FORMAT);
        // Replaces the description set earlier in onBind, for example "<your message>: Hi.02:05
        // PM".
        bubble.setContentDescription(itemView.getResources().getString(R.string.your_message) + ": " + message.getText() + "." + dateResult);
    }
}
