/*
 * Drives the running app through one long CAS scenario against CasServer: failed and late login,
 * the mobile-access alert and its lifting, preset and custom presence, extension assignment, and
 * voicemail listing, playback, deletion and search. Each step acts on real views or dialogs. It
 * then polls with waitFor until CasManager's last reported status or the UI matches, because
 * server replies arrive in the background. All steps share one app instance, one server port and
 * the configMgr settings. Their order matters: later steps need the session opened by the login
 * and the voicemail state left by playback and deletion.
 */
package com.belneza.connect;

import static com.belneza.connect.AppRunner.view;
import static com.belneza.connect.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.cas.network.android.AndroidSessionHost;
import com.belneza.cas.network.command.NetworkCommand;
import com.belneza.cas.network.command.SetCHMCommand;
import com.belneza.connect.cas.CasManager;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.manager.VoicemailDataManager;
import com.belneza.connect.search.GlobalSearchManager;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchableService;
import com.belneza.connect.search.service.VoicemailSearchManager;
import com.belneza.stubs.cas.CasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/** The CAS jobs, run from the started app against the CAS server stand-in (one app start). */
@RunWith(RobolectricTestRunner.class)
public class CasJobsTest {

    /**
     * Polls until a showing AlertDialog contains a view with the given id, then returns it. The
     * one-element array lets the lambda record the match. If several shown dialogs match, the last
     * one in getShownDialogs order is returned, because the loop keeps overwriting the slot.
     */
    private static AlertDialog dialog(int viewId) throws Exception {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d instanceof AlertDialog && d.findViewById(viewId) != null) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Finds the login dialog by its password field and fills in the fixed user name and the given
     * password.
     */
    private static void login(String password) throws Exception {
        AlertDialog login = dialog(R.id.belneza_password);
        ((EditText) login.findViewById(R.id.belneza_username)).setText("erin");
        ((EditText) login.findViewById(R.id.belneza_password)).setText(password);
        // Confirming and then draining the looper lets the app handle the attempt before the
        // caller looks for the next dialog.
        AppRunner.click(login.getButton(AlertDialog.BUTTON_POSITIVE));
        AppRunner.idle();
    }

    /** Item i of the bottom bar (0 Messages, 1 Recent); its items get ids of their own at run time. */
    private static View badge(ViewGroup nav, int i) {
        // Follows the bottom bar's nesting: the first child holds a group whose second child
        // contains the items in order. A different layout would make a cast or a null child fail
        // here.
        return ((ViewGroup) ((ViewGroup) nav.getChildAt(0)).getChildAt(1)).getChildAt(i).findViewById(R.id.badge);
    }

