/*
 * Shows the device's current connection and registration state and, during a live VoIP call, the
 * call's codec, jitter and packet loss. While resumed it listens to the communication manager for
 * connection changes and to the UI engine for call-state updates and RTP statistics, and it
 * removes all three listeners on pause. Each connection callback becomes a ConnectionObject that
 * updateUI renders on the UI thread, choosing icons and texts from its flags and strings. The
 * statistics area is shown or hidden by checkRTPStatisticsVisibility on resume and on every
 * call-state update, and statistics text is parsed only while that area is visible.
 */
package com.belneza.connect.ui.menuscreen;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belneza.connect.CallControlUIState;
import com.belneza.connect.ConnectionObject;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RADialerUIListener;
import com.belneza.connect.RegisterService;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.commmgr.ComManager;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.manager.LocalizationManager;
import com.belneza.connect.ui.FontTextView;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.connect.util.DateTimeFormatUtil;

public class SettingConnectionStatusScreen extends RADialerMainScreenAbstract
        implements ComManager.ConnectionStausListener, RADialerUIEngine.RTPStatisticsListener, RADialerUIListener {

    /**
     * Connection summary views, filled by updateUI and cleared by resetUI; they stay null until
     * onCreateContentView has run, and both methods use them without checks.
     */
    private ImageView mConnectionTypeImg;
    private FontTextView mConnectionTypeTv;
    private FontTextView mRegistrationStatusTv;
    private FontTextView mRegistrationDescriptionTv;
    private FontTextView mLastConnectionTv;

    private ImageView mVoipStatusImg;
    private ImageView mEnterpriseStatusImg;

    /**
     * Both come from RegisterService in onCreate; onResume skips the connection listener and the
     * initial refresh when the communication manager is null.
     */
    private ComManager mComMng;
    private RADialerUIEngine mUIEngine;

    /**
     * Container for the call statistics rows; its visibility also gates onReceiveRTPStatistics,
     * which ignores data unless it is VISIBLE.
     */
    private View mRTPStatistcsLayout;
    private FontTextView mCodecTv;
    private FontTextView mJitterTv;
    private FontTextView mPacketLossTv;

    public static SettingConnectionStatusScreen newInstance(int screenType) {
        SettingConnectionStatusScreen instance = new SettingConnectionStatusScreen();
        instance.packInitParams(screenType);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once here; onResume and onPause reuse them to add and remove listeners.
        mComMng = RegisterService.getService().getComManager();
        mUIEngine = RegisterService.getService().getUIEngine();
    }

    @Override
    public void loadHeader() {
        super.createHeader(R.layout.screen_header_common_layout);
    }

    @Override
    public void refreshActionBarContent() {
        setIconBackAction(new ActionBar.MenuCallBack() {
            @Override
            public void doAction() {
                backToPreviousScreen();
            }
        });

        mActionBar.setPrimaryTitle(R.string.Connection_status_title);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        AxLog.d("SettingConfigurationScreen.onCreateContentView()\n");

        mRootView = inflater.inflate(R.layout.setting_connection_status_screen, container, false);

        mConnectionTypeImg = (ImageView) mRootView.findViewById(R.id.img_connection_type);
        mConnectionTypeTv = (FontTextView) mRootView.findViewById(R.id.txt_connection_type);
        mRegistrationStatusTv = (FontTextView) mRootView.findViewById(R.id.txt_registration_status);
        mRegistrationDescriptionTv = (FontTextView) mRootView.findViewById(R.id.txt_registration_description);
        mLastConnectionTv = (FontTextView) mRootView.findViewById(R.id.txt_last_connection);
        mVoipStatusImg = (ImageView) mRootView.findViewById(R.id.img_voip_status);
        mEnterpriseStatusImg = (ImageView) mRootView.findViewById(R.id.img_enterprise_status);

        mRTPStatistcsLayout = mRootView.findViewById(R.id.rtp_statistcs_layout);
        mCodecTv = (FontTextView) mRootView.findViewById(R.id.codec_tv);
        mJitterTv = (FontTextView) mRootView.findViewById(R.id.jitter_tv);
        mPacketLossTv = (FontTextView) mRootView.findViewById(R.id.packetloss_tv);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers before requesting status so the reply can reach this listener, then draws the
        // engine's cached connection object at once so the screen is filled while the reply is
        // pending.
        if(mComMng != null) {
            mComMng.addConnectionStatusListener(this);
            mComMng.requestConnectionStatus();

            updateUI(mUIEngine.getCurrentConnectionObject());
        }
        // Visibility is settled before the call observers are added, so the area matches the
        // current call right away; later call-state updates re-run the same check.
        checkRTPStatisticsVisibility();
        mUIEngine.addRADialerUIObserver(this);
        mUIEngine.addRTPStatisticsObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors onResume so no callback updates the views while the screen is paused.
        if (mComMng != null) {
            mComMng.removeConnectionStatusListener(this);
        }
        mUIEngine.removeRADialerUIObserver(this);
        mUIEngine.removeRTPStatisticsObserver(this);
    }

    public void onCertificateNeedConfirm(int certType, String thumbPrint) {

    }

    /**
     * Copies the flags and strings into a ConnectionObject and posts the view update with
     * runOnUiThread, because views may only be changed on the UI thread; bAddServerList is carried
     * along but updateUI does not read it.
     */
    public void onConnectionStausChange(boolean bSuccessful, boolean bAddServerList,
                                        boolean bWifi, boolean bVoIP,
                                        String registration_status, String error_str,
                                        String time_str, String connectionType) {
        Log.d("SettingConnectionStatusScreen", "" +
                        "onConnectionStausChange: " +
                        "successful=" + bSuccessful +
                        ", wifi=" + bWifi +
                        ", voice=" + bVoIP +
                        ", regStatus=" + registration_status +
                        ", error=" + error_str +
                        ", time=" + time_str +
                        ", connectionType=" + connectionType
                );

        final ConnectionObject connObj = new ConnectionObject(bWifi, bSuccessful, bAddServerList, bVoIP,
                registration_status, error_str, time_str, connectionType);

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUI(connObj);
            }
        });
    }

    /**
     * Handles three cases: not provisioned, an empty connection type (no-connection title) and a
     * known connection type. Example: provisioned, connectionType non-empty, bSuccessful false and
     * error_str empty gives a status text localized from registration_status and an empty
     * description.
     */
    public void updateUI(ConnectionObject connObj) {
        // Provisioning is checked before the object is read, so an unprovisioned device shows only
        // the not-provisioned text, whatever the object holds.
        if (!RADialer.isProvisioned()) {
            resetUI();
            mConnectionTypeTv.setText(R.string.not_provisioned);
            return;
        }

        // The bearer icon is set before connectionType is checked; if connectionType is empty,
        // resetUI below replaces it with the no-connection icon.
        if(connObj.bWifi) {
            mConnectionTypeImg.setImageResource(R.drawable.icon_status_wifi);
        } else {
            mConnectionTypeImg.setImageResource(R.drawable.icon_status_cell_data);
        }

        if(!TextUtils.isEmpty(connObj.connectionType)) {
            mConnectionTypeTv.setText(LocalizationManager.getInstance(RADialer.getInstance()).getLocalizeConnectionStatusString(true, connObj.connectionType));

            // On success the fixed success texts are used; the last-successful-connection line is
            // shown only while registration is failing.
            if(connObj.bSuccessful) {
                mRegistrationStatusTv.setText(R.string.registration_status_success);
                mRegistrationDescriptionTv.setText(R.string.registration_description_success);

                mLastConnectionTv.setText("");
            } else {
                if(!TextUtils.isEmpty(connObj.registration_status)) {
                    mRegistrationStatusTv.setText(LocalizationManager.getInstance(RADialer.getInstance()).getLocalizeConnectionStatusString(true, connObj.registration_status));
                } else {
                    mRegistrationStatusTv.setText("");
                }

                if(!TextUtils.isEmpty(connObj.error_str)) {
                    mRegistrationDescriptionTv.setText(LocalizationManager.getInstance(RADialer.getInstance()).getLocalizeConnectionStatusString(false, connObj.error_str));
                } else {
                    mRegistrationDescriptionTv.setText("");
                }

                if(!TextUtils.isEmpty(connObj.time_str)) {
                    // time_str is reformatted into the connection-status date format; the null
                    // second argument leaves the source format to DateTimeFormatUtil.
                    String localTime = DateTimeFormatUtil.stringToOtherFormat(connObj.time_str, null, DateTimeFormatUtil.getConnectionStatusDatetimeFormatStr());
                    mLastConnectionTv.setText(mContext.getString(R.string.last_successful_connection_title) + "\n" + localTime);
                } else {
                    mLastConnectionTv.setText("");
                }
            }

            if(isVoipAllowed(connObj)) {
                mVoipStatusImg.setImageResource(R.drawable.icon_status_voip_connected);
            } else {
                mVoipStatusImg.setImageResource(R.drawable.icon_status_voip_disabled);
            }

            // The enterprise icon follows bSuccessful alone, while the VoIP icon also depends on
            // configuration through isVoipAllowed.
            if(connObj.bSuccessful) {
                mEnterpriseStatusImg.setImageResource(R.drawable.icon_status_enterprise_data_connected);
            } else {
                mEnterpriseStatusImg.setImageResource(R.drawable.icon_status_enterprise_data_disabled);
            }
        } else {
            resetUI();
            mConnectionTypeTv.setText(R.string.title_no_connection);
        }
    }

    /**
     * Puts every view into the no-connection look; callers set mConnectionTypeTv afterwards
     * because this clears it.
     */
    public void resetUI() {
        mConnectionTypeImg.setImageResource(R.drawable.icon_status_no_connection);
        mConnectionTypeTv.setText("");
        mRegistrationStatusTv.setText("");
        mRegistrationDescriptionTv.setText("");
        mLastConnectionTv.setText("");

        mVoipStatusImg.setImageResource(R.drawable.icon_status_voip_disabled);
        mEnterpriseStatusImg.setImageResource(R.drawable.icon_status_enterprise_data_disabled);
    }

    /**
     * True only when registration succeeded, the global VoIP setting is 1, and both the
     * comm-manager and call-control settings for the current bearer (Wi-Fi or cellular, from
     * bWifi) are 1. Defaults differ: with nothing stored, Wi-Fi passes with defaults 1 and 1, but
     * cellular fails because the GUI VoIP-over-cell-data setting defaults to 0.
     */
    public boolean isVoipAllowed(ConnectionObject connObj) {
        if(connObj.bSuccessful) {
            long enable_voip = configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOIP_SETTING, 1);

            long enable_voip_wifi = configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOICE_OVER_WIFI, 1);
            long callControl_AllowVoIPWifi = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VOIPWIFI, 1);

            long enable_voip_cellular = configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATA, 0);
            long callControl_AllowVoIP_cellular = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATA, 1);

            // Each value must equal exactly 1; any other stored number counts as disabled.
            if(enable_voip == 1) {
                if ( (connObj.bWifi && enable_voip_wifi == 1 && callControl_AllowVoIPWifi == 1)
                        || (!connObj.bWifi && enable_voip_cellular == 1 && callControl_AllowVoIP_cellular == 1) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows the statistics area with the active call's codec name and payload type when
     * isRTPStatisticsLayoutNeedVisible allows it; otherwise hides the area and clears its texts so
     * old values are not shown when it reappears.
     */
    private void checkRTPStatisticsVisibility() {
        if (isRTPStatisticsLayoutNeedVisible()) {
            mRTPStatistcsLayout.setVisibility(View.VISIBLE);
            final CallControlUIState uiState = mUIEngine.getUIState();

            // Relies on the preceding visibility check, which requires an active VoIP call that is
            // connected or on hold.
            CcApi.callStateObject callActive = uiState.getActiveCall();
            final int codecType = callActive.codecType;
            final String codecName = CcApi.codecTypeToString(codecType);
            final int payloadType = CcApi.codecTypeToPayloadType(codecType);
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCodecTv.setText("Codec Type - " + codecName + " (PT: " + payloadType + ")");
                    // A held call shows 0 for jitter and packet loss; otherwise these rows keep
                    // whatever onReceiveRTPStatistics last wrote.
                    if (uiState.isActiveCallOnHold()) {
                        mJitterTv.setText("Jitter: " + 0);
                        mPacketLossTv.setText("Packet loss: " + 0);
                    }
                }
            });
        } else {
            mRTPStatistcsLayout.setVisibility(View.GONE);
            mCodecTv.setText("");
            mJitterTv.setText("");
            mPacketLossTv.setText("");
        }
    }
    /**
     * True only while the mid-call screen is not done and the active call is a VoIP call that is
     * connected or on hold.
     */
    private boolean isRTPStatisticsLayoutNeedVisible() {
        CallControlUIState uiState = mUIEngine.getUIState();
        boolean isMidCallScreenVisible = !uiState.isMidcallScreenDone();

        return isMidCallScreenVisible && uiState.isActiveCallVoIPCall() && uiState.isActiveCallConnectedOrOnHold();
    }

    @Override
    public void audioRouteEventReceived(final int callId, int audioRouteEvent) {
    }

    /**
     * Each call-state change re-evaluates visibility, so the area appears when a VoIP call
     * connects and hides once the mid-call screen is done.
     */
    @Override
    public void callStateObjectReceived(CcApi.callStateObject callState) {
        checkRTPStatisticsVisibility();
    }

    /**
     * Parses a line of four comma-separated fields: field 1 carries cumulativeLost= and field 3
     * carries jitterSamples=. Input of 10 characters or fewer, input arriving while the area is
     * hidden, or a line that does not split into exactly four fields is ignored.
     */
    @Override
    public void onReceiveRTPStatistics(String data) {
        if (data.length() > 10 && mRTPStatistcsLayout.getVisibility() == View.VISIBLE) {
            // A trailing ")" is stripped so it does not end up in the last field's value.
            if (data.endsWith(")")) {
                data = data.substring(0, data.length() - 1);
            }
            String[] statisticsValue = data.split(",");
            if (statisticsValue.length == 4) {

                // The value starts at a fixed offset, one past the key length, so "
                // cumulativeLost=3" gives "3"; a field without the key gives null, which is then
                // printed as text.
                String packetLossStr = statisticsValue[1].contains("cumulativeLost=")
                        ? statisticsValue[1].substring(16) : null;

                // The offset is again one past the key length, so " jitterSamples=7" gives "7".
                String jitterStr = statisticsValue[3].contains("jitterSamples=")
                        ? statisticsValue[3].substring(15) : null;

                final String packetLoss = packetLossStr;
                final String jitter = jitterStr;
                // Posted to the UI thread because this callback changes views.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mJitterTv.setText("Jitter: " + jitter);
                        mPacketLossTv.setText("Packet loss: " + packetLoss);
                    }
                });
            }
        }
    }

}
