/*
 * Drives one step of a multi-step registration flow. The step arrives as a serialized argument,
 * and one layout with three text fields and a next button is reshaped for it. setupForms hides
 * unused fields, configureForms sets hints, input types, prefilled text and listeners, and
 * setNextButtonState gates the button; every text edit re-runs that gate through afterTextChanged.
 * Submission, by button or by the keyboard's done action on the bottom field, reads the visible
 * fields and hands them to the host activity through RegisterFormListener, which also supplies
 * prefilled user data and handles code resends. The phone step shares the chosen country code
 * index between the picker dialog and submission.
 */
package swipe.android.titanHst.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.registration.TitanRegisterUser;
import swipe.android.titanHst.model.registration.TitanRegistrationStep;

/**
 * Acts as its own click, text-change, editor-action and dialog listener, so each callback below
 * must tell its sources apart by view identity, view id or the current step.
 */
public class RegisterFormFragment extends Fragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener, DialogInterface.OnClickListener {

    private static final String REGISTRATION_STEP_ARGUMENT = "REGISTRATION_STEP";

    /**
     * Implemented by the host activity; submissions, the resend request and prefilled user data
     * all pass through it, and the fragment keeps none of the entered values itself.
     */
    public interface RegisterFormListener {
        void selectedResendVerificationCode();
        TitanRegisterUser getRegisterUser();
        void submittedSetupAccount(String email, String siteCode);
        void submittedName(String firstName, String lastName);
        void submittedPassword(String password);
        void submittedPhoneNumber(String countryCode, String number, boolean isPostCreation);
        void submittedPhoneVerificationCode(String code);
    }

    /**
     * Read once in onCreate; every switch in this class branches on it.
     */
    private TitanRegistrationStep registrationStep;

    /**
     * topField is hidden by both showSingleForm and showTwoForms, so the visible inputs are
     * middleField and bottomField, or only bottomField on the verify step.
     */
    private EditText topField;
    private EditText middleField;
    private EditText bottomField;

    private Button nextButton;

    /**
     * Index into countryCodes of the picked entry; it stays 0 until the dialog sets it, so
     * countryCodes must hold at least one entry for the phone step.
     */
    private int selectedCountryCodeIndex = 0;

    /**
     * Empty until onCreate loads the country_codes resource array; it is also the dialog's item
     * list, so a dialog position maps directly to an index here.
     */
    private String countryCodes[] = new String[0];

    /**
     * The step goes into the arguments bundle so it survives fragment recreation; onCreate reads
     * it back, which makes creating the fragment through this factory a precondition.
     */
    public static RegisterFormFragment newInstance(TitanRegistrationStep step) {
        Bundle args = new Bundle();
        args.putSerializable(REGISTRATION_STEP_ARGUMENT,step);
        RegisterFormFragment fragment = new RegisterFormFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public RegisterFormFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getArguments() is dereferenced without a check, so a fragment built with the bare
        // constructor fails here.
        registrationStep = (TitanRegistrationStep) getArguments().getSerializable(REGISTRATION_STEP_ARGUMENT);
        countryCodes = getResources().getStringArray(R.array.country_codes);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_form, container, false);

