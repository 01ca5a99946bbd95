/*
 * Builds the settings list for one chat conversation: the conversation name, an optional TMED
 * site, the current user with a notifications switch, and then the other participants.
 * updateParticipantsList, updateParticipant and updateConversation each rebuild a flat list of
 * typed items from the stored conversation and participant list, then refresh every row; binding
 * reads that list by position. Mute and admin state are kept apart from the items and read during
 * binding, so their setters only trigger a redraw. Edit, leave, notification and
 * participant-selection actions go out through the listener, and which of them are offered depends
 * on whether the user is a conversation admin.
 */
package swipe.android.titanHst.adapters.userchat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.model.userchat.UserChatConversation;
import swipe.android.titanHst.model.userchat.UserChatConversationContext;
import swipe.android.titanHst.model.userchat.UserChatParticipant;
import swipe.android.titanHst.utils.TitanUtils;

public class ChatParticipantsAdapter extends RecyclerView.Adapter<ChatParticipantsAdapter.ViewParticipantsViewHolder> {

    private Context context;
    private TitanUser user;
    /**
     * Kept sorted with admins first; the list object passed in is sorted in place and stored as
     * is.
     */
    private ArrayList<UserChatParticipant> participants = new ArrayList<>();
    private ViewParticipantsAdapterListener listener;
    private UserChatConversation conversation;
    /**
     * Only shown when the conversation's context is TMED and this is non-null.
     */
    private TitanOrgUnit tMedOrgUnit;
    private List<ViewParticipantsItem> items;
    /**
     * Seeded from the conversation at construction; later changes come only through
     * setNotificationsMuted, not from updateConversation.
     */
    private boolean notificationsMuted;
    /**
     * Starts false, so admin-only controls stay hidden until setConversationAdmin is called.
     */
    private boolean isConversationAdmin = false;

    public ChatParticipantsAdapter(Context context, UserChatConversation conversation, TitanOrgUnit tMedOrgUnit, TitanUser user, ViewParticipantsAdapterListener listener) {
        this.user = user;
        this.context = context;
        this.listener = listener;
        this.tMedOrgUnit = tMedOrgUnit;
        this.conversation = conversation;
        notificationsMuted = conversation.isNotificationsMuted();
        items = new ArrayList<>();
    }

    /**
     * Produces a fixed order of rows. Example: a non-TMED conversation with three participants
     * including the user gives seven items: NAME header, name row, YOU header, user row,
     * notifications switch, "2 PARTICIPANTS" header, then the two other participants in sorted
     * order. A TMED conversation with a site adds a site header and site row after the name,
     * making nine.
     */
    private List<ViewParticipantsItem> buildItems() {
        List<ViewParticipantsItem> items = new ArrayList<>();

        items.add(new ViewParticipantsItem(getStringResource(R.string.name).toUpperCase(), ViewParticipantsItem.TYPE_SECTION_HEADER));
        items.add(new ViewParticipantsItem(conversation.name, ViewParticipantsItem.TYPE_NAME));
        if (conversation.conversationContext == UserChatConversationContext.TMED && tMedOrgUnit != null) {
            items.add(new ViewParticipantsItem(getStringResource(R.string.tmed_site).toUpperCase(), ViewParticipantsItem.TYPE_SECTION_HEADER));
            items.add(new ViewParticipantsItem(tMedOrgUnit.name, ViewParticipantsItem.TYPE_TMED_SITE));
        }
        items.add(new ViewParticipantsItem(getStringResource(R.string.you).toUpperCase(), ViewParticipantsItem.TYPE_SECTION_HEADER));
        items.add(new ViewParticipantsItem(user.getFirstName() + " " + user.getLastName(), ViewParticipantsItem.TYPE_REMOVE_SELF));
        items.add(new ViewParticipantsItem(getStringResource(R.string.receive_notifications), ViewParticipantsItem.TYPE_NOTIFICATIONS));
        // The count subtracts one for the current user, who is listed under YOU rather than among
        // the participants.
        items.add(new ViewParticipantsItem((participants.size() - 1) + " " + getStringResource(R.string.participants).toUpperCase(), "", ViewParticipantsItem.TYPE_SECTION_HEADER));

        for (UserChatParticipant participant : this.participants) {
            // Skips the current user by id; each participant's userId must be non-null here or
            // equals throws.
            if (participant.userId.equals(user.id)) continue;

            items.add(new ViewParticipantsItem(participant.name, participant.userId, ViewParticipantsItem.TYPE_PARTICIPANTS));
        }

        return items;
    }

