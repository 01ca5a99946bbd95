/*
 * Runs a form for adding a new phone number or editing an existing one, with its inputs held by a
 * RecyclerView adapter. A null editingPhoneNumber means add mode; a non-null one means edit mode.
 * The submit menu item calls selectedSubmitButton, which either sends an edit directly or asks how
 * to verify the number. Choosing text or call leads to verifyPhone, then the code-entry dialog,
 * then submitSelected, which makes the add or edit request. On success each path refreshes the
 * user profile and leaves the screen. Loading, error and exit handling differ depending on whether
 * the host is MainActivity or PhoneNumberActivity.
 */
package swipe.android.titanHst.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.PhoneNumberActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.adapters.PhoneNumberFormAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.PhoneNumbersApi;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanNewPhoneNumber;
import swipe.android.titanHst.model.TitanPhoneNumber;
import swipe.android.titanHst.model.TitanPhoneType;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.dialogs.PhoneVerificationDialog;

public class PhoneNumberFormFragment extends BaseFragment implements PhoneNumberFormAdapter.PhoneNumberFormListener, DialogInterface.OnClickListener, PhoneVerificationDialog.PVActionListener {
    /**
     * Set by the opener after newInstance; only the add paths call it, each time with the
     * refreshed user once the profile reload finishes.
     */
    public PhoneNumbersFormFragmentListener listener;
    /**
     * The number being edited, read from the fragment arguments; its id is what sendEditPhone
     * targets.
     */
    private TitanPhoneNumber editingPhoneNumber;
    public PhoneNumberFormAdapter adapter;
    /**
     * Becomes true in onCreate when no number was passed; it picks the title and turns on the
     * duplicate check in selectedSubmitButton.
     */
    private boolean isAddingNumber = false;
    
    private static final String PHONE_NUMBER_ARGUMENT = "PHONE_NUMBER";
    private static final String USER_ARGUMENT = "USER";
    
