/*
 * Pairs one main CallLogItem with a list of further items, which starts empty.
 */
package com.belneza.connect.calllog;

import java.util.ArrayList;

public class CallHistoryItem
{
    public ArrayList<CallLogItem> otherItems = new ArrayList();

    public CallLogItem mainItem;
}
