/*
 * Holds the call log fetched from the server and offers grouped and filtered views of it, along
 * with commands to reset the missed-call count and to delete call records. Each server operation
 * keeps at most one command object in its field: a new request is refused while the previous one
 * is still alive, and the matching abort method stops it and nulls the field. GetCallLogListener
 * adds each received page to mTempCallLogItems. While mKeepGettingCallLogFromServer stays true it
 * requests the next page, and it publishes a copy into mCallLogItems and a grouped
 * mCallHistoryList. cleanCallLogDataAndCommand stops paging, empties all three lists and aborts
 * all three commands.
 */
package com.belneza.connect.manager;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.android.AndroidSessionHost;
import com.belneza.cas.network.command.CallLogDeleteCommand;
import com.belneza.cas.network.command.CallLogGetCommand;
import com.belneza.cas.network.command.CallLogResetMissedCallCountCommand;
import com.belneza.connect.calllog.CallHistoryItem;
import com.belneza.connect.calllog.CallLogItem;
import com.belneza.connect.calllog.CallLogUtils;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.util.CommonUtils;

import java.util.ArrayList;

public class CallLogManager {
    private static final int FILTER_TYPE_INCOMING_CALL = 1;
    private static final int FILTER_TYPE_OUTGOING_CALL = 0;
    private static final int FILTER_TYPE_MISSED_CALL = 2;
    private static final int FILTER_TYPE_REDIRECTED_CALL = 4;
    private static final int FILTER_TYPE_ALL_CALLS = -1;

    /**
     * Limit on accumulated items; it is checked only after a whole page is appended, so the total
     * can pass 1000 by up to one page.
     */
    private static final int EXPECTED_RECORDS_MAX_LENGTH = 1000;

    public static final boolean mIsSupportCallLogSync = false;
    public static final boolean mIsSupportDeleteCallLog = false;

    private static CallLogManager mInstance = null;

    private boolean mKeepGettingCallLogFromServer = false;

    private CallLogGetCommand mCallLogGetCommand = null;
    private CallLogResetMissedCallCountCommand mCallLogResetMissedCallCountCommand = null;
    private CallLogDeleteCommand mCallLogDeleteCommand = null;

    private GetCallLogListener mGetCallLogListener = new GetCallLogListener();
    private ResetMissedCallCountListener mResetMissedCallCountListener = new ResetMissedCallCountListener();
    private DeleteCallLogListener mDeleteCallLogListener = new DeleteCallLogListener();

    /**
     * Everything received so far, including pages not yet published; readers only see
     * mCallLogItems, which is a clone of this list taken at publish time.
     */
    private ArrayList<CallLogItem> mTempCallLogItems = new ArrayList<CallLogItem>();
    private ArrayList<CallLogItem> mCallLogItems = new ArrayList<CallLogItem>();
    private ArrayList<CallHistoryItem> mCallHistoryList = new ArrayList<CallHistoryItem>();

    /**
     * Creates the shared instance on first use and returns the same one afterwards.
     */
    public static CallLogManager getInstance() {
        if (mInstance == null) {
            mInstance = new CallLogManager();
        }

        return mInstance;
    }

    public void cleanCallLogDataAndCommand() {
        mKeepGettingCallLogFromServer = false;

        mCallHistoryList.clear();
        mCallLogItems.clear();
        mTempCallLogItems.clear();

        abortGetCallLogCommand();
        abortResetMissedCallCountCommand();
        abortDeleteCallLogCommand();
    }

    /**
     * Returns the field itself, not a copy, so cleanCallLogDataAndCommand clearing it in place
     * empties any list a caller is holding.
     */
    public ArrayList<CallHistoryItem> getAllCallHistoryList() {
        return mCallHistoryList;
    }

    /**
     * Scans the published items for an exact call-type match, then groups the matches; a type with
     * no items gives groupCallLogItems an empty list.
     */
    public ArrayList<CallHistoryItem> getCallHistoryItemsByType(int callType) {
        ArrayList<CallLogItem> filteredCallLog = new ArrayList<CallLogItem>();

        int totalItemsCount = mCallLogItems.size();
        for (int i = 0; i < totalItemsCount; i++) {
            CallLogItem item = mCallLogItems.get(i);
            if (item.getCallType() == callType) {
                filteredCallLog.add(item);
            }
        }

        return CommonUtils.groupCallLogItems(filteredCallLog);
    }

    /**
     * Linear scan of the published items; returns the first item whose id matches, or null if none
     * does.
     */
    public CallLogItem getCallLogById(long logAccessKey) {
        for (CallLogItem item : mCallLogItems) {
            if (item.getId() == logAccessKey) {
                return item;
            }
        }

        return null;
    }

    public boolean getCallLogsFromServer(boolean reloadAll) {
        // Call log sync is not supported.
        return false;
    }

    /**
     * Returns false without sending when there is no session host or a get command is still
     * running; returns true only after a new command has been sent with the given start time.
     */
    private boolean continueGetCallLogsFromServer(long timeStart) {
        if (AndroidSessionHost.getInstance() == null) {
            return false;
        }

        if (mCallLogGetCommand != null && mCallLogGetCommand.isAlive()) {
            return false;
        }

        mCallLogGetCommand = new CallLogGetCommand();
        mCallLogGetCommand.getCallLogs(AndroidSessionHost.getInstance(), mGetCallLogListener, timeStart);

        return true;
    }

    /**
     * Same guard as the other requests: it needs a session host and refuses while a previous reset
     * command is alive.
     */
    public boolean resetMissedCallCount() {
        if (AndroidSessionHost.getInstance() == null) {
            return false;
        }

        if (mCallLogResetMissedCallCountCommand != null
                && mCallLogResetMissedCallCountCommand.isAlive()) {
            return false;
        }

        mCallLogResetMissedCallCountCommand = new CallLogResetMissedCallCountCommand();
        mCallLogResetMissedCallCountCommand.reset(AndroidSessionHost.getInstance(),
                mResetMissedCallCountListener);

        return true;
    }

