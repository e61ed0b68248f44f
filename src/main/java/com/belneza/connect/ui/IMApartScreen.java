/*
 * Shows the IM conversations returned by an IMS_SEARCH of the global search manager, sorted by
 * session database id from high to low, and opens a chat by session id on tap. While resumed it is
 * registered as an IM listener with PresenceUIEngine. Each data change runs on the UI thread and,
 * if the view is visible, reloads the list and updates the badge on the parent MessagesScreen.
 * onPause unregisters and cancels any search.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.search.GlobalSearchManager;
import com.belneza.connect.search.SearchError;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchableService;
import com.belneza.connect.search.service.IMSearchManager;
import com.belneza.connect.ui.mainscreen.MessagesScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The IM tab of the messages screen: the stored conversations, the newest first, each with its
 * participants, last message and time, unread ones in bold. Tapping one opens it.
 */
public class IMApartScreen extends RelativeLayout implements ApartScreen, PresenceUIEngine.PeIMListener,
        GlobalSearchManager.SearchObserver, AdapterView.OnItemClickListener {

    private RADialer mContext;
    private View mEmptyView;
    private final SessionAdapter mAdapter = new SessionAdapter();
    /**
     * Set by setParentScreen; it must be set before a change arrives while the view is visible,
     * since onDataChanged calls it then.
     */
    private MessagesScreen mParentScreen;

    public IMApartScreen(Context context) {
        super(context);
        init(context);
    }

    public IMApartScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IMApartScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The context must be a RADialer, as the cast fails otherwise; its runOnUiThread is used
        // for change callbacks.
        mContext = (RADialer) context;
        View root = LayoutInflater.from(mContext).inflate(R.layout.im_layout, this, true);
        ListView listView = (ListView) root.findViewById(R.id.message_im_listview);
        mEmptyView = root.findViewById(R.id.empty_text);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
    }

    public void setParentScreen(MessagesScreen parentScreen) {
        mParentScreen = parentScreen;
    }

    @Override
    public void onResume() {
        // Registering before the search means a change that arrives during the first load can
        // still trigger another reload.
        PresenceUIEngine.getInstance().addIMObserver(this);
        reload();
    }

    @Override
    public void onPause() {
        PresenceUIEngine.getInstance().removeIMObserver(this);
        // Unregistering stops change callbacks while the tab is hidden.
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
    }

    /** Every stored conversation: the IM search with an empty text matches them all. */
    private void reload() {
        GlobalSearchManager.getInstance().search(mContext, this, SearchableService.SearchType.IMS_SEARCH, "");
    }

    @Override
    public void onDataChanged(int changeType, long sessionDBID) {
        // The callback's arguments are not used: any change reloads the whole list, run on the UI
        // thread where the adapter and the parent's badge are updated.
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                // A hidden tab skips the reload; onResume reloads anyway when it is shown again.
                if (getVisibility() == VISIBLE) {
                    reload();
                    mParentScreen.updateBadgeCountHeader();
                }
            }
        });
    }

    @Override
    public void onSearchResults(SearchableService.SearchType type, SearchResultSet<?> resultSet, SearchError error) {
        List<IMSearchManager.IMEntry> entries = new ArrayList<IMSearchManager.IMEntry>();
        if (resultSet != null) {
            while (resultSet.moveToNext()) {
                Object entry = resultSet.getObject();
                // Objects that are not IMEntry are skipped rather than cast.
                if (entry instanceof IMSearchManager.IMEntry) {
                    entries.add((IMSearchManager.IMEntry) entry);
                }
            }
            resultSet.close();
        }
        Collections.sort(entries, new Comparator<IMSearchManager.IMEntry>() {
            public int compare(IMSearchManager.IMEntry a, IMSearchManager.IMEntry b) {
                // Descending session id: ids 3, 9 and 5 are listed as 9, 5, 3.
                return b.getSessionBDID() - a.getSessionBDID();
            }
        });
        AxLog.d("IMApartScreen.onSearchResults(): %d sessions\n", entries.size());
        mAdapter.setEntries(entries);
        mEmptyView.setVisibility(entries.isEmpty() ? VISIBLE : GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The chat is found by the row's session database id.
        ScreenManager.getInstance().openChatScreenBySessionDBID(mAdapter.getItem(position).getSessionBDID());
    }

    private class SessionAdapter extends BaseAdapter {
        private List<IMSearchManager.IMEntry> mEntries = new ArrayList<IMSearchManager.IMEntry>();

        void setEntries(List<IMSearchManager.IMEntry> entries) {
            mEntries = entries;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public IMSearchManager.IMEntry getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The session database id doubles as the row's item id.
            return mEntries.get(position).getSessionBDID();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated once and reused through convertView; every field is set on
                // each call so a reused row shows only its new entry.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.im_session_item, parent, false);
            }
            IMSearchManager.IMEntry entry = getItem(position);
            TextView names = (TextView) convertView.findViewById(R.id.tv_participants_name);
            names.setText(entry.getParticipants());
            // Bold names and the unread marker both follow hasNewMessage, so a conversation with
            // new messages shows both.
            names.setTypeface(null, entry.hasNewMessage() ? Typeface.BOLD : Typeface.NORMAL);
            ((TextView) convertView.findViewById(R.id.tv_last_raim_message)).setText(entry.getLastMessages());
            ((TextView) convertView.findViewById(R.id.tv_raim_message_time)).setText(entry.getDate());
            convertView.findViewById(R.id.unread_msg_count).setVisibility(entry.hasNewMessage() ? VISIBLE : GONE);
            return convertView;
        }
    }
}
