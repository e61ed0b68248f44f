/*
 * Drives the started app through presence, buddy and group editing, and instant messaging in one
 * Robolectric test whose steps run in a fixed order, because the app starts once per JVM and each
 * step works on what the earlier ones left, such as Dave's buddy entry, the two groups and the
 * chat session opened with Bob. The dialer field and the engine shadow are set at the start of the
 * test method, and every helper reads views of whatever screen the dialer shows at that moment.
 * Clicks and tab changes are followed by settle, which lets delayed screen work and events from
 * other threads reach the main looper before the next assertion. Rows are found by their shown
 * text and not by fixed positions, so the steps keep working when the order of rows changes.
 */
package com.belneza.connect;

import static com.belneza.connect.AppRunner.screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.connect.IMDatabase.IMDatabase;
import com.belneza.connect.IMDatabase.IMMessage;
import com.belneza.connect.IMDatabase.Participant;
import com.belneza.connect.jni.peEngine.PeApi;
import com.belneza.connect.jni.peEngine.ShadowPeApi;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.search.GlobalSearchManager;
import com.belneza.connect.search.SearchableService;
import com.belneza.connect.search.service.IMSearchManager;
import com.belneza.connect.ui.BottomNavBar;
import com.belneza.connect.ui.PeUIBuddy;
import com.belneza.connect.ui.PresenceErrorDialog;
import com.belneza.connect.ui.mainscreen.BuddiesEditScreen;
import com.belneza.connect.ui.mainscreen.ChatScreen;
import com.belneza.connect.ui.mainscreen.GroupDetailScreen;
import com.belneza.connect.ui.mainscreen.GroupsMainScreen;
import com.belneza.connect.ui.mainscreen.ParticipantPickerScreen;
import com.belneza.connect.ui.mainscreen.PeopleScreen;
import com.belneza.connect.ui.menuscreen.MainSettingScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresenceTest {
    /**
     * The activity returned by AppRunner.start; every click and text lookup goes through its
     * findViewById, so the views found belong to the screen it shows at that moment.
     */
    private RADialer dialer;
    private ShadowPeApi pe;

    /**
     * Returns the position of the first laid-out child whose view with the given id shows exactly
     * that text. Only children currently attached are scanned, so a row scrolled out of view is
     * not found. Adding the first visible position turns a child index into an adapter position:
     * child 2 with first visible position 5 gives 7.
     */
    private static int row(ListView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null && text.equals(view.getText().toString())) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        // No matching row; ViewGroup.getChildAt returns null for this index.
        return -1;
    }

    /** Lets delayed work of the screens and the engine's events run. */
    private static void settle() throws Exception {
        // Three rounds, each running work delayed by up to 400 ms through AppRunner.later and then
        // sleeping 100 ms of real time so that other threads can post their results. The final
        // idle runs what they posted on the main looper.
        for (int i = 0; i < 3; i++) {
            AppRunner.later(400);
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike AppRunner.click alone, this settles afterwards, so work the click posts or delays is
     * done before the caller asserts.
     */
    private void click(int id) throws Exception {
        AppRunner.click(dialer.findViewById(id));
        settle();
    }

    private void tab(int id) throws Exception {
        AppRunner.tab(dialer, id);
        settle();
    }

    /**
     * Sets the text directly, with no key events and no settle; the click or settle that follows
     * lets any reaction to the new text run.
     */
    private void type(int id, String text) {
        ((EditText) dialer.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) dialer.findViewById(id)).getText().toString();
    }

    /**
     * Works on a row view built straight from an adapter, which need not be attached to the
     * dialer's window.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Keeps the order in which the database returns the participants, since callers compare
     * against ordered lists such as Bob then Carol.
     */
    private static List<String> participants(long session) {
        List<String> uris = new ArrayList<>();
        for (Participant p : IMDatabase.getInstance().getParticipantsBySessionDBID(session)) {
            uris.add(p.getUri());
        }
        return uris;
    }

    /** The People tab on its buddies list: the code hides the group tab, People opens on the engine's filter. */
    private ExpandableListView buddies() throws Exception {
        // The filter is set before the tab opens because People opens on the engine's current
        // filter; without this the tab could show whatever view an earlier step left.
        RADialerUIEngine.getInstance().setCurrentPeopleFilterType(PeopleScreen.FILTER_TYPE_GROUP);
        tab(BottomNavBar.MENU_PEOPLE_ID);
        return (ExpandableListView) dialer.findViewById(R.id.buddies_list_view);
    }

    /** The jobs in turn, as the app starts once per JVM. */
    @Test
    public void presenceBuddiesAndChat() throws Exception {
        dialer = AppRunner.start();
        pe = Shadow.extract(PeApi.getInstance());
        // Order matters: later steps rely on the buddies, groups and sessions that earlier steps
        // create, change or remove.
        presenceAndOwnStatus();
        buddiesAndGroups();
        chatWithBuddy();
    }

    /** Buddies with their presence; the user's own state and note changed and shown. */
    private void presenceAndOwnStatus() throws Exception {
        ExpandableListView list = buddies();
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        // Group 1 is Team and Carol is its child 1; her note is read before the presence change so
        // the change can be seen.
        assertEquals(2, groups.getGroupCount());
        assertEquals("Team", text(groups.getGroupView(1, true, null, list), R.id.main_title));
        View carol = groups.getChildView(1, 1, false, null, list);
        assertEquals("Carol Chen", text(carol, R.id.buddy_name));
        assertEquals("Back Monday", text(carol, R.id.buddy_status));
        // After this presence change and a settle, a new child view built with no convert view
        // shows the new note, so the adapter reads the updated presence and not an old row.
        pe.setPresence("carol@example.com", PeApi.eimAvailabe, "In today");
        settle();
        assertEquals("In today", text(groups.getChildView(1, 1, false, null, list), R.id.buddy_status));

        dialer.openScreen(ScreenManager.CUSTOM_STATUS_SCREEN);
        settle();
        click(R.id.state_busy);
        type(R.id.note_edittext, "In a meeting");
        // Leaving the status screen through the back arrow is what stores the chosen state and
        // note in the self presence checked next.
        click(R.id.img_previous);
        PeUIBuddy self = PresenceUIEngine.getInstance().getSelfPresence();
        assertEquals(PeApi.eimBusy, self.getImState());
        assertEquals("In a meeting", self.getNote());
        // Reopening the screen shows the stored note and the busy check, so the screen loads its
        // fields from the saved self presence.
        dialer.openScreen(ScreenManager.CUSTOM_STATUS_SCREEN);
        settle();
        assertEquals("In a meeting", text(R.id.note_edittext));
        assertEquals(View.VISIBLE, dialer.findViewById(R.id.busy_check).getVisibility());
    }

    /**
     * A buddy found and added, removed, and moved by drag and drop; a group created, filled,
     * shown, renamed and deleted; a buddy request accepted.
     */
    private void buddiesAndGroups() throws Exception {
        buddies();
        PresenceUIEngine engine = PresenceUIEngine.getInstance();
        // The first icon opens the buddies' edit screen and the add icon opens the search.
        click(R.id.img_right_icon_one);
        click(R.id.img_add);
        EditText search = (EditText) dialer.findViewById(R.id.edittext_search_buddies);
        search.setText("dave");
        // The search runs on the Enter key-up event; setting the text alone starts no search.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        settle();
        ListView found = (ListView) dialer.findViewById(R.id.buddies_list);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("Dave Dunn", text(found.getAdapter().getView(0, null, found), R.id.tv_display_name_buddy));
        // A full URI left in the field when leaving the add screen adds that buddy; the two back
        // presses return to the edit screen, and the new buddy is in group 1.
        search.setText("dave@example.com");
        click(R.id.img_previous);
        click(R.id.img_previous);
        assertTrue(screen() instanceof BuddiesEditScreen);
        assertEquals(List.of((short) 1), engine.findBuddyByUri("dave@example.com").getGroups());

        // Carol dragged from Team onto Favorites.
        ExpandableListView edit = (ExpandableListView) dialer.findViewById(R.id.buddies_list_view);
        View carol = edit.getChildAt(row(edit, R.id.buddy_name, "Carol Chen"));
        // The horizontal centre of Carol's row; the touch moves only vertically.
        float x = carol.getWidth() / 2f;
        float from = carol.getTop() + carol.getHeight() / 2f;
        // The target is the vertical centre of the first visible row.
        float to = edit.getChildAt(0).getTop() + edit.getChildAt(0).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The press is held for 1000 ms of app time before the move, and the move and release are
        // stamped 1100 and 1200 ms after the press. Afterwards Carol is only in group 1 and no
        // longer in Team.
        edit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        AppRunner.later(1000);
        edit.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, x, to, 0));
        edit.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x, to, 0));
        settle();
        assertEquals(List.of((short) 1), engine.findBuddyByUri("carol@example.com").getGroups());

        // Selecting Dave's row first makes him the target of the remove icon.
        int p = row(edit, R.id.buddy_name, "Dave Dunn");
        edit.performItemClick(edit.getChildAt(p), p, edit.getItemIdAtPosition(p));
        click(R.id.img_remove);
        assertNull(engine.findBuddyByUri("dave@example.com"));

        // A new group "Project", Bob added to it and shown in it.
        click(R.id.img_group);
        click(R.id.img_right_icon_one);
        click(R.id.img_add_group);
        ListView groups = (ListView) dialer.findViewById(R.id.list_groups);
        // The newly added group is the last row in the list, and its name is edited in place in
        // that row.
        EditText name = groups.getChildAt(groups.getChildCount() - 1).findViewById(R.id.tv_display_name_group);
        name.requestFocus();
        name.setText("Project");
        click(R.id.img_previous);
        assertTrue(screen() instanceof GroupsMainScreen);
        groups = (ListView) dialer.findViewById(R.id.list_groups);
        p = row(groups, R.id.tv_group_name, "Project");
        // The position comes from row and the id is 0; the click opens the detail screen for
        // Project.
        groups.performItemClick(groups.getChildAt(p), p, 0);
        settle();
        click(R.id.img_add);
        ListView pick = (ListView) dialer.findViewById(R.id.buddies_list);
        p = row(pick, R.id.buddy_name, "Bob Baker");
        pick.performItemClick(pick.getChildAt(p), p, 0);
        click(R.id.img_previous);
        assertTrue(screen() instanceof GroupDetailScreen);
        ListView members = (ListView) dialer.findViewById(R.id.list_buddys);
        // A single member row shows that only Bob was added.
        assertEquals(1, members.getChildCount());
        assertEquals("Bob Baker", text(members.getChildAt(0), R.id.buddy_name));

        click(R.id.img_previous);
        click(R.id.img_right_icon_one);
        groups = (ListView) dialer.findViewById(R.id.list_groups);
        name = groups.getChildAt(row(groups, R.id.tv_display_name_group, "Project")).findViewById(R.id.tv_display_name_group);
        name.requestFocus();
        name.setText("Projects");
        click(R.id.img_previous);
        // The renamed group is checked only after 600 ms of real time plus a settle, whereas
        // settle by itself gives other threads about 300 ms.
        Thread.sleep(600);
        settle();
        assertTrue(engine.findGroupByNames("Projects") != null);
        click(R.id.img_right_icon_one);
        groups = (ListView) dialer.findViewById(R.id.list_groups);
        // Ticking the group's check box selects it for the delete icon, and the confirmation
        // dialog's positive button carries out the delete.
        AppRunner.click(groups.getChildAt(row(groups, R.id.tv_display_name_group, "Projects")).findViewById(R.id.cb_choose_group));
        click(R.id.img_delete_group);
        AppRunner.press(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertNull(engine.findGroupByNames("Projects"));
        // Project was the only group added, so two groups remain, as at the start.
        assertEquals(2, engine.getGroups().size());

        // The line drops while the settings show: the groups' edit screen, left before, doesn't send the app back.
        dialer.openScreen(ScreenManager.SETTING_MAIN_SCREEN);
        settle();
        // The line is dropped while the settings screen is shown and then restored, so later steps
        // have the line up again.
        engine.updateLine(false);
        settle();
        assertTrue(screen() instanceof MainSettingScreen);
        engine.updateLine(true);
        settle();

        // Dave's request, notified at sign-in, accepted from its notification.
        Notification request = AppRunner.notification(PresenceUIEngine.ACKNOWLEDGES_NOTIFICATION, PresenceUIEngine.ACKNOWLEDGES_NOTIFICATION_ID);
        // The notifications activity is built from the intent saved in the notification's content
        // PendingIntent, which is what tapping the notification would start.
        PresenceNotificationsActivity requests = Robolectric.buildActivity(PresenceNotificationsActivity.class,
                shadowOf(request.contentIntent).getSavedIntent()).setup().get();
        View first = requests.getListView().getAdapter().getView(0, null, requests.getListView());
        assertEquals("Dave Dunn", text(first, R.id.tv_notification));
        assertTrue(shadowOf(requests).clickMenuItem(1));
        settle();
        // After the menu action the list is empty and the engine holds no pending request.
        assertEquals(0, requests.getListView().getAdapter().getCount());
        assertTrue(engine.getAcknowledges().isEmpty());
    }

    /**
     * A chat started from a buddy, a message sent and one received, the history,
     * search, badge, notification with its sound, the trampoline back to the chat, participants
     * added and removed, a chat with a directory entry; an empty message is not sent; an
     * engine error shown in PresenceErrorDialog.
     */
    private void chatWithBuddy() throws Exception {
        ExpandableListView list = buddies();
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        // Flat position 1 with the id of child 0 of group 0 opens a chat with that buddy, who is
        // Bob, as the title then shows.
        list.performItemClick(groups.getChildView(0, 0, false, null, list), 1, groups.getChildId(0, 0));
        settle();
        assertEquals("Bob Baker", text(R.id.tv_primary_title));
        type(R.id.chat_edit_text, "Hello Bob");
        click(R.id.chat_send_btn);
        // The session id of this chat is used by the badge, notification and participant steps
        // that follow.
        long session = ((ChatScreen) screen()).getImSessionDbId();
        IMMessage sent = IMDatabase.getInstance().getLastMessage(session);
        assertEquals("Hello Bob", sent.getContent());
        pe.receiveIM("bob@example.com", "Hi Alice");
        ListView chat = (ListView) dialer.findViewById(R.id.chat_list_view);
        // Repeats settle until the chat holds two rows: the sent message and the received one.
        AppRunner.waitFor(() -> {
            settle(); // on a loaded machine the engine's events land later
            return chat.getAdapter().getCount() == 2;
        });
        View row = chat.getAdapter().getView(1, null, chat);
        assertEquals("Bob Baker", text(row, R.id.tv_participant_name));
        assertEquals("Hi Alice", text(row, R.id.tv_raim_message));

        // Back from the chat to the IM list in Messages: a new message is unread, badged and notified with sound.
        click(R.id.img_previous);
        assertTrue(dialer.findViewById(R.id.message_im_listview).isShown());
        pe.receiveIM("bob@example.com", "Are you there?");
        ListView history = (ListView) dialer.findViewById(R.id.message_im_listview);
        AppRunner.waitFor(() -> {
            settle();
            return history.getAdapter().getCount() > 0 && "Are you there?".equals(
                    text(history.getAdapter().getView(0, null, history), R.id.tv_last_raim_message));
        });
        // The new message arrived while the chat was closed, so it counts once in the IM badge.
        assertEquals(1, ScreenManager.getInstance().getIMBadgeCount());
        row = history.getAdapter().getView(0, null, history);
        assertEquals(View.VISIBLE, row.findViewById(R.id.unread_msg_count).getVisibility());
        Notification notification = AppRunner.notification(PresenceUIEngine.IM_MESSAGE_NOTIFICATION + session, PresenceUIEngine.IM_MESSAGE_NOTIFICATION_ID);
        assertEquals("Are you there?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Vibration pattern: no delay, then 250 ms on, 250 ms off, 250 ms on.
        assertArrayEquals(new long[] {0, 250, 250, 250}, shadowOf((Vibrator) dialer.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        // IM search finds the conversation by a message's text.
        List<String> found = new ArrayList<>();
        // The callback reads each result's participants; results arrive asynchronously, so settle
        // runs before the list is checked.
        GlobalSearchManager.getInstance().search(dialer, (type, results, error) -> {
            while (results.moveToNext()) {
                found.add(((IMSearchManager.IMEntry) results.getObject()).getParticipants());
            }
        }, SearchableService.SearchType.IMS_SEARCH, "there");
        settle();
        assertEquals(List.of("Bob Baker"), found);

        // The notification opens the chat through the trampoline.
        Robolectric.buildActivity(ScreenNavigationActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        // The dialer is paused and then resumed through Activity's own performPause and
        // performResume(boolean, String), as when the trampoline brings it to the front; after
        // that the chat of the session is shown and the badge is zero.
        ReflectionHelpers.callInstanceMethod(Activity.class, dialer, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, dialer, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "notification"));
        settle();
        assertEquals(session, ((ChatScreen) screen()).getImSessionDbId());
        assertEquals(0, ScreenManager.getInstance().getIMBadgeCount());

        // Participants: Carol added from the chat's header, then Bob removed.
        Bundle edit = new Bundle();
        // This bundle is used later, when the picker is opened directly for this session. The
        // first edit is reached from the chat's header instead.
        edit.putLong(ParticipantPickerScreen.SESSION_DB_ID, session);
        AppRunner.click(dialer.findViewById(R.id.top_participant_layout));
        settle();
        ((EditText) dialer.findViewById(R.id.participant_edit)).append("carol@example.com");
        click(R.id.btn_save);
        // Carol is added after Bob, in that order.
        assertEquals(List.of("bob@example.com", "carol@example.com"), participants(session));
        assertEquals("Bob Baker, Carol Chen", text(R.id.tv_participant_names));
        ListView conference = (ListView) dialer.findViewById(R.id.chat_list_view); // the trampoline made a new chat
        row = conference.getAdapter().getView(conference.getAdapter().getCount() - 1, null, conference);
        assertEquals("Carol Chen joined the conversation.", text(row, R.id.tv_raim_message));
        dialer.openScreen(ScreenManager.MESSAGES_SCREEN); // the Messages list shows the notice in words
        settle();
        ListView sessions = (ListView) dialer.findViewById(R.id.message_im_listview);
        assertEquals("Carol Chen joined the conversation.", text(sessions.getAdapter().getView(0, null, sessions), R.id.tv_last_raim_message));
        dialer.openScreen(ScreenManager.PARTICIPANT_PICKER_SCREEN, edit);
        settle();
        // Saving with only Carol left in the field leaves her as the sole participant, which
        // removes Bob.
        type(R.id.participant_edit, "Carol Chen;");
        settle();
        click(R.id.btn_save);
        assertEquals(List.of("carol@example.com"), participants(session));

        // A new conversation with no text is not started.
        dialer.openScreen(ScreenManager.PARTICIPANT_PICKER_SCREEN);
        settle();
        type(R.id.participant_edit, "dave@example.com");
        // The line registering again while the picker is open must not replace the picker or clear
        // the recipient typed into it.
        PresenceUIEngine.getInstance().updateLine(true); // the line registers again: the picker and its recipient stay
        settle();
        // With no message text, sending keeps the picker open and creates no session for Dave.
        click(R.id.send_participant_btn);
        assertTrue(screen() instanceof ParticipantPickerScreen);
        assertEquals(null, IMDatabase.getInstance().getOneToOneSessionByParticipantUri("dave@example.com"));
        type(R.id.content_participant_edit, "Lunch?");
        click(R.id.send_participant_btn);
        long lunch = ((ChatScreen) screen()).getImSessionDbId();
        assertEquals(List.of("dave@example.com"), participants(lunch));

        // Dave leaves; adding Carol to the ended chat brings the engine's error up in PresenceErrorDialog.
        ShadowActivityManager am = shadowOf((ActivityManager) dialer.getSystemService(Context.ACTIVITY_SERVICE));
        // The activity manager is made to report the dialer as the top task before the engine's
        // error comes up.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = dialer.getComponentName();
        am.setTasks(List.of(top));
        pe.endIM("dave@example.com");
        settle();
        edit.putLong(ParticipantPickerScreen.SESSION_DB_ID, lunch);
        dialer.openScreen(ScreenManager.PARTICIPANT_PICKER_SCREEN, edit);
        settle();
        ((EditText) dialer.findViewById(R.id.participant_edit)).append("carol@example.com");
        click(R.id.btn_save);
        // The error comes as a started activity; building PresenceErrorDialog from that intent
        // shows the alert whose message is checked.
        Intent error = shadowOf(dialer.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(PresenceErrorDialog.class, error).setup();
        assertEquals(dialer.getString(R.string.conversation_donot_exists),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // A directory entry picked in SelectParticipantScreen opens a chat with it.
        dialer.openScreen(ScreenManager.SELECT_PARTICIPANT_SCREEN);
        settle();
        type(R.id.edittext_participant, "Carol");
        settle();
        ListView entries = (ListView) dialer.findViewById(R.id.contact_list_view);
        // Clicks the first matching directory entry by position, with no row view passed.
        entries.performItemClick(null, 0, 0);
        settle();
        assertTrue(screen() instanceof ChatScreen);
        assertEquals("Carol Chen", text(R.id.tv_primary_title));
    }
}
