// Stand-in for the native transport manager behind TransMgrApi and the provisioning server it
// talks SOAP with: app and device provisioning, the RAC configuration, the client image on offer,
// tickets, the certificate store, presence password changes and directory queries, answered from
// the request and enginedata.json (EngineData). The server answers only on a loopback address;
// any other gets status 15 (no response).
package com.belneza.connect.jni.transmgr;

import android.os.Build;

import com.belneza.connect.AppVersion;
import com.belneza.connect.jni.ax.AxDevice;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.stubs.engine.EngineData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

@DoNotInstrument
@Implements(TransMgrApi.class)
public class ShadowTransMgrApi {
    private static final int MAX_DEVICES = 3;

    private static Map<Integer, String> certs() {
        return EngineData.state("certs", ConcurrentHashMap::new);
    }

    /** The devices provisioned per user. */
    private static Map<String, List<ProvisioningRacDeviceEntry>> devices() {
        return EngineData.state("devices", HashMap::new);
    }

    /** The user signed in by password or by a ticket of theirs; null when neither is right. */
    private static JSONObject signIn(String userId, String password, String ticket) {
        JSONObject user = EngineData.login(userId, password);
        JSONObject ticketUser = (user == null && ticket != null && !ticket.isEmpty()) ? EngineData.ticketUser(ticket) : null;
        return (ticketUser != null && ticketUser == EngineData.user(userId)) ? ticketUser : user;
    }

    /** Status 4 (wrong password) for a known user, else 1 (user not found). */
    private static int refusal(String userId) {
        return (EngineData.user(userId) != null) ? TransMgrApi.RAMP_ProvisioningReturnCodeType__Invalid_x0020Password
                : TransMgrApi.RAMP_ProvisioningReturnCodeType__User_x0020Not_x0020Found;
    }

    /** The reason text of a refusal: its provisioning error subcode. */
    private static String reason(int status) {
        return "{\"subcode\":" + (status == TransMgrApi.RAMP_ProvisioningReturnCodeType__Invalid_x0020Password ? 1006 : 1014) + "}";
    }

    /**
     * The opening of both provisioning requests: the user signed in, or null once refuse has taken the
     * status (15, no response, off the loopback address; 1 or 4 for refused credentials) and its reason.
     */
    private static JSONObject provisioningUser(String server, String userId, String password, String ticket,
            BiConsumer<Integer, String> refuse) {
        if (!EngineData.isLoopback(server)) {
            refuse.accept(TransMgrApi.RAMP_ProvisioningReturnCodeType__Server_No_Response, null);
            return null;
        }
        JSONObject user = signIn(userId, password, ticket);
        if (user == null) {
            refuse.accept(refusal(userId), reason(refusal(userId)));
        }
        return user;
    }

