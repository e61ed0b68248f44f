/*
 * Keeps a local table of directory users in an encrypted SQLCipher database and copies those users
 * into the device's Android contacts. A process-wide singleton owns one open helper and caches a
 * reader and a writer handle, opening each lazily on first use. The save, delete and lookup
 * methods read or write the table through those handles. addAllToContacts reads every row, builds
 * a ContentProviderOperation batch per user through the create*ContentProviderOperation helpers,
 * and applies it to the contacts provider. It then marks raw contacts that the provider merged
 * under one contact to be kept apart.
 */
package com.belneza.connect;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;

import com.belneza.connect.dbcipher.SQLCipherOpenHelper;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.transmgr.DirectoryUserEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class DirectoryDatabase {
	/**
	 * Raising this value makes the helper run onUpgrade on existing installs, which drops and
	 * rebuilds the table, so all saved rows are lost.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "directory.db";
	private static final String DIRECTORY_TABLE_NAME = "directory_table";

	/**
	 * The public column names below are the ones callers must use in projections, selections and
	 * sort orders passed to queryDatabase.
	 */
	public final static String _ID = "_id";
	public final static String USER_ID = "user_id";
	public final static String FULL_NAME = "full_name";
	public final static String DIR_NUM = "dir_num";
	public final static String ENTERPRISE_NUM = "enterprise_num";
	public final static String EMAIL = "email";
	public final static String IMADDRESS = "im_address";
	public final static String CELL_NUM = "cell_num";
	public final static String HOME_NUM = "home_num";
	public final static String CONTACT_ID = "contact_id";
	
	private DatabaseHelper mOpenHelper;
	/**
	 * Cached handles, reopened only when null or closed; close() does not release them, so they
	 * stay open for the life of the singleton.
	 */
	private SQLiteDatabase mDbReader = null;
	private SQLiteDatabase mDbWriter = null;
	private static DirectoryDatabase mInstance;
	private Context mContext;
	/**
	 * The shared instance is created once; every call then runs updateInstance, which picks up a
	 * context only while none is set yet.
	 */
	public static synchronized DirectoryDatabase getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DirectoryDatabase();
		}
		
		mInstance.updateInstance();
		
		return mInstance;
	}
	
	public void close() {
	}
	
	/**
	 * The context comes from RegisterService.getService(), or from RADialer.getInstance() when
	 * that returns null. The helper is built only in this branch, so it is created once per
	 * instance.
	 */
	private void updateInstance() {
		if (mContext == null) {
			mContext = RegisterService.getService();
			
			if (mContext == null) {
				mContext = RADialer.getInstance();
			}

			mOpenHelper = new DatabaseHelper(mContext);
		}
	}
	
	/**
	 * Returns true at once when the cached handle is still open. Otherwise it asks the helper,
	 * which creates or upgrades the database file as needed, and returns false only when no helper
	 * exists.
	 */
	private boolean openReadableDatabase() {
		if (mDbReader != null && mDbReader.isOpen()) {
			return true;
		}
		
		mDbReader = mOpenHelper != null ? mOpenHelper.getReadableDatabase() : null;
		
		return mDbReader != null ? true : false;
	}
	
	private boolean openWritableDatabase() {
		if (mDbWriter != null && mDbWriter.isOpen()) {
			return true;
		}
		
		mDbWriter = mOpenHelper != null ? mOpenHelper.getWritableDatabase() : null;
		
		return mDbWriter != null ? true : false;
	}
	
	/**
	 * All entries are appended inside one transaction; existing rows are kept. If any insert
	 * throws, setTransactionSuccessful is skipped and endTransaction rolls back the whole batch,
	 * so the table is left as it was.
	 */
	public void save(List<DirectoryUserEntry> list)
	{
		int entries = list.size();
		AxLog.d("DirectoryDatabase.save(): list.size=%d\n", entries);
		
		// When the writer cannot be opened, the list is dropped without an error being reported.
		if (!openWritableDatabase()){
			return;
		}
		
		mDbWriter.beginTransaction();
		try
		{
			for (int i = 0; i < entries; i++)
			{
				insert(list.get(i));
			}
			mDbWriter.setTransactionSuccessful();
		}
		catch (Exception e) {
		}
		finally
		{
			// The isOpen check keeps endTransaction from running on a handle that was closed
			// during the loop.
			if (mDbWriter.isOpen()) mDbWriter.endTransaction();
		}
	}
	
	/**
	 * Checks the file on disk instead of opening the database, because opening through the helper
	 * would create an empty database file.
	 */
	private boolean databaseExist()
	{
		if( mContext == null) return false;

		File databaseFile = mContext.getDatabasePath(DATABASE_NAME);
		return databaseFile.exists();
	}
	
	/**
	 * Progress callbacks for addAllToContacts, called in the order onStart(total),
	 * onContactAdded(1..total), then onEnd.
	 */
	public static interface OnAddAllListener {
		public void onStart(int number);
		public void onContactAdded(int number);
		public void onEnd();
	}

	/**
	 * Empties the table but keeps the file and schema, and returns early when the file is absent
	 * so no new database is created just to be emptied.
	 */
	public void deleteDatabase()
	{
		if(databaseExist() == false)
		{
			Log.i("TAG", "DirectoryDatabase.deleteAll(): Database file not exist, don't need to delete.\n");
			return;
		}
		
		if (openWritableDatabase()) {
			mDbWriter.beginTransaction();
			AxLog.i("DirectoryDatabase.deleteAll(): Deleting the directory table.\n");
			
			try {
				// A null where clause deletes every row. The AUTOINCREMENT counter is kept, so ids
				// of rows saved later keep growing from the old maximum.
				mDbWriter.delete(DIRECTORY_TABLE_NAME, null, null);
				mDbWriter.setTransactionSuccessful();
			}
			catch (Exception e) {
				AxLog.w("DirectoryDatabase.deleteAll(): Failed. Rolling back the transaction. ex=%s\n", e);
			}
			finally {
				if (mDbWriter.isOpen()) {
					mDbWriter.endTransaction();
				}
			}
		}
	}
	
	/**
	 * Maps each entry field to its column; _id is not set, so the AUTOINCREMENT key assigns it.
	 * The result is the new row id, or -1 when the insert fails. This assumes openWritableDatabase
	 * succeeded first.
	 */
	private long insert(DirectoryUserEntry entry) {
		ContentValues values = new ContentValues();
		values.put(USER_ID, entry.getUserId());
		values.put(FULL_NAME, entry.getFullName());
		values.put(DIR_NUM, entry.getDirNum());
		values.put(ENTERPRISE_NUM, entry.getEnterpriseNum());
		values.put(EMAIL, entry.getEmail());
		values.put(IMADDRESS, entry.getImAddress());
		values.put(CELL_NUM, entry.getCellNum());
		values.put(HOME_NUM, entry.getHomeNum());
		values.put(CONTACT_ID, entry.getContactId());
		
        return mDbWriter.insert(DIRECTORY_TABLE_NAME, null, values);
	}
	
	/**
	 * Returns null when the database cannot be opened. Otherwise the caller owns the cursor and
	 * must close it. Passing null for projection returns every column.
	 */
	public Cursor queryDatabase(String[] projection, String selection, String[]selectionArgs, String sortOrder) {
		if (!openReadableDatabase()) return null;
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(DIRECTORY_TABLE_NAME);
		
		Cursor cur = qb.query(mDbReader, projection, selection, selectionArgs, null, null, sortOrder);
		
		return cur;
	}	
	
	/**
	 * Returns a {@link DirectoryUserEntry} object corresponding to the database ID, null if no match is found
	 * @param id
	 * @return DirectoryUserEntry
	 */
	public DirectoryUserEntry getDirectoryUserEntryById(long id) {
		if (!openReadableDatabase()) return null;
	
		DirectoryUserEntry dirEntry = null;
		
		String[] selectionArgs = {Long.toString(id)};
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(DIRECTORY_TABLE_NAME);

		try {
			// A null projection selects all columns, which the getColumnIndex calls below depend
			// on.
			Cursor cur = qb.query(mDbReader, null, _ID+" = ?", selectionArgs, null, null, null);
			
			if (cur != null) {
				if (cur.moveToFirst()) {
					dirEntry = new DirectoryUserEntry();
					try {
						// The id comes from the argument, not the cursor, and is narrowed to int.
						// Only the first matching row is read.
						dirEntry.setId((int) id);
						dirEntry.setUserId(cur.getString(cur.getColumnIndex(USER_ID)));
						dirEntry.setFullName(cur.getString(cur.getColumnIndex(FULL_NAME)));
						dirEntry.setDirNum(cur.getString(cur.getColumnIndex(DIR_NUM)));
						dirEntry.setEnterpriseNum(cur.getString(cur.getColumnIndex(ENTERPRISE_NUM)));
						dirEntry.setEmail(cur.getString(cur.getColumnIndex(EMAIL)));
						dirEntry.setImAddress(cur.getString(cur.getColumnIndex(IMADDRESS)));
						dirEntry.setCellNum(cur.getString(cur.getColumnIndex(CELL_NUM)));
						dirEntry.setHomeNum(cur.getString(cur.getColumnIndex(HOME_NUM)));
						dirEntry.setContactId(cur.getString(cur.getColumnIndex(CONTACT_ID)));
					} catch (Exception e) {}
				}
				
				// Any exception while reading or querying is caught and leaves dirEntry null, or
				// partly filled if it came after some setters ran.
				cur.close();
			}
		} catch (Exception e) {}
		
		return dirEntry;
	}
	
	/**
	 * Returns a {@link DirectoryUserEntry} object corresponding to the display name, null if no match is found
	 * @param fullName
	 * @return DirectoryUserEntry
	 */
	public DirectoryUserEntry getDirectoryUserEntryByName(String fullName) {
		// Matches the full name exactly and case-sensitively under SQLite's default collation.
		// When several rows share a name, the first row the query returns is used.
		if (!openReadableDatabase()) return null;
		
		DirectoryUserEntry dirEntry = null;
		
		String[] selectionArgs = {fullName};
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(DIRECTORY_TABLE_NAME);
		
		Cursor cur = null;
		boolean found;
		try {
			cur = qb.query(mDbReader, null, FULL_NAME+" = ?", selectionArgs, null, null, null);
			// A null cursor or a failing query returns null before the cursor is touched, so the
			// close below never sees a null cursor.
			if (cur == null) return dirEntry;
			found = cur.moveToFirst();
		}
		catch (Exception e) {
			return dirEntry;
		}
		
		if (found) {
			dirEntry = new DirectoryUserEntry();
			try {
				// Here the id is read from the row's own _id column, unlike the lookup by id.
				dirEntry.setId(cur.getInt(cur.getColumnIndex(_ID)));
				dirEntry.setUserId(cur.getString(cur.getColumnIndex(USER_ID)));
				dirEntry.setFullName(cur.getString(cur.getColumnIndex(FULL_NAME)));
				dirEntry.setDirNum(cur.getString(cur.getColumnIndex(DIR_NUM)));
				dirEntry.setEnterpriseNum(cur.getString(cur.getColumnIndex(ENTERPRISE_NUM)));
				dirEntry.setEmail(cur.getString(cur.getColumnIndex(EMAIL)));
				dirEntry.setImAddress(cur.getString(cur.getColumnIndex(IMADDRESS)));
				dirEntry.setCellNum(cur.getString(cur.getColumnIndex(CELL_NUM)));
				dirEntry.setHomeNum(cur.getString(cur.getColumnIndex(HOME_NUM)));
				dirEntry.setContactId(cur.getString(cur.getColumnIndex(CONTACT_ID)));
			}
			catch (Exception e) {}
		}
		
		// Important - you must close the cursor, especially if you retain references to any of the data.
		try {
			cur.close();
		}
		catch (Exception e) {}
		
		return dirEntry;
	}
	
	/**
	 * Returns a {@link DirectoryUserEntry} object corresponding to the IM address, null if no match is found
	 * @param imAddress
	 * @return DirectoryUserEntry
	 */
	public DirectoryUserEntry getDirectoryUserEntryByIMAddress(String imAddress) {
		if (!openReadableDatabase()) return null;

		DirectoryUserEntry dirEntry = null;

		String[] selectionArgs = {imAddress};
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(DIRECTORY_TABLE_NAME);

		Cursor cur = null;
		boolean found;
		try {
			// COLLATE NOCASE makes the match ignore case, but SQLite folds only ASCII letters. For
			// example, "Bob@host" matches a stored "bob@HOST".
			cur = qb.query(mDbReader, null, IMADDRESS+" = ? COLLATE NOCASE", selectionArgs, null, null, null);
			if (cur == null) return dirEntry;
			found = cur.moveToFirst();
		} catch (Exception e) {
			return dirEntry;
		}
		
		if (found) {
			dirEntry = new DirectoryUserEntry();
			try {
				dirEntry.setId(cur.getInt(cur.getColumnIndex(_ID)));
				dirEntry.setUserId(cur.getString(cur.getColumnIndex(USER_ID)));
				dirEntry.setFullName(cur.getString(cur.getColumnIndex(FULL_NAME)));
				dirEntry.setDirNum(cur.getString(cur.getColumnIndex(DIR_NUM)));
				dirEntry.setEnterpriseNum(cur.getString(cur.getColumnIndex(ENTERPRISE_NUM)));
				dirEntry.setEmail(cur.getString(cur.getColumnIndex(EMAIL)));
				dirEntry.setImAddress(cur.getString(cur.getColumnIndex(IMADDRESS)));
				dirEntry.setCellNum(cur.getString(cur.getColumnIndex(CELL_NUM)));
				dirEntry.setHomeNum(cur.getString(cur.getColumnIndex(HOME_NUM)));
				dirEntry.setContactId(cur.getString(cur.getColumnIndex(CONTACT_ID)));
			} catch (Exception e) {}
		}
		
		// Important - you must close the cursor, especially if you retain references to any of the data.
		try {
			cur.close();
		} catch (Exception e) {}
		
		return dirEntry;
	}
	
	/*
	 * Returns a {@link DirectoryUserEntry} object corresponding to a phone number, null if no match is found
	 * @param number
	 * @return DirectoryUserEntry
	 */
	public DirectoryUserEntry getDirectoryUserEntryByNumber(String number) {
		if (!openReadableDatabase()) return null;
	
		DirectoryUserEntry dirEntry = null;

		// The same number is bound to all four placeholders, so a row matches if any of its four
		// number columns equals it exactly. Formatting counts: "555-1234" does not match a stored
		// "5551234".
		String[] selectionArgs = {number, number, number, number};
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(DIRECTORY_TABLE_NAME);

		Cursor cur = null;
		boolean found;
		try {
			cur = qb.query(mDbReader, null,
					DIR_NUM+" = ? OR "+ENTERPRISE_NUM+" = ? OR "+CELL_NUM+" = ? OR "+HOME_NUM+" = ?",
					selectionArgs, null, null, null);
			if (cur == null) return dirEntry;
			found = cur.moveToFirst();
		} catch (Exception e) {
			return dirEntry;
		}
		
		if (found) {
			dirEntry = new DirectoryUserEntry();
			try {
				dirEntry.setId(cur.getInt(cur.getColumnIndex(_ID)));
				dirEntry.setUserId(cur.getString(cur.getColumnIndex(USER_ID)));
				dirEntry.setFullName(cur.getString(cur.getColumnIndex(FULL_NAME)));
				dirEntry.setDirNum(cur.getString(cur.getColumnIndex(DIR_NUM)));
				dirEntry.setEnterpriseNum(cur.getString(cur.getColumnIndex(ENTERPRISE_NUM)));
				dirEntry.setEmail(cur.getString(cur.getColumnIndex(EMAIL)));
				dirEntry.setImAddress(cur.getString(cur.getColumnIndex(IMADDRESS)));
				dirEntry.setCellNum(cur.getString(cur.getColumnIndex(CELL_NUM)));
				dirEntry.setHomeNum(cur.getString(cur.getColumnIndex(HOME_NUM)));
				dirEntry.setContactId(cur.getString(cur.getColumnIndex(CONTACT_ID)));
			} catch (Exception e) {}
		}

		// Important - you must close the cursor, especially if you retain references to any of the data.
		try {
			cur.close();
		} catch (Exception e) {}
		
		return dirEntry;
	}
	
	/**
	 * Inserts a contact into the phone contacts application
	 *
	 * @param fullName
	 * @param dirNum
	 * @param enterpriseNum
	 * @param email
	 * @param cellNum
	 * @param homeNum
	 * @param otherNum
	 * @param imAddress
	 * @return rawId of the contact just added, 0 if an error occurs while adding the contact rows
	 */
	public int addOneContact(String fullName, String dirNum,
			String enterpriseNum, String email, String cellNum,
			String homeNum, String otherNum, String imAddress) {
		// Reuses the raw contact whose primary display name equals fullName and is not deleted. If
		// there is none, it creates a new raw contact, then adds phone, email and IM rows for the
		// non-empty values. Returns that raw contact's id.
		AxLog.d("DirectoryDatabase.addOneContact(): fullName='%s'\n");
		
		ContentResolver cr = mContext.getContentResolver();
		int rawContactInsertIndex = 0;
		boolean waitFirstInsert = true;
		String existingContactId = null;
		// Label shown for the extension number, which is stored as a custom phone type.
		String extensionString = mContext.getString(R.string.directory_user_entry_extension_title);
		
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		// Holds 0 here, the index the raw contact insert will take in the batch, so back
		// references resolve to that operation's result.
		rawContactInsertIndex = operationList.size();
		if (!TextUtils.isEmpty(fullName)) {
			String selection = ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY+" = ? AND "+ContactsContract.RawContacts.DELETED+" <> 1";
			Cursor cur = cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
					selection, new String[] {fullName}, null);
			if (cur != null) {
				// For an existing match, the variable switches meaning to the real raw contact
				// _ID, and existingContactId holds its aggregate contact id. Later operations then
				// update or insert data rows on it directly.
				if (cur.moveToFirst()) {
					existingContactId = cur.getString(cur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
					rawContactInsertIndex = cur.getInt(cur.getColumnIndex(ContactsContract.RawContacts._ID));
					waitFirstInsert = false;
				}
				cur.close();
			}
		}
		
		if (waitFirstInsert) {
			// Null account type and name create a raw contact that belongs to no sync account,
			// stored only on the device.
			operationList.add(ContentProviderOperation.newInsert(
					ContactsContract.RawContacts.CONTENT_URI).withValue(
							ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(
									ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
			
			if (!TextUtils.isEmpty(fullName)) {
				// 0 is the batch index of the raw contact insert just added, used as a back
				// reference.
				addNameToArrayList(fullName, operationList, 0);
			}
		}
		
		// -1 marks the extension number, stored with a custom label
		addPhoneNumberToArrayList(dirNum, operationList, rawContactInsertIndex, -1, extensionString, existingContactId);
		// Each helper skips empty values, so for example a user with only an email adds just one
		// data operation.
		addPhoneNumberToArrayList(enterpriseNum, operationList, rawContactInsertIndex, ContactsContract.CommonDataKinds.Phone.TYPE_WORK, null, existingContactId);
		addPhoneNumberToArrayList(homeNum, operationList, rawContactInsertIndex, ContactsContract.CommonDataKinds.Phone.TYPE_HOME, null, existingContactId);
		addPhoneNumberToArrayList(cellNum, operationList, rawContactInsertIndex, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, existingContactId);
		addPhoneNumberToArrayList(otherNum, operationList, rawContactInsertIndex, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, null, existingContactId);
		addEmailToArrayList(email, operationList, rawContactInsertIndex, existingContactId);
		addIMToArrayList(imAddress, operationList, rawContactInsertIndex, existingContactId);

		try {
			// All operations run as one batch through the contacts authority.
			ContentProviderResult[] result = cr.applyBatch(ContactsContract.AUTHORITY, operationList);
			if (waitFirstInsert) {
				// The first result belongs to the raw contact insert. Its URI's last path segment
				// is the new id, so ".../raw_contacts/57" gives 57.
				Uri rawContactUri = result[0].uri;
				String[] fragments = rawContactUri.getEncodedPath().split("/");
				rawContactInsertIndex = Integer.parseInt(fragments[fragments.length - 1]);
			}
		}
		catch (RemoteException e) {
			// On failure a new contact yields 0. An existing contact keeps its raw id even though
			// its updates were not applied.
			if (waitFirstInsert) rawContactInsertIndex = 0;
		}
		catch (OperationApplicationException e) {
			if (waitFirstInsert) rawContactInsertIndex = 0;
		}
		
		return rawContactInsertIndex;
	}

	/**
	 * Does nothing, and calls no listener method, when the directory database cannot be opened.
	 * The listener must not be null.
	 */
	public void addAllToContacts(OnAddAllListener listener) {
		if (!openReadableDatabase()) return;
		
		AxLog.d("DirectoryDatabase.addAllContacts()\n");
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(DIRECTORY_TABLE_NAME);

		Cursor cur = qb.query(mDbReader, null, null, null, null, null, null);
		if (cur != null) {
			int number = cur.getCount();
			listener.onStart(number);
			
			if (cur.moveToFirst())
			{
				int count = 0;
				
				// Column indexes are looked up once before the loop, not per row.
				int fullNameIndex = cur.getColumnIndex(FULL_NAME);
				int dirNumIndex = cur.getColumnIndex(DIR_NUM);
				int enterpriseNumIndex = cur.getColumnIndex(ENTERPRISE_NUM);
				int emailIndex = cur.getColumnIndex(EMAIL);
				int imAddressIndex = cur.getColumnIndex(IMADDRESS);

				int cellNumIndex = cur.getColumnIndex(CELL_NUM);
				int homeNumIndex = cur.getColumnIndex(HOME_NUM);
				
				do {
					String fullName = cur.getString(fullNameIndex);
					String dirNum = cur.getString(dirNumIndex);
					String enterpriseNum = cur.getString(enterpriseNumIndex);
					String email = cur.getString(emailIndex);
					String imAddress = cur.getString(imAddressIndex);
					
					String cellNum = cur.getString(cellNumIndex);
					String homeNum = cur.getString(homeNumIndex);
					
					// An empty string for the other number means no TYPE_OTHER phone row is ever
					// written from here. Each row makes its own provider batch.
					addOneContact(fullName, dirNum,
							enterpriseNum, email, cellNum, homeNum,
							"", imAddress);
					
					listener.onContactAdded(++count);
					
				} while (cur.moveToNext());
			}
			
			// Runs once after all rows, and also when the table was empty, before the cursor is
			// closed and onEnd is sent.
			separateContactsSimilarDisplayName();
			
			cur.close();
		}
		else {
			listener.onStart(0);
		}
		listener.onEnd();
	}
	
	/**
	 * Walks every non-deleted raw contact on the device, not only directory ones. Where the
	 * provider grouped several raw contacts under one contact, it writes KEEP_SEPARATE aggregation
	 * exceptions so they show as separate contacts.
	 */
	public void separateContactsSimilarDisplayName() {

		ContentResolver cr = mContext.getContentResolver();
		Cursor cur = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts.CONTACT_ID}, ContactsContract.RawContacts.DELETED+" <> 1", null, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				
				String contactsId;
				String lastContactsId = "";
				
				// Inside this do-while, continue jumps to the moveToNext condition, so the loop
				// still advances. The skip only catches duplicates on consecutive rows, since the
				// query has no sort order.
				do {
					contactsId = cur.getString(0);
					
					// Save time if the same contact_id been processed.
					if (lastContactsId.equals(contactsId)) {
						continue;
					}
					
					Cursor rawContactCur = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID+" = ? ", new String[] {contactsId}, null);
					ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
					int baseRawContactsId;
					int nextRawContactsId;
					// Example: raw contacts 10, 11 and 12 under one contact give the pairs (10,11)
					// and (10,12). Each later raw contact is paired with the first, not with each
					// other.
					if (rawContactCur != null && rawContactCur.getCount() > 1) {
						rawContactCur.moveToFirst();
						baseRawContactsId = rawContactCur.getInt(0);
						while (rawContactCur.moveToNext()) {
							nextRawContactsId = rawContactCur.getInt(0);
							operations.add(ContentProviderOperation.newUpdate(
									ContactsContract.AggregationExceptions.CONTENT_URI).withValue(
											ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_SEPARATE).withValue(
													ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, baseRawContactsId).withValue(
															ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, nextRawContactsId).build());
						}
					}

					if (rawContactCur != null) {
						rawContactCur.close();
					}

					if (operations.size() > 0) {
						try {
							// Each contact's exceptions are applied in their own batch. A failing
							// batch is ignored and the walk goes on to the next contact.
							cr.applyBatch(ContactsContract.AUTHORITY, operations); // Keep raw contacts aggregated under one contact apart
						} catch (RemoteException e) {} catch (OperationApplicationException e) {}
					}
					
					lastContactsId = contactsId;
					
				} while (cur.moveToNext());
			}
		}
		
		if (cur != null) {
			cur.close();
		}
	}
	
	private ContentProviderOperation createNameContentProviderOperation(int rawId, String fullName) {
		// Back-references the raw contact insert at batch index rawId and stores the whole name as
		// the given name only.
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(
					StructuredName.RAW_CONTACT_ID, rawId).withValue(
						ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(
								StructuredName.GIVEN_NAME, fullName).build();
	}
	
	private ContentProviderOperation createEmailContentProviderOperation(int rawId, String email, String existingContactId) {
		// Mode 1 inserts for a newly created raw contact, 2 inserts on an existing raw contact
		// lacking a work email, and 0 updates the existing work email.
		int updateMode = 0; // 0: Update, 1: Insert with backRef, 2: Insert with specifics
		
		final String selection = ContactsContract.CommonDataKinds.Email.CONTACT_ID+" = ? AND "+
				Data.MIMETYPE+" = ? AND "+ContactsContract.CommonDataKinds.Email.TYPE+" = ?";
		String[] selectionArgs = {existingContactId, Email.CONTENT_ITEM_TYPE, Integer.toString(ContactsContract.CommonDataKinds.Email.TYPE_WORK)};
		
		// With no existing contact, the selection arguments above are built but never used.
		if (existingContactId == null || existingContactId.length() <= 0) {
			updateMode = 1;
		}
		else {
			Cursor queryCur = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, selection, selectionArgs, null);
			// A null cursor leaves the mode at 0, so an update is built.
			if (queryCur != null) {
				if (!queryCur.moveToFirst()) {
					updateMode = 2;
				}
				queryCur.close();
			}
		}
		
		ContentProviderOperation.Builder builder;
		if (updateMode > 0) {
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue(
					ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(
							ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
			
			if (updateMode == 1) {
				builder.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawId);
			}
			else {
				builder.withValue(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawId);
			}
		}
		else {
			// The update selects by aggregate contact id, so it rewrites every work email row
			// under that contact, which may span several raw contacts.
			builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(selection, selectionArgs);
		}
		
		builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, email);
		
		return builder.build();
	}
	
	/**
	 * Always inserts: an IM row is never updated, so each call for an existing contact adds
	 * another row. The protocol is fixed to AIM with type OTHER.
	 */
	private ContentProviderOperation createIMContentProviderOperation(int rawId, String im, String existingContactId) {
		
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue(
				ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE).withValue(
						ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_OTHER).withValue(
								ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM).withValue(
												ContactsContract.CommonDataKinds.Im.DATA, im);
		if (existingContactId == null || existingContactId.length() <= 0) {
			builder.withValueBackReference(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, rawId);
		}
		else {
			builder.withValue(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, rawId);
		}
		return builder.build();
	}
	
	private ContentProviderOperation createPhoneNumberContentProviderOperation(int rawId, String number, int type, String extensionString, String existingContactId) {
		String selection;
		String[] selectionArgs;
		// Type -1 is the extension: it is matched by its custom label string, because every
		// custom-typed number shares TYPE_CUSTOM.
		if (type == -1) {
			selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ? AND "+
					ContactsContract.Data.MIMETYPE+" = ? AND "+ContactsContract.CommonDataKinds.Phone.LABEL+" = ?";
			selectionArgs = new String[] {existingContactId, Phone.CONTENT_ITEM_TYPE, extensionString};
		}
		else {
			selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ? AND "+
					ContactsContract.Data.MIMETYPE+" = ? AND "+ContactsContract.CommonDataKinds.Phone.TYPE+" = ?";
			selectionArgs = new String[] {existingContactId, Phone.CONTENT_ITEM_TYPE, Integer.toString(type)};
		}
		
		// Same three modes as for email: update, insert with a back reference, or insert with a
		// literal raw contact id.
		int updateMode = 0; // 0: Update, 1: Insert with backRef, 2: Insert with specifics
		
		if (existingContactId == null || existingContactId.length() <= 0) {
			updateMode = 1;
		}
		else {
			Cursor queryCur = mContext.getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection, selectionArgs, null);
			if (queryCur != null) {
				if (!queryCur.moveToFirst()) {
					updateMode = 2;
				}
				queryCur.close();
			}
		}
		
		ContentProviderOperation.Builder builder;
		if (updateMode > 0) {
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue(
						ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			
			if (updateMode == 1) {
				builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawId);
			}
			else {
				builder.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawId);
			}
			
			// Regular numbers get their standard type. The extension gets TYPE_CUSTOM plus the
			// label, which is what the type -1 selection above later matches on.
			if (type != -1) {
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type);
			}
			else {
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, Phone.TYPE_CUSTOM);
				builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, extensionString);
			}
		}
		else {
			// As with email, the update can touch matching phone rows in several raw contacts
			// under the same aggregate contact.
			builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection(selection, selectionArgs);
		}
		
		builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		
		return builder.build();
	}
	
	/**
	 * Empty or null values add no operation, so a blank field never overwrites an existing number.
	 */
	private void addPhoneNumberToArrayList(String msg, ArrayList<ContentProviderOperation> operationList, int rawId, int type, String extensionString, String existingContactId) {
		if (!TextUtils.isEmpty(msg)) {
			operationList.add(createPhoneNumberContentProviderOperation(rawId, msg, type, extensionString, existingContactId));
		}
	}

	private void addNameToArrayList(String fullName, ArrayList<ContentProviderOperation> operationList, int rawId) {
		operationList.add(createNameContentProviderOperation(rawId, fullName));
	}	
	
	private void addEmailToArrayList(String msg, ArrayList<ContentProviderOperation> operationList, int rawId, String existingContactId) {
		if (!TextUtils.isEmpty(msg)) {
			operationList.add(createEmailContentProviderOperation(rawId, msg, existingContactId));
		}
	}
	
	private void addIMToArrayList(String msg, ArrayList<ContentProviderOperation> operationList, int rawId, String existingContactId) {
		if (!TextUtils.isEmpty(msg)) {
			operationList.add(createIMContentProviderOperation(rawId, msg, existingContactId));
		}
	}
	
	/**
	 * Opens the database file through SQLCipherOpenHelper using the shared name and version.
	 * Creation and upgrade are handled by the two callbacks below.
	 */
	private class DatabaseHelper extends SQLCipherOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
						
			// Every user field is stored as TEXT, including contact_id, and only _id is an integer
			// key.
			String create_directory_table = "CREATE TABLE " +
					DIRECTORY_TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					USER_ID + " TEXT, " +
					FULL_NAME + " TEXT, " +
					DIR_NUM + " TEXT, " +
					ENTERPRISE_NUM + " TEXT, " +
					EMAIL + " TEXT, " +
					IMADDRESS + " TEXT, " +
					CELL_NUM + " TEXT, " +
					HOME_NUM + " TEXT, " +
					CONTACT_ID + " TEXT " +
					");";
			
			db.execSQL(create_directory_table);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards the table and its rows and rebuilds an empty one;
			// nothing is migrated.
			db.execSQL("DROP TABLE IF EXISTS "+ DIRECTORY_TABLE_NAME);
			onCreate(db);
		}
	}
}
