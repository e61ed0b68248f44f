// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: hands every call on to a plain
// android.database.sqlite.SQLiteDatabase. There is no cipher: passwords are accepted and ignored.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;

import java.io.File;

public class SQLiteDatabase {
    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    private static final class SQLCursor extends CursorWrapper implements Cursor {
        SQLCursor(android.database.Cursor c) {
            super(c);
        }
    }

    static Cursor wrap(android.database.Cursor c) {
        return c == null ? null : new SQLCursor(c);
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return openOrCreateDatabase(file, password, factory, null);
    }

    /**
     * Unlike SQLCipher, the password and factory are ignored, no key is applied between preKey and
     * postKey, and a wrong password never fails the open.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory,
            SQLiteDatabaseHook hook) {
        SQLiteDatabase db;
        try {
            // The file opens as plain SQLite, so a database that SQLCipher encrypted would not
            // open here.
            db = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
        if (hook != null) {
            try {
                hook.preKey(db);
                hook.postKey(db);
            } catch (RuntimeException e) {
                db.close();
                throw e;
            }
        }
        return db;
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public void close() {
        mDb.close();
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return wrap(mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return wrap(mDb.rawQuery(sql, selectionArgs));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        mDb.execSQL(sql, bindArgs);
    }

    /** Runs a statement that may return rows (e.g. a PRAGMA), reading through them. */
    public void rawExecSQL(String sql) {
        android.database.Cursor c = mDb.rawQuery(sql, null);
        try {
            while (c.moveToNext()) {
            }
        } finally {
            c.close();
        }
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public boolean inTransaction() {
        return mDb.inTransaction();
    }

    public int getVersion() {
        return mDb.getVersion();
    }

    public void setVersion(int version) {
        mDb.setVersion(version);
    }

    /** No cipher: the file is not keyed, so there is nothing to re-key. */
    public void changePassword(String password) {
    }
}