    /**
     * Pass null as phoneNumber to open the form in add mode; any non-null number opens it in edit
     * mode.
     */
    public static PhoneNumberFormFragment newInstance(TitanPhoneNumber phoneNumber, TitanUser user) {
        Bundle args = new Bundle();
        args.putSerializable(PHONE_NUMBER_ARGUMENT, phoneNumber);
        args.putSerializable(USER_ARGUMENT, user);
        PhoneNumberFormFragment f = new PhoneNumberFormFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // With no arguments, editingPhoneNumber stays null and the form falls back to add mode.
        if(getArguments() != null) {
            editingPhoneNumber = (TitanPhoneNumber)getArguments().getSerializable(PHONE_NUMBER_ARGUMENT);
        }

        // The adapter is built here, before any view exists, so onCreateView and inflateMenu can
        // use it.
        adapter = new PhoneNumberFormAdapter(getContext(), editingPhoneNumber, this);

        if(editingPhoneNumber == null) {
            isAddingNumber = true;
        }

        // Runs after isAddingNumber is set, because getTitleStringId reads that flag to pick the
        // add or edit title.
        reloadTitle();

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = (inflater.inflate(R.layout.fragment_basic, container, false));

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager((getActivity()));

        // The cast holds for RecyclerView's default animator, which is a SimpleItemAnimator;
        // turning off change animations stops changed rows from cross-fading when they rebind.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator)recyclerView.getItemAnimator();

        itemAnimator.setSupportsChangeAnimations(false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return view;
    }

    //Country Code Picker
    @Override
    public void selectedCountryCodePicker() {
        // This fragment is the list's click listener, so onClick receives the position of the
        // tapped code in getDisplayCountryCodes.
        new AlertDialog.Builder(getActivity())
                .setTitle(getContext().getString(R.string.select_country_code))
                .setItems(adapter.getDisplayCountryCodes(), this)
        .create().show();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // i indexes the same array that was handed to setItems, so the adapter can map it back to
        // a code.
        adapter.setCountryCodeAtIndex(i);
    }

    //Submit button selected
    public void selectedSubmitButton() {
        closeKeyboard();

        // Only in add mode, entering a number the user already has is rejected before any request
        // is made.
        if(isAddingNumber && doesPhoneNumberExistOnUser()) {
            showError(R.string.account_already_has_phone_number);
            return;
        }

        // The loading view stays up until a failure callback, the alert's cancel action,
        // verifyPhone's callback or a finished profile refresh hides it.
        showLoadingView();

        PhoneNumbersApi apiService = ApiCache.hubApi(PhoneNumbersApi.class);
        String phoneNumber = adapter.getPhoneNumberInput();
        String countryCode = adapter.getCountryCodeInput();
        String extension = adapter.getExtensionInput();

        // A number that changed and is valid, with a blank extension, must be verified again, so
        // verify-existing mode is set for submitSelected to send an edit. Otherwise only the
        // settings are sent, with a null number object.
        if(editingPhoneNumber != null) {
            //We are editing the phone number this fragment was instantiated with.
            if(adapter.phoneNumberChanged() && adapter.isPhoneNumberInputValid() && StringUtils.isBlank(extension)) {
                //Phone number changed and we need to verify the number.
                adapter.setVerifyExistingNumberMode(true);
                promptVerifyPhoneMethod();
            }
            else {
                //Phone number unchanged or our changes to the extension field
                // require that we don't verify phone number again.
                sendEditPhone(null);
            }

            return;
        }
        else if(StringUtils.isNotEmpty(extension)){
            TitanNewPhoneNumber newPhoneObject = new TitanNewPhoneNumber();
            newPhoneObject.number = phoneNumber;
            newPhoneObject.countryCode = countryCode;
            newPhoneObject.verificationCode = null;
            newPhoneObject.useForSms = adapter.getUseForSmsSetting();
            newPhoneObject.useForVoice = adapter.getUseForVoiceSetting();
            newPhoneObject.phoneType = adapter.getSelectedPhoneType();
            newPhoneObject.extension = extension;

            // On failure only the loading view and an error are shown. On success the profile is
            // reloaded first, so the listener receives a user that already includes the new
            // number.
            apiService.addPhoneNumber(newPhoneObject, (boolean success, JSONObject response) -> {
                if(success == false) {
                    hideLoadingView();
                    showError(R.string.phone_verification_error);
                    return;
                }

                UserManager.getInstance().refreshUserProfile((TitanUser user) -> {
                    hideLoadingView();
                    if(listener != null){
                        listener.updatedPhones(user);
                    }
                    finishedUpdatingPhoneNumber();
                });
            });

        } else {
            // Adding without an extension needs a verification code, which starts with the
            // text-or-call prompt.
            promptVerifyPhoneMethod();
        }
    }


    /**
     * Returns false when there is no current user or adapter, so a missing user never blocks
     * submission. The adapter's inputs must be non-null because equals is called on them. A stored
     * null extension counts as "", so input code "1", number "5550100" and an empty extension
     * match a stored entry with the same code and number and a null extension.
     */
    private boolean doesPhoneNumberExistOnUser() {
        TitanUser user = getCurrentUser();

        if(user == null || adapter == null) {
            return false;
        }

        String phoneNumber = adapter.getPhoneNumberInput();
        String countryCode = adapter.getCountryCodeInput();
        String extension = adapter.getExtensionInput();

        for(TitanPhoneNumber phoneNumberObject : user.getPhoneNumbers()) {
            String testCountryCode = phoneNumberObject.countryCode;
            String testPhoneNumber = phoneNumberObject.number;
            String testExtension = phoneNumberObject.extension != null ? phoneNumberObject.extension : "";

            if(countryCode.equals(testCountryCode) && phoneNumber.equals(testPhoneNumber) && extension.equals(testExtension)) {
                return true;
            }
        }

        return false;
    }


    //Verify Phone Number
    private void promptVerifyPhoneMethod() {
        // Builds the shown number as "+" plus the code, a space and the number; code "44" and
        // number "7700900123" give "+44 7700900123".
        String countryCode = "+" + adapter.getCountryCodeInput();
        String phoneNumber = adapter.getPhoneNumberInput();
        String phoneNumberDisplay = countryCode + " " + phoneNumber;

        String title = getString(R.string.verify_phone_number);
        String message = getString(R.string.phone_verification_prompt, phoneNumberDisplay);

        AlertView.AlertViewAction verifyTextAction = new AlertView.AlertViewAction(getString(R.string.verify_by_text_message),
                () -> verifyPhone(false));

        AlertView.AlertViewAction verifyCallAction = new AlertView.AlertViewAction(getString(R.string.verify_by_call),
                () -> verifyPhone(true));

        // Only cancel hides the loading view here; after the text or call choice, verifyPhone's
        // callback hides it.
        AlertView.AlertViewAction cancelAction = new AlertView.AlertViewAction(getString(R.string.cancel), this::hideLoadingView, AlertView.AlertViewActionColor.RED);

        new AlertView(getContext(), AlertView.AlertViewType.INFO, title, message, verifyTextAction, verifyCallAction, cancelAction).show();
    }

    /**
     * call true asks the server to phone the number and false asks it to text. The callback hides
     * the loading view either way, and on success opens the code dialog with the matching method.
     */
    private void verifyPhone(boolean call) {
        ApiCache.hubApi(PhoneNumbersApi.class).sendPhoneVerificationCode(
                adapter.getCountryCodeInput(),
                adapter.getPhoneNumberInput(),
                call,
                (success, response) -> {
            hideLoadingView();
            if(success == false) {
                showError(R.string.phone_verification_send_error);
            } else {
                showPhoneVerificationDialog(call);
            }
        });
    }


    //Phone verification dialog listeners
    private void showPhoneVerificationDialog(boolean call) {
        String countryCode = "+" + adapter.getCountryCodeInput();
        String phoneNumber = adapter.getPhoneNumberInput();
        String phoneNumberDisplay = countryCode + " " + phoneNumber;

        if(call) {
            PhoneVerificationDialog.newDialog(getContext(), phoneNumberDisplay, PhoneVerificationDialog.VerificationMethod.CALL, this).show();
        } else {
            PhoneVerificationDialog.newDialog(getContext(), phoneNumberDisplay, PhoneVerificationDialog.VerificationMethod.SMS, this).show();
        }
    }

    /**
     * Called by PhoneVerificationDialog with the code the user typed. Verify-existing mode, set in
     * the edit branch of selectedSubmitButton, turns the verified input into an edit; otherwise it
     * is added as a new number.
     */
    @Override
    public void submitSelected(String verificationCode) {
        closeKeyboard();
        showLoadingView();

        if(adapter.isVerifyExistingNumberMode()) {
            TitanNewPhoneNumber newPhoneObject = new TitanNewPhoneNumber();
            newPhoneObject.number = adapter.getPhoneNumberInput();
            newPhoneObject.countryCode = adapter.getCountryCodeInput();
            newPhoneObject.verificationCode = verificationCode;
            newPhoneObject.useForSms = adapter.getUseForSmsSetting();
            newPhoneObject.useForVoice = adapter.getUseForVoiceSetting();
            newPhoneObject.phoneType = adapter.getSelectedPhoneType();
            newPhoneObject.extension = adapter.getExtensionInput();

            sendEditPhone(newPhoneObject);

        } else {
            PhoneNumbersApi apiService = ApiCache.hubApi(PhoneNumbersApi.class);
            String phoneNumber = adapter.getPhoneNumberInput();
            String countryCode = adapter.getCountryCodeInput();
            String extension = adapter.getExtensionInput();

            TitanNewPhoneNumber newPhoneObject = new TitanNewPhoneNumber();
            newPhoneObject.number = phoneNumber;
            newPhoneObject.countryCode = countryCode;
            newPhoneObject.verificationCode = verificationCode;
            newPhoneObject.useForSms = adapter.getUseForSmsSetting();
            newPhoneObject.useForVoice = adapter.getUseForVoiceSetting();
            newPhoneObject.phoneType = adapter.getSelectedPhoneType();
            newPhoneObject.extension = extension;

            apiService.addPhoneNumber(newPhoneObject, (boolean success, JSONObject response) -> {
                if(success == false) {
                    hideLoadingView();
                    showError(R.string.phone_verification_error);
                    return;
                }

                // The success message appears before the profile reload finishes; the screen
                // closes only after the reload.
                showSuccess(R.string.phone_number_successfully_added);

                UserManager.getInstance().refreshUserProfile((TitanUser user) -> {
                    hideLoadingView();
                    if(listener != null){
                        listener.updatedPhones(user);
                    }

                    finishedUpdatingPhoneNumber();
                });
            });
        }
    }


    //Edits Phone
    private void sendEditPhone(TitanNewPhoneNumber newPhone) {
        // A null newPhone sends only the extension, type and SMS/voice flags; a non-null one also
        // carries the verified replacement number. It reads editingPhoneNumber.id, so it is called
        // only from the edit branch and from verify-existing mode. The listener is not called on
        // this path.
        PhoneNumbersApi apiService = ApiCache.hubApi(PhoneNumbersApi.class);
        String extension = adapter.getExtensionInput();
        TitanPhoneType phoneType = adapter.getSelectedPhoneType();
        boolean useForSms = adapter.getUseForSmsSetting();
        boolean useForVoice = adapter.getUseForVoiceSetting();

        apiService.editPhoneNumber(editingPhoneNumber.id, newPhone, extension, useForSms, useForVoice, phoneType, (boolean success, JSONObject response) -> {
            if(success) {
                showSuccess(R.string.phone_update_success);

                UserManager.getInstance().refreshUserProfile((TitanUser user) -> {
                    hideLoadingView();
                    finishedUpdatingPhoneNumber();
                });
            } else {
                hideLoadingView();
                showError(R.string.phone_update_error);
            }
        });
    }


    //Menu
    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater){
        // With no adapter there is nothing to check, so no menu is added.
        if(adapter == null) return;

        inflater.inflate(R.menu.send_menu, menu);

        //Send menu
        MenuItem sendItem = menu.findItem(R.id.send_item);

        sendItem.setTitle(R.string.submit);

        //Enables the button only when there is something to submit
        if(editingPhoneNumber != null) {
            // In edit mode, submit is enabled once a setting or the number differs from the
            // original. In add mode it is enabled once the typed number is valid. formDataChanged
            // rebuilds the menu, so this check runs again after each edit.
            menu.findItem(R.id.send_item).setEnabled(adapter.phoneNumberSettingsChanged()|| adapter.phoneNumberChanged());
        } else {
            menu.findItem(R.id.send_item).setEnabled(adapter.isPhoneNumberInputValid());
        }


    }

