/*
 * Extends the chat message list adapter so that incoming text message rows receive an icon-button
 * listener, and makes update return false for a null message.
 */
package swipe.android.titanHst.adapters;

import swipe.android.titanHst.utils.chat.commons.ImageLoader;
import swipe.android.titanHst.utils.chat.commons.ViewHolder;
import swipe.android.titanHst.utils.chat.commons.models.IMessage;
import swipe.android.titanHst.utils.chat.messages.MessageHolders;
import swipe.android.titanHst.utils.chat.messages.MessagesListAdapter;
import swipe.android.titanHst.views.chat.CustomIncomingTextMessageViewHolder;

public class TitanMessagesListAdapter<MESSAGE extends IMessage> extends MessagesListAdapter<MESSAGE> {
    CustomIncomingTextMessageViewHolder.IconButtonListener listener;

    public TitanMessagesListAdapter(String senderId, MessageHolders holders, CustomIncomingTextMessageViewHolder.IconButtonListener listener, ImageLoader imageLoader) {
        super(senderId, holders, imageLoader);
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if(holder instanceof CustomIncomingTextMessageViewHolder)
            ((CustomIncomingTextMessageViewHolder)holder).setListener(listener);
    }

    @Override
    public boolean update(MESSAGE item) {
        if (item == null)
            return false;
        return update(item.getId(), item);
    }
}
