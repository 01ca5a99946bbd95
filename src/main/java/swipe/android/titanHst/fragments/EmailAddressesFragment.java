/*
 * Lists the user's email addresses and lets them add an address, remove one, or resend a
 * verification email. The adapter reports taps through submitNewEmail, selectedUnverifiedEmail and
 * deletedEmail. Add and delete go through UserEmailApi, and on success a flag records which
 * message to show. refreshUser then reloads the profile through UserManager, pushes it to the
 * adapter, notifies the listener or goes back, and shows the matching success message. alertView
 * holds the single dialog that may be open and is cleared on dismiss. onStart also refreshes the
 * profile, so the list reflects the server each time the fragment starts.
 */
package swipe.android.titanHst.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.EmailAddressesAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.UserEmailApi;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanUserEmail;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.AlertView.AlertViewAction;
import swipe.android.titanHst.views.AlertView.AlertViewActionColor;
import swipe.android.titanHst.views.AlertView.AlertViewOrientation;
import swipe.android.titanHst.views.AlertView.AlertViewType;

public class EmailAddressesFragment
        extends BaseFragment
        implements EmailAddressesAdapter.EmailAddressesAdapterListener {

    public interface EmailAddressesFragmentListener {
        void updatedEmails(TitanUser updatedUser);
    }

    private EmailAddressesAdapter adapter;
    public EmailAddressesFragmentListener listener;
    /**
     * Non-null while a dialog is open; both dialog methods do nothing while it is set, so at most
     * one dialog shows at a time.
     */
    public AlertView alertView;
    /**
     * This flag and the one below are set as a pair: each success method sets one and clears the
     * other, so refreshUser shows exactly one message.
     */
    private boolean displayNewEmailSuccess = false;
    private boolean displayDeleteEmailSuccess = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new EmailAddressesAdapter(getContext(), getUser(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void submitNewEmail(String newEmail) {
        closeKeyboard();

        if (hasEmail(newEmail)) {
            this.showError(getString(R.string.you_already_have_that_email), this::hideLoadingView);
        } else {
            showLoadingView();

            UserEmailApi userEmailApi = ApiCache.hubApi(UserEmailApi.class);
            userEmailApi.addEmailAddress(newEmail,
                    (addEmailSuccessful, resp, error) -> {
                        if (!addEmailSuccessful) {
                            // The error object is read only on failure; showEmailError hides the
                            // loading view before showing the message.
                            showEmailError(error.message(getContext()));
                        } else {
                            newEmailSuccess();
                        }
                    });
        }
    }

    @Override
    public void selectedUnverifiedEmail(String email) {
        if (getContext() != null && alertView == null) {
            // Resend runs only when the user picks that action; OK carries no action.
            AlertViewAction resendAction =
                    new AlertViewAction(getString(R.string.resend_email),
                            () -> resendVerificationEmail(email));
            AlertViewAction okAction =
                    new AlertViewAction(getString(R.string.ok),
                            null
                    );
            String title = getContext().getResources().getString(R.string.unverified_email_address);
            String message = getString(R.string.this_email_address_has_not_been_verified);
            alertView = new AlertView(getContext(), AlertViewType.INFO, title, message, resendAction, okAction,
                    AlertViewOrientation.VERTICAL);
            // Clearing the field on dismiss lets the next tap open a new dialog.
            alertView.setOnDismissListener(dialog -> alertView = null );
            alertView.show();
        }
    }

    public void resendVerificationEmail(String email) {
        showLoadingView();

        UserEmailApi userEmailApi = ApiCache.hubApi(UserEmailApi.class);
        userEmailApi.resendVerificationEmail(email,
                (resendEmailSuccessful, resp) -> {
                    hideLoadingView();

                    if (!resendEmailSuccessful) {
                        showEmailError(getString(R.string.unable_to_resend_verification_email));
                    } else {
                        showSuccess(R.string.verify_email);
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes on every start, updating the adapter only while it exists.
        UserManager.getInstance().refreshUserProfile(updatedUser -> {
            if (adapter != null) {
                adapter.updateUser(updatedUser);
            }
        });
    }

    @Override
    public void deletedEmail(String email) {
        // Despite its name, this only asks for confirmation; deleteEmail runs when Remove is
        // chosen in the dialog.
        closeKeyboard();
        showConfirmDialog_deleteEmail(email);
    }

    public void deleteEmail(String email) {
        showLoadingView();

        UserEmailApi userEmailApi = ApiCache.hubApi(UserEmailApi.class);
        userEmailApi.deleteEmailAddress(email,
                (deleteEmailSuccessful, resp) -> {
                    hideLoadingView();

                    if (!deleteEmailSuccessful) {
                        showEmailError(getString(R.string.unable_to_delete_email));
                    } else {
                        deleteEmailSuccess();
                    }
                });
    }

    private void showConfirmDialog_deleteEmail(String email) {
        if (getContext() != null && alertView == null) {
            AlertViewAction actionRemoveEmail =
                    new AlertViewAction(getString(R.string.remove),
                            () -> deleteEmail(email), AlertViewActionColor.RED
                    );
            AlertViewAction actionCancel =
                    new AlertViewAction(getString(R.string.cancel),
                            null
                    );

            String message = getString(R.string.are_you_sure_you_want_to_remove_this_email);
            // The question is passed as the dialog title, with no message body.
            alertView = new AlertView(getContext(), AlertViewType.INFO, message, null, actionRemoveEmail, actionCancel);
            alertView.setOnDismissListener(dialog -> alertView = null );
            alertView.show();
        }
    }

    private void newEmailSuccess() {
        displayNewEmailSuccess = true;
        displayDeleteEmailSuccess = false;
        refreshUser();
    }

    private void showEmailError(String error) {
        // Hiding the loading view first also lifts the back-navigation block set in shouldGoBack.
        hideLoadingView();

        showError(error);
    }

    private void deleteEmailSuccess() {
        displayDeleteEmailSuccess = true;
        displayNewEmailSuccess = false;
        refreshUser();
    }

    private void refreshUser() {
        UserManager userManager = UserManager.getInstance();
        // The loading view shown by add or delete stays up until this refresh returns.
        userManager.refreshUserProfile(updatedUser -> {
            hideLoadingView();

            if (adapter != null) {
                adapter.updateUser(updatedUser);
            }

            if (listener != null) {
                listener.updatedEmails(updatedUser);
            } else {
                goBack();
            }

            // The success message is shown after the listener call or the navigation back.
            if (displayNewEmailSuccess) {
                showSuccess(R.string.email_added_successfully);
            } else if (displayDeleteEmailSuccess) {
                showSuccess(R.string.email_removed_successfully);
            }
        });
    }

    private boolean hasEmail(String email) {
        // Requires getUser and its email list to be non-null.
        for (TitanUserEmail e : getUser().getEmails()) {
            if (email.equals(e.getEmailAddress())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void userUpdated(TitanUser updatedUser) {
        super.userUpdated(updatedUser);
        // Keeps the adapter's list in step with user updates delivered through the base class.
        adapter.updateUser(updatedUser);
    }

    @Override
    public boolean shouldGoBack() {
        // Back navigation is refused while the loading view is visible, which covers any add,
        // delete, resend or refresh in progress.
        return !loadingViewVisible();
    }

    @Override
    public int getTitleStringId() {
        return R.string.email_addresses;
    }
}
