/*
 * Shows a fixed four-row issue form in a RecyclerView: a reason header, the reason text taken from
 * the issue type, a message header and an editable message field. The adapter is also the
 * TextWatcher on that field and passes every text change to the listener's formChanged(). The
 * listener gets no text, so it reads the message through getMessage(). That method reads the
 * EditText remembered from the latest bind, so it returns an empty string until the message row
 * has been bound.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;

public class ReportIssueFormAdapter extends RecyclerView.Adapter<ReportIssueFormAdapter.ReportIssueFormViewHolder>
implements TextWatcher {

    private Context context;

    private ReportIssueFormAdapterListener listener;

    private List<ReportIssueFormItem> items;

    private ReportIssueAdapter.ReportIssueType issueType;

    /**
     * Set only when the message row is bound. It always points at the most recently bound
     * EditText.
     */
    private EditText messageText;

    public ReportIssueFormAdapter(Context context, ReportIssueAdapter.ReportIssueType issueType, ReportIssueFormAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.issueType = issueType;
        // Must run after context and issueType are assigned, because buildItems reads both. The
        // list is built once and never changes, so the count is always four.
        this.items = buildItems();
    }

    // View types: 5 = section header, 13 = text, 6 = edit text
    private List<ReportIssueFormItem> buildItems() {
        List<ReportIssueFormItem> reportIssueFormItems = new ArrayList<>();
        reportIssueFormItems.add(new ReportIssueFormItem(context.getString(R.string.reason), 5));
        reportIssueFormItems.add(new ReportIssueFormItem(issueType.getString(), 13));
        reportIssueFormItems.add(new ReportIssueFormItem(context.getString(R.string.message), 5));
        // The text here is not used when binding. onBindViewHolder restores getMessage() instead,
        // so only the hint matters for this row.
        reportIssueFormItems.add(new ReportIssueFormItem("", "Please write your issue here...", 6));
        return reportIssueFormItems;
    }

    public String getMessage() {
        // Reads the live text from the view instead of a stored copy, so it always reflects the
        // latest typing.
        return messageText == null ? "" : String.valueOf(messageText.getText());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With the fixed list, positions 0 and 2 are headers, 1 is the reason text and 3 is the
        // edit field.
        return items.get(position).viewType;
    }

    @Override
    public ReportIssueFormViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        int layoutId;
        switch (viewType) {
            case 5:
                layoutId = R.layout.section_header;
                break;
            case 13:
                layoutId = R.layout.item_text;
                break;
            case 6:
                layoutId = R.layout.item_edit_text;
                break;
            default:
                layoutId = 0;
                break;
        }
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
        return new ReportIssueFormViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ReportIssueFormViewHolder viewHolder, int position) {
        ReportIssueFormItem item = items.get(position);

        viewHolder.itemView.setFocusable(true);
        switch (item.viewType) {
            case 5:
            case 13:
                viewHolder.textView.setText(item.text);
                break;
            case 6:
                viewHolder.messageText.setHint(item.hint);
                // Removing before adding keeps a recycled holder from carrying this watcher twice.
                // A second copy would call formChanged twice for each edit.
                viewHolder.messageText.removeTextChangedListener(this);
                viewHolder.messageText.addTextChangedListener(this);
                // The watcher is attached before this reset, so restoring the text also fires
                // afterTextChanged and formChanged. A rebind of this row keeps the current message.
                viewHolder.messageText.setText(getMessage());
                viewHolder.messageText.setScroller(new Scroller(context));
                viewHolder.messageText.setVerticalScrollBarEnabled(true);
                viewHolder.messageText.setMovementMethod(new ScrollingMovementMethod());
                // Remembered so getMessage() reads the view that is now on screen.
                messageText = viewHolder.messageText;
                break;
            default:
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (listener != null) {
            listener.formChanged();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Only the field that matches viewType is looked up; the other stays null. Binding must use
     * the same type codes as creation.
     */
    static class ReportIssueFormViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        EditText messageText;

        ReportIssueFormViewHolder(View view, int viewType) {
            super(view);

            switch (viewType) {
                case 5:
                    textView = (TextView) view.findViewById(R.id.header_text);
                    break;
                case 13:
                    textView = (TextView) view.findViewById(R.id.title_text);
                    break;
                case 6:
                    messageText = (EditText) view.findViewById(R.id.edit_text);
                    break;
                default:
                    break;
            }
        }
    }

    private class ReportIssueFormItem {
        final String text;
        final String hint;
        final int viewType;

        ReportIssueFormItem(String text, int viewType) {
            this.text = text;
            this.hint = null;
            this.viewType = viewType;
        }

        ReportIssueFormItem(String text, String hint, int viewType) {
            this.text = text;
            this.hint = hint;
            this.viewType = viewType;
        }
    }

    public interface ReportIssueFormAdapterListener {
        void formChanged();
    }
}