    @Implementation
    protected static ProvisioningRacAppRsp ProvisioningGetRacAppProxy(String server, String userId, String unused,
            String password, String ticket) {
        ProvisioningRacAppRsp rsp = new ProvisioningRacAppRsp();
        JSONObject user = provisioningUser(server, userId, password, ticket, (status, reason) -> {
            rsp.setStatus(status);
            rsp.setStatusReason(reason);
        });
        if (user == null) {
            return rsp;
        }
        rsp.setStatus(TransMgrApi.RAMP_ProvisioningReturnCodeType__ok);
        rsp.setLocalAddr(server.trim());
        rsp.setLocalFqdn("");
        rsp.setRemoteAddr(configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS, ""));
        rsp.setRemoteFqdn("");
        rsp.setRemoteTcpPort((int) configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_RAST_TCP_PORT, 0));
        rsp.setCellNumber(user.optString("cell"));
        rsp.setEntNum(user.optString("full"));
        rsp.setDirNum(user.optString("ext"));
        rsp.setMaxAllowedDeviceCount(MAX_DEVICES);
        rsp.setDeviceOverwriteAllowed(true);
        for (ProvisioningRacDeviceEntry entry : devices().getOrDefault(user.optString("id"), new ArrayList<>())) {
            rsp.addDeviceListEntry(entry);
        }
        return rsp;
    }

    /** Registers this device for the user, under deviceId or a new id, and stores the id. */
    @Implementation
    protected static GetRacProvisionRsp GetRacProvisionProxy(String server, String userId, String unused, String password,
            String ticket, int appId, String entExt, String entFull, String mobile, String label, String deviceId,
            boolean primary) {
        GetRacProvisionRsp rsp = new GetRacProvisionRsp();
        JSONObject user = provisioningUser(server, userId, password, ticket, (status, reason) -> {
            rsp.setStatus(status);
            rsp.setReason(reason);
        });
        if (user == null) {
            return rsp;
        }
        List<ProvisioningRacDeviceEntry> list = devices().computeIfAbsent(user.optString("id"), k -> new ArrayList<>());
        if (deviceId == null) {
            deviceId = user.optString("id") + "-device-" + (list.size() + 1);
        }
        ProvisioningRacDeviceEntry entry = new ProvisioningRacDeviceEntry();
        entry.setDevLabel(label);
        entry.setDevId(deviceId);
        entry.setDeviceModelName(AxDevice.getDeviceModelName());
        entry.setRomVersion(Build.VERSION.RELEASE);
        entry.setMac(AxDevice.getMacAddress(RuntimeEnvironment.getApplication()));
        entry.setImsi("");
        entry.setImei("");
        entry.setCellNumber(mobile);
        entry.setCellNetwork("");
        entry.setPrimaryDevice(primary);
        final String id = deviceId;
        list.removeIf(e -> id.equals(e.getDevId()));
        if (primary) {
            list.forEach(e -> e.setPrimaryDevice(false));
        }
        list.add(entry);
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_DEV_ID, deviceId);
        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_RAMP_DEV_PRIMARY, primary ? 1 : 0);
        rsp.setStatus(TransMgrApi.RAMP_ProvisioningReturnCodeType__ok);
        rsp.setReason("");
        return rsp;
    }

    /**
     * Writes the server's configuration for the provisioned user; the CAS home URL is the CAS
     * server address on the CAS port the settings name.
     */
    @Implementation
    protected static RacConfigRsp GetRacConfigProxy(int statusPercent, boolean registered) {
        RacConfigRsp rsp = new RacConfigRsp();
        if (!EngineData.isLoopback(configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS))) {
            rsp.setStatus(TransMgrApi.RAMP_ProvisioningReturnCodeType__Server_No_Response);
            return rsp;
        }
        String userId = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID);
        JSONObject user = EngineData.user(userId);
        if (user == null) {
            rsp.setStatus(refusal(userId));
            rsp.setReason(reason(rsp.getStatus()));
            return rsp;
        }
        // The server's configuration, then the user's own (ticket authentication, CloudLink, router version).
        for (JSONArray config : new JSONArray[] {EngineData.root().optJSONArray("config"), user.optJSONArray("config")}) {
            for (int i = 0; config != null && i < config.length(); i++) {
                JSONArray entry = config.optJSONArray(i);
                configMgr.setStringValue(entry.optInt(0), entry.optString(1), entry.optString(2));
            }
        }
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_NAME, user.optString("name"));
        configMgr.setStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_NUMBER, user.optString("ext"));
        configMgr.setStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_ENTERPRISENUMBER, user.optString("full"));
        String casPort = configMgr.getStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_PORT);
        if (casPort != null) {
            configMgr.setStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_SERVER_URL, "http://"
                    + configMgr.getStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_SERVER) + ":" + casPort);
        }
        rsp.setStatus(TransMgrApi.RAMP_ProvisioningReturnCodeType__ok);
        return rsp;
    }

    /** Offers the image of enginedata.json when it is newer than the running version. */
    @Implementation
    protected static RacImageUrlRsp GetRacImageUrlProxy(String imageVersion, int appId, String currentVersion) {
        RacImageUrlRsp rsp = new RacImageUrlRsp();
        JSONObject image = EngineData.root().optJSONObject("image");
        String offered = image.optString("version");
        rsp.setStatus(TransMgrApi.RAMP_ProvisioningReturnCodeType__ok);
        rsp.setImageVersion(offered);
        rsp.setConfigVersion(currentVersion);
        rsp.setUpdatePriority(RacImageUrlRsp.RAMP_ProvisioningUpdatePriority__normal);
        rsp.setUpdateAvailable(AppVersion.parse(currentVersion).isLessThan(AppVersion.parse(offered)));
        rsp.setImageUrl("http://" + configMgr.getStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_SERVER) + ":"
                + configMgr.getStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_PORT) + image.optString("path"));
        return rsp;
    }

    /** An ABC ticket for the provisioned user; code 12 (credentials needed) when there is none. */
    @Implementation
    protected static AbcTicketRsp GetABCTicket() {
        AbcTicketRsp rsp = new AbcTicketRsp();
        JSONObject user = EngineData.user(configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID));
        if (user == null) {
            rsp.setCode(AbcTicketRsp.CasReturnCode_NeedCredential);
            return rsp;
        }
        rsp.setCode(AbcTicketRsp.CasReturnCode_Ok);
        rsp.setTicket(EngineData.ticket(user));
        return rsp;
    }

    /** Like GetABCTicket; the ticket is also stored as the access token the next provisioning uses. */
    @Implementation
    protected static AbcTicketRsp UadAuthTicket() {
        AbcTicketRsp rsp = GetABCTicket();
        if (rsp.getTicket() != null) {
            certs().put(TransMgrApi.eAccessToken, rsp.getTicket());
        }
        return rsp;
    }

    @Implementation
    protected static String GetCert(int certType) {
        return certs().get(certType);
    }

    @Implementation
    protected static void SaveCert(int certType, String cert) {
        certs().put(certType, cert);
    }

    /**
     * The user (host: the provisioned user id) hands the server new presence credentials; the server
     * takes them when the presence server knows that login with that password (XML-escaped, PeApi.encodeString).
     */
    @Implementation
    protected static boolean PresencePasswordUpdate(String host, String login, String encodedPassword) {
        JSONObject user = EngineData.login(login, encodedPassword.replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"));
        return user != null && user == EngineData.user(host);
    }

    /** Like PresencePasswordUpdate for the CAS credentials: 0 when the CAS user's password is right, else 1. */
    @Implementation
    protected static int CASPasswordUpdate(String host, String login, String password) {
        JSONObject user = EngineData.login(login, password);
        return user != null && user == EngineData.user(host) ? 0 : 1;
    }

    /** The users whose name, id, numbers or e-mail contain the query, ignoring case. */
    @Implementation
    protected static DirectoryUserQueryRsp DirectoryUserQueryProxy(String query, String password, String name, String phone,
            String email, String cellNumber, String entNum, String custom, String address) {
        DirectoryUserQueryRsp rsp = new DirectoryUserQueryRsp();
        String q = (query == null) ? "" : query.trim().toLowerCase();
        JSONArray users = EngineData.users();
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            String text = (u.optString("name") + " " + u.optString("id") + " " + u.optString("ext") + " " + u.optString("full")
                    + " " + u.optString("cell") + " " + u.optString("email")).toLowerCase();
            if (text.contains(q)) {
                rsp.addDirectoryUserEntry(u.optString("id"), u.optString("name"), u.optString("ext"), u.optString("full"),
                        u.optString("email"), u.optString("presence"), u.optString("cell"), "", "");
            }
        }
        rsp.setStatus(TransMgrApi.RAMP_DirectoryReturnCodeType__ok);
        rsp.setReason("");
        return rsp;
    }
}
