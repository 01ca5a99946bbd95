// Stand-in for Okta OIDC's WebAuthClient.
package com.okta.oidc.clients.web;

import android.app.Activity;

import com.okta.oidc.AuthenticationPayload;
import com.okta.oidc.AuthorizationStatus;
import com.okta.oidc.RequestCallback;
import com.okta.oidc.ResultCallback;
import com.okta.oidc.clients.sessions.SessionClient;
import com.okta.oidc.util.AuthorizationException;

public interface WebAuthClient {
    SessionClient getSessionClient();

    void signIn(Activity activity, AuthenticationPayload payload);

    void signOutOfOkta(Activity activity);

    void signOut(Activity activity, RequestCallback<Integer, AuthorizationException> callback);

    void registerCallback(ResultCallback<AuthorizationStatus, AuthorizationException> resultCallback, Activity activity);

    void unregisterCallback();

    void cancel();
}