    /**
     * The id list is passed to the command as given; the result arrives later in
     * DeleteCallLogListener.
     */
    public boolean deleteCallLogs(ArrayList<Long> cdrIdsTobeDeleted) {
        if (AndroidSessionHost.getInstance() == null) {
            return false;
        }

        if (mCallLogDeleteCommand != null && mCallLogDeleteCommand.isAlive()) {
            return false;
        }

        mCallLogDeleteCommand = new CallLogDeleteCommand();
        mCallLogDeleteCommand.delete(AndroidSessionHost.getInstance(), mDeleteCallLogListener,
                cdrIdsTobeDeleted);

        return true;
    }

    /**
     * Nulls the field even when the command was not alive, so the next request always builds a
     * fresh command.
     */
    public void abortGetCallLogCommand() {
        if (mCallLogGetCommand != null && mCallLogGetCommand.isAlive()) {
            mCallLogGetCommand.abort();
        }

        mCallLogGetCommand = null;
    }

    public void abortResetMissedCallCountCommand() {
        if (mCallLogResetMissedCallCountCommand != null
                && mCallLogResetMissedCallCountCommand.isAlive()) {
            mCallLogResetMissedCallCountCommand.abort();
        }

        mCallLogResetMissedCallCountCommand = null;
    }

    public void abortDeleteCallLogCommand() {
        if (mCallLogDeleteCommand != null && mCallLogDeleteCommand.isAlive()) {
            mCallLogDeleteCommand.abort();
        }

        mCallLogDeleteCommand = null;
    }

    private class GetCallLogListener implements ICASResponseListener {
        @Override
        public void commandResponseSuccess(CASResult casResult) {
            // Clearing the finished command first is needed because continueGetCallLogsFromServer
            // below refuses to send while the field holds a live command.
            abortGetCallLogCommand();

            boolean needUpdateUI;

            ArrayList<CallLogItem> callLogItems =
                        CallLogUtils.parseCallLogItemsFromCASResult(casResult);

            int oldCount = mTempCallLogItems.size();
            needUpdateUI = (oldCount == 0);

            // An empty page ends paging; otherwise the page is appended and paging also ends once
            // the cap is reached.
            if (callLogItems.size() == 0) {
                mKeepGettingCallLogFromServer = false;
            } else {
                mTempCallLogItems.addAll(callLogItems);

                if (mTempCallLogItems.size() >= EXPECTED_RECORDS_MAX_LENGTH) {
                    mKeepGettingCallLogFromServer = false;
                }
            }

            if (mKeepGettingCallLogFromServer) {
                // The next page is requested with the start time of the last accumulated item
                // minus one as its starting point.
                CallLogItem lastItem = mTempCallLogItems.get(mTempCallLogItems.size() - 1);
                long timeStart = lastItem.getTimeStart() - 1;
                continueGetCallLogsFromServer(timeStart);
            }

            // Refresh on the first page, when fetching stops, or once enough new items have arrived.
            needUpdateUI = needUpdateUI ||
                    (!mKeepGettingCallLogFromServer ||
                    mTempCallLogItems.size() > mCallLogItems.size() + 100);

            // Example: published 300 items, temp 450 while paging continues; 450 > 300 + 100, so
            // the lists are rebuilt. With temp 380 they would not be, unless this was the first
            // page.
            if (needUpdateUI) {
                generateCallHistoryListAndNotifyUI();
            }
        }

        /**
         * Clones the temp list so that later pages appended to it do not change the published
         * list; only the two published lists are rebuilt here.
         */
        private void generateCallHistoryListAndNotifyUI() {
            mCallLogItems = (ArrayList<CallLogItem>)mTempCallLogItems.clone();
            mCallHistoryList = CommonUtils.groupCallLogItems(mCallLogItems);
        }

        @Override
        public void commandResponseFail(CASException exception) {
            AxLog.w("CallLogManager.ResetMissedCallCountListener."
                    + "commandResponseFail(): e=%s\n",
                    exception.getMessage());

            abortGetCallLogCommand();

            // A failure ends paging, but pages already received are still published.
            mKeepGettingCallLogFromServer = false;
            if (mTempCallLogItems.size() > 0) {
                generateCallHistoryListAndNotifyUI();
            }
        }
    }

    private class ResetMissedCallCountListener implements ICASResponseListener {
        @Override
        public void commandResponseSuccess(CASResult casResult) {
            abortResetMissedCallCountCommand();
        }

        @Override
        public void commandResponseFail(CASException casException) {
            AxLog.w("CallLogManager.ResetMissedCallCountListener."
                    + "commandResponseFail(): e=%s\n",
                    casException.getMessage());

            abortResetMissedCallCountCommand();
        }
    }

    private class DeleteCallLogListener implements ICASResponseListener {
        @Override
        public void commandResponseSuccess(CASResult casResult) {
            abortDeleteCallLogCommand();

            // The response field is read as an Integer; only the value 0 triggers the reload
            // below.
            int responseDeleteResponse = ((Integer)casResult.get(
                    "responseDeleteResponse")).intValue();

            if (responseDeleteResponse == 0) {
                // Force reload call logs again.
                getCallLogsFromServer(true);
            }
        }

        @Override
        public void commandResponseFail(CASException casException) {
            AxLog.w("CallLogManager.DeleteCallLogListener."
                    + "commandResponseFail(): e=%s\n",
                    casException.getMessage());

            abortDeleteCallLogCommand();
        }
    }
}
