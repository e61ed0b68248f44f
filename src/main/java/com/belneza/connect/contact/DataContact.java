/*
 * Loads one contact's phone, email, event, IM, note, postal and organization rows from the Android
 * ContactsContract Data table into one list per kind of small holder objects. It also offers
 * static lookups for a single phone number or email, a display name by address, a display-name
 * presence check and a contact photo bitmap. The constructor allocates the lists and stores the
 * Context and contact ID; refreshListData then clears and refills every list, with one query per
 * kind filtered by CONTACT_ID and MIME type. Getters hand out the same list objects, which stay
 * empty until refreshListData runs. Query errors are swallowed, so a failed load leaves its list
 * empty or partly filled.
 */
package com.belneza.connect.contact;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.belneza.connect.R;
import com.belneza.connect.jni.ax.AxLog;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An instance is tied to the one contact ID given at construction; every instance loader binds
 * that ID as the only selection argument of its query.
 */
public class DataContact {
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////  DEFINE  //////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // where is data located
    public final static int DATA_IN_CONTACT = 0;
    /**
     * Values for the dataWhere fields; within this class only DATA_IN_CONTACT and DATA_IN_RECENT
     * are ever assigned, and only by the loaders.
     */
    public final static int DATA_IN_BUDDY = 1;      // (im)
    public final static int DATA_IN_DIRECTORY = 2;
    public final static int DATA_IN_RECENT = 3;


    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////  STATIC CLASS DATA  ////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static class CPhoneData {
        /**
         * Filled field by field in createListPhoneToContactID, where id is the Data row _ID read
         * from projection index 1, not the contact ID.
         */
        public int id;
        /**
         * Raw Phone.TYPE value; 0 is the custom type, in which case sphonetype holds the
         * user-entered label instead of a localized one.
         */
        public int itype;
        public String sphonetype;
        public String sphone;
        public boolean bIsPrimary;
        public int dataWhere;
        /**
         * The six-argument constructor sets this to false, and the loader's no-argument
         * constructor leaves it at the default false.
         */
        public boolean bIsLocalContact; // true, phone in local contact;

        public CPhoneData() {
        }

