// Stand-in for the device's calendar provider (CalendarContract, authority com.android.calendar),
// which Robolectric lacks: events and attendees in an in-memory SQLite database; .../instances/when/
// <begin>/<end> gives one instance per (non-recurring) event overlapping that range.
// Register it with Robolectric.setupContentProvider.
package com.belneza.stubs.calendar;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Shadows;

import java.util.List;

public class CalendarProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
                + " eventLocation TEXT, eventStatus INTEGER DEFAULT 1, allDay INTEGER DEFAULT 0, dtstart INTEGER,"
                + " dtend INTEGER, organizer TEXT)");
        mDb.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeName TEXT,"
                + " attendeeEmail TEXT, attendeeRelationship INTEGER, attendeeStatus INTEGER, attendeeType INTEGER)");
        mDb.execSQL("CREATE VIEW instances AS SELECT _id, _id AS event_id, calendar_id, title, description,"
                + " eventLocation, eventStatus, allDay, dtstart AS begin, dtend AS end FROM events");
        mDb.execSQL("CREATE VIEW attendees_view AS SELECT a.*, e.organizer FROM attendees a"
                + " LEFT JOIN events e ON e._id = a.event_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table = path.get(0);
        if (table.equals("instances")) {
            // instances/when/<begin>/<end>: instances ending at or after begin and starting before end
            selection = DatabaseUtils.concatenateWhere(selection, "end >= ? AND begin < ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {path.get(2), path.get(3)});
        } else if (table.equals("attendees")) {
            table = "attendees_view";
        }
        Cursor c = mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, mDb.insert(uri.getPathSegments().get(0), null, values));
        changed();
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = mDb.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
        changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = mDb.delete(uri.getPathSegments().get(0), selection, selectionArgs);
        changed();
        return n;
    }

    // As the device's provider does, a change to any table is announced on CalendarContract.CONTENT_URI,
    // which the platform hands to every observer under the authority. Robolectric's resolver reaches only
    // observers at or above the notified path, so the observers of the instances are handed it here.
    private void changed() {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(CalendarContract.CONTENT_URI, null);
        for (ContentObserver observer : Shadows.shadowOf(resolver).getContentObservers(CalendarContract.Instances.CONTENT_URI)) {
            observer.dispatchChange(false, CalendarContract.CONTENT_URI);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
