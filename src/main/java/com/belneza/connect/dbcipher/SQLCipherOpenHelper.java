/*
 * Opens an SQLCipher database whose key is built from a per-device seed, and recovers when opening
 * fails. Every instance shares one static key, which the constructor sets once under the class
 * lock. getReadableDatabase and getWritableDatabase first try a keyed open through getDatabase. On
 * a null result, handleError runs a fixed chain under the same lock: cipher migration, re-keying
 * from the old-seed key, a plain retry, converting an unencrypted file, and finally deleting the
 * file and opening a fresh one.
 */
package com.belneza.connect.dbcipher;

import android.content.Context;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.belneza.connect.jni.ax.AxDevice;
import com.belneza.connect.jni.ax.AxLog;

import java.io.File;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * SQLCipherOpenHelper class simplifies the creation and upgrade of sqlcipher database.
 *
 */
public abstract class SQLCipherOpenHelper extends SQLiteOpenHelper {

    private final static String TAG = "SQLCipherOpenHelper";
    /**
     * Used alone as the key when the device has no seed, and appended after the seed otherwise.
     */
    private final static String KEY_PHRASE = "53686f77206d6520746865206d6f6e6579202b204974206973206120676f6f642064617920746f20646965 (0xec2ab845d7d1657aL)";

    /**
     * Absolute file path that the recovery steps open, delete and replace directly, outside the
     * parent helper.
     */
    private String mDbPath;
    private Context mContext;

    // SQLCipher database key, protected by static lock
    // ensure all instances of the SQLCipherOpenHelper see the same password.
    // The password is from generateKey().
    private static String mDbPassword;

    /**
     * Create a helper object to create, open, and/or manage a database.
     * The database is not actually created or opened until one of
     * getWritableDatabase() or getReadableDatabase() is called.
     *
     * @param context to use, can not be {@code null}
     * @param name of the database file
     * @param factory to use for creating cursor objects, or {@code null}
     * @param version number of the database
     */
    public SQLCipherOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
        mDbPath = context.getDatabasePath(name).getAbsolutePath();
        AxLog.w("%s.SQLCipherOpenHelper(): Database Path: %s .\n", TAG, mDbPath);

