/*
 * Drives a RecyclerView form for composing a poll: a question field with a remaining-character
 * counter, two switches, an editable list of response choices and one row per recipient org unit.
 * buildItems flattens the adapter state (choices and selectedRecipients) into SendPollItem rows
 * tagged with a view type, and onCreateViewHolder and SendPollViewHolder pick the layout and views
 * for that type. onBindViewHolder attaches listeners that write edits back into question, each
 * choice's value and the two public switch flags. Adding or removing a choice or recipient
 * rebuilds the whole row list, refreshes the RecyclerView and calls the listener's formUpdated.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.fragments.polling.PollRecipientsFragment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.polling.TitanPollChoice;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

public class SendPollAdapter extends RecyclerView.Adapter<SendPollAdapter.SendPollViewHolder> implements TextWatcher,
        PollRecipientsFragment.PollRecipientsSelection {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder and the
     * holder constructor; they only need to be distinct from one another.
     */
    private static final int HEADER = 5;
    private static final int FIELD = 6;
    private static final int SWITCH_ITEM = 12;
    private static final int CHARACTER_COUNT = 13;
    private static final int DOCUMENT = 14;
    private static final int ADD = 17;
    private static final int EDIT_TEXT = 19;

    /**
     * Replaced wholesale by setRecipients, which stores the passed map itself, so
     * onDeleteRecipients removes entries from that same map.
     */
    private Map<TitanOrgUnit, Set<TitanRole>> selectedRecipients;
    private List<TitanPollChoice> choices;
    private SendPollAdapterListener listener;
    private List<SendPollItem> items;
    /**
     * question mirrors the question field and is used to refill it on rebind; currentString is the
     * last text counted, so a newly bound counter row can show the right number.
     */
    private String question = "";
    private String currentString = "";
    /**
     * Holds the most recently bound counter view; while it is null, calculateMessageCharCnt only
     * records the text.
     */
    private TextView characterCountTextView = null;
    private Context context;
    private TitanUser user;
    /**
     * For each org unit where the user may send polls, the roles able to receive them; filled once
     * in the constructor and compared against selections to decide whether a recipient row says
     * "everyone".
     */
    private Map<TitanOrgUnit, List<TitanRole>> selectableRoles;
    /**
     * Written by the switch click listeners in onBindViewHolder and pushed back into the switch
     * each time its row is bound.
     */
    public boolean requireLocation = false;
    public boolean allowMultipleSelection = false;

    public SendPollAdapter(Context context, TitanUser user, SendPollAdapterListener listener) {
        this.selectedRecipients = new HashMap<>();
        this.selectableRoles = new HashMap<>();
        this.choices = new ArrayList<>();
        // The two starting choices must exist before buildItems runs, so the first row list
        // already has two response rows.
        buildInitialOptions();
        this.user = user;
        this.context = context;
        this.listener = listener;
        // context must be assigned before this call, because buildItems reads string resources
        // through it; user must be set before buildSelectableRoles.
        this.items = buildItems();
        buildSelectableRoles();
    }

    /**
     * An org unit with no role that can receive polls still gets an entry with an empty list
     * rather than being left out.
     */
    private void buildSelectableRoles() {
        for (TitanOrgUnit orgUnit: user.orgUnitsWithSendPollPermissions()) {
            List<TitanRole> rolesUserCanSelect = new ArrayList<>();
            for (TitanRole role : orgUnit.roles) {
                if (role.canReceivePolls) {
                    rolesUserCanSelect.add(role);
                }
            }
            selectableRoles.put(orgUnit, rolesUserCanSelect);
        }
    }

    /**
     * Two empty choices are the minimum; removeOption and the drag lock in onBindViewHolder keep
     * the count from dropping below two.
     */
    private void buildInitialOptions() {
        choices.add(new TitanPollChoice(""));
        choices.add(new TitanPollChoice(""));
    }

    /**
     * Row order is fixed: question header, question field, counter, options header,
     * multiple-selection switch, location switch, responses header, one row per choice,
     * add-response row, recipients header, choose-recipients row, then one row per recipient org
     * unit. Positions after the choice rows shift whenever a choice is added or removed.
     */
    private List<SendPollItem> buildItems() {
        List<SendPollItem> items = new ArrayList<>();

        String header = getStringResource(R.string.your_question).toUpperCase();
        items.add(new SendPollItem(header, HEADER));

        String questionHint = getStringResource(R.string.type_a_question);
        items.add(new SendPollItem(questionHint, FIELD));

        // The starting counter text uses 500, the same limit as the question's LengthFilter and
        // calculateMessageCharCnt.
        String charactersLeft = getStringResource(R.string.characters_left) + ": 500";
        items.add(new SendPollItem(charactersLeft, CHARACTER_COUNT));

        String optionsHeader = getStringResource(R.string.options).toUpperCase();
        items.add(new SendPollItem(optionsHeader, HEADER));

        String allowMultipleSelection = getStringResource(R.string.allow_multiple_selection);
        items.add(new SendPollItem(allowMultipleSelection, SWITCH_ITEM));

        String requestLocation = getStringResource(R.string.request_location);
        items.add(new SendPollItem(requestLocation, SWITCH_ITEM));

        String responsesHeader = getStringResource(R.string.responses).toUpperCase();
        items.add(new SendPollItem(responsesHeader, HEADER));

        // The hint comes from the position indexOf reports for the choice (below 2 gives the
        // required hint) and is formatted with the running 1-based count, so the third row's hint
        // is formatted with 3.
        int count = 1;
        for (TitanPollChoice choice : this.choices) {
            int stringId = this.choices.indexOf(choice) < 2
                    ? R.string.poll_required
                    : R.string.enter_poll_option;
            String choiceHint = getStringResource(stringId, count);
            items.add(new SendPollItem(choiceHint, choice));
            count++;
        }

        String addResponse = getStringResource(R.string.add_response);
        items.add(new SendPollItem(addResponse, ADD));

        String headerRecipients = getStringResource(R.string.recipients).toUpperCase();
        items.add(new SendPollItem(headerRecipients, HEADER));

        String chooseRecipients = getStringResource(R.string.choose_recipients);
        items.add(new SendPollItem(chooseRecipients, ADD));

        // Recipient rows follow the map's iteration order, one row per org unit, each carrying
        // that unit's selected role set.
        for (Map.Entry<TitanOrgUnit, Set<TitanRole>> entry : this.selectedRecipients.entrySet()) {
            TitanOrgUnit orgUnit = entry.getKey();
            Set<TitanRole> roles = entry.getValue();
            items.add(new SendPollItem(orgUnit, roles, DOCUMENT));
        }

        return items;
    }

    /**
     * Shows 500 minus the text length; for example, 120 typed characters show "…: 380".
     */
    private void calculateMessageCharCnt(String text) {
        currentString = text;
        int charCount = text.length();
        if(characterCountTextView != null){
            String message = getStringResource(R.string.characters_left) +": "+(500-charCount);
            characterCountTextView.setText(message);
        }
    }

    private String getStringResource(int id) {
        return this.context.getResources().getString(id);
    }

    private String getStringResource(int id, int value) {
        return this.context.getResources().getString(id, value);
    }

    /**
     * Rebuilding at once makes the recipient rows match the new map.
     */
    public void setRecipients(Map<TitanOrgUnit, Set<TitanRole>> selectedRecipients) {
        this.selectedRecipients = selectedRecipients;
        this.rebuildItems();
    }

    /**
     * Regenerates every row from current state, refreshes the whole list and then tells the
     * listener the form changed; add, remove and recipient changes all end here.
     */
    private void rebuildItems() {
        this.items = buildItems();
        this.notifyDataSetChanged();
        this.listener.formUpdated();
    }

    public String getQuestion() {
        return this.question;
    }

    public Map<TitanOrgUnit, Set<TitanRole>> getSelectedRecipients() {
        return this.selectedRecipients;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return this.items.get(position).viewType;
    }

    @Override
    public SendPollViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Stays 0 only for a type not listed below; every type buildItems produces is covered.
        int layout = 0;

        switch (viewType) {
            case HEADER:
                layout = R.layout.section_header;
                break;
            case CHARACTER_COUNT:
                layout = R.layout.item_character_count;
                break;
            case FIELD:
                layout = R.layout.item_edit_text;
                break;
            case ADD:
                layout = R.layout.item_add_label;
                break;
            case DOCUMENT:
                layout = R.layout.item_selectable_document;
                break;
            case EDIT_TEXT:
                layout = R.layout.item_edit_text_swipeable;
                break;
            case SWITCH_ITEM:
                layout = R.layout.item_switch;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        return new SendPollViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(SendPollViewHolder holder, int position) {

        SendPollItem item = this.items.get(position);

        // Field rows have no titleText view, so the null check on the holder side is needed.
        if (item.title != null && holder.titleText != null) {
            holder.titleText.setText(item.title);
        }

        // A recipient row reads "sending to everyone" when its selected roles match the unit's
        // selectable roles exactly; otherwise it lists the selected roles alphabetically.
        if (item.viewType == DOCUMENT && item.roles != null) {
            String rolesText = this.areAllSelectableRolesSelected(item.orgUnit) ?
                    context.getString(R.string.sending_to_everyone) :
                    context.getString(R.string.sending_to) + ": " + TitanUtils.ListOfRolesAlphabetized(item.roles);
            holder.roleText.setText(rolesText);

            // Holders are reused, so the swipe is closed and re-enabled and the delete click is
            // re-bound to this row's item on every bind.
            if (holder.itemView instanceof SwipeRevealLayout) {
                ((SwipeRevealLayout)holder.itemView).close(false);
                ((SwipeRevealLayout)holder.itemView).setLockDrag(false);
                holder.removeLayout.setOnClickListener(view -> {
                    onDeleteRecipients(item, holder);
                });
            }
        } else if (item.viewType == FIELD) {

            holder.titleField.setHint(item.title);
            // Text is restored from question only when question is non-empty and the field is
            // empty, so a rebound holder that still shows text keeps what it shows.
            if (!(this.question.equals("")) && (holder.titleField.getText().toString().equals(""))) {
                holder.titleField.setText(this.question);
            }
            // Removing before adding keeps the adapter registered once per field; otherwise each
            // rebind would add another callback and afterTextChanged would run several times per
            // edit.
            holder.titleField.removeTextChangedListener(this);
            holder.titleField.addTextChangedListener(this);

            holder.titleField.setScroller(new Scroller(this.context));
            holder.titleField.setVerticalScrollBarEnabled(true);
            holder.titleField.setMovementMethod(new ScrollingMovementMethod());
            // Caps the question at 500 characters, matching the counter's starting value.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(500);
            holder.titleField.setFilters(filterArray);

            // The counter is recomputed from whatever the field holds after binding.
            this.calculateMessageCharCnt(holder.titleField.getText().toString());
        } else if (item.viewType == EDIT_TEXT) {
            // Choice holders are excluded from recycling, so a holder stays with the row it was
            // created for.
            holder.setIsRecyclable(false);
            ((SwipeRevealLayout) holder.itemView).close(false);
            // The swipe-revealed layout and the inline remove button both call removeOption with
            // this row's choice.
            holder.removeLayout.setOnClickListener(v ->
                    removeOption(holder, item.titanPollChoice));

            holder.removeOptionButton.setOnClickListener(v ->
                    removeOption(holder, item.titanPollChoice));

            holder.titleField.setHint(item.title);
            holder.titleField.setText(item.titanPollChoice.value);

            // With two or fewer choices the row cannot be swiped, and the remove button shows only
            // when there is text, since removal then just clears the field.
            if (this.choices.size() <= 2) {
                ((SwipeRevealLayout) holder.itemView).setLockDrag(true);
                holder.removeOptionButton.setVisibility(
                        String.valueOf(holder.titleField.getText()).isEmpty() ? View.GONE : View.VISIBLE
                );
            } else {
                ((SwipeRevealLayout) holder.itemView).setLockDrag(false);
                holder.removeOptionButton.setVisibility(View.VISIBLE);
            }

            // Writes each edit straight into the choice object, so getChoices reflects typing
            // without a rebuild; it also updates the remove button while only two choices exist
            // and notifies the listener.
            holder.titleField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    item.titanPollChoice.value = String.valueOf(s);
                    if (choices.size() <= 2) {
                        holder.removeOptionButton.setVisibility(
                                String.valueOf(s).isEmpty() ? View.GONE : View.VISIBLE
                        );
                    }
                    listener.formUpdated();
                }
            });

            // Each response is capped at 100 characters.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(100);
            holder.titleField.setFilters(filterArray);

        } else if (item.viewType == SWITCH_ITEM) {

            // Both switches share SWITCH_ITEM, so the row is identified by comparing its title
            // with the resource strings; the click listener reads isChecked after the toggle.
            if (item.title.equals(getStringResource(R.string.request_location))) {
                holder.switchView.setChecked(requireLocation);
                holder.switchView.setOnClickListener(view -> {
                    requireLocation = holder.switchView.isChecked();
                });
            } else if (item.title.equals(getStringResource(R.string.allow_multiple_selection))) {
                holder.switchView.setChecked(allowMultipleSelection);
                holder.switchView.setOnClickListener(view -> {
                    allowMultipleSelection = holder.switchView.isChecked();
                });
            }

        } else if (item.viewType == CHARACTER_COUNT) {
            // Keeps this view so afterTextChanged can update the count while the user types.
            characterCountTextView = holder.titleText;
            calculateMessageCharCnt(this.currentString);
        } else if (item.viewType == ADD) {
            // Add rows are also told apart by title: choose-recipients hands off to the listener,
            // while add-response appends an empty choice while fewer than 9 exist (8 becomes 9);
            // at 9 the listener's addOptionSelected is called instead.
            if (item.title.equals(getStringResource(R.string.choose_recipients))) {
                holder.arrowImage.setVisibility(View.VISIBLE);
                holder.itemView.setOnClickListener(v -> this.listener.selectedAddRecipients());
            } else {
                holder.arrowImage.setVisibility(View.INVISIBLE);
                holder.itemView.setOnClickListener(v -> {
                    if (this.choices.size() < 9) {
                        this.choices.add(new TitanPollChoice(""));
                        this.rebuildItems();
                    } else {
                        this.listener.addOptionSelected();
                    }
                });
            }
        }

    }

    /**
     * Removes the org unit from the recipients map, animates the swipe closed and calls
     * formUpdated before the rows are rebuilt and refreshed.
     */
    public void onDeleteRecipients(SendPollItem item, SendPollViewHolder holder) {
        this.selectedRecipients.remove(item.orgUnit);
        ((SwipeRevealLayout)holder.itemView).close(true);
        this.listener.formUpdated();
        this.items = this.buildItems();
        this.notifyDataSetChanged();
    }

    public List<TitanPollChoice> getChoices() {
        return this.choices;
    }

    /**
     * At two or fewer choices the text is cleared instead; the row's own watcher then sets the
     * choice value to "". Above two, the choice object is removed from the list before the rows
     * are rebuilt.
     */
    private void removeOption(SendPollViewHolder holder, TitanPollChoice choice) {
        if (this.choices.size() <= 2) {
            holder.titleField.setText("");
        } else {
            this.choices.remove(choice);
        }
        this.rebuildItems();
    }

    /**
     * Tolerates a null recipients map, then rebuilds the rows.
     */
    private void removeOrgUnitRecipients(TitanOrgUnit orgUnit) {
        if (this.selectedRecipients != null) {
            this.selectedRecipients.remove(orgUnit);
        }
        this.rebuildItems();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Three trailing newlines in a row are reduced by one
        if (editable.length() > 2) {
            String s = editable.toString();
            Character thirdLast = s.charAt(s.length() - 3);
            Character secondLast = s.charAt(s.length() - 2);
            Character last = s.charAt(s.length() - 1);
            if (last == '\n' && secondLast == '\n' && thirdLast == '\n') {
                // Deletes the character at length-2, one of the three newlines; for example
                // "hi\n\n\n" becomes "hi\n\n". Changing the Editable here makes Android call
                // afterTextChanged again, and that nested call finds only two newlines and makes
                // no further deletion.
                editable.delete(editable.length() - 2, editable.length() - 1);
            }
        }

        // The possibly shortened text becomes the question, refreshes the counter and notifies the
        // listener.
        this.question = editable.toString();
        this.calculateMessageCharCnt(this.question);
        this.listener.formUpdated();
    }

    /**
     * Returns false if any choice is empty or only whitespace, so ["Yes", "  "] fails; with fewer
     * than two choices no choice is checked and the result is true.
     */
    public boolean optionsAreValid() {
        if (this.choices.size() >= 2) {
            for (TitanPollChoice choice : this.choices) {
                if (StringUtils.isEmpty(StringUtils.trim(choice.value))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns false when either map lacks the unit. Otherwise it copies the selected set to a
     * list, sorts both lists and compares them element by element; selected {B, A} against
     * selectable [A, B] gives true. The stored selectable list is sorted in place.
     */
    private boolean areAllSelectableRolesSelected(TitanOrgUnit orgUnit) {
        if (selectedRecipients == null ||
                selectedRecipients.get(orgUnit) == null ||
                selectableRoles == null ||
                selectableRoles.get(orgUnit) == null) {
            return false;
        }

        List<TitanRole> selectedRoles = new ArrayList<>(this.selectedRecipients.get(orgUnit));
        List<TitanRole> selectable = this.selectableRoles.get(orgUnit);
        Collections.sort(selectedRoles);
        Collections.sort(selectable);

        return selectedRoles.equals(selectable);
    }

    /**
     * Called with the recipients chosen in PollRecipientsFragment and passes them to
     * setRecipients.
     */
    @Override
    public void pollRecipientsSelected(Map<TitanOrgUnit, Set<TitanRole>> selectedRecipients) {
        this.setRecipients(selectedRecipients);
    }

    /**
     * One form row. Plain rows carry only a title and type, recipient rows take their title from
     * the org unit's name, and choice rows are always EDIT_TEXT; fields a kind does not use are
     * null.
     */
    private class SendPollItem {
        final String title;
        final TitanOrgUnit orgUnit;
        final Set<TitanRole> roles;
        final int viewType;
        final TitanPollChoice titanPollChoice;

        SendPollItem(String title, int viewType) {
            this.title = title;
            this.orgUnit = null;
            this.viewType = viewType;
            this.roles = null;
            this.titanPollChoice = null;
        }

        SendPollItem(TitanOrgUnit orgUnit, Set<TitanRole> roles, int viewType) {
            this.orgUnit = orgUnit;
            this.title = orgUnit.name;
            this.viewType = viewType;
            this.roles = roles;
            this.titanPollChoice = null;
        }

        SendPollItem(String title, TitanPollChoice titanPollChoice) {
            this.title = title;
            this.viewType = EDIT_TEXT;
            this.titanPollChoice = titanPollChoice;
            this.roles = null;
            this.orgUnit = null;
        }
    }

    /**
     * Looks up only the views that its type's layout is bound here for, leaving the rest null, so
     * onBindViewHolder touches only the fields belonging to each row's type. Recipient rows hide
     * the icon and edit layout.
     */
    static class SendPollViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView roleText;
        ImageView arrowImage;
        EditText titleField;
        View removeLayout;
        ImageView removeOptionButton;
        ImageView removeRecipientButton;
        SwitchCompat switchView;

        SendPollViewHolder(View itemView, int viewType) {
            super(itemView);

            switch (viewType) {
                case HEADER:
                    this.titleText = itemView.findViewById(R.id.header_text);
                    break;
                case FIELD:
                    this.titleField = itemView.findViewById(R.id.edit_text);
                    break;
                case CHARACTER_COUNT:
                    this.titleText = itemView.findViewById(R.id.character_count_text);
                    break;
                case ADD:
                    this.titleText = itemView.findViewById(R.id.title_text);
                    this.arrowImage = itemView.findViewById(R.id.arrow_imageView);
                    break;
                case DOCUMENT:
                    this.titleText = itemView.findViewById(R.id.title_text);
                    this.roleText = itemView.findViewById(R.id.roles_text);
                    this.removeLayout = itemView.findViewById(R.id.delete_layout);

                    itemView.findViewById(R.id.icon).setVisibility(View.GONE);
                    itemView.findViewById(R.id.edit_layout).setVisibility(View.GONE);
                    break;
                case EDIT_TEXT:
                    this.titleField = itemView.findViewById(R.id.edit_text);
                    this.removeOptionButton = itemView.findViewById(R.id.remove_button);
                    this.removeLayout = itemView.findViewById(R.id.remove_layout);
                    break;
                case SWITCH_ITEM:
                    this.titleText = itemView.findViewById(R.id.title_text);
                    this.switchView = itemView.findViewById(R.id.switch_item);
                    break;
            }
        }
    }

    /**
     * formUpdated follows every edit or structural change, addOptionSelected fires when adding a
     * response at the nine-choice limit, and selectedAddRecipients fires when the
     * choose-recipients row is tapped.
     */
    public interface SendPollAdapterListener {
        void addOptionSelected();

        void formUpdated();

        void selectedAddRecipients();
    }
}
