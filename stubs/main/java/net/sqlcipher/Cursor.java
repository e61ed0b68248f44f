// Stand-in for SQLCipher's net.sqlcipher.Cursor: a plain android.database.Cursor (no cipher).
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
