package com.belneza.connect;

import static com.belneza.connect.AppRunner.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.CallLog;
import android.widget.TextView;

import com.belneza.connect.CallLogDatabase.CallLogDatabase;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.BottomNavBar;
import com.belneza.connect.ui.mainscreen.CallLogScreen;
import com.belneza.connect.ui.mainscreen.DashBoardScreen;
import com.belneza.connect.ui.mainscreen.MessagesScreen;
import com.belneza.connect.ui.menuscreen.DataUsageSettingScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
    }

    /** The application of the manifest starts and loads its four fonts from assets. */
    @Test
    public void applicationStartsAndLoadsFonts() {
        assertSame(app, RADialerApp.theApp);
        TextView view = new TextView(app);
        RADialerApp.makeFontRegular(view);
        assertNotNull(view.getTypeface());
    }

    @Test
    public void unprovisionedLaunchShowsProvisioning() {
        Robolectric.buildActivity(RADialer.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ProvisionActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Provisioning starts the engines and the dashboard (that it provisions and opens the main activity:
     * AccountsTest's provisioning link); the bottom bar opens Messages, Recent and the dashboard (Events
     * and People: EventsContactsTest, PresenceTest), opening Recent marks a missed call the app logged as
     * seen, and the video row of the main settings opens data usage (the other rows: OthersTest,
     * EventsContactsTest, CasJobsTest).
     */
    @Test
    public void provisioningStartsServiceAndDashboard() throws Exception {
        AppRunner.provision("alice", "alice123");
        assertNotNull(RegisterService.getService().getCcApi());
        RADialer dialer = AppRunner.dialer();
        assertTrue(screen() instanceof DashBoardScreen);

        CallLogDatabase.getInstance().addCallLog("Bob", "5551234", "", CallLog.Calls.MISSED_TYPE, -1, System.currentTimeMillis(), 0, 1, false);
        Class<?>[] tabs = {MessagesScreen.class, CallLogScreen.class, DashBoardScreen.class};
        int[] items = {BottomNavBar.MENU_MESSAGES_ID, BottomNavBar.MENU_RECENT_ID, BottomNavBar.MENU_DASHBOARD_ID};
        for (int i = 0; i < tabs.length; i++) {
            AppRunner.tab(dialer, items[i]);
            assertTrue(tabs[i].getSimpleName(), tabs[i].isInstance(screen()) && screen().isResumed());
        }
        assertEquals(0, CallLogDatabase.getInstance().getCountUnreadCallLog());

        AppRunner.open(dialer, ScreenManager.SETTING_MAIN_SCREEN, R.id.video_setting_view);
        assertTrue(screen() instanceof DataUsageSettingScreen);
    }

    /** With only the first permission granted the engines don't start; a wrong password still shows its error. */
    @Test
    public void wrongPasswordWithOnlyThePhonePermissionShowsTheErrorAndTheAppStays() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Robolectric.setupService(RegisterService.class);
        ProvisionActivity activity = AppRunner.signIn("alice", "wrong");
        TextView error = activity.findViewById(R.id.provision_error_text);
        AppRunner.waitFor(() -> error.getText().length() > 0);
        assertFalse(activity.isFinishing());
        assertFalse(RADialer.isProvisioned());
    }
}
