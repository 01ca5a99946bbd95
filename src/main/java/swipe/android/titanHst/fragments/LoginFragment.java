/*
 * Runs the username step of login: it takes a username, checks it with the login API for the
 * stored region, and hands the next step to the host activity through LoginListener. The host is
 * captured in onAttach and cleared in onDetach, and the views are bound in onCreateView, so the
 * async API callbacks check for a missing activity, context or listener before acting. When Next
 * is tapped, the loading view is shown and verifyUserName is called. A USER_NOT_FOUND from a
 * non-US region is retried once against the US. A success stores the region that answered, then
 * either goes straight to the email flow or offers the filtered SSO choices in an AlertView. The
 * fragment also handles the region picker dialog, the contact menu (call or email) and a smaller
 * text size for large system fonts.
 */
package swipe.android.titanHst.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.LoginActivity;
import swipe.android.titanHst.api.LoginApi;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanRegion;
import swipe.android.titanHst.model.user.TitanCheckUsernameResponse;
import swipe.android.titanHst.model.user.TitanSSO;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;

public class LoginFragment extends BaseFragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, TextWatcher {
    private LoginListener loginListener;
    private Button nextButton;
    private EditText usernameField;
    /**
     * Holds the region picker while it is on screen; it is null otherwise and guards against
     * opening a second picker.
     */
    private AlertDialog regionSelectorDialog;
    private TextView regionText;
    private TextView loginContact;
    private TextView reloginButton;
    /**
     * Set by newInstance and read again from the arguments in onCreateView, because a fragment
     * rebuilt by the system gets a fresh field but keeps its arguments.
     */
    private boolean hasUserSessionTimedOut;
    private LoginApi loginApi = new LoginApi();

    /**
     * The flag is set on the field and kept in the arguments before the view exists; onCreateView
     * reads it to show the relogin button.
     */
    public static LoginFragment newInstance(boolean hasUserSessionTimedOut) {
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.hasUserSessionTimedOut = hasUserSessionTimedOut;
        Bundle args = new Bundle();
        // The same key is read back in onCreateView; without it a rebuilt fragment would lose the
        // timed-out state and hide the relogin button.
        args.putBoolean("hasUserSessionTimedOut", hasUserSessionTimedOut);
        loginFragment.setArguments(args);
        return loginFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_login, container, false);
        setHasOptionsMenu(true);
        nextButton = view.findViewById(R.id.next_button);
        usernameField = view.findViewById(R.id.edit_email);
        reloginButton = view.findViewById(R.id.relogin);
        if (getArguments() != null) {
            // Falls back to the current field value when the key is absent.
            hasUserSessionTimedOut = getArguments().getBoolean("hasUserSessionTimedOut", hasUserSessionTimedOut);
        }
        if (hasUserSessionTimedOut) {
            reloginButton.setVisibility(View.VISIBLE);
        }

        // Autofill hints and importance exist only from API 26, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            usernameField.setAutofillHints("username");
            usernameField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        nextButton.setOnClickListener(this);
        reloginButton.setOnClickListener(this);
        usernameField.addTextChangedListener(this);

        // The back control is hidden, yet a listener is attached below, so making it visible again
        // is enough to route taps to selectedBackToRegion.
        view.findViewById(R.id.login_back).setVisibility(View.GONE);
        view.findViewById(R.id.google_button).setOnClickListener(this);
        view.findViewById(R.id.microsoft_button).setOnClickListener(this);
        view.findViewById(R.id.login_back).setOnClickListener(this);


