/*
 * Drives a check-in form in a RecyclerView: an instruction header, a status title, one selectable
 * row per status and a comment field. Status rows hold TitanPopulationStatus objects, and the
 * selection is a single reference compared by identity, so a tap rebinds only the old and the new
 * choice. The adapter also listens to the comment field as its TextWatcher. Both a status change
 * and each comment edit call formDataChanged, after which the host reads getSelectedStatus and
 * getCommentText.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatus;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusRequest;
import swipe.android.titanHst.model.populationstatus.TitanSafetyStatusOption;

public class CheckInResponseAdapter extends RecyclerView.Adapter<CheckInResponseAdapter.StatusResponseViewHolder> implements TextWatcher {
    private List<StatusResponseItem> items;
    private TitanPopulationStatusRequest statusRequest;
    private CheckInResponseListener listener;
    private Context context;
    private TitanPopulationStatus selectedStatus;
    /**
     * Name of the user an admin answers for; when non-null, the instruction and section texts
     * switch to the on-behalf wording.
     */
    private String respondingUserName;
    /**
     * Null until the comment field is first edited; after that it holds the full current text.
     */
    private String commentText;
    /**
     * Cap in characters, applied to the comment field through a LengthFilter.
     */
    private static final int COMMENT_CHARACTER_LIMIT = 256;

    public interface CheckInResponseListener {
        void formDataChanged();
    }

    public CheckInResponseAdapter(TitanPopulationStatusRequest statusRequest, Context context, String respondingUserName, CheckInResponseListener listener) {
        this.context = context;
        this.listener = listener;
        this.statusRequest = statusRequest;
        this.respondingUserName = respondingUserName;
        this.items = buildItems();
    }

    /**
     * Row order is fixed: instructions (10), status title (5), SAFE and UNSAFE (3), extra options,
     * comment title (5), comment field (6). Options lacking a value or text are skipped, so an org
     * unit with two extra options, one with empty text, yields seven rows.
     */
    private List<StatusResponseItem> buildItems() {
        List<StatusResponseItem> items = new ArrayList<>();

        // The on-behalf instruction string is formatted with the responding user's name.
        items.add(new StatusResponseItem(10, adminIsRespondingForUser() ? getStringResource(R.string.check_in_user_instructions, this.respondingUserName): getStringResource(R.string.check_in_instructions)));
        items.add(new StatusResponseItem(5, adminIsRespondingForUser() ? getStringResource(R.string.user_status): getStringResource(R.string.your_status)));
        items.add(new StatusResponseItem(TitanPopulationStatus.SAFE, context));
        items.add(new StatusResponseItem(TitanPopulationStatus.UNSAFE, context));

        if (statusRequest.orgUnit.getExtraSafetyStatusOptions().size() > 0){
            for (TitanSafetyStatusOption safetyStatusOption : statusRequest.orgUnit.getExtraSafetyStatusOptions()) {
                if (StringUtils.isEmpty(safetyStatusOption.value) == false && StringUtils.isEmpty(safetyStatusOption.text) == false) {
                    // Each extra option gets its own status object, and that object's identity is
                    // what statusClicked and binding compare.
                    items.add(new StatusResponseItem(new TitanPopulationStatus(safetyStatusOption), context));
                }
            }
        }

        items.add(new StatusResponseItem(5, getStringResource(R.string.include_comment)));
        items.add(new StatusResponseItem(6, getStringResource(R.string.comment_optional)));

        return items;
    }

    public String getCommentText() {
        return this.commentText;
    }

    public TitanPopulationStatus getSelectedStatus() {
        return this.selectedStatus;
    }

    private String getStringResource(int resource) {
        return this.context.getResources().getString(resource);
    }

    private String getStringResource(int resource, String replacement) {
        return this.context.getResources().getString(resource, replacement);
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
    public StatusResponseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = 0;

        switch (viewType) {
            case 10:
                layout = R.layout.item_header_text;
                break;
            case 3:
                layout = R.layout.item_selection;
                break;
            case 5:
                layout = R.layout.section_header;
                break;
            case 6:
                layout = R.layout.item_edit_text;
                break;
            default:
                break;
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        return new StatusResponseViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull StatusResponseViewHolder holder, int position) {
        StatusResponseItem thisItem = items.get(position);

        switch (thisItem.viewType) {
            case 3:
                holder.titleText.setText(thisItem.title);

                if (thisItem.status != null) {
                    // The checkbox is made unclickable so taps go to the whole row. Its checked
                    // state is recomputed from selectedStatus on every bind, so recycled rows
                    // never keep a stale tick.
                    holder.selectionView.setOnClickListener(v -> statusClicked(thisItem.status));
                    holder.selectionCheckbox.setClickable(false);

                    if (thisItem.status != null && thisItem.status == this.selectedStatus) {
                        holder.selectionCheckbox.setChecked(true);
                    } else {
                        holder.selectionCheckbox.setChecked(false);
                    }
                }
                break;
            case 10:
                holder.titleText.setText(thisItem.title);
                holder.titleText.setTextColor(ContextCompat.getColor(this.context, R.color.colorText));
                break;
            case 5:
                // Section titles are shown in upper case.
                holder.titleText.setText(thisItem.title.toUpperCase());
                break;
            case 6:
                holder.messageText.setHint(thisItem.title);
                // Removing the watcher before adding it keeps the adapter registered once on the
                // field, however often the row is rebound.
                holder.messageText.removeTextChangedListener(this);
                holder.messageText.addTextChangedListener(this);
                // setFilters replaces the field's whole filter array, leaving only the
                // 256-character limit.
                holder.messageText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(COMMENT_CHARACTER_LIMIT)});
                break;
            default:
                break;
        }
    }

    /**
     * Re-tapping the selected status returns early, so nothing is deselected and the listener is
     * not called. Otherwise only rows whose status is the old or the new one are refreshed. On the
     * first pick the old status is null, and rows without a status are skipped, so only the new
     * row rebinds.
     */
    private void statusClicked(TitanPopulationStatus status) {
        if (status == this.selectedStatus) {
            return;
        }

        final TitanPopulationStatus oldStatus = this.selectedStatus;
        this.selectedStatus = status;

        for (int i = 0; i < items.size(); i++) {
            StatusResponseItem thisItem = items.get(i);
            if (thisItem.status != null && (thisItem.status == oldStatus || thisItem.status == this.selectedStatus)) {
                notifyItemChanged(i);
            }
        }

        this.listener.formDataChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only this callback does work: it stores the whole text after each edit and tells the
        // listener the form changed.
        this.commentText = s.toString();
        this.listener.formDataChanged();
    }

    public boolean adminIsRespondingForUser() {
        return this.respondingUserName != null;
    }

    /**
     * One form row. The status is set only for selectable rows (type 3), whose title comes from
     * the status's own description.
     */
    private class StatusResponseItem {
        final String title;
        final int viewType;
        final TitanPopulationStatus status;

        StatusResponseItem(TitanPopulationStatus status, Context context) {
            this.status = status;
            this.viewType = 3;

            this.title = status.selfDescriptionString(context);
        }
        StatusResponseItem(int viewType, String title) {
            this.status = null;
            this.title = title;
            this.viewType = viewType;
        }
    }

    static class StatusResponseViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        EditText messageText;
        CheckBox selectionCheckbox;
        View selectionView;

        /**
         * Lookups follow the view type. Selection rows keep the whole row view as the click
         * target, both header codes read header_text (10 falls into 5), and the comment row reads
         * only edit_text.
         */
        StatusResponseViewHolder(View view, int viewType) {
            super(view);

            switch (viewType) {
                case 3:
                    titleText = (TextView) view.findViewById(R.id.title_text);
                    selectionCheckbox = (CheckBox) view.findViewById(R.id.checkbox);
                    selectionView = view;
                    break;
                case 10: {
                    titleText = (TextView) view.findViewById(R.id.header_text);
                }
                case 5:
                    titleText = (TextView) view.findViewById(R.id.header_text);
                    break;
                case 6:
                    messageText = view.findViewById(R.id.edit_text);
                default:
                    break;
            }
        }
    }
}
