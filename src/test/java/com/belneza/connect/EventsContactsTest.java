/*
 * Runs calendar and contact scenarios against the started app. CalendarProvider and
 * ContactsProvider are registered for the platform authorities, and GraphServer serves the remote
 * calendar. The clock is pinned at local noon and every meeting time derives from START, so
 * reminder trigger times and event order can be computed exactly. The single test seeds one
 * meeting and one starred contact with a photo, starts the app, then calls four scenario methods
 * in order. Each scenario depends on the state left by the previous one, such as the Events tab
 * contents and the call ended before the next screen opens.
 */
package com.belneza.connect;

import static com.belneza.connect.AppRunner.texts;
import static com.belneza.connect.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belneza.connect.calendar.CalendarEventManager;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.search.service.ContactSearchManager;
import com.belneza.connect.ui.BottomNavBar;
import com.belneza.connect.ui.CircleImageView;
import com.belneza.connect.ui.InCallButton;
import com.belneza.connect.ui.mainscreen.ChatScreen;
import com.belneza.connect.ui.mainscreen.EventDetailScreen;
import com.belneza.connect.ui.mainscreen.InCallScreen;
import com.belneza.stubs.calendar.CalendarProvider;
import com.belneza.stubs.contacts.ContactsProvider;
import com.belneza.stubs.graph.GraphServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.ZoneId;

@RunWith(RobolectricTestRunner.class)
public class EventsContactsTest {
    /** Today's noon, the app's clock in this test, so that its meetings fall within today at any hour of a run. */
    private static final long NOON = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    /**
     * Meetings start 10 minutes after noon. Later ones are offset from here by whole hours (Retro
     * 2 h, Planning 3 h, the remote event 1 h), so each reminder time is START plus the offset
     * minus one minute.
     */
    private static final long START = NOON + 10 * CalendarEventManager.MILLIS_PER_MINUTE;
    private final Context app = RuntimeEnvironment.getApplication();

    /** The rows of the Events tab (the dashboard holds a list of the same id). */
    private static ViewGroup eventRows() {
        return AppRunner.view(R.id.parent_events_layout);
    }

