/*
 * Stores favorite contacts in an encrypted SQLCipher database. Each row holds one favorited phone
 * number or e-mail address, tagged with a type code that records where it came from: device
 * contacts, presence buddies, the call log or the directory. A lazily created singleton owns the
 * open helper and caches one reader handle and one writer handle, which the query, insert and
 * delete methods open on demand. importDatabase seeds rows from the device's starred and frequent
 * contacts. updateNewFavoriteNameTable rewrites every row's data column, either through
 * getPhoneOrEmailData or from favorite_table_data, and then drops that table. Each statement goes
 * through SQLiteInstrumentation when the handle is an android.database.sqlite.SQLiteDatabase and
 * is executed directly otherwise.
 */
package com.belneza.connect.FavoriteDatabase;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RegisterService;
import com.belneza.connect.contact.DataContact;
import com.belneza.connect.dbcipher.SQLCipherOpenHelper;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.ui.PeUIBuddy;

import net.sqlcipher.database.SQLiteDatabase;

public class FavoriteDatabase {

    /**
     * Pairs a contact id with its starred column value. Because the class is an inner (non-static)
     * class, an instance can only be created through an enclosing FavoriteDatabase.
     */
    public class FavoriteItem {
        public FavoriteItem(String contactId, int starredColumn)
        {
            this.contactId = contactId;
            this.starredColumn = starredColumn;
        }

        public String contactId;
        public int starredColumn;
    }

    // Database
    public static final String DATABASE_NAME = "fav_database.db";
    private static final String TABLE_FAVORITE_NAME = "favorite_table";
    private static final String TABLE_FAVORITE_DATA = "favorite_table_data";
    /**
     * The helper compares this value with the version stored in the file and calls onUpgrade when
     * the stored version is lower.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Assigned both by getInstance and by the constructor itself, so it points at the single
     * object built on first use.
     */
    private static FavoriteDatabase mInstance = null;

    public static final String _ID = "_id";
    public static final String COL_CONTACT_ID = "contact_id";
    public static final String COL_CONTACT_NAME = "contact_name";
    public static final String COL_FAVORITE_TYPE = "favorite_type";
    public static final String COL_STARRED_COLUMN_ID = "starred_column";
    public static final String COL_DATA_TYPE_LABEL = "data_type_label";
    public static final String COL_DATA = "data_column";
    /**
     * These three names are columns of favorite_table_data. They appear only in the correlated
     * subquery in updateNewFavoriteNameTable.
     */
    public static final String COL_NAME = "data_stared_column";
    public static final String COL_DATA_LABEL = "data_type";
    public static final String COL_VALUE = "value";

    public static final String ALREADY_IMPORTED = "already_imported";
    public static final String ALREADY_UPGRAGED_3_0 = "already_upgraded";

    /**
     * Because this is null, every query that passes it as the sort order gets no ORDER BY and
     * receives rows in whatever order SQLite returns them.
     */
    private static final String SORT_CONTACT_NAME_ASC = null;

    /**
     * Phone codes run from 1 to 4 and e-mail codes from 5 to 7. getFavoriteByDisplayName depends
     * on each group being a contiguous range.
     */
    public static final int TYPE_PHONE_IN_CONTACT = 1;
    public static final int TYPE_PHONE_IN_BUDDY = 2;
    public static final int TYPE_PHONE_IN_RECENT = 3;
    public static final int TYPE_PHONE_IN_DIRECTORY = 4;
    public static final int TYPE_EMAIL_IN_CONTACT = 5;
    public static final int TYPE_EMAIL_IN_BUDDY = 6;
    public static final int TYPE_EMAIL_IN_DIRECTORY = 7;

    /**
     * NUMBER_COLUMN_INDEX 1 selects "number", the second entry of this projection, in
     * getPhoneNumberFromRecent.
     */
    final String CALL_LOG_PROJECTION[] = {"_id", "number", "date", "duration", "type", "name", "numbertype",
            "numberlabel"};
    final int NUMBER_COLUMN_INDEX = 1;

    private Context mContext;

    /**
     * Cached handles. Each open method reuses them while they report isOpen and asks the helper
     * again only once they are closed or still null.
     */
    private SQLiteDatabase dbReader = null;
    private SQLiteDatabase dbWriter = null;

    /**
     * Set to true by DatabaseHelper.onUpgrade when the schema version rises, and read back through
     * getIsUpgrading.
     */
    boolean isUpgrading = false;

    private boolean isUpgrade = false;

