/*
 * Maps each chat list item to an integer view type and back to an inflated row holder. getViewType
 * sorts a Date into the header type, and a message into a registered custom type, the image type
 * or the text type. It then negates the number when the sender id matches the given id. getHolder
 * turns that number into a layout and a holder class and builds the holder by reflection from its
 * public (View) constructor. Setters and registrations affect only later calls, and holders
 * already created keep their layout. The holder classes bind the time, avatar, text and image of a
 * message.
 */
package swipe.android.titanHst.utils.chat.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.utils.chat.commons.ImageLoader;
import swipe.android.titanHst.utils.chat.commons.ViewHolder;
import swipe.android.titanHst.utils.chat.commons.models.IMessage;
import swipe.android.titanHst.utils.chat.commons.models.MessageContentType;
import swipe.android.titanHst.utils.chat.utils.DateFormatter;

/**
 * Which layout and holder class the chat list uses for each kind of row: incoming and outgoing
 * text and image messages, date headers, and registered custom content types. A built-in row
 * whose layout is not set uses the app's own chat row layout.
 * <p>
 * View types: date headers use VIEW_TYPE_DATE_HEADER, built-in incoming rows are positive and
 * outgoing ones negative. A custom content type uses its own byte, negated for outgoing rows.
 */
public class MessageHolders {

    /**
     * All three built-in numbers lie outside the byte range, whether positive or negated, so a
     * registered content type byte can never equal them.
     */
    private static final int VIEW_TYPE_DATE_HEADER = 130;
    private static final int VIEW_TYPE_TEXT_MESSAGE = 131;
    private static final int VIEW_TYPE_IMAGE_MESSAGE = 132;
    /**
     * 24-hour hour:minute, used for every message time.
     */
    private static final String TIME_FORMAT = "HH:mm";

    /**
     * Holder classes and layouts for the built-in rows. createHolder instantiates each class by
     * reflection, so each needs a public (View) constructor.
     */
    private Class<? extends ViewHolder> dateHeaderHolder = DefaultDateHeaderViewHolder.class;
    private int dateHeaderLayout = R.layout.custom_date_header_layout;

    private Class<? extends BaseMessageViewHolder> incomingTextHolder = IncomingTextMessageViewHolder.class;
    private int incomingTextLayout = R.layout.custom_incoming_text_message;
    private Class<? extends BaseMessageViewHolder> outcomingTextHolder = OutcomingTextMessageViewHolder.class;
    private int outcomingTextLayout = R.layout.custom_outcoming_text_message;

    private Class<? extends BaseMessageViewHolder> incomingImageHolder = IncomingImageMessageViewHolder.class;
    private int incomingImageLayout = R.layout.custom_incoming_image_message;
    private Class<? extends BaseMessageViewHolder> outcomingImageHolder = OutcomingImageMessageViewHolder.class;
    private int outcomingImageLayout = R.layout.custom_outgoing_image_message;

    /**
     * Kept in registration order. getViewType returns the first config whose checker matches, and
     * getHolder the first with the same type number, so a byte registered twice reaches only its
     * first config.
     */
    private final List<ContentTypeConfig> customContentTypes = new ArrayList<>();

    /**
     * Each setter returns this for chaining. The bounded parameter keeps a replacement holder a
     * subclass of the default, so it inherits the default's view lookups and binding unless it
     * overrides them.
     */
    public MessageHolders setIncomingTextHolder(Class<? extends IncomingTextMessageViewHolder> holder) {
        this.incomingTextHolder = holder;
        return this;
    }

    public MessageHolders setIncomingTextLayout(@LayoutRes int layout) {
        this.incomingTextLayout = layout;
        return this;
    }

    public MessageHolders setOutcomingTextHolder(Class<? extends OutcomingTextMessageViewHolder> holder) {
        this.outcomingTextHolder = holder;
        return this;
    }

    public MessageHolders setOutcomingTextLayout(@LayoutRes int layout) {
        this.outcomingTextLayout = layout;
        return this;
    }

    public MessageHolders setIncomingImageHolder(Class<? extends IncomingImageMessageViewHolder> holder) {
        this.incomingImageHolder = holder;
        return this;
    }

    public MessageHolders setIncomingImageLayout(@LayoutRes int layout) {
        this.incomingImageLayout = layout;
        return this;
    }

    public MessageHolders setOutcomingImageHolder(Class<? extends OutcomingImageMessageViewHolder> holder) {
        this.outcomingImageHolder = holder;
        return this;
    }

    public MessageHolders setOutcomingImageLayout(@LayoutRes int layout) {
        this.outcomingImageLayout = layout;
        return this;
    }

    public MessageHolders setDateHeaderHolder(Class<? extends DefaultDateHeaderViewHolder> holder) {
        this.dateHeaderHolder = holder;
        return this;
    }

    public MessageHolders setDateHeaderLayout(@LayoutRes int layout) {
        this.dateHeaderLayout = layout;
        return this;
    }

