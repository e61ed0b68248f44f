/*
 * Creates one shared MSAL single-account client application asynchronously and hands it to callers
 * once it exists. Callers that arrive before creation finishes are queued in mPending. The
 * creation callback stores mPCA and notifies every queued listener; on failure it drops mInstance
 * instead, so the next getInstance starts over. mPending and mInstance are guarded by the class
 * lock, which the static synchronized methods also take. The token and sign-out methods use mPCA,
 * which is set only when creation succeeds.
 */
package com.belneza.connect.outlook;

import android.app.Activity;
import android.content.Context;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.belneza.connect.R;
import com.belneza.connect.jni.ax.AxLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-account MSAL sign-in (configuration in res/raw/msal_config) for reading the user and
 * the calendar from Microsoft Graph.
 */
public class AuthenticationHelper {
    private static final String[] SCOPES = {"User.Read", "Calendars.Read"};
    private static final String AUTHORITY = "https://login.microsoftonline.com/common";

    private static AuthenticationHelper mInstance;

    private ISingleAccountPublicClientApplication mPCA;

    /**
     * Listeners waiting for creation; emptied under the class lock each time creation ends.
     */
    private final List<IAuthenticationHelperCreatedListener> mPending = new ArrayList<>();

    private AuthenticationHelper(Context ctx, final IAuthenticationHelperCreatedListener listener) {
        mPending.add(listener);
        PublicClientApplication.createSingleAccountPublicClientApplication(ctx, R.raw.msal_config,
                new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
                    @Override
                    public void onCreated(ISingleAccountPublicClientApplication application) {
                        List<IAuthenticationHelperCreatedListener> listeners;
                        synchronized (AuthenticationHelper.class) {
                            mPCA = application;
                            // Copying and clearing under the lock and notifying outside it means a
                            // listener that calls back into getInstance neither changes the list
                            // during the loop nor runs while the lock is held.
                            listeners = new ArrayList<>(mPending);
                            mPending.clear();
                        }
                        for (IAuthenticationHelperCreatedListener l : listeners) {
                            l.onCreated(AuthenticationHelper.this);
                        }
                    }

                    @Override
                    public void onError(MsalException exception) {
                        List<IAuthenticationHelperCreatedListener> listeners;
                        synchronized (AuthenticationHelper.class) {
                            // Clearing the instance makes the next getInstance(Context, listener)
                            // build a new helper and try creation again.
                            mInstance = null;
                            listeners = new ArrayList<>(mPending);
                            mPending.clear();
                        }
                        for (IAuthenticationHelperCreatedListener l : listeners) {
                            l.onError(exception);
                        }
                    }
                });
    }

    /**
     * The helper is created once; the listener hears when it is ready.
     */
    public static synchronized void getInstance(Context ctx, IAuthenticationHelperCreatedListener listener) {
        if (mInstance == null) {
            mInstance = new AuthenticationHelper(ctx, listener);
        } else if (mInstance.mPCA == null) {
            // Creation is still pending, so the listener waits in the queue for the creation
            // callback.
            mInstance.mPending.add(listener);
        } else {
            // Already created, so the listener is told at once, on the caller's thread and under
            // the class lock.
            listener.onCreated(mInstance);
        }
    }

    /**
     * Only after getInstance(Context, listener) has reported onCreated.
     */
    public static synchronized AuthenticationHelper getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("AuthenticationHelper has not been created");
        }
        return mInstance;
    }

    public void acquireTokenInteractively(Activity activity, AuthenticationCallback callback) {
        // Shows MSAL's sign-in screen over the activity for SCOPES; the result comes back through
        // callback.
        mPCA.acquireToken(activity, SCOPES, callback);
    }

    public void acquireTokenSilently(AuthenticationCallback callback) {
        // Uses the signed-in account without any UI; AUTHORITY names the common sign-in endpoint.
        mPCA.acquireTokenSilentAsync(SCOPES, AUTHORITY, callback);
    }

    public void signOut() {
        mPCA.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
            @Override
            public void onSignOut() {
                AxLog.d("AuthenticationHelper.signOut() done");
            }

            @Override
            public void onError(MsalException exception) {
                AxLog.w("AuthenticationHelper.signOut() error=" + exception.getMessage());
            }
        });
    }
}
