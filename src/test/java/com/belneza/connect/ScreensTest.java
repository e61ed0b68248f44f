package com.belneza.connect;

import static com.belneza.connect.AppRunner.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belneza.connect.CallLogDatabase.CallLogDatabase;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.BottomNavBar;
import com.belneza.connect.ui.mainscreen.CallLogScreen;
import com.belneza.connect.ui.mainscreen.DashBoardScreen;
import com.belneza.connect.ui.mainscreen.MessagesScreen;
import com.belneza.connect.ui.menuscreen.DataUsageSettingScreen;
import com.belneza.connect.ui.menuscreen.SettingConfigurationScreen;
import com.belneza.connect.ui.menuscreen.SettingConnectionStatusScreen;
import com.belneza.connect.ui.menuscreen.SettingEventReminderScreen;
import com.belneza.connect.ui.menuscreen.SettingLoggingScreen;
import com.belneza.connect.ui.menuscreen.SettingPrivacyScreen;
import com.belneza.connect.ui.menuscreen.SettingTroubleshootingScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static void click(RADialer dialer, int id) throws Exception {
        AppRunner.click(dialer.findViewById(id));
        AppRunner.idle();
    }

    /**
     * From the started app: the bottom bar opens each tab, each row of the main settings its
     * screen, and opening Recent marks a missed call the app logged as seen. One test, as the app
     * starts once per JVM.
     */
    @Test
    public void screensOpenAndShowTheirContent() throws Exception {
        RADialer dialer = AppRunner.start();
        CallLogDatabase.getInstance().addCallLog("Bob", "5551234", "", 3, -1, System.currentTimeMillis(), 0, 1, false);
        // Events and People: EventsContactsTest and PresenceTest read them opened from the bar.
        Class<?>[] tabs = {MessagesScreen.class, CallLogScreen.class, DashBoardScreen.class};
        int[] items = {BottomNavBar.MENU_MESSAGES_ID, BottomNavBar.MENU_RECENT_ID, BottomNavBar.MENU_DASHBOARD_ID};
        for (int i = 0; i < tabs.length; i++) {
            AppRunner.tab(dialer, items[i]);
            assertTrue(tabs[i].getSimpleName(), tabs[i].isInstance(screen()) && screen().isResumed());
        }
        assertEquals(0, CallLogDatabase.getInstance().getCountUnreadCallLog());

        // Rows of the main settings, then of troubleshooting (the screen opened before them); extension
        // assignment shows only with CAS (CasJobsTest).
        int[] rows = {R.id.data_usage_view, R.id.video_setting_view, R.id.event_reminder_view, R.id.privacy_view,
                R.id.trouble_setting_view, R.id.setting_configuration_view,
                R.id.setting_logging_view, R.id.setting_connection_status_view};
        Class<?>[] screens = {DataUsageSettingScreen.class, DataUsageSettingScreen.class, SettingEventReminderScreen.class,
                SettingPrivacyScreen.class, SettingTroubleshootingScreen.class,
                SettingConfigurationScreen.class, SettingLoggingScreen.class, SettingConnectionStatusScreen.class};
        for (int i = 0; i < rows.length; i++) {
            AppRunner.open(dialer, i < 5 ? ScreenManager.SETTING_MAIN_SCREEN : ScreenManager.SETTING_TROUBLESHOOTING_SCREEN);
            click(dialer, rows[i]);
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(screen()));
        }
    }
}