    /**
     * Registers a content type. A message whose checker answers true for the type is shown with
     * the given holder, in the incoming or outgoing layout by its sender. Types are checked in
     * the order registered, before the built-in image and text rows.
     */
    public <TYPE extends MessageContentType> MessageHolders registerContentType(byte type,
                                                                                  Class<? extends BaseMessageViewHolder<TYPE>> holder,
                                                                                  @LayoutRes int incomingLayout,
                                                                                  @LayoutRes int outcomingLayout,
                                                                                  ContentChecker<TYPE> contentChecker) {
        // Appended without any check, so the order of calls sets the matching priority.
        customContentTypes.add(new ContentTypeConfig(type, holder, incomingLayout, outcomingLayout, contentChecker));
        return this;
    }

    /**
     * Unchecked because the stored checker is raw and receives the message without its type
     * argument.
     */
    @SuppressWarnings("unchecked")
    int getViewType(Object item, String senderId) {
        if (item instanceof Date) {
            return VIEW_TYPE_DATE_HEADER;
        }
        // Any item that is not a Date must be an IMessage, or this cast throws ClassCastException.
        IMessage message = (IMessage) item;
        // A message without a user, or whose user has no id, counts as incoming.
        boolean outgoing = message.getUser() != null && message.getUser().getId() != null
                && message.getUser().getId().equals(senderId);
        int viewType = VIEW_TYPE_TEXT_MESSAGE;
        boolean found = false;
        // Custom checkers run only for messages that implement MessageContentType; the first
        // checker that answers true wins.
        if (message instanceof MessageContentType) {
            for (ContentTypeConfig config : customContentTypes) {
                if (config.checker.hasContentFor(message, config.type)) {
                    viewType = config.type;
                    found = true;
                    break;
                }
            }
        }
        // An image row only when no custom type matched and the URL is non-null; otherwise the row
        // is text. For example, a message from senderId with an image URL and no custom match
        // gives -132.
        if (!found && message instanceof MessageContentType.Image
                && ((MessageContentType.Image) message).getImageUrl() != null) {
            viewType = VIEW_TYPE_IMAGE_MESSAGE;
        }
        // Negating carries the direction in the same number: custom type 5 gives 5 for incoming
        // rows and -5 for outgoing ones. Date headers return earlier and are never negated.
        return outgoing ? -viewType : viewType;
    }

