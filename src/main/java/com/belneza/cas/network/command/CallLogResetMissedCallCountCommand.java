/*
 * Sends a "tel" reset-missed-call-count request and reports the numeric "response" value under
 * kCmdResponseResetMissedCallResponse. reset builds the JSON and calls start, run sends it through
 * ProcessCAS.runFG, and onSuccess or onFailure reports to the listener unless the command is
 * aborting.
 */
package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class CallLogResetMissedCallCountCommand extends NetworkCommand
{
	protected ISessionHost mHost;
	protected ICASResponseListener mListener;
	
	private JSONObject mCommand;
	
	public static final String kCmdResponseResetMissedCallResponse = "resetMissedCallResponse";
	
	public CallLogResetMissedCallCountCommand ()
	{
		mCommand = null;
		mListener = null;
		mHost = null;
	}
	
	public void reset (ISessionHost aHost, ICASResponseListener aListener)
	{
		mListener = aListener;
		mHost = aHost;
		
		mCommand = new JSONObject();
		try
		{
			mCommand.put("topic", "tel");
			mCommand.put("message", "reset-missed-call-count");

			mCommand.put("timestamp", getTimestamp());
			mCommand.put("sequence-id", mHost.getSequenceID());
		}
		catch (Exception e)
		{
			// On a build error the command is logged and never started, and the listener is not
			// called.
			mHost.getLogger().e("CallLogResetMissedCallCountCommand.getCallLogs()",  "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString() );
			return;
		}
		
		
		this.start();
	}
	
	public void run ()
	{
		mHost.getLogger().d("CallLogResetMissedCallCountCommand.run()", "mCommand=" + mCommand.toString());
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
			// If "response" is missing, the result stays empty and success is still reported
			// below.
			int restp = response.getInt("response");
			
			result.put(kCmdResponseResetMissedCallResponse, restp);
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			mHost.getLogger().d("CallLogResetMissedCallCountCommand.onSuccess()", " - parse error:" + e.getMessage());
		}
		{
			// Runs whether or not parsing failed.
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
