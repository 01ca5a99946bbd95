/*
 * Shows generated conversation events as a single line of text, and its nested checker picks this
 * holder only for generated messages that are asked about content type 13.
 */
package swipe.android.titanHst.views.chat;

import android.view.View;
import android.widget.TextView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanChatMessage;
import swipe.android.titanHst.utils.chat.messages.MessageHolders;

public class ConversationEventViewHolder extends MessageHolders.BaseMessageViewHolder<TitanChatMessage> {

    /**
     * The content type id that hasContentFor compares against.
     */
    public static final byte CONVERSATION_EVENT_CONTENT_TYPE = 13;
    private TextView eventText;

    public ConversationEventViewHolder(final View itemView) {
        super(itemView);

        eventText = itemView.findViewById(R.id.event_text);
    }

    @Override
    public void onBind(final TitanChatMessage message) {
        eventText.setText(message.getText());
    }

    public static final class ConversationEventContentChecker implements MessageHolders.ContentChecker<TitanChatMessage> {

        @Override
        public boolean hasContentFor(final TitanChatMessage message, final byte type) {
            // Both conditions must hold: a generated message checked against any other type, or a
            // normal message checked against this type, returns false.
            return message.isGeneratedMessage() && type == CONVERSATION_EVENT_CONTENT_TYPE;
        }
    }
}
