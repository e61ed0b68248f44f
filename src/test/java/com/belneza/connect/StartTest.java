package com.belneza.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.belneza.connect.ui.mainscreen.DashBoardScreen;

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

    @Test
    public void unprovisionedLaunchShowsProvisioning() {
        Robolectric.buildActivity(RADialer.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ProvisionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void provisioningStartsServiceAndDashboard() throws Exception {
        // Provisioned and on to the main activity: as AccountsTest's provisioning link checks.
        AppRunner.provision("alice", "alice123");
        assertNotNull(RegisterService.getService().getCcApi());
        AppRunner.dialer();
        assertTrue(AppRunner.screen() instanceof DashBoardScreen);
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
