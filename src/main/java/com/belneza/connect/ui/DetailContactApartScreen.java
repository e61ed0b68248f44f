/*
 * Builds a list of ViewContactItem rows for one person and shows them under a name header.
 * updateBundle only records the type, id and name. onResume then reads the rows from the source
 * that type selects and calls refreshHeader: DataContact for a local contact, the
 * DirectoryDatabase for a directory entry, and PresenceUIEngine plus the directory for a buddy.
 * updateBundle must therefore come before onResume for a new person to show. The default row
 * listener acts on the row's data and then hides the overlay, and onPause puts that listener back
 * after any replacement.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.connect.DirectoryDatabase;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.contact.DataContact;
import com.belneza.connect.contact.DataContact.CEmailData;
import com.belneza.connect.contact.DataContact.CIMData;
import com.belneza.connect.contact.DataContact.CPhoneData;
import com.belneza.connect.jni.transmgr.DirectoryUserEntry;
import com.belneza.connect.manager.ScreenManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The contact card: the name (and, for a buddy, its presence) over the person's numbers, e-mail
 * and IM addresses. The bundle says whose card it is: "typeDetail" 0 a local contact, 1 a
 * directory entry, 2 a buddy, with "contactId" and "contactName". A tapped number is called, an
 * address written to, an IM address chatted with, unless a caller gave its own row listener for
 * this showing (each row's tag is its ViewContactItem).
 */
public class DetailContactApartScreen extends LinearLayout {

    /**
     * The values of the typeDetail bundle key; other screens put them in the bundles they open
     * this card with.
     */
    public static final int TYPE_LOCAL_CONTACT = 0;
    public static final int TYPE_DIRECTORY = 1;
    public static final int TYPE_BUDDY = 2;

    /** One row of the card; itemData is a DataContact CPhoneData, CEmailData or CIMData. */
    public static class ViewContactItem {
        public String label;
        public String value;
        public Object itemData;

        ViewContactItem(String label, String value, Object itemData) {
            this.label = label;
            this.value = value;
            this.itemData = itemData;
        }
    }

