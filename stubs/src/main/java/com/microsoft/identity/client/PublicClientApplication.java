// Stand-in for MSAL's PublicClientApplication. There is no Microsoft sign-in service: an
// interactive sign-in answers with the account and token a test gives (setSignInAnswer), fails
// with the error it is told (setSignInFailure), or is cancelled by the user (the default).
// Results are posted to the main thread.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalException;

import java.util.ArrayList;
import java.util.List;

public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static String answerUsername;
    private static String answerToken;
    private static MsalException failure;

    private final List<IAccount> accounts = new ArrayList<>();

    private PublicClientApplication() {
    }

    /** Stand-in only: interactive sign-ins succeed as this user with this access token. */
    public static void setSignInAnswer(String username, String accessToken) {
        answerUsername = username;
        answerToken = accessToken;
        failure = null;
    }

    /** Stand-in only: interactive sign-ins fail with this error (null: the user cancels). */
    public static void setSignInFailure(MsalException exception) {
        answerUsername = null;
        answerToken = null;
        failure = exception;
    }

    public static void createMultipleAccountPublicClientApplication(Context context, int configFileResourceId,
                                                                    IMultipleAccountApplicationCreatedListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }
        HANDLER.post(() -> listener.onCreated(new PublicClientApplication()));
    }

    @Override
    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        String username = answerUsername;
        String token = answerToken;
        MsalException error = failure;
        HANDLER.post(() -> {
            if (token != null) {
                IAccount account = account(username);
                accounts.add(account);
                callback.onSuccess(new IAuthenticationResult() {
                    @Override
                    public String getAccessToken() {
                        return token;
                    }

                    @Override
                    public IAccount getAccount() {
                        return account;
                    }
                });
            } else if (error != null) {
                callback.onError(error);
            } else {
                callback.onCancel();
            }
        });
    }

    private static IAccount account(String username) {
        return new IAccount() {
            @Override
            public String getUsername() {
                return username;
            }
        };
    }

    @Override
    public boolean removeAccount(IAccount account) throws MsalException {
        if (account == null) {
            throw new MsalException("invalid_parameter", "account is null");
        }
        return accounts.remove(account);
    }
}
