// Stand-in for Okta OIDC's SessionClient.
package com.okta.oidc.clients.sessions;

import com.okta.oidc.Tokens;
import com.okta.oidc.util.AuthorizationException;

public interface SessionClient {
    Tokens getTokens() throws AuthorizationException;
}
