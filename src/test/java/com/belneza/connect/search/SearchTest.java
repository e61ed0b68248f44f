package com.belneza.connect.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.belneza.connect.CallLogDatabase.CallLogDatabase;
import com.belneza.connect.IMDatabase.IMDatabase;
import com.belneza.connect.IMDatabase.IMMessage;
import com.belneza.connect.RegisterService;
import com.belneza.connect.TransferDatabase.TransferDatabase;
import com.belneza.connect.search.SearchableService.SearchType;
import com.belneza.connect.search.service.CallLogSearchManager;
import com.belneza.connect.search.service.ContactSearchManager;
import com.belneza.connect.search.service.IMSearchManager;
import com.belneza.connect.search.service.TransferSearchManager;
import com.belneza.stubs.contacts.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private SearchResultSet<?> mResult;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Without the must-have permissions the service only publishes itself (getService()).
        Robolectric.buildService(RegisterService.class).create();
        // as RegisterService.startManagers registers them
        GlobalSearchManager manager = GlobalSearchManager.getInstance();
        manager.registerSearchService(SearchType.LOCAL_CONTACTS_SEARCH, ContactSearchManager.getInstance());
        manager.registerSearchService(SearchType.CALL_LOG_SEARCH, CallLogSearchManager.getInstance());
        manager.registerSearchService(SearchType.IMS_SEARCH, IMSearchManager.getInstance());
        manager.registerSearchService(SearchType.TRANSFERS_SEARCH, TransferSearchManager.getInstance());
    }

    private SearchResultSet<?> search(SearchType type, String query, Object extra) throws InterruptedException {
        mResult = null;
        GlobalSearchManager.getInstance().search(RegisterService.getService(), (t, resultSet, error) -> mResult = resultSet,
                type, query, extra);
        for (int i = 0; i < 500 && mResult == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return mResult;
    }

    @Test
    public void callLogRowIsFound() throws Exception {
        CallLogDatabase.getInstance().addCallLog("Bob", "5550100", "", CallLog.Calls.MISSED_TYPE, -1,
                System.currentTimeMillis(), 0, 1, false);
        CallLogSearchManager.CallLogSearchResultSet result =
                (CallLogSearchManager.CallLogSearchResultSet) search(SearchType.CALL_LOG_SEARCH, "", null);
        assertEquals("5550100", result.getCallLogList().get(0).getNumber());
    }

    @Test
    public void transferIsFound() throws Exception {
        TransferDatabase.getInstance().addTransfer("Carol", "5550200", System.currentTimeMillis());
        SearchResultSet<?> result = search(SearchType.TRANSFERS_SEARCH, "Carol", null);
        assertTrue(result.moveToFirst());
        assertEquals("5550200", ((TransferSearchManager.TransferEntry) result.getObject()).getTransferNumber());
    }

    @Test
    public void imSessionIsFoundByMessage() throws Exception {
        IMDatabase db = IMDatabase.getInstance();
        long session = db.getOrCreateSessionForSms("5550300", 0, null);
        IMMessage message = new IMMessage();
        message.setContent("Lunch at noon?");
        db.addMessageBySessionDBID(session, message);
        SearchResultSet<?> result = search(SearchType.IMS_SEARCH, "noon", null);
        assertTrue(result.moveToFirst());
        IMSearchManager.IMEntry entry = (IMSearchManager.IMEntry) result.getObject();
        assertEquals(session, entry.getSessionBDID());
        assertEquals("Lunch at noon?", entry.getLastMessages());
    }

    @Test
    public void localContactIsFoundByNameAndNumber() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME, "Alice Smith");
        long id = ContentUris.parseId(cr.insert(Contacts.CONTENT_URI, values));
        values = new ContentValues();
        values.put(Data.CONTACT_ID, id);
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, "5550400");
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        cr.insert(Data.CONTENT_URI, values);

        SearchResultSet<?> byName = search(SearchType.LOCAL_CONTACTS_SEARCH, "Alice", false);
        assertTrue(byName.moveToFirst());
        assertEquals("Alice Smith", ((ContactSearchManager.ContactEntry) byName.getObject()).getName());
        ContactSearchManager.ContactNumberResultSet byNumber =
                (ContactSearchManager.ContactNumberResultSet) search(SearchType.LOCAL_CONTACTS_SEARCH, "Alice", true);
        assertEquals("5550400", byNumber.getContactNumberList().get(0).mPhoneNumber);
    }
}
