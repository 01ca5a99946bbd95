/*
 * Shows a row of avatars: one for the signed-in user, labelled with the localized word for you,
 * and one per participant, each built from initials and a full name. buildItems derives the rows
 * from the user and the current participant list. updateParticipants swaps that list, rebuilds the
 * rows and redraws everything, and tapping an avatar passes its full name to the listener.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.data.TitanUserName;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.views.AvatarView;

public class AvatarListAdapter extends RecyclerView.Adapter<AvatarListAdapter.AvatarViewHolder> {
    /**
     * Starts empty, so the constructor's first build yields only the user's own avatar.
     */
    private List<TitanUserName> participantNames = new ArrayList<>();
    private List<AvatarItem> items;
    private AvatarListAdapterListener listener;
    private TitanUser user;
    private Context context;

    public interface AvatarListAdapterListener {
        void selectedAvatar(String username);
    }

    public AvatarListAdapter(Context context, TitanUser user, AvatarListAdapterListener listener) {
        this.user = user;
        this.context = context;
        this.listener = listener;
        this.items = buildItems();
    }

    /**
     * Without a user no row is produced at all, participants included. A participant with first
     * name mary and last name smith gets initials MS and full name "mary smith".
     */
    private List<AvatarItem> buildItems() {
        List<AvatarItem> avatarItems = new ArrayList<>();

        if (this.user == null) {
            return avatarItems;
        }

        String youName = this.parseInitials(this.user.getFirstName(),this.user.getLastName());
        // The user's row carries the you label as its full name, so a tap on it reports that label
        // rather than the user's name.
        avatarItems.add(new AvatarItem(youName, this.getString(R.string.you)));

        for (TitanUserName participantName : participantNames) {
            String name = participantName.firstName + " " + participantName.lastName;
            String initials = this.parseInitials(participantName.firstName, participantName.lastName);
            avatarItems.add(new AvatarItem(initials, name));
        }

        return avatarItems;
    }

    public void updateParticipants(List<TitanUserName> participantNames) {
        this.participantNames = participantNames;
        this.items = buildItems();
        this.notifyDataSetChanged();
    }

    /**
     * Takes the first code point of each name, so a surrogate pair stays whole, and uppercases
     * both. A name of length 0 or 1 is used as it is, so an empty first name with last name lee
     * gives L. Either name null gives an empty string.
     */
    private String parseInitials(String firstName, String lastName) {
        if (firstName == null || lastName == null) {
            return "";
        }

        String firstInitial = firstName;
        String lastInitial = lastName;

        if (firstName.length() > 1){
            firstInitial = new StringBuilder().appendCodePoint(firstName.codePointAt(firstName.offsetByCodePoints(0,0))).toString();
        }

        if (lastName.length() > 1){
            lastInitial = new StringBuilder().appendCodePoint(lastName.codePointAt(lastName.offsetByCodePoints(0,0))).toString();
        }

        return (firstInitial.toUpperCase() + lastInitial.toUpperCase());
    }

    private String getString(int resource) {
        return this.context.getResources().getString(resource);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @NonNull
    @Override
    public AvatarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = 0;

        switch (viewType) {
            case 4:
                layout = R.layout.item_avatar;
                break;
            default:
                break;
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);

        return new AvatarViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull AvatarViewHolder holder, int position) {
        AvatarItem thisItem = items.get(position);
        // Every avatar row is made focusable on each bind.
        holder.itemView.setFocusable(true);

        switch (thisItem.viewType) {
            case 4:
                holder.avatarView.setUser(thisItem.initials, thisItem.fullName);
                // The listener is checked when the tap happens, because it may be null.
                holder.itemView.setOnClickListener(v -> {
                    if (this.listener != null) {
                        this.listener.selectedAvatar(thisItem.fullName);
                    }
                });
                break;
            default:
                break;
        }
    }

    private class AvatarItem {
        final String initials;
        final String fullName;
        final int viewType;

        /**
         * Every avatar item uses view type 4, the only code onCreateViewHolder maps to a layout.
         */
        AvatarItem(String initials, String fullName) {
            this.initials = initials;
            this.fullName = fullName;
            this.viewType = 4;
        }
    }

    static class AvatarViewHolder extends RecyclerView.ViewHolder {
        AvatarView avatarView;

        AvatarViewHolder(View view, int viewType) {
            super(view);

            switch (viewType) {
                case 4:
                    avatarView = (AvatarView) view.findViewById(R.id.avatar);
                    break;
                default:
                    break;
            }
        }
    }
}
