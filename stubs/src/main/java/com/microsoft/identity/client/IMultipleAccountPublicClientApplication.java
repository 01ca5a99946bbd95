// Stand-in for MSAL's IMultipleAccountPublicClientApplication.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {
    boolean removeAccount(IAccount account) throws MsalException, InterruptedException;
}
