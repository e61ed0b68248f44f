/*
 * Searches calendar meetings in the background through CalendarEventManager and reports a
 * SearchResultSet of MeetingDAO.MeetingEvent items to a SearchResultObserver. doSearch turns an
 * optional Boolean parameter into a second string argument. As the single shared manager, it also
 * cancels any earlier query task before starting a new one on the AsyncTask thread pool. The task
 * chooses between upcoming meetings and a text match based on those arguments, and answers with a
 * result set that has no cursor when calendar read permission is not granted. Each result set
 * reads events directly off the MeetingCursor.
 */
package com.belneza.connect.search.service;

import android.content.Context;
import android.os.AsyncTask;

import com.belneza.connect.calendar.CalendarEventManager;
import com.belneza.connect.calendar.dao.MeetingDAO;
import com.belneza.connect.manager.AppPermissionManager;
import com.belneza.connect.search.SearchResultObserver;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchTask;
import com.belneza.connect.search.SearchableService;

public class MeetingSearchManager implements SearchableService {

    private static MeetingSearchManager theInstance;

    /**
     * Get an instance of MeetingSearchManager
     *
     * @return an instance of MeetingSearchManager
     */
    public static MeetingSearchManager getInstance() {
        if (theInstance == null) {
            theInstance = new MeetingSearchManager();
        }
        return theInstance;
    }

    /**
     * The currently running {@link MeetingQueryTask} instance. Used to allow cancelling the previous search in case a new
     * search has been requested.
     */
    private MeetingQueryTask mQueryTask;

    private MeetingSearchManager() {
    }

    @Override
    public boolean doSearch(Context context, SearchResultObserver listener, long reqId, String searchString, Object params) {
        synchronized (this) {
            String aFilter = null;
            // Only a Boolean switches the mode: true becomes "1" and false becomes "0", while null
            // or any other type leaves the second argument null. For example, doSearch(ctx, l, 7,
            // "review", true) runs the task with ("review", "1").
            if (params != null && params instanceof Boolean) {
                aFilter = (boolean)params ? "1" : "0";
            }

            if (mQueryTask != null) {
                // cancel(true) interrupts the old task's thread if it is running, and AsyncTask
                // skips onPostExecute for a cancelled task, so the old search is never reported.
                mQueryTask.cancel(true);
                mQueryTask = null;
            }

            mQueryTask = new MeetingQueryTask(context, listener, reqId);
            mQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchString, aFilter);
        }

        return true;
    }

    private final class MeetingQueryTask extends SearchTask {
        public MeetingQueryTask(Context context, SearchResultObserver listener, long reqId) {
            super(SearchType.MEETINGS_SEARCH, context, listener, reqId);
        }

        @Override
        protected SearchResultSet<?> doInBackground(String... args) {
            // Checked only once, so a cancel that arrives after this point does not stop the
            // calendar query.
            if (isCancelled()) return null;

            // Permission is checked again on every search, so a permission granted since the
            // previous search takes effect on the next one.
            if(AppPermissionManager.getCurrentInstance().isReadCalendarPermissionAllowed()) {
                String aFilter = null;
                String getUpcomingMeetings = null;
                if (args != null && args.length > 0) {
                    aFilter = args[0];
                    if (args.length > 1) {
                        getUpcomingMeetings = args[1];
                    }
                }

                MeetingDAO.MeetingCursor meetings = null;
                // "1" takes precedence over the text: ("review", "1") returns upcoming meetings
                // and ignores "review". ("review", "0") and ("review", null) run the text search,
                // and (null, "0") leaves meetings null.
                if ("1".equals(getUpcomingMeetings)) {
                    meetings = CalendarEventManager.getInstance(mContext).findUpcomingMeetings();
                } else if (aFilter != null) {
                    meetings = CalendarEventManager.getInstance(mContext).findMeetingsByText(aFilter);
                }
                final MeetingDAO.MeetingCursor meetingCursor = meetings;

                // The cursor is read through getMeeting, so the cursor passed in must be a
                // MeetingCursor or null.
                return doInBackgroundFinished(new SearchResultSet<MeetingDAO.MeetingEvent>(meetingCursor, 2) {
                    @Override
                    protected MeetingDAO.MeetingEvent populateObject() {
                        MeetingDAO.MeetingCursor cursor = (MeetingDAO.MeetingCursor) getCursor();
                        if (cursor != null) {
                            return cursor.getMeeting();
                        }
                        return null;
                    }

                    @Override
                    public String[] getColumnNames() {
                        // Qualified with MeetingQueryTask.this because the anonymous class has no
                        // DISPLAY_NAMES of its own. The task's field is already set at
                        // construction, before doInBackground runs.
                        return MeetingQueryTask.this.DISPLAY_NAMES;
                    }
                });
            }
            else {
                // We won't search the Meeting database if the READ_CALENDARS permission is
                // not allowed.
                return doInBackgroundFinished(new SearchResultSet<MeetingDAO.MeetingEvent>(null, 2) {
                    @Override
                    protected MeetingDAO.MeetingEvent populateObject() {
                        // With no cursor there is nothing to read, so each lookup yields null.
                        return null;
                    }

                    @Override
                    public String[] getColumnNames() {
                        return MeetingQueryTask.this.DISPLAY_NAMES;
                    }
                });
            }
        }

        @Override
        protected void onPostExecute(SearchResultSet<?> queryResult) {

            if (mListener != null) {
                // The listener gets the search type, the request id from doSearch and the result
                // set; the last argument is always null.
                mListener.onSearchComplete(mSearchType, mReqId, queryResult, null);
            }
        }

        /**
         * Column names returned by both result sets that doInBackground can build.
         */
        private final String[] DISPLAY_NAMES = new String[] { "_id", "title", "meeting" };
    }
}