    /**
     * Must be called before anything shows, because items starts empty and getItemCount returns
     * zero until then.
     */
    public void updateParticipantsList(ArrayList<UserChatParticipant> participants) {
        this.participants = sortParticipants(participants);
        this.items = buildItems();
        this.notifyDataSetChanged();
    }

    private ArrayList<UserChatParticipant> sortParticipants(ArrayList<UserChatParticipant> participants) {
        // Orders by the admin flag descending, so admins come first. Collections.sort is stable,
        // so within admins and within non-admins the incoming order is kept.
        Collections.sort(participants, (p1, p2) -> Boolean.compare(p2.isConversationAdmin, p1.isConversationAdmin));
        return participants;
    }

    /**
     * Rebuilds rows from the already sorted participant list, picking up a changed name or
     * context; it does not reread the mute state.
     */
    public void updateConversation(UserChatConversation conversation) {
        this.conversation = conversation;
        this.items = buildItems();
        this.notifyDataSetChanged();
    }

    /**
     * Ignores a participant whose userId is not already in the list, so no row is added for a
     * newcomer.
     */
    public void updateParticipant(UserChatParticipant participant) {
        if (replaceParticipant(participant)) {
            this.participants = sortParticipants(participants);
            this.items = buildItems();
            this.notifyDataSetChanged();
        }
    }

    /**
     * No rebuild is needed because the switch state is read from this field in onBindViewHolder.
     */
    public void setNotificationsMuted(boolean isMuted) {
        this.notificationsMuted = isMuted;
        this.notifyDataSetChanged();
    }

    public boolean isConversationAdmin() {
        return isConversationAdmin;
    }

