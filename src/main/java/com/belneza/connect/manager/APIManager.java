/*
 * Fetches a basic configuration over HTTPS from a server at a caller-given address on port 4433.
 * It POSTs the SIP username as JSON and copies five response fields into a CMRBasicConfig. One
 * shared instance is created lazily on the first getInstance call.
 */
package com.belneza.connect.manager;

import com.belneza.connect.common.CMRBasicConfig;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.util.JsonRestClient;
import com.belneza.connect.util.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class APIManager {
    private static APIManager mInstance;

    private static String CMR_API_PORT = "4433";

    /**
     * The instance is created on first use and reused on every later call.
     */
    public static APIManager getInstance() {
        if (mInstance == null) {
            mInstance = new APIManager();
        }
        return mInstance;
    }

    /**
     * Returns null when execute() fails. Missing keys fall back to org.json's opt defaults
     * (false for booleans, "" for strings), so absent fields read as disabled or empty.
     */
    public CMRBasicConfig getBasicConfigFromCMR(String CMRIP, String SIPUserName) {
        String url = "https://" + CMRIP + ":" + CMR_API_PORT + "/scripts/basic_config/basic_config";
        CMRBasicConfig cmrBasicConfig = new CMRBasicConfig();
        JsonRestClient client = new JsonRestClient(url);

        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("username", SIPUserName);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so the method needs no throws
            // clause.
            throw new RuntimeException(e);
        }

        client.setJson(jsonParam);

        try {
            client.execute(RestClient.RequestMethod.POST);
        } catch (Exception e) {
            AxLog.d(e.toString());
            return null;
        }
        // Parsing begins only after execute has returned without throwing.
        cmrBasicConfig.setCloudlinkEnabled(client.getJSONResponse().optBoolean("cloudlink_enabled"));
        cmrBasicConfig.setMTSystem(client.getJSONResponse().optBoolean("is_mt_system"));
        cmrBasicConfig.setMobilityRouterVersion(client.getJSONResponse().optString("mobility_router_version"));
        cmrBasicConfig.setCloudlinkHost(client.getJSONResponse().optString("cloudlink_host"));
        cmrBasicConfig.setPbxType(client.getJSONResponse().optString("pbx_type"));
        return cmrBasicConfig;
    }
}