    @Test
    public void casJobs() throws Exception {
        // CasServer.start returns its listening port. Both the login port and the CAS port point
        // at it, so every CAS request reaches the same server.
        String port = String.valueOf(CasServer.start());
        configMgr.setStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_SMLOGIN_PORT, port);
        configMgr.setStringValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_PORT, port);
        // The account starts with the last flag false, which leads to the refusal alert checked
        // after the correct login.
        CasServer.set("erin", "mcm", false);
        // erin's router (before 9.x) offers the CAS login dialog; her saved passwords are out of date.
        AppRunner.provision("erin", "erin222");
        // Both saved passwords are replaced with an encrypted wrong value, so the stored
        // credentials do not match the server's and the login dialog is expected.
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_CAS_USR_PASSWD, AxUtils.encryptData("old"));
        configMgr.setStringValue(configMgr.RAConfigGroupPeEngine, configParams.RA_S_PE_USRER_PASSWORD, AxUtils.encryptData("old"));
        RADialer dialer = AppRunner.dialer();

        // Sign-in: a wrong password is refused and the dialog asks again; the right one, given late
        // (while status commands ask for a login too), is taken, but the account has no mobile
        // access: its alert.
        login("bad");
        // The refused attempt must bring the login dialog back; waiting for it first ensures the
        // wrong password was processed.
        dialog(R.id.belneza_password);
        // Twenty rounds that advance the app's scheduler by 200 ms and sleep 100 ms give about
        // 4000 ms of app time. During it, background status commands run while the dialog is still
        // waiting.
        for (int i = 0; i < 20; i++) {
            AppRunner.later(200);
            Thread.sleep(100);
        }
        login("erin222");
        RADialerApp app = (RADialerApp) dialer.getApplication();
        // android.R.id.message marks a plain message alert, which sets it apart from the login
        // dialog with its password field.
        AlertDialog alert = dialog(android.R.id.message);
        assertEquals(dialer.getString(R.string.cas_mobile_access_not_allowed), String.valueOf(shadowOf(alert).getMessage()));
        AppRunner.click(alert.getButton(AlertDialog.BUTTON_POSITIVE));
        AppRunner.idle();
        // The administrator allows mobile access: session and status.
        CasServer.set("erin", "mcm", true);
        CasManager cas = CasManager.getInstance();
        // A non-null update time shows a status round trip completed after access was granted;
        // only then are the session and stored credentials checked.
        waitFor(() -> cas.getLastSuccessfulUpdateTime() != null);
        assertNotNull(AndroidSessionHost.getInstance().getActiveSession().userName);
        assertEquals("erin", configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_NAME));
        // The password typed into the dialog is now stored encrypted, in place of the outdated
        // one.
        assertEquals("erin222", AxUtils.decryptData(configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_PASSWD)));
        waitFor(() -> app.isAllowMobileAccess);

        // Availability from the dashboard: In a meeting.
        AppRunner.click(dialer.findViewById(R.id.user_state));
        // The availability menu opens in a popup window; its content view is either the ListView
        // itself or a group whose first child is the list.
        ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView menu = popup instanceof ListView ? (ListView) popup : (ListView) popup.getChildAt(0);
        // Position 1 is the in-a-meeting entry; the wait requires both the mode reported back by
        // CasManager and the label on the dashboard.
        menu.performItemClick(null, 1, 1);
        waitFor(() -> cas.getLastChmStatus().getChmMode() == SetCHMCommand.kCHMMeeting && dialer.getString(R.string.chm_in_a_meeting)
                .equals(((TextView) dialer.findViewById(R.id.user_state)).getText().toString()));

        // A custom status: busy, with a note, sent on leaving the screen.
        AppRunner.open(dialer, ScreenManager.CUSTOM_STATUS_SCREEN);
        AppRunner.click(view(R.id.state_busy));
        ((EditText) view(R.id.note_edittext)).setText("Lunch");
        // Going back sends the status. later(3000) advances the app's clock so delayed work runs,
        // and the wait also requires that the custom status screen is gone.
        AppRunner.click(view(R.id.img_previous));
        AppRunner.later(3000);
        waitFor(() -> cas.getLastChmStatus().getChmMode() == SetCHMCommand.kCHMCustom
                && !(AppRunner.screen() instanceof com.belneza.connect.ui.mainscreen.CustomStatusScreen));

        // Extension assignment (the screen refreshes a status older than 2 s): to the cell, then the desk.
        Thread.sleep(2000);
        AppRunner.open(dialer, ScreenManager.SETTING_MAIN_SCREEN, R.id.external_assignment_view);
        // Three entries must be present before clicking; position 2 turns external assignment on,
        // and position 0 later turns it off.
        waitFor(() -> ((ListView) view(R.id.EAListView)).getAdapter().getCount() == 3);
        ListView ea = view(R.id.EAListView);
        // The update time taken before the click lets the wait tell a new server reply from the
        // earlier one.
        Date before = cas.getLastSuccessfulUpdateTime();
        ea.performItemClick(null, 2, 2);
        waitFor(() -> cas.getLastSuccessfulUpdateTime().after(before) && cas.getLastEaStatus().getUseExternalAssignment()
                && "+15559876543".equals(((Hashtable) cas.getLastEaStatus().getEaValues().get(0)).get("displayNumber")));
        // Back to the desk: the wait needs only that external assignment is off.
        ea.performItemClick(null, 0, 0);
        waitFor(() -> !cas.getLastEaStatus().getUseExternalAssignment());

        // Voicemail list in Messages, and the unheard badge in the bottom navigation.
        dialer.openScreen(ScreenManager.MESSAGES_SCREEN);
        ViewGroup nav = dialer.findViewById(R.id.bottom_nav_bar);
        // Waits for a voicemail status, four list rows and a visible badge on bar item 0; the
        // badge client count must then be 2.
        waitFor(() -> cas.getLastVmStatus() != null && ((ListView) view(R.id.message_voicemail_listview)).getAdapter().getCount() == 4 && badge(nav, 0).getVisibility() == View.VISIBLE);
        assertEquals(2, ScreenManager.getInstance().getVMBadgeClientCount());

        // Play Dana's: subscribe, prepare, GetEvents, the WAV is fetched and played; it is then heard.
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created from here on. Any data source gets a 500 ms duration
        // and no preparation delay, so preparing succeeds.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ListView vms = view(R.id.message_voicemail_listview);
        ListAdapter rows = vms.getAdapter();
        // Scanning starts at row 1 and moves forward until the entry whose message id is m102.
        int row = 1;
        while (!((NetworkCommand.VoicemailEntry) rows.getItem(row)).getMsgId().equals("m102")) {
            row++;
        }
        // The row's real view is passed so the click handler receives a view rather than null.
        vms.performItemClick(rows.getView(row, null, vms), row, row);
        AppRunner.idle();
        AppRunner.click(dialer.findViewById(R.id.play_view));
        // The most recently created player reaching STARTED shows that the fetched file was
        // prepared and played.
        waitFor(() -> !players.isEmpty() && shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED);
        File[] played = dialer.getCacheDir().listFiles((dir, name) -> name.startsWith("playingMedia_"));
        // The fetched audio is cached under the playingMedia_ prefix, and its first four bytes
        // must be the RIFF header of a WAV file.
        assertEquals("RIFF", new String(Files.readAllBytes(played[0].toPath()), 0, 4, "US-ASCII"));
        // Playing one message lowers the badge client count from 2 to 1.
        waitFor(() -> ScreenManager.getInstance().getVMBadgeClientCount() == 1);

        AppRunner.click(dialer.findViewById(R.id.delete_textview));
        AppRunner.idle();
        // Deleting asks for confirmation in a message alert; it is accepted with the positive
        // button.
        AppRunner.click(dialog(android.R.id.message).getButton(AlertDialog.BUTTON_POSITIVE));
        // Each poll advances the scheduler 500 ms until the voicemail data list holds 2 entries.
        waitFor(() -> {
            AppRunner.later(500);
            return VoicemailDataManager.getInstance().getVoicemailList().size() == 2;
        });

        // The search callback stores its result in the array. Once it answers, exactly one entry,
        // m101, must match the query.
        SearchResultSet<?>[] found = new SearchResultSet<?>[1];
        GlobalSearchManager.getInstance().search(dialer, (type, result, error) -> found[0] = result,
                SearchableService.SearchType.VOICEMAIL_SEARCH, "Bob");
        waitFor(() -> found[0] != null);
        Vector<NetworkCommand.VoicemailEntry> hits = ((VoicemailSearchManager.VoicemailSearchResultSet) found[0]).getVoiceMailRecords();
        assertEquals(1, hits.size());
        assertEquals("m101", hits.get(0).getMsgId());
    }
}
