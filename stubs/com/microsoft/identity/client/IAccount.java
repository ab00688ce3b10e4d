package com.microsoft.identity.client;

/** Stand-in for MSAL's IAccount; no Microsoft service is reached. */
public interface IAccount {
    String getAuthority();

    String getIdToken();
}
