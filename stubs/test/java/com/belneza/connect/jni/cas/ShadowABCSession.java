// Stand-in for the native ABC authenticator client behind ABCSession and for the authenticator
// and bootstrapper it asks (EngineData users): tickets for right credentials, the SMR location for
// a valid ticket, and password changes reported back through the ABCSession callbacks from the
// main looper. The authenticator answers only on a loopback address.
package com.belneza.connect.jni.cas;

import android.os.Handler;
import android.os.Looper;

import com.belneza.connect.jni.ax.AxErrorCode;
import com.belneza.stubs.engine.EngineData;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(ABCSession.class)
public class ShadowABCSession {
    private static final int UNAVAILABLE = 503;
    private static final int UNAUTHORIZED = 401;
    private static final int PASSWORD_EXPIRED = 422;

    @RealObject
    private ABCSession session;

    /**
     * A ticket, or null with the error code 401 (bad credentials), 503 (no server) or 422/451 (the
     * password is marked expired in the data and was not changed since).
     */
    @Implementation
    protected String startWithRequestSynchronous(AxErrorCode error, String userName, String password, String server) {
        JSONObject user = EngineData.isLoopback(server) ? EngineData.login(userName, password) : null;
        boolean expired = user != null && user.optBoolean("expired") && password.equals(user.optString("password"));
        error.code = !EngineData.isLoopback(server) ? UNAVAILABLE : (user == null) ? UNAUTHORIZED : expired ? PASSWORD_EXPIRED : 0;
        error.extCode = expired ? 451 : 0;
        return (user != null && !expired) ? EngineData.ticket(user) : null;
    }

    /**
     * Where the ticket's user is provisioned, as the parameters of a provisioning link: the SMR is
     * on the bootstrapper's own host.
     */
    @Implementation
    protected String lookupLocationSynchronous(AxErrorCode error, String ticket, String service, String server) {
        JSONObject user = EngineData.isLoopback(server) ? EngineData.ticketUser(ticket) : null;
        error.code = !EngineData.isLoopback(server) ? UNAVAILABLE : (user == null) ? UNAUTHORIZED : 0;
        return (user != null) ? service + "://" + server + "/?localaddress=" + server + "&remoteaddress=" + server
                + "&remoteport=443&userid=" + user.optString("id") : null;
    }

    @Implementation
    protected void changePassword(String userName, String currentPassword, String newPassword, String server) {
        JSONObject user = EngineData.isLoopback(server) ? EngineData.login(userName, currentPassword) : null;
        if (user != null) {
            EngineData.setPassword(user, newPassword);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (user != null) {
                session.onChangePasswordSuccess();
            } else {
                session.onRequestFailed(1, UNAUTHORIZED, "Invalid credentials");
            }
        });
    }
}
