/*
 * A main screen that fills its adapter with the call log from CallLogDatabase each time it
 * resumes, and calls numbers back through RADialerUIEngine. startQuery reads all rows and their
 * start times into two parallel lists on the calling thread. It then hands both to the adapter
 * together on the UI thread, so their positions stay matched. onResume also marks every entry read
 * and resets the missed-call count and badge, but only when this screen is the current page. The
 * empty text is shown whenever the query returns no rows.
 */
package com.belneza.connect.ui.mainscreen;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.connect.CallControlUIState;
import com.belneza.connect.CallLogDatabase.CallLogDatabase;
import com.belneza.connect.CallLogDatabase.CallLogItem;
import com.belneza.connect.R;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.calendar.CalendarUtils;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.manager.LocalizationManager;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.search.service.CallLogSearchManager;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

import java.util.ArrayList;

/**
 * The Recent tab: the app's own call log, newest first, each row with its call type, the name
 * (or number) and when. Tapping a row calls the number back. While the tab shows, every entry
 * counts as seen, so the missed-call badge clears.
 */
public class CallLogScreen extends RADialerMainScreenAbstract implements AdapterView.OnItemClickListener {

    private ListView mListView;
    private View mEmptyView;
    private final CallLogAdapter mAdapter = new CallLogAdapter();

    public static CallLogScreen newInstance(int screenType) {
        CallLogScreen screen = new CallLogScreen();
        screen.packInitParams(screenType);
        return screen;
    }

    @Override
    public void loadHeader() {
        super.createHeader(R.layout.screen_header_common_layout);
    }

    @Override
    public void refreshActionBarContent() {
        mActionBar.setPrimaryTitle(R.string.tab_bar_title_recent);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.call_log_screen, container, false);
        mListView = (ListView) mRootView.findViewById(R.id.recent_list_view);
        mEmptyView = mRootView.findViewById(R.id.empty_text);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AxLog.d("CallLogScreen.onResume()\n");
        // With no view yet there is nothing to fill, and the read marking is skipped as well.
        if (mRootView == null) {
            return;
        }
        // Missed calls are seen only when Recent shows, not when it is put back behind the dashboard.
        if (mContext.getCurrentPage() == this) {
            CallLogDatabase.getInstance().setCallLogAllRead();
            // The engine singleton can be null; the reset is then skipped, while the database
            // still marks every entry read.
            if (RADialerUIEngine.getInstance() != null) {
                RADialerUIEngine.getInstance().resetNumberMissedCalls();
            }
            ScreenManager.getInstance().refreshRecentBadgeCount();
        }
        startQuery();
    }

    /** Reads the call log again, with each call's start time. */
    public void startQuery() {
        ArrayList<CallLogItem> items = new ArrayList<CallLogItem>();
        ArrayList<Long> times = new ArrayList<Long>();
        CallLogDatabase db = CallLogDatabase.getInstance();
        // getAllCalLogs may return null; both lists then stay empty and the empty text shows.
        Cursor cursor = db.getAllCalLogs();
        if (cursor != null) {
            // The time column index is looked up once before the loop; each CallLogItem is built
            // from the current cursor row.
            int timeColumn = cursor.getColumnIndex(CallLogDatabase.COL_CALL_LOG_START_TIME);
            while (cursor.moveToNext()) {
                items.add(new CallLogItem(cursor));
                // times is filled in step with items, so index i of each list describes the same
                // call.
                times.add(cursor.getLong(timeColumn));
            }
            cursor.close();
        }
        // The database is closed even when no cursor came back.
        db.closeDatabase();
        // The call engine asks for this from its own thread: the views are updated on the UI thread.
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                // New lists are handed over whole, so the adapter never sees a list that is still
                // being filled.
                mAdapter.setItems(items, times);
                mEmptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An empty number, or no engine, makes the tap do nothing.
        String number = mAdapter.getItem(position).getNumber();
        if (!TextUtils.isEmpty(number) && RADialerUIEngine.getInstance() != null) {
            RADialerUIEngine.getInstance().makeCall(number);
        }
    }

    /** The call type icon: incoming 1, outgoing 2, missed 3, with the video variants. */
    private static int callTypeIcon(CallLogItem item) {
        // Any type other than outgoing or missed, incoming included, gets the incoming icons. The
        // extra type picks the video variant; for incoming, both a video incoming call and a call
        // answered elsewhere count as video.
        switch (item.getCallType()) {
            case CallLog.Calls.OUTGOING_TYPE:
                return item.getCallTypeExtra() == CallLogSearchManager.VIDEO_OUTGOING_TYPE
                        ? R.drawable.icon_dashboard_video_outgoing_call : R.drawable.icon_dashboard_outgoing_call;
            case CallLog.Calls.MISSED_TYPE:
                return item.getCallTypeExtra() == CallLogSearchManager.VIDEO_MISSED_TYPE
                        ? R.drawable.icon_dashboard_video_missed_call : R.drawable.icon_dashboard_missed_call;
            default:
                return item.getCallTypeExtra() == CallLogSearchManager.VIDEO_INCOMING_TYPE
                        || item.getCallTypeExtra() == CallLogSearchManager.VIDEO_ANSWER_ELSEWHERE_TYPE
                        ? R.drawable.icon_dashboard_video_incoming_call : R.drawable.icon_dashboard_incoming_call;
        }
    }

    private class CallLogAdapter extends BaseAdapter {
        /**
         * setItems replaces both lists as a pair; getView reads mTimes at the same position as
         * mItems.
         */
        private ArrayList<CallLogItem> mItems = new ArrayList<CallLogItem>();
        private ArrayList<Long> mTimes = new ArrayList<Long>();

        void setItems(ArrayList<CallLogItem> items, ArrayList<Long> times) {
            mItems = items;
            mTimes = times;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public CallLogItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the call log row, so the list's item ids match database rows.
            return mItems.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, and every field is set on each call, so no text, icon or
                // colour is left over from an earlier item.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.call_log_item, parent, false);
            }
            // When a title exists, the number line is the title, a space, then the number, such as
            // Work 2001. Missed calls get a red name and all other calls black.
            CallLogItem item = getItem(position);
            String name = item.getName();
            String number = item.getNumber();
            // An unknown caller shows the number alone.
            if (TextUtils.isEmpty(name) || CallControlUIState.UNKNOWN.equalsIgnoreCase(name)) {
                // When there is no number either, the localized unknown text is shown.
                name = TextUtils.isEmpty(number) ? getString(R.string.unknown) : number;
            } else if (!item.isLocalContact()) {
                name = LocalizationManager.getInstance(mContext).getLocalizeTextForCall(name);
            }
            ((ImageView) convertView.findViewById(R.id.type)).setImageResource(callTypeIcon(item));
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(name);
            ((TextView) convertView.findViewById(R.id.number)).setText(
                    TextUtils.isEmpty(item.getTitle()) ? number : item.getTitle() + " " + number);
            ((TextView) convertView.findViewById(R.id.tv_time)).setText(
                    CalendarUtils.getRelativeTimeString(mContext, mTimes.get(position)));
            ((TextView) convertView.findViewById(R.id.tv_name)).setTextColor(getResources().getColor(
                    item.getCallType() == CallLog.Calls.MISSED_TYPE ? R.color.red : R.color.black));
            return convertView;
        }
    }
}
