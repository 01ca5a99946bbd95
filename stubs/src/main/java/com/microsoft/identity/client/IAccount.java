// Stand-in for MSAL's IAccount.
package com.microsoft.identity.client;

public interface IAccount {
    String getUsername();
}
