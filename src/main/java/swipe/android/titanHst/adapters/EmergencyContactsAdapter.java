/*
 * Lists the user's emergency contacts as cards numbered from 1, each with edit and remove buttons
 * that hand that card's contact to the listener. When the contact list is empty, a single message
 * row is shown instead. Every update method rebuilds the row list from the current contacts and
 * then redraws all rows. The contact list is kept by reference, so removeEmergencyContact also
 * changes the list the caller passed in.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanEmergencyContact;
import swipe.android.titanHst.model.user.TitanUser;

public class EmergencyContactsAdapter extends RecyclerView.Adapter<EmergencyContactsAdapter.EmergencyContactViewHolder> {
    /**
     * These values only tell the two row kinds apart for RecyclerView.
     */
    private static final int VIEWTYPE_EMPTY_LIST = 1;
    private static final int VIEWTYPE_EMERGENCY_CONTACT = 13;

    private Context context;
    private List<EmergencyContactItem> items;

    private TitanUser user;
    private EmergencyContactsAdapterListener listener;
    /**
     * Kept by reference, not copied; removeEmergencyContact edits this same list.
     */
    private List<TitanEmergencyContact> emergencyContacts;

    // New Email
    private String newEmailInput = "";

    public EmergencyContactsAdapter(Context context, TitanUser user, List<TitanEmergencyContact> emergencyContacts, EmergencyContactsAdapterListener listener) {
        this.user = user;
        this.context = context;
        this.emergencyContacts = emergencyContacts;
        this.listener = listener;

        this.items = buildItems();
    }

    public void updateUser(TitanUser user) {
        this.user = user;
        this.items = buildItems();
        // Rows are rebuilt wholesale, so every row is redrawn rather than just the changed ones.
        notifyDataSetChanged();
    }

    public void updateEmergencyContacts(List<TitanEmergencyContact> emergencyContacts) {
        // The new list is also kept by reference, so a later removal edits it.
        this.emergencyContacts = emergencyContacts;
        this.items = buildItems();
        notifyDataSetChanged();
    }

    public void removeEmergencyContact(TitanEmergencyContact contact) {
        // Nothing happens without a context or a list.
        if (context == null || this.emergencyContacts == null) {
            return;
        }

        // Drops only the first contact equal to the given one, and needs a list that allows
        // removal.
        this.emergencyContacts.remove(contact);
        this.items = buildItems();
        notifyDataSetChanged();
    }

    /**
     * A null list gives no rows at all and an empty list gives one message row; otherwise there is
     * one card per contact, in list order.
     */
    private List<EmergencyContactItem> buildItems() {
        List<EmergencyContactItem> items = new ArrayList<>();
        if (emergencyContacts == null) {
            return items;
        }

        if (emergencyContacts.size() == 0) {
            items.add(new EmergencyContactItem());
        } else {
            for (TitanEmergencyContact contact : emergencyContacts) {
                items.add(new EmergencyContactItem(contact));
            }
        }

        return items;
    }

    private String getStringResource(int resourceId) {
        return context.getResources().getString(resourceId);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public EmergencyContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        int layoutViewType = 0;
        if (viewType == VIEWTYPE_EMPTY_LIST) {
            layoutViewType = R.layout.item_empty_list_large;
        } else if (viewType == VIEWTYPE_EMERGENCY_CONTACT) {
            layoutViewType = R.layout.item_emergency_contact;
        }

        v = LayoutInflater.from(parent.getContext()).inflate(layoutViewType, parent, false);
        return new EmergencyContactViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(EmergencyContactViewHolder holder, int position) {
        EmergencyContactItem item = items.get(position);

        holder.itemView.setFocusable(true);
        switch (item.viewType) {
            case VIEWTYPE_EMERGENCY_CONTACT:
                // Numbering follows the position, so cards renumber after a removal; the card at
                // position 0 gets the suffix "1". The whole header is uppercased.
                holder.header_text.setText((getStringResource(R.string.emergency_contact_num) + (position + 1)).toUpperCase());
                holder.name_text.setText(item.contact.name);
                holder.relationship_text.setText(item.contact.relationship);
                // Adds the plus sign to the stored digit-only code; code "44" and number "5551234"
                // show as "+44 5551234".
                holder.phone_number_text.setText("+" +  item.contact.countryCode + " " + item.contact.phoneNumber);
                // Each button passes this row's own contact. The buttons do not change the list
                // themselves; they only tell the listener.
                holder.edit_button.setOnClickListener(l -> {
                    listener.editEmergencyContact(item.contact);
                });
                holder.remove_button.setOnClickListener(l -> {
                    listener.removeEmergencyContact(item.contact);
                });
                break;
            case VIEWTYPE_EMPTY_LIST:
                holder.emptyList.setText(context.getResources().getString(R.string.no_emergency_contacts));
                break;
            default:
        }
    }

    /**
     * The constructor sets the type. With a contact it is a card; without one it is the message
     * row, whose contact is null.
     */
    private class EmergencyContactItem {
        final int viewType;
        final TitanEmergencyContact contact;

        EmergencyContactItem (TitanEmergencyContact contact) {
            this.viewType = VIEWTYPE_EMERGENCY_CONTACT;
            this.contact = contact;
        }
        EmergencyContactItem () {
            this.viewType = VIEWTYPE_EMPTY_LIST;
            this.contact = null;
        }
    }

    static class EmergencyContactViewHolder extends RecyclerView.ViewHolder {
        TextView emptyList;
        TextView header_text;
        TextView name_text;
        TextView relationship_text;
        TextView phone_number_text;
        Button edit_button;
        Button remove_button;


        EmergencyContactViewHolder(View v, int viewType) {
            super(v);
            // Only the views of the given type are looked up; the others stay null.
            switch (viewType) {
                case VIEWTYPE_EMPTY_LIST:
                    emptyList = v.findViewById(R.id.empty_text);
                    break;
                case VIEWTYPE_EMERGENCY_CONTACT:
                    this.edit_button = v.findViewById(R.id.edit_button);
                    this.remove_button = v.findViewById(R.id.remove_button);
                    this.header_text = v.findViewById(R.id.header_text);
                    this.name_text = v.findViewById(R.id.name_text);
                    this.relationship_text = v.findViewById(R.id.relationship_text);
                    this.phone_number_text = v.findViewById(R.id.phone_number_text);
                    this.relationship_text = v.findViewById(R.id.relationship_text);
                    break;
                default:
            }
        }
    }

    /**
     * Implemented by the host, which receives the contact whose card button was tapped.
     */
    public interface EmergencyContactsAdapterListener {
        void editEmergencyContact(TitanEmergencyContact emergencyContact);
        void removeEmergencyContact(TitanEmergencyContact emergencyContact);
    }
}
