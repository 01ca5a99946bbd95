/*
 * Lists a user's email addresses in a RecyclerView, below an add-email section that has a single
 * text field and a submit button. buildItems turns the user's emails into rows with verified ones
 * first, and updateUser rebuilds those rows and clears the typed address. The typed address is
 * kept in the adapter rather than in the view, so it survives rebinding. Taps are passed to the
 * listener as delete, select-unverified and submit calls, each carrying an address string.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanUserEmail;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

/**
 * Adapter to handle the email addresses layout, shows all the emails associated to the account and allows adding new ones
 */
public class EmailAddressesAdapter extends RecyclerView.Adapter<EmailAddressesAdapter.EmailAddressesViewHolder> {

    // view types
    private static final int TWTI_ITEM = 4;
    private static final int HEADER_ITEM = 5;
    private static final int TXTB_ITEM = 6;

    private TitanUser user;
    private Context context;
    private List<EmailAddressesItem> items;
    /**
     * Text of the add-email field. Its watcher writes it on each edit and each bind puts it back
     * into the field; it starts empty, which keeps the submit button disabled.
     */
    private String newEmailInput = "";
    private EmailAddressesAdapterListener listener;
    public EmailAddressesAdapter(Context context, TitanUser user, EmailAddressesAdapterListener listener) {
        this.user = user;
        this.context = context;
        this.listener = listener;
        this.items = buildItems();
    }
    /**
     *
     * Refresh the available items for the adapter
     */

    public void updateUser(TitanUser user) {
        // The typed address is reset so a refreshed list starts with a blank add field;
        // notifyDataSetChanged is needed because the whole row list is replaced.
        this.user = user;
        this.items = buildItems();
        this.newEmailInput = "";
        notifyDataSetChanged();
    }

    public interface EmailAddressesAdapterListener {
        void selectedUnverifiedEmail(String email);
        void deletedEmail(String email);
        void submitNewEmail(String email);
    }

    private List<EmailAddressesItem> buildItems() {
        List<EmailAddressesItem> items = new ArrayList<>();

        String addYourEmail = getStringResource(R.string.add_email);
        String enterEmailAddress = getStringResource(R.string.email_address);

        items.add(new EmailAddressesItem(HEADER_ITEM, addYourEmail));
        // Untitled row for the add-email field; its text comes from newEmailInput, not from the
        // item.
        items.add(new EmailAddressesItem(TXTB_ITEM, null));

        items.add(new EmailAddressesItem(HEADER_ITEM, enterEmailAddress));
        List<TitanUserEmail> emails = user.getEmails();
        // Sorts the list returned by getEmails in place. Comparing B to A puts verified addresses
        // first, e.g. [u1, v1, u2, v2] becomes [v1, v2, u1, u2], because Collections.sort is
        // stable and keeps the order within each group.
        Collections.sort(emails, (emailA, emailB) -> Boolean.compare(emailB.getVerified(), emailA.getVerified()));
        for (TitanUserEmail email: emails) {
            items.add(new EmailAddressesItem(email.getEmailAddress(), email.getVerified()));
        }

        return items;
    }


    private String getStringResource(int resource) {
        return context.getResources().getString(resource);
    }

    /**
     * Header and field rows use the first constructor and carry a title; email rows use the
     * second, which gives them view type TWTI_ITEM and an empty title.
     */
    private class EmailAddressesItem {
        final String title;
        final String email;
        final boolean verified;
        final int viewType;

        EmailAddressesItem(int viewType, String title) {
            this.title = title;
            this.email = "";
            this.verified = false;
            this.viewType = viewType;
        }

