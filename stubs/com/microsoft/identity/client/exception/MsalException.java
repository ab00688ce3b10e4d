package com.microsoft.identity.client.exception;

/** Stand-in for MSAL's MsalException; no Microsoft service is reached. */
public class MsalException extends Exception {
    public MsalException(String message) {
        super(message);
    }
}
