/*
 * Binds outgoing image, video and document messages after the base binding. It sets the time and
 * the screen reader text, resets the overlays and shows only the one for the message type, and
 * sets the bottom padding from the grouping state.
 */
package swipe.android.titanHst.views.chat;

import android.view.View;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanChatMessage;
import swipe.android.titanHst.utils.chat.messages.MessageHolders;
import swipe.android.titanHst.utils.chat.utils.DateFormatter;
import swipe.android.titanHst.utils.chat.utils.RoundedImageView;

public class CustomOutcomingImageMessageViewHolder extends MessageHolders.OutcomingImageMessageViewHolder<TitanChatMessage> {

    private static final String MESSAGE_TIME_FORMAT = "hh:mm a";

    public CustomOutcomingImageMessageViewHolder(final View itemView) {
        super(itemView);
    }

    @Override
    public void onBind(final TitanChatMessage message) {
        super.onBind(message);
        time.setText(DateFormatter.format(message.getCreatedAt(), MESSAGE_TIME_FORMAT));

        String dateResult = DateFormatter.format(message.getCreatedAt(), MESSAGE_TIME_FORMAT);
        // The image and the time share one description: the "your message" string, the media label
        // and the time, separated by ". ".
        image.setContentDescription(itemView.getResources().getString(R.string.your_message) + ". " + itemView.getResources().getString(R.string.visual_media) + ". " + dateResult);
        time.setContentDescription(itemView.getResources().getString(R.string.your_message) + ". " + itemView.getResources().getString(R.string.visual_media) + ". " + dateResult);

        // Hides every overlay first, because a reused holder may still show the video or document
        // overlay of an earlier message.
        itemView.findViewById(R.id.play_image).setVisibility(View.GONE);
        itemView.findViewById(R.id.document_layout).setVisibility(View.GONE);
        itemView.findViewById(R.id.video_layout).setVisibility(View.GONE);

        if (image instanceof RoundedImageView) {
            ((RoundedImageView) image).setCorners(R.dimen.titan_message_bubble_corners_radius,
                    R.dimen.titan_message_bubble_corners_radius,
                    R.dimen.titan_message_bubble_corners_radius,
                    R.dimen.titan_message_bubble_corners_radius);
        }

        // Types other than VIDEO and DOCUMENT keep all overlays hidden.
        switch (message.messageType()) {
            case VIDEO:
                itemView.findViewById(R.id.video_layout).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.play_image).setVisibility(View.VISIBLE);
                break;
            case DOCUMENT:
                itemView.findViewById(R.id.document_layout).setVisibility(View.VISIBLE);
                break;
        }

        // Only the last message of a group, or a message on its own, gets the 50 px bottom gap.
        if (!isPartOfMessageGroup()) {
            itemView.setPadding(0, 0, 0, 50);
        } else {
            itemView.setPadding(0, 0, 0, 0);
        }
    }
}
