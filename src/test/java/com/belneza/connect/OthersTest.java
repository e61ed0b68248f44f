package com.belneza.connect;

import static com.belneza.connect.AppRunner.press;
import static com.belneza.connect.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belneza.connect.fcm.AppFirebaseMessagingService;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.ax.ShadowAxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.callcontrol.ShadowCcApi;
import com.belneza.connect.jni.rastunnel.RASTunnel;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.mainscreen.InCallScreen;
import com.belneza.connect.ui.mainscreen.VideoScreen;
import com.belneza.stubs.cas.CasServer;
import com.belneza.stubs.engine.EngineData;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipInputStream;

/** Logs, update, push and receivers, video call and settings, from the started app (it starts once per JVM). */
@RunWith(RobolectricTestRunner.class)
public class OthersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RADialer dialer;

    private void click(int id) throws Exception {
        AppRunner.click(dialer.findViewById(id));
        AppRunner.idle();
    }

    private void open(int screen) throws Exception {
        dialer.openScreen(screen);
        AppRunner.idle();
    }

    private static boolean latestDialogIs(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
    }

    /** The e-mail the app hands to the chooser, and the text of the zip it attaches. */
    private String[] mailed() throws Exception {
        waitFor(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next != null && !Intent.ACTION_CHOOSER.equals(next.getAction())) {
                shadowOf(app).getNextStartedActivity(); // a permission request on the way
            }
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction());
        });
        Intent next = shadowOf(app).getNextStartedActivity();
        Intent mail = next.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri zip = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // The provider's "logs" path is the external files folder.
        assertEquals("com.belneza.connect.provider", zip.getAuthority());
        assertEquals("logs", zip.getPathSegments().get(0));
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(app.getExternalFilesDir(null), zip.getLastPathSegment())))) {
            String entry = in.getNextEntry().getName();
            return new String[] {mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0], mail.getStringExtra(Intent.EXTRA_SUBJECT),
                    mail.getStringExtra(Intent.EXTRA_TEXT), entry, new String(in.readAllBytes())};
        }
    }

    /** A push message sent at that time. */
    private static RemoteMessage push(long sent) {
        Bundle data = new Bundle();
        data.putLong("google.sent_time", sent);
        return new RemoteMessage(data);
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(ShadowAxUtils.logFile().toPath()));
    }

    private static long config(int group, String name) {
        return configMgr.getIntValue(group, name, -1);
    }

    @Test
    public void otherJobs() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        // Boot before provisioning loads the engines and starts no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRunner.idle();
        assertTrue(RADialer.isLibsLoaded());
        assertEquals(null, shadowOf(app).getNextStartedService());

        dialer = AppRunner.start();
        // The update check starts with the app; Play answers no update.
        assertTrue(log().contains("updateAvailability=UPDATE_NOT_AVAILABLE"));
        pushAndReceivers();
        settings();
        logs();
        video();
        update();
        logout();
    }

    private void pushAndReceivers() throws Exception {
        AppFirebaseMessagingService fcm = Robolectric.setupService(AppFirebaseMessagingService.class);

        // The app's clock (the host's fake clock) dates the messages; the tunnel has dropped.
        AtomicInteger appState = EngineData.state("appState", AtomicInteger::new);
        appState.set(0);
        RASTunnel tunnel = new RASTunnel();
        tunnel.StopTunnels(false);
        fcm.onMessageReceived(push(ShadowSystem.currentTimeMillis() - 60000));
        assertEquals(0, appState.get());
        assertFalse(tunnel.IsTunnelConnected());
        assertEquals(0, config(configMgr.RAConfigGroupCommon, configParams.RA_I_ANDROID_PUSH_RUNNING));
        fcm.onMessageReceived(push(ShadowSystem.currentTimeMillis()));
        assertEquals(1, appState.get());
        waitFor(tunnel::IsTunnelConnected);
        assertEquals(1, config(configMgr.RAConfigGroupCommon, configParams.RA_I_ANDROID_PUSH_RUNNING));

        // Alarms: DnD off, the next IM history clean-up.
        DnDManager.getInstance(app).setDNDMode(1);
        app.sendBroadcast(new Intent(AlarmListener.TURN_OFF_DND_ACTION));
        app.sendBroadcast(new Intent(AlarmListener.CLEAR_IM_HISTORY_ACTION));
        AppRunner.idle();
        assertFalse(DnDManager.getInstance(app).isDNDOn());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // SD card ejected: the log moves to internal storage.
        configMgr.setIntValue(configMgr.RAConfigGroupDebug, configParams.RA_I_RAD_LOG_LOCATION, AxUtils.eDbgLogLocationSdcard);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/ABCD-1234")));
        AppRunner.idle();
        assertEquals(AxUtils.eDbgLogLocationPrivate, config(configMgr.RAConfigGroupDebug, configParams.RA_I_RAD_LOG_LOCATION));

        // A crash on a thread with the handler installed is written to the log, then handed on.
        Throwable[] handedOn = new Throwable[1];
        Thread thread = new Thread(() -> {
            CrashHandler.Install();
            throw new IllegalStateException("crash-test");
        });
        thread.setUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        thread.start();
        thread.join();
        assertTrue(log().contains("Unhandled exception") && log().contains("crash-test"));
        assertEquals("crash-test", handedOn[0].getMessage());
    }

    private void settings() throws Exception {
        // Data usage: voice over cell data on is what the call code and the connection status
        // (on the host's cell data) then read.
        AppRunner.open(dialer, ScreenManager.SETTING_MAIN_SCREEN, R.id.data_usage_view);
        CheckBox cell = (CheckBox) dialer.findViewById(R.id.cell_data_checkbox);
        assertFalse(cell.isChecked());
        AppRunner.click(cell);
        click(R.id.auto_handover_checkbox);
        assertTrue(configMgr.isVoIPSettingEnableAudioForCellData());
        assertEquals(1, config(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_AUTO_HANDOUT));
        AppRunner.open(dialer, ScreenManager.SETTING_TROUBLESHOOTING_SCREEN, R.id.setting_connection_status_view);
        assertEquals(dialer.getString(R.string.registration_status_success),
                ((TextView) dialer.findViewById(R.id.txt_registration_status)).getText().toString());
        ImageView voip = (ImageView) dialer.findViewById(R.id.img_voip_status);
        assertEquals(R.drawable.icon_status_voip_connected, shadowOf(voip.getDrawable()).getCreatedFromResId());

        // Configuration shows the provisioned user and server.
        AppRunner.open(dialer, ScreenManager.SETTING_TROUBLESHOOTING_SCREEN, R.id.setting_configuration_view);
        assertTrue(((TextView) dialer.findViewById(R.id.user_name)).getText().toString().startsWith("Alice"));
        assertEquals("127.0.0.1", ((TextView) dialer.findViewById(R.id.rad_address_setting)).getText().toString());

        // Privacy links open in a viewer.
        AppRunner.open(dialer, ScreenManager.SETTING_MAIN_SCREEN, R.id.privacy_view);
        click(R.id.setting_privacy_second_button);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://"));

        // Troubleshooting rows, then SIP logging asks for a restart.
        AppRunner.open(dialer, ScreenManager.SETTING_MAIN_SCREEN, R.id.trouble_setting_view);
        click(R.id.setting_logging_view);
        click(R.id.sip_logging_checkbox);
        assertEquals(1, config(configMgr.RAConfigGroupDebug, configParams.RA_I_DBG_LOGGING_SIP));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        press(DialogInterface.BUTTON_NEGATIVE);
    }

    private void logs() throws Exception {
        // Clear, confirmed: the logged lines are gone.
        open(ScreenManager.SETTING_LOGGING_SCREEN);
        String before = log();
        click(R.id.clear_log_btn);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> latestDialogIs(dialer.getString(R.string.alert_log_clear_title)));
        // A line that another thread logs after the clear (the contacts' reload timer) starts a new file.
        assertFalse(ShadowAxUtils.logFile().exists() && log().startsWith(before));
        press(DialogInterface.BUTTON_POSITIVE);

        // Upload with a subject: the server takes the log (logcat dumped first), then clearing is offered.
        open(ScreenManager.SETTING_LOGGING_SCREEN);
        click(R.id.upload_log_btn);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.upload_log_subject_edit)).setText("no audio");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> latestDialogIs(dialer.getString(R.string.alert_log_upload_title)));
        assertEquals(1, ShadowAxUtils.logger().uploads.size());
        assertEquals("no audio", ShadowAxUtils.logger().uploads.get(0).subject);
        assertTrue(new String(ShadowAxUtils.logger().uploads.get(0).log).contains("TroubleSettingScreen"));
        press(DialogInterface.BUTTON_NEGATIVE);

        // E-mail: a zip of the log, to the support address the server's configuration names.
        click(R.id.send_log_btn);
        String[] mail = mailed();
        assertEquals("help@example.test", mail[0]);
        assertTrue(mail[1].startsWith(dialer.getString(R.string.sendlog_subject_from_setting)));
        assertTrue(mail[3].startsWith("CMC.") && mail[3].endsWith(".txt"));
        assertTrue(mail[4].contains("TroubleSettingScreen.onResume()"));

        // Feedback: the comment goes as the body, to the fixed support address.
        open(ScreenManager.SETTING_MAIN_SCREEN);
        click(R.id.send_feedback_view);
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        ((TextView) popup.findViewById(R.id.text_comment)).setText("Calls drop on Wi-Fi");
        AppRunner.click(popup.findViewById(R.id.send_feedback));
        mail = mailed();
        assertEquals("support@logs.example", mail[0]);
        assertTrue(mail[1].startsWith(dialer.getString(R.string.sendlog_subject_from_feedback)));
        assertEquals("Calls drop on Wi-Fi", mail[2]);
    }

    private void update() throws Exception {
        // Play offers an update (the test's own call): the next start takes the flexible flow, and the downloaded update is offered for install.
        FakeAppUpdateManager play = (FakeAppUpdateManager) AppUpdateManagerFactory.create(app);
        play.setUpdateAvailable(99);
        dialer = Robolectric.buildActivity(RADialer.class).setup().get();
        AppRunner.idle();
        assertTrue(play.isConfirmationDialogVisible());
        play.userAcceptsUpdate();
        play.downloadStarts();
        play.downloadCompletes();
        AppRunner.idle();
        assertEquals(dialer.getString(R.string.app_update_downloaded), String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(play.isInstallSplashScreenVisible());

        // The engine offers a client image; Download fetches it and hands it to the installer through the app's FileProvider.
        String url = "http://127.0.0.1:" + CasServer.start() + "/apk/connect-99.1.0.0.apk";
        CcApi.getInstance().promptDownLoadNewVersionDialog("99.1.0.0", url);
        AppRunner.idle();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent download;
        do { // past the services started before
            download = shadowOf(app).getNextStartedService();
        } while (!DownloadService.class.getName().equals(download.getComponent().getClassName()));
        assertEquals(url, download.getStringExtra("ApkUrl"));
        while (shadowOf(app).getNextStartedActivity() != null); // past the activities started before
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        CasServer.stop();
    }

    private void video() throws Exception {
        // An incoming video call answered with video opens the video screen, camera on.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCcApi cc = AppRunner.engine();
        cc.ring("5552000", CcApi.CallMediaVideoAudio);
        AppRunner.idle();
        RegisterService.getService().getUIEngine().answer(CcApi.CallMediaVideoAudio);
        AppRunner.idle();
        AppRunner.later(500); // the screen shows its buttons half a second after it opens
        VideoManager video = RegisterService.getService().getVideoManager();
        assertTrue(AppRunner.screen() instanceof VideoScreen);
        assertEquals(VidyoApi.VIDYO_CAMERA_STATE_STARTED, video.getCameraState());
        PowerManager.WakeLock lit = ShadowPowerManager.getLatestWakeLock(); // the video screen keeps the display on
        assertTrue(lit.isHeld());

        // Toggling switches to the back camera, which starts after a second.
        click(R.id.toggle_camera_btn);
        assertTrue(video.isUseBackCamera());
        AppRunner.later(1000);
        waitFor(() -> video.getCameraState() == VidyoApi.VIDYO_CAMERA_STATE_STARTED);

        // Drop video: the call goes on as audio on the in-call screen.
        click(R.id.end_video_btn);
        assertTrue(AppRunner.screen() instanceof InCallScreen);
        assertFalse(video.getVideoActive());
        assertEquals(VidyoApi.VIDYO_CAMERA_STATE_STOPPED, video.getCameraState());
        assertEquals("0:" + CcApi.CallStateConnected, cc.calls());
        RegisterService.getService().getUIEngine().endCall();
        AppRunner.idle();

        // A video call ended from the video screen closes it.
        cc.ring("5552000", CcApi.CallMediaVideoAudio);
        AppRunner.idle();
        RegisterService.getService().getUIEngine().answer(CcApi.CallMediaVideoAudio);
        AppRunner.idle();
        AppRunner.later(500); // the screen shows its buttons half a second after it opens
        assertFalse(lit.isHeld()); // the first call's video screen, replaced, let the display go
        click(R.id.end_call_btn);
        waitFor(() -> !(AppRunner.screen() instanceof VideoScreen) && !video.getVideoActive());
    }

    private void logout() throws Exception {
        open(ScreenManager.SETTING_MAIN_SCREEN);
        click(R.id.logout_view);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(RADialer.isProvisioned());
        assertEquals(ProvisionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialer.isFinishing());
    }
}
