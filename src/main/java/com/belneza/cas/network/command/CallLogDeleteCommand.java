/*
 * Sends a "history" request that deletes either every call-log record or a given list of record
 * ids, and reports the server's response code and details. delete builds the JSON and calls start;
 * run sends it through ProcessCAS.runFG; onSuccess or onFailure then reports to the listener
 * unless the command is aborting.
 */
package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import java.util.ArrayList;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class CallLogDeleteCommand extends NetworkCommand
{
	protected ISessionHost mHost;
	protected ICASResponseListener mListener;
	
	private JSONObject mCommand;
	
	public static final String kCmdResponseDeleteResponse = "responseDeleteResponse";
	public static final String kCmdResponseDeleteResponseDetails = "responseDeleteDetails";
	
	public CallLogDeleteCommand ()
	{
		mCommand = null;
		mListener = null;
		mHost = null;
	}
	
	public void delete (ISessionHost aHost, ICASResponseListener aListener, ArrayList<Long> recIDs)
	{
		mListener = aListener;
		mHost = aHost;
		
		mCommand = new JSONObject();
		// a null list deletes every record
		boolean bDeleteAll = (recIDs == null);
		
		try
		{
			mCommand.put("topic", "history");
			if (bDeleteAll)
			{
				mCommand.put("message", "delete-all");
			}
			else
			{
				// The ids are sent as a single string rather than a JSON array: ids 12 and 34
				// become "[12,34]", and an empty list becomes "[]".
				String ids = new String ("[");
				
				for (int i = 0, sz = recIDs.size(); i < sz; ++i)
				{
					ids += String.valueOf(recIDs.get(i));
					if (i < sz - 1)
					{
						ids += ",";
					}
				}
				ids += "]";
				
				mCommand.put("message", "delete-recs");
				mCommand.put("recids", ids);
			}
		}
		catch (Exception e)
		{
			// On a build error the command is logged and never started, and the listener is not
			// called.
			mHost.getLogger().e("CallLogDeleteCommand.getCallLogs()",  "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString() );
			return;
		}
		
		this.start();
	}
	public void run ()
	{
		mHost.getLogger().d("CallLogDeleteCommand.run()", "mCommand=" + mCommand.toString());
		ProcessCAS.runFG(mHost, this, mCommand.toString());
	}
	
	public void onSuccess (JSONObject response)
	{
		if (isAborting())
		{
			return;
		}

		CASResult result = new CASResult();
		
		try
		{
			// Both values are read before either one is stored, so a missing "details" leaves the
			// result with neither key, yet the listener still gets a success.
			int restp = response.getInt("response");
			String details = response.getString("details");
			
			result.put(kCmdResponseDeleteResponse, restp);
			result.put(kCmdResponseDeleteResponseDetails, details);
			
			mHost.getLogger().d("CallLogDeleteCommand.run()", "response=" + restp + " - details=" + details + "\n");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			mHost.getLogger().d("CallLogDeleteCommand.onSuccess()", " - parse error:" + e.getMessage());
		}
		{
			// This block runs after both the try and the catch, so a parse error still reports
			// success with whatever the result holds.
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