    /**
     * Reverses getViewType. Built-in numbers pick their fixed layout and holder; any other number
     * is looked up among the custom types.
     */
    ViewHolder getHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_DATE_HEADER:
                return createHolder(parent, dateHeaderLayout, dateHeaderHolder);
            case VIEW_TYPE_TEXT_MESSAGE:
                return createHolder(parent, incomingTextLayout, incomingTextHolder);
            case -VIEW_TYPE_TEXT_MESSAGE:
                return createHolder(parent, outcomingTextLayout, outcomingTextHolder);
            case VIEW_TYPE_IMAGE_MESSAGE:
                return createHolder(parent, incomingImageLayout, incomingImageHolder);
            case -VIEW_TYPE_IMAGE_MESSAGE:
                return createHolder(parent, outcomingImageLayout, outcomingImageHolder);
            default:
                for (ContentTypeConfig config : customContentTypes) {
                    // Math.abs drops the direction sign to find the config, and the sign then
                    // picks the layout: -5 finds type 5 and uses its outgoing layout.
                    if (config.type == Math.abs(viewType)) {
                        return createHolder(parent, viewType > 0 ? config.incomingLayout : config.outcomingLayout, config.holder);
                    }
                }
                // Reached when no built-in case and no registered type matches the number.
                throw new IllegalArgumentException("Unknown view type " + viewType);
        }
    }

    private ViewHolder createHolder(ViewGroup parent, @LayoutRes int layout, Class<? extends ViewHolder> holderClass) {
        // attachToRoot is false because the RecyclerView adds the row itself; passing the parent
        // still resolves the layout's own layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        try {
            // Needs a public constructor taking exactly one View, so a nested holder class must be
            // static. Reflection failures are rethrown as an unchecked IllegalStateException that
            // names the class.
            return holderClass.getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Holder " + holderClass.getName() + " needs a public (View) constructor", e);
        }
    }

    /**
     * Tells whether a message has the content of a registered type.
     */
    public interface ContentChecker<MESSAGE extends IMessage> {
        /**
         * Receives the registered byte, so one checker can serve several types.
         */
        boolean hasContentFor(MESSAGE message, byte type);
    }

    /**
     * One registration: type byte, holder class, both layouts and checker, all fixed at creation.
     */
    private static class ContentTypeConfig {
        final byte type;
        final Class<? extends ViewHolder> holder;
        final int incomingLayout;
        final int outcomingLayout;
        final ContentChecker checker;

        ContentTypeConfig(byte type, Class<? extends ViewHolder> holder, int incomingLayout, int outcomingLayout, ContentChecker checker) {
            this.type = type;
            this.holder = holder;
            this.incomingLayout = incomingLayout;
            this.outcomingLayout = outcomingLayout;
            this.checker = checker;
        }
    }

    /**
     * Base of every message row. The adapter sets the image loader and the group flags before
     * each onBind.
     */
    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends ViewHolder<MESSAGE> {

        /**
         * Package-private, so only code in this package sets them. The built-in holders' onBind
         * does not read them; subclasses can read them through the getters.
         */
        ImageLoader imageLoader;
        boolean firstInGroup;
        boolean partOfMessageGroup;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * True when the older message above is not from the same sender on the same day, so this
         * row starts a group.
         */
        public boolean isFirstInGroup() {
            return firstInGroup;
        }

        /**
         * True when the newer message below is from the same sender on the same day, so this row
         * is not the last of its group.
         */
        public boolean isPartOfMessageGroup() {
            return partOfMessageGroup;
        }
    }

    /**
     * Incoming row: time and the sender's avatar, shown only when the sender has an avatar URL.
     */
    public abstract static class BaseIncomingMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {

        /**
         * Found by id in the constructor, so a replacement incoming layout must contain views with
         * the ids messageTime and messageUserAvatar.
         */
        protected TextView time;
        protected ImageView userAvatar;

        public BaseIncomingMessageViewHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.messageTime);
            userAvatar = itemView.findViewById(R.id.messageUserAvatar);
        }

        @Override
        public void onBind(MESSAGE message) {
            time.setText(DateFormatter.format(message.getCreatedAt(), TIME_FORMAT));
            String avatar = message.getUser() != null ? message.getUser().getAvatar() : null;
            // The avatar is shown only when an image loader is set and the URL is non-empty.
            // Visibility is set on every bind, so a recycled row never keeps an avatar from its
            // previous message.
            boolean hasAvatar = imageLoader != null && avatar != null && !avatar.isEmpty();
            userAvatar.setVisibility(hasAvatar ? View.VISIBLE : View.GONE);
            if (hasAvatar) {
                imageLoader.loadImage(userAvatar, avatar, null);
            }
        }
    }

    /**
     * Outgoing row: time only.
     */
    public abstract static class BaseOutcomingMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {

        protected TextView time;

        public BaseOutcomingMessageViewHolder(View itemView) {
            super(itemView);
            // A replacement outgoing layout must contain a view with the id messageTime.
            time = itemView.findViewById(R.id.messageTime);
        }

        @Override
        public void onBind(MESSAGE message) {
            time.setText(DateFormatter.format(message.getCreatedAt(), TIME_FORMAT));
        }
    }

    /**
     * Text row that finds its views by the ids bubble and messageText. The bubble is not used here
     * but is protected so subclasses can style it.
     */
    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseIncomingMessageViewHolder<MESSAGE> {

        protected View bubble;
        protected TextView text;

        public IncomingTextMessageViewHolder(View itemView) {
            super(itemView);
            bubble = itemView.findViewById(R.id.bubble);
            text = itemView.findViewById(R.id.messageText);
        }

        @Override
        public void onBind(MESSAGE message) {
            // The superclass sets the time and avatar first; then the text is set.
            super.onBind(message);
            text.setText(message.getText());
        }
    }

    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseOutcomingMessageViewHolder<MESSAGE> {

        protected View bubble;
        protected TextView text;

        public OutcomingTextMessageViewHolder(View itemView) {
            super(itemView);
            bubble = itemView.findViewById(R.id.bubble);
            text = itemView.findViewById(R.id.messageText);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            text.setText(message.getText());
        }
    }

    /**
     * Incoming image row. The image is loaded through the adapter's image loader.
     */
    public static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseIncomingMessageViewHolder<MESSAGE> {

        protected ImageView image;

        public IncomingImageMessageViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            // Without an image loader no load is requested and the image view is left as it was.
            if (imageLoader != null) {
                imageLoader.loadImage(image, message.getImageUrl(), null);
            }
        }
    }

    /**
     * Outgoing image row. The image is loaded through the adapter's image loader.
     */
    public static class OutcomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseOutcomingMessageViewHolder<MESSAGE> {

        protected ImageView image;

        public OutcomingImageMessageViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (imageLoader != null) {
                imageLoader.loadImage(image, message.getImageUrl(), null);
            }
        }
    }

    /**
     * Header above the messages of one day.
     */
    public static class DefaultDateHeaderViewHolder extends ViewHolder<Date> {

        /**
         * Day without padding, full month name and four-digit year.
         */
        private static final String DATE_FORMAT = "d MMMM yyyy";

        protected TextView text;

        public DefaultDateHeaderViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.messageText);
        }

        @Override
        public void onBind(Date date) {
            // findViewById returns null when the layout has no messageText view; the header then
            // stays blank instead of throwing.
            if (text != null) {
                text.setText(DateFormatter.format(date, DATE_FORMAT));
            }
        }
    }
}
