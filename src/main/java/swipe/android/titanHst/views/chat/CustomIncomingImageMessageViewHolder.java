/*
 * Binds incoming image, video and document messages after the base holder has loaded the image. It
 * sets the time, builds the sender's initials and name label from the user name, and writes
 * accessibility descriptions. It resets the video and document overlays and shows only the one
 * that matches the message type. Avatar visibility and bottom padding depend on where the message
 * sits in a group of messages.
 */
package swipe.android.titanHst.views.chat;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanChatMessage;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.chat.messages.MessageHolders;
import swipe.android.titanHst.utils.chat.utils.DateFormatter;
import swipe.android.titanHst.utils.chat.utils.RoundedImageView;
import swipe.android.titanHst.utils.chat.utils.ShapeImageView;

public class CustomIncomingImageMessageViewHolder extends MessageHolders.IncomingImageMessageViewHolder<TitanChatMessage> {

    /**
     * Twelve-hour time with an AM/PM marker, for example "02:05 PM".
     */
    private static final String MESSAGE_TIME_FORMAT = "hh:mm a";

    public CustomIncomingImageMessageViewHolder(final View itemView) {
        super(itemView);
    }

    @Override
    public void onBind(final TitanChatMessage message) {
        super.onBind(message);
        time.setText(DateFormatter.format(message.getCreatedAt(), MESSAGE_TIME_FORMAT));

        TextView userInitials = itemView.findViewById(R.id.messageUserInitials);
        userAvatar.setVisibility(View.VISIBLE);
        userInitials.setVisibility(View.VISIBLE);
        // Splits on single spaces after trimming, so a double space leaves an empty word, for
        // example "Ana  Li" gives ["Ana", "", "Li"].
        String[] userName = message.getUser().getName().trim().split(" ");
        ShapeImageView msgAvatar = itemView.findViewById(R.id.messageUserAvatar);
        TextView tvUserName = itemView.findViewById(R.id.tvUserName);

        String role = message.senderRole();
        String name = "";
        // With two or more words the initials come from the first and last words and the label
        // from the first two, so "Ana Maria Lopez" gives "AL" and "Ana Maria".
        if (userName.length >= 2) {
            String firstName = userName[0].trim();
            String lastName = userName[userName.length - 1].trim();

            // offsetByCodePoints(0, 0) is 0, so this reads the whole first code point and an emoji
            // or other surrogate pair is not cut in half.
            String fi = firstName.length() > 1 ? new StringBuilder().appendCodePoint(firstName.codePointAt(firstName.offsetByCodePoints(0, 0))).toString() : "";
            String li = lastName.length() > 1 ? new StringBuilder().appendCodePoint(lastName.codePointAt(lastName.offsetByCodePoints(0, 0))).toString() : "";

            String initials = fi.toUpperCase() + li.toUpperCase();
            userInitials.setText(initials);
            // Spaces between the letters so accessibility services read them one by one
            userInitials.setContentDescription(initials.replace("", " "));
            name = userName[0] + " " + userName[1];

        } else if (userName.length == 1 && userName[0].length() > 0) {
            String initials = userName[0].substring(0, 1).toUpperCase();
            userInitials.setText(initials);
            userInitials.setContentDescription(initials.replace("", " "));
            name = userName[0];

        } else {
            userInitials.setText("");
            userInitials.setContentDescription("");
        }
        // Adds the role in parentheses, for example "Ana Maria (Nurse)"; with an empty name the
        // label becomes " (Nurse)".
        if (StringUtils.isNotEmpty(role)) {
            name = name + " (" + role + ")";
        }
        tvUserName.setText(name);

        // In the negative-colors accessibility mode the initials get their own text color, and
        // their background is tinted with SRC_ATOP.
        if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            userInitials.setTextColor(itemView.getResources().getColor(R.color.acc_colorBasicText));
            userInitials.getBackground().setColorFilter(itemView.getResources().getColor(R.color.acc_initials_back), PorterDuff.Mode.SRC_ATOP);
        }
        userAvatar.setContentDescription(message.getUser().getName());

        // The same formatted time is reused so screen readers hear the sender, the media label and
        // the time, for example "Ana Lopez. <media label>. 02:05 PM".
        String dateResult = DateFormatter.format(message.getCreatedAt(), MESSAGE_TIME_FORMAT);
        itemView.setContentDescription(message.getUser().getName() + ". " + itemView.getResources().getString(R.string.visual_media) + ". " + dateResult);
        image.setContentDescription(message.getUser().getName() + ". " + itemView.getResources().getString(R.string.visual_media) + ". " + dateResult);

        // A reused holder may still show overlays from a previous message, so all of them are
        // hidden before the switch below turns on the one this message needs.
        itemView.findViewById(R.id.play_image).setVisibility(View.GONE);
        itemView.findViewById(R.id.document_layout).setVisibility(View.GONE);
        itemView.findViewById(R.id.video_layout).setVisibility(View.GONE);

        // The same corner radius resource is passed for all four corners.
        if (image instanceof RoundedImageView) {
            ((RoundedImageView) image).setCorners(R.dimen.titan_message_bubble_corners_radius,
                    R.dimen.titan_message_bubble_corners_radius,
                    R.dimen.titan_message_bubble_corners_radius,
                    R.dimen.titan_message_bubble_corners_radius);
        }

        // Grouped messages use INVISIBLE rather than GONE, so the avatar keeps its space and
        // bubbles stay aligned; ungrouped ones get a 50 px bottom gap.
        if (isPartOfMessageGroup()) {
            userInitials.setVisibility(View.INVISIBLE);
            msgAvatar.setVisibility(View.INVISIBLE);
            itemView.setPadding(0, 0, 0, 0);
        } else {
            msgAvatar.setVisibility(View.VISIBLE);
            userInitials.setVisibility(View.VISIBLE);
            itemView.setPadding(0, 0, 0, 50);
        }
        // The sender name appears only on the first message of a group, with 15 px under it.
        tvUserName.setVisibility(isFirstInGroup() ? View.VISIBLE : View.GONE);
        if (isFirstInGroup()) {
            tvUserName.setPadding(0, 0, 0, 15);
        }

        // Types other than VIDEO and DOCUMENT leave all overlays hidden.
        switch (message.messageType()) {
            case VIDEO:
                itemView.findViewById(R.id.video_layout).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.play_image).setVisibility(View.VISIBLE);
                break;
            case DOCUMENT:
                itemView.findViewById(R.id.document_layout).setVisibility(View.VISIBLE);
                break;
        }
    }
}
