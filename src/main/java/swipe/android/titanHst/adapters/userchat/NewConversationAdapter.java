/*
 * Drives the form for creating a chat conversation as one RecyclerView list of typed rows: section
 * headers, a name field, an optional TMED site picker, an "add users" row and one row per selected
 * user. Four fields hold the form state: contextType, selectedTmedOrgunit, selectedUsers and
 * conversationNameInput. setConversationContext and setOrgUnit rebuild every row from that state
 * through buildItems. addUsersToList appends user rows, and each row's remove button deletes its
 * user and informs the listener. The owner reads the final choices back through getContextType,
 * getSelectedTmedOrgunit, getSelectedUsers and getNameInput.
 */
package swipe.android.titanHst.adapters.userchat;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.model.userchat.ChatSearchUser;
import swipe.android.titanHst.model.userchat.UserChatConversationContext;

public class NewConversationAdapter extends RecyclerView.Adapter<NewConversationAdapter.NewConversationViewHolder> {

    private List<NewConversationItem> items;
    private Context context;
    private TitanUser user;
    private NewConversationAdapterListener listener;

    /**
     * Starts as STANDARD, so the first build includes the users section without needing a site.
     */
    private UserChatConversationContext contextType = UserChatConversationContext.STANDARD;

    private TitanOrgUnit selectedTmedOrgunit;
    /**
     * A HashSet drops duplicate users by equals/hashCode; its iteration order can differ from the
     * order addUsersToList appended rows, so a rebuild may reorder user rows.
     */
    private Set<ChatSearchUser> selectedUsers = new HashSet<>();
    /**
     * Updated by the name field's watcher; survives rebuilds and recycling so the field can be
     * refilled on rebind.
     */
    private String conversationNameInput = "";

    public interface NewConversationAdapterListener {
        void removeUserSelected(ChatSearchUser user);

        void conversationNameChanged(String name);

        void addUsersButtonSelected();

        void assignSiteSelected();
    }

    public NewConversationAdapter(Context context, TitanUser user, NewConversationAdapterListener listener) {
        this.user = user;
        this.context = context;
        this.listener = listener;
        // Needs a non-null context, because building rows reads string resources through it.
        this.items = buildItems();
    }

    // View types: 1 empty, 3 add label, 5 section header, 6 name field, 13 user, 17 assign site
    private List<NewConversationItem> buildItems() {
        // Row order is: name header and field; then, for TMED, the site header and picker; then
        // the users header, the add-users row and an empty row, but only for STANDARD or once a
        // TMED site is chosen; then the selected users. For example, TMED with no site gives 4
        // rows, and after setOrgUnit there are 7 rows plus users.
        List<NewConversationItem> items = new ArrayList<>();

        items.add(new NewConversationItem(getStringResource(R.string.name_conversation).toUpperCase(), 5));
        items.add(new NewConversationItem(getStringResource(R.string.enter_name), 6));

        if (contextType == UserChatConversationContext.TMED) {
            items.add(new NewConversationItem(getStringResource(R.string.tmed_site).toUpperCase(), 5));
            items.add(new NewConversationItem(getStringResource(R.string.select_site), 17));
        }

        if (contextType == UserChatConversationContext.STANDARD || selectedTmedOrgunit != null) {
            items.add(new NewConversationItem(getStringResource(R.string.users).toUpperCase(), 5));
            items.add(new NewConversationItem(getStringResource(R.string.add_users) + "...", 3));
            items.add(new NewConversationItem("", 1));
        }

        // User rows come from the set, so selections survive context and site changes.
        for (ChatSearchUser user : selectedUsers) {
            String description = generateUserDescription(user);
            items.add(new NewConversationItem(user, description));
        }

        return items;
    }

    /**
     * User rows (type 13) carry the user and a memberships description; every other row carries
     * only a title.
     */
    private class NewConversationItem {
        final String title;
        final String description;
        final int viewType;
        final ChatSearchUser user;

        NewConversationItem(ChatSearchUser user, String description) {
            this.viewType = 13;
            this.title = user.firstName + " " + user.lastName;
            this.description = description;
            this.user = user;
        }

        NewConversationItem(String title, int viewType) {
            this.title = title;
            this.viewType = viewType;
            this.user = null;
            this.description = null;
        }
    }

    @Override
    public NewConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;

        // Unmapped view types leave this at 0.
        int layoutId = 0;

        switch (viewType) {
            case 6:
                layoutId = R.layout.item_edit_text;
                break;
            case 17:
                layoutId = R.layout.item_simple_chevron;
                break;
            case 5:
                layoutId = R.layout.section_header;
                break;
            case 3:
                layoutId = R.layout.item_add_label;
                break;
            case 13:
                layoutId = R.layout.item_chat_user;
                break;
            case 1:
                layoutId = R.layout.item_empty;
                break;
        }

