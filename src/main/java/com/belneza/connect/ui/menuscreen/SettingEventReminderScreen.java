/*
 * Provides a settings screen where the user turns event reminders on or off and picks a reminder
 * time in minutes with a seek bar. When the content view is built, the current enabled flag and
 * period are read from the common config group and remembered. The back action writes both UI
 * values back to config. Only if either value differs from what was read does it call the register
 * service's event-setting-changed hook, and then it leaves the screen. UI listeners are attached
 * in onResume and removed in onPause, so checkbox and seek bar callbacks only run while the screen
 * is resumed.
 */
package com.belneza.connect.ui.menuscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belneza.connect.R;
import com.belneza.connect.RegisterService;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

public class SettingEventReminderScreen extends RADialerMainScreenAbstract implements
    CompoundButton.OnCheckedChangeListener,
    SeekBar.OnSeekBarChangeListener {
  
  private CheckBox mEnableEventReminderCheckbox;
  private TextView mReminderTimeTextView;
  private SeekBar mReminderTimeSeekbar;
  
  /**
   * These are the values read from config when the view was built; the back action compares
   * against them to decide whether the service must be told.
   */
  private boolean mPrevRemindEnabled;
  private int mPrevRemindPeriod;
  
  public static SettingEventReminderScreen newInstance(int screenType) {
    SettingEventReminderScreen settingScreen = new SettingEventReminderScreen();
    settingScreen.packInitParams(screenType);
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
      public void doAction() {
        boolean newRemindEnabled = mEnableEventReminderCheckbox.isChecked();
        // The seek bar position is saved even when reminders are disabled, so the chosen period
        // survives turning the reminder off and on again.
        int newRemindPeriod = mReminderTimeSeekbar.getProgress();
        
        // set reminder enabled flag in config
        configMgr.setIntValue(configMgr.RAConfigGroupCommon,
                              configParams.RA_I_CALENDAR_CONF_REMINDER_SUPPORT,
                              newRemindEnabled ? 1L : 0L);
        
        // set new reminderTime in config
        configMgr.setIntValue(configMgr.RAConfigGroupCommon,
                              configParams.RA_I_CALENDAR_CONF_REMINDER,
                              newRemindPeriod);

        // Config is rewritten on every back press, but the service is notified only on a real
        // change. Example: config held enabled=true and period=15, and the user moves to 30, so
        // the service is notified. Moving to 30 and back to 15 notifies nothing.
        if (newRemindEnabled != mPrevRemindEnabled ||
            newRemindPeriod != mPrevRemindPeriod) {
          RegisterService service = RegisterService.getService();
          // With no service running, the new values are still saved and simply are not announced.
          if (service != null)
            service.onEventSettingChanged(true);
        }
        
        backToPreviousScreen();
      }
    });
    mActionBar.setPrimaryTitle(R.string.event_reminder);
  }
  
  @Override
  protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    AxLog.d("SettingEventReminderScreen.onCreateContentView()\n");
    mRootView = inflater.inflate(R.layout.setting_event_reminder_screen, container, false);
    mEnableEventReminderCheckbox = (CheckBox)mRootView.findViewById(R.id.reminder_checkbox);
    mReminderTimeTextView = (TextView) mRootView.findViewById(R.id.reminder_seekbar_textview);
    mReminderTimeSeekbar = (SeekBar) mRootView.findViewById(R.id.reminder_seekbar);
    
    // get current config value and set to UI
    mPrevRemindEnabled = 0 < configMgr.getIntValue(configMgr.RAConfigGroupCommon,
                                             configParams.RA_I_CALENDAR_CONF_REMINDER_SUPPORT, 0L);
    mPrevRemindPeriod = (int) configMgr.getIntValue(configMgr.RAConfigGroupCommon,
                                          configParams.RA_I_CALENDAR_CONF_REMINDER);
    mEnableEventReminderCheckbox.setChecked(mPrevRemindEnabled);
    // The seek bar stays disabled while reminders are off; onCheckedChanged keeps the two in step
    // afterwards.
    mReminderTimeSeekbar.setEnabled(mPrevRemindEnabled);
    
    // A stored period outside 0..getMax() leaves the seek bar and label at their layout defaults.
    // The progress read on back can never equal such a value, so leaving the screen then always
    // notifies the service.
    if (0 <= mPrevRemindPeriod && mPrevRemindPeriod <= mReminderTimeSeekbar.getMax()) {
      mReminderTimeSeekbar.setProgress(mPrevRemindPeriod);
      mReminderTimeTextView.setText(mPrevRemindPeriod + " minute(s)");
    }

    return mRootView;
  }
  
  @Override
  public void onResume() {
    super.onResume();
    AxLog.d("SettingEventReminderScreen.onResume()\n");
    // Listeners are attached only after onCreateContentView has set the initial checked state and
    // progress, so that setup fires no callbacks.
    mEnableEventReminderCheckbox.setOnCheckedChangeListener(this);
    mReminderTimeSeekbar.setOnSeekBarChangeListener(this);
  }
  
  @Override
  public void onPause() {
    super.onPause();
    AxLog.d("SettingEventReminderScreen.onPause()\n");
    mEnableEventReminderCheckbox.setOnCheckedChangeListener(null);
    mReminderTimeSeekbar.setOnSeekBarChangeListener(null);
  }
  
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    int radioButtonID = buttonView.getId();
    if (radioButtonID == R.id.reminder_checkbox) {
      mReminderTimeSeekbar.setEnabled(isChecked);
    }
  }

  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // This runs for programmatic changes as well as user drags, keeping the label equal to the
    // progress.
    mReminderTimeTextView.setText(progress + " minute(s)");
  }
  public void onStartTrackingTouch(SeekBar seekBar) {};
  public void onStopTrackingTouch(SeekBar seekBar) {};
}