    private TextView mNameView;
    private TextView mStatusView;
    private ListView mListView;
    private final ItemAdapter mAdapter = new ItemAdapter();
    /**
     * The listener set by init and restored by onPause; it passes the tapped row's data to
     * onItemAction.
     */
    private final AdapterView.OnItemClickListener mDefaultClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onItemAction(mAdapter.getItem(position).itemData);
        }
    };

    private int mType = TYPE_LOCAL_CONTACT;
    /**
     * -1 until updateBundle gives an id; the bundle default is also -1.
     */
    private int mContactId = -1;
    private String mContactName;

    public DetailContactApartScreen(Context context) {
        super(context);
        init();
    }

    public DetailContactApartScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DetailContactApartScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.detail_contact_layout, this, true);
        mNameView = (TextView) findViewById(R.id.tv_name);
        mStatusView = (TextView) findViewById(R.id.user_status);
        mListView = (ListView) findViewById(R.id.detail_contact_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mDefaultClick);
    }

    public void updateBundle(Bundle bundle) {
        // A missing key gives the local-contact type and id -1; a missing name leaves the header
        // text null.
        mType = bundle.getInt("typeDetail", TYPE_LOCAL_CONTACT);
        mContactId = bundle.getInt("contactId", -1);
        mContactName = bundle.getString("contactName");
    }

    public void setListContactItemClick(AdapterView.OnItemClickListener listener) {
        // Replaces the default action until onPause; the caller's listener gets the rows' views,
        // whose tags are their ViewContactItems.
        mListView.setOnItemClickListener(listener);
    }

    /** Reads the person's data again and shows it. */
    public void onResume() {
        List<ViewContactItem> items = new ArrayList<ViewContactItem>();
        Context context = getContext();
        if (mType == TYPE_LOCAL_CONTACT) {
            // Local contacts: every phone, then every e-mail, then every IM entry of the contact,
            // in the order DataContact lists them, each row keeping its data object for
            // onItemAction.
            DataContact dataContact = new DataContact(context, String.valueOf(mContactId));
            dataContact.refreshListData(DataContact.DATA_IN_CONTACT);
            for (CPhoneData phone : dataContact.getListPhoneData()) {
                items.add(new ViewContactItem(phone.sphonetype, phone.sphone, phone));
            }
            for (CEmailData email : dataContact.getListEmailData()) {
                items.add(new ViewContactItem(email.semailtype, email.semail, email));
            }
            for (CIMData im : dataContact.getListIMData()) {
                items.add(new ViewContactItem(im.sIMtype, im.sIM, im));
            }
        } else {
            DirectoryUserEntry entry = null;
            if (mType == TYPE_BUDDY) {
                // A buddy's card has its IM address as its first row, then the directory data
                // found for that address; a buddy not found by id leaves the card empty.
                PeUIBuddy buddy = PresenceUIEngine.getInstance().findBuddyByUiId(mContactId);
                if (buddy != null) {
                    items.add(new ViewContactItem(context.getString(R.string.directory_user_entry_im_title), buddy.getUri(),
                            new CIMData(mContactId, -1, null, buddy.getUri(), false)));
                    entry = DirectoryDatabase.getInstance(context).getDirectoryUserEntryByIMAddress(buddy.getUri());
                }
            } else {
                entry = DirectoryDatabase.getInstance(context).getDirectoryUserEntryById(mContactId);
            }
            // No directory entry, as for an unknown id or an address not in the directory, adds no
            // further rows.
            if (entry != null) {
                addDirectoryItems(items, entry);
            }
        }
        mAdapter.setItems(items);
        refreshHeader();
    }

    private void addDirectoryItems(List<ViewContactItem> items, DirectoryUserEntry entry) {
        Context context = getContext();
        // The four numbers are checked in this fixed order, paired by index with their phone
        // types; empty ones are skipped, so an entry with only cell and home numbers gives two
        // rows, cell first.
        String[] numbers = {entry.getDirNum(), entry.getEnterpriseNum(), entry.getCellNum(), entry.getHomeNum()};
        int[] types = {DirectoryUserEntry.PHONE_TYPE_DIRECTORY, DirectoryUserEntry.PHONE_TYPE_ENTERPRISE,
                DirectoryUserEntry.PHONE_TYPE_CELL, DirectoryUserEntry.PHONE_TYPE_HOME};
        for (int i = 0; i < numbers.length; i++) {
            if (!TextUtils.isEmpty(numbers[i])) {
                String label = entry.getPhoneLabel(context, types[i]);
                items.add(new ViewContactItem(label, numbers[i],
                        new CPhoneData(entry.getId(), types[i], label, numbers[i], false, DataContact.DATA_IN_DIRECTORY)));
            }
        }
        if (!TextUtils.isEmpty(entry.getEmail())) {
            // The e-mail row has no label, so its label text is empty.
            items.add(new ViewContactItem(null, entry.getEmail(),
                    new CEmailData(entry.getId(), 0, null, entry.getEmail(), false, DataContact.DATA_IN_DIRECTORY)));
        }
        // Only a directory card adds the directory's IM address; a buddy card already has the
        // buddy's own address as its first row.
        if (mType == TYPE_DIRECTORY && !TextUtils.isEmpty(entry.getImAddress())) {
            items.add(new ViewContactItem(getContext().getString(R.string.directory_user_entry_im_title), entry.getImAddress(),
                    new CIMData(entry.getId(), -1, null, entry.getImAddress(), false)));
        }
    }

    /** Back to the default row action; a caller's listener is for one showing. */
    public void onPause() {
        mListView.setOnItemClickListener(mDefaultClick);
    }

    /** The name, and a buddy's presence text. */
    public void refreshHeader() {
        String status = null;
        if (mType == TYPE_BUDDY) {
            PeUIBuddy buddy = PresenceUIEngine.getInstance().findBuddyByUiId(mContactId);
            if (buddy != null) {
                // A note that is not blank after trimming wins; otherwise the state's string
                // resource is used, unless stateString gives -1, and then there is no status. A
                // note of spaces only counts as blank, so the state text shows instead.
                status = !TextUtils.isEmpty(buddy.getNote().trim()) ? buddy.getNote()
                        : buddy.stateString() != -1 ? getResources().getString(buddy.stateString()) : null;
            }
        }
        mNameView.setText(mContactName);
        mStatusView.setText(status);
        // Hidden for every non-buddy card, an unknown buddy, or a buddy with neither note nor
        // state text.
        mStatusView.setVisibility(TextUtils.isEmpty(status) ? GONE : VISIBLE);
    }

    private void onItemAction(Object data) {
        if (data instanceof CPhoneData) {
            RADialerUIEngine.getInstance().makeCall(((CPhoneData) data).sphone);
        } else if (data instanceof CEmailData) {
            // A mailto URI in an ACTION_SENDTO intent lets a mail app open a message to the
            // address.
            getContext().startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + ((CEmailData) data).semail)));
        } else if (data instanceof CIMData) {
            String address = ((CIMData) data).sIM;
            // The chat is opened by the card's own id and type, so the same address opens a buddy,
            // enterprise or local-contact chat depending on how the card was shown.
            if (mType == TYPE_BUDDY) {
                ScreenManager.getInstance().openChatScreenByBuddyID(mContactId, address);
            } else if (mType == TYPE_DIRECTORY) {
                ScreenManager.getInstance().openChatScreenByEnterprise(mContactId, address);
            } else {
                ScreenManager.getInstance().openChatScreenByLocalContact(mContactId, address);
            }
        }
        // Runs after every tap handled here, whatever the row's data, so the card closes once its
        // action has started.
        ScreenManager.getInstance().hideOverlayDetailContact();
    }

    private class ItemAdapter extends BaseAdapter {
        private List<ViewContactItem> mItems = new ArrayList<ViewContactItem>();

        void setItems(List<ViewContactItem> items) {
            // Keeps the given list itself; onResume builds a new list each time.
            mItems = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public ViewContactItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id; the position is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.detail_contact_item, parent, false);
            }
            ViewContactItem item = getItem(position);
            ((TextView) convertView.findViewById(R.id.tv_minetype)).setText(item.label);
            ((TextView) convertView.findViewById(R.id.tv_data)).setText(item.value);
            // The tag lets a replacement listener reach the row's ViewContactItem from the clicked
            // view.
            convertView.setTag(item);
            return convertView;
        }
    }
}
