/*
 * Shows the local contacts from a LOCAL_CONTACTS_SEARCH of the global search manager, run with an
 * empty query, in a ContactAdapter list, and opens the contact card overlay for a tapped row.
 * mIsLoaded gates the search: it is set once results arrive and cleared by setAddingLocalContact.
 * As a result onResume searches only when no list has been loaded yet or the contacts may have
 * changed. onPause cancels any search still running.
 */
package com.belneza.connect.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belneza.connect.ContactAdapter;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.search.GlobalSearchManager;
import com.belneza.connect.search.SearchEntry;
import com.belneza.connect.search.SearchError;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchableService;
import com.belneza.connect.search.service.ContactSearchManager;

import java.util.ArrayList;

/**
 * The contacts tab of the people screen: the phone's contacts by name, with section headers.
 * Tapping one opens its contact card. The list is read when the tab first shows, and again after
 * the user went to add a contact.
 */
public class ContactsApartScreen extends LinearLayout implements ApartScreen, GlobalSearchManager.SearchObserver,
        AdapterView.OnItemClickListener {

    private final RADialer mContext;
    private final ContactAdapter mAdapter;
    private final View mEmptyView;
    /**
     * False until a result set arrives; while false, each onResume starts a new search.
     */
    private boolean mIsLoaded = false;

    public ContactsApartScreen(RADialer context) {
        super(context);
        mContext = context;
        View root = LayoutInflater.from(context).inflate(R.layout.contacts_layout, this, true);
        ListView listView = (ListView) root.findViewById(R.id.contact_list_view);
        mEmptyView = root.findViewById(R.id.empty_text);
        mAdapter = new ContactAdapter(context);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
    }

    /** The contact editor was opened from the people screen: read the contacts again on return. */
    public void setAddingLocalContact() {
        mIsLoaded = false;
    }

    @Override
    public void onResume() {
        if (!mIsLoaded) {
            GlobalSearchManager.getInstance().search(mContext, this, SearchableService.SearchType.LOCAL_CONTACTS_SEARCH, "");
        }
    }

    @Override
    public void onPause() {
        GlobalSearchManager.getInstance().cancelSearch(this);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onMenuOneClick() {
    }

    @Override
    public void onMenuTwoClick() {
        mContext.openScreen(ScreenManager.SEARCH_CONTACTS_SCREEN);
    }

    @Override
    public void onSearchResults(SearchableService.SearchType type, SearchResultSet<?> resultSet, SearchError error) {
        // An error with nothing to read leaves mIsLoaded false, so the next onResume tries again;
        // an error that still comes with a result set shows whatever it holds.
        if (error != null && resultSet == null) {
            return;
        }
        ArrayList<SearchEntry> data = new ArrayList<SearchEntry>();
        // Rows are read only from a ContactSearchResultSet; any other kind of set is closed and
        // shows as an empty list.
        if (resultSet instanceof ContactSearchManager.ContactSearchResultSet) {
            if (resultSet.moveToFirst()) {
                do {
                    data.add((SearchEntry) resultSet.getObject());
                } while (resultSet.moveToNext());
            }
        }
        if (resultSet != null) {
            resultSet.close();
        }
        AxLog.d("ContactsApartScreen.onSearchResults(): %d contacts\n", data.size());
        // Set even when the list is empty, so an empty contacts list is not searched again on
        // every resume.
        mIsLoaded = true;
        mAdapter.updateData(data);
        mEmptyView.setVisibility(data.isEmpty() ? VISIBLE : GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SearchEntry entry = mAdapter.getItem(position);
        if (entry instanceof ContactSearchManager.ContactEntry) {
            ContactSearchManager.ContactEntry contact = (ContactSearchManager.ContactEntry) entry;
            Bundle bundle = new Bundle();
            // The card reads typeDetail, contactId and contactName from this bundle; the id is
            // cast to int, so it must fit in an int to find the contact.
            bundle.putInt("typeDetail", DetailContactApartScreen.TYPE_LOCAL_CONTACT);
            bundle.putInt("contactId", (int) contact.getId());
            bundle.putString("contactName", contact.getName());
            ScreenManager.getInstance().openOverlayDetailContact(bundle, null);
        }
    }
}
