/*
 * Runs the password step of a login flow. The host sets the username with setUsername, and the
 * login button is enabled only while the password field has text. A login tap first passes through
 * the host's privacy policy prompt, then sends the credentials through LoginApi for a region. An
 * unknown user in a non-US region is retried once in the US, and a successful response is handed
 * to UserManager before the host is told. It also offers a contact menu (email, or a phone call
 * behind the CALL_PHONE permission) and a password reset flow, and it casts its activity to
 * LoginActivity to show and hide a loading view around each request.
 */
package swipe.android.titanHst.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.LoginActivity;
import swipe.android.titanHst.api.LoginApi;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.model.TitanRegion;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.dialogs.ForgotPasswordDialog;

/**
 * One instance serves as the click, popup menu and text listener, so each callback tells its
 * sources apart by view or menu item id.
 */
public class LoginPasswordFragment extends Fragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, TextWatcher {

    private Button loginButton;
    private EditText passwordField;
    private TextView loginContact;
    /**
     * Set by setUsername, possibly before the view exists; onCreateView copies it into
     * userNameText, and the login and reset requests read it from here.
     */
    private String userName;
    private TextView userNameText;
    /**
     * Assigned in onAttach only when the host context implements LoginPasswordListener, and
     * cleared in onDetach.
     */
    private LoginPasswordListener loginListener;
    private LoginApi loginApi = new LoginApi();

   public interface LoginPasswordListener {
       void loggedIn();
       void selectedBackToLogin();
       void selectedGoogleLogin();
       void selectedMicrosoftLogin();
       void showLoginError(LoginApi.LoginError error);
       /**
        * The fragment passes loginClicked as proceedAction, so no login request is sent until the
        * host runs that action.
        */
       void showPrivacyPolicy(AlertView.AlertActionListener proceedAction);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_password, container, false);

        setHasOptionsMenu(true);

        loginButton = view.findViewById(R.id.login_button);
        passwordField = view.findViewById(R.id.edit_password);

