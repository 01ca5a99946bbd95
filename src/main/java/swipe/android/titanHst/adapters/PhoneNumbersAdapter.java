/*
 * Shows a user's phone numbers below an add row, using the number rows from a swipe-reveal layout.
 * The item list is built from the user at construction and rebuilt by updateUser. Each item
 * carries its view type, its display title and, for number rows, the TitanPhoneNumber. Binding
 * wires the add row, each row's edit button and its swipe-revealed delete area to the listener,
 * which receives the matching phone number.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanPhoneNumber;
import swipe.android.titanHst.model.user.TitanUser;

public class PhoneNumbersAdapter extends RecyclerView.Adapter<PhoneNumbersAdapter.PhoneNumberViewHolder> {
    private Context context;
    private List<PhoneNumberItem> items;
    private PhoneNumbersListener listener;

    public PhoneNumbersAdapter(Context context, TitanUser user, PhoneNumbersListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = buildItems(user);
    }

    /**
     * Order is a spacer, the add row, a second spacer only when the user has numbers, then one row
     * per number in the user's list order; with no numbers there are exactly two rows.
     */
    private List<PhoneNumberItem> buildItems(TitanUser user) {
        List<PhoneNumberItem> phoneNumberItems = new ArrayList<>();

        // 5 = spacer, 3 = add button
        phoneNumberItems.add(new PhoneNumberItem(5, ""));
        phoneNumberItems.add(new PhoneNumberItem(3, getStringResource(R.string.add_phone_number)));

        if (!user.getPhoneNumbers().isEmpty()) {
            phoneNumberItems.add(new PhoneNumberItem(5, ""));
        }

        for (TitanPhoneNumber phoneNumber : user.getPhoneNumbers()) {
            phoneNumberItems.add(new PhoneNumberItem(phoneNumber));
        }
        return phoneNumberItems;
    }

    /**
     * Discards the old items and rebinds every row, so the list reflects whatever numbers the
     * passed user now holds.
     */
    public void updateUser(TitanUser user) {
        this.items = buildItems(user);
        notifyDataSetChanged();
    }

    /**
     * Returns 0 instead of throwing when no context is held.
     */
    private int getColor(int colorId) {
        Context context = this.context;
        if (context == null) {
            return 0;
        }
        return context.getResources().getColor(colorId);
    }


    private String getStringResource(int stringId) {
        return context.getResources().getString(stringId);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The type comes from the stored item: 3 is the add row, 4 a number row and 5 a spacer.
     */
    @Override
    public int getItemViewType(int position) {
        PhoneNumberItem item = items.get(position);
        return item.viewType;

    }

    @NonNull
    @Override
    public PhoneNumbersAdapter.PhoneNumberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int resource = 0;
        switch (viewType) {
            case 3:
                resource = R.layout.item_add_phone_number;
                break;
            case 5:
                resource = R.layout.item_spacer;
                break;
            case 4:
                resource = R.layout.item_phone_number;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new PhoneNumberViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull PhoneNumbersAdapter.PhoneNumberViewHolder holder, int position) {
        PhoneNumberItem phoneNumberItem = items.get(position);

        switch (phoneNumberItem.viewType) {
            case 3:
                holder.titleText.setText(phoneNumberItem.title);
                holder.titleText.setTextColor(getColor(R.color.colorText));
                holder.itemView.setOnClickListener(v -> addNumberTapped());
                break;
            case 5:
                break;
            case 4:
                ((SwipeRevealLayout) holder.itemView).close(false);
                // Notifies the listener with this row's number first, then closes the row with
                // animation.
                holder.deleteLayout.setOnClickListener(v->{
                    listener.selectedDeletePhoneNumber(phoneNumberItem.phoneNumber);
                    ((SwipeRevealLayout) holder.itemView).close(true);
                });
                holder.titleText.setText(phoneNumberItem.title);
                // The spoken description is built from the title, so the extension digits run
                // straight on after the number digits.
                holder.titleText.setContentDescription(describePhoneNumber(phoneNumberItem.title));
                // A number with no phone type hides the label with GONE, so no empty gap is left.
                if (phoneNumberItem.phoneNumber.phoneType != null) {
                    holder.phoneTypeText.setText(phoneNumberItem.phoneNumber.phoneType.name(context));
                    holder.phoneTypeText.setVisibility(View.VISIBLE);
                } else {
                    holder.phoneTypeText.setText("");
                    holder.phoneTypeText.setVisibility(View.GONE);
                }

                holder.editButton.setOnClickListener(v -> editButtonTapped(phoneNumberItem));
                break;
        }
    }

    /**
     * Only number rows (type 4) look up views; spacer holders keep all fields null.
     */
    static final class PhoneNumberViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView phoneTypeText;
        TextView editButton;
        View deleteLayout;

        PhoneNumberViewHolder(View view, int viewType) {
            super(view);
            switch (viewType) {
                case 5:
                    break;
                case 3:
                    titleText = view.findViewById(R.id.title_text);
                    break;
                case 4:
                    deleteLayout =  view.findViewById(R.id.delete_layout);
                    titleText = view.findViewById(R.id.title_text);
                    phoneTypeText = view.findViewById(R.id.phone_type_text);
                    editButton= view.findViewById(R.id.edit_button);
                    break;
            }
        }
    }

    // digits only, separated by spaces so they are read out one by one
    private String describePhoneNumber(String phoneNumber) {
        // Keeps only digits and dots. Replacing the empty string puts a space before each
        // character and one at the end, so "+1 555 x12" becomes " 1 5 5 5 1 2 ".
        String input = phoneNumber.replaceAll("[^\\d.]", "");
        return input.replace("", " ");
    }

    private void addNumberTapped() {
        listener.selectedAddPhoneNumber();
    }

    private void editButtonTapped( PhoneNumberItem phoneNumberItem) {
        listener.selectedEditPhoneNumber(phoneNumberItem.phoneNumber);
    }

    public interface PhoneNumbersListener {
        void selectedAddPhoneNumber();
        void selectedDeletePhoneNumber(TitanPhoneNumber phoneNumber);
        void selectedEditPhoneNumber(TitanPhoneNumber phoneNumber);
    }

    private final class PhoneNumberItem {
        final String title;
        final int viewType;
        final TitanPhoneNumber phoneNumber;

        PhoneNumberItem(int viewType, String title) {
            this.title = title;
            this.viewType = viewType;
            this.phoneNumber = null;
        }

        /**
         * Builds the label from the stored parts: code "1", number "5551234" and extension "12"
         * give "+1 5551234 x12"; a null or empty extension drops the suffix.
         */
        PhoneNumberItem(TitanPhoneNumber phoneNumber) {
            if (StringUtils.isNotEmpty(phoneNumber.extension)) {
                this.title = "+" + phoneNumber.countryCode + " " + phoneNumber.number + " x" + phoneNumber.extension;
            } else {
                this.title = "+" + phoneNumber.countryCode + " " + phoneNumber.number;
            }
            this.phoneNumber = phoneNumber;
            this.viewType = 4;
        }
    }
}
