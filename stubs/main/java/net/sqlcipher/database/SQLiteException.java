// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException (unchecked).
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {
    public SQLiteException(String message) {
        super(message);
    }
}
