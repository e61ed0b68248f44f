package com.belneza.connect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a user does: provisioning through ProvisionActivity, then the main activity. */
public final class AppRunner {
    private AppRunner() {}

    /** Idles the main looper for a while, letting the engines' background work land. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the provisioning screen and returns it once its work is over. */
    public static ProvisionActivity provision(String user, String password) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        Robolectric.setupService(RegisterService.class);
        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.server_address_et)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.username_et)).setText(user);
        ((EditText) activity.findViewById(R.id.password_et)).setText(password);
        activity.findViewById(R.id.provision_button).performClick();
        for (int i = 0; i < 200 && !activity.findViewById(R.id.provision_button).isEnabled() && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /** Provisions as alice and opens the main activity on the dashboard. */
    public static RADialer start() throws InterruptedException {
        provision("alice", "alice123");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        RADialer dialer = Robolectric.buildActivity(RADialer.class, next).setup().get();
        idle();
        return dialer;
    }
}