    /**
     * From the started app (it starts once per JVM, so one test runs the jobs in turn): meetings,
     * contacts, a search without match, Outlook sync.
     */
    @Test
    public void eventsAndContacts() throws Exception {
        // The clock, permissions and providers are set before AppRunner.start, so the app's first
        // queries already see today's meetings and the contact.
        SystemClock.setCurrentTimeMillis(NOON);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.READ_CONTACTS);
        // Registering the providers for the platform authorities routes the app's calendar and
        // contacts queries to them.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentResolver cr = app.getContentResolver();
        long eventId = addMeeting(cr, "Design review", START);
        long contact = addContact(cr, "Dave Dunn", "5550400");
        AppRunner.wifi();
        RADialer dialer = AppRunner.start();
        meetingShowsRemindsAndJoins(dialer, eventId);
        contactSearchCardFavoritesAndPhoto(dialer, contact);
        searchWithoutMatchShowsEmptyState(dialer);
        outlookEventsShowBesideTheCalendar(dialer);
    }

    /**
     * Inserts a one-hour event (DTEND is start plus 3600000 ms) with a dial-in string in the
     * description, a location and an organizer. It then adds two attendees.
     */
    private long addMeeting(ContentResolver cr, String title, long start) {
        ContentValues event = new ContentValues();
        event.put(Events.TITLE, title);
        event.put(Events.DESCRIPTION, "Join the call: voip://5550900;1234#");
        event.put(Events.EVENT_LOCATION, "Room 4");
        event.put(Events.DTSTART, start);
        event.put(Events.DTEND, start + 3600000);
        event.put(Events.ORGANIZER, "bob@example.com");
        // The new event id is read from the last path segment of the URI the insert returns.
        long eventId = Long.parseLong(cr.insert(Events.CONTENT_URI, event).getLastPathSegment());
        // Relationship codes 2 and 1 are the platform's ATTENDEE_RELATIONSHIP values for organizer
        // and attendee.
        String[][] people = {{"Bob", "bob@example.com", "2"}, {"Carol", "carol@example.com", "1"}};
        for (String[] p : people) {
            ContentValues a = new ContentValues();
            a.put(Attendees.EVENT_ID, eventId);
            a.put(Attendees.ATTENDEE_NAME, p[0]);
            a.put(Attendees.ATTENDEE_EMAIL, p[1]);
            a.put(Attendees.ATTENDEE_RELATIONSHIP, Integer.parseInt(p[2]));
            cr.insert(Attendees.CONTENT_URI, a);
        }
        return eventId;
    }

    /**
     * Writes an 8 by 8 PNG to a temp file and uses its file URI as the contact photo. The contact
     * is starred and gets one mobile number as a Data row linked by the contact id.
     */
    private long addContact(ContentResolver cr, String name, String number) throws Exception {
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME, name);
        values.put(Contacts.PHOTO_URI, Uri.fromFile(photo).toString());
        values.put(Contacts.STARRED, 1);
        long id = ContentUris.parseId(cr.insert(Contacts.CONTENT_URI, values));
        values = new ContentValues();
        values.put(Data.CONTACT_ID, id);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        cr.insert(Data.CONTENT_URI, values);
        return id;
    }

    /** A calendar meeting on the dashboard (found by the meetings search) and the Events tab, reminded, shown and joined. */
    private void meetingShowsRemindsAndJoins(RADialer dialer, long eventId) throws Exception {
        waitFor(() -> texts(dialer.getWindow().getDecorView()).contains("Design review")); // the meetings search runs in the background
        addMeeting(app.getContentResolver(), "Retro", START + 7200000); // added while the dashboard shows
        waitFor(() -> texts(dialer.getWindow().getDecorView()).contains("Retro"));
        AppRunner.tab(dialer, BottomNavBar.MENU_EVENTS_ID);
        // Row 0 holds the earliest meeting, at START, and its text ends with the title.
        assertTrue(((TextView) eventRows().getChildAt(0)).getText().toString().endsWith("Design review"));
        // Planning starts three hours after START; its reminder is checked again after the
        // deletion below.
        long planning = addMeeting(app.getContentResolver(), "Planning", START + 10800000); // added while the Events tab shows
        AppRunner.idle();
        assertTrue(texts(eventRows()).contains("Planning"));

        // Reminder one minute ahead, set in its settings screen; the alarm brings the notification with Join.
        AppRunner.open(dialer, ScreenManager.SETTING_MAIN_SCREEN, R.id.event_reminder_view);
        AppRunner.click(dialer.findViewById(R.id.reminder_checkbox));
        ((SeekBar) dialer.findViewById(R.id.reminder_seekbar)).setProgress(1);
        AppRunner.click(dialer.findViewById(R.id.img_previous));
        AppRunner.idle();
        // Only the alarm due exactly one minute before START is fired, so the other meetings'
        // reminders stay scheduled for the deletion check.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() == START - CalendarEventManager.MILLIS_PER_MINUTE) alarms.fireAlarm(alarm);
        }
        AppRunner.idle();
        // The notification is looked up with the event id plus 60 as its id; its first action must
        // carry the Join label.
        Notification n = AppRunner.notification(CalendarEventManager.EVENT_NOTIFICATION_TAG, (int) eventId + 60);
        assertEquals("Design review", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.join_button_label), n.actions[0].title.toString());

        // Planning deleted from the calendar: its reminder is cancelled with the reload.
        long planningReminder = START + 10800000 - CalendarEventManager.MILLIS_PER_MINUTE;
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() == planningReminder));
        // Deleting the row through the resolver makes the app reload; idle lets that reload run
        // and drop the alarm.
        app.getContentResolver().delete(Events.CONTENT_URI, Events._ID + " = ?", new String[] {String.valueOf(planning)});
        AppRunner.idle();
        assertFalse(alarms.getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() == planningReminder));

        AppRunner.tab(dialer, BottomNavBar.MENU_EVENTS_ID);
        // After the deletion, row 0 is again the earliest meeting. Its detail must list both
        // attendees and the location, and Join must lead to the in-call screen.
        AppRunner.click(eventRows().getChildAt(0));
        AppRunner.idle();
        assertTrue(AppRunner.screen() instanceof EventDetailScreen);
        String detail = texts(dialer.getWindow().getDecorView());
        assertTrue(detail, detail.contains("Carol") && detail.contains("Bob") && detail.contains("Room 4"));
        AppRunner.click(dialer.findViewById(R.id.event_join_button));
        AppRunner.idle();
        assertTrue(AppRunner.screen() instanceof InCallScreen);
        endCall(dialer, R.id.endButton);
    }

    /** Ends a call with the in-call button (end, or ignore while it rings). */
    private static void endCall(RADialer dialer, int button) throws Exception {
        // The click goes to the button's inner image view. later(1000) advances the scheduler so
        // delayed work of ending the call runs before the looper is drained.
        AppRunner.click(((InCallButton) dialer.findViewById(button)).getImageView());
        AppRunner.later(1000);
        AppRunner.idle();
    }

    /** Opens the contact search, types into it and lets the typing pause and both searches pass. */
    private static String searchContacts(RADialer dialer, String text) throws Exception {
        // Advancing by the typing interval lets the paused-typing search fire, and five idle
        // rounds let the local and directory results arrive. The returned text covers every
        // adapter row, including rows off screen.
        AppRunner.open(dialer, ScreenManager.SEARCH_CONTACTS_SCREEN);
        ((EditText) dialer.findViewById(R.id.transfer_contact_search)).setText(text);
        AppRunner.later(ContactSearchManager.GLOBAL_SEARCH_TYPING_INTERVAL);
        for (int i = 0; i < 5; i++) AppRunner.idle();
        return adapterTexts((ListView) dialer.findViewById(R.id.contact_list_view));
    }

    /** Local and directory search, the contact card's call and chat, favorites, the caller name, photos. */
    private void contactSearchCardFavoritesAndPhoto(RADialer dialer, long contact) throws Exception {
        String found = searchContacts(dialer, "Dave");
        // The directory part must show a count of 1 followed by the click-to-view label, beside
        // the local contact's name.
        assertTrue(found, found.contains("Dave Dunn") && found.contains("1" + app.getString(R.string.match_click_to_view)));
        ListView list = (ListView) dialer.findViewById(R.id.contact_list_view);
        list.performItemClick(null, 2, 0); // the local contact, below the directory's title and count
        AppRunner.idle();
        ListView card = (ListView) dialer.findViewById(R.id.detail_contact_list);
        // The card lists the contact's number; clicking its first item places a call.
        assertTrue(adapterTexts(card).contains("5550400"));
        card.performItemClick(null, 0, 0);
        AppRunner.idle();
        assertTrue(AppRunner.screen() instanceof InCallScreen);
        endCall(dialer, R.id.endButton);

        searchContacts(dialer, "Dave");
        list = (ListView) dialer.findViewById(R.id.contact_list_view);
        // Expanding the directory section puts its match at position 1.
        AppRunner.click(list.getChildAt(1).findViewById(R.id.matching_directory_view));
        list.performItemClick(null, 1, 0); // the directory's match
        AppRunner.idle();
        String items = adapterTexts(card);
        // The directory entry holds a different number and an IM address than the local contact.
        assertTrue(items, items.contains("+15551230004") && items.contains("dave"));
        card.performItemClick(null, card.getAdapter().getCount() - 1, 0); // the IM address: chat
        AppRunner.idle();
        assertTrue(AppRunner.screen() instanceof ChatScreen);

        AppRunner.tab(dialer, BottomNavBar.MENU_PEOPLE_ID);
        // The starred contact must appear once the favorites view is chosen.
        AppRunner.click(dialer.findViewById(R.id.people_favorite));
        AppRunner.idle();
        assertTrue(adapterTexts((ListView) dialer.findViewById(R.id.favorite_list_view)).contains("Dave Dunn"));

        // Dave's cell is known to the directory only: the incoming call takes its name, the photo the contact's.
        AppRunner.engine().ring("+15551230004", CcApi.CallMediaAudioOnly);
        AppRunner.idle();
        assertEquals("Dave Dunn", ((TextView) dialer.findViewById(R.id.single_call_name)).getText().toString());
        assertEquals(1, photos(dialer.findViewById(R.id.call_photos_layout)));
        endCall(dialer, R.id.ignore_btn);
    }

    /**
     * Counts CircleImageViews whose drawable is a BitmapDrawable, recursing through ViewGroups; a
     * circle's own children are not searched. For example, a layout with two circles, one holding
     * a bitmap, gives 1.
     */
    private static int photos(View view) {
        if (view instanceof CircleImageView) return ((CircleImageView) view).getDrawable() instanceof BitmapDrawable ? 1 : 0;
        int n = 0;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += photos(((ViewGroup) view).getChildAt(i));
        return n;
    }

    /**
     * Builds a fresh view for every adapter position instead of reading visible children, so
     * off-screen rows are included; their texts are joined with no separator.
     */
    private static String adapterTexts(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(texts(list.getAdapter().getView(i, null, list)));
        return out.toString();
    }

    /** A name nobody has: the directory says so, no local contact is listed. */
    private void searchWithoutMatchShowsEmptyState(RADialer dialer) throws Exception {
        // The result must show the no-matches label and nothing from the earlier contact.
        String found = searchContacts(dialer, "Zyxw");
        assertTrue(found, found.contains(app.getString(R.string.no_matches_found)) && !found.contains("Dave"));
    }

    /** Outlook sync from the settings: MSAL sign-in, events read from the Graph endpoint. */
    private void outlookEventsShowBesideTheCalendar(RADialer dialer) throws Exception {
        // GraphServer.start returns the service root, which the app must know before sync is
        // turned on.
        configMgr.setStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_GRAPH_SERVICE_ROOT, GraphServer.start());
        // The remote event runs from 1 h to 1.5 h after START, between Design review and Retro.
        GraphServer.addEvent("Budget sync", START + 3600000, START + 5400000,
                "Bridge: voip://5550901;77#", "Bob Baker", "Carol Chen");
        AppRunner.open(dialer, ScreenManager.SETTING_MAIN_SCREEN, R.id.sync_outlook_view);
        // Confirms the sync prompt. The sign-in then shows as the latest dialog, with the account
        // field as the first child of its custom view.
        AppRunner.press(DialogInterface.BUTTON_POSITIVE);
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog(); // the MSAL sign-in asks for the account
        ((EditText) ((ViewGroup) signIn.findViewById(android.R.id.custom)).getChildAt(0)).setText("alice@example.com");
        AppRunner.click(signIn.getButton(DialogInterface.BUTTON_POSITIVE));
        // Waits until configMgr reports the calendar synced before reading the Events tab.
        AppRunner.waitFor(configMgr::isOutlookCalendarSynced);
        AppRunner.tab(dialer, BottomNavBar.MENU_EVENTS_ID);
        String events = texts(eventRows());
        // Remote and local events must appear together in the same list.
        assertTrue(events, events.contains("Budget sync") && events.contains("Design review"));
        AppRunner.click(eventRows().getChildAt(0)); // the Outlook event's detail
        AppRunner.idle();
        String detail = texts(dialer.getWindow().getDecorView());
        // The attendee name checked here is set only on the remote event, so it shows that event's
        // detail opened.
        assertTrue(detail, detail.contains("Carol Chen"));
        // Stops GraphServer at the end of the scenario, after its last use.
        GraphServer.stop();
    }
}
