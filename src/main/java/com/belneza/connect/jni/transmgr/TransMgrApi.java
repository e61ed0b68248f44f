/*
 * Bridges the app to a native transport layer: native methods run provisioning, directory, ticket,
 * call-option and password requests and read, save or delete stored certificates and tokens,
 * returning this package's response classes or plain values. The int constants name certificate
 * slots and server enumerations. The Java helpers turn directory return codes into localized
 * messages, map certificate slots to file paths under the app's files directory, and combine
 * native certificate calls. initialize and initializeJni are the only instance methods; every
 * other member is static.
 */
package com.belneza.connect.jni.transmgr;

import android.text.TextUtils;

import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerApp;

public class TransMgrApi
{
    /**
     * Slot ids for GetCert, SaveCert, DeleteCert and getCertPath; getCertPath knows a file for six
     * of them, and the four ticket and token slots (4 to 7) give an empty path.
     */
    public static final int eClientCert = 0;
    public static final int eServerCert = 1;
    public static final int eServertHandShakeCert = 2;
    public static final int eKey = 3;
    public static final int eABCTicket = 4;
    public static final int eAccessToken = 5;
    public static final int eRefreshToken = 6;
    public static final int eCloudLinkToken = 7;
    public static final int eLocalServerCert = 8;
    public static final int eABCServerCert = 9;

    public static final int RAMP_ProvisioningDirectoryType__local = 0;
    public static final int RAMP_ProvisioningDirectoryType__ldap = 1;
    public static final int RAMP_ProvisioningDirectoryType__msad = 2;
    public static final int RAMP_ProvisioningDirectoryType__cas = 3;

    public static final int RAMP_ProvisioningApplication__radialer = 0;
    public static final int RAMP_ProvisioningApplication__racal = 1;
    public static final int RAMP_ProvisioningApplication__rainstaller = 2;
    public static final int RAMP_ProvisioningApplication__unknown = 3;

    public static final int RAMP_ProvisioningPresenceMode__disable = 0;
    public static final int RAMP_ProvisioningPresenceMode__standalone = 1;
    public static final int RAMP_ProvisioningPresenceMode__ocs = 2;
    public static final int RAMP_ProvisioningPresenceMode__xmpp = 3;
    public static final int RAMP_ProvisioningPresenceMode__ucb = 4;
    public static final int RAMP_ProvisioningPresenceMode__builtin = 5;

    /**
     * Directory codes handled by messageFromDirectoryReturnCode; 0 and 6 both give an empty
     * message there.
     */
    public static final int RAMP_DirectoryReturnCodeType__ok = 0;
    public static final int RAMP_DirectoryReturnCodeType__No_x0020Server = 1;
    public static final int RAMP_DirectoryReturnCodeType__Invalid_x0020query = 2;
    public static final int RAMP_DirectoryReturnCodeType__LDAP_x0020bind_x0020fail = 3;
    public static final int RAMP_DirectoryReturnCodeType__LDAP_x0020search_x0020fail = 4;
    public static final int RAMP_DirectoryReturnCodeType__Unspecified_x0020Error = 5;
    public static final int RAMP_DirectoryRetunrCodeType__ok_too_many_results = 6;

    /**
     * Provisioning result codes 0 to 16; nothing in this class maps them to messages.
     */
    public static final int RAMP_ProvisioningReturnCodeType__ok = 0;
    public static final int RAMP_ProvisioningReturnCodeType__User_x0020Not_x0020Found = 1;
    public static final int RAMP_ProvisioningReturnCodeType__Device_x0020Not_x0020Found = 2;
    public static final int RAMP_ProvisioningReturnCodeType__User_x0020not_x0020Authorized = 3;
    public static final int RAMP_ProvisioningReturnCodeType__Invalid_x0020Password = 4;
    public static final int RAMP_ProvisioningReturnCodeType__Invalid_x0020Server_x0020Address = 5;
    public static final int RAMP_ProvisioningReturnCodeType__Invalid_x0020Input_x0020Parameters = 6;
    public static final int RAMP_ProvisioningReturnCodeType__Could_x0020not_x0020read_x0020a_x0020disk_x0020file = 7;
    public static final int RAMP_ProvisioningReturnCodeType__Internal_x0020Server_x0020Error = 8;
    public static final int RAMP_ProvisioningReturnCodeType__Incompatible_x0020Image = 9;
    public static final int RAMP_ProvisioningReturnCodeType__CellNumber_x0020Not_x0020Unique = 10;
    public static final int RAMP_ProvisioningReturnCodeType__Directory_x0020Number_x0020Not_x0020Unique = 11;
    public static final int RAMP_ProvisioningReturnCodeType__IMEI_x0020Not_x0020Unique = 12;
    public static final int RAMP_ProvisioningReturnCodeType__IMSI_x0020Not_x0020Unique = 13;
    public static final int RAMP_ProvisioningReturnCodeType__Unspecified_x0020Error = 14;
    public static final int RAMP_ProvisioningReturnCodeType__Server_No_Response = 15;
    public static final int RAMP_ProvisioningReturnCodeType__Password_Expired = 16;

    public void initialize(String radialerPath)
    {
        initializeJni(radialerPath);
    }

    public native void initializeJni(String radialerPath);
    public static native Certificate GetCertificate();

