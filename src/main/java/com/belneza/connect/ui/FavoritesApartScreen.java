/*
 * Lists favorites from a FAVORITES_SEARCH of the global search manager, run with an empty query,
 * and searches again on each onResume. Taps are handled by mode and by entry type. mMode is shared
 * by the click handler and the adapter, so switchMode notifies the adapter to show or hide each
 * row's selection view. onPause cancels the search and returns to the normal mode.
 */
package com.belneza.connect.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.connect.FavoriteDatabase.FavoriteDatabase;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.manager.AppPermissionManager;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.search.GlobalSearchManager;
import com.belneza.connect.search.SearchError;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchableService;
import com.belneza.connect.search.service.FavoriteSearchManager.FavoriteEntry;
import com.belneza.connect.ui.mainscreen.PeopleScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * The favorites tab of the people screen: the starred numbers and addresses by name. In the
 * normal mode (0) tapping a number calls it and tapping another entry opens its contact card; the
 * edit icon switches to the edit mode (1), where tapping an entry removes it from favorites.
 */
public class FavoritesApartScreen extends LinearLayout implements ApartScreen, GlobalSearchManager.SearchObserver,
        AdapterView.OnItemClickListener {

    public static final int MODE_NORMAL = 0;
    public static final int MODE_EDIT = 1;

    private final RADialer mContext;
    private final FavoriteListAdapter mAdapter = new FavoriteListAdapter();
    private final View mEmptyView;
    private PeopleScreen mPeopleScreen;
    /**
     * MODE_NORMAL or MODE_EDIT; only these two values are given to switchMode here.
     */
    private int mMode = MODE_NORMAL;

    public FavoritesApartScreen(RADialer context) {
        super(context);
        mContext = context;
        View root = LayoutInflater.from(context).inflate(R.layout.favorites_layout, this, true);
        ListView listView = (ListView) root.findViewById(R.id.favorite_list_view);
        mEmptyView = root.findViewById(R.id.empty_text);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        // Favorites start as the starred contacts: imported when the favorites database is first made.
        if (!context.getDatabasePath(FavoriteDatabase.DATABASE_NAME).exists()
                && AppPermissionManager.getCurrentInstance().isReadContactsPermissionAllowed()) {
            FavoriteDatabase.getInstance().importDatabase();
        }
    }

    public void setPeopleScreen(PeopleScreen peopleScreen) {
        mPeopleScreen = peopleScreen;
    }

    public int getCurrentMode() {
        return mMode;
    }

    public void switchMode(int mode) {
        // Notifying the adapter redraws each row so its selection view matches the new mode.
        mMode = mode;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        GlobalSearchManager.getInstance().search(mContext, this, SearchableService.SearchType.FAVORITES_SEARCH, "");
    }

    @Override
    public void onPause() {
        GlobalSearchManager.getInstance().cancelSearch(this);
        // Leaving the tab always drops edit mode, so the next showing starts in the normal mode.
        switchMode(MODE_NORMAL);
    }

    @Override
    public void onDestroy() {
    }

    /** The edit icon. */
    @Override
    public void onMenuOneClick() {
        // Toggles: any mode other than normal goes back to normal.
        switchMode(mMode == MODE_NORMAL ? MODE_EDIT : MODE_NORMAL);
    }

    @Override
    public void onMenuTwoClick() {
        mContext.openScreen(ScreenManager.SEARCH_CONTACTS_SCREEN);
    }

    @Override
    public void onSearchResults(SearchableService.SearchType type, SearchResultSet<?> resultSet, SearchError error) {
        // A null result set gives an empty list and shows the empty text; the error is not looked
        // at.
        List<FavoriteEntry> entries = new ArrayList<FavoriteEntry>();
        if (resultSet != null) {
            while (resultSet.moveToNext()) {
                entries.add((FavoriteEntry) resultSet.getObject());
            }
            resultSet.close();
        }
        mAdapter.setEntries(entries);
        mEmptyView.setVisibility(entries.isEmpty() ? VISIBLE : GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FavoriteEntry entry = mAdapter.getItem(position);
        if (mMode == MODE_EDIT) {
            FavoriteDatabase db = FavoriteDatabase.getInstance();
            // The row is deleted by its database id and the database closed, then onResume
            // searches again so the list loses the removed entry.
            db.removeFavoriteByDBId(entry.getDatabaseId());
            db.closeDatabase();
            onResume();
        } else if (isPhone(entry)) {
            RADialerUIEngine.getInstance().makeCall(entry.getStarValue());
        } else {
            Bundle bundle = new Bundle();
            // A directory e-mail opens a directory card, a buddy e-mail a buddy card, and every
            // other non-phone type a local-contact card, with the favorite's contact id cast to
            // int.
            bundle.putInt("typeDetail", entry.getType() == FavoriteDatabase.TYPE_EMAIL_IN_DIRECTORY ? DetailContactApartScreen.TYPE_DIRECTORY
                    : entry.getType() == FavoriteDatabase.TYPE_EMAIL_IN_BUDDY ? DetailContactApartScreen.TYPE_BUDDY : DetailContactApartScreen.TYPE_LOCAL_CONTACT);
            bundle.putInt("contactId", (int) entry.getContactId());
            bundle.putString("contactName", entry.getName());
            ScreenManager.getInstance().openOverlayDetailContact(bundle, null);
        }
    }

    private static boolean isPhone(FavoriteEntry entry) {
        // Every type value from TYPE_PHONE_IN_CONTACT through TYPE_PHONE_IN_DIRECTORY, both ends
        // included, counts as a phone, so the phone type constants must keep values in that range
        // and no other type may fall between them.
        return entry.getType() >= FavoriteDatabase.TYPE_PHONE_IN_CONTACT && entry.getType() <= FavoriteDatabase.TYPE_PHONE_IN_DIRECTORY;
    }

    private class FavoriteListAdapter extends BaseAdapter {
        private List<FavoriteEntry> mEntries = new ArrayList<FavoriteEntry>();

        void setEntries(List<FavoriteEntry> entries) {
            mEntries = entries;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public FavoriteEntry getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows use the favorite's database id as their item id.
            return mEntries.get(position).getDatabaseId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.favorite_item, parent, false);
            }
            FavoriteEntry entry = getItem(position);
            String label = entry.getTypeLabel();
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(entry.getName());
            ((TextView) convertView.findViewById(R.id.tv_data)).setText(
                    TextUtils.isEmpty(label) ? entry.getStarValue() : label + " " + entry.getStarValue());
            // The selection view marks rows as removable while in edit mode.
            convertView.findViewById(R.id.selection_view).setVisibility(mMode == MODE_EDIT ? VISIBLE : GONE);
            return convertView;
        }
    }
}
