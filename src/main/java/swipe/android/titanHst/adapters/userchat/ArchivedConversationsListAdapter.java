/*
 * Shows archived chat conversations in a RecyclerView, optionally narrowed to those whose name
 * contains a filter text. updateConversationsListMessages and setChatGroupFilter both rebuild the
 * flat items list from the stored conversations and the current filter, then refresh the whole
 * list. getItemViewType, onCreateViewHolder and onBindViewHolder all read that items list by
 * position. When nothing survives the filter, a single placeholder item is shown instead, so after
 * either update call the list has at least one row. Row taps and the swipe-revealed unarchive
 * button are passed back through the listener given to the constructor.
 */
package swipe.android.titanHst.adapters.userchat;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.model.userchat.UserChatConversation;
import swipe.android.titanHst.model.userchat.UserChatConversationContext;
import swipe.android.titanHst.model.userchat.UserChatMessage;
import swipe.android.titanHst.model.userchat.UserChatMessageType;
import swipe.android.titanHst.utils.TitanUtils;

public class ArchivedConversationsListAdapter extends RecyclerView.Adapter<ArchivedConversationsListAdapter.ConversationListViewHolder> {

    /**
     * Used for string, color and resource lookups during binding; getString falls back to an empty
     * string when it is null.
     */
    private Context context;
    private TitanUser user;
    /**
     * Last list given to updateConversationsListMessages, kept so a later filter change can
     * rebuild rows without new data.
     */
    private List<UserChatConversation> conversations = new ArrayList<>();
    private ConversationsListAdapterListener listener;
    /**
     * Case-sensitive substring matched against each conversation name; a null or blank value shows
     * every conversation.
     */
    private String groupNameFilter;

    /**
     * What the RecyclerView actually displays; it starts empty, so no rows appear until one of the
     * update methods runs.
     */
    private List<ConversationListItem> items;


    public ArchivedConversationsListAdapter(Context context, TitanUser user, ConversationsListAdapterListener listener) {
        this.user = user;
        this.context = context;
        this.listener = listener;
        items = new ArrayList<>();
    }

    /**
     * Keeps the input order. Example: with filter "Ops", "DevOps team" is kept but "devops team"
     * is dropped, because contains compares case-sensitively.
     */
    private List<ConversationListItem> buildItems(List<UserChatConversation> conversations) {
        List<ConversationListItem> items = new ArrayList<>();

        for (UserChatConversation conversation : conversations) {
            if(StringUtils.isNotBlank(groupNameFilter)) {
                if (conversation.name.contains(groupNameFilter))
                    items.add(new ConversationListItem(conversation));
            } else {
                items.add(new ConversationListItem(conversation));
            }
        }

        // An empty result, whether from no conversations or from a filter that matched none,
        // becomes one empty-list item, which binds to the no-archived-conversations text.
        if(items.size()==0) {
            items.add(new ConversationListItem());
        }

        return items;
    }

    /**
     * Picks a pattern by age. The same calendar day gives a clock time such as "3:05 PM", less
     * than seven days of elapsed time gives the weekday name such as "Monday", and anything older
     * gives a numeric date such as "04/02/23".
     */
    private String formatDate(Date date) {

        Calendar c = Calendar.getInstance();

        String format;
        if (DateUtils.isToday(date.getTime())) {
            format = "h:mm a";
        } else {
            // Elapsed milliseconds from now back to the date; a date later than now gives a
            // negative difference, so it also gets the weekday pattern unless it is today.
            long diff = c.getTime().getTime() - date.getTime();
            if (diff < 7 * DateUtils.DAY_IN_MILLIS) {
                format = "EEEE";
            } else {
                format = "MM/dd/yy";
            }
        }
        CharSequence formattedDate = DateFormat.format(format, date);
        return formattedDate.toString();
    }

    /**
     * Replaces the stored list by reference, reapplies the current filter and redraws every row.
     */
    public void updateConversationsListMessages(List<UserChatConversation> conversations) {
        this.conversations = conversations;
        this.items = buildItems(conversations);
        this.notifyDataSetChanged();
    }

