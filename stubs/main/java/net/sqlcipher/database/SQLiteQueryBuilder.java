// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteQueryBuilder: hands on to
// android.database.sqlite.SQLiteQueryBuilder (no cipher).
package net.sqlcipher.database;

import net.sqlcipher.Cursor;

public class SQLiteQueryBuilder {
    private final android.database.sqlite.SQLiteQueryBuilder mBuilder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String tables) {
        mBuilder.setTables(tables);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return SQLiteDatabase.wrap(mBuilder.query(db.mDb, columns, selection, selectionArgs, groupBy, having, orderBy));
    }
}
