// Stand-in for the device's contacts provider (ContactsContract, authority com.android.contacts),
// which Robolectric lacks: contacts and their data rows (phone numbers) in an in-memory SQLite
// database, for .../contacts (and .../contacts/strequent) and .../data. Register it with Robolectric.setupContentProvider.
package com.belneza.stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER DEFAULT 0,"
                + " lookup TEXT, photo_id INTEGER DEFAULT 0, photo_uri TEXT)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT, data5 INTEGER, data6 TEXT, data7 TEXT, data8 TEXT,"
                + " data9 TEXT, data10 TEXT, is_primary INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE VIEW contacts_view AS SELECT c.*, EXISTS (SELECT 1 FROM data d WHERE d.contact_id = c._id"
                + " AND d.mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number FROM contacts c");
        return true;
    }

    private static String table(Uri uri) {
        // Only the first path segment picks the table, so an id in the URI (contacts/5) is ignored
        // and every row can match, unlike the device's provider, which limits the query to that
        // row.
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table.equals("contacts")) {
            table = "contacts_view"; // with has_phone_number
            if (uri.getPathSegments().size() > 1 && uri.getPathSegments().get(1).equals("strequent")) {
                selection = "starred = 1"; // contacts/strequent: the starred contacts (no call frequency is kept)
            }
        }
        return mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets a null MIME type here, unlike the device's provider, which names a type
        // such as vnd.android.cursor.dir/contact.
        return null;
    }
}