    public void setConversationAdmin(boolean isConversationAdmin) {
        this.isConversationAdmin = isConversationAdmin;
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the first entry with the same userId in place and reports whether one was found.
     */
    private boolean replaceParticipant(UserChatParticipant newParticipant) {
        for (int i = 0; i < participants.size(); i++) {
            UserChatParticipant participant = participants.get(i);
            if (newParticipant.userId.equals(participant.userId)) {
                participants.set(i, newParticipant);
                return true;
            }
        }

        return false;
    }

    /**
     * Linear search by id; returns null for a null id or an unknown one.
     */
    public UserChatParticipant getParticipant(String userId) {
        if (userId == null) return null;

        for (UserChatParticipant participant : participants) {
            if (userId.equals(participant.userId)) {
                return participant;
            }
        }

        return null;
    }

    @Override
    public ViewParticipantsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int resId = 0;
        switch (viewType) {
            case ViewParticipantsItem.TYPE_SECTION_HEADER: {
                resId = R.layout.section_header;
                break;
            }
            case ViewParticipantsItem.TYPE_NAME:
            case ViewParticipantsItem.TYPE_REMOVE_SELF: {
                resId = R.layout.item_text_button;
                break;
            }
            case ViewParticipantsItem.TYPE_NOTIFICATIONS: {
                resId = R.layout.item_switch;
                break;
            }
            case ViewParticipantsItem.TYPE_TMED_SITE: {
                resId = R.layout.item_full_text;
                break;
            }
            case ViewParticipantsItem.TYPE_PARTICIPANTS: {
                resId = R.layout.item_text_image;
                break;
            }
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        return new ViewParticipantsViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewParticipantsViewHolder holder, int position) {
        ViewParticipantsItem item = items.get(position);
        // Every row is made focusable, whatever its type.
        holder.itemView.setFocusable(true);

        switch (item.viewType) {
            case ViewParticipantsItem.TYPE_SECTION_HEADER: {
                holder.sectionText.setText(item.title);
                break;
            }
            case ViewParticipantsItem.TYPE_NOTIFICATIONS: {
                // The old listener is detached before the checked state is set, so restoring the
                // state on a recycled row does not call toggleNotifications.
                holder.settingSwitch.setOnCheckedChangeListener(null);
                // The switch shows receiving notifications, the inverse of muted. Toggling it
                // reports the inverse again, so switching it off sends true to
                // toggleNotifications.
                holder.settingSwitch.setChecked(!notificationsMuted);
                holder.sectionText.setText(item.title);
                holder.settingSwitch.setOnCheckedChangeListener((v, checked) -> {
                    listener.toggleNotifications(!checked);
                });
                break;
            }
            case ViewParticipantsItem.TYPE_PARTICIPANTS: {
                // The admin shield is looked up from the current participant list by the id stored
                // in the item.
                UserChatParticipant participant = getParticipant(item.userId);

                if (participant != null && participant.isConversationAdmin) {
                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.blue_shield));
                } else {
                    holder.imageView.setVisibility(View.GONE);
                }

                // Only admins can select a participant
                if (this.isConversationAdmin) {
                    holder.itemView.setOnClickListener(v -> listener.selectedUser(item.userId, item.title));
                } else {
                    holder.itemView.setOnClickListener(null);
                    // Clearing the listener and clickability keeps a recycled row that was bound
                    // while the user was admin from staying selectable.
                    holder.itemView.setClickable(false);
                }

                holder.nameText.setText(item.title);
                // Lets long names wrap without a line limit; the parent row is given full width,
                // content height and 10 pixels of vertical padding.
                holder.nameText.setMaxLines(Integer.MAX_VALUE);
                ((LinearLayout) holder.nameText.getParent()).setLayoutParams(
                        new RecyclerView.LayoutParams(
                                RecyclerView.LayoutParams.MATCH_PARENT,
                                RecyclerView.LayoutParams.WRAP_CONTENT
                        )
                );
                ((LinearLayout) holder.nameText.getParent()).setPadding(0, 10, 0, 10);

                break;
            }
            case ViewParticipantsItem.TYPE_TMED_SITE: {
                holder.nameText.setText(item.title);
                break;
            }
            case ViewParticipantsItem.TYPE_NAME: {

                // Admins see an EDIT button that calls editConversationName; for everyone else the
                // button is hidden and disabled.
                if (this.isConversationAdmin) {
                    holder.button.setEnabled(true);
                    holder.button.setVisibility(View.VISIBLE);
                    holder.button.setText(getStringResource(R.string.edit).toUpperCase());
                    holder.button.setContentDescription(context.getString(R.string.edit));
                    holder.button.setTextSize(18);
                    holder.button.setTextColor(TitanUtils.getTitanColor(context, R.attr.colorPrimary));
                    holder.button.setBackground(null);
                    holder.button.setOnClickListener(v -> listener.editConversationName());

                } else {
                    holder.button.setEnabled(false);
                    holder.button.setVisibility(View.GONE);
                }

                holder.nameText.setText(item.title);
                holder.nameText.setMaxLines(Integer.MAX_VALUE);
                // Only the height of the existing layout parameters is changed to wrap content,
                // whereas participant rows get new parameters.
                ViewGroup.LayoutParams params = ((LinearLayout) holder.nameText.getParent()).getLayoutParams();
                params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                ((LinearLayout) holder.nameText.getParent()).setLayoutParams(params);
                holder.itemView.setClickable(false);
                break;
            }
            case ViewParticipantsItem.TYPE_REMOVE_SELF: {

                // The leave button is the reverse of the edit button: it is shown only to
                // non-admins and calls removeSelf.
                if (!this.isConversationAdmin) {
                    holder.button.setEnabled(true);
                    holder.button.setVisibility(View.VISIBLE);
                    holder.button.setText(getStringResource(R.string.leave));
                    holder.button.setContentDescription(context.getString(R.string.leave_conversation));
                    holder.button.setTextSize(18);
                    holder.button.setTextColor(ContextCompat.getColor(context, R.color.red));
                    holder.button.setBackground(null);
                    holder.button.setOnClickListener(v -> listener.removeSelf());

                } else {
                    holder.button.setEnabled(false);
                    holder.button.setVisibility(View.GONE);
                }

                holder.nameText.setText(item.title);
                holder.nameText.setMaxLines(Integer.MAX_VALUE);
                ViewGroup.LayoutParams params = ((LinearLayout) holder.nameText.getParent()).getLayoutParams();
                params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                ((LinearLayout) holder.nameText.getParent()).setLayoutParams(params);
                holder.itemView.setClickable(false);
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

    /**
     * Fields are filled according to the view type; those a type does not use stay null, so
     * binding must touch only the fields of its own type.
     */
    static class ViewParticipantsViewHolder extends RecyclerView.ViewHolder {
        TextView sectionText;
        TextView nameText;

        ImageView imageView;
        SwitchCompat settingSwitch;
        Button button;

        ViewParticipantsViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case ViewParticipantsItem.TYPE_SECTION_HEADER: {
                    sectionText = itemView.findViewById(R.id.header_text);
                    break;
                }
                // Name and remove-self rows share the same layout and the same views.
                case ViewParticipantsItem.TYPE_NAME: {
                    nameText = itemView.findViewById(R.id.display_text);
                    button = itemView.findViewById(R.id.text_btn);
                    break;
                }
                case ViewParticipantsItem.TYPE_REMOVE_SELF: {
                    nameText = itemView.findViewById(R.id.display_text);
                    button = itemView.findViewById(R.id.text_btn);
                    break;
                }
                case ViewParticipantsItem.TYPE_NOTIFICATIONS: {
                    sectionText = itemView.findViewById(R.id.title_text);
                    settingSwitch = itemView.findViewById(R.id.switch_item);
                    break;
                }
                case ViewParticipantsItem.TYPE_TMED_SITE: {
                    nameText = itemView.findViewById(R.id.title_text);
                    break;
                }
                case ViewParticipantsItem.TYPE_PARTICIPANTS: {
                    nameText = itemView.findViewById(R.id.display_text);
                    imageView = itemView.findViewById(R.id.image_btn);
                    break;
                }
            }
        }
    }

