/*
 * Shows a password-change form in a RecyclerView: two hidden rows, a current-password header and
 * field, a new-password header and field, a confirm field, then an information line. Binding a
 * field row stores its EditText in one of three fields, copying over any text from the EditText it
 * replaces, so the getters and canPasswordBeSaved read what the user typed. Each field row keeps
 * its own show/hide state in its item; tapping the eye button flips that state and rebinds the
 * row. The adapter is the TextWatcher for every field and calls formDataChanged after each edit.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

/**
 * Adapter to handle the password change layout, lets the user enter the current, new and confirmed new password
 */
public class EditPasswordAdapter extends RecyclerView.Adapter<EditPasswordAdapter.EditPasswordViewHolder> implements TextWatcher {

    /**
     * Applied to each password field as an InputFilter, so typed or pasted input beyond 128
     * characters is cut off.
     */
    private static final int MAX_PASSWORD_LENGTH = 128;

    // view types
    private static final int HEADER_ITEM = 5;
    private static final int TXTB_ITEM = 6;
    private static final int INFORMATION_ITEM = 14;

    private Context context;
    private List<EditPasswordItem> items;
    /**
     * Hold the EditText last bound for each field row; each stays null until its row is bound.
     */
    private EditText currentPassword, confirmNewPassword, newPassword;
    private EditPasswordAdapterListener listener;

    public EditPasswordAdapter(Context context, TitanUser user, EditPasswordAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = buildItems();
    }

    public interface EditPasswordAdapterListener {
        void formDataChanged();
    }

    // region ListBuildersMethod
    private List<EditPasswordItem> buildItems() {
        // Field titles are the hint texts with "..." appended, which is why onBindViewHolder
        // matches them with contains rather than equals. The confirm field has no header of its
        // own and follows the new-password field directly.
        List<EditPasswordItem> items = new ArrayList<>();
        items.add(new EditPasswordItem(null, TXTB_ITEM));
        items.add(new EditPasswordItem(null, TXTB_ITEM));


        items.add(new EditPasswordItem(getStringResource(R.string.current_password), HEADER_ITEM));
        items.add(new EditPasswordItem(getStringResource(R.string.enter_current_password) + "...", TXTB_ITEM));

        items.add(new EditPasswordItem(getStringResource(R.string.new_password), HEADER_ITEM));
        items.add(new EditPasswordItem(getStringResource(R.string.enter_new_password) + "...", TXTB_ITEM));


        items.add(new EditPasswordItem(getStringResource(R.string.confirm_new_password) + "...", TXTB_ITEM));


        // The information row shows this string as is, not upper-cased like the headers.
        items.add(new EditPasswordItem(context.getString(R.string.your_password_must_be_at_least), INFORMATION_ITEM));

        return items;
    }

    /**
     * Verify Current Password, New Password and Confirm New Password aren't empty
     * @return true if none of the password fields is empty
     */
    public boolean canPasswordBeSaved(){
        // False until all three field rows have been bound, since a null EditText counts as empty;
        // text made only of spaces counts as filled.
        return currentPassword != null && currentPassword.length() > 0 &&
                newPassword != null && newPassword.length() > 0 &&
                confirmNewPassword != null && confirmNewPassword.length() > 0;
    }

    /**
     * Get current password entered
     * return null if it is not set
     * @return current password
     */
    public String getCurrentPassword(){
        // Returns the raw text without trimming, so leading or trailing spaces stay part of the
        // password.
        return currentPassword != null?currentPassword.getText().toString():null;
    }
    /**
     * Get new password entered
     * return null if it is not set
     * @return new password
     */
    public String getNewPassword(){
        return newPassword != null? newPassword.getText().toString():null;
    }
    /**
     * Get confirm new password entered
     * return null if it is not set
     * @return confirm new password
     */
    public String getConfirmNewPassword(){
        return confirmNewPassword != null? confirmNewPassword.getText().toString():null;
    }

    /**
     * Per-row state that outlives view holders. hide says whether the text is masked and starts
     * true; cursorPosition is the caret saved when the eye button is tapped, so the rebind can
     * restore it.
     */
    private class EditPasswordItem {
        final String title;
        public boolean hide = true;
        public int cursorPosition = 0;
        final int viewType;
        EditPasswordItem(String title, int viewType) {
            this.title = title;
            this.viewType = viewType;
        }
    }

