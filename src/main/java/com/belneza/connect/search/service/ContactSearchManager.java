/*
 * Searches the device contacts provider by display name on a background task and wraps the
 * matching rows for the caller. doSearch cancels any running query and starts a ContactQueryTask.
 * Its doInBackground calls doContactNumberSearch when the extra object is Boolean true and
 * doContactSearch otherwise, and onPostExecute hands the set to the observer.
 * ContactSearchResultSet turns cursor rows into ContactEntry objects on demand, while
 * ContactNumberResultSet reads every phone number into a list as it is built. Both search methods
 * store the caller's context in mContext, which ContactNumberResultSet and findContactDetailsById
 * later read, so a search must run before those are used.
 */
package com.belneza.connect.search.service;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.belneza.connect.R;
import com.belneza.connect.contact.DataContact;
import com.belneza.connect.contact.util.PhoneNumberUtils;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.manager.AppPermissionManager;
import com.belneza.connect.search.ContactNumberEntry;
import com.belneza.connect.search.SearchEntry;
import com.belneza.connect.search.SearchResultObserver;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchTask;
import com.belneza.connect.search.SearchableService;

import java.util.ArrayList;

/**
 * Search manager for searching the Android contact list for matching
 * entries.  The results are packaged in a ContactSearchResultSet object
 * that wraps the Cursor object returned by the Android API.
 * <p>
 * This class is a singleton so use the getInstance() static method to
 * get the instance.
 */
public final class ContactSearchManager implements SearchableService {
    public static int GLOBAL_SEARCH_TYPING_WHAT = 1;
    public static int GLOBAL_SEARCH_TYPING_INTERVAL = 350;

    /**
     * Created lazily by getInstance on first use; every later call returns the same manager, so
     * mQueryTask and mContext are shared by all callers.
     */
    private static ContactSearchManager theInstance = null;

    public static ContactSearchManager getInstance() {
        if (theInstance == null) {
            theInstance = new ContactSearchManager();
        }

        return theInstance;
    }

    /**
     * Contact person id column index of CONTACTS_PROJECTION
     */
    public static final int PERSON_ID_COLUMN_INDEX = 0;

    /**
     * Contact name column index of CONTACTS_PROJECTION
     */
    public static final int NAME_COLUMN_INDEX = 1;

    /**
     * Phone type column index of PHONES_PROJECTION
     */
    public static final int PHONE_TYPE_COLUMN_INDEX = 2;

    /**
     * Phone label column index of PHONES_PROJECTION
     */
    public static final int LABEL_COLUMN_INDEX = 3;

    /**
     * Phone number column index of PHONES_PROJECTION
     */
    public static final int MATCHED_NUMBER_COLUMN_INDEX = 4;

    public static final int PERSONAL_DISABLE = 0;
    public static final int PERSONAL_ENABLE = 1;
    public static final String PERSONAL_CONTACT_MIME_TYPE = "vnd.android.cursor.item/dual.persona";
    public static final String IS_PERSONAL_CONTACT = "data1";
    
    // the column names read from the data table
    private static final String[] DATA_PROJECTION = new String[] {
            Contacts._ID,
            Contacts.DISPLAY_NAME,
            Contacts.STARRED,
            Contacts.LOOKUP_KEY,
            Data.CONTACT_ID,
            Data.MIMETYPE,
            IS_PERSONAL_CONTACT,
            Organization.TITLE,
            Contacts.PHOTO_ID,
            Contacts.PHOTO_URI,
        };

    /**
     * Only the starting value in the search methods: each one replaces it with
     * CONTACTS_PROJECTION_API_5 or CONTACTS_PROJECTION_API_11 based on the release string, so the
     * cursor never carries these columns.
     */
    private static final String[] CONTACTS_PROJECTION = new String[] {
                Contacts._ID,
                Contacts.DISPLAY_NAME,
                Contacts.STARRED,
                Contacts.LOOKUP_KEY,
                IS_PERSONAL_CONTACT,
                Organization.TITLE,
                "personal",
                Contacts.PHOTO_ID,
                Contacts.PHOTO_URI,
            };

    /**
     * Chosen when Build.VERSION.RELEASE starts with "2.2" or "2.3"; it has no PHOTO_URI, so
     * populateObject sees five columns and builds the photo URI from the contact id instead.
     */
    public static final String[] CONTACTS_PROJECTION_API_5 = new String[] {
            Contacts._ID,
            Contacts.DISPLAY_NAME,
            Contacts.STARRED,
            Contacts.LOOKUP_KEY,
            Contacts.PHOTO_ID,
        };