    /**
     * Reads the string from the context's resources, so the context must be non-null.
     */
    private String getStringResource(int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * One row of the list: title is the displayed text, and userId is set only for participant
     * rows and is empty otherwise.
     */
    private class ViewParticipantsItem {
        /**
         * These values are the RecyclerView view types used by all three switches; they only need
         * to be distinct.
         */
        static final int TYPE_SECTION_HEADER = 5;
        static final int TYPE_NAME = 6;
        static final int TYPE_REMOVE_SELF = 7;
        static final int TYPE_NOTIFICATIONS = 12;
        static final int TYPE_TMED_SITE = 10;
        static final int TYPE_PARTICIPANTS = 13;

        final String title;
        final String userId;
        final int viewType;

        ViewParticipantsItem(String title, String userId, int viewType) {
            this.title = title;
            this.userId = userId;
            this.viewType = viewType;
        }

        ViewParticipantsItem(String title, int viewType) {
            this.title = title;
            this.userId = "";
            this.viewType = viewType;
        }
    }

    /**
     * Callbacks to the host of the list; toggleNotifications receives true when the user asks to
     * mute.
     */
    public interface ViewParticipantsAdapterListener {
        void removeSelf();

        void selectedUser(String userId, String userName);

        void toggleNotifications(boolean muteNotifications);

        void editConversationName();
    }
}
