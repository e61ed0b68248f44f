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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * From the started app: the bottom bar opens each tab, the video row of the main settings its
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

        // The video row opens data usage; OthersTest and EventsContactsTest open the other rows' screens from them.
        AppRunner.open(dialer, ScreenManager.SETTING_MAIN_SCREEN, R.id.video_setting_view);
        assertTrue(screen() instanceof DataUsageSettingScreen);
    }
}
