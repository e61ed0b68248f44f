/*
 * Shows a troubleshooting menu with three rows and turns a tap on each into navigation. No screen
 * is built here: each click passes a ScreenManager constant to the host's openScreen, which opens
 * the configuration, logging or connection-status screen. The header, title and back action are
 * supplied through the base-class hooks, as on the other settings screens.
 */
package com.belneza.connect.ui.menuscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belneza.connect.R;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

public class SettingTroubleshootingScreen extends RADialerMainScreenAbstract implements View.OnClickListener {

   /**
    * Creates the fragment and stores screenType through the base class's packInitParams before
    * handing it back.
    */
   public static SettingTroubleshootingScreen newInstance(int screenType) {
      final SettingTroubleshootingScreen fragment = new SettingTroubleshootingScreen();
      fragment.packInitParams(screenType);
      return fragment;
   }

   @Override
   public void loadHeader() {
      super.createHeader(R.layout.screen_header_common_layout);
   }

   @Override
   public void  refreshActionBarContent() {

      // Pressing the back icon returns to the previous screen; the title is then set on
      // mActionBar, which must already exist.
      setIconBackAction(new ActionBar.MenuCallBack() {
         @Override
         public void doAction() {
            backToPreviousScreen();
         }
      });
      mActionBar.setPrimaryTitle(R.string.title_trouble_shooting);
   }

   @Override
   protected View onCreateContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

      AxLog.d("SettingTroubleshootingScreen.onCreateContentView()\n");
      mRootView = inflater.inflate(R.layout.setting_troubleshooting_screen, container, false);

      // No view references are kept; each row only gets this fragment as its listener, and a
      // missing id in the layout makes findViewById return null and fail here.
      mRootView.findViewById(R.id.setting_configuration_view).setOnClickListener(this);
      mRootView.findViewById(R.id.setting_logging_view).setOnClickListener(this);
      mRootView.findViewById(R.id.setting_connection_status_view).setOnClickListener(this);

      return mRootView;
   }

   // Screen ids: configuration, logging, connection status
   @Override
   public void onClick(View v) {
      // mContext is the host held by the base class, and a view id outside these three is ignored.
      if (v.getId() == R.id.setting_configuration_view) {
         mContext.openScreen(ScreenManager.SETTING_CONFIGURATION_SCREEN);
      } else if (v.getId() == R.id.setting_logging_view) {
         mContext.openScreen(ScreenManager.SETTING_LOGGING_SCREEN);
      } else if (v.getId() == R.id.setting_connection_status_view) {
         mContext.openScreen(ScreenManager.SETTING_CONNECTION_STATUS_SCREEN);
      }
   }

}
