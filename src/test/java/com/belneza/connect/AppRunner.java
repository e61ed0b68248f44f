package com.belneza.connect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/** Starts the app as a user would: signs in on the provisioning screen, then opens RADialer. */
final class AppRunner {

    private AppRunner() {
    }

    static RADialer start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        Robolectric.setupService(RegisterService.class);
        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.server_address_et)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.username_et)).setText("alice");
        ((EditText) activity.findViewById(R.id.password_et)).setText("alice123");
        activity.findViewById(R.id.provision_button).performClick();
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        RADialer dialer = Robolectric.buildActivity(RADialer.class, next).setup().get();
        idle();
        return dialer;
    }

    /** Runs what is due on the main looper, after giving background work some time. */
    static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

}