        topField = (EditText) view.findViewById(R.id.edit_text_1);
        middleField = (EditText) view.findViewById(R.id.edit_text_2);
        bottomField = (EditText) view.findViewById(R.id.edit_text_3);
        nextButton = (Button) view.findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);
        // Starts disabled; setupForms ends with setNextButtonState, which enables it if prefilled
        // text already satisfies the step.
        nextButton.setEnabled(false);

        setupForms(view);

        return view;
    }

    private void setupForms(View parentView) {
        switch (registrationStep) {

            case SETUP_ACCOUNT:
                showTwoForms(parentView);
                break;
            case NAME:
                showTwoForms(parentView);
                break;
            case PASSWORD:
                showTwoForms(parentView);
            case PHONE_NUMBER:
                showTwoForms(parentView);
                break;
            case VERIFY_PHONE:
                showSingleForm(parentView);
                break;
        }
        configureForms(parentView);
        setNextButtonState();
    }

    /**
     * Hides the top and middle fields, leaving only bottomField for the single code entry.
     */
    private void showSingleForm(View parentView) {
        parentView.findViewById(R.id.edit_text_1).setVisibility(View.GONE);
        parentView.findViewById(R.id.edit_text_2).setVisibility(View.GONE);
    }

    /**
     * Hides only the top field, leaving middleField above bottomField.
     */
    private void showTwoForms(View parentView) {
        parentView.findViewById(R.id.edit_text_1).setVisibility(View.GONE);
    }

    private void configureForms(View parentView) {
        // Default label, replaced below with the completion label when this step equals
        // TitanRegistrationStep.lastStep().
        nextButton.setText(R.string.continue_text);

        // The host is cast without an instanceof check, so here it must implement
        // RegisterFormListener or be null; null only skips the email and site code prefill.
        RegisterFormListener listener = (RegisterFormListener) getActivity();
        switch (registrationStep) {
            case SETUP_ACCOUNT:
                // Set the email address
                if(listener != null && listener.getRegisterUser() != null) {
                    middleField.setText(listener.getRegisterUser().email);
                    bottomField.setText(listener.getRegisterUser().orgUnitCode);
                }

                middleField.setClickable(true);
                middleField.setFocusable(true);
                middleField.setCursorVisible(true);
                middleField.setHint(R.string.email_address);
                middleField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                bottomField.setClickable(true);
                bottomField.setFocusable(true);
                bottomField.setCursorVisible(true);

                // set hint for site code
                bottomField.setHint(R.string.enter_site_code);
                bottomField.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case NAME:
                middleField.setHint(R.string.first_name);
                middleField.setInputType(InputType.TYPE_CLASS_TEXT);

                bottomField.setHint(R.string.last_name);
                bottomField.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case PASSWORD:
                middleField.setHint(R.string.password);
                bottomField.setHint(R.string.confirm_password);

                middleField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                bottomField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                middleField.setTypeface(Typeface.DEFAULT);
                middleField.setTransformationMethod(new PasswordTransformationMethod());
                bottomField.setTypeface(Typeface.DEFAULT);
                bottomField.setTransformationMethod(new PasswordTransformationMethod());

                break;
            case PHONE_NUMBER:
                middleField.setClickable(true);
                // Not focusable, so a tap raises no keyboard but reaches onClick, which opens the
                // country code picker; the field's text comes only from countryCodes.
                middleField.setFocusable(false);
                middleField.setCursorVisible(false);
                middleField.setOnClickListener(this);
                middleField.setText(countryCodes[selectedCountryCodeIndex]);

                bottomField.setHint(R.string.phone_number);
                bottomField.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Caps typed input at 12 characters; setFilters replaces any filters already on
                // the field.
                bottomField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
                break;

            case VERIFY_PHONE:
                bottomField.setHint(R.string.enter_phone_code);
                bottomField.setInputType(InputType.TYPE_CLASS_NUMBER);
                // extra_button is revealed only on this step and serves as a one-shot resend link,
                // which onClick hides after use.
                TextView button = (TextView) parentView.findViewById(R.id.extra_button);
                button.setText(R.string.resend_code);
                button.setOnClickListener(this);
                button.setVisibility(View.VISIBLE);
                break;
        }

        if (registrationStep == TitanRegistrationStep.lastStep()) {
            nextButton.setText(R.string.complete_sign_up);
        }

        // Watchers are attached after the prefill above, so the prefill does not call
        // setNextButtonState; setupForms calls it once explicitly instead.
        topField.addTextChangedListener(this);
        middleField.addTextChangedListener(this);
        bottomField.addTextChangedListener(this);
        // Only bottomField gets the editor action listener and the done action, making the
        // keyboard's done key on the last field act like pressing next.
        bottomField.setOnEditorActionListener(this);
        topField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        middleField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        bottomField.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        setNextButtonState();
    }

    /**
     * Enables the button only when the visible fields hold acceptable input for the step; this is
     * the only validation before submission, and nextButtonClicked refuses to submit while the
     * button is disabled.
     */
    public void setNextButtonState() {
        switch (registrationStep) {
            case SETUP_ACCOUNT:
                // validate the site code and email
                boolean setupAccountFilled = !bottomField.getText().toString().isEmpty() && !middleField.getText().toString().isEmpty();
                nextButton.setEnabled(setupAccountFilled);
                break;
            case NAME:
                boolean nameFilled = !bottomField.getText().toString().isEmpty() && !middleField.getText().toString().isEmpty();
                nextButton.setEnabled(nameFilled);
                break;
            case PASSWORD:
                String topValue = middleField.getText().toString();
                String bottomValue = bottomField.getText().toString();
                // Both password fields must match exactly and be non-empty: "abc" and "abc" enable
                // the button, while "abc" and "abd", or two empty fields, do not.
                boolean filled = topValue.equals(bottomValue) && !topValue.isEmpty();
                nextButton.setEnabled(filled);
                break;
            case PHONE_NUMBER:
                nextButton.setEnabled(!bottomField.getText().toString().isEmpty());
                break;
            case VERIFY_PHONE:
                // Exactly four characters are required: "123" leaves the button disabled, "1234"
                // enables it, and a fifth digit disables it again.
                nextButton.setEnabled(bottomField.getText().toString().length() == 4);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_NULL covers an Enter key press that carries no specific IME action, alongside the
        // done action set on bottomField.
        boolean handled = (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL);
        if (v == bottomField && handled) {
            closeKeyboard();
            nextButtonClicked();
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by id and middleField by identity, and each branch after the first
        // also requires its matching step.
        if (v.getId() == R.id.next_button) {
            nextButtonClicked();
        } else if (v == middleField && registrationStep == TitanRegistrationStep.PHONE_NUMBER) {
            // The dialog items are the countryCodes array itself and this fragment is the item
            // listener, so the chosen position lands in onClick(DialogInterface, int).
            new AlertDialog.Builder(getActivity())
                    .setTitle(getContext().getString(R.string.select_country_code))
                    .setItems(countryCodes, this)
                    .create()
                    .show();
        } else if (v.getId() == R.id.extra_button && registrationStep == TitanRegistrationStep.VERIFY_PHONE && getActivity() != null && getActivity() instanceof RegisterFormListener) {
            ((RegisterFormListener)getActivity()).selectedResendVerificationCode();
            ((TextView)v).setText("");
            // Made invisible rather than gone, so the layout keeps its space; nothing shows it
            // again on this view, allowing one resend per view.
            v.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped position in countryCodes; extractSelectedCountryCode reads this
        // stored index on submission.
        selectedCountryCodeIndex = which;
        middleField.setText(countryCodes[selectedCountryCodeIndex]);
    }

    private void nextButtonClicked() {
        if(getActivity() != null && getActivity() instanceof RegisterFormListener) {
            RegisterFormListener listener = (RegisterFormListener) getActivity();
            // Also guards the keyboard path, since onEditorAction calls here whatever the button
            // state, keeping invalid or already submitted input from reaching the listener.
            if(nextButton != null && !nextButton.isEnabled()) {
                return;
            }

            switch (registrationStep) {
                case SETUP_ACCOUNT:
                    String email = middleField.getText().toString();
                    String siteCode = bottomField.getText().toString();
                    if(!siteCode.isEmpty() && !email.isEmpty()) {
                        listener.submittedSetupAccount(email, siteCode);
                        // Disabling after each submission blocks repeat submits of the same input;
                        // any later edit re-enables it through afterTextChanged if the input still
                        // qualifies.
                        nextButton.setEnabled(false);
                    }
                    break;

                case NAME:
                    String firstName = middleField.getText().toString();
                    String lastName = bottomField.getText().toString();
                    if(!firstName.isEmpty() && !lastName.isEmpty()) {
                        listener.submittedName(firstName,lastName);
                        nextButton.setEnabled(false);
                    }
                    break;

                case PASSWORD:
                    String password = middleField.getText().toString();
                    // Only emptiness is rechecked here; the match with the confirm field was
                    // already required for the button to be enabled.
                    if(!password.isEmpty()) {
                        listener.submittedPassword(password);
                        nextButton.setEnabled(false);
                    }
                    break;

                case PHONE_NUMBER:
                    // The country code comes from the stored index, not from middleField's text,
                    // and the number is sent as typed, at most 12 characters.
                    listener.submittedPhoneNumber(extractSelectedCountryCode(), bottomField.getText().toString(), false);
                    nextButton.setEnabled(false);
                    break;

                case VERIFY_PHONE:
                    listener.submittedPhoneVerificationCode(bottomField.getText().toString());
                    nextButton.setEnabled(false);
                    break;
            }
        }
    }

    // takes the first space-separated part of the selected entry and strips the '+'
    private String extractSelectedCountryCode() {
        // For an entry such as "+44 Example", the first part "+44" becomes "44"; if the entry
        // splits into no parts, as an empty or all-space entry would, the result falls back to
        // "1".
        String countryCodeString = countryCodes[selectedCountryCodeIndex];
        String splitCountryCodes[] = StringUtils.split(countryCodeString, " ");
        String countryCode = "1";

        if (splitCountryCodes.length > 0) {
            countryCode = StringUtils.remove(splitCountryCodes[0], "+");
        }

        return countryCode;
    }

    /**
     * Hides the soft keyboard using the window token of the activity's focused view; with no
     * activity or no focused view it does nothing.
     */
    private void closeKeyboard() {
        if (getActivity() == null) {
            return;
        }

        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (view != null && inputManager != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
