package com.microsoft.identity.client;

/** Stand-in for MSAL's AuthenticationCallback; no Microsoft service is reached. */
public interface AuthenticationCallback extends SilentAuthenticationCallback {
    void onCancel();
}
