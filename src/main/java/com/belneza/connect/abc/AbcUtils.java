package com.belneza.connect.abc;

import android.app.Activity;

import com.belneza.connect.RADialer;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.cas.ABCSession;
import com.belneza.connect.jni.transmgr.AbcTicketRsp;
import com.belneza.connect.jni.transmgr.TransMgrApi;
import com.belneza.connect.ui.CASServerLoginDialog;

/**
 * Holds the process-wide active ticket; the accessors synchronize on the AbcUtils class.
 */
public class AbcUtils {

    private static final String SKY_BOOTSTRAPPER_URL_FORMAT      = "https://%s/start";
    private static final String PREMISE_BOOTSTRAPPER_URL_FORMAT  = "https://%s/shorestart/start";

    /**
     * Default Sky bootstrap server address.
     */
	private static final String SKY_BOOTSTRAPPER_SERVER = ABCSession.DEFAULT_SKY_BOOTSTRAP_ADDRESS;

    /**
     * Currently active ticket.
     */
	private static AbcTicket activeTicket = null;

    /**
     * Get the bootstrapper URL for given server address.
     * @param serverAddress  server address
     * @return  full URL.
     */
	public static String getBootstrapperUrl(String serverAddress) {
        // The Sky check decides which path is appended to the address.
        final boolean isSkyServer = ABCSession.IS_SKY_BOOTSTRAPPER(serverAddress);
		return AbcUtils.getBootstrapperUrl(serverAddress, isSkyServer);
	}

    /**
     * Get the bootstrapper URL for given server address.
     * @param serverAddress  server address
     * @param isSkyServer flag to indicate that serverAddress is SKY
     * @return  full URL.
     */
    public static String getBootstrapperUrl(String serverAddress, boolean isSkyServer) {
        return isSkyServer ?
                String.format(SKY_BOOTSTRAPPER_URL_FORMAT, serverAddress) :
                String.format(PREMISE_BOOTSTRAPPER_URL_FORMAT, serverAddress);
    }

    /**
     * Return the active ABC ticket to be used for authentication with CAS.
     * @return  the active ticket if available, otherwise null.
     */
    public synchronized static AbcTicket getActiveTicket() {
        return AbcUtils.activeTicket;
    }

    /**
     * Return the active ABC ticket to be used for authentication with CAS.
     * @return  the active ticket if available, otherwise empty string.
     */
    public synchronized static String getActiveTicketJsonString() {
        // Returns "" rather than null when no ticket is active.
        return AbcUtils.activeTicket != null ? AbcUtils.activeTicket.toJsonString() : "";
    }

    /**
     * Return the active ABC ticket to be used for authentication with CAS.
     * @return  the active ticket if available, otherwise empty string.
     */
    public synchronized static String getActiveTicketBase64String() {
        // Returns "" when no ticket is active, but null if the active ticket holds no JSON.
        return AbcUtils.activeTicket != null ? AbcUtils.activeTicket.toBase64String() : "";
    }

    /**
     * Set the active ABC ticket to be used for authentication with CAS.
     * @param t  the ticket to use.
     */
    public synchronized static void setActiveTicket(AbcTicket t) {
        AbcUtils.activeTicket = t;
    }


    /**
     * Call the SMR to get an up to date default ABC ticket and set as active, if the current
     * ticket is missing or needs renewal.
     */
    public static void ensureAuthenticated() {

        AbcTicket t = getActiveTicket();
        // The current ticket is kept unless it has no expiry or expires within 15 minutes.
        if (t != null && !t.needsRenewal()) {
            return;
        }

        AxLog.d("AbcUtils.ensureAuthenticated(): Need new ABC ticket. t=%s\n",
                (t != null ? t.toString() : "null"));

        // Blocks the calling thread on the JNI request.
        final AbcTicket newTicket = doGetTicketFromSmr();
        if (newTicket != null) {
            // On failure nothing is replaced, so the previous ticket, however stale, stays active.
            setActiveTicket(newTicket);
        } else if (t == null || t.isExpired()) {
            AxLog.w("AbcUtils.ensureAuthenticated(): Failed. No valid ABC ticket and failed " +
                            "to get a new one from the SMR. t=%s\n",
                    (t != null ? t.toString() : "(null)"));
        }
    }



    /**
     * Makes a synchronous jni call to get a new ticket from the SMR.
     *
     * @return returns an instance of AbcTicket on success, otherwise null. If credentials are
     * missing a "CAS server login dialog" will be displayed to the user.
     */
    public static AbcTicket doGetTicketFromSmr() {
        AxLog.d("AbcUtils.getTicketFromSmr(): Requesting ABC ticket from SMR.\n");
        final AbcTicketRsp rsp = TransMgrApi.GetABCTicket();

        // For code 12 the CAS login dialog is posted to the UI thread and null is returned;
        // nothing is shown if there is no activity instance.
        if (rsp.getCode() == 12) {
            // Show the CAS login dialog on the UI thread.
            new Thread() {
                public void run() {
                    final Activity act = RADialer.getInstance();
                    if (act != null) {
                        act.runOnUiThread(new Runnable() {
                            public void run() {
                                CASServerLoginDialog.createDialog(act);
                            }
                        });
                    }
                }
            }.start();
            return null;
        } else if (rsp.getCode() == 17) {
            return null;
        }

        final String tkt = rsp.getTicket();
        // Any other code with a null ticket is treated as a failure.
        if (tkt == null) {
            AxLog.w("AbcUtils.doGetTicketFromSmr(): Failed to get ABC ticket from SMR.\n");
            return null;
        }

        return new AbcTicket(tkt);
    }
}
