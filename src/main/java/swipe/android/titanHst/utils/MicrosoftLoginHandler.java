/*
 * Signs a user in with the MSAL library through an interactive token request and reports the
 * access token to a listener. The constructor starts asynchronous creation of a multiple-account
 * client application, stored in a static field shared by all instances. Until that creation has
 * finished, login fails at once. A successful login keeps the returned account so that
 * logoutAccounts can remove it later.
 */
package swipe.android.titanHst.utils;

import android.app.Activity;
import android.util.Log;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;

public class MicrosoftLoginHandler {
    private static final String TAG = MicrosoftLoginHandler.class.getSimpleName();

    /**
     * Permission requested on every interactive login.
     */
    private final static String[] SCOPES = {"User.Read"};

    private IAccount account;
    // Created from the R.raw.msal_config_prod configuration.
    private static IMultipleAccountPublicClientApplication mMultipleAccountApp = null;
    private MicrosoftLoginListener listener;


    public interface MicrosoftLoginListener {
        public void microsoftLogin(boolean success, String accessToken);
    }

    public MicrosoftLoginHandler() {
        PublicClientApplication.createMultipleAccountPublicClientApplication(TitanApplication.getContext(),
                R.raw.msal_config_prod,
                new IPublicClientApplication.IMultipleAccountApplicationCreatedListener() {
                    @Override
                    public void onCreated(IMultipleAccountPublicClientApplication application) {
                        mMultipleAccountApp = application;
                    }

                    @Override
                    public void onError(MsalException exception) {
                        Log.e(TAG, "onError: ", exception);
                    }
                });
    }

    // Interactive login.
    public void login(Activity activity, MicrosoftLoginListener delegate) {
        if (delegate == null)
            return;

        if (mMultipleAccountApp == null) {
            delegate.microsoftLogin(false, null); // Login failed immediately.
            return;
        }

        // Stored per call, so the callback reports to the delegate of the most recent login.
        this.listener = delegate;
        // acquireToken shows the interactive sign-in UI from the given activity and answers
        // through the callback built below.
        mMultipleAccountApp.acquireToken(activity, SCOPES, getAuthInteractiveCallback());
    }

    // Used after login.
    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                String accessToken = authenticationResult.getAccessToken();
                // Kept for logoutAccounts; each successful login overwrites the previous account.
                account = authenticationResult.getAccount();
                if (listener != null) {
                    listener.microsoftLogin(true, accessToken);
                }
            }

            @Override
            public void onError(MsalException exception) {
                // Errors and cancellations are both reported as failure with a null token, so the
                // listener cannot tell them apart.
                if (listener != null) {
                    listener.microsoftLogin(false, null);
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.microsoftLogin(false, null);
                }
            }
        };
    }
    
    /**
     * Removes the account from the last successful login. Any exception is ignored, including the
     * one thrown when the client application was never created.
     */
    public void logoutAccounts() {
        try {
            mMultipleAccountApp.removeAccount(account);
        }
        catch (Exception ex) {
            ;
        }
    }

}
