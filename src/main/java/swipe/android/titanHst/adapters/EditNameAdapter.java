/*
 * Shows a name-editing form in a RecyclerView: two hidden text rows, then a header and a field for
 * the first name, then a header and a field for the last name, with both fields prefilled from the
 * given user. The item list is built once in the constructor. Each bind of a name row stores that
 * row's EditText in a field, so getFirstName and getLastName read the live text. The adapter is
 * itself the TextWatcher for both fields and calls the listener's formDataChanged after each edit.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.user.TitanUser;

/**
 * Adapter to view the user's first name and last name and allow editing either name
 */
public class EditNameAdapter extends RecyclerView.Adapter<EditNameAdapter.EditNameViewHolder> implements TextWatcher {

    // view types
    private static final int HEADER_ITEM = 5;
    /**
     * The numbers only need to differ between row kinds; getItemViewType returns them, and
     * onCreateViewHolder and the view holder switch on them to pick a layout and its views.
     */
    private static final int TXTB_ITEM = 6;

    private Context context;
    private List<EditNameItem> items;
    private TitanUser user;
    private EditNameAdapterListener listener;
    /**
     * Set during binding to the EditText currently showing each name row; they stay null until
     * that row has been bound, and a later bind onto another holder replaces them.
     */
    private EditText firstName, lastName;

    public EditNameAdapter(Context context, TitanUser user, EditNameAdapterListener listener) {
        this.context = context;
        this.user = user;
        this.listener = listener;
        this.items = buildItems();
    }

    public interface EditNameAdapterListener {
        void formDataChanged();
    }

    /**
     * Builds six rows in display order: two untitled text rows, which bind as hidden fields, then
     * the first-name header and field, then the last-name header and field. Field titles are the
     * hint strings, and onBindViewHolder compares against them to tell which name a row holds.
     */
    private List<EditNameItem> buildItems() {
        List<EditNameItem> items = new ArrayList<>();
        items.add(new EditNameItem(null, TXTB_ITEM));

        items.add(new EditNameItem(null, TXTB_ITEM));


        items.add(new EditNameItem(getStringResource(R.string.first_name), HEADER_ITEM));
        items.add(new EditNameItem(getStringResource(R.string.first_name_required), TXTB_ITEM));
        items.add(new EditNameItem(getStringResource(R.string.last_name), HEADER_ITEM));
        items.add(new EditNameItem(getStringResource(R.string.last_name_required), TXTB_ITEM));
        return items;
    }

    private class EditNameItem {
        final String title;

        final int viewType;
        EditNameItem(String title, int viewType) {
            this.title = title;
            this.viewType = viewType;
        }
    }
    /**
     * Returns the trimmed text of the bound first-name field, e.g. "  Ann " gives "Ann", or null
     * when that row has not been bound yet.
     */
    public String getFirstName(){
        String firstName = null;
        if(this.firstName != null) {
            return this.firstName.getText().toString().trim();
        }
        return firstName;
    }

    /**
     * Same as getFirstName for the last-name field: trimmed text, or null before its row is bound.
     */
    public String getLastName(){
        String lastName = null;
        if(this.lastName != null) {
            return this.lastName.getText().toString().trim();
        }
        return lastName;
    }




    private String getStringResource(int resource) {
        Resources resources = context.getResources();
        return resources.getString(resource);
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
    public EditNameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId = 0;
        switch (viewType) {
            case HEADER_ITEM:
                layoutId = R.layout.section_header;
                break;

            case TXTB_ITEM:
                layoutId = R.layout.item_edit_text;
                break;

        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new EditNameViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull EditNameViewHolder holder, int position) {
        EditNameItem item = items.get(position);
        int viewType = getItemViewType(position);

        switch (viewType) {
            case HEADER_ITEM:
                // Headers are shown in upper case; every header row built here has a title, so
                // toUpperCase never sees null.
                holder.titleText.setText(item.title.toUpperCase());
                break;


            case TXTB_ITEM:
                // The watcher is detached before setText so that filling in the stored name does
                // not count as an edit and call formDataChanged; it is attached again at the end
                // of this case.
                holder.name.removeTextChangedListener(this);
                // Visibility is reset first because a holder recycled from an untitled, hidden row
                // would otherwise stay gone.
                holder.name.setVisibility(View.VISIBLE);
                if(item.title == null)
                    holder.name.setVisibility(View.GONE);
                else if (item.title.equals(getStringResource(R.string.first_name_required))) {
                    // Keeping this EditText lets getFirstName read the field's current text later.
                    firstName = holder.name;
                    holder.name.setText(user.getFirstName());
                    holder.name.setHint(item.title);
                    holder.name.setContentDescription(item.title);
                } else if (item.title.equals(getStringResource(R.string.last_name_required))) {
                    lastName = holder.name;
                    holder.name.setText(user.getLastName());
                    holder.name.setHint(item.title);
                    holder.name.setContentDescription(item.title);
                }
                holder.name.setMaxLines(1);
                holder.name.setSingleLine(true);
                (holder.layout.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
                (holder.layout.getLayoutParams()).height = LinearLayout.LayoutParams.WRAP_CONTENT;
                holder.name.addTextChangedListener(this);
                break;
        }
    }


    static class EditNameViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        // TXTB_ITEM
        LinearLayout layout;
        EditText name;
        EditNameViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            switch(viewType) {
                case HEADER_ITEM:
                    titleText = itemView.findViewById(R.id.header_text);
                    break;
                case TXTB_ITEM:
                    layout = itemView.findViewById(R.id.layout);
                    name = itemView.findViewById(R.id.edit_text);
                    break;

            }
        }
    }

    //region NotifierMethod

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void afterTextChanged(Editable editable) {
            // Fires on every edit in either name field; the listener is not told which one
            // changed.
            listener.formDataChanged();
    }

    //endregion
}
