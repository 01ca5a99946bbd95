/*
 * Shows a three-field form for one of two registration steps, read from the fragment arguments.
 * The account step collects an email and a first and last name. The password step hides the top
 * field and collects a password and its confirmation. onCreate must store the step before
 * onCreateView, because setupForms and configureForms branch on it. Every text change re-runs
 * setNextButtonState, which enables or disables the next button. A button click or the done key on
 * the bottom field goes through nextButtonClicked, which passes the values to the hosting activity
 * when it implements CompleteRegistrationFormListener.
 */
package swipe.android.titanHst.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.registration.TitanCompleteRegistrationStep;

public class CompleteRegistrationFormFragment extends Fragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener, DialogInterface.OnClickListener {

    /**
     * The host activity must implement these callbacks. nextButtonClicked checks the activity with
     * instanceof and submits nothing when the check fails.
     */
    public interface CompleteRegistrationFormListener {
        public void submittedSetupAccount(@NonNull String email, @NonNull String firstName, @NonNull String lastName);

        public void submittedPassword(@NonNull String password);
    }

    private static final String REGISTRATION_STEP_ARGUMENT = "REGISTRATION_STEP";

    /**
     * The step is stored as a Serializable argument for onCreate to read back. It must be
     * non-null, because the form setup switches on it.
     */
    public static CompleteRegistrationFormFragment newInstance(@NonNull TitanCompleteRegistrationStep registrationStep) {
        Bundle args = new Bundle();
        args.putSerializable(REGISTRATION_STEP_ARGUMENT, registrationStep);

        CompleteRegistrationFormFragment fragment = new CompleteRegistrationFormFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private TitanCompleteRegistrationStep registrationStep;
    private EditText topField, middleField, bottomField;
    private Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The step comes from the arguments that newInstance sets, so the fragment is meant to be
        // built through that factory.
        registrationStep = (TitanCompleteRegistrationStep) getArguments().getSerializable(REGISTRATION_STEP_ARGUMENT);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_register_form, container, false);
        topField = fragmentView.findViewById(R.id.edit_text_1);
        middleField = fragmentView.findViewById(R.id.edit_text_2);
        bottomField = fragmentView.findViewById(R.id.edit_text_3);
        nextButton = fragmentView.findViewById(R.id.next_button);
        // The button starts disabled. Only setNextButtonState enables it, once the fields pass its
        // checks.
        fragmentView.findViewById(R.id.next_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.next_button).setEnabled(false);
        setupForms(fragmentView);
        return fragmentView;
    }
    private void setupForms(View fragmentView) {
        // Only PASSWORD changes the layout. COMPLETE_ACCOUNT keeps all three fields visible.
        switch (registrationStep) {
            case PASSWORD:
                showTwoForms(fragmentView);
                break;
        }
        configureForms();
    }

    private void showTwoForms(@NonNull View fragmentView) {
        // With the top field GONE, the middle and bottom fields hold the password and its
        // confirmation.
        fragmentView.findViewById(R.id.edit_text_1).setVisibility(View.GONE);
    }

    private void configureForms() {
        // This is the default label. It is replaced below when the current step is the last one.
        nextButton.setText(R.string.continue_text);
        switch (registrationStep) {
            case COMPLETE_ACCOUNT:
                topField.setHint(R.string.email_address);
                middleField.setHint(R.string.first_name);
                bottomField.setHint(R.string.last_name);
                topField.setNextFocusForwardId(middleField.getId());
                middleField.setNextFocusForwardId(bottomField.getId());
                break;
            case PASSWORD:
                middleField.setHint(R.string.password);
                bottomField.setHint(R.string.confirm_password);
                // Both password fields get a password input type and then have their typeface
                // reset to the default. Masking is applied explicitly with a
                // PasswordTransformationMethod.
                middleField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                bottomField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                middleField.setTypeface(Typeface.DEFAULT);
                middleField.setTransformationMethod(new PasswordTransformationMethod());
                bottomField.setTypeface(Typeface.DEFAULT);
                bottomField.setTransformationMethod(new PasswordTransformationMethod());
                middleField.setNextFocusForwardId(bottomField.getId());
                break;
        }

        // The step that equals lastStep() shows the complete-sign-up label instead of continue.
        if (registrationStep == TitanCompleteRegistrationStep.lastStep()) {
            nextButton.setText(R.string.complete_sign_up);
        }

        // The fragment listens to all three fields, but only afterTextChanged does any work.
        topField.addTextChangedListener(this);
        middleField.addTextChangedListener(this);
        bottomField.addTextChangedListener(this);
        // Only the bottom field gets the editor listener. This matches its DONE IME option set
        // below, while the other fields move forward with NEXT.
        bottomField.setOnEditorActionListener(this);

        topField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        middleField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        bottomField.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    @Override
    public void afterTextChanged(Editable s) {
        setNextButtonState();
    }

    /**
     * In COMPLETE_ACCOUNT, every field must be non-empty, and the text is not trimmed, so a lone
     * space counts. In PASSWORD, the confirmation must equal the password and not be empty. For
     * example, "abc"/"abc" enables the button, while "abc"/"ab" or ""/"" disables it. The hidden
     * top field is ignored.
     */
    public void setNextButtonState() {
        switch (registrationStep) {
            case COMPLETE_ACCOUNT:
                boolean isAllFilled = true;
                if (topField.getText().toString().isEmpty() || bottomField.getText().toString().isEmpty() || middleField.getText().toString().isEmpty()) {
                    isAllFilled = false;
                }
                nextButton.setEnabled(isAllFilled);
                break;
            case PASSWORD:
                String password = middleField.getText().toString();
                String confirmPassword = bottomField.getText().toString();
                boolean passwordsMatch = confirmPassword.equals(password) && !confirmPassword.isEmpty();
                nextButton.setEnabled(passwordsMatch);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_NULL is the action id reported when the enter key is pressed, so enter is treated
        // the same as the done action.
        boolean isDonePressed = actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_NULL;

        // Returning true consumes the action. For any other view or action, false leaves the
        // default handling in place.
        if (v == bottomField && isDonePressed) {
            closeKeyboard();
            nextButtonClicked();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View clicked) {
        if (clicked.getId() == R.id.next_button) {
            nextButtonClicked();
        }
    }


    /**
     * Nothing is submitted when there is no activity, when the activity is not a listener, or when
     * the button is disabled. Because of this check, the done key obeys the same gate as a click.
     */
    private void nextButtonClicked() {
        if (getActivity() == null) {
            return;
        }
        if (!(getActivity() instanceof CompleteRegistrationFormListener)) {
            return;
        }
        CompleteRegistrationFormListener listener = (CompleteRegistrationFormListener) getActivity();
        if (nextButton != null && !nextButton.isEnabled()) {
            return;
        }
        switch (registrationStep) {
            case COMPLETE_ACCOUNT:
                // Values are trimmed before the emptiness check. For example, a first name of "  "
                // enables the button but sends nothing.
                String email = topField.getText().toString().trim();
                String firstName = middleField.getText().toString().trim();
                String lastName = bottomField.getText().toString().trim();

                if (StringUtils.isNotEmpty(email) && StringUtils.isNotEmpty(firstName) && StringUtils.isNotEmpty(lastName)) {
                    listener.submittedSetupAccount(email, firstName, lastName);
                }
                break;
            case PASSWORD:
                // Only the password is sent, untrimmed. Its match with the confirmation was
                // already enforced by the button state.
                String password = middleField.getText().toString();
                if (!password.isEmpty()) {
                    listener.submittedPassword(password);
                }
                break;
        }
    }


    /**
     * Closes the virtual keyboard, if available.
     */
    private void closeKeyboard() {
        if (getActivity() == null) {
            return;
        }
        // The keyboard is hidden through the focused view's window token. When nothing has focus,
        // there is nothing to hide.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (view == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
