/*
 * Drives a fixed eight-row form for adding or editing one phone number: spacers, a phone-type chip
 * group, a tappable country-code row, the number field, the extension field and two switches for
 * text messages and voice calls. The constructor fills the input fields from the given
 * TitanPhoneNumber or from defaults. Each bind pushes those fields into its row, and each edit
 * writes back into them and calls formDataChanged on the listener. The host reads the result
 * through the getters and the two change checks, and setCountryCodeAtIndex changes the country
 * code by its position in the code list.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanPhoneNumber;
import swipe.android.titanHst.model.TitanPhoneType;

public class PhoneNumberFormAdapter extends RecyclerView.Adapter<PhoneNumberFormAdapter.PhoneNumberViewHolder> {
    private Context context;
    private PhoneNumberFormListener listener;
    /**
     * The number being edited, or null when adding a new one; it is never modified here, so
     * phoneNumberChanged and phoneNumberSettingsChanged can compare the inputs against it.
     */
    private TitanPhoneNumber phoneNumber;

    //inputs
    private String extensionInput;
    /**
     * These three strings are never null after construction: a missing number or extension becomes
     * an empty string, and the country code falls back to the first listed code.
     */
    private String phoneNumberInput;
    private String countryCodeInput;
    /**
     * Starts as MOBILE for a new number and otherwise copies the edited number's type; chip taps
     * replace it.
     */
    private TitanPhoneType selectedPhoneType;

    //settings
    private boolean useForSmsSetting = true;
    /**
     * Both switches start on for a new number; for an existing one the constructor overwrites them
     * with its stored flags.
     */
    private boolean useForVoiceSetting = true;
    /**
     * Only stored and returned by the accessor pair further down; no other code in this adapter
     * reads it.
     */
    private boolean verifyExistingNumber = false;

    //phone number components
    private List<String> countryCodes = new ArrayList<>();
    /**
     * Raw resource entries for a picker to show; countryCodes holds the matching bare codes, built
     * in the same loop.
     */
    private String[] displayCountryCodes = new String[]{};
    /**
     * Maps a bare code such as "44" to its full entry; it is used both to check that a stored code
     * is known and to show the entry text in the country row.
     */
    private Map<String, String> countryCodesMap = new HashMap<>();

    /**
     * buildCountryCodes must run first because both branches read countryCodes and
     * countryCodesMap, and the get(0) calls need the resource array to yield at least one code.
     */
    public PhoneNumberFormAdapter(Context context, TitanPhoneNumber phoneNumber, PhoneNumberFormListener listener) {
        this.context = context;
        this.listener = listener;
        this.phoneNumber = phoneNumber;
        buildCountryCodes();
        if (phoneNumber == null) {
            extensionInput = "";
            phoneNumberInput = "";
            selectedPhoneType = TitanPhoneType.MOBILE;
            countryCodeInput = countryCodes.get(0);
        } else {
            this.phoneNumberInput = phoneNumber.number != null ? phoneNumber.number : "";
            this.countryCodeInput = phoneNumber.countryCode;
            this.selectedPhoneType = phoneNumber.phoneType;
            // A stored code that is null or not in the resource list is replaced by the first
            // listed code, so the country row always has entry text to show.
            if (countryCodesMap.get(phoneNumber.countryCode) == null) {
                countryCodeInput = countryCodes.get(0);
            }
            if (phoneNumber.extension != null) {
                extensionInput = phoneNumber.extension;
            } else {
                extensionInput = "";
            }
            useForSmsSetting = phoneNumber.useForSms;
            useForVoiceSetting = phoneNumber.useForVoice;
        }
    }

    private void buildCountryCodes() {
        List<String> countryCodes = new ArrayList<>();
        String[] entries = context.getResources().getStringArray(R.array.country_codes);
        for (String entry : entries) {
            // An entry such as "+44 United Kingdom" splits on spaces; its first token with every
            // plus removed becomes the key "44", and the whole entry is the value. Entries with no
            // token are skipped.
            String[] tokens = StringUtils.split(entry, " ");
            if (tokens.length > 0) {
                String countryCode = tokens[0];
                countryCodesMap.put(StringUtils.remove(countryCode, "+"), entry);
                countryCodes.add(StringUtils.remove(countryCode, "+"));
            }
        }
        // The code list is built locally and swapped in once; displayCountryCodes is the raw
        // array, so position i in both refers to the same entry as long as every entry yielded a
        // token.
        this.countryCodes = countryCodes;
        this.displayCountryCodes = entries;
    }

    /**
     * Takes a position in countryCodes and rebinds every row so the country row shows the new
     * entry; an index outside the list throws IndexOutOfBoundsException.
     */
    public void setCountryCodeAtIndex(int index) {
        countryCodeInput = countryCodes.get(index);
        notifyDataSetChanged();
    }

    private String getStringResource(int stringId) {
        return context.getResources().getString(stringId);
    }

    /**
     * Positions are fixed within the eight rows, so the default branch is reached only by position
     * 4, which becomes the extension row.
     */
    @Override
    public int getItemViewType(int position) {
        switch (position) {
            case 0:
            case 5:
                // spacer
                return 1;
            case 1:
                // phone type chip selector
                return 20;
            case 2:
                // country code text
                return 3;
            case 3:
                // phone number input
                return 15;
            case 6:
            case 7:
                // sms / voice switches
                return 4;
            default:
                // extension input
                return 6;
        }
    }

    @NonNull
    @Override
    public PhoneNumberFormAdapter.PhoneNumberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 6 and 15 share the edit-text layout; they differ only in which field the holder looks up
        // and how the row is configured on bind.
        int resource = 0;
        switch (viewType) {
            case 1:
                resource = R.layout.item_spacer;
                break;
            case 3:
                resource = R.layout.item_text;
                break;
            case 4:
                resource = R.layout.item_switch;
                break;
            case 5:
                resource = R.layout.item_header_text;
                break;
            case 6:
            case 15:
                resource = R.layout.item_phone_edit_text;
                break;
            case 20:
                resource = R.layout.item_chip_selector;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new PhoneNumberFormAdapter.PhoneNumberViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull PhoneNumberFormAdapter.PhoneNumberViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        switch (viewType) {
            case 3:
                holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorText));
                // A tap only asks the listener to show a picker; the text changes later, when
                // setCountryCodeAtIndex triggers a rebind.
                holder.itemView.setOnClickListener(v -> listener.selectedCountryCodePicker());
                holder.itemView.setFocusable(true);
                holder.itemView.setClickable(true);
                // Shows the full resource entry for the bare code held in countryCodeInput.
                holder.titleText.setText(countryCodesMap.get(countryCodeInput));
                break;
            case 4:
                // The old listener is cleared first so that setChecked on a recycled switch cannot
                // fire a listener bound to the other setting and overwrite it.
                holder.switchView.setOnCheckedChangeListener(null);
                // With eight rows, position 6 is the text-message switch and 7 is the voice
                // switch.
                if (position == getItemCount() - 2) {
                    holder.titleText.setText(getStringResource(R.string.receive_text_messages));
                    holder.switchView.setChecked(useForSmsSetting);
                    holder.switchView.setOnCheckedChangeListener((compoundButton, checked) -> useForSmsSettingChanged(checked));
                } else if (position == getItemCount() - 1) {
                    holder.titleText.setText(getStringResource(R.string.receive_voice_calls));
                    holder.switchView.setChecked(useForVoiceSetting);
                    holder.switchView.setOnCheckedChangeListener((compoundButton, checked) -> useForVoiceSettingChanged(checked));
                }
                break;
            case 6:
                configureExtensionField(holder);
                break;
            case 15:
                configurePhoneNumberField(holder);
                break;
            case 20:
                int defaultPhoneTypeToCheck = getDefaultPhoneTypeToCheck();
                holder.chipGroup.check(defaultPhoneTypeToCheck);
                holder.chipGroup.setOnCheckedChangeListener((chipGroup, checkedId) -> {
                    onPhoneTypeSelection(chipGroup);
                });
                break;
        }
    }

    /**
     * Maps the enum to its chip id; the default label sits with OTHER, so any constant not named
     * falls back to the other chip.
     */
    private int getDefaultPhoneTypeToCheck() {
        switch (selectedPhoneType) {
            default:
            case OTHER:
                return R.id.chip_other;
            case HOME:
                return R.id.chip_home;
            case WORK:
                return R.id.chip_work;
            case MOBILE:
                return R.id.chip_mobile;
        }
    }

    private void onPhoneTypeSelection(ChipGroup chipGroup) {
        // When no chip is checked the id matches none of the four branches, so the type keeps its
        // previous value, yet the listener is still notified.
        int id = chipGroup.getCheckedChipId();

        if (id == R.id.chip_mobile) {
            selectedPhoneType = TitanPhoneType.MOBILE;
        } else if (id == R.id.chip_home) {
            selectedPhoneType = TitanPhoneType.HOME;
        } else if (id == R.id.chip_work) {
            selectedPhoneType = TitanPhoneType.WORK;
        } else if (id == R.id.chip_other) {
            selectedPhoneType = TitanPhoneType.OTHER;
        }
        listener.formDataChanged();
    }

    private void useForVoiceSettingChanged(boolean useForVoiceSetting) {
        this.useForVoiceSetting = useForVoiceSetting;
        listener.formDataChanged();
    }

    private void useForSmsSettingChanged(boolean useForSmsSetting) {
        this.useForSmsSetting = useForSmsSetting;
        listener.formDataChanged();
    }

    /**
     * Runs on every bind of the number row. The watcher is removed first so that setText does not
     * report the restored value as a user edit, and so that a recycled field never carries two
     * watchers.
     */
    private void configurePhoneNumberField(PhoneNumberFormAdapter.PhoneNumberViewHolder holder) {
        holder.phoneField.removeTextChangedListener(holder.fieldWatcher);
        holder.phoneField.setInputType(InputType.TYPE_CLASS_NUMBER);
        holder.phoneField.setText(phoneNumberInput);
        holder.phoneField.setHint(context.getResources().getString(R.string.phone_number_required));
        adjustHolderEditTextMargin(holder);
        InputFilter[] filters = new InputFilter[1];
        // Caps the number at 20 characters; the number input type asks for a numeric keyboard.
        filters[0] = new InputFilter.LengthFilter(20);
        holder.phoneField.setFilters(filters);
        holder.phoneField.setEnabled(true);
        holder.phoneField.setTextColor(ContextCompat.getColor(context, R.color.colorText));

        // A fresh watcher is stored on the holder so the next bind can remove exactly this one.
        holder.fieldWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every change, including deleting down to empty, overwrites the input and
                // notifies the listener, which can then recheck isPhoneNumberInputValid.
                phoneNumberInput = editable.toString();
                listener.formDataChanged();
            }
        };
        holder.phoneField.addTextChangedListener(holder.fieldWatcher);
    }

    /**
     * Follows the same bind steps as the number field, with a 5-character limit. It shares the
     * holder's fieldWatcher slot, which works because a holder only ever serves one view type.
     */
    private void configureExtensionField(PhoneNumberFormAdapter.PhoneNumberViewHolder holder) {
        holder.extensionField.removeTextChangedListener(holder.fieldWatcher);
        holder.extensionField.setText(extensionInput);
        holder.extensionField.setInputType(InputType.TYPE_CLASS_NUMBER);
        holder.extensionField.setHint(context.getResources().getString(R.string.extension));

        adjustHolderEditTextMargin(holder);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(5);
        holder.extensionField.setFilters(filters);
        holder.fieldWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                extensionInput = editable.toString();
                listener.formDataChanged();
            }
        };
        holder.extensionField.addTextChangedListener(holder.fieldWatcher);
    }

    /**
     * Replaces the row's layout params with match-parent width and margins of 30 at the start and
     * top; these are raw pixels, not density-independent units.
     */
    private void adjustHolderEditTextMargin(PhoneNumberFormAdapter.PhoneNumberViewHolder holder) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(30);
        params.topMargin = 30;
        holder.itemView.setLayoutParams(params);
    }

    public boolean isVerifyExistingNumberMode() {
        return verifyExistingNumber;
    }

    public void setVerifyExistingNumberMode(boolean verifyExistingNumber) {
        this.verifyExistingNumber = verifyExistingNumber;
    }

    //inputs

    public String getExtensionInput() {
        return extensionInput;
    }

    public String getPhoneNumberInput() {
        return phoneNumberInput;
    }

    public String getCountryCodeInput() {
        return countryCodeInput;
    }

    public boolean getUseForSmsSetting() {
        return useForSmsSetting;
    }

    public boolean getUseForVoiceSetting() {
        return useForVoiceSetting;
    }

    /**
     * Returns a copy so callers cannot change the array the adapter holds.
     */
    public String[] getDisplayCountryCodes() {
        return displayCountryCodes.clone();
    }

    public TitanPhoneType getSelectedPhoneType() {
        return selectedPhoneType;
    }

    /**
     * Checks only that both values are non-empty; no format check is made, though input already
     * limits the number to 20 characters.
     */
    public boolean isPhoneNumberInputValid() {
        return !countryCodeInput.isEmpty() && !phoneNumberInput.isEmpty();
    }

    /**
     * A new number (null) always counts as changed. Otherwise the extension, country code and
     * number are compared with the stored ones, and a stored null counts as an empty string, so a
     * null extension with empty input leaves the result false.
     */
    public boolean phoneNumberChanged() {
        if (phoneNumber == null) {
            return true;
        } else {
            boolean phoneNumberChanged = false;

            phoneNumberChanged = phoneNumber.extension != null ? !extensionInput.equals(phoneNumber.extension) :
                    !extensionInput.isEmpty();

            // Each later step ORs into the running result, so one differing part is enough to
            // return true.
            phoneNumberChanged = phoneNumber.countryCode != null ?
                    phoneNumberChanged || !countryCodeInput.equals(phoneNumber.countryCode) : phoneNumberChanged || !countryCodeInput.isEmpty();

            phoneNumberChanged = phoneNumber.number != null ?
                    phoneNumberChanged || !phoneNumberInput.equals(phoneNumber.number) : phoneNumberChanged || !phoneNumberInput.isEmpty();
            return phoneNumberChanged;
        }
    }

    /**
     * Compares the SMS and voice switches, the phone type and the extension with the stored
     * number. The extension is checked here as well as in phoneNumberChanged, so editing only the
     * extension makes both return true.
     */
    public boolean phoneNumberSettingsChanged() {
        if (phoneNumber == null) {
            return true;
        } else {
            boolean phoneNumberChanged = false;
            phoneNumberChanged = phoneNumber.useForSms != useForSmsSetting || phoneNumber.useForVoice != useForVoiceSetting || phoneNumber.phoneType != selectedPhoneType;
            phoneNumberChanged = phoneNumber.extension != null ? phoneNumberChanged || !extensionInput.equals(phoneNumber.extension) :
                    phoneNumberChanged || !extensionInput.isEmpty();

            return phoneNumberChanged;
        }
    }

    @Override
    public int getItemCount() {
        // Fixed at eight to match the positions in getItemViewType; onBindViewHolder also counts
        // back from it to find the two switches.
        return 8;

    }

    /**
     * Looks up only the views its view type needs and leaves the rest null; fieldWatcher remembers
     * the watcher attached during the last bind.
     */
    static class PhoneNumberViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        SwitchCompat switchView;
        EditText extensionField;
        EditText phoneField;
        ChipGroup chipGroup;
        Button submitButton;
        TextWatcher fieldWatcher;

        PhoneNumberViewHolder(View view, int viewType) {
            super(view);

            switch (viewType) {
                case 3:
                    titleText = view.findViewById(R.id.title_text);
                    break;
                case 4:
                    titleText = view.findViewById(R.id.title_text);
                    switchView = view.findViewById(R.id.switch_item);
                    break;
                case 7:
                    submitButton = view.findViewById(R.id.button);
                    break;
                case 5:
                    titleText = view.findViewById(R.id.header_text);
                    break;
                case 15:
                    phoneField = view.findViewById(R.id.edit_text);
                    break;
                case 20:
                    this.chipGroup = view.findViewById(R.id.chip_group);
                    break;
                case 6:
                    extensionField = view.findViewById(R.id.edit_text);
                    break;


            }
        }
    }

    /**
     * formDataChanged follows every edit to an input, chip or switch; selectedCountryCodePicker
     * follows a tap on the country row.
     */
    public interface PhoneNumberFormListener {
        void formDataChanged();

        void selectedCountryCodePicker();
    }


}