    /**
     * Chosen on every other release; populateObject compares the cursor's column count with this
     * list's six entries to decide whether PHOTO_URI at index 5 can be read.
     */
    public static final String[] CONTACTS_PROJECTION_API_11 = new String[] {
            Contacts._ID,
            Contacts.DISPLAY_NAME,
            Contacts.STARRED,
            Contacts.LOOKUP_KEY,
            Contacts.PHOTO_ID,
            Contacts.PHOTO_URI,
        };

    private static final String[] ORGANIZATION_PROJECTION = new String[] {
            Organization.COMPANY, Organization.TITLE
    };

    // The name, the label (eg: Home mobile) and the number of a phone entry
    public static final String[] PHONES_PROJECTION = new String[] {
        Contacts._ID,
        Contacts.DISPLAY_NAME,
        "type",
        "label",
        "number"
    };

    /**
     * The current running query
     */
    private ContactQueryTask mQueryTask;
    /**
     * Context of the most recent doContactSearch or doContactNumberSearch call; the
     * ContactNumberResultSet constructor resolves its data queries and labels through it, and
     * findContactDetailsById casts it to Activity.
     */
    private Context mContext;

    /**
     * Base constructor
     */
    private ContactSearchManager() { }

    /**
     * Runs under the manager's own lock, so cancelling and replacing mQueryTask happens as one
     * step with respect to other doSearch calls. The extra object becomes the second task
     * argument: Boolean true gives "1" (phone-number search), Boolean false gives "0", and
     * anything else gives null; both of the latter mean a plain contact search. Always returns
     * true, and results arrive later through the observer.
     */
    @Override
    public boolean doSearch(Context context,
                            SearchResultObserver listener,
                            long reqId,
                            String query,
                            Object extraObject) {
        synchronized (this) {
            if (null != mQueryTask) {
                mQueryTask.cancel(true);
                mQueryTask = null;
            }

            String phoneBook = null;
            if (extraObject != null && extraObject instanceof Boolean) {
                if ((Boolean) extraObject) {
                    phoneBook = "1";
                } else {
                    phoneBook = "0";
                }
            }

            mQueryTask = new ContactQueryTask(context, listener, reqId);
            mQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query, phoneBook);
        }

