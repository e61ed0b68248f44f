/*
 * Builds the main settings screen: a header showing the current mode, rows that open sub-screens
 * or dialogs, and two check boxes that write the do-not-disturb mode and the data-calling config
 * value. While resumed it registers a CAS observer and a presence observer, and both push header
 * and external-assignment updates back through runOnUiThread. A mode change starts with
 * onCHMChanging, which sets isCHMChanging, shows progress dialog 0 and arms a 10-second timeout.
 * The success callback, the failure callback or the timeout then clears the flag and removes the
 * dialog. Check-box listeners are attached in onResume only after the initial state is set, and
 * detached in onPause, so programmatic updates there do not write settings back.
 */
package com.belneza.connect.ui.menuscreen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belneza.cas.network.CASException;
import com.belneza.connect.DnDManager;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RegisterService;
import com.belneza.connect.cas.CasEaStatus;
import com.belneza.connect.cas.CasManager;
import com.belneza.connect.cas.CasObserverImpl;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.DialogFragmentWrapper;
import com.belneza.connect.ui.FontTextView;
import com.belneza.connect.ui.MainSettingBottomVIew;
import com.belneza.connect.ui.MainSettingHeader;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class MainSettingScreen extends RADialerMainScreenAbstract implements CompoundButton.OnCheckedChangeListener,
        PresenceUIEngine.PeUIEngineListener, DialogFragmentWrapper.OnCreateDialogFragmentListener, View.OnClickListener {
    private TextView mOutlookSyncTextView, mExternalAssignmentTextView;
    private CheckBox mDnDCheckBox, mDataCallingCheckBox;
    private LinearLayout mAdvertiseTeamworkView, mExternalAssignmentLinearLayout;
    private MainSettingHeader mMainSettingHeader;
    private FontTextView mDataUsageSettingTextView;
    private TextView mDataTurnedOffNoteTextView;
    /**
     * Built by onCreateDialog for id 0 and nulled by removeDialogProgress, so each mode change
     * gets a fresh dialog.
     */
    private ProgressDialog mDialogProgress;
    private MainSettingBottomVIew mMainSettingBottomVIew;
    /**
     * What-code of the single timeout message posted by onCHMChanging; handleMessage ignores any
     * other code.
     */
    private static final int CHM_CHANGING_WHAT = 1;

    /**
     * A no-argument Handler uses the Looper of the thread that constructs the screen; its delayed
     * message ends a mode change that got no answer in time.
     */
    private Handler mCHMChangingTimeOutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Runs 10 seconds after the latest onCHMChanging and resets the same state as the
            // success and failure callbacks.
            if (msg.what == CHM_CHANGING_WHAT) {
                isCHMChanging = false;
                removeDialogProgress();
            }
        }
    };

    /**
     * While true, server-pushed mode changes are ignored so the header does not redraw mid-update.
     * The set-success and set-failure callbacks and the timeout reset it.
     */
    private boolean isCHMChanging = false;
    /**
     * A single instance, so onResume and onPause register and unregister the same object.
     */
    private CasUpdateHandler casObserver = new CasUpdateHandler();

    /**
     * Stores initParams through the base class's packInitParams rather than taking them in a
     * constructor.
     */
    public static MainSettingScreen newInstance(int initParams) {
        MainSettingScreen screenBase = new MainSettingScreen();
        screenBase.packInitParams(initParams);
        return screenBase;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void loadHeader() {
        // Creates the header area with layout id -1, then adds a MainSettingHeader that keeps a
        // reference back to this screen and is refreshed once before being attached.
        super.createHeader(-1);
        mHeaderLayout.setVisibility(View.VISIBLE);
        mMainSettingHeader = new MainSettingHeader(mContext);
        mMainSettingHeader.setMainSettingScreen(this);
        mMainSettingHeader.refresh();
        mHeaderLayout.addView(mMainSettingHeader);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AxLog.d("MainSettingScreen.onCreateContentView()\n");
        mRootView = inflater.inflate(R.layout.main_setting_screen, container, false);
        mAdvertiseTeamworkView = (LinearLayout) mRootView.findViewById(R.id.advertise_teamwork_view);
        mDnDCheckBox = (CheckBox) mRootView.findViewById(R.id.dnd_checkbox);
        mDataCallingCheckBox = (CheckBox) mRootView.findViewById(R.id.data_calling_checkbox);
        mDataUsageSettingTextView = (FontTextView) mRootView.findViewById(R.id.data_usage_textview);
        mDataTurnedOffNoteTextView = (TextView) mRootView.findViewById(R.id.data_usage_off_textview);
        mExternalAssignmentTextView = (TextView) mRootView.findViewById(R.id.external_assignment_text_view);
        mOutlookSyncTextView = (TextView) mRootView.findViewById(R.id.outlook_sync_text_view);
        mExternalAssignmentLinearLayout = (LinearLayout) mRootView.findViewById(R.id.external_assignment_view);

        // When CAS must be hidden the external-assignment row is set GONE; its click listener is
        // still set below, but a GONE view receives no taps.
        if (configMgr.isCASNeedHidden()) {
            mExternalAssignmentLinearLayout.setVisibility(View.GONE);
        }

        mAdvertiseTeamworkView.setOnClickListener(this);
        mRootView.findViewById(R.id.data_usage_view).setOnClickListener(this);
        mRootView.findViewById(R.id.event_reminder_view).setOnClickListener(this);
        mRootView.findViewById(R.id.privacy_view).setOnClickListener(this);
        mRootView.findViewById(R.id.send_feedback_view).setOnClickListener(this);
        mRootView.findViewById(R.id.external_assignment_view).setOnClickListener(this);
        mRootView.findViewById(R.id.sync_outlook_view).setOnClickListener(this);
        mRootView.findViewById(R.id.logout_view).setOnClickListener(this);
        mRootView.findViewById(R.id.trouble_setting_view).setOnClickListener(this);
        mRootView.findViewById(R.id.video_setting_view).setOnClickListener(this);

        // Used only for doLogout from the logout row; this method does not add it to the layout.
        mMainSettingBottomVIew = new MainSettingBottomVIew(mContext);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AxLog.d("MainSettingScreen.onResume()\n");
        if (PresenceUIEngine.getInstance() != null) {
            PresenceUIEngine.getInstance().addUIEngineObserver(this);
        }

        CasManager.getInstance().registerObserver(casObserver);
        // With no cached status yet, the external-assignment text keeps whatever it already shows.
        CasEaStatus eaStatus = CasManager.getInstance().getLastEaStatus();
        if (eaStatus != null) {
            updateEa(eaStatus.getPrimaryNumber(), eaStatus.getUseExternalAssignment(),
                    eaStatus.getEaValues());
        }

        if (!configMgr.isSupportPresenceIM()) {
            ScreenManager.getInstance().setHideNewDotOnDashboardSetting();
        }

        if (mMainSettingHeader != null) {
            mMainSettingHeader.refresh();
        }
        refresh();
        if (RADialerUIEngine.getInstance() != null) {
            // Posts message 901 to the dialer UI engine after 200 ms, only when the engine exists.
            RADialerUIEngine.getInstance().sendEmptyMessageDelayed(901, 200);
        }

        mDnDCheckBox.setOnCheckedChangeListener(this);
        mDataCallingCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AxLog.d("MainSettingScreen.onPause()\n");
        if (PresenceUIEngine.getInstance() != null) {
            PresenceUIEngine.getInstance().removeUIEngineObserver(this);
        }
        CasManager.getInstance().unregisterObserver(casObserver);

        mDnDCheckBox.setOnCheckedChangeListener(null);
        mDataCallingCheckBox.setOnCheckedChangeListener(null);
    }

    /**
     * May be called from any thread; on the UI thread it detaches the listener around setChecked
     * so reflecting the DND state does not call setDNDMode again.
     */
    public void refreshDNDCheckbox() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDnDCheckBox.setOnCheckedChangeListener(null);
                mDnDCheckBox.setChecked(DnDManager.getInstance(mContext).isDNDOn());
                mDnDCheckBox.setOnCheckedChangeListener(MainSettingScreen.this);
            }
        });
    }

    /**
     * Pulls current state from DnDManager and configMgr into the views; because it calls
     * setChecked directly, a changed value would be written straight back if the check-box
     * listeners were attached.
     */
    public void refresh() {
        mAdvertiseTeamworkView.setVisibility(mContext.isNeedAdvertiseTeamwork() ? View.VISIBLE : View.GONE);
        mDnDCheckBox.setChecked(DnDManager.getInstance(mContext).isDNDOn());
        // Data calling counts as on only when the VoIP setting equals 1, with 1 as the default
        // when unset; 0 leaves the box unchecked.
        long newVoipSettinggValueOld = configMgr.getIntValue(configMgr.RAConfigGroupCommManager,
                configParams.RA_I_COMM_ENABLE_VOIP_SETTING, 1);
        mDataCallingCheckBox.setChecked(newVoipSettinggValueOld == 1);
        refreshDataCallingSetting();

        boolean outlookCalendarSynced = configMgr.isOutlookCalendarSynced();
        if (outlookCalendarSynced) {
            mOutlookSyncTextView.setText(R.string.synced);
            mOutlookSyncTextView.setTextColor(ContextCompat.getColor(mContext, R.color.green));
        } else {
            mOutlookSyncTextView.setText(R.string.not_synced);
            mOutlookSyncTextView.setTextColor(ContextCompat.getColor(mContext, R.color.red));
        }
    }

    /**
     * Switches the data-usage row between its normal label and a bold turned-off label with a
     * visible note, using the same value and default as refresh; onCheckedChanged calls it right
     * after writing so the row follows the box at once.
     */
    private void refreshDataCallingSetting() {
        long newVoipSettinggValueOld = configMgr.getIntValue(configMgr.RAConfigGroupCommManager,
                configParams.RA_I_COMM_ENABLE_VOIP_SETTING, 1);
        if (newVoipSettinggValueOld == 1) {
            mDataUsageSettingTextView.setText(R.string.voip_setting);
            mDataUsageSettingTextView.fontRegular();
            mDataTurnedOffNoteTextView.setVisibility(View.GONE);
        } else {
            mDataUsageSettingTextView.setText(R.string.data_is_turned_off);
            mDataUsageSettingTextView.fontBold();
            mDataTurnedOffNoteTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives CAS callbacks, which may come off the UI thread, so every view change goes through
     * updateChm, updateEa or runOnUiThread; the empty callbacks leave this screen unchanged.
     */
    private class CasUpdateHandler extends CasObserverImpl {
        @Override
        public void onChmChanged(final int chmMode) {
            // Pushed mode changes are dropped during a local change; after success the header is
            // redrawn from the latest cached status anyway.
            if (!isCHMChanging) {
                updateChm();
            }
        }

        @Override
        public void onChmEnabledChanged(boolean chmEnabled) {
            // The flag is written into the cached status first because updateChm reads everything
            // back from getLastChmStatus.
            CasManager.getInstance().getLastChmStatus().setChmEnabled(chmEnabled);
            updateChm();
        }

        @Override
        public void onSetChmCompletedSuccessfully(final int chmMode) {
            // Cleared before updateChm so pushes arriving from now on are drawn again.
            isCHMChanging = false;
            updateChm();
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeDialogProgress();
                }
            });
        }

        @Override
        public void onSetChmFailed(String message, CASException e) {
            // Only the flag and dialog are reset; the header is not redrawn and keeps what it last
            // showed.
            isCHMChanging = false;
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeDialogProgress();
                }
            });
        }

        @Override
        public void onEaChanged(String primaryNumber, boolean useExternalAssignment,
                Vector eaValues) {
            updateEa(primaryNumber, useExternalAssignment, eaValues);
        }

        @Override
        public void onAllowExternalAssignmentChanged(boolean allowed) {

        }

        @Override
        public void onCasError(String message, Exception e) {

        }

        @Override
        public void onMobileAccessNotAllowed() {

        }

        @Override
        public void onSetEaCompletedSuccessfully(String primaryNumber, boolean useExternalAssignment,
                Vector eaValues) {

        }
    }

    public void updateChm() {
        // Reads mode, notes and custom indicator when the Runnable runs, not when it is posted, so
        // several queued calls all draw the newest cached status.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int chmMode = CasManager.getInstance().getLastChmStatus().getChmMode();
                List<String> chmNoteList = CasManager.getInstance().getLastChmStatus()
                        .getChmNoteList();
                Integer chmCustomIndicator = CasManager.getInstance().getLastChmStatus()
                        .getChmCustomIndicator();
                mMainSettingHeader.updateChm(chmMode, chmNoteList, chmCustomIndicator);
            }
        });
    }

    public void onCHMChanging() {
        // Sets the flag, shows dialog 0 and restarts the timeout; removing the pending message
        // first means repeated calls extend it instead of stacking, e.g. calls at 0 s and 4 s time
        // out at 14 s.
        isCHMChanging = true;
        DialogFragmentWrapper.showDialog(getFragmentManager(), this, 0);
        mCHMChangingTimeOutHandler.removeMessages(CHM_CHANGING_WHAT);
        mCHMChangingTimeOutHandler.sendEmptyMessageDelayed(CHM_CHANGING_WHAT, 10000);
    }

    private void removeDialogProgress() {
        // Reached from the success and failure callbacks and from the timeout; dropping the
        // reference makes onCreateDialog build a new dialog next time.
        DialogFragmentWrapper.removeDialog(getFragmentManager(), 0);
        mDialogProgress = null;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Only id 0 yields a dialog, a spinner with title and wait message; any other id returns
        // null.
        switch (id) {
            case 0:
                // An earlier progress dialog still on screen is removed before the new one
                // replaces it.
                if (mDialogProgress != null && mDialogProgress.isShowing()) {
                    removeDialogProgress();
                }
                mDialogProgress = new ProgressDialog(mContext);
                mDialogProgress.setTitle(R.string.updating);
                mDialogProgress.setMessage(getString(R.string.alert_dialog_please_wait));
                mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                return mDialogProgress;
        }

        return null;
    }

    @Override
    public void onCancelDialog(int id, Dialog dialog) {

    }

    private void updateEa(final String primaryNumber,
            final boolean useExternalAssignment, final Vector eaValues) {
        // Runs on the UI thread because it is called both from onResume and from CAS callbacks.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String ea = "";
                // With external assignment on, shows the "name" entry of the first table in
                // eaValues, or an empty string when the vector is null or empty; with it off,
                // shows the primary-phone label and ignores eaValues.
                if (useExternalAssignment) {
                    if (eaValues != null && eaValues.size() > 0) {
                        Hashtable eaHash = (Hashtable) eaValues.elementAt(0);
                        ea = (String) eaHash.get("name");

                    }
                } else {
                    ea = mContext.getResources().getString(R.string.ea_primary_phone);
                }
                mExternalAssignmentTextView.setText(ea);
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked maps to 1 and unchecked to 0 for both boxes; the data-calling value is the same
        // one refresh reads.
        if (buttonView.getId() == R.id.dnd_checkbox) {
            DnDManager.getInstance(mContext).setDNDMode(isChecked ? 1 : 0);
        } else if (buttonView.getId() == R.id.data_calling_checkbox) {
            configMgr.setIntValue(configMgr.RAConfigGroupCommManager,
                    configParams.RA_I_COMM_ENABLE_VOIP_SETTING, isChecked ? 1 : 0);
            refreshDataCallingSetting();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.advertise_teamwork_view) {
            mContext.launchPlayStoreForTeamwork();
        } else if (view.getId() == R.id.data_usage_view) {
            // The data-usage screen opens only while data calling is checked; otherwise the tap
            // does nothing.
            if (mDataCallingCheckBox.isChecked()) {
                mContext.openScreen(ScreenManager.SETTING_DATA_USAGE_SCREEN);
            }
        } else if (view.getId() == R.id.event_reminder_view) {
            mContext.openScreen(ScreenManager.SETTING_EVENT_REMINDER_SCREEN);
        } else if (view.getId() == R.id.privacy_view) {
            mContext.openScreen(ScreenManager.SETTING_PRIVACY_SCREEN);
        } else if (view.getId() == R.id.send_feedback_view) {
            ScreenManager.getInstance().openOverlayRatingLayout(1);
        } else if (view.getId() == R.id.external_assignment_view) {
            // With a CAS issue reported by config and call control registered, a report dialog
            // replaces the external-assignment screen.
            if (configMgr.isCASIssue() && CcApi.getInstance().isRegistered()) {
                RegisterService.getService().getSendMailManager().showDialogReportCasIssue(
                        RADialer.getInstance(), 3, 3);
            } else {
                mContext.openScreen(ScreenManager.SETTING_EA_SCREEN);
            }
        } else if (view.getId() == R.id.sync_outlook_view) {
            // Dialog 22 or 21 is chosen from the current calendar sync state, matching the synced
            // or not-synced label set in refresh.
            if (configMgr.isOutlookCalendarSynced()) {
                mContext.showDialog(22);
            } else {
                mContext.showDialog(21);
            }
        } else if (view.getId() == R.id.logout_view) {
            mMainSettingBottomVIew.doLogout();
        } else if (view.getId() == R.id.trouble_setting_view) {
            mContext.openScreen(ScreenManager.SETTING_TROUBLESHOOTING_SCREEN);
        } else if (view.getId() == R.id.video_setting_view) {
            mContext.openScreen(ScreenManager.SETTING_VIDEO_SCREEN);
        }
    }

    @Override
    public void onPeDataChangedListener(int iChangeCode, Object data) {
        // Only change code 3 is handled, and the header is redrawn only while the cached mode
        // equals 5; other codes and modes are ignored.
        if (iChangeCode == 3) {
            if (CasManager.getInstance().getLastChmStatus().getChmMode() == 5) {
                updateChm();
            }
        }
    }

    @Override
    public void onPresenceStatePaused(boolean isStandby) {

    }

    @Override
    public void onPresenceStateChanged(int presenceState) {

    }

    @Override
    public void refreshActionBarContent() {

    }
}
