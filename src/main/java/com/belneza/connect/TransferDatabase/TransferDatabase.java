/*
 * Stores call transfer records, each a name, number and time, in one table of an SQLCipher
 * database reached through a lazily created singleton. DatabaseHelper creates the table and the
 * locale metadata, while openReadableDatabase and openWritableDatabase cache the reader and writer
 * handles and reopen them when they are closed. Each write method opens the writer, runs its
 * change inside a transaction and marks it successful only when no exception was thrown. Every SQL
 * call uses the New Relic instrumentation wrapper when the handle is the platform SQLiteDatabase
 * and the SQLCipher method otherwise.
 */
package com.belneza.connect.TransferDatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.belneza.connect.RegisterService;
import com.belneza.connect.dbcipher.SQLCipherOpenHelper;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.search.service.TransferSearchManager;

import java.io.File;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class TransferDatabase {
    private final static String TAG = "TransferDatabase";
    private static final String TABLE_TRANSFER_NAME = "transfer_table";
    /**
     * Version 1 is passed to the helper, and onUpgrade has no steps, so raising this number alone
     * leaves the schema unchanged.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "transfer_database.db";

    private SQLiteDatabase dbReader = null;
    private SQLiteDatabase dbWriter = null;
    private DatabaseHelper mOpenHelper;
    private Context mContext;
    /**
     * Singleton, assigned both by getInstance and by the constructor.
     */
    private static TransferDatabase mInstance;

    public static final String _ID = "_id";
    public static final String COL_TRANSFER_NAME = "transfer_name";
    public static final String COL_TRANSFER_NUMBER = "transfer_number";
    public static final String COL_TRANSFER_TIME = "transfer_time";

    /**
     * Queries return the newest rows first, since AUTOINCREMENT IDs grow with each insert.
     */
    private static final String SORT_ID_DESC = _ID + " DESC";

    private class DatabaseHelper extends SQLCipherOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds CREATE TABLE for transfer_table with an autoincrement _id, text name and
            // number columns, and an integer time column.
            String createSql = "CREATE TABLE ";
            createSql += TABLE_TRANSFER_NAME + " (";
            createSql += _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
            createSql += COL_TRANSFER_NAME + " TEXT, ";
            createSql += COL_TRANSFER_NUMBER + " TEXT, ";
            createSql += COL_TRANSFER_TIME + " INTEGER)";

            // New Relic instrumentation only applies to the platform SQLiteDatabase
            boolean instrumented = (Object) db instanceof android.database.sqlite.SQLiteDatabase;
            if (!instrumented)
                db.execSQL(createSql);
            else
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, createSql);

            // Replaces android_metadata with a one-row table holding the en_US locale.
            if (!instrumented)
                db.execSQL("DROP TABLE IF EXISTS android_metadata");
            else
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS android_metadata");
            if (!instrumented)
                db.execSQL("CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US')");
            else
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US')");
            if (!instrumented)
                db.execSQL("INSERT INTO android_metadata VALUES ('en_US')");
            else
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "INSERT INTO android_metadata VALUES ('en_US')");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    /**
     * Uses the running RegisterService as the Context for the helper and for locating the database
     * file.
     */
    private TransferDatabase() {
        mContext = RegisterService.getService();
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(mContext);
        }
        mInstance = this;
    }

    public static TransferDatabase getInstance() {
        if (mInstance == null) {
            mInstance = new TransferDatabase();
        }
        return mInstance;
    }

    /**
     * Returns true with a usable reader, reusing the cached handle while it is open and asking the
     * helper again otherwise; false means callers skip the query.
     */
    private boolean openReadableDatabase() {
        if (dbReader == null || !dbReader.isOpen()) {
            dbReader = mOpenHelper.getReadableDatabase();
            if (dbReader == null || !dbReader.isOpen()) return false;
        }
        return true;
    }

    private boolean openWritableDatabase() {
        if (dbWriter == null || !dbWriter.isOpen()) {
            dbWriter = mOpenHelper.getWritableDatabase();
            if (dbWriter == null || !dbWriter.isOpen()) return false;
        }
        return true;
    }


    /**
     * Returns the new row's _id, or -1 when the writer cannot be opened or the insert throws; the
     * transaction commits only if setTransactionSuccessful was reached.
     */
    public long addTransfer(String name, String number, long time) {
        long id = -1;

        if (!openWritableDatabase())
            return id;

        ContentValues initialContentValues = new ContentValues();
        initialContentValues.put(COL_TRANSFER_NAME, name);
        initialContentValues.put(COL_TRANSFER_NUMBER, number);
        initialContentValues.put(COL_TRANSFER_TIME, time);

        dbWriter.beginTransaction();
        try
        {
            id = !((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase)
                    ? dbWriter.insert(TABLE_TRANSFER_NAME, null, initialContentValues)
                    : SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) dbWriter,
                    TABLE_TRANSFER_NAME, null, initialContentValues);

            Log.d(TAG, "addTransfer id=" + id);

            dbWriter.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            AxLog.w("CallLogDatabase.addCallLog(): Failed. Rolling back the transaction. ex=%s\n", e.toString());
        }
        finally
        {
            // Ending the transaction only on an open handle avoids calling it after the database
            // has been closed.
            if (dbWriter.isOpen())
                dbWriter.endTransaction();
        }

        return id;
    }

    /**
     * A null or empty keyword returns every row; otherwise it returns rows whose name or number
     * contains the keyword, so 55 matches 0555123. Returns null if the database cannot be opened,
     * and the caller owns the cursor and must close it.
     */
    public Cursor findTransfers(String keyword) {
        Cursor cursor = null;
        if(TextUtils.isEmpty(keyword)) return getAllTransfers();
        if (!openReadableDatabase())
            return cursor;

        String selection = COL_TRANSFER_NAME + " like ? OR " + COL_TRANSFER_NUMBER + " like ?";
        // The wildcards are added to the bound arguments, not the SQL text, so the keyword matches
        // as a substring; a % or _ inside it still acts as a LIKE wildcard.
        String [] selectionArgs = new String[] {"%" + keyword + "%", "%" + keyword + "%"};

        cursor = dbReader.query(TABLE_TRANSFER_NAME, null, selection, selectionArgs, null, null, SORT_ID_DESC);

        return cursor;
    }

    public Cursor getAllTransfers() {
        Cursor cursor = null;
        if (!openReadableDatabase())
            return cursor;

        cursor = dbReader.query(TABLE_TRANSFER_NAME, null, null, null, null, null, SORT_ID_DESC);
        return cursor;
    }

    /**
     * Renames every row with the given number, and no matching row leaves the table unchanged.
     */
    public void updateTransferNameByNumber(String name, String number) {
        if (!openWritableDatabase())
            return;
        ContentValues initialContentValues = new ContentValues();
        initialContentValues.put(COL_TRANSFER_NAME, name);
        String[] whereArgs = new String[] {number};

        dbWriter.beginTransaction();

        try
        {
            if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase))
                dbWriter.update(TABLE_TRANSFER_NAME, initialContentValues, "transfer_number = ? ", whereArgs);
            else
                SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) dbWriter,
                        TABLE_TRANSFER_NAME, initialContentValues, "transfer_number = ? ", whereArgs);

            Log.d("TAG", TAG + ".updateTransferNameByNumber(): Update successfully!");

            dbWriter.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            AxLog.w(TAG + ".updateTransferNameByNumber(): Failed. Rolling back the transaction. ex=%s\n", e);
        }
        finally
        {
            if (dbWriter.isOpen())
                dbWriter.endTransaction();
        }
    }

    /**
     * Checks the file path without opening the database, so deleteDatabase can return before any
     * open.
     */
    private boolean databaseExist() {
        if (mContext == null)
            return false;

        File databaseFile = mContext.getDatabasePath(DATABASE_NAME);
        return databaseFile.exists();
    }

    /**
     * Deletes all rows of the transfer table inside a transaction while the database file itself
     * stays, and does nothing when the file is missing.
     */
    public void deleteDatabase() {
        if (!databaseExist())
        {
            Log.i("TAG", TAG + ".deleteDatabase(): Database file not exist, don't need to delete.\n");
            return;
        }
        if (!openWritableDatabase())
            return;
        dbWriter.beginTransaction();

        AxLog.i(TAG + ".deleteDatabase(): Deleting the transfer table.\n");

        try
        {
            if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase))
                dbWriter.delete(TABLE_TRANSFER_NAME, null, null);
            else
                SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) dbWriter,
                        TABLE_TRANSFER_NAME, null, null);
            dbWriter.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            AxLog.w(TAG + ".deleteDatabase(): Failed. Rolling back the transaction. ex=%s\n", e);
        }
        finally
        {
            if (dbWriter.isOpen())
                dbWriter.endTransaction();
        }
    }

    /**
     * Deletes every row whose _id is below maxID, so maxID 100 keeps rows 100 and up.
     */
    public void deleteOldTransfer(int maxID) {
        if (!openWritableDatabase())
            return;

        dbWriter.beginTransaction();
        String[] whereArgs = new String[] { String.valueOf(maxID) };

        try
        {
            if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase))
                dbWriter.delete(TABLE_TRANSFER_NAME, "_id < ? ", whereArgs);
            else
                SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) dbWriter,
                        TABLE_TRANSFER_NAME, "_id < ? ", whereArgs);

            dbWriter.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            AxLog.w(TAG + ".deleteTransferNotInList(): Failed. Rolling back the transaction. ex=%s\n", e);
        }
        finally
        {
            if (dbWriter.isOpen())
                dbWriter.endTransaction();
        }
    }

    /**
     * Deletes every row whose _id is not among the entries' IDs, keeping only the listed
     * transfers.
     */
    public void deleteTransferNotInList(ArrayList<TransferSearchManager.TransferEntry> transferEntrys) {
        if (!openWritableDatabase())
            return;
        dbWriter.beginTransaction();
        int listLen = transferEntrys.size();
        String strIDList = "";
        // Joins the IDs into a comma list such as 3, 7, 9, with no separator after the last one;
        // the IDs go straight into the SQL text rather than into bound arguments.
        for (int i = 0; i < listLen; i++) {
            strIDList += transferEntrys.get(i).getId();
            if (i < listLen - 1)
                strIDList += ", ";
        }
        // An empty list gives _id NOT IN (), which SQLite treats as true for each row, so the
        // whole table is deleted.
        String whereClause = _ID + " NOT IN (" + strIDList + ") ";
        try
        {
            if (!((Object) dbWriter instanceof android.database.sqlite.SQLiteDatabase))
                dbWriter.delete(TABLE_TRANSFER_NAME, whereClause, null);
            else
                SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) dbWriter,
                        TABLE_TRANSFER_NAME, whereClause, null);

            dbWriter.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            AxLog.w(TAG + ".deleteTransferNotInList(): Failed. Rolling back the transaction. ex=%s\n", e);
        }
        finally
        {
            if (dbWriter.isOpen())
                dbWriter.endTransaction();
        }
    }

    public void closeDatabase() {
    }
}