        view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new NewConversationViewHolder(view, viewType);

    }

    static class NewConversationViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        EditText conversationNameField;
        ImageView imageView;
        TextView membershipsText;
        /**
         * Kept on the holder so onBindViewHolder can detach the previous watcher before attaching
         * a new one.
         */
        TextWatcher nameWatcher;

        NewConversationViewHolder(View convertView, int viewOption) {
            super(convertView);

            switch (viewOption) {
                case 13:
                    titleText = itemView.findViewById(R.id.user_name);
                    imageView = itemView.findViewById(R.id.remove_button);
                    membershipsText = itemView.findViewById(R.id.user_org_info);
                    break;
                case 3:
                case 17:
                    titleText = itemView.findViewById(R.id.title_text);
                    break;
                case 5:
                    titleText = itemView.findViewById(R.id.header_text);
                    break;
                case 6:
                    conversationNameField = itemView.findViewById(R.id.edit_text);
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
     * Skips users already selected and appends only new ones, without a rebuild; adding [A, B]
     * while A is selected appends just B.
     */
    public void addUsersToList(List<ChatSearchUser> users) {
        for (ChatSearchUser user : users) {
            if (!selectedUsers.contains(user)) {
                selectedUsers.add(user);
                String description = generateUserDescription(user);

                NewConversationItem conversationItem = new NewConversationItem(user, description);
                this.items.add(conversationItem);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Joins at most the first three memberships as "orgUnit - role" lines with no trailing
     * newline. Two memberships give "X - R\nY - S". With five, the loop breaks when count reaches
     * 3, before a newline is added. No memberships give "".
     */
    private String generateUserDescription(ChatSearchUser user) {
        String description = "";
        int count = 0;

        for (ChatSearchUser.ChatSearchUserMembership membership : user.memberships) {
            count += 1;

            description += membership.orgUnitName + " - " + membership.roleName;

            if (count >= 3) {
                break;
            } else if (count < user.memberships.size()) {
                description += "\n";
            }
        }

        return description;
    }

    public UserChatConversationContext getContextType() {
        return contextType;
    }

    /**
     * Rebuilds the rows; selected users, site and typed name are kept.
     */
    public void setConversationContext(UserChatConversationContext contextType) {
        this.contextType = contextType;

        this.items = buildItems();
        notifyDataSetChanged();
    }

    public TitanOrgUnit getSelectedTmedOrgunit() {
        return selectedTmedOrgunit;
    }

    /**
     * In TMED context a non-null site makes the users section appear, and null hides it again.
     */
    public void setOrgUnit(TitanOrgUnit orgUnit) {
        this.selectedTmedOrgunit = orgUnit;
        this.items = buildItems();
        notifyDataSetChanged();
    }

    /**
     * position is the one captured when the row was bound.
     */
    private void removeUserClicked(ChatSearchUser user, int position) {
        selectedUsers.remove(user);

        /*NOTE: This does NOT trigger notifyDataSetChanged() */
        items.remove(position);

        /*Use this to parsimoniously notify adapter about item deletions */
        notifyItemRemoved(position);
        // Rebinds the rows from the removed position onward, so their remove listeners capture
        // their new, shifted positions.
        notifyItemRangeChanged(position, getItemCount());

        // Called after both the set and the rows are updated.
        listener.removeUserSelected(user);
    }

    private void adjustHolderEditTextMargin(NewConversationViewHolder holder) {
        // LinearLayout.LayoutParams take pixels, so the row is 100 px high with a 15 px start
        // margin and a 30 px top margin; this replaces whatever params the inflated row had.
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = 100;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMarginStart(15);
        params.topMargin = 30;
        holder.itemView.setLayoutParams(params);

        /*Giving a maximum length to the conversation name field*/
        holder.conversationNameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(context.getResources().getInteger(R.integer.max_char_cnt_conversation_name))});

    }

    private String getStringResource(int resourceInt) {
        return context.getResources().getString(resourceInt);
    }

    /**
     * Returns a new list, so the caller can change it without affecting the selection.
     */
    public List<ChatSearchUser> getSelectedUsers() {
        return new ArrayList<>(selectedUsers);
    }

    public String getNameInput() {
        return conversationNameInput;
    }

    @Override
    public void onBindViewHolder(NewConversationViewHolder holder, int position) {

        final NewConversationItem item = items.get(position);

        switch (this.getItemViewType(position)) {
            case 3:
                holder.itemView.setOnClickListener((view) -> listener.addUsersButtonSelected());
                holder.titleText.setText(item.title);
                break;
            case 13:
                holder.membershipsText.setText(item.description);
                String name = item.user.firstName + " " + item.user.lastName;
                holder.titleText.setText(name);
                // Passes the position this holder was bound at; see removeUserClicked.
                holder.imageView.setOnClickListener((view) -> removeUserClicked(item.user, position));
                break;
            case 17:
                // Once a site is chosen its name replaces the "select site" prompt.
                if (selectedTmedOrgunit == null) {
                    holder.titleText.setText(item.title);
                } else {
                    holder.titleText.setText(selectedTmedOrgunit.name);
                }

                holder.itemView.setOnClickListener((view) -> listener.assignSiteSelected());

                break;
            case 6:

                // Detaching the old watcher first stops a recycled field from stacking watchers.
                // Attaching the new one only after setText keeps the restore from firing a
                // name-change callback.
                holder.conversationNameField.removeTextChangedListener(holder.nameWatcher);
                holder.nameWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Stores the text before telling the listener, so getNameInput matches
                        // what the listener sees.
                        conversationNameInput = editable.toString();
                        listener.conversationNameChanged(editable.toString());
                    }
                };

                // Only non-blank input is written back; whitespace-only text is not restored.
                if (conversationNameInput.trim().length() > 0) {
                    holder.conversationNameField.setText(conversationNameInput);
                }
                holder.conversationNameField.addTextChangedListener(holder.nameWatcher);

                adjustHolderEditTextMargin(holder);
                holder.conversationNameField.setSingleLine(true);
                holder.conversationNameField.setInputType(InputType.TYPE_CLASS_TEXT);
                holder.conversationNameField.setMaxLines(1);
                holder.conversationNameField.setHint(context.getResources().getString(R.string.enter_name) + "...");
                break;
            case 5:
                // Titles are already upper-cased in buildItems; this covers any header title.
                holder.titleText.setText(item.title.toUpperCase());
                break;
        }
    }
}
