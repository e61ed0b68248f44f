/*
 * Requests one page of call-history records and turns the reply into five parallel lists stored
 * under the kCmdResponse keys, where index i in each list describes the same record. getCallLogs
 * builds the request and calls start, run sends it through ProcessCAS.runFG, and onSuccess parses
 * the "records" table. A parse error still ends in commandResponseSuccess, with a result that
 * lacks the lists.
 */
package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;
import com.belneza.cas.utils.CallLogParty;

import java.util.ArrayList;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class CallLogGetCommand extends NetworkCommand
{
	protected ISessionHost mHost;
	protected ICASResponseListener mListener;
	
	private JSONObject mCommand;
	
	public static final String kCmdResponseCallLogTypes = "CallLogTypes";
	public static final String kCmdResponseCallLogIDs = "CallLogIds";
	public static final String kCmdResponseCallLogTimeStarts = "CallLogTimeStarts";
	public static final String kCmdResponseCallLogDurations = "CallLogDurations";
	public static final String kCmdResponseCallLogParties = "CallLogParties";
	
	public CallLogGetCommand ()
	{
		mCommand = null;
		mListener = null;
		mHost = null;
	}
	
	/**
	 * fetchSessionID is sent as "timelabel-begin", and the page is capped at 50 records.
	 */
	public void getCallLogs (ISessionHost aHost, ICASResponseListener aListener, long fetchSessionID)
	{
		mListener = aListener;
		mHost = aHost;
		
		mCommand = new JSONObject();
		try
		{
			
			mCommand.put("topic", "history");
			mCommand.put("message", "get-recs");
			
			// "max" caps the page at 50 records.
			mCommand.put("max", 50);
			mCommand.put("timelabel-begin", fetchSessionID);
			mCommand.put("forward", false);

			mCommand.put("timestamp", getTimestamp());
			mCommand.put("sequence-id", mHost.getSequenceID());
		}
		catch (Exception e)
		{
			mHost.getLogger().e("CallLogGetCommand.getCallLogs()",  "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString() );
			return;
		}
				
		this.start();
	}
	
	public void run ()
	{
		mHost.getLogger().d("CallLogGetCommand.run()", "mCommand=" + mCommand.toString());
		ProcessCAS.runFG(mHost, this, mCommand.toString());
	}
	
	public void onSuccess (JSONObject response)
	{
		if (isAborting())
		{
			return;
		}

		CASResult result = new CASResult();
		
		ArrayList<Long> recIDs = new ArrayList<Long>();
		ArrayList<Integer> recTyps = new ArrayList<Integer>();
		ArrayList<Long> recTimeStart = new ArrayList<Long>();
		ArrayList<Integer> recDuration = new ArrayList<Integer>();
		ArrayList<ArrayList<CallLogParty>> recParties= new ArrayList<ArrayList<CallLogParty>>();
		
		try
		{
			JSONArray records = response.getJSONArray("records");
			int recLen = records.length();
			
			// row 0 is the header
			for (int i=1; i<recLen; ++i)
			{
				JSONArray rec = records.getJSONArray(i);
				
				// Columns are read by fixed position: 0 id, 2 type, 3 start time, 4 duration and
				// 12 the party table. The other columns are ignored.
				long cid = rec.getLong(0);
				int typ = rec.getInt(2);
				long timeStart = rec.getLong(3);
				int duration = rec.getInt(4);
				
				JSONArray parties = rec.getJSONArray(12);
				int partyLen = parties.length();
				ArrayList<CallLogParty> participants = new ArrayList<CallLogParty>();
				// The party table also starts with a header row, so parsing begins at 1.
				for (int i1 = 1; i1 < partyLen; ++i1)
				{
					JSONArray partyRecord = parties.getJSONArray(i1);
					
					String partyName = partyRecord.getString(0);
					// The placeholder name is replaced by the value in column 1 of the party row.
					if ("_NamePlaceholder_".equalsIgnoreCase(partyName))
					{
						partyName = partyRecord.getString(1);
					}
					
					String partyNumber = partyRecord.getString(2);
					CallLogParty party = new CallLogParty();
					party.name = partyName;
					party.number = partyNumber;
					participants.add(party);
				}
				
				// All five lists grow together only after a row has fully parsed, which keeps them
				// the same length.
				recIDs.add(cid);
				recTyps.add(typ);
				recTimeStart.add(timeStart);
				recDuration.add(duration);
				recParties.add (participants);
			}
			
			// recLen counts the header row, so it is one more than the number of records parsed.
			mHost.getLogger().d("CallLogGetCommand.onSuccess()", "contacts len=" + recLen);

			// These puts come after the loop, so a bad row anywhere leaves the result without any
			// lists.
			result.put(kCmdResponseCallLogIDs, recIDs);
			result.put(kCmdResponseCallLogTypes, recTyps);
			result.put(kCmdResponseCallLogTimeStarts, recTimeStart);
			result.put(kCmdResponseCallLogDurations, recDuration);
			result.put(kCmdResponseCallLogParties, recParties);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			mHost.getLogger().d("CallLogGetCommand.onSuccess()", " - parse error:" + e.getMessage());
		}
		{
			// Runs after both the try and the catch, so the listener is told success even after a
			// parse error.
			mListener.commandResponseSuccess(result);
		}
	}

	public void onFailure (CASException e)
	{
		if (isAborting())
		{
			return;
		}

		mListener.commandResponseFail(e);
	}
}