        /**
         * Argument order is data ID, numeric type, type label, number, primary flag, then one of
         * the DATA_IN_* values.
         */
        public CPhoneData(int mid, int mitype, String msphonetype, String snumber, boolean mbPrim, int datawhere) {
            id = mid;
            itype = mitype;
            sphonetype = msphonetype;
            sphone = snumber;
            bIsPrimary = mbPrim;
            dataWhere = datawhere;
            bIsLocalContact = false;
        }
    }

    public static class CEmailData {
        /**
         * In createListEmailToContactID, id is read through the column name
         * ContactsContract.Contacts._ID rather than the fixed index the phone loader uses.
         */
        public int id;
        public int itype;
        public String semailtype;
        public String semail;
        /**
         * Never set by the email loader, so loaded entries keep false.
         */
        public boolean bIsPrimary;
        public int dataWhere;

        public CEmailData() {
        }

        /**
         * The first argument is stored as id and the second as itype, despite their names.
         */
        public CEmailData(int mtype, int mtypeint, String msemailtype, String semail, boolean mbPrim, int datawhere) {
            id = mtype;
            itype = mtypeint;
            semailtype = msemailtype;
            this.semail = semail;
            bIsPrimary = mbPrim;
            dataWhere = datawhere;
        }
    }

    /**
     * Filled by createListEventToContactID: sevent is the raw START_DATE string and seventtype the
     * string looked up from Event.getTypeResource.
     */
    public static class CEventData {
        public int id;
        public int itype;
        public String sevent;
        public String seventtype;
    }

    /**
     * Only notes with non-empty text reach listNote.
     */
    public static class CNoteData {
        public int id;
        public int itype;
        public String snote;
    }

    public static class CIMData {
        public int id;
        public int itype;           // if local contact, it equals ContactsContract.CommonDataKinds.Im.PROTOCOL
        public String sIMtype;      // If local contact and itype == -1, this is the type
        public String sIM;          // the address of im
        public boolean bInContact;  // whether im in local contact

        /**
         * The last argument fills bInContact; createListIMToContactID builds its entries through
         * the no-argument constructor and then sets it to true.
         */
        public CIMData(int mid, int mitype, String sType, String semail, boolean inContact) {
            id = mid;
            itype = mitype;
            sIMtype = sType;
            sIM = semail;
            bInContact = inContact;
        }

        public CIMData() {
        }
    }

    /**
     * Plain holder for a typed value and its label; the constructor takes id first and type
     * second.
     */
    public static class COtherData {
        public int id;
        public int itype;
        public String sOthertype;
        public String sother;

        public COtherData() {
        }

        public COtherData(int mtype, int mtypeint, String msOthertype, String mssother) {
            id = mtype;
            itype = mtypeint;
            sOthertype = msOthertype;
            sother = mssother;
        }
    }

    /**
     * sState is filled from StructuredPostal.REGION and spostalAddress from FORMATTED_ADDRESS;
     * each part is null when the row has no value for it.
     */
    public static class CPostalData {
        public int id;
        public int itype;
        public String sCity;
        public String sCountry;
        public String sState;
        public String sStreet;
        public String sZipCode;
        public String spostalAddress;
        public String spostaltype;
    }

    /**
     * sjob is filled from Organization.JOB_DESCRIPTION.
     */
    public static class COrganizationData {
        public int id;
        public int itype;
        public String sorganizationtype;
        public String scompany;
        public String sjob;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////  MEMBER DATA  //////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    String mContactID;
    /**
     * Used both to reach the content resolver for every loader query and to resolve localized type
     * labels from resources.
     */
    private Context mContext;
    /**
     * Positions into PHONE_SUMMARY_PROJECTION; reordering that array means updating these, for
     * example index 3 must stay Phone.TYPE and 5 Phone.IS_PRIMARY.
     */
    public static final int SUMMARY_CONTACT_ID_COLUMN_INDEX = 0;
    public static final int SUMMARY_PHONE_DATA_ID_COLUMN_INDEX = 1;
    public static final int SUMMARY_PHONE_NUMBER_COLUMN_INDEX = 2;
    public static final int SUMMARY_PHONE_TYPE_ID_COLUMN_INDEX = 3;
    public static final int SUMMARY_PHONE_LABEL_ID_COLUMN_INDEX = 4;
    public static final int SUMMARY_PHONE_PRIMARY_ID_COLUMN_INDEX = 5;

    /**
     * Restricts Data rows to one contact (the ? is bound to mContactID) and to phone rows only, by
     * a literal MIME type compared inside the SQL.
     */
    public static final String PHONE_SUMMARY_SELECTION =
            ContactsContract.Data.CONTACT_ID + "= ? AND "
                    + ContactsContract.Data.MIMETYPE
                    + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";

    /**
     * Column order here is what the SUMMARY_*_COLUMN_INDEX constants address; the array is public
     * and not final, so any caller can change it.
     */
    public static String[] PHONE_SUMMARY_PROJECTION = new String[]{
            ContactsContract.Contacts._ID, // 0
            ContactsContract.Data._ID,   //1: 1 is data id
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,};

    /**
     * Same pattern as the phone selection, limited to email rows.
     */
    private final String EMAIL_SUMMARY_SELECTION =
            ContactsContract.Data.CONTACT_ID + "= ? AND "
                    + ContactsContract.Data.MIMETYPE
                    + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
    /**
     * Index 3 is Email.TYPE, so the fixed index read and the name lookup in the email loader reach
     * the same column.
     */
    public static String[] EMAIL_SUMMARY_PROJECTION = new String[]{
            ContactsContract.Contacts._ID, // 0
            ContactsContract.Data._ID,       //1: 1 is data id;
            ContactsContract.CommonDataKinds.Email.DATA,
            ContactsContract.CommonDataKinds.Email.TYPE};


    /**
     * Same pattern, limited to event rows.
     */
    private final String EVENT_SUMMARY_SELECTION =
            ContactsContract.Data.CONTACT_ID + "= ? AND "
                    + ContactsContract.Data.MIMETYPE
                    + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "'";

    /**
     * START_DATE is read as a string and kept unparsed.
     */
    public static String[] EVENT_SUMMARY_PROJECTION = new String[]{
            ContactsContract.Contacts._ID, // 0
            ContactsContract.Data._ID,       //1: 1 is data id;
            ContactsContract.CommonDataKinds.Event.TYPE,
            ContactsContract.CommonDataKinds.Event.START_DATE};


    /**
     * Same pattern, limited to IM rows.
     */
    private final String IM_SUMMARY_SELECTION =
            ContactsContract.Data.CONTACT_ID + "= ? AND "
                    + ContactsContract.Data.MIMETYPE
                    + " = '" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'";

    /**
     * CUSTOM_PROTOCOL is fetched because the loader needs it when PROTOCOL is -1.
     */
    public static String[] IM_SUMMARY_PROJECTION = new String[]{
            ContactsContract.Contacts._ID, // 0
            ContactsContract.Data._ID,          //1: 1 is data id;
            ContactsContract.CommonDataKinds.Im.PROTOCOL,
            ContactsContract.CommonDataKinds.Im.DATA,
            ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL
    };


    /**
     * Same pattern, limited to note rows.
     */
    private final String NOTE_SUMMARY_SELECTION =
            ContactsContract.Data.CONTACT_ID + "= ? AND "
                    + ContactsContract.Data.MIMETYPE
                    + " = '" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE + "'";

    public static String[] NOTE_SUMMARY_PROJECTION = new String[]{
            ContactsContract.Contacts._ID, // 0
            ContactsContract.Data._ID,        //1: 1 is data id;
            ContactsContract.CommonDataKinds.Note.NOTE,};


    /**
     * Same pattern, limited to structured postal rows.
     */
    private final String POSTAL_SUMMARY_SELECTION =
            ContactsContract.Data.CONTACT_ID + "= ? AND "
                    + ContactsContract.Data.MIMETYPE
                    + " = '" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'";


    /**
     * Projects the separate address parts and the formatted address together, so a caller can use
     * either.
     */
    public static String[] POSTAL_SUMMARY_PROJECTION = new String[]{
            ContactsContract.Contacts._ID, // 0
            ContactsContract.Data._ID,        //1: 1 is data id;
            ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
            ContactsContract.CommonDataKinds.StructuredPostal.STREET,
            ContactsContract.CommonDataKinds.StructuredPostal.CITY,
            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
            ContactsContract.CommonDataKinds.StructuredPostal.REGION,       //state

            ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,};


    /**
     * Same pattern, limited to organization rows.
     */
    private final String ORGANIZATION_SUMMARY_SELECTION =
            ContactsContract.Data.CONTACT_ID + "= ? AND "
                    + ContactsContract.Data.MIMETYPE
                    + " = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'";

    public static String[] ORGANIZATION_SUMMARY_PROJECTION = new String[]{
            ContactsContract.Contacts._ID, // 0
            ContactsContract.Data._ID,                    //1: 1 is data id;
            ContactsContract.CommonDataKinds.Organization.TYPE,
            ContactsContract.CommonDataKinds.Organization.COMPANY,
            ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,};


    /**
     * Exact match on display name, queried against the Contacts table by
     * isContactItemInLocalContact.
     */
    private static final String CONTACT_SELECTION = ContactsContract.Data.DISPLAY_NAME + "= ?";
    private static final String[] CONTACT_PROJECTION = new String[]{ContactsContract.Data._ID}; // 0

    /**
     * Matches DATA1 against the argument across both IM and email rows, since both kinds store
     * their address in DATA1; used by getContactNameByUri to find a name for an address.
     */
    private static final String IM_SELECTION = ContactsContract.Data.DATA1 + "= ? AND "
            + "(" + ContactsContract.Data.MIMETYPE
            + " = '" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' OR "
            + ContactsContract.Data.MIMETYPE
            + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "')";

    /**
     * Only the display name is needed by getContactNameByUri.
     */
    private static final String[] IM_PROJECTION = new String[]{
            ContactsContract.Contacts.DISPLAY_NAME, // 0
    };

    /**
     * listPhone and listEmail are reachable only through their getters, while the remaining lists
     * are also public fields.
     */
    private List<CPhoneData> listPhone;
    private List<CEmailData> listEmail;
    public List<CEventData> listEvent;
    public List<CNoteData> listNote;
    public List<CPostalData> listPostal;
    public List<COrganizationData> listOrganization;
    public List<CIMData> listIM;

    // Constructor
    public DataContact(Context c, String contactID) {
        // Lists are allocated before anything else so the getters never return null, even before
        // the first refreshListData.
        newAllList();
        mContext = c;
        mContactID = contactID;
    }

    /**
     * Runs seven queries synchronously on the calling thread. source only affects phone entries: 4
     * marks them DATA_IN_RECENT and any other value marks them DATA_IN_CONTACT. Each loader is
     * independent, so one failing query does not stop the later ones.
     */
    public void refreshListData(int source) {
        clearAllList();
        createListPhoneToContactID(source);
        createListEmailToContactID();
        createListEventToContactID();
        createListIMToContactID();
        createListNoteToContactID();
        createListPostalAddressToContactID();
        createListOrganizationToContactID();
    }

    /**
     * Called only from the constructor; later refreshes clear these lists rather than replacing
     * them, so a list reference held by a caller shows the new contents.
     */
    private void newAllList() {
        listPhone = new ArrayList<CPhoneData>();
        listEmail = new ArrayList<CEmailData>();
        listEvent = new ArrayList<CEventData>();
        listIM = new ArrayList<CIMData>();
        listNote = new ArrayList<CNoteData>();
        listPostal = new ArrayList<CPostalData>();
        listOrganization = new ArrayList<COrganizationData>();
    }

    /**
     * Empties every list without querying; each loader also clears its own list before filling it.
     */
    public void clearAllList() {
        listPhone.clear();
        listEmail.clear();
        listEvent.clear();
        listIM.clear();
        listNote.clear();
        listPostal.clear();
        listOrganization.clear();
    }

    /**
     * Returns an open cursor with one CONTACT_ID row per Data row of the raw contact, so the same
     * ID can repeat; the caller must close it, and it may be null if the provider returns none.
     */
    public static Cursor getContactIdByRawContactId(Context context, String rawContactId) {
        Cursor mCursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.CONTACT_ID},
                ContactsContract.Data.RAW_CONTACT_ID + "=? ", new String[]{String.valueOf(rawContactId)}, null);
        return mCursor;
    }


    /**
     * Builds one CPhoneData per phone row of mContactID, resolving a display label for its type
     * and tagging it with its source.
     */
    private void createListPhoneToContactID(int source) {
        listPhone.clear();
        int itype;
        String sphonetype;
        String sphone;
        boolean bisprim;                    // 0: false
        Cursor cursor = null;

        try {
            String[] selection_CONTACT_ID = new String[]{mContactID};
            cursor = mContext.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    PHONE_SUMMARY_PROJECTION,
                    PHONE_SUMMARY_SELECTION, // phone summly record only
                    selection_CONTACT_ID, null);
            // If the provider returns null, this call throws and the empty catch below leaves the
            // list empty.
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    CPhoneData cPhoneData = new CPhoneData();
                    cPhoneData.id = cursor.getInt(SUMMARY_PHONE_DATA_ID_COLUMN_INDEX); // 1
                    itype = cursor.getInt(SUMMARY_PHONE_TYPE_ID_COLUMN_INDEX); // 3
                    cPhoneData.itype = itype;
                    // Type 0 is the custom type, so the stored LABEL is used; otherwise
                    // getTypeLabel gives the localized name, e.g. type 2 becomes the platform's
                    // mobile label, with R.string.undefinedTypeLabel passed as the fallback label.
                    if (cPhoneData.itype == 0) {
                        sphonetype = cursor.getString(SUMMARY_PHONE_LABEL_ID_COLUMN_INDEX); // 4
                        cPhoneData.sphonetype = sphonetype;
                    } else {
                        sphonetype = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                mContext.getResources(), itype, mContext.getString(R.string.undefinedTypeLabel)).toString();
                        cPhoneData.sphonetype = sphonetype;
                    }
                    sphone = cursor.getString(SUMMARY_PHONE_NUMBER_COLUMN_INDEX); // 2
                    cPhoneData.sphone = sphone;
                    // IS_PRIMARY is stored as an integer; any non-zero value counts as primary.
                    bisprim = cursor.getInt(SUMMARY_PHONE_PRIMARY_ID_COLUMN_INDEX) != 0; // 5
                    cPhoneData.bIsPrimary = bisprim;
                    // Only the value 4 selects DATA_IN_RECENT; every other source, including
                    // DATA_IN_RECENT's own value 3, gives DATA_IN_CONTACT.
                    if (source == 4) cPhoneData.dataWhere = DATA_IN_RECENT;
                    else cPhoneData.dataWhere = DATA_IN_CONTACT;
                    listPhone.add(cPhoneData);
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs on every path, including after a swallowed exception, so the cursor is always
            // released; rows added before an error stay in the list.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the live list, which the next refreshListData clears and refills.
     */
    public List<CPhoneData> getListPhoneData() {
        return listPhone;
    }

    public List<CEmailData> getListEmailData() {
        return listEmail;
    }

    /**
     * Builds one CEmailData per email row of mContactID with a localized type label; entries are
     * always tagged DATA_IN_CONTACT whatever source refreshListData received.
     */
    private void createListEmailToContactID() {
        listEmail.clear();
        int itype;
        String semailtype;
        String semail;
        Cursor cursor = null;

        try {
            String[] selection_CONTACT_ID = new String[]{mContactID};
            cursor = mContext.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    EMAIL_SUMMARY_PROJECTION, EMAIL_SUMMARY_SELECTION, // email summly record only
                    selection_CONTACT_ID, null);
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    CEmailData cEmailData = new CEmailData();
                    cEmailData.id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    itype = cursor.getInt(SUMMARY_PHONE_TYPE_ID_COLUMN_INDEX);
                    cEmailData.itype = itype;
                    // The type is read again by column name, and this value is the one kept and
                    // used for the label.
                    itype = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                    cEmailData.itype = itype;
                    // Resolves the email type to a localized label, passing
                    // R.string.undefinedTypeLabel as the fallback label.
                    semailtype = ContactsContract.CommonDataKinds.Email.getTypeLabel(
                            mContext.getResources(), itype, mContext.getString(R.string.undefinedTypeLabel)).toString();
                    cEmailData.semailtype = semailtype;
                    semail = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    cEmailData.semail = semail;
                    cEmailData.dataWhere = DATA_IN_CONTACT;
                    listEmail.add(cEmailData);
                }
            }
        } catch (Exception e) {
        } finally {
            // Closes the cursor whether the loop finished or an exception was swallowed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds one CEventData per event row of mContactID, pairing the raw start date with a type
     * name taken from a platform string resource.
     */
    private void createListEventToContactID() {
        listEvent.clear();
        int itype;
        String sevent;
        String seventtype;
        Cursor cursor = null;

        try {
            String[] selection_CONTACT_ID = new String[]{mContactID};
            cursor = mContext.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    EVENT_SUMMARY_PROJECTION, EVENT_SUMMARY_SELECTION, // event summly record only
                    selection_CONTACT_ID, null);
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    CEventData cEventData = new CEventData();
                    cEventData.id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    sevent = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                    cEventData.sevent = sevent;
                    itype = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                    cEventData.itype = itype;
                    // getTypeResource maps the numeric event type to a string resource ID, which
                    // getString turns into text.
                    seventtype = mContext.getString(
                            ContactsContract.CommonDataKinds.Event.getTypeResource(itype));

                    cEventData.seventtype = seventtype;
                    listEvent.add(cEventData);
                }
            }
        } catch (Exception e) {
        } finally {
            // Closes the cursor whether the loop finished or an exception was swallowed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds one CIMData per IM row of mContactID, choosing between the custom protocol text and
     * the platform label for a built-in protocol.
     */
    private void createListIMToContactID() {
        listIM.clear();
        int itype;
        String sIM;
        Cursor cursor = null;

        try {
            String[] selection_CONTACT_ID = new String[]{mContactID};
            cursor = mContext.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI, IM_SUMMARY_PROJECTION,
                    IM_SUMMARY_SELECTION, // im summly record only
                    selection_CONTACT_ID, null);
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    CIMData cIM = new CIMData();
                    cIM.id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    itype = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
                    cIM.itype = itype;
                    // if itype == -1, it is custom type
                    if (cIM.itype == -1) {
                        cIM.sIMtype = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
                    } else {
                        // getProtocolLabelResource maps a built-in protocol number to a string
                        // resource, whose text becomes sIMtype.
                        cIM.sIMtype = (String) mContext.getResources().getText(
                                ContactsContract.CommonDataKinds.Im.getProtocolLabelResource(itype));
                    }
                    sIM = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                    cIM.sIM = sIM;
                    cIM.bInContact = true;                  // True: in local contact
                    listIM.add(cIM);
                }
            }
        } catch (Exception e) {
        } finally {
            // Closes the cursor whether the loop finished or an exception was swallowed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds one CNoteData per note row of mContactID, keeping only notes with text.
     */
    private void createListNoteToContactID() {
        listNote.clear();
        Cursor cursor = null;

        try {
            String[] selection_CONTACT_ID = new String[]{mContactID};
            cursor = mContext.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    NOTE_SUMMARY_PROJECTION, NOTE_SUMMARY_SELECTION, // note summly record only
                    selection_CONTACT_ID, null);
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    CNoteData cNoteData = new CNoteData();
                    cNoteData.id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String sNote = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                    cNoteData.snote = sNote;
                    // Null or empty notes are dropped, so listNote can be shorter than the number
                    // of rows returned.
                    if (!TextUtils.isEmpty(cNoteData.snote)) {
                        listNote.add(cNoteData);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds one CPostalData per structured postal row of mContactID, copying every address part
     * and a localized type label.
     */
    private void createListPostalAddressToContactID() {
        listPostal.clear();
        int itype;
        String address;
        String spostalAddressType;
        Cursor cursor = null;

        try {
            String[] selection_CONTACT_ID = new String[]{mContactID};
            cursor = mContext.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI, POSTAL_SUMMARY_PROJECTION,
                    POSTAL_SUMMARY_SELECTION, // postal address summly record only
                    selection_CONTACT_ID, null);
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    CPostalData cPostalData = new CPostalData();
                    cPostalData.id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    itype = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                    cPostalData.itype = itype;
                    // Localized postal type label, with R.string.undefinedTypeLabel as the
                    // fallback label.
                    spostalAddressType = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(
                            mContext.getResources(), itype, mContext.getString(R.string.undefinedTypeLabel)).toString();

                    cPostalData.spostaltype = spostalAddressType;
                    cPostalData.sCity = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                    cPostalData.sStreet = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                    cPostalData.sCountry = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                    cPostalData.sState = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                    cPostalData.sZipCode = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));

                    address = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                    cPostalData.spostalAddress = address;
                    listPostal.add(cPostalData);
                }
            }
        } catch (Exception e) {
        } finally {
            // Closes the cursor whether the loop finished or an exception was swallowed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds one COrganizationData per organization row of mContactID with company, job
     * description and a localized type label.
     */
    private void createListOrganizationToContactID() {
        listOrganization.clear();
        int itype;
        String scompany;
        String sjob;
        String sorganizationtype;
        Cursor cursor = null;

        try {
            String[] selection_CONTACT_ID = new String[]{mContactID};
            cursor = mContext.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI, ORGANIZATION_SUMMARY_PROJECTION,
                    ORGANIZATION_SUMMARY_SELECTION, // organization summly record only
                    selection_CONTACT_ID, null);
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    COrganizationData cOrgData = new COrganizationData();
                    cOrgData.id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    itype = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE));
                    cOrgData.itype = itype;
                    // Localized organization type label, with R.string.undefinedTypeLabel as the
                    // fallback label.
                    sorganizationtype = ContactsContract.CommonDataKinds.Organization.getTypeLabel(
                            mContext.getResources(), itype, mContext.getString(R.string.undefinedTypeLabel)).toString();
                    cOrgData.sorganizationtype = sorganizationtype;
                    scompany = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                    cOrgData.scompany = scompany;
                    sjob = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION));
                    cOrgData.sjob = sjob;
                    listOrganization.add(cOrgData);
                }
            }
        } catch (Exception e) {
        } finally {
            // Closes the cursor whether the loop finished or an exception was swallowed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * The first argument is bound to the CONTACT_ID placeholder and the second to the Data _ID.
     * The row must match both and be a phone row; for example, contact "12" with data "345"
     * returns row 345's number only if that row is a phone of contact 12. Returns null when
     * nothing matches or the cursor is null.
     */
    public static String getPhoneNumber(Context context, String rawContactId, String dataId) {
        Cursor c = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.Data.CONTACT_ID + "= ? AND "
                        + ContactsContract.Data.MIMETYPE
                        + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"
                        + " AND " + ContactsContract.Data._ID + "=?",
                new String[]{rawContactId, dataId},
                null);
        String phoneNumber = null;
        if (c != null) {
            // At most one row can match a given data _ID, so only the first row is read.
            if (c.moveToFirst()) {
                phoneNumber = c.getString(0);
            }
            c.close();
        }
        return phoneNumber;
    }

    /**
     * Same lookup as getPhoneNumber but for email rows: the first argument is bound to CONTACT_ID
     * and the second to the Data _ID. Returns null when nothing matches or the cursor is null.
     */
    public static String getEmail(Context context, String rawContactId, String dataId) {
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.DATA},
                ContactsContract.Data.CONTACT_ID + "= ? AND "
                        + ContactsContract.Data.MIMETYPE
                        + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'"
                        + " AND " + ContactsContract.Data._ID + "=?",
                new String[]{rawContactId, dataId},
                null);
        String email = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                email = cursor.getString(0);
            }
            cursor.close();
        }
        return email;
    }

    /**
     * Returns the live list, which refreshListData refills.
     */
    public List<CEventData> getListEventData() {
        return listEvent;
    }

    public List<CIMData> getListIMData() {
        return listIM;
    }

    public List<CNoteData> getListNoteData() {
        return listNote;
    }

    public List<CPostalData> getListPostalData() {
        return listPostal;
    }

    public List<COrganizationData> getListOrganizationData() {
        return listOrganization;
    }

    /**
     * Looks up the display name of the contact whose IM or email address equals szUri exactly.
     * When several rows match, only the first row's name is returned.
     */
    public static String getContactNameByUri(Context c, String szUri) {
        Cursor cursorData = null;
        String contactName = "";

        // A null address or context returns an empty string without querying, the same value as
        // "no match".
        if ((szUri == null) || (c == null)) {
            return "";
        }

        try {
            String[] selection_IM = new String[]{szUri};
            cursorData = c.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    IM_PROJECTION, IM_SELECTION,
                    selection_IM, null);

            // With no matching row, contactName keeps its empty-string start value.
            if (cursorData.getCount() > 0) {
                cursorData.moveToFirst();
                contactName = cursorData.getString(cursorData
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            }
        } catch (Exception e) {
            // Errors are only logged at debug level; the method still returns the current
            // contactName, normally empty.
            AxLog.d("DataContact.getContactNameByIM: Exception = " + e.toString());
        } finally {
            if (cursorData != null) {
                cursorData.close();
            }
        }

        return contactName;
    }

    /**
     * Reports whether any contact has a display name exactly equal to szZName; a null context
     * returns false without querying.
     */
    public static boolean isContactItemInLocalContact(Context c, String szZName) {
        Cursor cursorData = null;
        boolean bIsInLocalContact = false;

        if (c == null)
            return false;

        try {
            String[] selection_IM = new String[]{szZName};
            cursorData = c.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    CONTACT_PROJECTION, CONTACT_SELECTION,
                    selection_IM, null);

            // Any count above zero counts as present, so duplicate names still give true.
            if (cursorData.getCount() > 0) {
                bIsInLocalContact = true;
            }
        } catch (Exception e) {
            // Errors are only logged, and the method returns false.
            AxLog.d("DataContact.getContactNameByIM: Exception = " + e.toString());
        } finally {
            if (cursorData != null) {
                cursorData.close();
            }
        }

        return bIsInLocalContact;
    }


    /**
     * Reads the thumbnail blob from the contact's photo subdirectory URI, e.g. contact 7 gives the
     * contacts URI with /7/photo appended, and decodes it into a Bitmap.
     */
    public static Bitmap getBitmapFromContactID(Activity act, long contactId)
            throws FileNotFoundException {

        Uri contactUri = Uri.withAppendedPath(ContentUris
                .withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = null;
        InputStream tempStream = null;
        try {
            cursor = act.getContentResolver().query(contactUri,
                    new String[]{ContactsContract.Contacts.Photo.PHOTO},
                    null, null, null);
            // A null cursor returns null directly, skipping the decode step.
            if (cursor == null)
                return null;

            if (cursor.moveToFirst()) {
                byte[] photoDataUri = cursor.getBlob(0);
                // With no row or a null blob, tempStream stays null.
                if (photoDataUri != null) {
                    tempStream = new ByteArrayInputStream(photoDataUri);
                }
            }
        } catch (Exception e) {
            // Errors are logged, and whatever stream was built, possibly none, is still passed to
            // the decoder.
            AxLog.d("DataContact.getBitmapFromContactID: Exception = " + e.toString());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        // the photo is decoded after the cursor is closed; a null stream yields no bitmap
        return BitmapFactoryInstrumentation.decodeStream(tempStream);
    }
}
