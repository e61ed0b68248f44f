/*
 * Shows three VoIP data-usage checkboxes (Wi-Fi, cellular data, automatic handover) backed by
 * configMgr integer settings. On resume the boxes are set from the stored values before the change
 * listener is attached, and on pause the listener is removed, so the setChecked calls in
 * refreshScreen do not write config back. Each user toggle writes 1 or 0 to the matching settings,
 * in some cases to more than one config group.
 */
package com.belneza.connect.ui.menuscreen;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

public class DataUsageSettingScreen extends RADialerMainScreenAbstract implements CompoundButton.OnCheckedChangeListener {

    private CheckBox mWifiCheckBox;
    private CheckBox mCellDataCheckBox;
    private CheckBox mAutoHandoverCheckBox;

    public static DataUsageSettingScreen newInstance(int parameters) {
        DataUsageSettingScreen settingScreen = new DataUsageSettingScreen();
        settingScreen.packInitParams(parameters);
        return settingScreen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

        mActionBar.setPrimaryTitle(R.string.voip_setting);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AxLog.d("DataUsageSettingScreen" + ".onCreateContentView()\n");
        mRootView = inflater.inflate(R.layout.data_usage_setting_screen, container, false);

        mWifiCheckBox = (CheckBox) mRootView.findViewById(R.id.wifi_checkbox);
        mCellDataCheckBox = (CheckBox) mRootView.findViewById(R.id.cell_data_checkbox);
        mAutoHandoverCheckBox = (CheckBox) mRootView.findViewById(R.id.auto_handover_checkbox);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AxLog.d("DataUsageSettingScreen" + ".onResume()\n");
        // Order matters: refreshScreen calls setChecked before the listener is attached, so
        // restoring the boxes does not fire onCheckedChanged and rewrite the config.
        refreshScreen();
        setCheckboxCheckedChangedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AxLog.d("DataUsageSettingScreen" + ".onPause()\n");
        // With the listener removed, checkbox changes made while paused do not reach configMgr.
        setCheckboxCheckedChangedListener(null);
    }

    private void setCheckboxCheckedChangedListener(CompoundButton.OnCheckedChangeListener listener) {
        mWifiCheckBox.setOnCheckedChangeListener(listener);
        mCellDataCheckBox.setOnCheckedChangeListener(listener);
        mAutoHandoverCheckBox.setOnCheckedChangeListener(listener);
    }

    private void refreshScreen() {
        // The Wi-Fi box is checked only when both the call-control flag and the comm-manager flag
        // equal 1; both default to 1, so when neither is set the box shows checked.
        long tempVar = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VOIPWIFI, 1);
        long tempVar2 = configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOICE_OVER_WIFI, 1);
        boolean isEnabled = (tempVar == 1 && tempVar2 == 1);
        mWifiCheckBox.setChecked(isEnabled);

        tempVar = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_SERV_ENABLE_VOIPOVERCELLDATA, 1);
        // The defaults differ here: the call-control flag defaults to 1 but the GUI flag defaults
        // to 0, so when neither is set the box shows unchecked.
        tempVar2 = configMgr.getIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATA, 0);
        isEnabled = (tempVar == 1 && tempVar2 == 1);
        mCellDataCheckBox.setChecked(isEnabled);

        // Handover depends on a single call-control flag that defaults to 0.
        tempVar = configMgr.getIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_AUTO_HANDOUT, 0);
        isEnabled = (tempVar == 1);
        mAutoHandoverCheckBox.setChecked(isEnabled);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.wifi_checkbox) {
            // Writes the comm-manager voice flag and the Wi-Fi video flag; the call-control Wi-Fi
            // flag that refreshScreen also reads is not written here.
            configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_VOICE_OVER_WIFI, isChecked ? 1 : 0);
            configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_CLIENT_ENABLE_VIDEO_WIFI, isChecked ? 1 : 0);
        } else if (buttonView.getId() == R.id.cell_data_checkbox) {
            // Checking the box records through markAskedTurnOnCallOverCellData in the app's
            // private "RADialerSharedPref" preferences; unchecking leaves that record as it is.
            SharedPreferences settings = RADialer.getInstance().getSharedPreferences(
                    "RADialerSharedPref",
                    android.content.Context.MODE_PRIVATE);
            if (isChecked) {
                RADialer.getInstance();
                RADialer.markAskedTurnOnCallOverCellData(true, settings);
                AxLog.d("isChecked Call Cell Data VoIP\n");
            }
            // Writes the GUI cell-data flag and the cell-data video flag; the call-control
            // cell-data flag read in refreshScreen is not written here.
            configMgr.setIntValue(configMgr.RAConfigGroupCommManager, configParams.RA_I_COMM_ENABLE_GUI_VOIPOVERCELLDATA, isChecked ? 1 : 0);
            configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_CLIENT_ENABLE_VIDEO_CELLDATA, isChecked ? 1 : 0);
        } else if (buttonView.getId() == R.id.auto_handover_checkbox) {
            configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_AUTO_HANDOUT, isChecked ? 1 : 0);
        }
    }

}
