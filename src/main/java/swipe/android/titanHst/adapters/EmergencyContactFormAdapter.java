/*
 * Drives a form for adding or editing one emergency contact: name, relationship, a country code
 * row and a phone number, each field under a section header. The adapter watches the bound text
 * fields. After each edit or country code pick, it works out whether Save may be enabled and tells
 * the listener. When Save may be enabled, it also builds the contact that getEmergencyContact
 * returns. Tapping the country code row asks the listener for a picker, and the pick comes back
 * through setCountryCodeAtIndex. Country codes come from a string-array resource, keyed by each
 * entry's first token without its plus sign.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanEmergencyContact;
import swipe.android.titanHst.model.user.TitanUser;

public class EmergencyContactFormAdapter extends RecyclerView.Adapter<EmergencyContactFormAdapter.EmergencyContactFormViewHolder> implements TextWatcher {
    private static final String TAG = "EmergencyContactFormAdapter";
    private static final int VIEWTYPE_COUNTRY_CODE = 3;
    private static final int VIEWTYPE_SECTION = 5;
    private static final int VIEWTYPE_TEXT_FIELD_REQUIRED = 6;
    private static final int VIEWTYPE_TEXT_FIELD = 14;
    private static final int VIEWTYPE_PHONE_NUMBER = 15;

    private Context context;
    private List<EmergencyContactFormItem> items;

    /**
     * These hold the views last bound for each field and are null until those rows are bound. The
     * Save check reads their current text, not the item list.
     */
    private EditText nameInput;
    private EditText relationshipInput;
    private EditText phoneNumberInput;
    private TextView countryCodeInput;

    private TitanUser user;
    private EmergencyContactFormAdapterListener listener;
    private TitanEmergencyContact emergencyContact;
    /**
     * The last contact built while Save was enabled. It is null until then and is left as it was
     * when a later edit turns Save off.
     */
    private TitanEmergencyContact newEmergencyContact;

    // Country Code
    private List<String> countryCodes = new ArrayList<>();
    /**
     * The raw resource entries, exposed to the picker through getDisplayCountryCodes.
     */
    private String[] displayCountryCodes = {};
    /**
     * Maps a digit-only key to its full resource entry, which is the text the row shows. If a key
     * repeats, the later entry wins.
     */
    private Map<String, String> countryCodesMap = new HashMap<>();
    private String countryCodeText = "";
    /**
     * Index into countryCodes. It starts at the edited contact's stored code when that code is in
     * the list, otherwise at 0, where the first entry of R.array.country_codes is shown until the
     * user picks one.
     */
    private int countryCodeIndex = 0;

    public EmergencyContactFormAdapter(Context context, TitanUser user, TitanEmergencyContact contact, EmergencyContactFormAdapterListener listener) {
        this.user = user;
        this.context = context;
        this.emergencyContact = contact;
        this.listener = listener;

        // The codes must be built before the stored code is looked up. indexOf gives -1 when the
        // contact's code is not in the list, and max turns that into 0.
        buildCountryCodes();
        if (contact != null) {
            this.countryCodeIndex = Math.max(0, this.countryCodes.indexOf(contact.countryCode));
        }
        this.items = buildItems();
    }

    /**
     * There are always seven rows, in this order: header, name, header, relationship, header,
     * country code, phone. For an edited contact, its values become the item titles that prefill
     * the fields; for a new contact they are empty.
     */
    private List<EmergencyContactFormItem> buildItems() {
        List<EmergencyContactFormItem> items = new ArrayList<>();

        if (emergencyContact == null) {
            items.add(new EmergencyContactFormItem(context.getString(R.string.name), VIEWTYPE_SECTION));
            items.add(new EmergencyContactFormItem("", getStringResource(R.string.enter_full_name_required), VIEWTYPE_TEXT_FIELD_REQUIRED));

            items.add(new EmergencyContactFormItem(context.getString(R.string.relationship), VIEWTYPE_SECTION));
            items.add(new EmergencyContactFormItem("", getStringResource(R.string.enter_relationship_required), VIEWTYPE_TEXT_FIELD));

            items.add(new EmergencyContactFormItem(context.getString(R.string.phone_number), VIEWTYPE_SECTION));
            items.add(new EmergencyContactFormItem("", VIEWTYPE_COUNTRY_CODE));
            items.add(new EmergencyContactFormItem("", VIEWTYPE_PHONE_NUMBER));
        } else {
            items.add(new EmergencyContactFormItem(context.getString(R.string.name), VIEWTYPE_SECTION));
            items.add(new EmergencyContactFormItem(emergencyContact.name, getStringResource(R.string.enter_full_name_required), VIEWTYPE_TEXT_FIELD_REQUIRED));

            items.add(new EmergencyContactFormItem(context.getString(R.string.relationship), VIEWTYPE_SECTION));
            items.add(new EmergencyContactFormItem(emergencyContact.relationship, getStringResource(R.string.enter_relationship_required), VIEWTYPE_TEXT_FIELD));

            items.add(new EmergencyContactFormItem(context.getString(R.string.phone_number), VIEWTYPE_SECTION));
            // This title is not displayed; the row shows the entry at countryCodeIndex.
            items.add(new EmergencyContactFormItem(emergencyContact.countryCode, VIEWTYPE_COUNTRY_CODE));
            items.add(new EmergencyContactFormItem(emergencyContact.phoneNumber, VIEWTYPE_PHONE_NUMBER));
        }

        return items;
    }

    private String getStringResource(int resourceId) {
        return context.getResources().getString(resourceId);
    }

    /**
     * Each entry is split on spaces, and its first token with plus signs removed becomes the key,
     * so an entry like "+1 Name" gives key "1". A blank entry has no tokens and is left out of
     * countryCodes but kept in displayCountryCodes. Picker positions therefore match countryCodes
     * only while every entry has a token.
     */
    private void buildCountryCodes() {
        List<String> list = new ArrayList<>();
        String[] strCodes = context.getResources().getStringArray(R.array.country_codes);

        for (String code : strCodes){
            String[] countryCodes = StringUtils.split(code, " ");
            if (countryCodes.length > 0) {
                String fullCode = countryCodes[0];
                String codeWithoutPlusSign = StringUtils.remove(fullCode, "+");
                this.countryCodesMap.put(StringUtils.remove(fullCode, "+"), code);
                list.add(codeWithoutPlusSign);
            }
        }

        this.countryCodes = list;
        this.displayCountryCodes = strCodes;
    }

    /**
     * Expects a non-negative index and an already bound country code row, since it writes to
     * countryCodeInput. An index past the end leaves the code as it was but still reruns the Save
     * check.
     */
    public void setCountryCodeAtIndex(int index) {
        if (this.countryCodes.size() > index) {
            this.countryCodeIndex = index;
            this.countryCodeText = this.countryCodes.get(index);
            this.countryCodeInput.setText(this.countryCodesMap.get(this.countryCodeText));
        }
        checkIfSaveShouldBeEnabled();
    }

    public TitanEmergencyContact getEmergencyContact() {
        return this.newEmergencyContact;
    }

    public String[] getDisplayCountryCodes() {
        // The copy keeps callers from changing the adapter's array.
        return this.displayCountryCodes.clone();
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
    public EmergencyContactFormViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        int layoutViewType = 0;

        if (viewType == VIEWTYPE_COUNTRY_CODE) {
            layoutViewType = R.layout.item_text;
        } else if (viewType == VIEWTYPE_SECTION) {
            layoutViewType = R.layout.section_header;
        } else if (viewType == VIEWTYPE_TEXT_FIELD_REQUIRED || viewType == VIEWTYPE_TEXT_FIELD || viewType == VIEWTYPE_PHONE_NUMBER) {
            layoutViewType = R.layout.item_text_field;
        }
        v = LayoutInflater.from(parent.getContext()).inflate(layoutViewType, parent, false);
        return new EmergencyContactFormViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(EmergencyContactFormViewHolder holder, int position) {

        EmergencyContactFormItem item = items.get(position);

        holder.itemView.setFocusable(true);

        switch (item.viewType) {
            case VIEWTYPE_SECTION:
                holder.header_text.setText(item.title.toUpperCase());
                break;
            case VIEWTYPE_TEXT_FIELD:
                // setText runs before the watcher is added, so on a freshly created holder the
                // prefill does not run the Save check.
                holder.edit_text.setText(item.title);
                holder.edit_text.setHint(item.hint);
                holder.edit_text.addTextChangedListener(this);
                holder.edit_text.setInputType(InputType.TYPE_CLASS_TEXT);
                holder.edit_text.setMaxLines(1);
                // Storing the bound field lets the Save check read it. Save stays off until the
                // name, relationship and phone rows have all been bound.
                this.relationshipInput = holder.edit_text;
                break;
            case VIEWTYPE_TEXT_FIELD_REQUIRED:
                holder.edit_text.setText(item.title);
                holder.edit_text.setHint(item.hint);
                holder.edit_text.addTextChangedListener(this);
                holder.edit_text.setInputType(InputType.TYPE_CLASS_TEXT);
                holder.edit_text.setMaxLines(1);
                this.nameInput = holder.edit_text;
                break;
            case VIEWTYPE_PHONE_NUMBER:
                holder.edit_text.setText(item.title);
                // Runs after setText. The hint it sets is then replaced by the required-number
                // hint below.
                configureEditTextHolder(holder);
                holder.edit_text.setHint(getStringResource(R.string.phone_number_required));
                holder.edit_text.addTextChangedListener(this);
                this.phoneNumberInput = holder.edit_text;
                break;
            case VIEWTYPE_COUNTRY_CODE:
                holder.countryCodeText.setTextColor(ContextCompat.getColor(context, R.color.colorText));
                // The tap only asks the listener for a picker; the chosen index comes back through
                // setCountryCodeAtIndex.
                holder.itemView.setOnClickListener(l -> listener.selectedCountryCodePicker());
                holder.itemView.setFocusable(true);
                holder.itemView.setClickable(true);

                // The display follows countryCodeIndex rather than the item's title, so a pick
                // survives rebinding. It needs at least one country code, or get throws.
                this.countryCodeText = this.countryCodes.get(this.countryCodeIndex);
                holder.countryCodeText.setText(this.countryCodesMap.get(this.countryCodeText));

                this.countryCodeInput = holder.countryCodeText;
                break;
            default:
        }
    }

    private void configureEditTextHolder(EmergencyContactFormViewHolder holder) {
        holder.edit_text.removeTextChangedListener(this);
        holder.edit_text.setInputType(InputType.TYPE_CLASS_NUMBER);
        holder.edit_text.setHint(context.getResources().getString(R.string.phone_number));
        adjustHolderEditTextMargin(holder);

        InputFilter[] filters = new InputFilter[1];
        // Limits entry to 20 characters; setFilters replaces any filters the layout had.
        filters[0] = new InputFilter.LengthFilter(20);
        holder.edit_text.setFilters(filters);

        holder.edit_text.setEnabled(true);
        holder.edit_text.setTextColor(ContextCompat.getColor(context, R.color.colorText));
        holder.edit_text.addTextChangedListener(this);
    }

    private void adjustHolderEditTextMargin(EmergencyContactFormViewHolder holder) {
        // These sizes are raw pixels: height 100, start margin 35, top margin 30. The new
        // LinearLayout params replace whatever the inflated row had.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100);
        layoutParams.setMarginStart(35);
        layoutParams.topMargin = 30;
        holder.itemView.setLayoutParams(layoutParams);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any change in any watched field reruns the whole check; the Editable itself is not read.
        this.checkIfSaveShouldBeEnabled();
    }

    private void checkIfSaveShouldBeEnabled() {
        // Until these three rows are bound, Save stays off and no contact is built.
        if (this.nameInput == null || this.relationshipInput == null || this.phoneNumberInput == null) {
            listener.shouldSaveBeEnabled(false);
            return;
        }

        boolean shouldSaveBeEnabled = false;
        // A new contact is built with id 0.
        int contactId = 0;
        if (emergencyContact != null) {
            contactId = emergencyContact.id;
        }

        String currentName = this.nameInput.getText().toString().trim();
        String currentRelationship = this.relationshipInput.getText().toString().trim();
        String currentCountryCode = this.countryCodeInput.getText().toString().trim();
        if (StringUtils.isNotBlank(currentCountryCode)) {
            // The row shows the full resource entry, so this keeps only digits and dots; "+44
            // Name" becomes "44", matching the stored digit-only code.
            currentCountryCode = currentCountryCode.replaceAll("[^0-9.]", "");
        }
        String currentNumber = this.phoneNumberInput.getText().toString().trim();

        // When editing, all four values must be non-blank and at least one must differ from the
        // stored contact. For example, retyping the stored name exactly with nothing else changed
        // keeps Save off.
        if (emergencyContact != null) {
            boolean isNameDifferent = !currentName.equals(emergencyContact.name) && currentName.length() > 0;
            boolean isRelationshipDifferent = !currentRelationship.equals(emergencyContact.relationship) && currentRelationship.length() > 0;
            boolean isCountryCodeDifferent = !currentCountryCode.equals(emergencyContact.countryCode) && currentCountryCode.length() > 0;
            boolean isPhoneNumberDifferent = !currentNumber.equals(emergencyContact.phoneNumber) && currentNumber.length() > 0;
            if (currentName.length() > 0 &&
                currentRelationship.length() > 0 &&
                currentCountryCode.length() > 0 &&
                currentNumber.length() > 0 &&
                (isNameDifferent || isRelationshipDifferent || isCountryCodeDifferent || isPhoneNumberDifferent)) {
                    shouldSaveBeEnabled = true;
            }
        } else {
            // When adding, it is enough that every field is non-blank. The country code is judged
            // by its raw row text, which is non-blank once bound, since the row always shows a
            // full resource entry.
            if (this.nameInput.getText().toString().trim().length() > 0 &&
                this.relationshipInput.getText().toString().trim().length() > 0 &&
                this.countryCodeInput.getText().toString().trim().length() > 0 &&
                this.phoneNumberInput.getText().toString().trim().length() > 0) {
                    shouldSaveBeEnabled = true;
            }
        }

        if (shouldSaveBeEnabled) {
            // The snapshot uses the trimmed values and the digit-only code.
            this.newEmergencyContact = new TitanEmergencyContact(contactId, currentName, currentRelationship, currentNumber, currentCountryCode);
        }
        listener.shouldSaveBeEnabled(shouldSaveBeEnabled);
    }

    /**
     * Row model: title is the header text or the field's prefilled value; hint is empty for
     * headers, the country code row and the phone row.
     */
    private class EmergencyContactFormItem {
        final int viewType;
        final String title;
        final String hint;

        EmergencyContactFormItem (String title, int viewType) {
            this.viewType = viewType;
            this.title = title;
            this.hint = "";
        }

        EmergencyContactFormItem (String title, String hint, int viewType) {
            this.viewType = viewType;
            this.title = title;
            this.hint = hint;
        }
    }

    static class EmergencyContactFormViewHolder extends RecyclerView.ViewHolder {
        TextView header_text;
        EditText edit_text;
        TextView countryCodeText;

        EmergencyContactFormViewHolder(View v, int viewType) {
            super(v);
            // Only the views this type binds are looked up; the others stay null.
            switch (viewType) {
                case VIEWTYPE_SECTION:
                    header_text = v.findViewById(R.id.header_text);
                    break;
                case VIEWTYPE_PHONE_NUMBER:
                    edit_text = v.findViewById(R.id.edit_text);
                    break;
                case VIEWTYPE_TEXT_FIELD:
                case VIEWTYPE_TEXT_FIELD_REQUIRED:
                    edit_text = v.findViewById(R.id.edit_text);
                    break;
                case VIEWTYPE_COUNTRY_CODE:
                    countryCodeText = v.findViewById(R.id.title_text);
                    break;
                default:
            }
        }
    }

    /**
     * The host gets asked to show the country code picker and gets the result of every Save check,
     * not just changes.
     */
    public interface EmergencyContactFormAdapterListener {
        void selectedCountryCodePicker();
        void shouldSaveBeEnabled(boolean shouldBeEnabled);
    }
}