    /**
     * Leaving depends on the host: under MainActivity the fragment goes back, and under
     * PhoneNumberActivity the whole activity finishes. Any other host stays where it is.
     */
    private void finishedUpdatingPhoneNumber() {
        if(getActivity() instanceof  MainActivity) {
            goBack();
        } else if(getActivity() instanceof  PhoneNumberActivity) {
            getActivity().finish();
        }
    }

    @Override
    public void showLoadingView() {
        // API callbacks can arrive after the fragment is detached; with no activity, the call is
        // ignored.
        if(getActivity() == null) {
            return;
        }

        if(getActivity() instanceof  MainActivity) {
            super.showLoadingView();
        } else if(getActivity() instanceof  PhoneNumberActivity) {
            ((PhoneNumberActivity)getActivity()).showLoadingView();
        }
    }

    @Override
    public void hideLoadingView() {
        if(getActivity() == null) {
            return;
        }

        if(getActivity() instanceof  MainActivity) {
            super.hideLoadingView();
        } else if(getActivity() instanceof  PhoneNumberActivity) {
            ((PhoneNumberActivity)getActivity()).hideLoadingView();
        }
    }

    @Override
    public void showError(String message) {
        if(getActivity() == null) {
            return;
        }

        // Under PhoneNumberActivity the error is shown as an error AlertView with a single OK
        // button, instead of the base fragment's handling.
        if(getActivity() instanceof  MainActivity) {
            super.showError(message);
        } else if(getActivity() instanceof  PhoneNumberActivity) {
            AlertView.AlertViewAction action = new AlertView.AlertViewAction(getString(R.string.ok), null);
            new AlertView(getContext(), AlertView.AlertViewType.ERROR, getString(R.string.error), message, action).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The send item is the only path to selectedSubmitButton in this class.
        if (item.getItemId() == R.id.send_item) {
            selectedSubmitButton();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the refreshed user after a number is added.
     */
    public interface PhoneNumbersFormFragmentListener {
        void updatedPhones(TitanUser user);
    }

    //Edit Text Listeners
    @Override
    public void formDataChanged() {
        // Each form change rebuilds the options menu so that inflateMenu can re-evaluate whether
        // submit is enabled.
        reloadOptionsMenu();
    }

    //Title String id
    @Override
    public int getTitleStringId() {
        if(isAddingNumber) {
            return R.string.add_phone_number;
        }
        return R.string.edit_phone_number;
    }

    //Go back
    @Override
    public boolean shouldGoBack() {
        // Back is refused while the loading view is visible, which covers the time from submit
        // until a callback or the cancel action hides it.
        return !loadingViewVisible();
    }
}
