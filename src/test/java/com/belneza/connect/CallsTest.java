/*
 * Places and takes calls in the running app and checks what the user sees and what the
 * call-control shadow reports. One test starts the app once and runs the jobs in a fixed order on
 * the static dialer, each beginning and ending on the dashboard with no call up. The helpers tap
 * views on the current screen and then settle both the main looper and the UI engine's looper;
 * after also moves the clock, so timed events such as an answer land. calls() lists each call as
 * "index:state", space separated, and is empty when no call is up.
 */
package com.belneza.connect;

import static com.belneza.connect.AppRunner.engine;
import static com.belneza.connect.AppRunner.screen;
import static com.belneza.connect.AppRunner.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.connect.CallLogDatabase.CallLogDatabase;
import com.belneza.connect.CallLogDatabase.CallLogItem;
import com.belneza.connect.TransferDatabase.TransferDatabase;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.search.GlobalSearchManager;
import com.belneza.connect.search.SearchableService;
import com.belneza.connect.search.service.CallLogSearchManager;
import com.belneza.connect.ui.BottomNavBar;
import com.belneza.connect.ui.InCallButton;
import com.belneza.connect.ui.mainscreen.CallLogScreen;
import com.belneza.connect.ui.mainscreen.DashBoardScreen;
import com.belneza.connect.ui.mainscreen.InCallScreen;
import com.belneza.connect.ui.mainscreen.TransferScreen;
import com.belneza.connect.ui.mainscreen.VideoScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Calls from the started app (on Wi-Fi), through the call screens and the call engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Set once by the test and used by every helper. lastDial holds the wall-clock time of the
     * last dial press; because it starts at 0, the first dial never waits.
     */
    private static RADialer dialer;
    private static long lastDial;

    /** Lets the main looper and the engine's looper run dry, then other threads land. */
    private static void settle() throws Exception {
        // The two loopers are idled in turn three times, because a message run on one can post
        // work to the other.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(RADialerUIEngine.getInstance().getLooper()).idle();
        }
        AppRunner.idle();
    }

    /**
     * Moves the main looper clock by ms so timed work due by then runs, then settles whatever that
     * work posted.
     */
    private static void after(long ms) throws Exception {
        AppRunner.later(ms);
        settle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Clicks the ids in order and settles only once after the last, so a number is typed key after
     * key.
     */
    private void tap(int... ids) throws Exception {
        for (int id : ids) {
            AppRunner.click(view(id));
        }
        settle();
    }

    /** Presses an in-call button: the screen's click listener sits on its image. */
    private void press(int id) throws Exception {
        AppRunner.click(((InCallButton) view(id)).getImageView());
        settle();
    }

    /** Opens the keypad from the dashboard's keypad bar. */
    private void keypad() throws Exception {
        AppRunner.click(dialer.findViewById(R.id.swipe_up_do_dial_view));
        settle();
    }

    /** Dials from the keypad; the keypad refuses a second press within a second. */
    private void dial(int... keys) throws Exception {
        keypad();
        tap(keys);
        // Waits out the rest of 1.1 s since the last press. With lastDial at 10,000 and now at
        // 10,400 it sleeps 700 ms; after more than 1.1 s, max gives 0. The sleep is real because
        // lastDial is wall-clock time.
        Thread.sleep(Math.max(0, lastDial + 1100 - System.currentTimeMillis()));
        lastDial = System.currentTimeMillis();
        tap(R.id.dialButton);
    }

    /** Dials Bob (1002), who answers after a second. */
    private void callBob() throws Exception {
        dial(R.id.one, R.id.zero, R.id.zero, R.id.two);
        // One second of looper time lets Bob answer, so the caller goes on from a connected
        // in-call screen.
        after(1000);
    }

    private void end() throws Exception {
        press(R.id.endButton);
        // 600 ms of looper time lets the ended call leave the in-call screen.
        after(600);
    }

    private static List<CallLogItem> searchCallLog(int mode) throws Exception {
        List<CallLogItem> found = new ArrayList<>();
        // An empty query with a filter mode such as FILTER_TYPE_MISSED_CALLS lists that kind of
        // call; the callback adds the calls of each result set.
        GlobalSearchManager.getInstance().search(dialer, (type, set, error) ->
                found.addAll(((CallLogSearchManager.CallLogSearchResultSet) set).getCallLogList()),
                SearchableService.SearchType.CALL_LOG_SEARCH, "", mode);
        // Results arrive only through the callback; any that have not come within 300 ms of looper
        // time are missing, and the list can then be empty.
        after(300);
        return found;
    }

    /**
     * Engine stand-ins keep their state per test environment and the app starts once per JVM, so
     * the jobs run in one test, each from the dashboard with no call up.
     */
    @Test
    public void callsFromTheStartedApp() throws Exception {
        // Camera feature and permission are set before the app starts, so it has them from its
        // start; the first job places a video call.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        dialer = AppRunner.start();
        AppRunner.wifi();
        // The order is fixed because each job expects the dashboard with no call, as the one
        // before leaves it.
        dialFromKeypadConnectsCountsAndLogs();
        incomingCallAnsweredThenOneIgnoredIsMissed();
        inCallHoldMuteSpeakerDtmfSwapMerge();
        blindRecentAndConsultTransfers();
        emergencyNumberAndRefusedNumber();
        nativeDialIsTakenOver();
        reverseDialNoticeAndWarning();
        callUsingPopupChoosesARoute();
    }

    private void dialFromKeypadConnectsCountsAndLogs() throws Exception {
        dial(R.id.one, R.id.zero, R.id.zero, R.id.two);
        assertTrue(screen() instanceof InCallScreen);
        // Right after dialing, the far end has not answered, so the status reads calling;
        // after(1000) brings Bob's answer and his contact name.
        assertEquals(dialer.getString(R.string.call_state_calling), text(R.id.single_call_status));
        after(1000);
        assertEquals("Bob Baker", text(R.id.single_call_name));
        assertEquals(dialer.getString(R.string.call_state_connected), text(R.id.single_call_status));
        // The timer reads as mm:ss, such as 00:02, and two seconds of looper time must change it.
        String time = text(R.id.single_call_time);
        after(2000);
        assertTrue(time.matches("\\d\\d:\\d\\d"));
        assertNotEquals(time, text(R.id.single_call_time));
        end();

        assertTrue(screen() instanceof DashBoardScreen);
        // The newest call log entry comes first, at index 0.
        CallLogItem logged = CallLogDatabase.getInstance().getAllCalLogItems().get(0);
        assertEquals("1002", logged.getNumber());
        AppRunner.click(dialer.findViewById(R.id.dashboard_recent_item));
        settle();
        ListView recent = (ListView) dialer.findViewById(R.id.recent_list_view);
        // getView builds row 0 straight from the adapter, so the check does not need a laid-out
        // list.
        View row = recent.getAdapter().getView(0, null, recent);
        assertEquals("Bob Baker", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());

        // Video: the keypad binds no video button; an intent to the main screen asks for one.
        dialer.onNewIntent(new Intent().putExtra("call_to_number", "1003").putExtra("is_make_video_call", true));
        settle();
        assertEquals("", engine().calls()); // a number handed over in an intent is called only once the user agrees
        AppRunner.press(DialogInterface.BUTTON_POSITIVE);
        after(1000);
        assertTrue(screen() instanceof VideoScreen);
        // A single connected call at index 0, placed once the confirm dialog's positive button was
        // pressed.
        assertEquals("0:" + CcApi.CallStateConnected, engine().calls());
        // Leaving the video screen must bring up a screen with the end button, which end() then
        // presses.
        tap(R.id.end_video_btn);
        end();
        assertEquals("", engine().calls());
        assertTrue(screen() instanceof CallLogScreen); // back once, to where the call started
        // This job ended on the call log screen, so the dashboard tab is opened to leave the next
        // job on the dashboard.
        AppRunner.tab(dialer, BottomNavBar.MENU_DASHBOARD_ID);
    }

    private void incomingCallAnsweredThenOneIgnoredIsMissed() throws Exception {
        engine().ring("1003", CcApi.CallMediaAudioOnly);
        settle();
        assertTrue(screen() instanceof InCallScreen);
        assertEquals("Carol Chen", text(R.id.single_call_name));
        assertEquals(dialer.getString(R.string.call_state_incomming_call), text(R.id.single_call_status));
        press(R.id.answer_btn);
        assertEquals(dialer.getString(R.string.call_state_connected), text(R.id.single_call_status));
        end();

        // This ring is ignored, so the call ends without an answer and counts as missed.
        engine().ring("1004", CcApi.CallMediaAudioOnly);
        settle();
        press(R.id.ignore_btn);
        after(600);
        assertTrue(screen() instanceof DashBoardScreen);
        assertEquals("", engine().calls());
        // The badge shows one missed call, 1004 is the newest missed entry, and the first posted
        // notification names its caller.
        assertEquals(1, ((BottomNavBar) dialer.findViewById(R.id.bottom_nav_bar)).getRecentBadgeCount());
        assertEquals("1004", searchCallLog(CallLogSearchManager.FILTER_TYPE_MISSED_CALLS).get(0).getNumber());
        Notification missed = shadowOf((NotificationManager) dialer.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Dave Dunn", shadowOf(missed).getContentText().toString());
    }

    private void inCallHoldMuteSpeakerDtmfSwapMerge() throws Exception {
        callBob();
        // Hold toggles: the first press puts call 0 on hold, and the second makes it connected
        // again.
        press(R.id.holdButton);
        assertEquals("0:" + CcApi.CallStateOnHold, engine().calls());
        assertEquals(dialer.getString(R.string.call_state_onhold), text(R.id.single_call_status));
        press(R.id.holdButton);
        assertEquals(dialer.getString(R.string.call_state_connected), text(R.id.single_call_status));

        AudioManager audio = (AudioManager) dialer.getSystemService(Context.AUDIO_SERVICE);
        press(R.id.muteButton);
        assertTrue(audio.isMicrophoneMute());
        // The speaker state before the press is read rather than assumed. The press must flip it
        // both in the AudioManager and on the screen.
        boolean speaker = audio.isSpeakerphoneOn();
        press(R.id.audioButton);
        assertEquals(!speaker, audio.isSpeakerphoneOn());
        assertEquals(!speaker, ((InCallScreen) screen()).isSpeakerOn());

        press(R.id.dialpadButton);
        // Keys on the DTMF pad show in its digits field; the engine's digits for call 0 are
        // checked after the pad closes.
        View dtmf = view(R.id.dtmf_parent_layout);
        AppRunner.click(dtmf.findViewById(R.id.five));
        AppRunner.click(dtmf.findViewById(R.id.pound));
        assertEquals("5#", ((TextView) dtmf.findViewById(R.id.digits)).getText().toString());
        tap(R.id.dtmf_close);
        assertEquals("5#", engine().digits(0));

        engine().ring("1003", CcApi.CallMediaAudioOnly);
        settle();
        // With call 0 connected, accepting the second ring puts call 0 on hold and connects call
        // 1; swap then reverses the two states.
        press(R.id.hold_accept_btn);
        assertEquals("0:" + CcApi.CallStateOnHold + " 1:" + CcApi.CallStateConnected, engine().calls());
        tap(R.id.btn_swap_call);
        assertEquals("0:" + CcApi.CallStateConnected + " 1:" + CcApi.CallStateOnHold, engine().calls());
        press(R.id.mergeButton);
        after(600);
        assertEquals("0:" + CcApi.CallStateConnected, engine().calls());
        String conference = text(R.id.single_call_number);
        // The regex accepts a text whose only number is a lone 2, so a label showing 12, or 2
        // beside another number, fails.
        assertTrue(conference, conference.matches("\\D*\\b2\\b\\D*") && conference.equals(dialer.getString(R.string.conference_n_calls, "2")));
        end();
    }

    private void blindRecentAndConsultTransfers() throws Exception {
        callBob();
        // A blind transfer to the typed 1003 ends Bob's call at once, records 1003 as the target
        // and returns to the dashboard.
        press(R.id.transferButton);
        assertTrue(screen() instanceof TransferScreen);
        tap(R.id.one, R.id.zero, R.id.zero, R.id.three, R.id.transfer_blind_btn);
        after(600);
        assertEquals("", engine().calls());
        assertEquals("1003", engine().transferTarget());
        assertTrue(screen() instanceof DashBoardScreen);

        callBob();
        press(R.id.transferButton);
        after(300);
        // The transfer screen's first recent entry is the last target, 1003. Tapping it and then
        // the blind choice transfers the call again.
        assertEquals("1003", ((TextView) view(R.id.recent_one).findViewById(R.id.recent_transfer_title)).getText().toString());
        tap(R.id.recent_one);
        tap(R.id.blind_transfer_layout);
        after(600);
        assertEquals("", engine().calls());

        callBob();
        press(R.id.transferButton);
        // In a consult transfer, Bob goes on hold as call 0 and 1004 answers as call 1 within a
        // second; completing the transfer ends both calls.
        tap(R.id.one, R.id.zero, R.id.zero, R.id.four, R.id.transfer_consult_btn);
        after(1000);
        assertEquals("0:" + CcApi.CallStateOnHold + " 1:" + CcApi.CallStateConnected, engine().calls());
        press(R.id.transferConsultButton);
        after(600);
        assertEquals("", engine().calls());
        Cursor transfers = TransferDatabase.getInstance().getAllTransfers();
        // Three transfers were made, yet two rows are expected, with the newest, 1004, first; so
        // the repeated 1003 is kept once.
        assertEquals(2, transfers.getCount());
        transfers.moveToFirst();
        assertEquals("1004", transfers.getString(transfers.getColumnIndex(TransferDatabase.COL_TRANSFER_NUMBER)));
        transfers.close();
    }

    /** An emergency number is placed but no caller may be added; a too long number is refused. */
    private void emergencyNumberAndRefusedNumber() throws Exception {
        // 911 connects like any other call, but the add-call button stays disabled.
        dial(R.id.nine, R.id.one, R.id.one);
        after(1000);
        assertEquals("0:" + CcApi.CallStateConnected, engine().calls());
        assertFalse(view(R.id.addButton).isEnabled());
        end();

        // 41 fives make a number the app refuses: no call is placed, the dashboard stays, and a
        // toast gives the number failure reason.
        int[] tooLong = new int[41];
        Arrays.fill(tooLong, R.id.five);
        dial(tooLong);
        assertEquals("", engine().calls());
        assertTrue(screen() instanceof DashBoardScreen);
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(dialer.getString(R.string.call_failed_reason_number), ((TextView) toast.findViewById(R.id.text)).getText().toString());
    }

    /** With interception on, a dial from the phone's own dialer is cancelled and the app calls the number. */
    private void nativeDialIsTakenOver() throws Exception {
        configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_I_USE_NATIVE_DIALER, 1);
        String[] nativeNumber = {"?"};
        // The ordered broadcast starts with result data 1003, and this final receiver sees what
        // the app's receiver left. Since the value starts as "?", a null shows that the receiver
        // ran and cleared the number, cancelling the phone's own call.
        dialer.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL), null, new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                nativeNumber[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, "1003", null);
        settle();
        assertNull(nativeNumber[0]);
        // The app asks for the call through a started activity intent, which is handed back to the
        // dialer; the positive button then confirms the call.
        dialer.onNewIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        settle();
        AppRunner.press(DialogInterface.BUTTON_POSITIVE);
        after(1000);
        assertEquals("Carol Chen", text(R.id.single_call_name));
        assertEquals("0:" + CcApi.CallStateConnected, engine().calls());
        end();
    }

    /** With reverse dial on, a cellular call shows the reverse dial notice and its warning until the far end hangs up. */
    private void reverseDialNoticeAndWarning() throws Exception {
        configMgr.setIntValue(configMgr.RAConfigGroupCallControl, configParams.RA_I_CC_REVERSEDIAL_CLIENT, 1);
        configMgr.setStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_CELL_REVERSEACCESSNUMBER, "+1-555-0100");
        dialer.setCallUsingLastChoice(CcApi.eVoiceCellularForwardDial);
        dial(R.id.one, R.id.zero, R.id.zero, R.id.two);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(dialer.getString(R.string.title_reverse_dial_dialog), shadowOf(notice).getTitle().toString());
        TextView warning = notice.findViewById(R.id.tv_warning);
        assertTrue(warning.isShown() && warning.getHeight() > 0);
        // The warning shows the access number with only its digits kept: +1-555-0100 becomes
        // 15550100.
        assertEquals(String.format(dialer.getString(R.string.reverse_dial_request_sent_message), "15550100"), warning.getText().toString());
        after(1000);
        // The far end hangs up call 0, and the notice must close within ten steps of 300 ms of
        // looper time.
        engine().hangUp(0);
        for (int i = 0; i < 10 && notice.isShowing(); i++) {
            after(300);
        }
        assertFalse(notice.isShowing());
    }

    /** The keypad's call-using popup lists the routes, and the one tapped becomes the keypad's route. */
    private void callUsingPopupChoosesARoute() throws Exception {
        keypad();
        tap(R.id.callusingButton);
        // The popup is its own window, the last one the window manager added, so its list is found
        // there and not in the activity.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(dialer.getWindowManager())).getViews();
        ListView routes = windows.get(windows.size() - 1).findViewById(R.id.lv_callusing);
        View personal = routes.getChildAt(2);
        assertTrue(personal.isShown() && personal.getHeight() > 0);
        assertEquals(dialer.getString(R.string.personal_dial), ((TextView) personal.findViewById(R.id.tv_callusing)).getText().toString());
        // Clicking position 2, personal dial, makes it the keypad's route, which reads back as
        // eVoiceCellularDirect.
        routes.performItemClick(personal, 2, 0);
        settle();
        assertEquals(CcApi.eVoiceCellularDirect, dialer.getCallUsingLastChoice());
    }
}
