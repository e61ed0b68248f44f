/*
 * Collects the settings for provisioning this client against an SMR, tests whether servers can be
 * reached, opens the RAS tunnel when needed, and writes the results into configMgr. Input arrives
 * through the setters, parseParamsFromUri or prepareProvisionData, and is kept in the param_*
 * fields that every step reads and some steps overwrite. The main sequence is smrProvisioning,
 * then smrProvisioningConfig, then completeProvision. Each step records its status in
 * mProvisionResult and mProvisionResultReason and returns early on failure, so a caller must check
 * mProvisionResult between steps, as handleProvisionSilently does. refreshSMRConfig chains the
 * silent path from stored configuration, and static helpers apply default network and reverse-dial
 * settings and fetch ABC tickets.
 */
package com.belneza.connect;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;
import com.belneza.connect.CloudLink.CloudLinkToken;
import com.belneza.connect.CloudLink.CloudLinkUser;
import com.belneza.connect.common.CMRBasicConfig;
import com.belneza.connect.contact.util.PhoneNumberUtils;
import com.belneza.connect.jni.ax.AxDevice;
import com.belneza.connect.jni.ax.AxErrorCode;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.cas.ABCSession;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.rastunnel.RASTunnel;
import com.belneza.connect.jni.transmgr.AbcTicketRsp;
import com.belneza.connect.jni.transmgr.GetRacProvisionRsp;
import com.belneza.connect.jni.transmgr.ProvisioningRacAppRsp;
import com.belneza.connect.jni.transmgr.ProvisioningRacDeviceEntry;
import com.belneza.connect.jni.transmgr.RacConfigRsp;
import com.belneza.connect.jni.transmgr.TransMgrApi;
import com.belneza.connect.manager.AppPermissionManager;
import com.belneza.connect.manager.LocalizationManager;
import com.belneza.connect.net.SyncHttp;
import com.belneza.connect.util.CommonUtils;
import com.belneza.connect.util.MySSLSocketFactory;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

/**
 * Utility class used to perform provisioning action.
 */
public class ProvisionHelper {
    /** Name for Feedback shared preferences settings */
    public static final String FEEDBACK_PREF_NAME = "FeedbackSharedPref";
    /** Name for shared preferences settings */
    public static final String PREF_NAME = "RADialerSharedPref";
    /** Key for local server Address parameter */
    public static final String EXTRA_KEY_LOCAL_SERVER_ADDRESS = "localaddress";
    /** Key for remote server address parameter */
    public static final String EXTRA_KEY_REMOTE_SERVER_ADDRESS = "remoteaddress";
    /** Key for local server address parameter (deprecated) */
    public static final String EXTRA_KEY_LOCAL_SERVER_ADDRESS_DEPRECATED = "ramraddress";
    /** Key for remote server port parameter */
    public static final String EXTRA_KEY_REMOTE_SERVER_PORT = "remoteport";
    /** Key for User ID parameter */
    public static final String EXTRA_KEY_USER_ID = "userid";
    /** Key for password parameter */
    public static final String EXTRA_KEY_PW = "pw";
    /** Key for forcing parameter */
    public static final String EXTRA_KEY_FORCE = "force";
    /** Key for if remote parameter */
    public static final String EXTRA_KEY_IS_REMOTE = "isremote";
    /** Key for device name parameter */
    public static final String EXTRA_KEY_DEVICE_NAME = "devicename";
    /** Key for cell number parameter */
    public static final String EXTRA_KEY_CELL_NUMBER = "cellnumber";
    /** Key for enterprise extension parameter */
    public static final String EXTRA_KEY_ENTERPRISE_EXTENSION = "enterpriseextension";
    /** Key for enterprise full number parameter */
    public static final String EXTRA_KEY_ENTERPRISE_FULL_NUMBER = "enterprisefullnumber";
    /** Did we ask user to turn on call over cell data */
    public static final String ASKED_TURN_ON_CALL_OVER_CELL_DATA = "AskedTurnOnCallCellData";
    /** Is this a fresh installation of app? */
    public static final String APP_IS_FRESH_INSTALL = "AppIsFreshInstall";

    /**
     * Result codes this class writes into mProvisionResult itself: smrProvisioning uses 1000 when
     * the device reports no MAC address, and getResolvedAddress uses 1001 when a host has no IPv4
     * address.
     */
    public static final int LOCAL_MAC_ADDRESS_MISSING = 1000;
    public static final int SERVER_ADDRESS_CAN_NOT_RESOVLE = 1001;

    // tmtFeatureTest results
    public static final int TMT_TEST_NO = -1;
    /**
     * Results of tmtFeatureTest. TMT_TEST_YES is returned only when a test flow through the tunnel
     * opened. Network-level failures (an unresolvable host, a tunnel result accepted by
     * RASTunnel.isNetworkError, or flow error 498) give TMT_TEST_NETWORK_ERROR, and other failures
     * give TMT_TEST_NO.
     */
    public static final int TMT_TEST_YES = 1;
    public static final int TMT_TEST_NETWORK_ERROR = 0;

    /** response time limit in millisecond for checking local smr server reachable */
    public static final int REQUEST_TIME = 2000;
    /** response time limit for normal SMR connectivity */
    public static final int REQUEST_TIME_LIMIT = 5000;

    /**
     * The negative results are written in hex: as Java ints, 0xffffffff is -1, 0xfffffffe is -2,
     * 0xfffffffd is -3 and 0xfffffffc is -4. connectionTestStr names every one of these except
     * CONNECTION_TEST_UNKNOWN.
     */
    public static final int CONNECTION_TEST_NO = 0x0;
    public static final int CONNECTION_TEST_YES = 0x1;
    public static final int CONNECTION_TEST_UNREACHABLE = 0xffffffff;
    public static final int CONNECTION_TEST_NO_NETWORK_CONNECTIVITY = 0xfffffffe;
    public static final int CONNECTION_TEST_INVALID_CERTIFICATE = 0xfffffffd;
    public static final int CONNECTION_TEST_UNKNOWN = 0xfffffffc;

    /**
     * Provisioning inputs and outputs shared by all steps. They are filled by the setters,
     * parseParamsFromUri or prepareProvisionData. smrProvisioning overwrites the enterprise
     * numbers, device list, limits, label, mobile number and device id, and a successful
     * tmtFeatureTest overwrites the server, remote server and port.
     */
    private Boolean param_force_provision = false;
    private String param_server = null;
    private String param_entered_server = null;
    private String param_remote_server = null;
    private int param_remote_port = 0;
    private String param_username = null;
    private String param_password = null;
    private String param_ticket = null;
    private String param_mobile_number = null;
    private String param_entfull = null;
    private String param_entext = null;
    private Boolean param_remote = false;
    private String param_device_id = null;
    private String param_device_label = null;
    private Boolean param_primary_device = true;
    private Boolean param_device_overwrite_allowed = false;
    private int param_max_allowed_device_count = 0;
    /**
     * Device list from the last ProvisioningGetRacAppProxy response whose status was 0. It stays
     * null until such a response arrives.
     */
    private ArrayList<ProvisioningRacDeviceEntry> param_device_list = null;
    private CloudLinkToken param_cloudlink_token;

    /**
     * Certificate taken from the socket factory when checkUrlAddressReachable hits an SSL
     * handshake or certificate error. It is reset to null at the start of every check, so it only
     * reflects the latest call.
     */
    private Certificate mPendingCert;
    /**
     * Copy of mPendingCert taken by abcConnectionTest. It is kept separately so later checks, such
     * as refreshLocalServerCert, cannot replace it. trustPendingABCCert saves it and
     * completeProvision clears it.
     */
    private Certificate mPendingABCServerCert;

    /**
     * Status of the last step. 0 means a server step succeeded. Other values come from the server
     * response, from this class (-1, 15, 1000, 1001), or from ensureTunnelConnected, which stores
     * the raw tunnel result, where 200 means success.
     */
    private int mProvisionResult = 0;
    private String mProvisionResultReason = null;

    /**
     * Application context, or null when constructed with a null activity and no running
     * RegisterService. mSharedPreferences is then also null, and the methods that use them (the
     * local connection test, address resolution, provisioning and completeProvision) assume they
     * are set.
     */
    private Context mContext = null;
    private SharedPreferences mSharedPreferences = null;
    /**
     * Set by initProvisionSilently when the bootstrap lookup changed param_remote_server.
     */
    private boolean mIsNewSMRAddressFromBootstrap = false;
    private CMRBasicConfig cmrBasicConfig;

