// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook: called before and after
// the (here absent) keying of a database opened by SQLiteDatabase.openOrCreateDatabase.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
