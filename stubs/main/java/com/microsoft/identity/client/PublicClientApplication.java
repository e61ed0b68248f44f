// Stand-in for MSAL Android (com.microsoft.identity.client): a plain single-account sign-in.
// The configuration resource must name a client_id. Interactive sign-in asks for the account name
// in a dialog and grants a new access token naming that account; account and token stay in the app's
// preferences, so silent requests are answered from them until sign-out.
package com.microsoft.identity.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.EditText;

import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;
import java.util.UUID;

public class PublicClientApplication implements ISingleAccountPublicClientApplication {
    private final SharedPreferences mPrefs;

    private PublicClientApplication(Context context) {
        mPrefs = context.getSharedPreferences("msal_account", Context.MODE_PRIVATE);
    }

    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            ISingleAccountApplicationCreatedListener listener) {
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            String clientId = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).optString("client_id");
            if (clientId.isEmpty()) {
                throw new IllegalArgumentException("client_id missing");
            }
        } catch (Exception e) {
            listener.onError(new MsalClientException("invalid_configuration", e.getMessage()));
            return;
        }
        listener.onCreated(new PublicClientApplication(context.getApplicationContext()));
    }

    @Override
    public void acquireToken(Activity activity, String[] scopes, final AuthenticationCallback callback) {
        final EditText account = new EditText(activity);
        new AlertDialog.Builder(activity).setTitle("Sign in").setView(account).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String name = account.getText().toString().trim();
                    if (name.isEmpty()) {
                        callback.onCancel();
                        return;
                    }
                    // As a real access token does, it names the account it was granted to (claim "upn").
                    String token = Base64.encodeToString(("{\"upn\":" + JSONObject.quote(name) + "}").getBytes(),
                            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + "." + UUID.randomUUID();
                    mPrefs.edit().putString("account", name).putString("token", token).apply();
                    callback.onSuccess(() -> token);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.onCancel())
                .show();
    }

    @Override
    public void acquireTokenSilentAsync(String[] scopes, String authority, SilentAuthenticationCallback callback) {
        String token = mPrefs.getString("token", null);
        if (token == null) {
            callback.onError(new MsalUiRequiredException("no_account", "No account is signed in"));
        } else {
            callback.onSuccess(() -> token);
        }
    }

    @Override
    public void signOut(SignOutCallback callback) {
        mPrefs.edit().clear().apply();
        callback.onSignOut();
    }
}