        EmailAddressesItem(String email, boolean verified) {
            this.title = "";
            this.email = email;
            this.verified = verified;
            this.viewType = TWTI_ITEM;
        }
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
    public EmailAddressesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId = 0;
        switch (viewType) {
            case HEADER_ITEM:
                layoutId = R.layout.section_header;
                break;

            case TWTI_ITEM:
                layoutId = R.layout.item_email;
                break;

            case TXTB_ITEM:
                layoutId = R.layout.item_org_unit_code;
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new EmailAddressesViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull EmailAddressesViewHolder holder, int position) {
        EmailAddressesItem item = items.get(position);

        // Every row is made focusable, whatever its type.
        holder.itemView.setFocusable(true);

        switch (item.viewType) {
            case HEADER_ITEM:
                holder.titleText.setText(item.title.toUpperCase());
                break;

            case TWTI_ITEM:
                // Reads the user's current email count rather than the rows. With one address or
                // none the delete button is hidden, so the last address cannot be removed from
                // this list.
                if(user.getEmails().size() <= 1){
                    holder.imageBtn.setVisibility(View.GONE);
                }else{
                    holder.imageBtn.setVisibility(View.VISIBLE);
                    holder.imageBtn.setOnClickListener(view -> listener.deletedEmail(item.email));
                }
                holder.titleText.setText(item.email);
                if (item.verified) {
                    holder.subtitleText.setText(getStringResource(R.string.verified));
                    holder.subtitleText.setTextColor(context.getResources().getColor(R.color.titan_green));
                    // Verified rows drop any click listener left over from an unverified row that
                    // used this holder before.
                    holder.itemView.setOnClickListener(null);
                } else {
                    holder.itemView.setClickable(true);
                    holder.itemView.setOnClickListener(view -> listener.selectedUnverifiedEmail(item.email));
                    holder.subtitleText.setText(getStringResource(R.string.unverified));
                    holder.subtitleText.setTextColor(ContextCompat.getColor(context, R.color.red));
                }
                break;

            case TXTB_ITEM:
                holder.emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                // A new watcher is made on each bind because it captures this holder. The old one
                // is removed first, so a recycled field never carries two watchers that both write
                // newEmailInput.
                holder.emailField.removeTextChangedListener(holder.emailWatcher);
                holder.emailWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }

                    @Override
                    public void afterTextChanged(Editable s) {
                        newEmailInput = s.toString();
                        holder.joinButton.setEnabled(!s.toString().isEmpty());
                    }
                };
                holder.emailField.addTextChangedListener(holder.emailWatcher);

                if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                    holder.joinButton.getBackground().setColorFilter(TitanUtils.getTitanColor(context, R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                }
                // Restores the kept text after the watcher is attached; the watcher then writes
                // the same value back, and the setEnabled call below sets the button state for
                // that text either way.
                holder.emailField.setText(newEmailInput);
                holder.emailField.setHint(getStringResource(R.string.enter_email_address));
                holder.joinButton.setEnabled((!newEmailInput.isEmpty()));
                holder.joinButton.setText(context.getString(R.string.submit));
                // Submits whatever newEmailInput holds when the button is tapped; the button is
                // disabled while that text is empty, and the address is not checked here in any
                // other way.
                holder.joinButton.setOnClickListener(view -> listener.submitNewEmail(newEmailInput));
                break;
        }
    }

    static class EmailAddressesViewHolder extends RecyclerView.ViewHolder {
        // HEADER
        TextView titleText;

        // TWTI_ITEM
        TextView subtitleText;
        ImageView imageBtn;

        // TXTB_ITEM
        EditText emailField;
        TextWatcher emailWatcher;
        Button joinButton;

        EmailAddressesViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            switch(viewType) {
                case HEADER_ITEM:
                    titleText = itemView.findViewById(R.id.header_text);
                    break;

                case TWTI_ITEM:
                    titleText = itemView.findViewById(R.id.title_text);
                    subtitleText = itemView.findViewById(R.id.subtitle_text);
                    imageBtn = itemView.findViewById(R.id.image_btn);
                    break;

                case TXTB_ITEM:
                    emailField = itemView.findViewById(R.id.code_field);
                    InputFilter[] FilterArray = new InputFilter[1];
                    // Set once when the holder is created, since holders of this type only ever
                    // bind the add-email field; input beyond 200 characters is cut off.
                    FilterArray[0] = new InputFilter.LengthFilter(200);
                    emailField.setFilters(FilterArray);
                    joinButton = itemView.findViewById(R.id.join_button);
                    break;

            }
        }
    }

}
