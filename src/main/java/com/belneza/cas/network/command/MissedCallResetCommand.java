package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import org.json.me.JSONObject;

/**
 * A CAS command reset missed call count.
 * 
 */
public class MissedCallResetCommand extends NetworkCommand {
	/** Everything is a-okay. */
	public static final int kMissedCallResetStatusSuccess = 0;
	
	/** The command request. */
    private JSONObject mCommand = null;

	/** Used to report results of the command back to the GUI. */
	protected ICASResponseListener mListener = null;
	
	/** Used to get command ID, sequence ID, and Logger. */
	protected ISessionHost mHost = null;

    /**
     * Constructor.
     */
    public MissedCallResetCommand() {
    	// nothing to do here.
    }

    /**
     * Issue the command.
	 * @param host ISessionHost used to make sure objects are copied quickly.
	 * @param callback ICASResponseListener to forward events to.
     */
    public void clearMissedCalls(ISessionHost host, ICASResponseListener callback) {        
        //////////////////////////////////////////////////
        // Preflight
        //////////////////////////////////////////////////
		mListener = callback;
		// Stored before the request is built because run() and the callbacks read these fields on
		// the command's thread.
		mHost = host;
        //////////////////////////////////////////////////
        // Build command
        //////////////////////////////////////////////////
        mCommand = new JSONObject();
        try {
            mCommand.put("topic", "tel");
            mCommand.put("message", "reset-missed-call-count");
            mCommand.put("self-identification", host.getClientID());
            mCommand.put("timestamp", getTimestamp());
            mCommand.put("sequence-id", host.getSequenceID());
        }
        catch (Exception e) {
           	// If building the request throws, the thread is not started and the listener is never
           	// called.
           	mHost.getLogger().e("MissedCallResetCommand.clearMissedCalls()", "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString());
           	return;
        }
        // A Thread can be started only once, so each instance sends one reset.
        this.start();
    }

    /**
     * Main method of the thread. Sends the command to the CAS.
     */
    public void run() {
    	mHost.getLogger().d("MissedCallResetCommand.run()", "mCommand=" + mCommand.toString());
    	ProcessCAS.runFG(mHost, this, mCommand.toString());
    }

    /**
     * Process a successful result from the CAS.
     * @param result The result from the CAS.
     */
    public void onSuccess(JSONObject result) {
    	//////////////////////////////////////////////////
        // If we are aborting or have aborted, don't complete this.
        //////////////////////////////////////////////////
    	if (isAborting()) {
    		return;
    	}

     	// The result body is not inspected; any result reaching onSuccess reports
     	// kMissedCallResetStatusSuccess.
     	CASResult cmdResponse = new CASResult();

     	cmdResponse.put(kCmdResponseCommand, kCmdMissedCallReset);
        cmdResponse.put(kCmdResponseStatus, kMissedCallResetStatusSuccess);
       
     	//////////////////////////////////////////////////
        // Call back
        //////////////////////////////////////////////////
        mListener.commandResponseSuccess(cmdResponse);
    }

    /**
     * Process a failure of the command.
     * @param ex what went wrong.
     */
    public void onFailure(CASException ex) {
    	//////////////////////////////////////////////////
        // If we are aborting or have aborted, don't complete this.
        //////////////////////////////////////////////////
    	if (isAborting()) {
    		return;
    	}

		// The failure is passed to the listener unchanged.
		mListener.commandResponseFail(ex);
	}
}
