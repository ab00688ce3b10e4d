package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Base64;

import com.microsoft.identity.client.exception.MsalException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

/**
 * Stand-in for MSAL's PublicClientApplication: no Microsoft service is reached and no sign-in UI is
 * shown. It reads the app's raw config, signs in one account, keeps it for later calls in the same
 * app, and answers unsigned tokens built from the config's client_id, the authority and the scopes.
 * The cached account may change outside the app, as another app on the device signs in or out.
 */
public class PublicClientApplication implements ISingleAccountPublicClientApplication {
    private final SharedPreferences accountCache;
    private final String clientId;
    private final String authority;

    private PublicClientApplication(Context context, JSONObject config) throws JSONException {
        accountCache = context.getSharedPreferences("msal_account_cache", Context.MODE_PRIVATE);
        clientId = config.getString("client_id");
        authority = config.getJSONArray("authorities").getJSONObject(0).getString("authority_url");
    }

    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        PublicClientApplication application;
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!"SINGLE".equals(config.optString("account_mode"))) {
                listener.onError(new MsalException("The config's account_mode is not SINGLE"));
                return;
            }
            application = new PublicClientApplication(context, config);
        } catch (IOException | JSONException | Resources.NotFoundException e) {
            listener.onError(new MsalException("The config cannot be read: " + e.getMessage()));
            return;
        }
        listener.onCreated(application);
    }

    @Override
    public void getCurrentAccountAsync(CurrentAccountCallback callback) {
        // A cached account other than the one the app last saw is reported as changed, then loaded.
        String seen = accountCache.getString("seenIdToken", null);
        String idToken = accountCache.getString("idToken", null);
        if (!Objects.equals(seen, idToken)) {
            accountCache.edit().putString("seenIdToken", idToken).apply();
            callback.onAccountChanged(account(seen), account(idToken));
        }
        callback.onAccountLoaded(account(idToken));
    }

    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, AuthenticationCallback callback) {
        if (activity == null) {
            callback.onError(new MsalException("Interactive sign-in needs an activity"));
        } else if (signedInAccount() != null) {
            callback.onError(new MsalException("An account is already signed in"));
        } else {
            String idToken = token("id", scopes);
            accountCache.edit().putString("idToken", idToken).putString("seenIdToken", idToken).apply();
            callback.onSuccess(result(signedInAccount(), scopes));
        }
    }

    @Override
    public void acquireTokenSilentAsync(String[] scopes, String authority, SilentAuthenticationCallback callback) {
        IAccount account = signedInAccount();
        if (account == null) {
            callback.onError(new MsalException("No account is signed in"));
        } else {
            callback.onSuccess(result(account, scopes));
        }
    }

    private IAccount signedInAccount() {
        return account(accountCache.getString("idToken", null));
    }

    private IAccount account(String idToken) {
        if (idToken == null) {
            return null;
        }
        return new IAccount() {
            @Override
            public String getAuthority() {
                return authority;
            }

            @Override
            public String getIdToken() {
                return idToken;
            }
        };
    }

    private IAuthenticationResult result(IAccount account, String[] scopes) {
        String accessToken = token("access", scopes);
        return new IAuthenticationResult() {
            @Override
            public String getAccessToken() {
                return accessToken;
            }

            @Override
            public IAccount getAccount() {
                return account;
            }
        };
    }

    /** An unsigned token: its kind, the client, the authority and the scopes, with a fresh id. */
    private String token(String kind, String[] scopes) {
        String claims = kind + " " + clientId + " " + authority + " " + String.join(" ", scopes) + " " + UUID.randomUUID();
        return Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
