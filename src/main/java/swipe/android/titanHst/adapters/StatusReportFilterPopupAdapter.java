/*
 * Shows a multi-select list of roles used to filter a status report, with a check mark on each
 * selected row. The constructor sorts the roles by name and builds the rows, putting a cancel row
 * first only when TalkBack is enabled. Tapping a role adds it to or removes it from the
 * selectedRoles set passed in by the caller. That set is changed in place and is what
 * getSelectedRoles returns. The cancel button is forwarded to the listener. After the first row is
 * bound it requests focus, and a focused accessibility event follows half a second later.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanIdentifier;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.TranslationHelper;

public class
    StatusReportFilterPopupAdapter extends RecyclerView.Adapter<StatusReportFilterPopupAdapter.TranslationsPromptViewHolder> {

    /**
     * cancelButton is set only for type 1, and roleName and checkMark only for type 3, even though
     * both types inflate the same layout.
     */
    public class TranslationsPromptViewHolder extends RecyclerView.ViewHolder{
        Button cancelButton;
        TextView roleName;
        ImageView checkMark;

        TranslationsPromptViewHolder(View view, int viewType){
            super(view);
            switch (viewType) {
                case 1 : // cancel
                    cancelButton = view.findViewById(R.id.languageButton);
                    break;
                case 3 : // role selection
                    roleName = view.findViewById(R.id.role_name);
                    checkMark = view.findViewById(R.id.checkmark);
                    break;
            }
        }

    }
    private Context context;
    private List<TitanIdentifier> allRoles;
    private List<StatusFilterPromptItem> items;

    public interface FilterSelectionListener {
        void selectedCancel();
    }

    private Set<TitanIdentifier> selectedRoles;

    private FilterSelectionListener listener;

    public StatusReportFilterPopupAdapter(Context context, Set<TitanIdentifier> allRoles, Set<TitanIdentifier> selectedRoles, FilterSelectionListener listener)
    {
        this.context = context;
        this.allRoles = new ArrayList<>(allRoles);
        // Sorts by name with String.compareTo, which is case sensitive, so uppercase names come
        // before lowercase ones.
        Collections.sort(this.allRoles, (t1, t2) -> t1.name.compareTo(t2.name));
        // Kept by reference, not copied, so each toggle changes the caller's set directly, and
        // that set must support add and remove.
        this.selectedRoles = selectedRoles;
        this.listener = listener;

        items = createItems();
    }

    private List<StatusFilterPromptItem> createItems() {
        List<StatusFilterPromptItem> items = new ArrayList<>();
        // The cancel row exists only with TalkBack on, which shifts every role down one position.
        // For example, with TalkBack and 3 roles there are 4 rows, with cancel at position 0.
        if (TitanUtils.isAccessibilityTalkBackEnabled()) {
            items.add(new StatusFilterPromptItem(getResourceString(R.string.cancel), 1));
        }

        for (TitanIdentifier role : allRoles) {
            items.add(new StatusFilterPromptItem(role ));
        }

        return items;
    }

    private class StatusFilterPromptItem {
        final String displayText;
        final TitanIdentifier role;
        final int viewType;

        StatusFilterPromptItem(String displayText, int viewType) {
            this.role = null;
            this.viewType = viewType;
            this.displayText = displayText;
        }
        StatusFilterPromptItem(TitanIdentifier role) {
            this.role = role;
            // role selection row
            this.viewType = 3;
            // A null role gets an empty display text instead of failing on role.name.
            this.displayText = role != null? role.name : "";
        }

    }

    private TranslationHelper.TranslationAction selectedOption = TranslationHelper.TranslationAction.TRANSLATE_SINGLE;
    private String getResourceString(int resourceID) {
        return context.getResources().getString(resourceID);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public TranslationsPromptViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;
        switch (viewType) {
            case 1 : // cancel
            case 3 : // role selection
                layout = R.layout.status_filter_selection;
        }
        View view = LayoutInflater.from(context).inflate(layout, parent, false);

        return new TranslationsPromptViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(TranslationsPromptViewHolder holder, int position) {
        StatusFilterPromptItem item = items.get(position);

        switch (item.viewType) {
            case 1 : // cancel
                holder.cancelButton.setText(item.displayText);
                // When the negative-colors accessibility setting is on, the cancel text uses the
                // primary color; otherwise it is red.
                if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                    holder.cancelButton.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                } else {
                    holder.cancelButton.setTextColor(ContextCompat.getColor(context, R.color.red));
                }
                holder.cancelButton.setOnClickListener(view -> CancelOptionSelected());
                break;
            case 3 : // role selection
                // A click toggles the role in selectedRoles and then restyles only this holder. No
                // notify call is made, since only this row's look depends on that role.
                holder.itemView.setOnClickListener(view -> {
                    filterOptionSelected(item.role);
                    configureFilterOptionViewSelected(holder, item);
                });

                configureFilterOptionViewSelected(holder, item);
                break;
        }

        // Position 0 is the cancel button when TalkBack is on, otherwise the first role. The
        // focused event is posted 500 ms later rather than sent at once.
        if (position == 0) {
            holder.itemView.requestFocus();
            Runnable makeAnnouncement = () -> {
                holder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            };
            holder.itemView.postDelayed(makeAnnouncement, 500);
        }
    }

    /**
     * Looks the role up in selectedRoles on every call, so the row always mirrors the set.
     * Selected rows get bold text and a visible check mark; others get normal text, with the check
     * mark set to GONE so it takes no space.
     */
    private void configureFilterOptionViewSelected(TranslationsPromptViewHolder holder, StatusFilterPromptItem item) {
        boolean isSelected = selectedRoles.contains(item.role);

        if (isSelected) {
            holder.roleName.setTypeface(holder.roleName.getTypeface(), Typeface.BOLD);
            holder.roleName.setText(item.displayText);
            holder.checkMark.setVisibility(View.VISIBLE);
        } else {
            // Creates a NORMAL variant of the current typeface, which clears the bold left over
            // when this holder last showed a selected role.
            holder.roleName.setTypeface(Typeface.create(holder.roleName.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            holder.roleName.setText(item.displayText);
            holder.checkMark.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Set<TitanIdentifier> getSelectedRoles() {
        return this.selectedRoles;
    }

    /**
     * Toggles membership in the set: a second tap on the same role removes it again.
     */
    private void filterOptionSelected(TitanIdentifier role) {
        if (selectedRoles.contains(role)) {
            selectedRoles.remove(role);
        } else {
            selectedRoles.add(role);
        }
    }

    private void CancelOptionSelected() {
        listener.selectedCancel();
    }

    private void SetThisMessageOptionSelectedFlag(TranslationHelper.TranslationAction selectedOption) {
        this.selectedOption = selectedOption;
    }
}