        // Ensure all instances of the SQLCipherOpenHelper see the same password
        // for the database.
        synchronized (SQLCipherOpenHelper.class) {
            // Only the first instance computes the key; later instances reuse it, so every
            // database opened through this class shares one key.
            if (mDbPassword == null) {
                mDbPassword = generateKey(false);
            }
        }
    }

    /**
     * For a seed "abc" the key is "abc", a space, then KEY_PHRASE. A null seed gives KEY_PHRASE
     * alone, so the old and current keys can be equal.
     */
    private String generateKey(boolean oldKeySeed) {
        String pass = null;
        String seed;
        AxDevice sessionAxDevice = new AxDevice(mContext);

        seed = oldKeySeed ? sessionAxDevice.getOldKeySeed() : sessionAxDevice.getKeySeed();
        if (seed == null) {
            return KEY_PHRASE;
        }

        pass = String.format("%s %s", seed, KEY_PHRASE);
        return pass;
    }

    /**
     * Returns null only if getDatabase fails and every recovery step in handleError also fails.
     */
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = getDatabase(true);
        if (db == null) {
            db = handleError(true);
        }
        return db;
    }

    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = getDatabase(false);
        if (db == null) {
            db = handleError(false);
        }
        return db;
    }

    /**
     * Opens through the parent helper with the shared key. Any SQLiteException is logged and
     * turned into null, which is the failure signal the getters and handleError test for.
     */
    public SQLiteDatabase getDatabase(boolean isReadOnly) {
        SQLiteDatabase db;
        try {
            if (isReadOnly) {
                db = getReadableDatabase(mDbPassword);
            } else {
                db = getWritableDatabase(mDbPassword);
            }
        } catch (SQLiteException e) {
            AxLog.e("SQLCipherOpenHelper.getDatabase(): Failed to get database. e=%s\n", e.toString());
            db = null;
        }
        return db;
    }

    /**
     * Deletes the database file, which loses all stored data, then opens it again so the parent
     * helper creates a new empty database. A failed delete is only logged, and the open is still
     * attempted.
     */
    public SQLiteDatabase reCreateDatabase(boolean isReadOnly) {

        try {
            File file = new File(mDbPath);
            AxLog.w("%s.reCreateDatabase(): Re-create db name=%s .\n", TAG, file.getName());
            file.delete();
        } catch (Exception e) {
            AxLog.e("%s.reCreateDatabase(): Failed to delete database file. ex=%s\n", TAG, e.toString());
        }

        return getDatabase(isReadOnly);
    }

    public SQLiteDatabase handleError(boolean isReadOnly) {
        SQLiteDatabase db = null;
        // Uses the same lock as the constructor, so the recovery steps run one at a time and a key
        // switch made in openAndChangePassword is seen by later opens.
        synchronized (SQLCipherOpenHelper.class) {
            // try to migrate database
            if (migrate()) {
                db = getDatabase(isReadOnly);
            } else if (openAndChangePassword()) {
                // Try old method.
                db = getDatabase(isReadOnly);
            } else {
                // Try again.
                AxLog.w("%s.handleError(): Retrive db again.\n", TAG);
                // A success here means the first failure was not caused by the key or the file
                // format.
                db = getDatabase(isReadOnly);

                if (db != null) {
                    // retrive again is successful. The errors are not opening database errors.
                    AxLog.d("%s.handleError(): Successfully retrive db again.\n", TAG);
                } else {
                    // Treats the file as possibly unencrypted; if that conversion also fails, the
                    // last resort deletes the data.
                    if (convertToEncryptedDatabase()) {
                        db = getDatabase(isReadOnly);
                    } else {
                        db = reCreateDatabase(isReadOnly);
                    }
                }
            }
        }

        return db;
    }

    private boolean migrate() {
        SQLiteDatabase database = null;
        final SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
            }

            @Override
            public void postKey(SQLiteDatabase database) {
                Cursor cursor = database.rawQuery("PRAGMA cipher_migrate;", new String[] {});
                try {
                    if (cursor.moveToFirst()) {
                        int result = cursor.getInt(0);
                        AxLog.d(TAG + ".migrate() result=" + result);
                        if (result == 0) {
                            return;
                        }
                    }
                } finally {
                    cursor.close();
                }
                throw new SQLiteException("Failed to migrate");
            }
        };

        try {
            database = SQLiteDatabase.openOrCreateDatabase(new File(mDbPath), mDbPassword, null, hook);

            return true;
        } catch (SQLiteException e) {
            AxLog.e("%s.migrate(): Failed to open database. e=%s\n", TAG, e);
        } finally {
            if (database != null) {
                database.close();
            }
        }

        // Migrate using the old key; the database still has to be re-keyed afterwards.
        final String pass = generateKey(true);

        try {
            database = SQLiteDatabase.openOrCreateDatabase(new File(mDbPath), pass, null, hook);

            // Returns false even when this open succeeds, so handleError goes on to
            // openAndChangePassword.
            return false;
        } catch (SQLiteException e) {
            AxLog.e("%s.migrate(): Failed to open database with old key. e=%s\n", TAG, e);
        } finally {
            if (database != null) {
                database.close();
            }
        }

        return false;
    }

    /**
     * Returns true whenever the old key opens the file, even if re-keying fails. In that case the
     * shared key is switched to the old one, so later opens use it.
     */
    private boolean openAndChangePassword() {

        String password = generateKey(true);
        // When the old and current keys are equal there is nothing to re-key. Returning false lets
        // the caller go on to the later recovery steps.
        if (password.equals(mDbPassword)) {
            return false;
        }

        SQLiteDatabase db = null;
        try {
            AxLog.w("%s.openAndChangePassword(): Try using old key.\n", TAG);
            // Opens without a hook, so no cipher migration runs here.
            db = SQLiteDatabase.openOrCreateDatabase(new File(mDbPath), password, null, null);
        } catch (SQLiteException e) {
            AxLog.e("%s.openAndChangePassword(): Failed to open database using old key. e=%s\n", TAG, e);
            return false;
        }

        try {
            // After this call, getDatabase can open the file with mDbPassword.
            db.changePassword(mDbPassword);
            AxLog.d("%s.openAndChangePassword(): Change key successfully.\n", TAG);
            db.close();
            return true;
        } catch (SQLiteException e) {
            AxLog.e("%s.openAndChangePassword(): Change key failed. e=%s\n", TAG, e);
            db.close();
            // The database is encrypted with old key.
            mDbPassword = password;

            // Open the database using the old key, we only need to return true.
            return true;
        }
    }

    /**
     * Copies an unencrypted file into a temporary file encrypted with mDbPassword, then moves that
     * file into place. Returns true only when the rename succeeded.
     */
    private boolean convertToEncryptedDatabase() {

        final File dbFile = new File(mDbPath);
        final SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase sqLiteDatabase) {
                // HMAC is off by default while the empty key is applied and back on in postKey, so
                // the database attached afterwards is written with HMAC.
                String sql = "PRAGMA cipher_default_use_hmac = off";

                if (!((Object) sqLiteDatabase instanceof android.database.sqlite.SQLiteDatabase)) {
                    sqLiteDatabase.execSQL(sql);
                } else {
                    SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) sqLiteDatabase, sql);
                }
            }

            @Override
            public void postKey(SQLiteDatabase sqLiteDatabase) {
                String sql = "PRAGMA cipher_default_use_hmac = on";

                if (!((Object) sqLiteDatabase instanceof android.database.sqlite.SQLiteDatabase)) {
                    sqLiteDatabase.execSQL(sql);
                } else {
                    SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) sqLiteDatabase, sql);
                }
            }
        };

        boolean result = false;
        String tempDbPath = null;

        try {
            // Creating the temporary file in the same directory as the database keeps the later
            // rename within one directory.
            File tempFile = File.createTempFile("temp", "db", dbFile.getParentFile());
            tempDbPath = tempFile.getAbsolutePath();

            SQLiteDatabase db = null;
            try {
                // The empty key opens the file as a plain, unencrypted database.
                db = SQLiteDatabase.openOrCreateDatabase(dbFile, "", null, hook);
                // Saved here and written back to the converted file below, so a version of 3 stays
                // 3 and the parent helper's create-or-upgrade check sees the same number.
                int userVersion = db.getVersion();
                db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encryptedDb KEY '%s'", tempDbPath, mDbPassword));
                // Copies all schema and data from the open database into the attached encrypted
                // file.
                db.rawExecSQL("SELECT sqlcipher_export('encryptedDb')");
                db.rawExecSQL("DETACH DATABASE encryptedDb");
                db.close();

                // The original is removed before the rename; if the rename fails, the result is
                // false and handleError falls back to re-creating the database.
                dbFile.delete();
                result = tempFile.renameTo(dbFile);
                if (result) {
                    SQLiteDatabase encryptedDB = SQLiteDatabase.openOrCreateDatabase(dbFile, mDbPassword, null);
                    encryptedDB.setVersion(userVersion);
                    encryptedDB.close();

                    AxLog.d("%s.convertToEncryptedDatabase(): Convert database successfully. \n", TAG);
                } else {
                    AxLog.e("%s.convertToEncryptedDatabase(): Failed to replace database.\n", TAG);
                }
            } catch (Exception e) {
                AxLog.e("%s.convertToEncryptedDatabase(): Failed to convert database. e=%s\n", TAG, e);
                if (db != null && db.isOpen()) {
                    db.close();
                }
                result = false;
            }
        } catch (Exception e) {
            AxLog.e("%s.convertToEncryptedDatabase(): Failed to convert database. e=%s\n", TAG, e);
        } finally {
            // After a successful rename nothing is left at this path, so this delete only removes
            // a leftover temporary file after a failure.
            if (tempDbPath != null) {
                new File(tempDbPath).delete();
            }
        }

        return result;
    }
}