    /**
     * @param activity activity whose application context is used; when null the context of the
     * running RegisterService is used instead.
     */
    public ProvisionHelper(Activity activity) {
        // Prefers the activity's application context and falls back to the context of the running
        // RegisterService.
        if (activity != null) {
            mContext = activity.getApplicationContext();
        } else if (RegisterService.getService() != null && RegisterService.getService().getApplicationContext() != null) {
            mContext = RegisterService.getService().getApplicationContext();
        }

        // Without a context no preferences can be opened, so the object is left with both mContext
        // and mSharedPreferences null.
        if (mContext == null) {
            return;
        }
        // Opens the preferences file that completeProvision later edits to remove the install
        // content entry.
        mSharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null unless the last abcConnectionTest failed on SSL and the factory supplied a certificate.
     * It is also null after completeProvision.
     */
    public Certificate getPendingABCCert() {
        return mPendingABCServerCert;
    }

    /**
     * True only after an initProvisionSilently call whose parsed parameters changed the remote
     * server address.
     */
    public boolean isNewSMRAddressFromBootstrap() {
        return mIsNewSMRAddressFromBootstrap;
    }



    /**
     * Set from the force parameter in parseParamsFromUri, where only the value "1" counts as true.
     */
    public Boolean isForceProvision() {
        return param_force_provision;
    }

    void setForceProvision(Boolean forceProvision) {
        param_force_provision = forceProvision;
    }

    public CMRBasicConfig getCmrBasicConfig() {
        return cmrBasicConfig;
    }

    public void setCmrBasicConfig(CMRBasicConfig cmrBasicConfig) {
        this.cmrBasicConfig = cmrBasicConfig;
    }

    /**
     * Read by callers after each step; see mProvisionResult for what the values mean.
     */
    public int getProvisionResult() {
        return mProvisionResult;
    }

    public void setProvisionResult(int provisionResult) {
        this.mProvisionResult = provisionResult;
    }

    public String getProvisionReason() {
        return mProvisionResultReason;
    }

    public void setProvisionReason(String provisionReason) {
        // Stores a copy of the text, so the argument must be non-null.
        mProvisionResultReason = new String(provisionReason);
    }

    int getMaxAllowedDeviceCount() {
        return param_max_allowed_device_count;
    }

    Boolean getDeviceOverrideAllowed() {
        return param_device_overwrite_allowed;
    }

    /**
     * Calls size() directly, so param_device_list must already be non-null.
     */
    int getDeviceListSize() {
        return param_device_list.size();
    }

    /**
     * Set the local server address.
     * @param server
     */
    public void setServer(String server) {
        // Leaving the server empty lets prepareProvisionData fill it from configuration. The
        // deprecated address key in parseParamsFromUri only applies while it is empty.
        param_server = server;
    }

    public String getServer() {
        return param_server;
    }

    void setEnteredServer(String server) {
        // Trimmed because it is joined directly into the URLs built by abcConnectionTest,
        // smrLocalConnectionTest and refreshLocalServerCert. The argument must be non-null because
        // trim() is called on it.
        param_entered_server = server.trim();
    }

    void setRemoteServer(String remoteServer) {
        // Trimmed like the entered server. parseParamsFromUri passes URI-decoded values through
        // here, and initProvisionSilently compares the result with the previous value.
        param_remote_server = remoteServer.trim();
    }

    void setRemotePort(int remotePort) {
        param_remote_port = remotePort;
    }

    void setRemote(Boolean remote) {
        param_remote = remote;
    }

    void setUsername(String username) {
        // Trimmed, so surrounding spaces never reach configuration. The password below is stored
        // exactly as given.
        param_username = username.trim();
    }

    void setPassword(String password) {
        param_password = password;
    }

    void setTicket(String ticket) {
        // When set, ensureTunnelConnected starts the tunnel with it instead of the password, and
        // both provisioning proxies send it in place of the stored ticket.
        param_ticket = ticket;
    }

    void setDeviceId(String deviceID) {
        param_device_id = deviceID;
    }

    void setDeviceLabel(String deviceLabel) {
        param_device_label = deviceLabel;
    }

    void setMobileNumber(String mobileNumber) {
        param_mobile_number = mobileNumber;
    }

    void setEnterpriseFull(String entfull) {
        param_entfull = entfull;
    }

    void setEnterpriseExt(String entext) {
        param_entext = entext;
    }

    void setPrimaryDevice(Boolean primaryDevice) {
        // Passed unchanged to GetRacProvisionProxy in smrProvisioningConfig.
        param_primary_device = primaryDevice;
    }

    void setCloudLinkToken(CloudLinkToken object) {
        param_cloudlink_token = object;
    }

    String getEnteredServer() {
        return param_entered_server;
    }

    String getRemoteServer() {
        return param_remote_server;
    }

    int getRemoteServerPort() {
        return param_remote_port;
    }

    public String getUsername() {
        return param_username;
    }

    String getPassword() {
        return param_password;
    }

    String getTicket() {
        return param_ticket;
    }

    boolean getRemote() {
        // Unboxes the Boolean field, which starts as false and is set by smrProvisioning or
        // parseParamsFromUri.
        return param_remote;
    }

    boolean getPrimaryDevice() {
        return param_primary_device;
    }

    String getDeviceId() {
        return param_device_id;
    }

    String getDeviceLabel() {
        return param_device_label;
    }

    String getMobileNumber() {
        return param_mobile_number;
    }

    String getEnterpriseFull() {
        return param_entfull;
    }

    String getEnterpriseExt() {
        return param_entext;
    }

    public ArrayList<ProvisioningRacDeviceEntry> getDeviceList() {
        // Returns the field itself, so changes by the caller affect findExistingDevice and
        // findPrimaryDevice.
        return param_device_list;
    }

    public CloudLinkToken getCloudLinkToken() {
        return param_cloudlink_token;
    }

    public static String getErrorDescription(int responseCode) {
        // Same as the two-argument form with no remote server, so any address shown in the message
        // comes from configuration.
        return getErrorDescription(responseCode, "");
    }

    public static String getErrorDescription(int responseCode, String remoteServer) {
        // Builds a user-facing message for a provisioning or tunnel result code. It returns an
        // empty string when RegisterService is not running or the code has no message, and callers
        // treat an empty result as "no meaningful description".
        String errorDescription = "";
        if (RegisterService.getService() == null) {
            return errorDescription;
        }

        int stringId = -1;
        // Network errors and codes 14 and 15 give the server-address alert. When no remoteServer
        // is passed, the address is the first non-empty value of remote FQDN, remote address,
        // local FQDN and local address in configuration; for example, with only the local address
        // set, that address is named. Code 15 is also what the proxies' null responses are
        // recorded as.
        if ((RASTunnel.isNetworkError(responseCode)) || (responseCode == 14) || (responseCode == 15)) {
            if (TextUtils.isEmpty(remoteServer)) {
                remoteServer = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS_FQDN);
                if (TextUtils.isEmpty(remoteServer)) {
                    remoteServer = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS);
                    if (TextUtils.isEmpty(remoteServer)) {
                        remoteServer = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS_FQDN);
                        if (TextUtils.isEmpty(remoteServer)) {
                            remoteServer = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS);
                        }
                    }
                }
            }
            errorDescription = RegisterService.getService().getString(R.string.alert_provision_failed_server_address, remoteServer);
        } else if ((responseCode == 100) || (responseCode == 401) || (responseCode == 403)) {
            stringId = R.string.rast_response_unauthorized;
        }

        if (stringId != -1) {
            errorDescription = RegisterService.getService().getString(stringId);
        }

        return errorDescription;
    }

    /**
     * Prepares data required for provisioning. Values that are not set yet are taken from the
     * configuration.
     *
     * @param retrieveNewPassword - whether the password is loaded (and decrypted) from the
     * configuration parameter DB.
     */
    public void prepareProvisionData(boolean retrieveNewPassword) {
        // Values already given by a setter or by parseParamsFromUri take priority; only empty
        // fields are filled from configuration.
        String tempStr = null;
        /* Username */
        if (TextUtils.isEmpty(param_username)) {
            param_username = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID);
        }

        /* Password */
        if (retrieveNewPassword) {
            // During an upgrade to SMCTMT the password comes from the CAS password key, otherwise
            // from the client password key. Both hold encrypted text, which smrProvisioningConfig
            // writes with the same password, hence the decryption.
            if (RADialer.mIsUpgradeToSMCTMT) {
                tempStr = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_CAS_USR_PASSWD);
            } else {
                tempStr = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CLIENT_USR_PASSWD);
            }
            // When retrieveNewPassword is false, param_password keeps whatever a setter or the URI
            // gave it.
            param_password = AxUtils.decryptData(tempStr);
        }

        /* Cell number; only prepared when a phone permission is granted */
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // Any one of the three phone permissions is enough. Unlike the other fields, an already
        // set mobile number is replaced by the configured one when a permission is granted.
        // Without a permission, the field keeps its previous value.
        if (AppPermissionManager.getCurrentInstance().isReadSmsStatePermissionGranted(RADialerApp.theApp.getApplicationContext()) ||
                AppPermissionManager.getCurrentInstance().isReadPhoneNumberPermissionGranted(RADialerApp.theApp.getApplicationContext()) ||
                AppPermissionManager.getCurrentInstance().isReadPhoneStatePermissionGranted(RADialerApp.theApp.getApplicationContext())) {
            tempStr = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_DEV_CELLNUM);
            param_mobile_number = PhoneNumberUtils.formatForDisplay(tempStr);
        }

        /* Local server address */
        if (TextUtils.isEmpty(param_server)) {
            // Fallback order for the local server is the user-entered address, the bootstrap
            // server, the local FQDN and then the local address. completeProvision stores the
            // entered server as the first of these.
            param_server = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_USER_ENTERED_ADDRESS);
            if (TextUtils.isEmpty(param_server)) {
                param_server = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_BOOTSTRAPSERVER_ADDRESS);
                if (TextUtils.isEmpty(param_server)) {
                    param_server = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS_FQDN);
                    if (TextUtils.isEmpty(param_server)) {
                        param_server = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS);
                    }
                }
            }
        }

        /* Remote server address */
        if (TextUtils.isEmpty(param_remote_server)) {
            // The remote FQDN is preferred over the remote IP address.
            param_remote_server = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS_FQDN);
            if (TextUtils.isEmpty(param_remote_server)) {
                param_remote_server = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS);
            }
        }

        /* Remote server port */
        if (param_remote_port <= 0) {
            // The port comes from configuration only when none was given. A configured value of -1
            // or less falls back to 443. A configured 0 is kept as 0, because only values of -1 or
            // less are replaced.
            param_remote_port = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_RAST_TCP_PORT);
            if (param_remote_port <= -1) {
                param_remote_port = 443;
            }
        }
    }

    /**
     * Tests whether an HTTPS URL can be reached.
     *
     * @param serverAddress URL to be tested
     * @param verifySSLCertificate set this to false to overcome SSL exception related with unmatched SSL certificate
     * @param verifyHostname true to verify if hostname match with SSL certificate
     * @return connection test result.
     *
     * CONNECTION_TEST_YES, the server answered with 200 or 400
     * CONNECTION_TEST_INVALID_CERTIFICATE, the SSL handshake or certificate check failed; the
     *           certificate is kept as pending
     * CONNECTION_TEST_UNREACHABLE, the connection timed out
     * CONNECTION_TEST_NO, any other result
     */
    private int checkUrlAddressReachable(String serverAddress, boolean verifySSLCertificate, boolean verifyHostname) {
        // The factory is created per call. When certificate verification is on, it is installed on
        // the connection, and after an SSL failure its getPendingCert() supplies the certificate
        // kept in mPendingCert.
        MySSLSocketFactory.NativeSSLSocketFactory socketFactory = new MySSLSocketFactory.NativeSSLSocketFactory();

        HttpsURLConnection urlConnection = null;
        int responseCode = 0;
        mPendingCert = null;
        String urlString = new String();
        try {
            urlString = serverAddress;
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            // The connection returned by the instrumentation call is used as an
            // HttpsURLConnection, so callers pass https URLs.
            urlConnection = (HttpsURLConnection) URLConnectionInstrumentation.openConnection(connection);
            urlConnection.setRequestProperty("User-Agent", "Android Application");
            urlConnection.setRequestProperty("Connection", "close");
            // Both timeouts are REQUEST_TIME_LIMIT (5000 ms). Redirects are not followed, so a 3xx
            // answer ends as CONNECTION_TEST_NO.
            urlConnection.setConnectTimeout(REQUEST_TIME_LIMIT);
            urlConnection.setReadTimeout(REQUEST_TIME_LIMIT);
            urlConnection.setInstanceFollowRedirects(false);
            if (verifySSLCertificate) {
                urlConnection.setSSLSocketFactory(socketFactory.get(false));
            }
            if (!verifyHostname) {
                // Only refreshLocalServerCert turns hostname checking off, so it can still capture
                // a certificate issued for another name.
                urlConnection.setHostnameVerifier(SyncHttp.DO_NOT_VERIFY);
            }
            urlConnection.connect();

            responseCode = urlConnection.getResponseCode();

            AxUtils.safeLog(Log.INFO, 1, "ProvisionHelper.checkUrlAddressReachable(): Connect:" + urlString + " - sslVerify:" + verifySSLCertificate + " responseCode=" + responseCode + "\n");

            // A 400 is accepted as well as a 200, so a server that rejects the bare request still
            // counts as reachable. Any other status falls through to CONNECTION_TEST_NO.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                return CONNECTION_TEST_YES;
            }
        } catch (Exception e) {
            // The status is read again because a response code may still be available after an
            // exception. -1 records that none could be read, including when urlConnection was
            // never assigned.
            try {
                responseCode = urlConnection.getResponseCode();
            } catch (Exception ee) {
                responseCode = -1;
            }
            AxUtils.safeLog(Log.INFO, 1, "ProvisionHelper.checkUrlAddressReachable(): Exception while connect:" + urlString + " - sslVerify:" + verifySSLCertificate + " responseCode=" + responseCode + " ex:" + e.toString() + "\n");

            // A 404 takes priority over the exception type. SSL handshake and certificate errors
            // keep the pending certificate, and timeouts report UNREACHABLE. Other exceptions,
            // such as a refused connection, fall through to CONNECTION_TEST_NO.
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                return CONNECTION_TEST_NO;
            } else if (e instanceof SSLHandshakeException || e instanceof CertificateException) { // ssl problem
                mPendingCert = socketFactory.getPendingCert();
                return CONNECTION_TEST_INVALID_CERTIFICATE;
            } else if (e instanceof SocketTimeoutException) {    // response timed out
                return CONNECTION_TEST_UNREACHABLE;
            }
		} finally {
            // Runs on every path, including the early returns, so the connection is never left
            // open.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return CONNECTION_TEST_NO;

    }

    /**
     * Try to connect ABC server
     * @return connection test result of checkUrlAddressReachable; the server certificate of a failed
     * SSL check is kept as the pending ABC certificate.
     */
    public int abcConnectionTest() {
        int retCode = CONNECTION_TEST_NO;

        String domain = "https://" + param_entered_server + "/shoreauth/userauth";

        retCode = checkUrlAddressReachable(domain, true, true);
        // Copied right away, because any later check resets mPendingCert.
        mPendingABCServerCert = mPendingCert;

        return retCode;

    }

    public boolean trustPendingABCCert() {
        // Converts the pending ABC certificate to PEM and saves it with TransMgrApi.SaveCert under
        // both 9 and 2. It returns false, saving nothing, when the conversion gives null. It
        // relies on an earlier abcConnectionTest having captured a certificate.
        boolean result = true;
        String  certContent = CommonUtils.getX509CertInPEMformat((X509Certificate) mPendingABCServerCert);
        if (certContent != null) {
            TransMgrApi.SaveCert(9, certContent);
            TransMgrApi.SaveCert(2, certContent);
        } else {
            result = false;
        }

        return result;

    }

    /**
     * checks whether smr is reachable locally
     * @return true if the local server answered within REQUEST_TIME_LIMIT
     */
	public static boolean smrLocalReachable() {
		// Uses the 5000 ms limit, so a slow but answering local server still counts as reachable.
		return smrLocalReachable(REQUEST_TIME_LIMIT);
	}
	
	/**
    * checks whether smr is local
    * @return true if the local server answered within REQUEST_TIME
    */
	public static boolean smrIsLocal() {
		// Uses the shorter 2000 ms limit. A server whose connect takes 3000 ms therefore passes
		// smrLocalReachable() but fails smrIsLocal().
		return smrLocalReachable(REQUEST_TIME);
	}


	/**
	 * Builds a temporary helper whose context comes from the running RegisterService, and whose
	 * entered server is the configured local address RA_S_RASERVER_ADDRESS.
	 */
	public static boolean smrLocalReachable(int time){
		boolean result = false;

        ProvisionHelper provisionHelper = new ProvisionHelper(null);
        provisionHelper.setEnteredServer(configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS));
        // 1 is CONNECTION_TEST_YES. Every other result, including no network, counts as not
        // reachable.
        if (1 == provisionHelper.smrLocalConnectionTest(time)) {
            result = true;
        }

        return result;

    }


	/**
     * checks whether SMR is local.
     * @return CONNECTION_TEST_YES, CONNECTION_TEST_NO, CONNECTION_TEST_UNREACHABLE or
     * CONNECTION_TEST_NO_NETWORK_CONNECTIVITY
     */
    public int smrLocalConnectionTest(){
    	// Uses REQUEST_TIME_LIMIT, the same 5000 ms as smrLocalReachable().
    	return smrLocalConnectionTest(REQUEST_TIME_LIMIT);
    }

    /**
     * Fetches the certificate of the local server and stores it as a local server certificate.
     */
    public void refreshLocalServerCert() {
        // Checks the certificate but not the hostname. A certificate failure leaves the server's
        // certificate in mPendingCert, which is then registered as a local server certificate.
        // When the handshake succeeds, mPendingCert stays null and nothing is added.
        String domain =   "https://"+ param_entered_server +"/admin/prov/prov";
        checkUrlAddressReachable(domain, true, false);
        if (mPendingCert != null) {
            TransMgrApi.addLocalServerCert(CommonUtils.getX509CertInPEMformat((X509Certificate)mPendingCert));
        }
    }

    /**
     * check whether smr is the local server
     * @param time_out the time used over this will be treated as remote
     * @return connection test result
     */
    public int smrLocalConnectionTest(int time_out){


        // Uses plain HTTP on the provisioning path of the entered server, with time_out applied to
        // the connect and the read separately.
        int retCode = CONNECTION_TEST_NO;

        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // Without an active, connected network no request is made and NO_NETWORK_CONNECTIVITY is
        // returned.
        if (networkInfo != null && networkInfo.isConnected()) {

            String uriString = "http://" + param_entered_server + "/admin/prov/prov";

            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(uriString);
                URLConnection connection = url.openConnection();
                httpURLConnection = (HttpURLConnection) URLConnectionInstrumentation.openConnection(connection);
                httpURLConnection.setRequestProperty("User-Agent", "Android Application");
                httpURLConnection.setRequestProperty("Connection", "close");
                httpURLConnection.setConnectTimeout(time_out);
                httpURLConnection.setReadTimeout(time_out);
                httpURLConnection.setInstanceFollowRedirects(false);
                httpURLConnection.connect();

                int responseCode = httpURLConnection.getResponseCode();

                // Both 200 and 500 count as reaching the server. Other codes, such as a redirect,
                // give CONNECTION_TEST_NO.
                if ((responseCode == HttpURLConnection.HTTP_OK) || (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR)) {
                    retCode = CONNECTION_TEST_YES;
                    AxLog.i("ProvisionHelper.smrLocalConnectionTest(): Successfully contacted server. serverAddress=%s\n", param_entered_server);

					// On success the HTTPS certificate of the same host is fetched too, so a
					// successful test makes a second request with its own 5000 ms limits.
					refreshLocalServerCert();
				} else {
                    AxLog.w("ProvisionHelper.smrLocalConnectionTest(): Unexpected responseCode, expected %d. urlAddress=%s responseCode=%d\n", HttpURLConnection.HTTP_OK, uriString, responseCode);
                    retCode = CONNECTION_TEST_NO;
                }
            }
            catch (Exception e) {

                // Any exception, not only a timeout, counts as UNREACHABLE here, unlike
                // checkUrlAddressReachable, which reports only timeouts that way.
                AxLog.d("ProvisionHelper.smrLocalConnectionTest(): Server not reachable. urlAddress=%s e=%s\n", uriString, e.toString());
                retCode = CONNECTION_TEST_UNREACHABLE;

            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }

        }
        else {
            AxLog.w("ProvisionHelper.smrLocalConnectionTest(): No network connectivity.\n");
            retCode = CONNECTION_TEST_NO_NETWORK_CONNECTIVITY;
        }

        return retCode;
    }

    /**
     * If not already connected, starts tunnel using either ticket or password.
     * @return - tunnel started successfully or already connected
     */
    public boolean ensureTunnelConnected() {
        // When a tunnel is already connected, nothing is started and mProvisionResult is left as
        // it was.
        RASTunnel raTunnel = new RASTunnel();

        if (!raTunnel.IsTunnelConnected()) {
            int result;
            // A ticket takes precedence over the password. With neither set, the password start is
            // called with null.
            if (param_ticket != null) {
                result = raTunnel.StartTunnelWithTicket(param_ticket);
            } else if(param_password != null){
                result = raTunnel.StartTunnelWithPassword(param_password);
            } else {
                result = raTunnel.StartTunnelWithPassword(null);
            }

            // The raw tunnel result replaces mProvisionResult, so after a successful start it
            // holds 200, not 0. Callers rely on the boolean result or on a later server step to
            // reset it.
            mProvisionResult = result;
            mProvisionResultReason = getErrorDescription(result);
            if (result != 200) {
                AxLog.d("ProvisionHelper.ensureTunnelConnected(): Failed to create tunnel. responseCode=" + result + "\n");
                return false;
            }
        }

        return true;
    }

    /**
     * Get resolved IPv4 address for input hostname.
     *
     * @param hostname
     * @return the first IPv4 address, or an empty string if the hostname can not be resolved
     */
    private String getResolvedAddress(String hostname) {
        // Returns the first resolved address whose text has a dot and no colon, that is, an IPv4
        // literal. A host with only IPv6 addresses therefore gives an empty string.
        String remoteAddr = "";

        try {
            InetAddress[] addresses = InetAddress.getAllByName(hostname);
            boolean ipv4AddrFound = false;
            for (InetAddress addr : addresses) {
                String hostAddr = addr.getHostAddress();
                if ((hostAddr != null)&&(hostAddr.contains("."))&&(!hostAddr.contains(":"))) {
                    ipv4AddrFound = true;
                    remoteAddr = hostAddr;
                    break;
                }
            }
            // Having no IPv4 address is handled like an unresolvable host. mProvisionResult
            // becomes 1001 and the reason names the host, and callers detect the failure by the
            // empty result.
            if (!ipv4AddrFound) {
                throw new UnknownHostException();
            }
        } catch (UnknownHostException e) {
            mProvisionResult = SERVER_ADDRESS_CAN_NOT_RESOVLE;
            mProvisionResultReason = mContext.getString(R.string.provision_server_address_can_not_resolve, hostname);
            AxLog.e("ProvisionHelper.getResolvedAddress(): " + mProvisionResultReason + "\n");
        }

        return remoteAddr;
    }

    /**
     * Probes whether remoteServer supports TMT. It temporarily points the configured remote
     * address at that server on port 443, starts a tunnel and tries to open a test flow.
     */
    public Integer tmtFeatureTest(String remoteServer) {
        int result = TMT_TEST_NETWORK_ERROR;
        String resolvedHostAddress = getResolvedAddress(remoteServer);
        AxLog.e("ProvisionHelper.tmtFeatureTest() - address:" + remoteServer + " - resolvedAddress:" + resolvedHostAddress + "\n");
        if (!TextUtils.isEmpty(resolvedHostAddress)) {
            // Back up previous values.
            String previousAddr = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS, "");
            // The port is saved and later restored through the string accessors, the same ones
            // used to set it to 443 below.
            String previousAddrFQDN = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS_FQDN, "");
            String previousPort = configMgr.getStringValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_RAST_TCP_PORT, "");

            // Point the tunnel at the resolved remote server on port 443.
            configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS, resolvedHostAddress);
            // The FQDN key gets the original name only when it differs from the resolved address.
            // If remoteServer is already an IPv4 literal, resolution returns it unchanged and the
            // FQDN is cleared.
            configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS_FQDN, (!resolvedHostAddress.equals(remoteServer))?remoteServer:"");
            configMgr.setStringValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_RAST_TCP_PORT, String.valueOf(443));

            // The username is written before the tunnel starts, and it is not restored when the
            // test fails.
            configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID, param_username);

            // ensureTunnelConnected does nothing when a tunnel is already connected, so an
            // existing tunnel is reused rather than one to the new address.
            if (!ensureTunnelConnected()) {
                if (RASTunnel.isNetworkError(mProvisionResult)) {
                    AxLog.e("ProvisionHelper.tmtFeatureTest(): Failed with network.\n");
                    result = TMT_TEST_NETWORK_ERROR;
                } else {
                    result = TMT_TEST_NO;
                    AxLog.e("ProvisionHelper.tmtFeatureTest(): Failed.\n");
                }
            } else {
                // Tunnel open. Try a flow forwarding port 443 to see whether the SMR supports TMT.
                RASTunnel raTunnel = new RASTunnel();
                // A flow id of -1 means no flow was opened. Its error then chooses between a
                // network error and a plain no.
                RASTunnel.FlowResponse flowResponse = raTunnel.openFlow(56, 0, "127.0.0.1", 443);
                if (flowResponse.id != -1) {
                    // SMR is a supported TMT version.
                    AxLog.d("ProvisionHelper.tmtFeatureTest(): Success open flow. SMR seem to be supported TMT feature.\n");
                    raTunnel.closeFlow(flowResponse.id);
                    param_server = "127.0.0.1";
                    param_remote_server = remoteServer;
                    param_remote_port = 443;
                    result = TMT_TEST_YES;
                } else {
                    // Error 498 is classed as a network error, so the result stays
                    // TMT_TEST_NETWORK_ERROR rather than TMT_TEST_NO.
                    if (flowResponse.error == 498) {
                        result = TMT_TEST_NETWORK_ERROR;
                        AxLog.e("ProvisionHelper.tmtFeatureTest(): Flow response refused.\n");
                    } else {
                        result = TMT_TEST_NO;
                        AxLog.e("ProvisionHelper.tmtFeatureTest(): Failed.\n");
                    }
                }
            }
            // Configuration is restored on every outcome other than YES, so only a successful test
            // leaves the new remote address and port in place.
            if (result != TMT_TEST_YES) {
                // We tried, and have failed.
                configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS, previousAddr);
                configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS_FQDN, previousAddrFQDN);
                configMgr.setStringValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_RAST_TCP_PORT, previousPort);
            }
        } else {
            // Resolution failed, so no configuration was changed. getResolvedAddress has already
            // set 1001 and its reason.
            result = TMT_TEST_NETWORK_ERROR;
            AxLog.e("ProvisionHelper.tmtFeatureTest(): Failed to resolve hostname.\n");
        }
        return result;
    }

    /**
     * Stores the server addresses, connects the tunnel for remote provisioning (or stops it for local
     * provisioning), retrieves the app provisioning data from the SMR and selects the device to provision.
     */
    public void smrProvisioning (boolean isRemote) {
        // Recorded first because smrProvisioningConfig reads param_remote later to decide whether
        // the SOAP tunnel is forced.
        setRemote(isRemote);

        // Network selection mode is 0 without a running service or ComManager, 2 when Wi-Fi is
        // enabled, and 1 otherwise. The value is written to configuration for this attempt and is
        // not reset by this class.
        int mode = 1;
        if (RegisterService.getService() != null && RegisterService.getService().getComManager() != null) {
            if (RegisterService.getService().getComManager().isWiFiEnabled()) {
                mode = 2;
            }
        } else {
            mode = 0;
        }

        AxLog.d("ProvisionHelper.smrProvisioning(): Changing the network selection mode during the provisioning attempt. %s=%d \n", configParams.RA_I_COMM_NETWORK_SELECTION_MODE, mode);
        configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_NETWORK_SELECTION_MODE, mode);

        // A missing MAC address aborts with code 1000 before any server configuration is written.
        String macAddress = AxDevice.getMacAddress(mContext);
        if ((macAddress == null) || (macAddress.length() == 0)) {
            mProvisionResult = LOCAL_MAC_ADDRESS_MISSING;
            mProvisionResultReason = mContext.getString(R.string.provision_local_mac_missing);
            AxLog.e("ProvisionHelper.smrProvisioning(): " + mProvisionResultReason + " WiFi radio is probably off.\n");
            return;
        }
        ProvisioningRacAppRsp rsp = null;

        {   /* Start of Tunnel and Webservices & Proxy Configuration Block */
            // The username and local server go into configuration first, and the local FQDN is
            // cleared. If a later step fails, these values stay written.
            configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID, param_username);

            AxLog.d("ProvisionHelper.smrProvisioning(): Setting server address during the provisioning. %s='%s' \n", configParams.RA_S_RASERVER_ADDRESS, param_server);
            configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS, param_server);
            configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS_FQDN, "");

            if (param_remote) {
                String remoteServerAddr = param_remote_server;

                // When the remote server can't be resolved, getResolvedAddress has already set
                // 1001 and its reason, so returning is enough.
                String remoteServerFQDN = getResolvedAddress(remoteServerAddr);
                if (remoteServerFQDN.equals("")) {
                    return;
                }

                String remoteServerFQDNString = "";
                // As in tmtFeatureTest, the FQDN key keeps the entered name only when it differs
                // from the resolved IPv4 address.
                if (!TextUtils.equals(remoteServerFQDN, remoteServerAddr)) {
                    remoteServerFQDNString = remoteServerAddr;
                }

                AxLog.d("ProvisionHelper.smrProvisioning(): Setting remote server address and tunnel in preparation for provisioning. %s='%s' %s='%s' \n", configParams.RA_S_RASERVER_REMOTE_ADDRESS, remoteServerFQDN, configParams.RA_S_RASERVER_REMOTE_ADDRESS_FQDN, remoteServerFQDNString);

                // Apply steering ip, fqdn, port
                configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS, remoteServerFQDN);
                configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS_FQDN, remoteServerFQDNString);
                configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_RAST_TCP_PORT, param_remote_port);

                // End of apply steering values

                configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_FORCE_SOAP_TUNNEL, 1);

                // On failure, mProvisionResult and its reason come from ensureTunnelConnected.
                if (!ensureTunnelConnected()) {
                    return;
                }
            } else {
                // Clear steering ip, fqdn, port
                configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS, "");
                configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS_FQDN, "");
                // not clearing remote port

                configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_FORCE_SOAP_TUNNEL, 0);

                // For local provisioning the remote address and FQDN are cleared, but the port is
                // kept. Any connected tunnel is stopped so the request goes to the local server.
                RASTunnel raTunnel = new RASTunnel();
                if (raTunnel.IsTunnelConnected()) {
                    raTunnel.StopTunnels();
                }
            }

            String smrTicket = param_ticket;

            // Use the stored ticket if there isn't one
            if (TextUtils.isEmpty(smrTicket)) {
                // Without an explicit ticket, the one returned by TransMgrApi.GetCert(5) is sent.
                smrTicket = TransMgrApi.GetCert(5);
            }

            // Gets the app provisioning data. A null response is recorded as code 15, which
            // getErrorDescription turns into the server-address message.
            rsp = TransMgrApi.ProvisioningGetRacAppProxy(param_server, param_username, null, param_password, smrTicket);
            if (rsp == null) {
                mProvisionResult = 15;
                mProvisionResultReason = getErrorDescription(15);
                AxLog.e("ProvisionHelper.smrProvisioning(): Failed. " + mProvisionResultReason + "\n");
                return;
            }

            // A non-zero status uses getErrorDescription's text when it has one, otherwise the
            // server's own reason, and the chosen text is then passed through LocalizationManager.
            mProvisionResult = rsp.getStatus();
            if(mProvisionResult != 0) {
                // See if getErrorDescription() would return us anything meaningful
                mProvisionResultReason = getErrorDescription(rsp.getStatus());
                if (TextUtils.isEmpty(mProvisionResultReason)) {
                    // Nope, then use the one that the provisioning object had
                    mProvisionResultReason = rsp.getStatusReason();
                }
                AxLog.e("ProvisionHelper.smrProvisioning(): Failed. provisionResult=" + mProvisionResult + " provisionResultReason=" + mProvisionResultReason + "\n");
                mProvisionResultReason = LocalizationManager.getInstance(mContext).getLocalizeProvisionErrorMessage(mProvisionResultReason);
                return;
            }

            String enterpriseFullNumber = rsp.getEntNum();
            // Enterprise numbers from the server replace earlier values only when non-empty, so
            // numbers given in the URI survive an empty response.
            if ((enterpriseFullNumber != null) && (enterpriseFullNumber.length() > 0)) {
                param_entfull = enterpriseFullNumber;
            }

            String enterpriseExtension = rsp.getDirNum();
            if ((enterpriseExtension != null) && (enterpriseExtension.length() > 0)) {
                param_entext = enterpriseExtension;
            }

            // These limits and the list drive the device-id choice at the end of this method.
            param_max_allowed_device_count = rsp.getMaxAllowedDeviceCount();
            param_device_overwrite_allowed = rsp.getDeviceOverwriteAllowed();
            param_device_list = rsp.getDevList();

            // Store valid server address.
            AxLog.i("ProvisionHelper.smrProvisioning(): Success. response={localServer=" + rsp.getLocalAddr() + " localFQDN=" + rsp.getLocalFqdn() + " remoteServer=" + rsp.getRemoteAddr() + " remoteFQDN=" + rsp.getRemoteFqdn() + " enterpriseFullNumber=" + rsp.getEntNum() + " enterpriseExtension=" + rsp.getDirNum() + "}\n");
            // A missing local address leaves the value written earlier from param_server in place.
            if (rsp.getLocalAddr() != null) {
                configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS, rsp.getLocalAddr());
            } else {
                AxLog.w("ProvisionHelper.smrProvisioning(): Local server name not part of the server response. Using the server address the user entered instead. " + configParams.RA_S_RASERVER_ADDRESS + "=" + param_server + "\n");
            }

            String localServerFQDNString = rsp.getLocalFqdn();
            // Unlike the local address, a missing local FQDN, remote address or remote FQDN
            // overwrites configuration with an empty string.
            if (rsp.getLocalFqdn() == null) {
                localServerFQDNString = "";
                AxLog.w("ProvisionHelper.smrProvisioning(): Local server FQDN not part of the server response. Setting it to blank.\n");
            }
            configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS_FQDN, localServerFQDNString);

            // Do remote server
            String remoteServer = rsp.getRemoteAddr();
            if (remoteServer == null) {
                remoteServer = "";
                AxLog.w("ProvisionHelper.smrProvisioning(): Remote server address not part of the server response. Setting it to blank.\n");
            }
            configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS, remoteServer);

            String remoteServerFQDNString = rsp.getRemoteFqdn();
            if (rsp.getRemoteFqdn() == null) {
                remoteServerFQDNString = "";
                AxLog.w("ProvisionHelper.smrProvisioning(): Remote server FQDN not part of the server response. Setting it to blank.\n");
            }

            configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS_FQDN, remoteServerFQDNString);

            // The port is only replaced by a positive value from the response.
            if (rsp.getRemoteTcpPort() > 0) {
                configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_RAST_TCP_PORT, rsp.getRemoteTcpPort());
            }

            // Looks for this phone in the returned list by IMEI or MAC. Its label and cell number
            // then fill any of those fields that were not given.
            ProvisioningRacDeviceEntry existingDevice = findExistingDevice();

            if (TextUtils.isEmpty(param_device_label)) {
                if (existingDevice != null) {
                    param_device_label = existingDevice.getDevLabel();
                }

                if (TextUtils.isEmpty(param_device_label)) {
                    // The device model name is the last resort when neither the input nor a
                    // matching entry supplies a label.
                    param_device_label = AxDevice.getDeviceModelName();
                }
            }

            if (TextUtils.isEmpty(param_mobile_number)) {
                if (existingDevice != null) {
                    param_mobile_number = existingDevice.getCellNumber();
                }

                // The number is formatted even when no device matched, so an empty or null number
                // also goes through formatForDisplay.
                param_mobile_number = PhoneNumberUtils.formatForDisplay(param_mobile_number);
            }

            // A matching device keeps its id. Otherwise, with a non-empty list: at the limit
            // without overwrite the attempt fails with -1; at the limit, or below it with
            // overwrite allowed, the primary device's id is reused; below the limit without
            // overwrite the id stays null. For example, with max 3 and overwrite off, a list of 3
            // fails and a list of 2 leaves the id null.
            param_device_id = null;
            if (existingDevice != null) {
                param_device_id = existingDevice.getDevId();
            } else if (getDeviceListSize() != 0) {
                if (getDeviceListSize() == param_max_allowed_device_count) {
                    if (!param_device_overwrite_allowed) {
                        // Device limit reached and overwriting is not allowed.
                        mProvisionResult = -1;
                        mProvisionResultReason = mContext.getString(R.string.device_selection_max_limit_error);
                        return;
                    }
                    ProvisioningRacDeviceEntry primaryDevice = findPrimaryDevice();
                    param_device_id = (primaryDevice != null) ? primaryDevice.getDevId() : null;
                } else if (param_device_overwrite_allowed) {
                    ProvisioningRacDeviceEntry primaryDevice = findPrimaryDevice();
                    param_device_id = (primaryDevice != null) ? primaryDevice.getDevId() : null;
                }
            }
        }

    }

    /**
     * Returns the first entry whose IMEI or MAC equals this device's. Empty identifiers never
     * match, and null entries are skipped. Without a running RegisterService there is no IMEI, so
     * null is returned.
     */
    private ProvisioningRacDeviceEntry findExistingDevice() {
        if ((param_device_list == null) || (RegisterService.getService() == null)) {
            return null;
        }

        String imei = RegisterService.getService().getAxDevice().getIMEI();
        String macAddr = AxDevice.getMacAddress(mContext);

        for (ProvisioningRacDeviceEntry entry : param_device_list) {
            if (entry == null) {
                continue;
            }

            if (((!TextUtils.isEmpty(imei)) && (imei.equals(entry.getImei()))) ||
                    ((!TextUtils.isEmpty(macAddr)) && (macAddr.equals(entry.getMac())))) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Returns the first entry flagged as primary, or null when none is flagged or the list is
     * null.
     */
    private ProvisioningRacDeviceEntry findPrimaryDevice() {
        if (param_device_list != null) {
            for (ProvisioningRacDeviceEntry entry : param_device_list) {
                if (entry.getPrimaryDevice()) {
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * Second server step. handleProvisionSilently runs it only after smrProvisioning left
     * mProvisionResult at 0. It sends the chosen device data, fetches the client configuration,
     * and on success stores the password and presence settings.
     */
    public void smrProvisioningConfig() {
        /* Second of Remote Provisioning Block */

        if (param_remote) {
            // Remote mode forces the SOAP tunnel and requires a connected tunnel; local mode turns
            // the forcing off.
            configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_FORCE_SOAP_TUNNEL, 1);
            if (!ensureTunnelConnected()) {
                return;
            }
        } else {
            configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_FORCE_SOAP_TUNNEL, 0);
        }

        String smrTicket = param_ticket;

        // Use the stored ticket if you don't have one
        if (TextUtils.isEmpty(smrTicket)) {
            smrTicket = TransMgrApi.GetCert(5);
        }

        // Sends the values settled by smrProvisioning: extension, full number, mobile number,
        // device label, device id and the primary flag.
        GetRacProvisionRsp rsp = TransMgrApi.GetRacProvisionProxy(param_server, param_username, null, param_password, smrTicket, 0, param_entext, param_entfull, param_mobile_number, param_device_label, param_device_id, param_primary_device);
        // As in smrProvisioning, a null response becomes code 15.
        if (rsp == null) {
            mProvisionResult = 15;
            mProvisionResultReason = getErrorDescription(15);
            return;
        }

        mProvisionResult = rsp.getStatus();
        if(mProvisionResult != 0 ) {
            // Here only the server's reason is localized; text from getErrorDescription is used as
            // is.
            mProvisionResultReason = getErrorDescription(rsp.getStatus());
            if (TextUtils.isEmpty(mProvisionResultReason)) {
                mProvisionResultReason = LocalizationManager.getInstance(mContext).getLocalizeProvisionErrorMessage(rsp.getStatusReason());
            }
            return;
        }

        // Support contact details and the CAS server URL are cleared before the configuration
        // request, and they stay cleared if that request fails.
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_SUPPORT_PHONE_NUMBER, "");
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_SUPPORT_EMAIL_ADDRESS, "");
        configMgr.setStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_SERVER_URL, null);

        // Third Remote provisioning SMR Block.
        RacConfigRsp response = TransMgrApi.GetRacConfigProxy(0, true);
        // A null configuration response is also recorded as code 15.
        if(response == null){
        	mProvisionResult = 15;
            mProvisionResultReason = getErrorDescription(15);
            return;
        }else{
        	mProvisionResult = response.getStatus();
            if(mProvisionResult != 0) {
                mProvisionResultReason = getErrorDescription(response.getStatus());
                if (TextUtils.isEmpty(mProvisionResultReason)) {
                    mProvisionResultReason = LocalizationManager.getInstance(mContext).getLocalizeProvisionErrorMessage(response.getReason());
                }
                // A failed status that marks the client as disabled drops an existing provisioned
                // flag to 0. On non-MT systems it still takes the CloudLink token before
                // returning.
                if (response.getClientDisabled()) {
                    //If the config says it's disabled then disable it, but only
                    //if it is already provisioned.
                    if (RADialer.isProvisioned()) {
                        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_APP_PROVISIONED, 0);
                    }

                    if (!configMgr.isMTSystem()) {
                        CloudLinkToken.fromServer(response.getCloudlinkToken());
                    }
                }
                
                return;
            }

            // On success the CloudLink token from the response is applied on non-MT systems.
            if (!configMgr.isMTSystem()) {
            	CloudLinkToken.fromServer(response.getCloudlinkToken());
            }
        }

        // For TMT systems (isSMRNonTMT false) a UAD auth ticket is requested. A failure is only
        // logged and does not change mProvisionResult.
        if (configMgr.isSMRNonTMT() == false) {
            AbcTicketRsp ticketRsp = TransMgrApi.UadAuthTicket();
            if((ticketRsp == null) || (ticketRsp.getCode() != 0)){
                AxLog.d("smrProvisioningConfig() UadAuthTicket failed");
            }
        }

        // The password is stored encrypted under both the client and the CAS key, the two keys
        // that prepareProvisionData reads depending on RADialer.mIsUpgradeToSMCTMT.
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CLIENT_USR_PASSWD, AxUtils.encryptData(param_password));
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_CAS_USR_PASSWD, AxUtils.encryptData(param_password));
        configMgr.setPresenceConfig(param_username, param_password);
    }

    /**
     * Complete the provisioning operation. Update provision status and clean up steering data.
     * @param tmtFlag whether the TMT related configuration is stored as well
     */
    public void completeProvision(boolean tmtFlag) {

        /* Validate Provisioning.*/
        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_APP_PROVISIONED, 1);
        // These flags are set even when tmtFlag is false.
        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_RECENTLY_PROVISIONED, 1);
        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_APP_AUTOSTART, 1);
        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_APP_FIRST_RUN, 1);
        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_DONT_SHOW_REG_STATUS, 1);

        // Without tmtFlag, only the flags above are set; none of the device, network or cleanup
        // steps below run.
        if (tmtFlag == false) {
            return;
        }

        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_IS_CLIENT_SUPPORT_TMT, 1);
        // The user, line number, cell number and transfer-to-desk number come from the helper's
        // fields, so they must still hold the values used during provisioning.
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID, param_username);
        configMgr.setStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_NUMBER, param_entext);
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_DEV_CELLNUM, param_mobile_number);
        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_WIFI_SLEEP_POLICY_NOTIFICATION_SHOWN, 0);

        // Need to make sure we aren't carrying old model/devicename from previous provisioning
        String modelName = AxDevice.getDeviceModelName();
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_DEV_MODEL, modelName);

        // For Transfer to Desk "Callback" Feature.
        configMgr.setStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SIP_TRANSFER_TO_DESK, param_entext); //set default TTD to enterprise extension

        // Network defaults are applied first, then the client reverse-dial mode is copied from the
        // SMR value.
        setDefaultNetworkSelection();
        // Setting reverse dial mode to new value.
        setDefaultReverseDial();

        // Becomes the first address prepareProvisionData tries for param_server next time.
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_USER_ENTERED_ADDRESS, param_entered_server);

        // For TMT, save the ticket
        if (configMgr.isSMRNonTMT() == false && !TextUtils.isEmpty(param_ticket)) {
            // refreshSMRConfig later reads this ticket back with GetCert(4).
            TransMgrApi.SaveCert(4, param_ticket);
        }

        // Clear the Play Store install content now that provisioning has succeeded
        SharedPreferences.Editor sharedEditor = mSharedPreferences.edit();
        // Needs mSharedPreferences, and therefore a context from the constructor. commit() writes
        // the change synchronously.
        sharedEditor.remove("PlayStoreInstallContent");
        sharedEditor.commit();

        // Resets the SOAP tunnel forcing and the start-provisioning flag. getTicketFromABCServer
        // checks the latter before refreshing tickets.
        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_FORCE_SOAP_TUNNEL, 0);
        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_START_PROVISIONING, 0);

        //Clear reserved SMR config
        configMgr.setStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_SERVER_LOCAL, "");
        // The local CAS server, login port and port are cleared together.
        configMgr.setStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_SMLOGIN_PORT_LOCAL, "");
        configMgr.setStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_PORT_LOCAL, "");

        //Clear CAS credentials
        configMgr.clearCasCredentials();
        // Enable saving the password by default
        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USRER_PASSWORD_SAVE, 1);


        // Delete CMR data
        CommonUtils.deleteAllDatabase();
        // Clean local copy of cloudlinkuser config
        CloudLinkUser.deleteConfig();
        // clean the pending certs
        mPendingABCServerCert = null;

        // Runs last, after the databases and the local CloudLink user configuration were deleted.
        configMgr.updateConfigToSupportCloudLink();
    }

    public void upgradeConfigToSMCTMT()
    {
        // Marks TMT support and stores the current password, encrypted, under the client key only.
        // prepareProvisionData reads that key when mIsUpgradeToSMCTMT is false.
        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_IS_CLIENT_SUPPORT_TMT, 1);
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CLIENT_USR_PASSWD, AxUtils.encryptData(param_password));
    }

    public static void setDefaultNetworkSelection() {
        // Allows Wi-Fi, cell data and roaming connections, with voice over each, and enables Wi-Fi
        // video. Cell-data video and auto handout are turned off.
        AxLog.d("ProvisionHelper.setDefaultNetworkSelection(): Setting default values for network connection parameters during provisioning.\n");
        configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ALLOW_WIFI_CONNECTION, 1);
        configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ALLOW_DATA_CONNECTION, 1);
        configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ALLOW_ROAMING_CELLDATA_CONNECTION, 1);
        configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOICE_OVER_WIFI, 1);
        configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_CELLULAR_VOICE, 1);
        configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_ENABLE_ROAMING_CELLULAR_VOICE, 1);
        configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOICE_OVER_WIFI, 1);
        configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_CLIENT_ENABLE_VIDEO_WIFI, 1);
        configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATA, 1);
        configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_CLIENT_ENABLE_VIDEO_CELLDATA, 0);
        configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_AUTO_HANDOUT, 0);
    }

    /**
     * set reverse dial to remote setting
     */
    public static void setDefaultReverseDial() {
        // Copies the mode set by the SMR into the client setting.
        int intval = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_REVERSEDIAL_MODE);//SMR Set Value
        configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_REVERSEDIAL_CLIENT, intval);
    }

    /**
     * check and set client reverse dial; modes outside -1..2 are ignored
     */
    public static void checkAndSetClientReverseDial(int newmode) {
        // Only modes -1 through 2 are handled. When the saved SMR mode differs, that saved mode is
        // copied to the client key and RADialer records it. newmode itself is not written here:
        // saved 1 and newmode 2 leave the client key at 1.
        if ((newmode < -1) || (newmode > 2)) {
            return;
        }

        int savedMode = (int)configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_REVERSEDIAL_MODE);
        if (savedMode != newmode) {
            //Store old reverse mode
            configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_REVERSEDIAL_CLIENT, savedMode);
            RADialer.saveOldReversedialMode(RegisterService.getService());
        }
    }


    /**
     * Requests a ticket from the configured ABC server with the stored user and decrypted
     * password, using the CAS key during an upgrade and the client key otherwise. The returned
     * object always carries the ticket and error code, even when the ticket is empty.
     */
    public static AbcTicketRsp getTicketFromABCServer(){
        //initialize abc session
        String abcsServer = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_ABCSERVER_ADDRESS);
        String mUser = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID);
        String mPass = null;
        if (RADialer.mIsUpgradeToSMCTMT) { // upgrade
            mPass = AxUtils.decryptData(configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_CAS_USR_PASSWD));
        } else {
            mPass = AxUtils.decryptData(configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CLIENT_USR_PASSWD));
        }

        AxErrorCode errorCode = new AxErrorCode();

        String ticket = null;
        ABCSession session = new ABCSession(null);
        ticket = session.startWithRequestSynchronous(errorCode, mUser, mPass, abcsServer);

        AbcTicketRsp ticketRsp = new AbcTicketRsp();
        ticketRsp.setTicket(ticket);
        ticketRsp.setError(errorCode);

        // Only a non-empty ticket is saved with SaveCert(4). Follow-up ticket refreshes happen
        // only outside provisioning and on TMT systems.
        if (!TextUtils.isEmpty(ticket)) {
            TransMgrApi.SaveCert(4, ticket);
            boolean isProvisioning = configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_START_PROVISIONING, 0L) == 1L;

            if (!isProvisioning) {

                if (configMgr.isSMRNonTMT() == false) {

                    // If the refresh helper is already running, a flag defers the refresh.
                    // Otherwise both tickets are refreshed now, and failures are only logged.
                    if (RefreshingTicketHelper.getInstance().isRunning()) {
                        //If the refresh is running now, mark the flag so the tickets get refreshed later
                        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_NEED_REFRESH_CAS_TICKET, 1);
                    } else {
                        //refresh SMR CAS ticket/ XMPP ticket when got ticket from ABC
                        AbcTicketRsp response = TransMgrApi.GetABCTicket();
                        if (response.getCode() != 0) {
                            AxLog.d("getTicketFromABCServer() GetABCTicket() Failed.");
                        }

                        response = TransMgrApi.UadAuthTicket();
                        if (response.getCode() != 0) {
                            AxLog.d("getTicketFromABCServer() UadAuthTicket() Failed.");
                        }
                    }
                }
            }

        }
        return ticketRsp;
    }

    /**
     * Looks up the "smr" location at the configured ABC server with the given ticket. The raw
     * string is returned, and initProvisionSilently parses it as a URI with query parameters.
     */
    public static String getSMRParamsFromBootstrapper(String ticket) {
        String abcsServer = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_ABCSERVER_ADDRESS);
        AxErrorCode errorCode = new AxErrorCode();
        ABCSession session = new ABCSession(null);
        return session.lookupLocationSynchronous(errorCode, ticket, "smr", abcsServer);
    }

    /**
     * Uses param_ticket for the lookup, so the ticket must be set first, as refreshSMRConfig does.
     */
    public boolean initProvisionSilently() {
        AxLog.d("ProvisionHelper.initProvisionSilently()");

        //get new SMR parameter from bootstrapper
        String newSMRParams = getSMRParamsFromBootstrapper(param_ticket);

        //an empty response counts as failure
        if (TextUtils.isEmpty(newSMRParams)) {
            // An empty lookup sets -1 without a reason text.
            mProvisionResult = -1;
            AxLog.d("ProvisionHelper.initProvisionSilently() Failed to get SMR params from bootstraper.");
            return false;
        }
        // Parsed values overwrite the fields, and parameters absent from the string leave their
        // fields unchanged. If the string has no remoteaddress, the remote server stays the same
        // and the flag becomes false.
        String oldRemoteAddr = param_remote_server;
        //parse SMR parameter string
        Uri uri = Uri.parse(newSMRParams);
        parseParamsFromUri(uri);

        mIsNewSMRAddressFromBootstrap = !TextUtils.equals(oldRemoteAddr, param_remote_server);


        return true;
    }

    /**
     * Always provisions as remote and stops at the first step whose mProvisionResult is non-zero,
     * leaving the reason in mProvisionResultReason. completeProvision is not called here.
     */
    public void handleProvisionSilently() {
        AxLog.d("ProvisionHelper.handleProvisionSilently() Start silently provisioning with new SMR address.");

        //continue handle Provision logic
        smrProvisioning(true);
        if (mProvisionResult != 0) {
            AxLog.d("ProvisionHelper.handleProvisionSilently() Provision failed.");
            return;
        }

        smrProvisioningConfig();
        if (mProvisionResult != 0) {
            AxLog.d("ProvisionHelper.handleProvisionSilently() Provision CONFIG failed.");
            return;
        }

        AxLog.d("ProvisionHelper.handleProvisionSilently() Silent provisioning successfully.");

        // The ticket is copied to a final local for the thread. The tunnel start runs on a new
        // thread and its result is ignored, so this method returns before it finishes.
        final String ticket = param_ticket;
        //ensure tunnel connection after (re-)provision.

        {
            new Thread() {
                @Override
                public void run() {
                    RASTunnel raTunnel = new RASTunnel();
                    raTunnel.StartTunnelWithTicket(ticket);
                }
            }.start();

        }

    }


    /**
     * Parse Url parameters from an intent Uri.
     * @param uri
     */
    public void parseParamsFromUri(Uri uri) {
        // Splits on the first '?', then on '&', then on the first '='. Names are lower-cased and
        // values URI-decoded after splitting, so an encoded '&' inside a value survives. Pairs
        // with an empty value are skipped. For example, "?UserID=user1&isremote=auto&remoteport=x"
        // sets the username, ignores isremote and drops the unparsable port.
        if(uri == null) {
            return;
        }
        String uriString = uri.toString();

        // The '?' is escaped because split takes a regular expression. The limit 2 keeps any later
        // '?' inside the query part.
        String[] pairs = uriString.split("\\?", 2);
        //no query part, nothing to parse
        if(pairs.length != 2){
            return;
        }
        pairs = pairs[1].split("&");
        for (String pair : pairs) {
            String[] nv = pair.split("=", 2);
            // Pairs without '=' or with an empty value are skipped, so they cannot clear a field.
            if ((nv.length != 2) || (nv[1].isEmpty())) {
                continue;
            }

            String name = nv[0].toLowerCase();
            String value = Uri.decode(nv[1]);

            // Only "1" forces provisioning; any other value turns forcing off.
            if (name.equals(EXTRA_KEY_FORCE)) {
                setForceProvision(value.equals("1"));
                AxLog.d("ProvisionHelper.parseParamsFromUri(): Forced provisioning read from data parameter. extraDataForced=%s\n", (value.equals("1")) ? "TRUE" : "FALSE");

            } else if (name.equals(EXTRA_KEY_LOCAL_SERVER_ADDRESS)) {
                setServer(value);
                AxLog.d("ProvisionHelper.parseParamsFromUri(): Local server address read from data parameter. extraDataServerAddress=%s\n", value);

            } else if (name.equals(EXTRA_KEY_LOCAL_SERVER_ADDRESS_DEPRECATED)) {
                if (TextUtils.isEmpty(getServer())) {
                    setServer(value);
                    AxLog.d("ProvisionHelper.parseParamsFromUri(): Local server address read from data parameter. extraDataServerAddress=%s\n", value);
                }

            } else if (name.equals(EXTRA_KEY_REMOTE_SERVER_ADDRESS)) {
                setRemoteServer(value);
                AxLog.d("ProvisionHelper.parseParamsFromUri(): Remote server address read from data parameter. extraDataRemoteServerAddress=%s\n", value);

            } else if (name.equals(EXTRA_KEY_REMOTE_SERVER_PORT)) {
                // A port that isn't a number is ignored, and the previous port is kept.
                try {
                    setRemotePort(Integer.parseInt(value));
                    AxLog.d("ProvisionHelper.parseParamsFromUri(): Remote server port read from data parameter. extraDataRemoteServerPort=%s\n", value);
                } catch (NumberFormatException e) {
                }
            } else if (name.equals(EXTRA_KEY_USER_ID)) {
                setUsername(value);
                AxLog.d("ProvisionHelper.parseParamsFromUri(): Username read from data parameter. extraDataUsername=%s\n", value);

            } else if (name.equals(EXTRA_KEY_PW)) {
                // The password value is never logged; only a placeholder is written.
                setPassword(value);
                AxLog.d("ProvisionHelper.parseParamsFromUri(): Password read from data parameter. extraDataPassword=%s\n", "(filtered)");

            } else if (name.equals(EXTRA_KEY_IS_REMOTE)) {
                // The flag is ignored when set to "auto"
                if (!value.equals("auto")) {
                    setRemote(value.equals("1"));
                    AxLog.d("ProvisionHelper.parseParamsFromUri(): Remote Provisioning flag read from data parameter. extraDataIsRemote=%s\n", value);
                }
            } else if (name.equals(EXTRA_KEY_DEVICE_NAME)) {
                setDeviceLabel(value);
                AxLog.d("ProvisionHelper.parseParamsFromUri(): Device name read from data parameter. deviceLabel=%s\n", value);
            } else if (name.equals(EXTRA_KEY_CELL_NUMBER)) {
                setMobileNumber(value);
                AxLog.d("ProvisionHelper.parseParamsFromUri(): Cell number read from data parameter. extraDataCellNumber=%s\n", value);
            } else if (name.equals(EXTRA_KEY_ENTERPRISE_EXTENSION)) {
                setEnterpriseExt(value);
                AxLog.d("ProvisionHelper.parseParamsFromUri(): Enterprise extension read from data parameter. extraDataEnterpriseExtension=%s\n", value);
            } else if (name.equals(EXTRA_KEY_ENTERPRISE_FULL_NUMBER)) {
                setEnterpriseFull(value);
                AxLog.d("ProvisionActivity.parseParamsFromUri(): Enterprise full number read from data parameter. extraDataEnterpriseFullNumber=%s\n", value);
            }
        }
    }

    /**
     * Re-provisions silently from stored data. It takes the password from configuration and the
     * ticket from GetCert(4), then connects the tunnel, runs the bootstrap lookup and both server
     * steps. It returns false at the first failure and does not call completeProvision.
     */
    public boolean refreshSMRConfig() {
        boolean result = true;

        prepareProvisionData(true);
        // Replaces any ticket set earlier, so the silent path always uses the stored one.
        setTicket(TransMgrApi.GetCert(4));
        if (!ensureTunnelConnected()) {
            return false;
        }
        if (!initProvisionSilently()) {
            return false;
        }
        handleProvisionSilently();
        if (mProvisionResult != 0) {
            result = false;
        }
        return result;
    }

    public static String connectionTestStr(int code)
    {
        // Names used for logging. CONNECTION_TEST_UNKNOWN and any other value give
        // "(unrecognized)".
        String codeDescription = "(unrecognized)";

        switch (code)
        {
            case CONNECTION_TEST_INVALID_CERTIFICATE:
                codeDescription = "CONNECTION_TEST_INVALID_CERTIFICATE";
                break;

            case CONNECTION_TEST_NO_NETWORK_CONNECTIVITY:
                codeDescription = "CONNECTION_TEST_NO_NETWORK_CONNECTIVITY";
                break;

            case CONNECTION_TEST_UNREACHABLE:
                codeDescription = "CONNECTION_TEST_UNREACHABLE";
                break;

            case CONNECTION_TEST_NO:
                codeDescription = "CONNECTION_TEST_NO";
                break;

            case CONNECTION_TEST_YES:
                codeDescription = "CONNECTION_TEST_YES";
                break;
        }

        return codeDescription;
    }
}
