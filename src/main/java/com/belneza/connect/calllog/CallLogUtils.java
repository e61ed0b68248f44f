/*
 * Turns a CASResult that holds parallel lists, one per call log field, into CallLogItem objects by
 * pairing the entries at the same index.
 */
package com.belneza.connect.calllog;

import com.belneza.cas.network.CASResult;
import com.belneza.cas.utils.CallLogParty;

import java.util.ArrayList;

public class CallLogUtils {
    /**
     * Returns a new list with one item per entry in CallLogIds, in the same order, and returns an
     * empty list when there are no ids.
     */
    public static ArrayList<CallLogItem> parseCallLogItemsFromCASResult(CASResult result) {
        ArrayList<CallLogItem> callLogItems = new ArrayList<CallLogItem>();
        // The id list sets the item count, so every other list is indexed up to that count and
        // must be at least as long, or get(i) throws.
        ArrayList<Long> callLogIdList = (ArrayList<Long>) result.get("CallLogIds");
        int itemCount = callLogIdList.size();
        if (itemCount > 0) {
            // The other lists are fetched only when at least one id exists, so an empty result
            // needs only CallLogIds to be present.
            ArrayList<Integer> callLogTypeList = (ArrayList<Integer>) result.get("CallLogTypes");
            ArrayList<Long> callLogTimeStartList = (ArrayList<Long>) result.get("CallLogTimeStarts");
            ArrayList<Integer> callLogDurationList = (ArrayList<Integer>) result.get("CallLogDurations");
            ArrayList<ArrayList<CallLogParty>> callLogPartiesList = (ArrayList<ArrayList<CallLogParty>>) result.get("CallLogParties");
            for (int i = 0; i < itemCount; ++i) {
                // Each cast unboxes a wrapper, so a null element in any of these lists throws
                // NullPointerException.
                long callLogId = (long) callLogIdList.get(i);
                int callLogType = (int) callLogTypeList.get(i);
                long callLogTimeStart = (long) callLogTimeStartList.get(i);
                int callLogDuration = (int) callLogDurationList.get(i);
                ArrayList<CallLogParty> callLogParties = callLogPartiesList.get(i);
                CallLogItem callLogItem = new CallLogItem();
                callLogItem.setId(callLogId);
                callLogItem.setCallType(callLogType);
                callLogItem.setTimeStart(callLogTimeStart);
                callLogItem.setDuration(callLogDuration);
                // The parties list from the result is stored by reference, so the item and the
                // result share it.
                callLogItem.setParties(callLogParties);
                callLogItems.add(callLogItem);
            }
        }
        return callLogItems;
    }
}
