package swipe.android.titanHst.utils.chat.messages;

import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import swipe.android.titanHst.utils.chat.commons.ImageLoader;
import swipe.android.titanHst.utils.chat.commons.ViewHolder;
import swipe.android.titanHst.utils.chat.commons.models.IMessage;
import swipe.android.titanHst.utils.chat.commons.models.IUser;
import swipe.android.titanHst.utils.chat.utils.DateFormatter;

/**
 * Messages of a chat, newest first: position 0 is the newest message and MessagesList lays the
 * list out reversed, so it sits at the bottom. After the messages of each day (above them on
 * screen) comes a date header. Messages whose sender id equals senderId are outgoing.
 */
@SuppressWarnings("unchecked")
public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<ViewHolder> {

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    /** MESSAGE items and Date headers. */
    private final List<Object> items = new ArrayList<>();
    private OnLoadMoreListener loadMoreListener;
    private RecyclerView.LayoutManager layoutManager;

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this(senderId, new MessageHolders(), imageLoader);
    }

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return holders.getHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Object item = items.get(position);
        if (holder instanceof MessageHolders.BaseMessageViewHolder) {
            MessageHolders.BaseMessageViewHolder messageHolder = (MessageHolders.BaseMessageViewHolder) holder;
            messageHolder.imageLoader = imageLoader;
            messageHolder.partOfMessageGroup = position > 0 && isSameSender(items.get(position - 1), item);
            messageHolder.firstInGroup = position + 1 >= items.size() || !isSameSender(items.get(position + 1), item);
        }
        holder.onBind(item);
    }

    @Override
    public int getItemViewType(int position) {
        return holders.getViewType(items.get(position), senderId);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Adds the newest message at the bottom, with a date header first when it starts a new day.
     *
     * @param scroll whether to scroll the list to the new message
     */
    public void addToStart(MESSAGE message, boolean scroll) {
        boolean newDay = items.isEmpty() || !(items.get(0) instanceof IMessage)
                || !DateFormatter.isSameDay(((IMessage) items.get(0)).getCreatedAt(), message.getCreatedAt());
        if (newDay) {
            items.add(0, message.getCreatedAt());
            items.add(0, message);
            notifyItemRangeInserted(0, 2);
        } else {
            items.add(0, message);
            notifyItemInserted(0);
            // The former newest message may now be part of a group.
            notifyItemChanged(1);
        }
        if (scroll && layoutManager != null) {
            layoutManager.scrollToPosition(0);
        }
    }

    /**
     * Adds older messages above the ones shown.
     *
     * @param messages newest first, or oldest first when reverse is true
     * @param reverse  whether the list must be reversed before adding
     */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        if (messages.isEmpty()) {
            return;
        }
        List<MESSAGE> older = new ArrayList<>(messages);
        if (reverse) {
            Collections.reverse(older);
        }
        int last = items.size() - 1;
        // The oldest day shown continues in the new messages: its header moves above them.
        if (last >= 0 && items.get(last) instanceof Date
                && DateFormatter.isSameDay((Date) items.get(last), older.get(0).getCreatedAt())) {
            items.remove(last);
            notifyItemRemoved(last);
        }
        int start = items.size();
        for (int i = 0; i < older.size(); i++) {
            MESSAGE message = older.get(i);
            items.add(message);
            if (i == older.size() - 1 || !DateFormatter.isSameDay(message.getCreatedAt(), older.get(i + 1).getCreatedAt())) {
                items.add(message.getCreatedAt());
            }
        }
        notifyItemRangeInserted(start, items.size() - start);
        if (start > 0) {
            notifyItemChanged(start - 1);
        }
    }

    /**
     * Replaces the message with the same id.
     *
     * @return false when no such message is shown
     */
    public boolean update(MESSAGE message) {
        return update(message.getId(), message);
    }

    /**
     * Replaces the message whose id is oldId.
     *
     * @return false when no such message is shown
     */
    public boolean update(String oldId, MESSAGE newMessage) {
        int position = indexOf(oldId);
        if (position < 0) {
            return false;
        }
        items.set(position, newMessage);
        notifyItemChanged(position);
        return true;
    }

    /**
     * Removes the message with the same id, and its date header when no other message of that
     * day is left.
     */
    public void delete(MESSAGE message) {
        int position = indexOf(message.getId());
        if (position < 0) {
            return;
        }
        items.remove(position);
        notifyItemRemoved(position);
        if (position < items.size() && items.get(position) instanceof Date
                && (position == 0 || items.get(position - 1) instanceof Date)) {
            items.remove(position);
            notifyItemRemoved(position);
        }
        if (position > 0) {
            notifyItemChanged(position - 1);
        }
        if (position < items.size()) {
            notifyItemChanged(position);
        }
    }

    /**
     * Removes every message and header.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    void loadMore(int page, int totalItemsCount) {
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore(page, totalItemsCount);
        }
    }

    private int indexOf(String id) {
        if (id == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof IMessage && id.equals(((IMessage) item).getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when both items are messages of the same sender. Date headers never match, so groups
     * end at a day change.
     */
    private static boolean isSameSender(Object first, Object second) {
        if (!(first instanceof IMessage) || !(second instanceof IMessage)) {
            return false;
        }
        IUser a = ((IMessage) first).getUser();
        IUser b = ((IMessage) second).getUser();
        return a != null && b != null && a.getId() != null && a.getId().equals(b.getId());
    }

    /**
     * Called when the user scrolls near the oldest message shown.
     */
    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }
}
