/*
 * Runs the account settings screen, a RecyclerView over a ProfileAdapter built in onCreate from
 * the user and the stored accessibility, mesh networking, authentication and groups flags. Row
 * taps come back through selectedProfileOption, which builds the matching sub-screen and opens it
 * with goToFragment. The name, email, phone and password screens take this fragment as their
 * listener and report edits back, and those reports refresh the adapter. Each switch change comes
 * back through a toggled callback that confirms in an AlertView before saving the flag with
 * TitanUtils and asking the host to reload the user. Cancelling or failing a confirmation pushes
 * the stored value back into the adapter so the switch matches the saved setting.
 */
package swipe.android.titanHst.fragments;

import static swipe.android.titanHst.views.AlertView.AlertViewOrientation.VERTICAL;
import static swipe.android.titanHst.views.AlertView.AlertViewType.INFO;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.TitanMainActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.adapters.ProfileAdapter;
import swipe.android.titanHst.data.UserGroupStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.BiometricAuthenticationHandler;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.AlertView.AlertViewAction;
import swipe.android.titanHst.views.AlertView.AlertViewActionColor;

public class ProfileFragment extends BaseFragment
        implements ProfileAdapter.ProfileAdapterListener,
        EditNameFragment.EditNameListener, EmailAddressesFragment.EmailAddressesFragmentListener, PhoneNumbersFragment.PhoneNumbersFragmentListener, EditPasswordFragment.EditPasswordListener {

    public static final String TAG = ProfileFragment.class.getSimpleName();

    private ProfileAdapter adapter;
    /**
     * Kept only so the password and name callbacks below can close the screen that reported the
     * change; each is replaced by a new instance on every tap of its row.
     */
    private EditNameFragment editNameFragment;
    private EditPasswordFragment editPasswordFragment;
    private EmailAddressesFragment emailAddressesFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts the host to MainActivity, so this fragment must be attached to one. The flags are
        // passed to the adapter as plain booleans once here, so the adapter holds a snapshot and
        // only changes when told through its setters.
        UserGroupStore groupStore = ((MainActivity) getActivity()).getDataStore().getUserGroupStore();
        this.adapter = new ProfileAdapter(getContext(), getUser(), this.isAccessibilityFeaturesEnabled(),
                this.isMeshNetworkingEnabled(), this.isAuthenticationRequired(), groupStore.hasGroupsEnabled(),
                this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_basic, container, false);
        RecyclerView recyclerView = v.findViewById(R.id.recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        // The adapter is made in onCreate, not here, so a recreated view reuses the same adapter
        // and its state.
        recyclerView.setAdapter(this.adapter);
        return v;
    }

    @Override
    public void selectedProfileOption(ProfileAdapter.ProfileOption option) {
        // Stays null for options that show a prompt instead of opening a screen.
        BaseFragment fragment = null;
        switch (option) {
            case NAME:
                // Setting the listener routes the edit result back to updatedName, which closes
                // this screen through the saved field.
                editNameFragment = new EditNameFragment();
                editNameFragment.listener = this;
                fragment = editNameFragment;
                break;
            case EMAIL:
                emailAddressesFragment = new EmailAddressesFragment();
                emailAddressesFragment.listener = this;
                fragment = emailAddressesFragment;
                break;
            case PHONE:
                PhoneNumbersFragment phoneNumbersFragment = new PhoneNumbersFragment();
                phoneNumbersFragment.listener = this;
                fragment = phoneNumbersFragment;
                break;
            case EMERGENCY_CONTACTS:
                // Emergency contacts, language, sites and groups screens get no listener and
                // report nothing back here.
                fragment = new EmergencyContactsFragment();
                break;
            case ACCESSIBILITY_STATEMENT:
                String url = TitanUtils.accessibilityStatemnetUrl();
                int titleStringId = R.string.accessibility_statement;
                fragment = WebViewFragment.newInstance(url, titleStringId);
                break;
            case PASSWORD:
                editPasswordFragment = new EditPasswordFragment();
                editPasswordFragment.listener = this;
                fragment = editPasswordFragment;
                break;
            case LANGUAGE_SETTINGS:
                fragment = new LanguageSettingsFragment();
                break;
            case MY_SITES:
                fragment = new MySitesFragment();
                break;
            case USER_GROUPS:
                fragment = new MyGroupsFragment();
                break;
            case CRITICAL_NOTIFICATIONS:
                // Three outcomes: if the emergency channel already overrides Do Not Disturb, open
                // its settings screen; if the device can override but the channel does not, prompt
                // to open system settings; if the device cannot override at all, explain that
                // instead.
                boolean areCriticalNotificationsEnabled = TitanUtils.doesEmergencyNotificationChannelOverrideDnD(getContext());
                if (areCriticalNotificationsEnabled) {
                    fragment = new CriticalNotificationsSettingsFragment();
                } else {
                    boolean isDndOverrideEnabled = TitanUtils.doesDeviceSupportNotificationChannelOverrideDnD();
                    if (isDndOverrideEnabled) {
                        showAppNotificationsDoNotOverrideDnDPrompt();
                        // Returns so goToFragment is skipped; the prompt's own action handles any
                        // navigation.
                        return;
                    } else {
                        showCriticalNotificationsNotSupported();
                    }
                }
                break;
        }
        goToFragment(fragment);
    }

    @Override
    public void updatedPassword() {
        // Password and name edits show a success message and close their edit screen, while email
        // and phone edits below only refresh the adapter and leave their screens open.
        showSuccess(getString(R.string.password_updated_successfully));
        if (editPasswordFragment != null) {
            editPasswordFragment.goBack();
        }
    }

    @Override
    public void updatedName(TitanUser user) {
        // The adapter is set in onCreate; the check keeps a callback that arrives before then from
        // failing.
        if (this.adapter != null) {
            this.adapter.updateUser(user);
        }
        showSuccess(getString(R.string.profile_updated_successfully));
        if (editNameFragment != null) {
            editNameFragment.goBack();
        }
    }

    @Override
    public void updatedEmails(TitanUser user) {
        if (this.adapter != null) {
            this.adapter.updateUser(user);
        }
    }

    @Override
    public void updatedPhones(TitanUser user) {
        if (this.adapter != null) {
            this.adapter.updateUser(user);
        }
    }

    private void showAppNotificationsDoNotOverrideDnDPrompt() {
        String title = getString(R.string.critical_notifications);
        String message = getString(R.string.critical_notifications_are_currently_turned_off_on_your_device_message);

        AlertViewAction cancel = AlertViewAction.cancelAction(getContext());
        // Opens this app's notification settings for the channel id given here, where the user can
        // let it override Do Not Disturb; cancel just closes the alert.
        AlertViewAction turnOnCriticalNotifications = new AlertViewAction(getString(R.string.go_to_settings), () -> {
            TitanUtils.openAppNotificationSettings("com.titanhst.criticalNotifications", this);
        });

        new AlertView(getContext(), INFO, title, message, turnOnCriticalNotifications, cancel, VERTICAL).show();
    }

    @Override
    public int getTitleStringId() {
        return R.string.my_account;
    }

    @Override
    public void accessibilityFeaturesToggled(boolean enabled) {
        showConfirmDialog_Accessibility(enabled);
    }

    @Override
    public void meshNetworkingToggled(boolean enabled) {
        showConfirmDialog_MeshNetworking(enabled);
    }

    @Override
    public void requireAuthenticationToggled(boolean enabled) {
        showConfirmDialog_Authentication(enabled);
    }

    private void showConfirmDialog_Accessibility(boolean enabled) {
        // A detached fragment has no context, so no dialog is shown and nothing changes.
        if (getContext() == null) {
            return;
        }

        // A toggle that already matches the stored setting has nothing to confirm, so no dialog
        // appears.
        if (enabled == this.isAccessibilityFeaturesEnabled()) {
            return;
        }

        String message;

        String btnOkStr = getContext().getResources().getString(R.string.continue_text);
        String btndisable = getContext().getResources().getString(R.string.disable);
        if (enabled) {
            message = getContext().getResources().getString(R.string.prompt_accessibiilty);
        } else {
            message = getContext().getResources().getString(R.string.prompt_accessibiilty_disable);
        }

        // The confirm label reads continue when enabling and disable when disabling; only this
        // action saves.
        AlertViewAction actionOk = new AlertViewAction(enabled ? btnOkStr : btndisable, () -> {
            saveAccessibilityFeatures(enabled);
        });

        AlertViewAction actionCancel = new AlertViewAction(getString(R.string.cancel), () -> {
            // Cancel saves nothing and resets the switch to the stored value, so the list does not
            // show an unsaved state.
            this.adapter.setAccessibilityFeatures(isAccessibilityFeaturesEnabled());
        }, AlertViewActionColor.RED);

        AlertView alertView = new AlertView(getContext(), INFO, "", message, actionOk, actionCancel, VERTICAL);
        alertView.show();
    }

    private void showCriticalNotificationsNotSupported() {
        String title = getString(R.string.critical_notifications);
        String message = getString(R.string.your_device_does_not_support_override_message);

        // A null callback means the action only closes the alert.
        AlertViewAction gotItAction = new AlertViewAction(getString(R.string.dismiss), null);
        AlertView alertView = new AlertView(getContext(), INFO, title, message, gotItAction);
        alertView.show();
    }

    private void saveAccessibilityFeatures(boolean enabled) {

        // The flag is saved before the success message; the reload runs from the message's
        // callback and only when the host is a TitanMainActivity, otherwise the setting is saved
        // without a reload.
        TitanUtils.saveAccessibilityFeaturesEnabled(getContext(), enabled);

        showSuccess(R.string.needs_reload, () -> {
            FragmentActivity activity = getActivity();
            if (activity instanceof TitanMainActivity) {
                ((TitanMainActivity) activity).userNeedsReload();
            }
        });
    }


    private void showConfirmDialog_MeshNetworking(boolean enabled) {
        if (getContext() == null) {
            return;
        }
        if (enabled == this.isMeshNetworkingEnabled()) {
            return;
        }

        String bodyMsg;
        // Same confirm-then-save pattern as accessibility, with a not-now cancel and a distinct
        // enable label.
        String btnCancelStr = getString(R.string.not_now);
        String btnEnable = getString(R.string.mesh_me_away);
        String btnDisable = getString(R.string.disable);
        if (enabled) {
            bodyMsg = getString(R.string.prompt_mesh);
        } else {
            bodyMsg = getString(R.string.prompt_mesh_disable);
        }

        AlertViewAction actionOk = new AlertViewAction(enabled ? btnEnable : btnDisable, () -> {
            saveMeshNetworkingFeatures(enabled);
        });

        AlertViewAction actionCancel = new AlertViewAction(btnCancelStr, () -> {
            this.adapter.setMeshNetworkingEnabled(isMeshNetworkingEnabled());
        }, AlertViewActionColor.RED);

        AlertView alertView = new AlertView(getContext(), INFO, null, bodyMsg, actionOk, actionCancel, VERTICAL);
        alertView.show();
    }

    private void saveMeshNetworkingFeatures(boolean enabled) {
        TitanUtils.saveMeshNetworkingEnabled(getContext(), enabled);

        showSuccess(R.string.needs_reload, () -> {
            FragmentActivity activity = getActivity();
            if (activity instanceof TitanMainActivity) {
                ((TitanMainActivity) activity).userNeedsReload();
            }
        });
    }

    private void showConfirmDialog_Authentication(boolean enabled) {

        if (getContext() == null) {
            return;
        }
        if (enabled == this.isAuthenticationRequired()) {
            return;
        }

        String btnNotNow = getString(R.string.not_now);
        // Enabling needs only a confirmation dialog, but disabling below asks for biometric
        // authentication first.
        if (enabled) {
            String message = getString(R.string.require_authentication_prompt);
            String btnEnable = getString(R.string.enable);
            AlertViewAction actionOk = new AlertViewAction(btnEnable, () -> {
                saveRequireAuthentication(enabled);
            });

            AlertViewAction actionCancel = new AlertViewAction(btnNotNow, () -> {
                this.adapter.setAuthenticationRequiredEnabled(isAuthenticationRequired());
            }, AlertViewActionColor.RED);

            // Now show the alert view.
            AlertView alert = new AlertView(getContext(), INFO, null, message, actionOk, actionCancel, VERTICAL);
            alert.show();
        } else {
            // Disabling requires the user to authenticate first.
            if (isAuthenticationRequired()) {
                // When the callback reports no success, nothing is saved, an error is shown and
                // the switch returns to the stored (still required) value.
                BiometricAuthenticationHandler.showBiometricPrompt(this, "Disable Authentication Requirement", "Authenticate to disable authentication", success -> {
                    if (success) {
                        saveRequireAuthentication(enabled);
                    } else {

                        hideLoadingView();
                        String message = getString(R.string.authentication_cancelled) + "\n" +
                                getString(R.string.unable_to_disable_authentication);
                        showError(message);

                        this.adapter.setAuthenticationRequiredEnabled(isAuthenticationRequired());
                    }
                });
            } else {
                saveRequireAuthentication(enabled);
            }
        }
    }

    private void saveRequireAuthentication(boolean enabled) {

        // Same save-then-reload sequence as the other two toggles.
        TitanUtils.saveAuthenticationRequired(getContext(), enabled);

        showSuccess(R.string.needs_reload, () -> {
            FragmentActivity activity = getActivity();
            if (activity instanceof TitanMainActivity) {
                ((TitanMainActivity) activity).userNeedsReload();
            }
        });

    }



}
