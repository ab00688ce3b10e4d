/*
 * Connects a Flutter method channel named "msal" to MSAL single-account sign-in on Android.
 * Attaching to the engine registers this object as the handler and keeps the application context.
 * The activity callbacks keep the current Activity, which interactive sign-in needs.
 * "initiateMicrosoftLogin" builds the MSAL app from a raw config resource, loads the signed-in
 * account and, if one exists, gets tokens without UI. "signIn" opens the interactive prompt, and
 * that call relies on singleAccountApp already being set by "initiateMicrosoftLogin". Answers
 * reach Dart as a JSON string holding the tokens, an empty or "error" object, or a channel error.
 */
package com.brarivan.msal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalException;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONException;
import org.json.JSONObject;

/** A custom Flutter plugin for doing Microsoft Azure AD Authentication with MSAL */
public class MsalPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    public Activity activity;
    public ISingleAccountPublicClientApplication singleAccountApp = null;
    public IAccount currentAccount = null;
    /**
     * Silent and interactive token requests both pass this same scope array.
     */
    public final String[] scopes = {"User.Read", "openid", "profile", "EduRoster.ReadBasic"};
    public Context context;
    public MethodChannel channel;

    /** Plugin registration. */
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The name must match the channel the Dart side opens, or no calls reach this handler.
        final MethodChannel channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "msal");
        channel.setMethodCallHandler(this);

        this.context = flutterPluginBinding.getApplicationContext();
        this.channel = channel;

        Log.d("MsalPlugin", "onAttachedToEngine()");
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // signIn needs this Activity to show the login UI; the field is null between a detach and
        // the reattach that follows.
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        this.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each branch must answer result, either at once or later from an MSAL callback.
        if(call.method.equals("initiateMicrosoftLogin")) {
            Log.d("MsalPlugin", "initiateMicrosoftLogin");
            initiateLogin(result);
        } else if(call.method.equals("signIn")) {
            Log.d("MsalPlugin", "signIn");
            signIn(result);
        } else {
            Log.d("MsalPlugin", "onMethodCall: " + call.method);
            result.notImplemented();
        }
    }

    /**
     * Maps the interactive outcome onto the channel: tokens on success, AUTH_ERROR with the MSAL
     * message, or AUTH_CANCELLED when the user backs out.
     */
    public final AuthenticationCallback createAuthCallback(MethodChannel.Result result) {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult iAuthenticationResult) {
                sendTokens(iAuthenticationResult, result);
            }

            @Override
            public void onError(MsalException exception) {
                result.error("AUTH_ERROR", exception.getMessage(), null);
            }

            @Override
            public void onCancel() {
                result.error("AUTH_CANCELLED", "User cancelled login.", null);
            }
        };
    }

    /**
     * Silent requests have no cancel path, so only tokens or AUTH_ERROR can come back.
     */
    public final SilentAuthenticationCallback createSilentCallback(MethodChannel.Result result) {
        return new SilentAuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult iAuthenticationResult) {
                sendTokens(iAuthenticationResult, result);
            }

            @Override
            public void onError(MsalException exception) {
                result.error("AUTH_ERROR", exception.getMessage(), null);
            }
        };
    }

    public void initiateLogin(MethodChannel.Result result) {
        // Creation runs asynchronously: the answer comes later from loadCurrentAccount after
        // onCreated, or from onError as INITIATE_LOGIN_ERROR. Each call builds a new app and
        // replaces the stored one.
        PublicClientApplication.createSingleAccountPublicClientApplication(this.context, R.raw.auth_config_single_account, new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
            @Override
            public void onCreated(ISingleAccountPublicClientApplication application) {
                singleAccountApp = application;
                loadCurrentAccount(result);

            }
            @Override
            public void onError(MsalException exception) {
                result.error("INITIATE_LOGIN_ERROR", exception.getMessage(), null);

            }
        });
    }

    public final void loadCurrentAccount(MethodChannel.Result result) {
        if (singleAccountApp == null) {
            return;
        }

        singleAccountApp.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
            // MSAL follows onAccountChanged with onAccountLoaded; the result is answered once, by
            // the first of them.
            private boolean answered = false;

            @Override
            public void onAccountLoaded(IAccount activeAccount) {
                // The field is updated before the answered check so that it always holds the
                // latest account MSAL reported.
                currentAccount = activeAccount;

                if (answered) {
                    return;
                }

                // If an account is cached, tokens are fetched for its authority without UI. If
                // none is cached, the caller gets "{}", which means nobody is signed in.
                if(currentAccount != null) {
                    singleAccountApp.acquireTokenSilentAsync(scopes, currentAccount.getAuthority(), createSilentCallback(result));
                } else {
                    result.success(new JSONObject().toString());
                }
            }

            @Override
            public void onAccountChanged(IAccount priorAccount, IAccount currentAccount) {
                MsalPlugin.this.currentAccount = currentAccount;
                // Marks the result as used, so the onAccountLoaded that follows does not answer it
                // a second time.
                answered = true;

                // if current account is not null then get tokens silently
                if(currentAccount != null) {
                    singleAccountApp.acquireTokenSilentAsync(scopes, currentAccount.getAuthority(), createSilentCallback(result));
                } else {
                    // Return error
                    JSONObject error = new JSONObject();

                    try {
                        // The catch is there because put declares the checked JSONException.
                        error.put("error", "Account changed, but tokens are not available");
                    } catch (JSONException ex) {
                        result.error("JSON_ERROR", ex.getMessage(), null);
                        return;
                    }

                    // This is sent as a success that carries an "error" key, not as a channel
                    // error, so Dart must inspect the decoded object.
                    result.success(error.toString());
                }
            }

            @Override
            public void onError(MsalException exception) {
                result.error("LOAD_ACCOUNT_ERROR", exception.getMessage(), null);
            }
        });
    }

    public final void sendTokens(IAuthenticationResult authenticationResult, MethodChannel.Result result) {
        String accessToken = authenticationResult.getAccessToken();
        // The ID token is read from the account attached to the result, not from the result
        // itself.
        String idToken = authenticationResult.getAccount().getIdToken();

        JSONObject tokens = new JSONObject();

        try {
            tokens.put("accessToken", accessToken);
            tokens.put("idToken", idToken);
        } catch (JSONException ex) {
            result.error("JSON_ERROR", ex.getMessage(), null);
            return;
        }

        // Both tokens travel as one JSON string, for example {"accessToken":…,"idToken":…}, which
        // Dart decodes.
        result.success(tokens.toString());
    }


    public final void signIn(MethodChannel.Result result) {
        // The null argument means no login hint is given. This call uses the app created by
        // initiateMicrosoftLogin and the Activity that is currently attached.
        singleAccountApp.signIn(activity, null, scopes, createAuthCallback(result));
    }
}
