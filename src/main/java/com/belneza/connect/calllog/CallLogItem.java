/*
 * Holds one call log record (id, call type, start time, duration and the parties on the call) as a
 * SearchEntry. It also builds display strings by joining the parties' names or numbers with
 * commas, and falls back to a localized unknown string when the joined text is blank.
 */
package com.belneza.connect.calllog;

import android.content.Context;
import android.text.TextUtils;

import com.belneza.cas.utils.CallLogParty;
import com.belneza.connect.R;
import com.belneza.connect.search.SearchEntry;

import java.util.ArrayList;

public class CallLogItem extends SearchEntry
{
    private long mId;
    private int mCallType;
    private long mTimeStart;
    private int mDuration;
    /**
     * Starts as an empty list so both display methods work before setParties is called; setParties
     * replaces the reference without copying, and a null list would make size() throw in the
     * display methods.
     */
    private ArrayList<CallLogParty> mParties = new ArrayList<CallLogParty>();

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public int getCallType() {
        return mCallType;
    }

    public void setCallType(int callType) {
        this.mCallType = callType;
    }

    public long getTimeStart() {
        return mTimeStart;
    }

    public void setTimeStart(long timeStart) {
        this.mTimeStart = timeStart;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public ArrayList<CallLogParty> getParties() {
        return mParties;
    }

    public void setParties(ArrayList<CallLogParty> parties) {
        this.mParties = parties;
    }

    /**
     * Joins names in list order with ", " between them, but not after the last; for example,
     * parties named Ann and Bob give "Ann, Bob". With no parties, or a single party whose name is
     * empty or whitespace, the trimmed text is empty and R.string.unknown is returned instead.
     */
    public String getDisplayName(Context context) {
        String text = "";
        int partiesCount = mParties.size();
        for (int i=0; i < partiesCount; ++i) {
            text += mParties.get(i).name;
            if (i < partiesCount - 1) {
                text += ", ";
            }
        }
        text = text.trim();
        if (TextUtils.isEmpty(text)) {
            text = context.getString(R.string.unknown);
        }
        return text;
    }

    /**
     * Works like getDisplayName but joins the number fields; for example, two numbers 100 and 200
     * give "100, 200", and an empty party list returns the unknown string.
     */
    public String getDisplayNumber(Context context) {
        String text = "";
        int partiesCount = mParties.size();
        for (int i=0; i < partiesCount; ++i) {
            text += mParties.get(i).number;
            if (i < partiesCount - 1) {
                text += ", ";
            }
        }
        text = text.trim();
        if (TextUtils.isEmpty(text)) {
            text = context.getString(R.string.unknown);
        }
        return text;
    }
}
