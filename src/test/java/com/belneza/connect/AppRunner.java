/*
 * Drives the app under Robolectric the way a user would. idle and waitFor run the main looper with
 * short real sleeps in between, so work from background threads can land; later moves the looper's
 * clock forward instead of sleeping. click refuses views a user could not tap, and the screen,
 * dialog, notification and call-control helpers read what the app shows. start provisions first,
 * and dialer then builds RADialer from the next started intent, so provisioning must come before
 * it.
 */
package com.belneza.connect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.callcontrol.ShadowCcApi;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.slidingmenu.framework.RADialerScreenAbstract;
import com.belneza.stubs.host.ManifestReceivers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts the app as a user does: provisioning through ProvisionActivity, then the main activity. */
public final class AppRunner {
    private AppRunner() {}

    /** Idles the main looper for a while, letting the engines' background work land. */
    public static void idle() throws InterruptedException {
        // Ten rounds of idling with a 20 ms sleep give about 200 ms of real time; the last idle
        // runs whatever arrived during the final sleep.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock forward without sleeping, so delayed messages due within ms run;
     * later(1000) fires a message posted with a 600 ms delay.
     */
    public static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles until done holds; fails if it never does. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 150 rounds of idle(), about 30 seconds of sleep in all, ending early once done
        // holds.
        for (int i = 0; i < 150 && !done.call(); i++) {
            idle();
        }
        // done is asked once more after the loop, so a condition that held only for a moment still
        // fails here.
        if (!done.call()) {
            throw new AssertionError("never reached");
        }
    }

    /** Clicks a control as a user can: only when it is shown with a size. */
    public static boolean click(View view) {
        // A view that is null, hidden or not yet laid out (zero width or height) fails the test
        // instead of being clicked, so callers idle before clicking a fresh view.
        if (view == null || !view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError("not shown with a size: " + view);
        }
        return view.performClick();
    }

    public static RADialerScreenAbstract screen() {
        return ScreenManager.getInstance().getCurrentFragment();
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(int id) {
        // Looks the id up only in the current fragment's view; the unchecked cast fails at the
        // caller's assignment when the type is wrong.
        return (T) screen().getView().findViewById(id);
    }

    public static void press(int button) throws InterruptedException {
        // The latest dialog must be an AlertDialog; button is one of the DialogInterface button
        // constants.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
        idle();
    }

    public static void open(RADialer dialer, int screen) throws InterruptedException {
        dialer.openScreen(screen);
        idle();
    }

    public static void open(RADialer dialer, int screen, int row) throws InterruptedException {
        open(dialer, screen);
        click(dialer.findViewById(row));
        idle();
    }

    public static Notification notification(String tag, int id) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(tag, id);
    }

    /**
     * The shadow attached to the CcApi singleton, through which tests ring, hang up and read the
     * calls.
     */
    public static ShadowCcApi engine() {
        return Shadow.extract(CcApi.getInstance());
    }

    public static void wifi() {
        // Wi-Fi is set both in the active network's capabilities and in the active NetworkInfo, so
        // code reading either one sees a connected Wi-Fi network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Opens a bottom-bar tab as a user does; where the bar is hidden (the dashboard, settings, a chat), through Recent first. */
    public static void tab(RADialer dialer, int id) throws InterruptedException {
        // The bottom bar shows on Recent, so a hidden tab is reached by going there first: through
        // its dashboard item when that is shown, otherwise by opening the screen.
        if (!dialer.findViewById(id).isShown()) {
            View recent = dialer.findViewById(R.id.dashboard_recent_item);
            if (recent != null && recent.isShown()) {
                click(recent);
            } else {
                dialer.openScreen(ScreenManager.RECENT_SCREEN);
            }
            idle();
        }
        click(dialer.findViewById(id));
        idle();
    }

    /** The texts of the shown text views under view, a line each; an empty one gives its hint in brackets. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // An invisible or gone view is skipped with its whole subtree; a TextView with text "Bob"
        // gives the line "  Bob", and an empty one with hint "Search" gives "  [Search]".
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) out.append("  ").append(text).append('\n');
            else if (hint != null && hint.length() > 0) out.append("  [").append(hint).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Saves a picture of a window's root view (an activity's or a dialog's decor view) as build folder/NAME.png; needs native graphics. */
    public static void picture(View root, String name) throws IOException {
        // The root must be laid out, since its width and height size the bitmap. The file goes
        // under the buildDir system property, or under target when that is unset.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("buildDir", "target") + "/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Signs in through the provisioning screen and returns it once its work is over. */
    public static ProvisionActivity provision(String user, String password) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        ManifestReceivers.complete(app);
        Robolectric.setupService(RegisterService.class);
        ProvisionActivity activity = signIn(user, password);
        // Polls up to 200 times at 50 ms, about 10 seconds, until the provision button is enabled
        // again or the activity finishes. It returns either way, without failing.
        for (int i = 0; i < 200 && !activity.findViewById(R.id.provision_button).isEnabled() && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    public static ProvisionActivity signIn(String user, String password) {
        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.server_address_et)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.username_et)).setText(user);
        ((EditText) activity.findViewById(R.id.password_et)).setText(password);
        // Returns right after the click, before provisioning has run.
        click(activity.findViewById(R.id.provision_button));
        return activity;
    }

    public static RADialer start() throws InterruptedException {
        provision("alice", "alice123");
        return dialer();
    }

    public static RADialer dialer() throws InterruptedException {
        // Takes and consumes the next intent the application shadow recorded, so this must follow
        // the provisioning that started the main activity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        RADialer dialer = Robolectric.buildActivity(RADialer.class, next).setup().get();
        idle();
        return dialer;
    }
}