        loginContact = view.findViewById(R.id.login_contact);
        loginContact.setOnClickListener(this);
        regionText = view.findViewById(R.id.region_text);
        // Shows the localized name of the stored region, which is also the region nextClicked
        // sends to the API.
        regionText.setText(TitanUtils.getRegion(getContext()).name(getContext()));
        regionText.setOnClickListener(v -> showRegionSelectorPrompt());
        // Next stays disabled until onTextChanged sees at least one character.
        nextButton.setEnabled(false);
        // Runs after usernameField is bound, since it resizes that field.
        adjustEditTextFontSize();
        return view;
    }

    private void showRegionSelectorPrompt() {
        // Returns early when detached or when a picker is already showing, so repeated taps on the
        // region label don't stack dialogs.
        if (getActivity() == null || (this.regionSelectorDialog!=null && this.regionSelectorDialog.isShowing())) {return;}
        // Maps each list position to its region, so the tapped index from the dialog resolves back
        // to a region; for example, index 0 maps to the first entry of selectableRegions.
        Map<Integer, TitanRegion> selectedItems = new HashMap<>();
        List<TitanRegion> selectableRegions = TitanRegion.selectableRegions();
        CharSequence[] items = new CharSequence[selectableRegions.size()];
        for (int index = 0; index < selectableRegions.size(); index++) {
            TitanRegion region = selectableRegions.get(index);
            items[index] = region.name(getContext());
            selectedItems.put(index, region);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, (dialog, which) -> {
            TitanRegion region = selectedItems.get(which);
            if (region != null && getContext() != null) {
                TitanUtils.setRegion(getContext(), region);
                // Rereads the stored region rather than using the tapped one, so the label shows
                // whatever TitanUtils actually saved.
                regionText.setText(TitanUtils.getRegion(getContext()).name(getContext()));
            }
        }).create();

        this.regionSelectorDialog = builder.show();
        // Clearing the field on dismiss lets the next tap on the label open the picker again.
        regionSelectorDialog.setOnDismissListener(dialog -> {
            this.regionSelectorDialog=null;
        });
    }


    @Override
    public void onDestroyView() {
        // With these nulled, getUsernameInput returns null and setUsernameInput does nothing once
        // the view is gone.
        nextButton = null;
        usernameField = null;
        super.onDestroyView();
    }

    /**
     * Implemented by the host activity. Each navigation or display decision the fragment cannot
     * make on its own is delegated through it.
     */
    public interface LoginListener {
        void selectedNext(String username);
        void selectedOktaLogin(String idpUrl, String clientId, String username);
        void selectedGoogleLogin();
        void selectedMicrosoftLogin();
        void selectedBackToRegion();
        void sentCompleteRegistrationLink(String username);
        void showLoginError(LoginApi.LoginError loginError);
        void selectedRelogin();
        void showPrivacyPolicy(AlertView.AlertActionListener privacyAgreedListener);
    }

    @Override
    public void onClick(View v) {
        // Routes taps by view id. The region label uses its own lambda and is not handled here.
        switch (v.getId()) {
            case R.id.next_button:
                nextClicked();
                break;
            case R.id.google_button:
                loginListener.selectedGoogleLogin();
                break;
            case R.id.microsoft_button:
                loginListener.selectedMicrosoftLogin();
                break;
            case R.id.login_back:
                dismissKeyboard();
                loginListener.selectedBackToRegion();
                break;
            case R.id.login_contact:
                showContactUsMenu();
                break;
            case R.id.relogin:
                loginListener.selectedRelogin();
                break;
        }
    }

    public String getUsernameInput() {
        if (usernameField == null) { return null; }
        return usernameField.getText().toString();
    }

    /**
     * If the system font scale is above 1.0 (for example 1.3), the username text is set to 14sp;
     * at 1.0 or below the layout size stays. A missing setting is printed and the size is left
     * unchanged.
     */
    public void adjustEditTextFontSize() {
        if (getContext() == null) {return;}
        try {
            float fontScale = Settings.System.getFloat(getContext().getContentResolver(), Settings.System.FONT_SCALE);
            if (fontScale > 1) {
                usernameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setUsernameInput(String username) {
        if (usernameField == null) { return; }
        usernameField.setText(username);
    }

    public void showContactUsMenu() {
        // Returns early when there is no view, because the popup needs the contact label as its
        // anchor.
        if (loginContact == null) {return;}
        PopupMenu popup = new PopupMenu(getContext(), loginContact);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.contact_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        TelephonyManager manager = (TelephonyManager) (getContext().getSystemService(Context.TELEPHONY_SERVICE));
        // Devices without a phone radio (PHONE_TYPE_NONE) get the menu without the call item.
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            popup.getMenu().removeItem(R.id.call);
        }
        popup.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement LoginListener, the cast fails, the exception is
            // printed and loginListener stays null.
            loginListener = (LoginListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        // Drops the host reference; the API callbacks check for null so late responses do nothing.
        loginListener = null;
        super.onDetach();
    }

    private void nextClicked() {
        dismissKeyboard();
        if (getActivity() != null) {
            ((LoginActivity)getActivity()).showLoadingView();
        }
        String username = getUsernameInput();
        // US is the fallback region when there is no context to read the stored one from.
        TitanRegion region = TitanRegion.UNITED_STATES;
        if (getContext() != null) {
            region = TitanUtils.getRegion(getContext());
        }
        checkUsernameForLogin(username, region);
    }

    /**
     * Verifies the username in the given region and, on success, chooses between the email flow
     * and the SSO options.
     */
    private void checkUsernameForLogin(String username, TitanRegion titanRegion) {
        loginApi.verifyUserName(username, titanRegion, new LoginApi.LoginResponse() {
            @Override
            public void receivedError(LoginApi.LoginError error) {
                // Unknown user in another region: retry against the US region
                if (error == LoginApi.LoginError.USER_NOT_FOUND && titanRegion != TitanRegion.UNITED_STATES) {
                    checkUsernameForLogin(username, TitanRegion.UNITED_STATES);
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
            public void receivedResponse(JSONObject response) {
                // A response that arrives after detach is ignored.
                if (getContext() == null) {return;}
                TitanCheckUsernameResponse checkUsernameResponse = new TitanCheckUsernameResponse(response);
                List<TitanSSO> ssoConfigurations = new ArrayList<>();
                boolean hasRequired = false;
                // Persists the region that answered, so a successful US retry switches the stored
                // region to the US.
                TitanUtils.setRegion(getContext(), titanRegion);
                if (checkUsernameResponse.getSsoConfigurations().isEmpty()) {
                    loginListener.selectedNext(username);
                } else {
                    for (TitanSSO sso : checkUsernameResponse.getSsoConfigurations()) {
                        // An Okta entry is skipped only when both its client id and its issuer URL
                        // are empty.
                        if (sso.getType() == TitanSSO.SSOType.OKTA && StringUtils.isEmpty(sso.getOauthClientId()) && StringUtils.isEmpty(sso.getOauthIssuerUrl())) {
                            continue;
                        }
                        // Once a required entry is seen, later optional entries are dropped, but
                        // earlier ones stay. For example, [Google optional, Okta required,
                        // Microsoft optional] gives Google and Okta, and hasRequired is true.
                        if (sso.isRequired()) {
                            hasRequired = true;
                            ssoConfigurations.add(sso);
                            continue;
                        } else if (!hasRequired) {
                            ssoConfigurations.add(sso);
                        }
                    }
                    // If every entry was filtered out, the username goes straight to the email
                    // flow.
                    if (ssoConfigurations.isEmpty()) {
                        if (loginListener != null) {
                            loginListener.selectedNext(username);
                        }
                        return;
                    }
                    String alertTitle = getContext().getResources().getString(R.string.how_would_you_like_to_login);
                    String loginWithString = getContext().getResources().getString(R.string.login_with);
                    AlertView loginOptionsAlert = new AlertView(getContext(),null, alertTitle,null);
                    for (TitanSSO sso : ssoConfigurations) {
                        // Each label is the login_with string, a space, then the SSO name.
                        loginOptionsAlert.addAction(new AlertView.AlertViewAction(loginWithString + " " + sso.getName(), () -> {
                            switch (sso.getType()) {
                                case OKTA:
                                    // Reads the field at tap time rather than the username that
                                    // was verified.
                                    if (loginListener != null) { loginListener.selectedOktaLogin(sso.getOauthIssuerUrl(), sso.getOauthClientId(), getUsernameInput()); }
                                    break;
                                case GOOGLE:
                                    if (loginListener != null) { loginListener.selectedGoogleLogin(); }
                                    break;
                                case MICROSOFT:
                                    if (loginListener != null) { loginListener.selectedMicrosoftLogin(); }
                                    break;
                            }
                        }));
                    }
                    // Email login is offered only when no SSO entry is required.
                    if (!hasRequired) {
                        String loginWithEmailString = getContext().getResources().getString(R.string.login_with_email);
                        loginOptionsAlert.addAction(new AlertView.AlertViewAction(loginWithEmailString, () -> {
                            if (loginListener != null) { loginListener.selectedNext(username); }
                        }));
                    }
                    // Cancel hides the loading view that nextClicked showed.
                    loginOptionsAlert.addAction(AlertView.AlertViewAction.cancelAction(getContext(), () -> {
                        ((LoginActivity) getActivity()).hideLoadingView();
                    }));
                    loginOptionsAlert.show();
                }
            }
        });
    }

    /**
     * Requests a registration-completion email for the typed username. On success, the loading
     * view is left for the listener to handle; on error, it is hidden and the error is shown.
     */
    public void sendCompleteRegistrationLink() {
        dismissKeyboard();
        String username = getUsernameInput();
        ((LoginActivity)getActivity()).showLoadingView();
        loginApi.sendCompleteRegistrationLink(username, new LoginApi.LoginResponse() {
            @Override
            public void receivedResponse(JSONObject response) {
                // A response after the activity is gone is ignored.
                if (getActivity() == null) {return;}
                if (loginListener != null) {
                    loginListener.sentCompleteRegistrationLink(username);
                }
            }

            @Override
            public void receivedError(LoginApi.LoginError loginError) {
                if (getActivity() != null) {
                    ((LoginActivity)getActivity()).hideLoadingView();
                    if (loginListener != null) {
                        loginListener.showLoginError(loginError);
                    }
                }
            }
        });
    }

    private void dismissKeyboard() {
        // Hides the soft keyboard for whichever view currently has focus; with no focused view,
        // nothing happens.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocusView = getActivity().getCurrentFocus();
        if (currentFocusView != null && imm != null) {
            imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any non-empty text enables Next, including text that is only spaces.
        if (usernameField.getText().length() > 0) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.call:
                callClicked();
                break;
            case R.id.email:
                emailClicked();
                break;
        }
        // Returns false for both items; the chosen action has already been started.
        return false;
    }


    private void callClicked() {
            // Without CALL_PHONE, the permission is requested and the call is placed from
            // onRequestPermissionsResult only if it is granted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {Manifest.permission.CALL_PHONE};
                requestPermissions(permissions, 100);
                return;
            } else {
                doCallIntent();
            }
    }

    private void emailClicked() {
        // SENDTO with a bare mailto: URI limits the chooser to email apps; the recipient and
        // subject come as extras.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{TitanUtils.supportEmailAddress()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));
        Intent emailChooser = Intent.createChooser(emailIntent, getString(R.string.select_email_sender));
        startActivity(emailChooser);
    }

    private void doCallIntent() {
        // ACTION_CALL dials straight away rather than opening the dialer, which is why CALL_PHONE
        // is needed.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + TitanUtils.titanPhoneNumber()));
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, matching the single permission requested in
        // callClicked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            doCallIntent();
        } else {
            getActivity().invalidateOptionsMenu();
        }
    }
}
