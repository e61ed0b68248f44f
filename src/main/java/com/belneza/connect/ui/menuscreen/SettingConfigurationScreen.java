/*
 * Shows a read-only page of version, server, network and account details. onCreate makes sure the
 * register service is initialized and shows an exit dialog if initialization failed.
 * onCreateContentView then reads each value once from configMgr, the service's device object and
 * the Wi-Fi manager and writes it into its TextView. Nothing in this class updates the values
 * after the view is created.
 */
package com.belneza.connect.ui.menuscreen;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RegisterService;
import com.belneza.connect.jni.ax.AxDevice;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

public class SettingConfigurationScreen extends RADialerMainScreenAbstract {
    public static SettingConfigurationScreen newInstance(int initParams) {
        SettingConfigurationScreen screenBase = new SettingConfigurationScreen();
        screenBase.packInitParams(initParams);
        return screenBase;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initializes the service if needed; a failed initialization is logged, shows the exit
        // dialog and returns early, while a null service is only logged and the screen carries on.
        super.onCreate(savedInstanceState);
        RegisterService service = RegisterService.getService();
        if (service != null) {
            if (!service.isInitialized()) {
                service.initialize();
            }

            if (!service.isSuccessfullyInitialized()) {
                AxUtils.safeLog(0, 1,
                        "SettingConfigurationScreen.onCreate(): Application initialization failed. Exiting.\n");
                RADialer.showExitDialog(mContext);
                return;
            }
        } else {
            AxUtils.safeLog(2, 1,
                    "SettingConfigurationScreen.onCreate(): RegisterService is NULL.\n");
        }

    }

    @Override
    public void loadHeader() {
        super.createHeader(R.layout.screen_header_common_layout);
    }