        return true;
    }

    /**
     * Runs the contact query in the background and hands the results
     * to the listener.
     */
    private final class ContactQueryTask extends SearchTask {
    	
        /**
         * Constructor
         * 
         * @param context
         * @param listener - receives the results
         * @param reqId - the request id
         */
        public ContactQueryTask(Context context, SearchResultObserver listener, long reqId) {
            // Tags every result from this task as LOCAL_CONTACTS_SEARCH for the observer.
            super(SearchType.LOCAL_CONTACTS_SEARCH, context, listener, reqId);
        }

        /**
         * A task cancelled before it runs yields null. name[0] is the query and name[1] selects
         * the search. A missing query stays null, and when contacts permission is granted both
         * search methods answer a null query with a null set. The chosen set passes through
         * doInBackgroundFinished before it is returned.
         */
        @Override
        protected SearchResultSet<?> doInBackground(String... name) {
            if (isCancelled()) {
                return null;
            }

            // Look in android db for a contact with name containing constraint
            String query = null;
            if ((name != null) && (name.length > 0)) {
                query = name[0];
            }

            boolean isPhoneBookQuery = false;
            if ((name != null) && (name.length > 1) && ("1".equals(name[1]))) {
            	isPhoneBookQuery = true;
            }

            SearchResultSet<?> resultSet = null;
            if (isPhoneBookQuery) {
                resultSet = doContactNumberSearch(query, mContext);
            } else {
                resultSet = doContactSearch(query, mContext);
            }

            return doInBackgroundFinished(resultSet);
        }

        @Override
        protected void onPostExecute(SearchResultSet<?> resultSet) {
            // Hand the results to the listener, if there is one
            if (null != mListener) {
                // The error argument is always null for contact searches.
                mListener.onSearchComplete(mSearchType, mReqId, resultSet, null);
            }
        }
    }

    /**
     * Returns a ContactSearchResultSet object from the query.
     * 
     * @return the ContactSearchResultSet object 
     */
    public ContactSearchResultSet doContactSearch(String query, Context context) {
        ContactSearchResultSet resultSet = null;

        // The initial CONTACTS_PROJECTION is always replaced: a release string beginning "2.2" or
        // "2.3" gets the five-column API_5 list, and every other release gets the six-column
        // API_11 list.
        String[] projection = CONTACTS_PROJECTION;
        if (Build.VERSION.RELEASE.startsWith("2.2") || Build.VERSION.RELEASE.startsWith("2.3")) {
            projection = CONTACTS_PROJECTION_API_5;
        } else {
            projection = CONTACTS_PROJECTION_API_11;
        }
        
        mContext = context;
        ContentResolver contentResolver = context.getContentResolver();
        // Without read-contacts permission the caller still gets a result set, one that wraps a
        // null cursor, rather than null.
        boolean isReadContactsAvailable = AppPermissionManager.getCurrentInstance().isReadContactsPermissionAllowed();
        if (!isReadContactsAvailable) {
            resultSet = new ContactSearchResultSet(null, 1, contentResolver);
            return resultSet;
        }
        
        // A null query returns null. An empty query keeps the empty selection and null arguments,
        // so every contact is listed.
        if (query != null) {
            Cursor cursor = null;

            Uri uri = Contacts.CONTENT_URI;
            String selection = "";
            String[] selectionArgs = null;

            if (!TextUtils.isEmpty(query)) {
                // The query is wrapped for a substring match and bound as an argument: "ann"
                // becomes "%ann%", which matches both "Joanna" and "Ann Lee".
                selectionArgs = new String[] { "%" + query + "%" };
                selection = Contacts.DISPLAY_NAME + " like ?";
            }
            // A failing query is only logged; the cursor stays null and the returned set wraps
            // that null cursor.
            try {
                cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
            } catch (Exception e) {
                AxLog.d("ContactSearchResultSet.doContactSearch exception:" + e.getMessage());
            }

            // 1 is passed as the default sort column; that is the index of DISPLAY_NAME in both
            // projections.
            resultSet = new ContactSearchResultSet(cursor, 1, contentResolver);
        }

        return resultSet;
    }

    /**
     * Returns a ContactNumberResultSet object from the query.
     * 
     * @return the ContactNumberResultSet object 
     */
    public ContactNumberResultSet doContactNumberSearch(String query, Context context) {
        // The context is stored first because the ContactNumberResultSet constructor reads
        // mContext for its content resolver and its phone-type labels.
        mContext = context;

        ContactNumberResultSet resultSet = null;
        // Permission is checked before the projection is chosen; without it the set wraps a null
        // cursor and its number list stays empty.
        boolean isReadContactsAvailable = AppPermissionManager.getCurrentInstance().isReadContactsPermissionAllowed();
        if (!isReadContactsAvailable) {
            resultSet = new ContactNumberResultSet(null, 1);
            return resultSet;
        }
        
        String[] projection = CONTACTS_PROJECTION;
        if (Build.VERSION.RELEASE.startsWith("2.2") || Build.VERSION.RELEASE.startsWith("2.3")) {
            projection = CONTACTS_PROJECTION_API_5;
        } else {
            projection = CONTACTS_PROJECTION_API_11;
        }
        
        ContentResolver contentResolver = context.getContentResolver();
        if (query != null) {
            Cursor cursor = null;

            Uri uri = Contacts.CONTENT_URI;
            String selection = "";
            String[] selectionArgs = null;

            if (!TextUtils.isEmpty(query)) {
                selectionArgs = new String[] { "%" + query + "%" };
                selection = Contacts.DISPLAY_NAME + " like ?";
            }

            cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
            // The constructor reads and closes the cursor while collecting the numbers, so the
            // list is complete once it returns.
            resultSet = new ContactNumberResultSet(cursor, 1);
        }

        return resultSet;
    }
    
    /**
     * Matches DISPLAY_NAME with LIKE against the name exactly as given, with no wildcards added.
     * Returns the _ID of the first row, or null when no row matches or the provider returns no
     * cursor. A returned cursor is closed whether or not a row was found.
     */
    public Long getContactIdByDisplayName(Context context, String displayName) {
    	Long contactId = null;
    	
        String[] projections = new String[] { Contacts._ID };
        Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI, projections, Contacts.DISPLAY_NAME + " like ? ", new String[] { displayName }, null);
        if (cursor != null) {
	    	if (cursor.getCount() > 0) {
	    		cursor.moveToFirst();
	    		contactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
	    	}
	    	
	        cursor.close();
        }
        
        return contactId;
    }
    
    /**
     * Resultset implementation for defining the schema for the resultset and
     * populating cachedRow field upon a get
     */
    public final class ContactSearchResultSet extends SearchResultSet<ContactEntry> {
        private ContentResolver mCr;
        /**
         * Names the set reports through getColumnNames; they label result fields, not cursor
         * columns.
         */
        private final String[] DISPLAY_NAMES = new String[] {
            "_id", "displayName", "contact"
        };

        public ContactSearchResultSet(Cursor cursor, int defaultSortColumn, ContentResolver cr) {
            super(cursor, defaultSortColumn);
            mCr = cr;
        }

        @Override
        public String[] getColumnNames() {
            return DISPLAY_NAMES;
        }

        /**
         * Builds a ContactEntry from the row the cursor currently points at, or returns null when
         * the set wraps no cursor. Offsets from PERSON_ID_COLUMN_INDEX follow the API_5/API_11
         * order: 2 is starred, 3 is the lookup key, 4 is the photo id and 5 is the photo URI.
         */
        @Override
        protected ContactEntry populateObject() {
            ContactEntry entry = null;
            Cursor cursor = this.getCursor();
            if (null != cursor) {
                long id = cursor.getLong(PERSON_ID_COLUMN_INDEX);
                String name = cursor.getString(NAME_COLUMN_INDEX);
                int starred = cursor.getInt(PERSON_ID_COLUMN_INDEX + 2);
                // Any nonzero STARRED value counts as a favorite.
                boolean favorite = (starred == 0) ? false : true;
                String lockey = cursor.getString(PERSON_ID_COLUMN_INDEX + 3);
                Uri uri = Contacts.getLookupUri(id, lockey);
                entry = new ContactEntry(id, favorite, name, uri);
                
                long photoID = cursor.getLong(PERSON_ID_COLUMN_INDEX + 4);
                entry.setPhotoId(photoID);
                
                String uriStr = "";
                if (cursor.getColumnCount() == CONTACTS_PROJECTION_API_11.length) {
                	uriStr = cursor.getString(PERSON_ID_COLUMN_INDEX + 5);
                }
                else {
                	Uri baseUri = Contacts.CONTENT_URI;
                	Uri photoUri = ContentUris.withAppendedId(baseUri, (long)id);
                	uriStr = photoUri.toString();
                }
                entry.setPhotoURI(uriStr);
            }

            return entry;
        }
    };

    /**
     * Resultset implementation for defining the schema for the resultset and
     * populating the list of ContactNumberEntry's
     */
    public final class ContactNumberResultSet extends SearchResultSet<ContactNumberEntry> {
        /**
         * Filled entirely by the constructor; callers read the numbers through
         * getContactNumberList, not populateObject.
         */
        private ArrayList<ContactNumberEntry> mContactNumberList = new ArrayList<ContactNumberEntry>();

        /**
         * Walks every contact row and queries the data table for that contact's phone rows, adding
         * one ContactNumberEntry per number, so a contact with two numbers yields two entries
         * sharing id and name. A contact with no phone rows, or whose query returns no cursor,
         * adds nothing. Each per-contact cursor and the contact cursor are closed here, including
         * when the contact cursor is empty.
         */
        public ContactNumberResultSet(Cursor cursor, int defaultSortColumn) {
            super(cursor, defaultSortColumn);

            if (cursor != null) {
                String name = null;
                long id;
                String label = null;
                String number = null;
                String[] whereParameters;
                Cursor c = null;
                ContactNumberEntry newNumberEntry;

                if (cursor.moveToFirst() == false) {
                    cursor.close();
                    return;
                }

                // mContext was set by doContactNumberSearch just before it built this set.
                ContentResolver cr = mContext.getContentResolver();
                // Begin Moving through the cursors.
                do {
                    id =  (long)cursor.getLong(PERSON_ID_COLUMN_INDEX);
                    name = (String)cursor.getString(NAME_COLUMN_INDEX);
                    whereParameters = new String[] {id + ""};
                    // The contact id is bound as an argument and the MIME type is fixed to the
                    // phone item type, so only phone rows come back.
                    c = cr.query(
                            Data.CONTENT_URI,
                            DataContact.PHONE_SUMMARY_PROJECTION,
                            Data.CONTACT_ID + "= ? AND " + Data.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "'",
                            whereParameters,
                            null);
                    if (c == null) {
                        // Do the next cursor
                        continue;
                    }

                    if (c.moveToFirst() == false) {
                        c.close();
                        // Do the next cursor
                        continue;
                    } else {
                        // Read the type here.
                        do {
                            // Column 3 of DataContact.PHONE_SUMMARY_PROJECTION is read as the
                            // type, column 4 as the custom label and column 2 as the number.
                            int phoneType = c.getInt(3);
                            // A custom type carries its own label text; any other type gets the
                            // platform's localized label for that type.
                            if (phoneType == Phone.TYPE_CUSTOM) {
                                label = c.getString(4);
                            } else {
                                label = Phone.getTypeLabel(mContext.getResources(),
                                        phoneType,
                                        mContext.getString(R.string.undefinedTypeLabel)).toString();
                            }
                            number = c.getString(2);
                            newNumberEntry = new ContactNumberEntry();
                            newNumberEntry.mId = id;
                            newNumberEntry.mName = name;
                            newNumberEntry.mPhoneLabel = label;
                            newNumberEntry.mPhoneNumber = number;
                            mContactNumberList.add(newNumberEntry);
                        } while (c.moveToNext());
                        c.close();
                    }
                } while (cursor.moveToNext());
                // Close the master cursor
                cursor.close();
            }
        }

        /**
         * Returns null, as populateObject does; this set exposes its rows only through
         * getContactNumberList.
         */
        @Override
        public String[] getColumnNames() {
            return null;
        }

        @Override
        protected ContactNumberEntry populateObject() {
            return null;
        }

        public ArrayList<ContactNumberEntry> getContactNumberList() {
            return mContactNumberList;
        }
    }

    /**
     * Its fields change only through the package-level setters. populateObject sets only the id,
     * favorite flag, name, lookup URI, photo id and photo URI, so personal, company, title and
     * phone keep their defaults (false or null) unless other code in the package sets them.
     */
    public final class ContactEntry extends SearchEntry {
        private long mId;
        private boolean mFavorite;
        private boolean mPersonal;
        private String mName;
        private String mCompany;
        private String mTitle;
        private PhoneEntry mPhone;
        private Uri mUri;
        private long mPhotoId;
        private String mPhotoURI;

        public ContactEntry(long id, boolean favorite, String name, Uri uri) {
            super();
            mId = id;
            mFavorite = favorite;
            mName = name;
            mUri = uri;
            // The photo fields stay at 0 and null until setPhotoId and setPhotoURI are called.
            mPhotoId = 0L;
            mPhotoURI = null;
        }

        /*package*/ void setPersonal(boolean personal) {
            mPersonal = personal;
        }

        /*package*/ void setCompany(String company) {
            mCompany = company;
        }

        /*package*/ void setTitle(String title) {
            mTitle = title;
        }

        /*package*/ void setPhone(PhoneEntry phone) {
            mPhone = phone;
        }
        
        /*package*/ void setPhotoId(long id) {
        	mPhotoId = id;
        }
        
        /*package*/ void setPhotoURI(String strPhotoURI) {
        	mPhotoURI = strPhotoURI;
        }
        
        public long getId() {
            return mId;
        }

        public boolean isFavorite() {
            return mFavorite;
        }

        public boolean isPersonal() {
            return mPersonal;
        }
        
        public String getName() {
            return mName;
        }

        public String getCompany() {
            return mCompany;
        }

        public String getTitle() {
            return mTitle;
        }

        public PhoneEntry getPhone() {
            return mPhone;
        }

        public Uri getUri() {
            return mUri;
        }
        
        public long getPhotoId() {
        	return mPhotoId;
        }
        
        public String getPhotoURI() {
        	return mPhotoURI;
        }
        
        @Override
        public String toString() {
            // The photo id and photo URI are not part of this text.
            return "Contact[id=" + mId
                + ", favorite=" + mFavorite
                + ", personal=" + mPersonal
                + ", name=" + mName
                + ", company=" + mCompany
                + ", title=" + mTitle
                + ", phone=" + mPhone
                + ", uri=" + mUri
                + "]";
        }
    }

    /**
     * Looks up one contact by _ID, chooses the projection the same way doContactSearch does, and
     * wraps the cursor, which holds at most one row because _ID is the contacts table key. The
     * permission check goes through AppPermissionManager.getInstance with mContext cast to
     * Activity, so a prior search must have stored an Activity context. Without permission the set
     * wraps a null cursor. The id is bound as an argument: 42 gives the selection "_id = ?" with
     * "42".
     */
    public ContactSearchResultSet findContactDetailsById(ContentResolver cr, long id) {
        AppPermissionManager apm = AppPermissionManager.getInstance((Activity)mContext);
        boolean isReadContactsAvailable = apm.isReadContactsPermissionAllowed();
        if (!isReadContactsAvailable) {
            return new ContactSearchResultSet(null, 1, cr);
        }
        
        ContactSearchResultSet resultSet = null;

        String[] projection = CONTACTS_PROJECTION;
        if (Build.VERSION.RELEASE.startsWith("2.2") || Build.VERSION.RELEASE.startsWith("2.3")) {
            projection = CONTACTS_PROJECTION_API_5;
        } else {
            projection = CONTACTS_PROJECTION_API_11;
        }
        
    	String sort = BaseColumns._ID;
        Cursor c = cr.query(Contacts.CONTENT_URI, projection,
                String.format("%s = ?", sort), new String[] { Long.toString(id) }, null);
        
        resultSet = new ContactSearchResultSet(c, 1, cr);
        
        return resultSet;
    }

    /**
     * Value object for one phone number. equals and hashCode both use type, label and number, so
     * two entries with the same three fields act as one key in hash collections.
     */
    public static final class PhoneEntry {
        private final int phoneType;
        private final String phoneTypeLabel;
        private final String phoneNumber;

        public PhoneEntry(int phoneType, String phoneTypeLabel, String phoneNumber) {
            super();
            this.phoneType = phoneType;
            this.phoneTypeLabel = phoneTypeLabel;
            this.phoneNumber = phoneNumber;
        }

        public int getPhoneType() {
            return phoneType;
        }

        public String getPhoneTypeLabel() {
            return phoneTypeLabel;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        /**
         * Uses the stored label first. When that label is null or empty, it derives the platform's
         * localized label from phoneType, passing R.string.undefinedTypeLabel as the label
         * argument.
         */
        public String getLabel(Context context) {
            String label = phoneTypeLabel;
            if (TextUtils.isEmpty(label)) {
            	label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), phoneType, context.getString(R.string.undefinedTypeLabel)).toString();
            }
            return label;
        }

        /**
         * Produces "label: number" with the number formatted by PhoneNumberUtils.formatForDisplay;
         * a label of "Mobile" gives "Mobile: " followed by the formatted number.
         */
        public String toDisplayString(Context context) {
        	String phoneString = PhoneNumberUtils.formatForDisplay(phoneNumber);
			
            return String.format("%s: %s", getLabel(context), phoneString);
        }

        @Override
        public String toString() {
            return "Phone[type=" + phoneType + ", label=" + phoneTypeLabel + ", number=" + phoneNumber + "]";
        }

        @Override
        public int hashCode() {
            // Starts from 17 and multiplies by 31 for each field. A null label or number adds 0,
            // which agrees with equals treating two nulls as equal.
            final int prime = 31;
            int result = 17;
            result = prime * result + phoneType;
            result = prime * result + ((phoneTypeLabel == null) ? 0 : phoneTypeLabel.hashCode());
            result = prime * result + ((phoneNumber == null) ? 0 : phoneNumber.hashCode());
            return result;
        }

        
        @Override
        public boolean equals(Object obj) {
            // super.equals is Object identity, so the same instance is equal at once. After the
            // type check, the label and the number each match only when both are null or both are
            // equal strings.
            if (super.equals(obj)) {
                return true;
            }
            if (!(obj instanceof PhoneEntry)) {
                return false;
            }
            PhoneEntry other = (PhoneEntry) obj;
            if (phoneType != other.phoneType) {
                return false;
            }
            if ((phoneTypeLabel == null) != (other.phoneTypeLabel == null)) {
                return false;
            }
            if (phoneTypeLabel != null) {
                if (!phoneTypeLabel.equals(other.phoneTypeLabel)) {
                    return false;
                }
            }
            if ((phoneNumber == null) != (other.phoneNumber == null)) {
                return false;
            }
            if (phoneNumber != null) {
                if (!phoneNumber.equals(other.phoneNumber)) {
                    return false;
                }
            }
            return true;
        }
    }
}