    private DatabaseHelper mOpenHelper;

    String fav_tag = "FavoriteDatabase";

    /**
     * Takes its context from RegisterService.getService(), so that service must already exist
     * before the first getInstance call.
     */
    private FavoriteDatabase() {

        mContext = RegisterService.getService();
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(mContext);
        }

        mInstance = this;
    }

    /**
     * Builds the object on the first call; later calls return the same instance.
     */
    public static FavoriteDatabase getInstance() {
        if( mInstance == null )
            mInstance = new FavoriteDatabase();
        return mInstance;
    }

    public boolean getIsUpgrading() {
        return isUpgrading;
    }

    public void setIsUpgrading(boolean isUpgrading) {
        this.isUpgrading = isUpgrading;
    }

    /**
     * Inner class so that onUpgrade can set the outer isUpgrading flag directly.
     */
    private class DatabaseHelper extends SQLCipherOpenHelper {

        public DatabaseHelper(Context context) {
            super(context,DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * On a fresh install, favorite_table is created with data_column already present, so
         * onUpgrade is not needed for it. After that, any android_metadata table is replaced by
         * one holding a single en_US locale row.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                db.execSQL("CREATE TABLE " + TABLE_FAVORITE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_CONTACT_ID + " TEXT, " + COL_CONTACT_NAME + " TEXT, " + COL_FAVORITE_TYPE +
                        " INTEGER, " + COL_STARRED_COLUMN_ID + " INTEGER, " + COL_DATA_TYPE_LABEL + " TEXT, " + COL_DATA + " TEXT" + ")");
            } else {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE " + TABLE_FAVORITE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_CONTACT_ID + " TEXT, " + COL_CONTACT_NAME + " TEXT, " + COL_FAVORITE_TYPE +
                        " INTEGER, " + COL_STARRED_COLUMN_ID + " INTEGER, " + COL_DATA_TYPE_LABEL + " TEXT, " + COL_DATA + " TEXT" + ")");
            }
            if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                db.execSQL("DROP TABLE IF EXISTS android_metadata");
            } else {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS android_metadata");
            }
            if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                db.execSQL("CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US')");
            } else {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US')");
            }
            if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                db.execSQL("INSERT INTO android_metadata VALUES ('en_US')");
            } else {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "INSERT INTO android_metadata VALUES ('en_US')");
            }
        }

        /**
         * Any rise in version, for example from 2 to 3, runs the same ALTER TABLE whatever
         * oldVersion is. It then raises isUpgrading so callers can tell that the column was just
         * added.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            if(newVersion > oldVersion) {
                if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                    db.execSQL("ALTER TABLE " + TABLE_FAVORITE_NAME + " ADD COLUMN " + COL_DATA + " TEXT");
                } else {
                    SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "ALTER TABLE " + TABLE_FAVORITE_NAME + " ADD COLUMN " + COL_DATA + " TEXT");
                }
                isUpgrading = true;
            }
        }
    }

    /**
     * Returns false only when the helper hands back null. The same handle then serves every later
     * read until it is closed.
     */
    private boolean openReadableDatabase() {
        if (dbReader != null && dbReader.isOpen()) {
            return true;
        }

        dbReader = mOpenHelper.getReadableDatabase();

        if (dbReader == null) {
            return false;
        }

        return true;
    }

    /**
     * Same caching as openReadableDatabase, applied to the writer handle that all inserts, deletes
     * and updates use.
     */
    private boolean openWritableDatabase() {
        if (dbWriter != null && dbWriter.isOpen()) {
            return true;
        }
        dbWriter = mOpenHelper.getWritableDatabase();

        if (dbWriter == null) {
            return false;
        }

        return true;
    }

    /**
     * Walks every favorite row and fills data_column. For rows that are not directory rows, the
     * value is resolved live through getPhoneOrEmailData. For directory rows it is copied from
     * favorite_table_data. The cursor comes from getAllFavoritesFromUpgrade, which also opens
     * dbWriter; the statements below rely on that handle.
     */
    public void updateNewFavoriteNameTable() {

        Cursor fav = getInstance().getAllFavoritesFromUpgrade();
        String sql;
        if (fav != null && fav.moveToFirst()) {
            do {
                // favorite_type is read as text and parsed, so a non-numeric value throws
                // NumberFormatException and ends the loop.
                int PropertyType = Integer.parseInt(fav.getString(fav.getColumnIndex("favorite_type")));
                if (PropertyType != TYPE_EMAIL_IN_DIRECTORY && PropertyType != TYPE_PHONE_IN_DIRECTORY) {
                    // The update matches on contact_id and the row id, so only this row receives
                    // the value.
                    sql = "UPDATE " + TABLE_FAVORITE_NAME +
                            " SET " + COL_DATA + " = ?" +
                            " where contact_id = ? AND " + _ID + " = ?";
                    // Example: a row with favorite_type 1 and starred_column "42" resolves through
                    // DataContact.getPhoneNumber(context, contactId, "42"). String.valueOf turns a
                    // null result into the text "null", which is then stored in the column.
                    Object[] args = new Object[] {
                            String.valueOf(getPhoneOrEmailData(fav.getString(fav.getColumnIndex("contact_id")), fav.getString(fav.getColumnIndex("contact_name")), fav.getString(fav.getColumnIndex("starred_column")), fav.getString(fav.getColumnIndex("data_type_label")), Integer.parseInt(fav.getString(fav.getColumnIndex("favorite_type"))))),
                            String.valueOf(fav.getString(fav.getColumnIndex("contact_id"))),
                            String.valueOf(fav.getString(fav.getColumnIndex(_ID)))
                    };
                    if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase)) {
                        dbWriter.execSQL(sql, args);
                    } else {
                        SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) dbWriter, sql, args);
                    }
                } else {
                    // Each run rewrites data_column on this row of favorite_table from the
                    // favorite_table_data row whose
                    // data_stared_column equals contact_name and whose data_type equals
                    // data_type_label. With no match it gets NULL. It runs once per directory row
                    // in the loop.
                    sql = "UPDATE " + TABLE_FAVORITE_NAME +
                            " SET " + COL_DATA + " = " + "(SELECT " + COL_VALUE + " FROM " + TABLE_FAVORITE_DATA + " WHERE " + COL_CONTACT_NAME + " = " + COL_NAME + " AND " + COL_DATA_TYPE_LABEL + " = " + COL_DATA_LABEL + ")" +
                            " WHERE " + _ID + " = ?";
                    Object[] idArgs = new Object[] { String.valueOf(fav.getString(fav.getColumnIndex(_ID))) };
                    if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase)) {
                        dbWriter.execSQL(sql, idArgs);
                    } else {
                        SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) dbWriter, sql, idArgs);
                    }
                }
            } while (fav.moveToNext());
        }
        if (fav != null) {
            fav.close();
        }
        // The drop comes after the loop because the directory-row subquery reads
        // favorite_table_data. On any later run that table is gone and the subquery has nothing to
        // read.
        sql = "DROP TABLE IF EXISTS " + TABLE_FAVORITE_DATA;
        if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase)) {
            dbWriter.execSQL(sql);
        } else {
            SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) dbWriter, sql);
        }
    }

    /**
     * Inserts one row and returns its new row id. It returns -1 when the writer cannot be opened
     * or the insert fails. It does no duplicate check, so callers such as importDatabase delete a
     * matching row first.
     */
    public long addFavorite(String contactId, String displayName, int favotiteType, int starCol, String data_type, String value)
    {
        long id = -1;

        ContentValues values = new ContentValues();
        values.put(COL_CONTACT_ID, contactId);
        values.put(COL_CONTACT_NAME, displayName);
        values.put(COL_FAVORITE_TYPE, favotiteType);
        values.put(COL_STARRED_COLUMN_ID, starCol);
        values.put(COL_DATA_TYPE_LABEL, data_type);
        values.put(COL_DATA, value);

        if( openWritableDatabase() == false )
            return -1;

        if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase)) {
            id = dbWriter.insert(TABLE_FAVORITE_NAME, null, values);
        } else {
            id = SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) dbWriter, TABLE_FAVORITE_NAME, null, values);
        }

        Log.d(fav_tag, "addFavorite id=" + id);

        return id;
    }

    /**
     * Returns a cursor over data_column alone, and the caller must close it. A null name drops the
     * contact_name condition. For example, ("12", null, "Mobile", 1) matches every type-1 row of
     * contact 12 labelled "Mobile".
     */
    public Cursor getValue(String constactId, String name, String src, int type) {
        Cursor c = null;
        String selection;
        String[] parameters;

        if(!openReadableDatabase())
            return null;

        if (name == null) {
            selection = COL_CONTACT_ID + " =? AND " + COL_FAVORITE_TYPE + " =? AND " + COL_DATA_TYPE_LABEL + " =?";
            parameters = new String[] { constactId, String.valueOf(type), src};
        } else {
            selection = COL_CONTACT_ID + " =? AND " + COL_CONTACT_NAME + " =? AND " + COL_FAVORITE_TYPE + " =? AND " + COL_DATA_TYPE_LABEL + " =?";
            parameters = new String[] { constactId, name, String.valueOf(type), src};
        }
        c = dbReader.query(TABLE_FAVORITE_NAME, new String[]{COL_DATA}, selection, parameters, null, null, null);

        return c;
    }

    /**
     * Gives the first matching row's data value. It gives null when no row matches or the reader
     * cannot be opened, and it closes the cursor either way.
     */
    public String getData(String constactId, String name, String src, int type) {
        Cursor c = getValue(constactId, name, src, type);
        String s = null;
        if (c != null && c.moveToFirst()) {
            s = c.getString(0);
        }
        if (c != null) {
            c.close();
        }
        return s;
    }

    private String val = "";
    /**
     * These three methods store their argument in a private field and return it unchanged.
     */
    public String addValuetoFavoriteDatabase(String value) {
        val = value;
        return value;
    }

    private String userID = "";
    public String addUserIDfromDDBtoFavDB(String value) {
        userID = value;
        return value;
    }

    private String label = "";
    public String addTypeLabeltoFavoriteDatabase(String value) {
        label = value;
        return value;
    }

    /**
     * Deletes every row for the contact, whatever its type or data. The delete only takes effect
     * if setTransactionSuccessful runs before endTransaction.
     */
    public void removeFavorite(String contactId)
    {
        if( openWritableDatabase() == false )
            return;

        dbWriter.beginTransaction();
        String[] where = new String[] { contactId };

        if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase)) {
            dbWriter.delete(TABLE_FAVORITE_NAME, COL_CONTACT_ID + " =? ", where);
        } else {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) dbWriter, TABLE_FAVORITE_NAME, COL_CONTACT_ID + " =? ", where);
        }

        try
        {
            dbWriter.setTransactionSuccessful();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            return;
        }
        finally
        {
            dbWriter.endTransaction();
        }
    }

    /**
     * Returns true unless the writer cannot be opened or marking the transaction fails. A delete
     * that matches no row still returns true.
     */
    public boolean removeFavoriteByDBId(long id)
    {
        if( openWritableDatabase() == false )
            return false;

        dbWriter.beginTransaction();
        String[] where = new String[] { String.valueOf(id) };

        if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase)) {
            dbWriter.delete(TABLE_FAVORITE_NAME, _ID + " =? ", where);
        } else {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) dbWriter, TABLE_FAVORITE_NAME, _ID + " =? ", where);
        }

        try
        {
            dbWriter.setTransactionSuccessful();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            dbWriter.endTransaction();
        }
        return true;
    }

    /**
     * Only rows that match all three of contact id, data value and type are deleted.
     */
    public boolean removeFavorite(String contactId, String data, int favType)
    {
        if( openWritableDatabase() == false )
            return false;

        dbWriter.beginTransaction();
        String[] where = new String[] { contactId, data, String.valueOf(favType)};

        if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase)) {
            dbWriter.delete(TABLE_FAVORITE_NAME, COL_CONTACT_ID + " =? AND " + COL_DATA + " =? AND " + COL_FAVORITE_TYPE + " =? ", where);
        } else {
            SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) dbWriter, TABLE_FAVORITE_NAME, COL_CONTACT_ID + " =? AND " + COL_DATA + " =? AND " + COL_FAVORITE_TYPE + " =? ", where);
        }

        try
        {
            dbWriter.setTransactionSuccessful();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            dbWriter.endTransaction();
        }
        return true;
    }

    /**
     * A null projection returns every column in table order, so column 0 is _id. getFavoriteDBId
     * relies on this.
     */
    public Cursor getFavorite(String contactId, String data, int favType)
    {
        if( openReadableDatabase() == false )
            return null;
        String[] where = new String[] { contactId, data, String.valueOf(favType)};
        return dbReader.query(TABLE_FAVORITE_NAME, null, COL_CONTACT_ID + "=? AND " + COL_DATA + " =? AND " + COL_FAVORITE_TYPE + " =? ", where, null, null, null);
    }

    /**
     * The type chooses a range rather than an exact value. Any favType from 1 to 4 searches types
     * 1 through 4, and anything else, including 0 or a negative value, searches 5 through 7. For
     * example, favType 3 also finds a type-2 buddy row with the same name and number.
     */
    public Cursor getFavoriteByDisplayName(String displayName, String phoneNumber, int favType)
    {
        if( openReadableDatabase() == false )
            return null;
        boolean isPhoneNumber = false;

        if( favType > 0 && favType <= TYPE_PHONE_IN_DIRECTORY)
            isPhoneNumber = true;

        int endType = (isPhoneNumber == true) ? TYPE_PHONE_IN_DIRECTORY : TYPE_EMAIL_IN_DIRECTORY;
        int startType = (isPhoneNumber == true) ? TYPE_PHONE_IN_CONTACT : TYPE_EMAIL_IN_CONTACT;

        String[] where = new String[] { displayName, phoneNumber, String.valueOf(startType), String.valueOf(endType) };

        return dbReader.query(TABLE_FAVORITE_NAME, null, COL_CONTACT_NAME + "=? AND " + COL_DATA + " =? AND " + COL_FAVORITE_TYPE + " >= ? AND "
        + COL_FAVORITE_TYPE + " <= ? ", where, null, null, null);
    }

    /**
     * Returns the _id of the first matching row, or -1 when there is no match or the reader cannot
     * be opened.
     */
    public long getFavoriteDBId(String contactId, String data, int favType)
    {
        long id = -1;
        Cursor c = getFavorite(contactId, data, favType);
        if( c != null )
        {
            if( c.getCount() > 0 )
            {
                c.moveToFirst();
                id = c.getLong(0);
            }
            c.close();
        }

        return id;
    }

    public long getFavoriteDBIdByName(String displayName, String phoneNumber, int favType)
    {
        long id = -1;
        Cursor c = getFavoriteByDisplayName(displayName, phoneNumber, favType);
        if( c != null )
        {
            if( c.getCount() > 0 )
            {
                c.moveToFirst();
                id = c.getLong(0);
            }
            c.close();
        }

        return id;
    }

    /**
     * Caller owns the returned cursor; null means the reader could not be opened.
     */
    public Cursor getAllFavorites()
    {
        if( openReadableDatabase() == false )
            return null;

        return dbReader.query(TABLE_FAVORITE_NAME, null, null, null, null, null, SORT_CONTACT_NAME_ASC);
    }

    /**
     * Reads through the writer handle and so opens dbWriter as a side effect.
     * updateNewFavoriteNameTable then writes through that handle without opening it itself.
     */
    private Cursor getAllFavoritesFromUpgrade()
    {
        if( openWritableDatabase() == false )
            return null;

        return dbWriter.query(TABLE_FAVORITE_NAME, null, null, null, null, null, SORT_CONTACT_NAME_ASC);
    }

    /**
     * Has no body, so the cached reader and writer stay open and keep being reused.
     */
    public void closeDatabase()
    {
    }

    public Cursor getAllDataFromFavoriteData() {
        if( openReadableDatabase() == false )
            return null;

        return dbReader.query(TABLE_FAVORITE_DATA, null, null, null, null, null, null);
    }

    /**
     * A null or empty filter falls back to the unfiltered query. Otherwise the filter is wrapped
     * as %filter% for a substring LIKE on contact_name, so any % or _ in it acts as a wildcard.
     */
    public Cursor getAllFavorites(String filter)
    {
        if( TextUtils.isEmpty(filter))
            return getAllFavorites();

        if( openReadableDatabase() == false )
            return null;

        return dbReader.query(TABLE_FAVORITE_NAME, null, COL_CONTACT_NAME + " like ?", new String[]{"%" + filter + "%"}, null, null, SORT_CONTACT_NAME_ASC);
    }

    /**
     * Copies the first non-empty phone number of each starred or frequently contacted device
     * contact into the table as a type-1 favorite. starred_column holds the phone data row's _id,
     * which getPhoneOrEmailData later passes to DataContact.getPhoneNumber.
     */
    public void importDatabase()
    {
        Uri uri = ContactsContract.Contacts.CONTENT_STREQUENT_URI;

        String[] projection = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                ContactsContract.CommonDataKinds.Phone.STARRED,
                ContactsContract.Contacts.LOOKUP_KEY
        };
        String contactId = "";
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri, projection, null, null, null);
        if( cursor != null )
        {
            if( cursor.moveToFirst() == true )
            {
                do
                {
                    // Columns 0 and 1 follow the projection above: the contact _ID and the display
                    // name.
                    contactId = cursor.getString(0);
                    String name =  cursor.getString(1);
                    Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId},null );

                    // Only the first non-empty number of each contact is imported
                    while (phones.moveToNext())
                    {
                        String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // The phone row's _id and type arrive as strings and are parsed, so a
                        // non-numeric value throws.
                        int starCol = Integer.parseInt(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));
                        int type = Integer.parseInt(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                        String label = "";
                        // Type 0 is the custom phone type, whose text lives in LABEL. Other types
                        // take the platform's localized label, with undefinedTypeLabel as the
                        // fallback.
                        if (type == 0) {
                            label = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                        } else {
                            label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(), type, mContext.getString(R.string.undefinedTypeLabel)).toString();
                        }
                        if (!TextUtils.isEmpty(phoneNumber))
                        {
                            // Removing the exact row before adding it keeps repeated imports from
                            // creating duplicate rows for the same number.
                            removeFavorite(contactId, phoneNumber, TYPE_PHONE_IN_CONTACT);
                            addFavorite(contactId, name, TYPE_PHONE_IN_CONTACT, starCol, label, phoneNumber);
                            break;
                        }
                    }
                    phones.close();

                } while( cursor.moveToNext() == true );
            }
            else
            {
                AxLog.d("Favorites database: No data to import.");
            }
            cursor.close();
        }
        else
        {
            AxLog.d("Favorites database: No data to import.");
        }
    }

    /**
     * Resolves the stored number or address for a favorite according to its type. Directory types
     * and unknown codes fall through and return the empty string. The presence engine is fetched
     * on every call, so RegisterService's UI engine must be reachable even for contact or call-log
     * types.
     */
    public String getPhoneOrEmailData(String contactId, String contactName, String starCol, String label, int show_type) {
        String data = "";
        PresenceUIEngine engine = RegisterService.getService().getUIEngine().getPeUIEngine();

        if (show_type == TYPE_PHONE_IN_CONTACT) {
            data = DataContact.getPhoneNumber(mContext, contactId, starCol);
        } else if (show_type == TYPE_PHONE_IN_BUDDY){
            // Buddy phone rows pick a contact value by comparing the stored label with localized
            // strings. A label matching none of the four leaves data empty, and so does an unknown
            // buddy name.
            PeUIBuddy presenceBuddy = engine.getPeUIBuddyByName(contactName);
            if (presenceBuddy != null) {
                // Contact value indexes: 2 business, 6 extension, 3 mobile, 4 home
                if (label.equals(mContext.getString(R.string.call_work))) {
                    data = presenceBuddy.getContactValue(2);
                } else if (label.equals(mContext.getString(R.string.call_ext))) {
                    data = presenceBuddy.getContactValue(6);
                } else if (label.equals(mContext.getString(R.string.call_cell))) {
                    data = presenceBuddy.getContactValue(3);
                } else if (label.equals(mContext.getString(R.string.call_home))) {
                    data = presenceBuddy.getContactValue(4);
                }
            }
        } else if (show_type == TYPE_PHONE_IN_RECENT) {
            // For call-log favorites, contactId holds the call-log row id. For example, "57"
            // becomes CallLog.Calls.CONTENT_URI with /57 appended. A non-numeric id throws
            // NumberFormatException.
            Uri uri = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, Integer.parseInt(contactId));
            data = getPhoneNumberFromRecent(uri);
        } else if (show_type == TYPE_EMAIL_IN_CONTACT){
            data = DataContact.getEmail(mContext, contactId, starCol);
        } else if (show_type == TYPE_EMAIL_IN_BUDDY){
            PeUIBuddy presenceBuddy = engine.getPeUIBuddyByName(contactName);
            if (presenceBuddy !=null) {
                // Contact value index 0 is the e-mail address
                data = presenceBuddy.getContactValue(0);
            }
        }
        return data;
    }

    /**
     * Returns that call's number. When the query yields no row or a null cursor, it returns the
     * localized "unknown" string instead, and it closes the cursor in both cases.
     */
    private String getPhoneNumberFromRecent(Uri uri) {
        String phoneNumber = null;
        Cursor recentCursor = mContext.getContentResolver().query(uri, CALL_LOG_PROJECTION, null, null, null);
        if (recentCursor != null && recentCursor.moveToFirst()) {
            phoneNumber = recentCursor.getString(NUMBER_COLUMN_INDEX);
        } else {
            phoneNumber = mContext.getString(R.string.unknown);
        }
        if (recentCursor != null) {
            recentCursor.close();
        }
        return phoneNumber;
    }



}