    @Override
    public void refreshActionBarContent() {
        // The back icon returns to the previous screen, and the title is set each time the action
        // bar content is refreshed.
        setIconBackAction(new ActionBar.MenuCallBack() {
            @Override
            public void doAction() {
                backToPreviousScreen();
            }
        });
        mActionBar.setPrimaryTitle(R.string.title_screen_general);

    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AxLog.d("SettingConfigurationScreen.onCreateContentView()\n");
        mRootView = inflater.inflate(R.layout.setting_configuration_screen, container, false);

        // Client version stays empty when the service or its device object is missing.
        String clientVersion = "";
        if ((RegisterService.getService() != null) && (RegisterService.getService().getAxDevice() != null)) {
            clientVersion = formatVersion(RegisterService.getService().getAxDevice().getAppVersion());
        }
        ((TextView) mRootView.findViewById(R.id.client_version)).setText(clientVersion);

        String mobilityServerVersion = configMgr.getStringValue(configMgr.RAConfigGroupCommon,
                configParams.RA_S_RAMP_CMN_IMGVERSION);
        ((TextView) mRootView.findViewById(R.id.mobility_server_version)).setText(mobilityServerVersion);

        long primaryDeviceValue = configMgr.getIntValue(configMgr.RAConfigGroupCommon,
                configParams.RA_I_RAMP_DEV_PRIMARY, 0);
        // Any positive value counts as yes; 0, the default when unset, gives no.
        String primaryDevice = getYesNoString(primaryDeviceValue > 0 ? true : false);
        ((TextView) mRootView.findViewById(R.id.primary_device)).setText(primaryDevice);

        long enableVoIPEmergencyValue = configMgr.getIntValue(configMgr.RAConfigGroupCallControl,
                configParams.RA_I_CC_ENABLE_SIP_EMERGENCY, 0);
        String voipEmergency = getAllowedString(enableVoIPEmergencyValue > 0 ? true : false);
        ((TextView) mRootView.findViewById(R.id.voip_emergency)).setText(voipEmergency);

        String maddress = configMgr.getStringValue(configMgr.RAConfigGroupCommon,
                configParams.RA_S_RASERVER_ADDRESS);
        ((TextView) mRootView.findViewById(R.id.rad_address_setting)).setText(maddress);

        // FQDN rows fall back to the plain address when the FQDN value is null or empty, e.g. an
        // empty FQDN with address x shows x.
        String maddressFqdn = configMgr.getStringValue(configMgr.RAConfigGroupCommon,
        		configParams.RA_S_RASERVER_ADDRESS_FQDN);
        ((TextView) mRootView.findViewById(R.id.rad_address_fqdn_setting)).setText(TextUtils.isEmpty(maddressFqdn) ? maddress : maddressFqdn);

        String maddressRemote = configMgr.getStringValue(configMgr.RAConfigGroupCommon,
                configParams.RA_S_RASERVER_REMOTE_ADDRESS);
        ((TextView) mRootView.findViewById(R.id.rad_address_remote_setting)).setText(maddressRemote);

        String maddressRemoteFqdn = configMgr.getStringValue(configMgr.RAConfigGroupCommon,
        		configParams.RA_S_RASERVER_REMOTE_ADDRESS_FQDN);
        ((TextView) mRootView.findViewById(R.id.rad_address_remote_fqdn_setting)).setText(TextUtils.isEmpty(maddressRemoteFqdn) ? maddressRemote : maddressRemoteFqdn);
        

        String ABCAddress = configMgr.getStringValue(configMgr.RAConfigGroupCommon,
                configParams.RA_S_ABCSERVER_ADDRESS);
        ((TextView) mRootView.findViewById(R.id.abc_address_setting)).setText(ABCAddress);

        String bootstrapAddress = configMgr.getStringValue(configMgr.RAConfigGroupCommon,
                configParams.RA_S_BOOTSTRAPSERVER_ADDRESS);
        ((TextView) mRootView.findViewById(R.id.bootstrap_address_setting)).setText(bootstrapAddress);

        // Wi-Fi rows are filled only when both the Wi-Fi manager and its connection info exist;
        // otherwise they keep the layout's text.
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                String mac = AxDevice.getMacAddress(mContext);
                ((TextView) mRootView.findViewById(R.id.mac_address)).setText(mac);

                String bssid = info.getBSSID();
                ((TextView) mRootView.findViewById(R.id.connected_bssid)).setText(bssid);

                // Android returns a UTF-8 SSID wrapped in double quotes; the quotes are stripped,
                // e.g. "Office" becomes Office, and an unquoted SSID is shown as is.
                String ssid = info.getSSID();
                if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
                ((TextView) mRootView.findViewById(R.id.connected_ssid)).setText(ssid);
            }
        }

        String userName = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID);
        ((TextView) mRootView.findViewById(R.id.user_name)).setText(userName);

        String enterpriseExtension = configMgr.getStringValue(configMgr.RAConfigGroupCallControl,
                configParams.RA_S_CC_LINE1_NUMBER);
        ((TextView) mRootView.findViewById(R.id.enterprise_extension)).setText(enterpriseExtension);

        String enterpriseFullNumber = configMgr.getStringValue(configMgr.RAConfigGroupCallControl,
                configParams.RA_S_CC_LINE1_ENTERPRISENUMBER);
        ((TextView) mRootView.findViewById(R.id.enterprise_full_number)).setText(enterpriseFullNumber);

        return mRootView;
    }

    private String getYesNoString(boolean ret) {
        // The yes/no label is upper-cased using the default locale.
        int stringId =  ret ? R.string.settings_yes : R.string.settings_no;
        return getString(stringId).toUpperCase();
    }

    private String getAllowedString(boolean ret) {
        int stringId =  ret ? R.string.allowed : R.string.not_allowed;
        return getString(stringId);
    }

    private String formatVersion(String version) {
        String formattedVersion = version;
        String[] tokens = version.split("\\.");
        if (tokens.length > 3) {
            String versionPart1 = tokens[0] + "." + tokens[1] + "." + tokens[2];
            String versionPart2 = tokens[3];

            formattedVersion = getString(R.string.client_version, versionPart1, versionPart2);
        }

        return formattedVersion;
    }
}
