package com.microsoft.identity.client;

/** Stand-in for MSAL's IAuthenticationResult; no Microsoft service is reached. */
public interface IAuthenticationResult {
    String getAccessToken();

    IAccount getAccount();
}