    public static native DirectoryUserQueryRsp DirectoryUserQueryProxy(String username, String password, String name, String phone, String email, String cellNumber, String entNum, String custom, String address);
    public static native AbcTicketRsp GetABCTicket();
    /**
     * Both ticket calls return an AbcTicketRsp, whose isSuccess gives the combined verdict.
     */
    public static native AbcTicketRsp UadAuthTicket();

    public static native ProvisioningRacAppRsp ProvisioningGetRacAppProxy(String user, String pass, String serverAddress, String serverHttpPort, String appId);
    public static native GetRacProvisionRsp GetRacProvisionProxy(String user, String pass, String serverAddress, String serverHttpPort, String CellNum, int appId, String DeviceID, String mac, String imei, String imsi, String devModelName, boolean developerMode);
    /**
     * Slot-based storage: certType takes one of the e constants above.
     */
    public static native String GetCert(int certType);
    public static native void SaveCert(int certType, String cert);
    public static native void DeleteCert(int certType);
    public static native boolean SendDeRegister();
    public static native boolean PresencePasswordUpdate(String host, String login, String password);
    /**
     * Unlike PresencePasswordUpdate, which returns a boolean, this returns an int status.
     */
    public static native int CASPasswordUpdate(String host, String login, String password);
    public static native boolean SetCallOptionsProxy(String dirNumber, String mobileNumber, boolean autoAnswer, boolean mobileRinging, String mobileRingtone, boolean recordCalls, boolean doNotDisturb, boolean callWaiting);
    public static native RacConfigRsp GetRacConfigProxy(int status_percent, boolean registered);
    public static native RacImageUrlRsp GetRacImageUrlProxy(String imageVersion, int appId, String configVersion);

    /**
     * Returns a localized message for a directory return code, or an empty string when there is
     * nothing to report. Codes 1, 3 and 5 give cannot_contact_server, 2 and 4 give
     * no_matches_found, and 0, 6 or any other value, for example -1, give "". Resources come from
     * RADialer.getInstance(), which must be non-null at call time.
     */
    public static String messageFromDirectoryReturnCode(int rc)
    {
        String res = "";

        switch(rc)
        {
            case RAMP_DirectoryReturnCodeType__ok:
                break;

            case RAMP_DirectoryReturnCodeType__No_x0020Server:
                res = RADialer.getInstance().getResources().getString(R.string.cannot_contact_server);
                break;

            case RAMP_DirectoryReturnCodeType__Invalid_x0020query:
                res = RADialer.getInstance().getResources().getString(R.string.no_matches_found);
                break;

            case RAMP_DirectoryReturnCodeType__LDAP_x0020bind_x0020fail:
                res = RADialer.getInstance().getResources().getString(R.string.cannot_contact_server);
                break;

            case RAMP_DirectoryReturnCodeType__LDAP_x0020search_x0020fail:
                res = RADialer.getInstance().getResources().getString(R.string.no_matches_found);
                break;

            case RAMP_DirectoryReturnCodeType__Unspecified_x0020Error:
                res = RADialer.getInstance().getResources().getString(R.string.cannot_contact_server);
                break;
        }

        return res;
    }

    /**
     * Appends a fixed file name to the app's files directory plus "/", so eKey gives
     * filesDir/key.pem. Slots without a file (eABCTicket, eAccessToken, eRefreshToken,
     * eCloudLinkToken) and out-of-range values return "", not the directory, so callers must check
     * for an empty path. Needs RADialerApp.theApp to be set, since getFilesDir is read before the
     * switch.
     */
    public static String getCertPath(int cert_type) {
        String toCertPath = "";
        String radPath = RADialerApp.theApp.getFilesDir() + "/";

        switch (cert_type) {
            case eClientCert:
                toCertPath = radPath + "client.pem";
                break;
            case eServerCert:
                toCertPath = radPath + "server.pem";
                break;
            case eServertHandShakeCert:
                toCertPath = radPath + "server_handshake.pem";
                break;
            case eKey:
                toCertPath = radPath + "key.pem";
                break;
            case eLocalServerCert:
                toCertPath = radPath + "local_server.pem";
                break;
            case eABCServerCert:
                toCertPath = radPath + "abc_server.pem";
                break;

            default:
                break;
        }

        return toCertPath;
    }

    /**
     * Removes the server certificate, client certificate and key, in that order; the handshake,
     * local server and ABC server certificates and the tickets and tokens are left in place.
     */
    public static void DeleteClientCert() {
        DeleteCert(eServerCert);
        DeleteCert(eClientCert);
        DeleteCert(eKey);
    }

    /**
     * Appends a certificate to the local server slot rather than replacing it. Null or empty input
     * does nothing, an empty slot takes the new text alone, and otherwise the stored text becomes
     * existing plus new with no separator added. For example, adding A then B stores AB, and
     * adding A twice stores it twice, since no duplicate check is made.
     */
    public static void addLocalServerCert(String localServerCert) {
        if (!TextUtils.isEmpty(localServerCert)) {
            String existingCert = TransMgrApi.GetCert(TransMgrApi.eLocalServerCert);

            if (!TextUtils.isEmpty(existingCert)) {
                SaveCert(TransMgrApi.eLocalServerCert, existingCert + localServerCert);
            } else {
                SaveCert(TransMgrApi.eLocalServerCert, localServerCert);
            }
        }
    }
}
