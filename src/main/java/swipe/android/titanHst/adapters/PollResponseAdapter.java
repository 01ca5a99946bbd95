/*
 * Shows one poll as a form: the question, a header telling whether one or many answers may be
 * picked, one selectable row per choice, and an optional comment box. Taps on choice rows update
 * selectedOptions. The adapter also serves as the comment box's TextWatcher and stores the text in
 * commentText. Both paths call the listener's formDataChanged so the host can read
 * getSelectedOptions and getCommentText. buildItems depends only on the poll request, so the row
 * list stays the same while the selection is kept apart from it.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.polling.TitanPollChoice;
import swipe.android.titanHst.model.polling.TitanPollRequest;

public class PollResponseAdapter extends RecyclerView.Adapter<PollResponseAdapter.PollResponseViewHolder>
                                 implements TextWatcher {

    /**
     * Maximum comment length, enforced by a LengthFilter on the comment box.
     */
    private static final int COMMENT_CHARACTER_LIMIT = 256;
    private Context context;
    private PollResponseListener listener;
    private TitanPollRequest pollRequest;
    /**
     * Current picks, searched with contains and remove, so matching follows TitanPollChoice
     * equality; the getter returns this same list, not a copy.
     */
    private List<TitanPollChoice> selectedOptions = new ArrayList<>();
    private List<PollResponseItem> items;

    /**
     * Null until the comment box is first edited.
     */
    private String commentText;

    private class PollResponseItem {
        final int viewType;
        final TitanPollChoice choice;
        final String title;

        /**
         * Option rows take their label from the choice's value.
         */
        PollResponseItem(TitanPollChoice choice_) {
            choice = choice_;
            title = choice_.value;
            viewType = 3; // poll option
        }

        PollResponseItem(int viewType_, String title_) {
            choice = null;
            title = title_;
            viewType = viewType_;
        }
    }

    public PollResponseAdapter(Context context, TitanPollRequest pollRequest_, PollResponseListener listener_) {
        this.context = context;
        listener = listener_;
        pollRequest = pollRequest_;
        items = buildItems();
    }

    // view types: 3 poll option, 5 section header, 6 edit text, 10 poll text
    private List<PollResponseItem> buildItems() {
        // For a poll with three choices this yields seven rows: question, selection header, three
        // options, comment header, comment box.
        List<PollResponseItem> items = new ArrayList<>();

        items.add(new PollResponseItem(10, pollRequest.question));

        items.add(new PollResponseItem(5, getStringResource(pollRequest.allowMultipleChoice ? R.string.multiple_selection : R.string.select_one)));
        for (TitanPollChoice choice: pollRequest.choices) {
            items.add(new PollResponseItem(choice));
        }

        items.add(new PollResponseItem(5, getStringResource(R.string.include_comment)));

        items.add(new PollResponseItem(6, getStringResource(R.string.comment_optional)));
        return items;
    }

    /**
     * Adds to any existing picks rather than replacing them, then rebuilds the rows and rebinds so
     * the checkboxes reflect the list.
     */
    public void setSelectedOptions(List<TitanPollChoice> options) {
        selectedOptions.addAll(options);
        items = buildItems();
        notifyDataSetChanged();
    }

    public String getCommentText() {
        return commentText;
    }

    public List<TitanPollChoice> getSelectedOptions() {
        return selectedOptions;
    }

    private String getStringResource(int resource) {
        return context.getResources().getString(resource);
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
    public PollResponseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int resource = 0;

        switch(viewType) {
            case 5: // section header
                resource = R.layout.section_header;
                break;
            case 3: // poll option
                resource = R.layout.item_response;
                break;
            case 10: // poll text
                resource = R.layout.item_header_text;
                break;
            case 6: // edit text
                resource = R.layout.item_edit_text;
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new PollResponseViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final PollResponseViewHolder holder, int position) {
        PollResponseItem item = items.get(position);

        switch (item.viewType) {
            case 5: {
                holder.titleText.setText(item.title.toUpperCase());
                break;
            }

            case 10: {
                holder.titleText.setText(item.title);

                holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorText));
                holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                break;
            }

            case 3: {
                holder.titleText.setText(item.title);

                holder.selectionView.setOnClickListener(v -> optionClicked(item.choice, holder));
                // The checkbox does not take taps itself; the whole row handles them, and the
                // checked state is set only from selectedOptions.
                holder.selectionCheckbox.setClickable(false);

                if (item.choice != null && selectedOptions.contains(item.choice)) {
                    holder.selectionCheckbox.setChecked(true);
                } else {
                    holder.selectionCheckbox.setChecked(false);
                }
                break;
            }

            case 6: {
                holder.messageText.setHint(item.title);
                // Removing first keeps a single registration when the same EditText is bound
                // again; otherwise addTextChangedListener would stack copies and afterTextChanged
                // would run more than once per edit.
                holder.messageText.removeTextChangedListener(this);
                holder.messageText.addTextChangedListener(this);
                holder.messageText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(COMMENT_CHARACTER_LIMIT)});
                break;
            }
        }
    }

    private void optionClicked(TitanPollChoice choice, PollResponseViewHolder holder) {
        // In single-choice mode a new pick clears the previous one: with A picked, tapping B
        // leaves only B; tapping B again removes it and leaves nothing picked.
        if (!selectedOptions.contains(choice)) {
            if (!pollRequest.allowMultipleChoice) { selectedOptions.clear(); } // single choice
            selectedOptions.add(choice);
            holder.selectionCheckbox.setChecked(true);
        } else {
            selectedOptions.remove(choice);
            holder.selectionCheckbox.setChecked(false);
        }

        listener.formDataChanged();
        // Rebinds every row so the checkboxes of choices cleared above also update.
        notifyDataSetChanged();
    }


    static class PollResponseViewHolder extends RecyclerView.ViewHolder {
        View selectionView;
        TextView titleText;
        CheckBox selectionCheckbox;
        EditText messageText;

        PollResponseViewHolder(View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case 5: // section header
                case 10: // poll text
                    titleText = itemView.findViewById(R.id.header_text);
                    break;
                case 3: // poll option
                    titleText = itemView.findViewById(R.id.title_text);
                    selectionCheckbox = itemView.findViewById(R.id.checkbox);
                    selectionView = itemView;
                    break;
                case 6: // edit text
                    messageText = itemView.findViewById(R.id.edit_text);
                    break;
            }
        }
    }

    public interface PollResponseListener {
        void formDataChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every edit replaces the stored comment and tells the listener the form changed.
        commentText = editable.toString();
        listener.formDataChanged();
    }
}