    private String getStringResource(int resource) {
        Resources resources = context.getResources();
        return resources.getString(resource);
    }
    private Resources getResources() {
        return context.getResources();
    }
    // endregion
    //region OverrideMethod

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
    public EditPasswordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId = 0;
        switch (viewType) {
            case HEADER_ITEM:
                layoutId = R.layout.section_header;
                break;

            case TXTB_ITEM:
                layoutId = R.layout.item_password_form;
                break;



            case INFORMATION_ITEM:
                layoutId = R.layout.item_information;
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new EditPasswordViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull EditPasswordViewHolder holder, int position) {
        EditPasswordItem item = items.get(position);
        int viewType = item.viewType;

        switch (viewType) {
            case HEADER_ITEM:
                holder.titleText.setText(item.title.toUpperCase());
                break;


            case TXTB_ITEM:
                // Untitled rows hide both the field and its eye button.
                if(item.title == null){
                    holder.name.setVisibility(View.GONE);
                    holder.button_layout.setVisibility(View.GONE);
                }
                else if (item.title.contains(getStringResource(R.string.enter_current_password))) {
                    // When the row is rebound onto a different holder, the text typed into the
                    // previous EditText is copied across before the reference is replaced, so
                    // input survives toggling and scrolling.
                    if(currentPassword != null)
                        holder.name.setText(currentPassword.getText());
                    currentPassword = holder.name;
                    holder.name.setHint(item.title);
                    holder.name.setContentDescription(item.title);
                } else if (item.title.contains(getStringResource(R.string.enter_new_password))) {
                    if(newPassword != null)
                        holder.name.setText(newPassword.getText());
                    newPassword = holder.name;
                    holder.name.setHint(item.title);
                    holder.name.setContentDescription(item.title);
                } else if (item.title.contains(getStringResource(R.string.confirm_new_password))) {
                    if(confirmNewPassword != null)
                        holder.name.setText(confirmNewPassword.getText());
                    confirmNewPassword = holder.name;
                    holder.name.setHint(item.title);
                    holder.name.setContentDescription(item.title);
                }
                // The listener captures this bind's item and position. It saves the caret before
                // notifyItemChanged because the rebind calls setSelection with the saved value.
                holder.button_layout.setOnClickListener(v -> {
                    item.hide = !item.hide;
                    item.cursorPosition = holder.name.getSelectionStart();
                    notifyItemChanged(position);
                });
                // Input type, length filter and single-line mode are set again on every bind
                // because holders are shared between rows.
                holder.name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(MAX_PASSWORD_LENGTH);
                holder.name.setFilters(FilterArray);
                holder.name.setMaxLines(1);
                holder.name.setSingleLine(true);
                (holder.layout.getLayoutParams()).width = ViewGroup.LayoutParams.MATCH_PARENT;
                (holder.layout.getLayoutParams()).height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Removing before adding keeps exactly one registration of this adapter on a
                // reused EditText, so one keystroke calls formDataChanged once.
                holder.name.removeTextChangedListener(this);
                holder.name.addTextChangedListener(this);
                // Masked state: the gray crossed-eye icon is shown, and the password
                // transformation is set after the input-type and single-line calls above, so it is
                // the one in effect. The revealed branch sets no transformation of its own and
                // shows the eye icon tinted with the primary color.
                if (item.hide) {
                    holder.buttonRevealed.setVisibility(View.INVISIBLE);
                    holder.buttonHidden.setVisibility(View.VISIBLE);
                    holder.name.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    Drawable buttonIcon = getResources().getDrawable(R.drawable.ic_visibility_off_24dp);
                    buttonIcon.setColorFilter(TitanUtils.getTitanColor(context, R.color.gray), PorterDuff.Mode.SRC_ATOP);
                    holder.buttonHidden.setImageDrawable(buttonIcon);

                } else {
                    holder.buttonHidden.setVisibility(View.INVISIBLE);
                    holder.buttonRevealed.setVisibility(View.VISIBLE);
                    Drawable buttonIcon2 = getResources().getDrawable(R.drawable.ic_visibility_24dp);
                    buttonIcon2.setColorFilter(TitanUtils.getTitanColor(context, R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                    holder.buttonRevealed.setImageDrawable(buttonIcon2);
                }
                // setSelection throws when the saved caret lies past the end of the text, e.g. a
                // caret of 8 saved for a field now holding 5 characters; the fallback then puts
                // the caret at the end, position 5.
                try {
                    holder.name.setSelection(item.cursorPosition);
                } catch (Exception e) {
                    holder.name.setSelection(holder.name.getText().length());
                }
                break;

            case INFORMATION_ITEM:
                holder.titleText.setText(item.title);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    public void afterTextChanged(Editable editable) {
        // Fires for any of the three password fields; the listener is not told which one changed.
        listener.formDataChanged();
    }

    static class EditPasswordViewHolder extends RecyclerView.ViewHolder {
        // HEADER
        TextView titleText;

        // TXTB_ITEM
        RelativeLayout layout;
        RelativeLayout button_layout;
        EditText name;
        ImageView buttonHidden;
        ImageView buttonRevealed;

        /**
         * Only the views for the given view type are looked up and the rest stay null, so a holder
         * must be bound only to rows of the type it was created for.
         */
        EditPasswordViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            switch(viewType) {
                case HEADER_ITEM:
                    titleText = itemView.findViewById(R.id.header_text);
                    break;
                case TXTB_ITEM:
                    layout = itemView.findViewById(R.id.layout);
                    button_layout = itemView.findViewById(R.id.button_layout);
                    name = itemView.findViewById(R.id.edit_text);
                    buttonHidden = itemView.findViewById(R.id.button_hidden);
                    buttonRevealed = itemView.findViewById(R.id.button_revealed);
                    break;

                case INFORMATION_ITEM:
                    titleText = itemView.findViewById(R.id.title_text);
                    break;
            }
        }
    }

}
