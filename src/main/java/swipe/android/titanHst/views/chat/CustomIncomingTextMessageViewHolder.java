/*
 * Binds incoming text messages with a translate button, a loading state for translations, and the
 * sender's initials and name. After the base binding it picks the bubble shape from the grouping
 * state, dims the bubble while a translation loads, and wires the globe button to the listener. It
 * then builds initials and a name label from the user name, applies accessibility colors, and sets
 * avatar visibility, padding and screen reader text.
 */
package swipe.android.titanHst.views.chat;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanChatMessage;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.chat.commons.models.IMessage;
import swipe.android.titanHst.utils.chat.messages.MessageHolders;
import swipe.android.titanHst.utils.chat.utils.DateFormatter;
import swipe.android.titanHst.utils.chat.utils.ShapeImageView;

public class CustomIncomingTextMessageViewHolder extends MessageHolders.IncomingTextMessageViewHolder<TitanChatMessage> {

    private static final String MESSAGE_TIME_FORMAT = "hh:mm a";
    /**
     * Set through setListener(); the globe click calls it with no null check, so it must be set
     * before the user can tap.
     */
    private IconButtonListener iconButtonListener;
    /**
     * Looked up once in the constructor and shown only while a translation is loading.
     */
    private RelativeLayout loadingLayout;

    public CustomIncomingTextMessageViewHolder(final View itemView) {
        super(itemView);
        loadingLayout = itemView.findViewById(R.id.loadingLayout);
    }

    public IconButtonListener getListener() {
        return iconButtonListener;
    }

    public void setListener(IconButtonListener listener) {
        this.iconButtonListener = listener;
    }

    @Override
    public void onBind(final TitanChatMessage message) {
        super.onBind(message);

        bubble.setContentDescription(message.getText());
        // Grouped messages use the bubble shape and ungrouped ones use the message shape; the
        // drawable is set on every bind because holders are reused.
        if (isPartOfMessageGroup()) {
            bubble.setBackground(bubble.getContext().getResources().getDrawable(R.drawable.shape_incoming_bubble));
        } else {
            bubble.setBackground(bubble.getContext().getResources().getDrawable(R.drawable.shape_incoming_message));
        }
        // While a translation loads, the bubble is dimmed to 35% and the loading layout is shown.
        // Both are reset otherwise so a reused holder does not stay dimmed.
        if (message.isLoadingTranslation()) {
            bubble.setAlpha(0.35f);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            bubble.setAlpha(1f);
            loadingLayout.setVisibility(View.GONE);
        }
        time.setText(DateFormatter.format(message.getCreatedAt(), MESSAGE_TIME_FORMAT));

        TextView userInitials = itemView.findViewById(R.id.messageUserInitials);
        userAvatar.setVisibility(View.VISIBLE);
        userInitials.setVisibility(View.VISIBLE);
        ShapeImageView msgAvatar = itemView.findViewById(R.id.messageUserAvatar);
        TextView tvUserName = itemView.findViewById(R.id.tvUserName);
        TextView messageGlobe = itemView.findViewById(R.id.messageGlobe);
        messageGlobe.setContentDescription(itemView.getResources().getString(R.string.translate_message_button));
        // Globe emoji used as the translate button icon
        String content = new String(Character.toChars(0x1F310));
        messageGlobe.setText(content);
        // Passes this message and the tapped view to translationButtonSelected; meshButtonSelected
        // is never called from this holder.
        messageGlobe.setOnClickListener(v -> iconButtonListener.translationButtonSelected(message, v));

        // In negative-colors or night mode the globe takes the theme's primary color.
        if (TitanUtils.isAccessibilityNegativeColorsEnabled() || TitanUtils.isNightModeEnabled(messageGlobe.getContext())) {
            messageGlobe.setTextColor(TitanUtils.getTitanColor(bubble.getContext(), R.attr.colorPrimary));
        }

        // Name parsing follows the same rules as the incoming image holder: the first code point
        // of the first and last words, the first two words as the label, and an empty result for a
        // blank name.
        String[] userName = message.getUser().getName().trim().split(" ");

        String role = message.senderRole();
        String name = "";
        if (userName.length >= 2) {
            String firstName = userName[0].trim();
            String lastName = userName[userName.length - 1].trim();

            String fi = firstName.length() > 1 ? new StringBuilder().appendCodePoint(firstName.codePointAt(firstName.offsetByCodePoints(0, 0))).toString() : "";
            String li = lastName.length() > 1 ? new StringBuilder().appendCodePoint(lastName.codePointAt(lastName.offsetByCodePoints(0, 0))).toString() : "";

            String initials = fi.toUpperCase() + li.toUpperCase();
            userInitials.setText(initials);
            name = userName[0] + " " + userName[1];
            tvUserName.setText(name);

        } else if (userName.length == 1 && userName[0].length() > 0) {
            String initials = userName[0].substring(0, 1).toUpperCase();
            userInitials.setText(initials);
            name = userName[0];
        } else {
            userInitials.setText("");
        }
        // The role is added in parentheses when it is not empty, and the label is set here for
        // every branch.
        if (StringUtils.isNotEmpty(role)) {
            name = name + " (" + role + ")";
        }
        tvUserName.setText(name);

        // The negative-colors mode tints the bubble with the theme's primary color, makes the text
        // white, and recolors the initials.
        if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            bubble.getBackground().setColorFilter(TitanUtils.getTitanColor(bubble.getContext(), R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            text.setTextColor(ContextCompat.getColor(bubble.getContext(), R.color.white));
            userInitials.setTextColor(itemView.getResources().getColor(R.color.acc_colorBasicText));
            userInitials.getBackground().setColorFilter(itemView.getResources().getColor(R.color.acc_initials_back), PorterDuff.Mode.SRC_ATOP);
        }
        userAvatar.setContentDescription(message.getUser().getName());

        if (isPartOfMessageGroup()) {
            msgAvatar.setVisibility(View.INVISIBLE);
            userInitials.setVisibility(View.INVISIBLE);
            itemView.setPadding(0, 0, 0, 0);
        } else {
            msgAvatar.setVisibility(View.VISIBLE);
            userInitials.setVisibility(View.VISIBLE);
            itemView.setPadding(0, 0, 0, 50);
        }
        // The first message of a group shows the sender name and pushes the time down 30 px; the
        // other messages reset that padding.
        tvUserName.setVisibility(isFirstInGroup() ? View.VISIBLE : View.GONE);
        if (isFirstInGroup()) {
            time.setPadding(0, 30, 0, 0);
        } else {
            time.setPadding(0, 0, 0, 0);
        }

        String dateResult = DateFormatter.format(message.getCreatedAt(), MESSAGE_TIME_FORMAT);
        // Screen readers read the initials view as the full name, not as separate letters.
        userInitials.setContentDescription(message.getUser().getName());

        // Replaces the description set at the start of onBind, for example "Hello" and "02:05 PM"
        // give "Hello.02:05 PM".
        bubble.setContentDescription(message.getText() + "." + dateResult);
    }

    /**
     * Callbacks for the icon buttons; each receives the message and the view that was tapped.
     */
    public interface IconButtonListener {
        void meshButtonSelected(IMessage message, View view);

        void translationButtonSelected(IMessage message, View view);
    }
}
