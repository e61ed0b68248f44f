package com.belneza.connect;

import static com.belneza.connect.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.belneza.connect.CloudLink.CloudLinkHelper;
import com.belneza.connect.CloudLink.CloudLinkPreferences;
import com.belneza.connect.CloudLink.CloudLinkToken;
import com.belneza.connect.CloudLink.CloudLinkUser;
import com.belneza.connect.abc.AbcTicket;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.transmgr.TransMgrApi;
import com.belneza.connect.ui.menuscreen.SettingExpiredPasswordScreen;
import com.belneza.connect.ui.menuscreen.SettingUpdatePasswordScreen;
import com.belneza.connect.fcm.AppFirebaseMessagingService;
import com.belneza.stubs.cloudlink.CloudLinkServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.voiceengine.AudioDeviceAndroid;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final int COMMON = configMgr.RAConfigGroupCommon;

    /** The audio device is the app's single static one; each test's app lets it go at its end. */
    @After
    public void tearDown() {
        AudioDeviceAndroid.ClearContext();
        // So is CloudLinkHelper, which keeps the context of the app that made it.
        ReflectionHelpers.setStaticField(CloudLinkHelper.class, "mInstance", null);
        // A timer left running by the app must not end the test JVM through CrashHandler's exit.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private Intent nextStarted(Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            found[0] = i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()) ? i : found[0];
            return found[0] != null;
        });
        return found[0];
    }

    /** The link as a browser hands it over: resolved through the manifest, then ProvisionActivity does the work. */
    private ProvisionActivity openLink(String link) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        view.setClassName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(UrlProvisioningActivity.class, view).setup();
        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class, nextStarted(ProvisionActivity.class)).setup().get();
        waitFor(() -> activity.findViewById(R.id.provision_button).isEnabled() || activity.isFinishing());
        return activity;
    }

    @Test
    public void provisioningLink() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        Robolectric.setupService(RegisterService.class);
        ProvisionActivity noUser = openLink("belnezaconnect://provision?localaddress=127.0.0.1&pw=alice123");
        assertEquals(app.getString(R.string.provision_userid_empty_error),
                ((TextView) noUser.findViewById(R.id.provision_error_text)).getText().toString());

        assertTrue(openLink("belnezaconnect://provision?localaddress=127.0.0.1&userid=bob&pw=bob456").isFinishing());
        assertTrue(RADialer.isProvisioned());
        assertEquals("bob", configMgr.getStringValue(COMMON, configParams.RA_S_RAMP_USR_ID));
        nextStarted(RADialer.class);
    }

    /** Apply on the dialog, then the request task it starts runs to its end. */
    private static void clickApply(AlertDialog dialog) throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the dialog is laid out
        AppRunner.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> RADialer.m_requestTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    private ActivityController<RADialer> startDialer(String user, String password) throws Exception {
        AppRunner.provision(user, password);
        ActivityController<RADialer> dialer = Robolectric.buildActivity(RADialer.class, nextStarted(RADialer.class)).setup();
        AppRunner.idle();
        return dialer;
    }

    @Test
    public void presencePasswordUpdate() throws Exception {
        ActivityController<RADialer> dialer = startDialer("erin", "erin222");
        // The saved presence password went stale: signing in again fails, and back in the app the user is asked.
        configMgr.setStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_PASSWORD, AxUtils.encryptData("stale"));
        PresenceUIEngine.getInstance().logIn();
        AppRunner.idle();
        dialer.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.presence_password)).setText("erin222");
        ((android.widget.CheckBox) dialog.findViewById(R.id.cb_savepassword_presence)).setChecked(true);
        clickApply(dialog);
        assertTrue(((PresencePasswordUpdateRequest) RADialer.m_requestTask.getRequest()).getRequestResult());
        assertEquals("erin222", AxUtils.decryptData(configMgr.getStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_PASSWORD)));
        assertEquals(1, configMgr.getIntValue(configMgr.RAConfigGroupPeEngine, configParams.RA_I_PE_USRER_PASSWORD_SAVE));
    }

    private void refresh() throws Exception {
        app.sendBroadcast(new Intent(AlarmListener.REFRESHING_TICKET_ACTION).setClass(app, AlarmListener.class));
        AppRunner.idle();
    }

    /** On a ticket server (ABC), the alarm's ticket refresh meets the saved password; the notice leads to the password screen. */
    private RADialer refreshTicketToScreen(String user, String password, String saved) throws Exception {
        RADialer activity = startDialer(user, password).get();
        configMgr.setStringValue(COMMON, configParams.RA_S_CLIENT_USR_PASSWD, AxUtils.encryptData(saved));
        refresh();
        waitFor(() -> !RefreshingTicketHelper.getInstance().isRunning());
        AppRunner.later(1000);
        AppRunner.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        AppRunner.idle();
        return activity;
    }

    private static void type(RADialer activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The refresh runs again and the ABC ticket it saves is the user's. */
    private static void assertTicketFor(String user) throws Exception {
        waitFor(() -> configMgr.getIntValue(COMMON, configParams.RA_REFRESHING_TICKET, 1) == 0);
        assertEquals(user, new AbcTicket(TransMgrApi.GetCert(TransMgrApi.eABCTicket)).getUsername());
    }

    @Test
    public void updatePassword() throws Exception {
        // The password was changed elsewhere: the user types the current one.
        RADialer activity = refreshTicketToScreen("frank", "frank333", "stale");
        assertTrue(activity.getCurrentPage() instanceof SettingUpdatePasswordScreen);
        type(activity, R.id.password_edit, "frank333");
        type(activity, R.id.password_confirmation_et, "frank333");
        AppRunner.click(activity.findViewById(R.id.next_btn));
        assertTicketFor("frank");
    }

    @Test
    public void expiredPassword() throws Exception {
        // dave's password has expired: he sets a new one.
        RADialer activity = refreshTicketToScreen("dave", "dave000", "dave000");
        assertTrue(activity.getCurrentPage() instanceof SettingExpiredPasswordScreen);
        type(activity, R.id.old_password_et, "dave000");
        type(activity, R.id.new_password_edit, "dave111");
        type(activity, R.id.new_password_confirmation_edit, "dave111");
        AppRunner.click(activity.findViewById(R.id.next_btn));
        AppRunner.idle();
        assertTicketFor("dave");
        assertEquals("dave111", AxUtils.decryptData(configMgr.getStringValue(COMMON, configParams.RA_S_CLIENT_USR_PASSWD)));
    }

    /** The user fills in the portal page the app opened, which redirects to the app with a code; the refresh then ends. */
    private Intent portal(String fields) throws Exception {
        Intent opened = nextStarted(CloudLinkAuthActivity.class);
        ActivityController<CloudLinkAuthActivity> controller = Robolectric.buildActivity(CloudLinkAuthActivity.class, opened).setup();
        WebView web = (WebView) ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        HttpURLConnection form = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        form.getOutputStream().write(fields.getBytes("UTF-8"));
        assertEquals(302, form.getResponseCode());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, form.getHeaderField("Location"));
        waitFor(() -> configMgr.getIntValue(COMMON, configParams.RA_REFRESHING_TICKET, 1) == 0);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        return opened;
    }

    /** On a server that supports CloudLink (its servers answer on the port the host picks), the first refresh opens the portal, where the user signs in. */
    private ActivityController<RADialer> cloudLinkSignIn(String user, String password) throws Exception {
        configMgr.setStringValue(COMMON, configParams.RA_S_CLOUDLINK_HOST, "http://127.0.0.1:" + CloudLinkServer.start());
        ActivityController<RADialer> dialer = startDialer(user, password);
        refresh();
        portal("username=" + user + "&password=" + password);
        return dialer;
    }

    @Test
    public void cloudLinkExpiredPassword() throws Exception {
        // hank's CloudLink password has expired: signed in on the portal, his tokens are not renewed (422).
        cloudLinkSignIn("hank", "hank555");
        CloudLinkToken.fromLocal().invalidate();
        refresh();

        // The app says so and, on OK, opens the portal's change-password page; with a new password he is signed in.
        AppRunner.later(1000);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_dialog_expired_password_notice), String.valueOf(shadowOf(notice).getMessage()));
        AppRunner.click(notice.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(2, portal("username=hank&password=hank555&new_password=hank666").getIntExtra("taskName", 1));
        assertTrue(CloudLinkToken.fromLocal().isValid());
        assertTicketFor("hank");
        CloudLinkServer.stop();
    }

    @Test
    public void cloudLinkSignInAndRefresh() throws Exception {
        // No token yet: the portal opens and gina signs in on its page.
        ActivityController<RADialer> dialer = cloudLinkSignIn("gina", "gina444");
        CloudLinkToken token = CloudLinkToken.fromLocal();
        assertTrue(token.isValid());
        assertEquals(token.getABCTicket(), TransMgrApi.GetCert(TransMgrApi.eABCTicket));

        // Expired: the next refresh trades the refresh token for new tokens, and the user's details follow.
        token.invalidate();
        refresh();
        waitFor(() -> !CloudLinkToken.fromLocal().isExpired() && !RefreshingTicketHelper.getInstance().isRunning());
        assertNotEquals(token.getAccessToken(), CloudLinkToken.fromLocal().getAccessToken());
        dialer.pause().resume();
        waitFor(() -> CloudLinkUser.fromConfig().isValid());
        assertEquals("gina", CloudLinkUser.fromConfig().getUserId());

        // A new push token is subscribed for calls and voicemail; the expiry alarm then shows its notice.
        Robolectric.setupService(AppFirebaseMessagingService.class).onNewToken("token-3");
        CloudLinkPreferences prefs = new CloudLinkPreferences(app);
        waitFor(() -> !prefs.getCallSubscriptionId().isEmpty() && !prefs.getVoicemailSubscriptionId().isEmpty());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.getScheduledAlarms().stream().filter(a -> AlarmListener.NOTIFY_CLOUDLINK_SUBSCRIPTION_EXPIRED_ACTION
                .equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().get());
        AppRunner.idle();
        assertNotNull(AppRunner.notification(AlarmListener.CLOUDLINK_SUBSCRIPTION_EXPIRED_NOTIFICATION,
                AlarmListener.CLOUDLINK_SUBSCRIPTION_EXPIRED_NOTIFICATION_ID));
        CloudLinkServer.stop();
    }
}