    /**
     * Changing the filter needs no new data; it reuses the conversations from the last update.
     */
    public void setChatGroupFilter(String groupNameFilter)
    {
        this.groupNameFilter = groupNameFilter;

        this.items = buildItems(conversations);
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ConversationListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any other view type leaves resId at 0, and inflating it throws.
        int resId = 0;
        switch (viewType) {
            case ConversationListItem.TYPE_EMPTY_LIST: {
                resId = R.layout.item_empty_list_chat;
                break;
            }
            case ConversationListItem.TYPE_NORMAL: {
                resId = R.layout.item_conversation;
                break;
            }
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        return new ConversationListViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationListViewHolder holder, int position) {
        // The holder was built for this item's view type, so only the fields found for that type
        // are non-null here.
        ConversationListItem item = items.get(position);

        switch (item.viewType) {
            case ConversationListItem.TYPE_NORMAL: {
                UserChatConversation conversation = item.conversation;

                if(conversation==null) {
                    break;
                }
                // The click is tied to the conversation bound now, so a recycled row reports the
                // conversation it currently shows.
                holder.mainLayout.setOnClickListener(View -> listener.selectedConversation(conversation));
                holder.conversationName.setText(conversation.name);

                // Each indicator is set both ways because recycled rows keep whatever visibility
                // they had for their previous conversation.
                if (item.conversation.hasActiveAudioConference()) {
                    holder.audioIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.audioIcon.setVisibility(View.GONE);
                }

                if (item.conversation.hasActiveVideoConference()) {
                    holder.videoIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.videoIcon.setVisibility(View.GONE);
                }

                if (item.conversation.conversationContext == UserChatConversationContext.TMED) {
                    holder.tmedIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.tmedIcon.setVisibility(View.GONE);
                }

                if (item.conversation.isNotificationsMuted()) {
                    // Tints the icon's drawable with the theme's primary color before it is shown.
                    holder.mutedNotificationsIcon.getDrawable().setColorFilter(TitanUtils.getTitanColor(context, R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                    holder.mutedNotificationsIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.mutedNotificationsIcon.setVisibility(View.GONE);
                }

                if (conversation.getLatestMessage() != null) {
                    String text;
                    UserChatMessage latestMessage = conversation.getLatestMessage();

                    if (latestMessage.media == null) {
                        // Conversation events are shown without a "Name: " prefix, while ordinary
                        // text messages are prefixed with the sender, for example "Ann: hello".
                        // Any message with media is shown as the sender plus the sent-a-picture
                        // text, whatever its text field holds.
                        String senderName = latestMessage.type == UserChatMessageType.CONVERSATION_EVENT ? "" : latestMessage.senderName + ": ";
                        text = senderName + latestMessage.message;

                        holder.message.setText(text);
                    } else {
                        text = latestMessage.senderName + " " + context.getString(R.string.sent_a_picture);
                        holder.message.setText(text);
                    }
                } else {
                    holder.message.setText(context.getResources().getString(R.string.no_messages_yet));
                }

                if (conversation.isUnread()) {
                    holder.readStatus.setVisibility(View.VISIBLE);
                } else {
                    holder.readStatus.setVisibility(View.GONE);
                }

                String timeStamp = formatDate(conversation.getLastActivity());

                holder.timestamp.setText(timeStamp);

                // Text is switched to black only when this accessibility setting is on; nothing
                // here resets the color when it is off.
                if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                    holder.message.setTextColor(ContextCompat.getColor(context, R.color.black));
                    holder.timestamp.setTextColor(ContextCompat.getColor(context, R.color.black));
                }

                // Only applied when the inflated row is a SwipeRevealLayout. TMED conversations
                // are closed with animation and locked against dragging, so their unarchive action
                // cannot be revealed. Other conversations are closed at once and stay swipeable.
                if (holder.itemView instanceof SwipeRevealLayout) {

                    ((SwipeRevealLayout) holder.itemView).close(item.conversation.conversationContext == UserChatConversationContext.TMED);
                    ((SwipeRevealLayout) holder.itemView).setLockDrag(item.conversation.conversationContext == UserChatConversationContext.TMED ? true : false);
                    holder.archiveLayout.setText(getString(R.string.unarchive));
                    // After reporting the unarchive, the row slides closed so it does not stay
                    // open if it is reused.
                    holder.archiveLayout.setOnClickListener(v -> {
                        listener.selectedUnarchive(item.conversation);
                        ((SwipeRevealLayout) holder.itemView).close(true);
                    });
                }

                break;
            }
            case ConversationListItem.TYPE_EMPTY_LIST: {
                holder.emptyList.setText(getString(R.string.no_archived_conversations));
                break;
            }
        }
    }

    /**
     * Returns an empty string instead of throwing when no context was supplied.
     */
    private String getString(int resId) {
        if (context == null) {
            return "";
        }
        return context.getResources().getString(resId);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }



    /**
     * Looks up only the views that belong to its layout type; the fields for the other type stay
     * null.
     */
    static class ConversationListViewHolder extends RecyclerView.ViewHolder {
        TextView conversationName;
        TextView timestamp;
        TextView message;
        ImageView readStatus;
        ImageView audioIcon;
        ImageView videoIcon;
        ImageView tmedIcon;
        ImageView mutedNotificationsIcon;
        TextView archiveLayout;

        RelativeLayout mainLayout;

        TextView emptyList;

        ConversationListViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case ConversationListItem.TYPE_NORMAL: {
                    conversationName = itemView.findViewById(R.id.conversation_name);
                    timestamp = itemView.findViewById(R.id.timestamp);
                    message = itemView.findViewById(R.id.message);
                    readStatus = itemView.findViewById(R.id.read_status);
                    audioIcon = itemView.findViewById(R.id.audio_icon);
                    videoIcon = itemView.findViewById(R.id.video_icon);
                    tmedIcon = itemView.findViewById(R.id.tmed_icon);
                    mutedNotificationsIcon = itemView.findViewById(R.id.mute_icon);
                    archiveLayout = itemView.findViewById(R.id.archive_layout);


                    mainLayout = itemView.findViewById(R.id.main_layout);
                    break;
                }
                case ConversationListItem.TYPE_EMPTY_LIST: {
                    emptyList = itemView.findViewById(R.id.empty_text);
                    break;
                }
            }
        }
    }

    /**
     * Wraps either one conversation or nothing; the no-argument form is the empty-list
     * placeholder.
     */
    private class ConversationListItem {
        /**
         * These values are the RecyclerView view types; they only need to differ and to match the
         * switches in onCreateViewHolder, onBindViewHolder and the holder constructor.
         */
        static final int TYPE_EMPTY_LIST = 1;
        static final int TYPE_NORMAL = 3;

        final int viewType;
        final UserChatConversation conversation;


        ConversationListItem(UserChatConversation conversation) {
            this.conversation = conversation;
            this.viewType = TYPE_NORMAL;

        }

        ConversationListItem() {
            this.viewType = TYPE_EMPTY_LIST;
            this.conversation = null;
        }
    }

    /**
     * Implemented by the host of the list: selectedConversation fires on a row tap, and
     * selectedUnarchive fires from the swipe-revealed button.
     */
    public interface ConversationsListAdapterListener {
        void selectedConversation(UserChatConversation conversation);
        void selectedUnarchive(UserChatConversation conversation);
    }


}
