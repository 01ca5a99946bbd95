/*
 * Shows the current user's chat conversations as a RecyclerView list, with one placeholder row
 * when there is nothing to show. The owner passes the full list to
 * updateConversationsListMessages, which stores it and runs it through buildItems to apply the
 * optional name filter. setChatGroupFilter reruns that filter on the stored list.
 * onCreateViewHolder and onBindViewHolder then dispatch on each item's view type: 3 for a
 * conversation row, 1 for the placeholder. Taps on a row and on its swipe-revealed archive button
 * go back to the owner through ConversationsListAdapterListener.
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

public class ConversationsListAdapter extends RecyclerView.Adapter<ConversationsListAdapter.ConversationListViewHolder> {

    public static final String TAG = ConversationsListAdapter.class.getSimpleName();

    /**
     * Last full list received, kept unfiltered so a filter change can rebuild the rows without new
     * data; it holds the caller's list object itself.
     */
    private List<UserChatConversation> conversations = new ArrayList<>();
    private Context context;
    private TitanUser user;
    /**
     * Rows actually displayed, derived from conversations by buildItems; after any rebuild it
     * holds at least one entry.
     */
    private List<ConversationListItem> items;
    /**
     * Null or blank means no filtering.
     */
    private String groupNameFilter;
    private ConversationsListAdapterListener listener;

    /**
     * selectedConversation fires from a tap on the row's main layout; selectedArchive fires from
     * the archive button shown when the row is swiped.
     */
    public interface ConversationsListAdapterListener {
        void selectedConversation(UserChatConversation conversation);

        void selectedArchive(UserChatConversation conversation);
    }

    public ConversationsListAdapter(Context context, TitanUser user, ConversationsListAdapterListener listener) {
        this.user = user;
        this.context = context;
        this.listener = listener;
        // The filter is still null here, so the adapter starts with the single placeholder row
        // until data arrives.
        this.items = buildItems(new ArrayList<>());
    }

    /**
     * Keeps conversations whose name contains the filter as a case-sensitive substring; for
     * example, filter "Ops" keeps "Night Ops" but drops "night ops".
     */
    private List<ConversationListItem> buildItems(List<UserChatConversation> conversations) {
        List<ConversationListItem> items = new ArrayList<>();

        for (UserChatConversation conversation : conversations) {
            if (StringUtils.isNotBlank(groupNameFilter)) {
                if (conversation.name.contains(groupNameFilter)) {
                    items.add(new ConversationListItem(conversation));
                }
            } else {
                items.add(new ConversationListItem(conversation));
            }
        }

        // An empty input, or a filter that excludes everything, still yields one placeholder item,
        // so getItemCount never returns 0.
        if (items.size() == 0) {
            items.add(new ConversationListItem());
        }

        return items;
    }

    /**
     * Chooses the pattern by age: "h:mm a" for today (e.g. "3:05 PM"), the weekday name for
     * anything less than 7 days before now, otherwise "MM/dd/yy". A date 10 days old therefore
     * shows as a numeric date.
     */
    private String formatDate(Date date) {

        String strDateFormat = "MM/dd/yy"; // Date format
        if (DateUtils.isToday(date.getTime())) {
            strDateFormat = "h:mm a";
        } else {
            Calendar cal = Calendar.getInstance();
            long difference = cal.getTime().getTime() - date.getTime();

            // 604800000 ms is 7 × 24 × 60 × 60 × 1000, one week; a date later than now gives a
            // negative difference and also gets the weekday name.
            if (difference < 604800000) {
                strDateFormat = "EEEE";
            }
        }

        return DateFormat.format(strDateFormat, date).toString();
    }

    /**
     * buildItems reads the field, so the new filter also applies to every later
     * updateConversationsListMessages call.
     */
    public void setChatGroupFilter(String groupNameFilter) {
        this.groupNameFilter = groupNameFilter;

        this.items = buildItems(conversations);
        notifyDataSetChanged();
    }

    public void updateConversationsListMessages(List<UserChatConversation> conversations) {
        this.conversations = conversations;
        this.items = buildItems(conversations);
        notifyDataSetChanged();
    }

    /**
     * Returns "" when there is no context instead of failing; used for the "you" sender label.
     */
    private String getString(int resId) {
        if (context == null) {
            return "";
        }
        return context.getResources().getString(resId);
    }

    /**
     * conversation is null only for the placeholder created by the no-argument constructor.
     */
    private class ConversationListItem {
        final int viewType;
        final UserChatConversation conversation;

        // View type 3: conversation row
        ConversationListItem(UserChatConversation chatConversation) {
            this.conversation = chatConversation;
            this.viewType = 3;
        }

        // View type 1: empty list placeholder
        ConversationListItem() {
            this.viewType = 1;
            this.conversation = null;
        }
    }

    /**
     * Looks up only the views that belong to its view type, so the other fields stay null and
     * binding must use the same type.
     */
    static class ConversationListViewHolder extends RecyclerView.ViewHolder {

        TextView conversationName;
        TextView timestamp;
        TextView message;
        ImageView readStatus;
        ImageView audioIcon;
        ImageView tmedIcon;
        ImageView videoIcon;
        ImageView mutedNotificationsIcon;
        TextView archiveLayout;
        RelativeLayout mainLayout;
        TextView emptyList;

        ConversationListViewHolder(View convertView, int viewType) {
            super(convertView);

            switch (viewType) {
                case 3: {
                    conversationName = convertView.findViewById(R.id.conversation_name);
                    timestamp = convertView.findViewById(R.id.timestamp);
                    message = convertView.findViewById(R.id.message);
                    readStatus = convertView.findViewById(R.id.read_status);
                    audioIcon = convertView.findViewById(R.id.audio_icon);
                    tmedIcon = convertView.findViewById(R.id.tmed_icon);
                    videoIcon = convertView.findViewById(R.id.video_icon);
                    mutedNotificationsIcon = convertView.findViewById(R.id.mute_icon);

                    archiveLayout = convertView.findViewById(R.id.archive_layout);
                    mainLayout = convertView.findViewById(R.id.main_layout);
                    break;
                }
                case 1: {
                    emptyList = convertView.findViewById(R.id.empty_text);
                    break;
                }
            }
        }
    }

    @Override
    public ConversationListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;

        // Any view type other than 3 or 1 leaves this at 0.
        int layoutId = 0;

        switch (viewType) {
            case 3: {
                layoutId = R.layout.item_conversation;
                break;
            }
            case 1: {
                layoutId = R.layout.item_empty_list_chat;
                break;
            }
        }

        view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

        return new ConversationListViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ConversationListViewHolder holder, int position) {
        final ConversationListItem item = items.get(position);

        // Same value as item.viewType, since getItemViewType reads the same list.
        switch (this.getItemViewType(position)) {
            case 1: {
                // The placeholder text depends on whether the user may create conversations.
                if (user.canCreateConversations) {
                    holder.emptyList.setText(context.getResources().getString(R.string.no_ongoing_chat_conversations_admin));
                } else {
                    holder.emptyList.setText(context.getResources().getString(R.string.no_ongoing_chat_conversations));
                }
                break;
            }
            case 3: {
                final UserChatConversation conversation = item.conversation;

                if (conversation == null) return;

                // Set on every bind because holders are recycled; the lambda captures this row's
                // conversation.
                holder.mainLayout.setOnClickListener((view) -> listener.selectedConversation(conversation));

                holder.conversationName.setText(conversation.name);

                if (item.conversation.conversationContext == UserChatConversationContext.TMED) {
                    holder.tmedIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.tmedIcon.setVisibility(View.GONE);
                }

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

                if (item.conversation.isNotificationsMuted()) {
                    // Tints the mute icon's drawable with the theme's primary color before showing
                    // it.
                    holder.mutedNotificationsIcon.getDrawable().setColorFilter(TitanUtils.getTitanColor(context, R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                    holder.mutedNotificationsIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.mutedNotificationsIcon.setVisibility(View.GONE);
                }

                if (conversation.getLatestMessage() != null) {
                    UserChatMessage message = conversation.getLatestMessage();
                    String senderName = message.senderName;
                    String text = "";

                    // Messages sent by the current user are labeled with the localized "you"
                    // string instead of their sender name.
                    if (StringUtils.isNotBlank(message.senderUserId) && message.senderUserId.equals(user.id)) {
                        senderName = getString(R.string.you);
                    }

                    // Text-only preview: "sender: message", for example "Team Lead: On my way".
                    // Conversation events show just the message text. Media messages show the
                    // sender plus the "sent a picture" string.
                    if (message.media == null) {
                        if (message.type != UserChatMessageType.CONVERSATION_EVENT) {
                            text = senderName + ": ";
                        }
                        text += message.message;
                        holder.message.setText(text);
                    } else {
                        text = senderName + " " + context.getString(R.string.sent_a_picture);
                        holder.message.setText(text);
                    }
                } else {
                    holder.message.setText(context.getResources().getString(R.string.no_messages_yet));
                }


                // The unread indicator is shown only for unread conversations.
                if (conversation.isUnread()) {
                    holder.readStatus.setVisibility(View.VISIBLE);
                } else {
                    holder.readStatus.setVisibility(View.GONE);
                }

                String dateText = formatDate(conversation.getLastActivity());
                holder.timestamp.setText(dateText);

                // When the negative-colors accessibility setting is on, message and timestamp text
                // are set to black.
                if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                    holder.message.setTextColor(ContextCompat.getColor(context, R.color.black));
                    holder.timestamp.setTextColor(ContextCompat.getColor(context, R.color.black));
                }

                // A recycled row could otherwise stay swiped open; it is closed without animation
                // and dragging is unlocked before the archive button is wired.
                if (holder.itemView instanceof SwipeRevealLayout) {
                    ((SwipeRevealLayout) holder.itemView).close(false);
                    ((SwipeRevealLayout) holder.itemView).setLockDrag(false);

                    // Reports the archive request first, then closes the row with animation.
                    holder.archiveLayout.setOnClickListener((view) -> {
                        listener.selectedArchive(item.conversation);
                        ((SwipeRevealLayout) holder.itemView).close(true);
                    });
                }

                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