        // Autofill hints exist from API 26; this marks the field as a password for autofill
        // services.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            passwordField.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
            passwordField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }

        View resetPassword = view.findViewById(R.id.forgot_password);
        resetPassword.setClickable(true);
        resetPassword.setOnClickListener(this);

        loginButton.setOnClickListener(this);
        passwordField.addTextChangedListener(this);

        view.findViewById(R.id.google_button).setOnClickListener(this);
        view.findViewById(R.id.microsoft_button).setOnClickListener(this);
        view.findViewById(R.id.login_back).setOnClickListener(this);
        loginContact = view.findViewById(R.id.login_contact);
        loginContact.setOnClickListener(this);

        userNameText = view.findViewById(R.id.username_text);
        // Shows a username that was set before the view was created.
        userNameText.setText(userName);

        // The button stays disabled until onTextChanged sees at least one character.
        loginButton.setEnabled(false);

        return view;
    }

    @Override
    public void onDestroyView() {
        // After this, getPasswordInput returns null until the view is created again.
        loginButton = null;
        passwordField = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_button:
                // The login is deferred: the host shows its privacy policy and calls back into
                // loginClicked to proceed.
                loginListener.showPrivacyPolicy(() -> loginClicked());
                break;
            case R.id.google_button:
                loginListener.selectedGoogleLogin();
                break;
            case R.id.forgot_password:
                resetPasswordClicked();
                break;
            case R.id.microsoft_button:
                loginListener.selectedMicrosoftLogin();
                break;
            case R.id.login_back:
                // Hides the keyboard before the host leaves this step, so it is not left open over
                // the next screen.
                dismissKeyboard();
                loginListener.selectedBackToLogin();
                break;
            case R.id.login_contact:
                showContactUsMenu();
                break;
        }
    }

    /**
     * Safe to call before or after the view exists; the stored name is used either way.
     */
    public void setUsername(String username) {
        userName = username;
        if (userNameText != null) {
            userNameText.setText(username);
        }
    }

    /**
     * Returns null once the view is destroyed, and an empty string for an empty field.
     */
    public String getPasswordInput() {
        if (passwordField == null) {
            return null;
        }
        return passwordField.getText().toString();
    }

    public void showContactUsMenu() {
        if (loginContact == null) { return; }

        PopupMenu menu = new PopupMenu(getContext(), loginContact);

        MenuInflater inflater = menu.getMenuInflater();

        inflater.inflate(R.menu.contact_menu, menu.getMenu());
        menu.setOnMenuItemClickListener(this);

        // Devices with PHONE_TYPE_NONE cannot place calls, so the call entry is removed and only
        // email remains.
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            menu.getMenu().removeItem(R.id.call);
        }

        menu.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface only logs the failed cast and leaves
        // loginListener null.
        try {
            loginListener = (LoginPasswordListener)context;
        } catch (ClassCastException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focuses the password field and asks for the soft keyboard each time the fragment
        // resumes; SHOW_IMPLICIT lets the system decline.
        if (passwordField != null) {
            passwordField.requestFocus();
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    }

    @Override
    public void onDetach() {
        loginListener = null;
        super.onDetach();
    }

    private void loginClicked() {
        dismissKeyboard();
        if (getActivity() != null) {
            ((LoginActivity)getActivity()).showLoadingView();
        }

        String password = getPasswordInput();

        // The US region is the default when there is no context to read the stored region from.
        TitanRegion region = TitanRegion.UNITED_STATES;

        submitPasswordForLogin(password, getContext() != null ? TitanUtils.getRegion(getContext()) : region);
    }

    /**
     * Recurses at most once: a non-US attempt that fails with USER_NOT_FOUND is repeated with
     * UNITED_STATES, and since that call's region is the US, any error it returns is shown. So one
     * tap makes one or two requests.
     */
    private void submitPasswordForLogin(String password, TitanRegion region) {

        loginApi.login(userName, password, region, new LoginApi.LoginResponse() {
            @Override
            public void receivedError(LoginApi.LoginError error) {

                // Fall back to the US region when the user is unknown in the selected one
                if (error == LoginApi.LoginError.USER_NOT_FOUND && region != TitanRegion.UNITED_STATES) {
                    // The loading view is not hidden here, so it stays up across the retry.
                    submitPasswordForLogin(password, TitanRegion.UNITED_STATES);
                } else {
                    if (getActivity() != null) {
                        ((LoginActivity) getActivity()).hideLoadingView();
                    }

                    if (loginListener != null) {
                        loginListener.showLoginError(error);
                    }
                }

            }

            @Override
            public void receivedResponse(JSONObject jsonObject) {
                // UserManager builds the user from the JSON and reports through a callback; a null
                // user is shown as an UNKNOWN error.
                UserManager.getInstance().loginUser(jsonObject, user -> {
                    // If the fragment has lost its activity by the time the callback runs, nothing
                    // is shown or reported.
                    if (getActivity() == null) { return; }
                    ((LoginActivity)getActivity()).hideLoadingView();

                    if (user != null) {
                        loginListener.loggedIn();
                    } else {
                        loginListener.showLoginError(LoginApi.LoginError.UNKNOWN);
                    }
                });

            }
        });
    }

    /**
     * The second login path, after the server asks for a verification code. It sends the stored
     * username, the current password field and the code, with no region and no US fallback, so the
     * password field must still be present.
     */
    public void submitLoginWithVerification(String code) {
        dismissKeyboard();
        if (getActivity() != null) {
            ((LoginActivity)getActivity()).showLoadingView();
        }

        String password = getPasswordInput();

        loginApi.login(userName, password, code, new LoginApi.LoginResponse() {
            @Override
            public void receivedError(LoginApi.LoginError error) {
                if (getActivity() != null) {
                    ((LoginActivity) getActivity()).hideLoadingView();
                }

                if (loginListener != null) {
                    loginListener.showLoginError(error);
                }
            }

            @Override
            public void receivedResponse(JSONObject jsonObject) {
                UserManager.getInstance().loginUser(jsonObject, user -> {
                    if (getActivity() == null) { return; }
                    ((LoginActivity)getActivity()).hideLoadingView();

                    if (user != null) {
                        loginListener.loggedIn();
                    } else {
                        loginListener.showLoginError(LoginApi.LoginError.UNKNOWN);
                    }

                });
            }
        });
    }

    private void dismissKeyboard() {
        if (getActivity() == null) { return; }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (view != null & imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Required by TextWatcher; only onTextChanged does any work.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Enabling follows the field length on every edit, so clearing the field disables login
        // again.
        if (passwordField
                .getText().length() > 0) {
            loginButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.email:
                emailClicked();
                break;
            case R.id.call:
                callClicked();
                break;
        }

        // Returns false even when an item was handled.
        return false;
    }

    private void callClicked() {
        if (getActivity() == null) { return; }

        // CALL_PHONE is a runtime permission; when it is missing, the request's result arrives in
        // onRequestPermissionsResult, which places the call if it is granted.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED) {

            this.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);

        } else {
            doCallIntent();
        }

    }

    private void emailClicked() {

        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps; the recipient
        // and subject go in as extras, and the chooser lets the user pick the app.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        Uri data = Uri.parse("mailto:");
        intent.setData(data);

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{TitanUtils.supportEmailAddress()});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));

        startActivity(Intent.createChooser(intent, getString(R.string.select_email_sender)));
    }

    private void doCallIntent() {
        // ACTION_CALL dials the support number straight away, which is why callClicked checks
        // CALL_PHONE first.
        String phoneNumber = "tel:" + TitanUtils.titanPhoneNumber();
        Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
        startActivity(dialIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // CALL_PHONE is the only permission this fragment requests, so only the first grant result
        // is checked.
        if (grantResults.length > 0
                && grantResults[0]
                == PackageManager.PERMISSION_GRANTED) {
            doCallIntent();
        } else if (getActivity() != null) {
            // On denial, the activity's options menu is rebuilt.
            getActivity().invalidateOptionsMenu();
        }
    }

    private void resetPasswordClicked() {
        displayPasswordResetView();
    }

    public void displayPasswordResetView() {
        // Prefills the dialog only when the username looks like an email address, meaning it
        // contains "@"; otherwise the field starts empty.
        String email = this.userName != null && this.userName.contains("@") ? this.userName : "";
        ForgotPasswordDialog.newDialog(getContext(), email, (email1) -> requestPasswordReset(email1)).show();
    }

    /**
     * Skips the dialog when the username already contains "@" and sends the reset straight away;
     * otherwise the user is asked for an address.
     */
    public void sendPasswordReset() {
        if (this.userName.contains("@")) {
            requestPasswordReset(this.userName);
        } else {
            displayPasswordResetView();
        }
    }

    /**
     * Needs an activity for the loading view, so without one the request is not sent at all.
     */
    private void requestPasswordReset(String email) {
        if (getActivity() == null) { return; }

        ((LoginActivity)getActivity()).showLoadingView();

        loginApi.sendPasswordResetRequest(email, (error) -> {
            if (getActivity() != null) {
                ((LoginActivity) getActivity()).hideLoadingView();
            }

            // The loading view is hidden first; the result is shown only while a context is still
            // there to build the dialog.
            if (getContext() == null) { return; }

            // A null error means the reset request succeeded, and a success alert with an OK
            // action is shown.
            if (error != null) {
                loginListener.showLoginError(error);
            } else {
                String title = getResources().getString(R.string.success);
                String message = getContext().getResources().getString(R.string.forgot_password_success);

                AlertView.AlertViewAction action = AlertView.AlertViewAction.okAction(getContext());

                new AlertView(getContext(), AlertView.AlertViewType.SUCCESS, title, message, action).show();
            }
        });
    }
}
