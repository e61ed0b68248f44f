package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;
import com.belneza.cas.network.StringToObjectHash;

import java.util.Vector;

import org.json.me.JSONObject;

/**
 * A CAS command to request the list of Meet-Me conferences.
 * 
 */
public class ConferencesCommand extends NetworkCommand {
	/** Everything is a-okay. */
	public static final int kConferencesStatusSuccess = 0;

    /** Number of times the send command should be retried on a failure. */
    public static final int kConferencesRetryCount = 2;

    ///////////////// ConfRecord Information /////////////////
    /** The result has conferences. It is a vector with kTotalConfRecFields key:value pairs. */
    public static final String kConferenceResponseRecords = "cRecords";

    /** Number of expected fields in a ConfRecord. */
    public static final int kTotalConferenceRecFields = 10;

    /** Name prefix of the ConfID for a particular ConfRecord. */
    public static final String kConferenceRecConfID = "cRecConfID";

    /** The Name of the Conference Call. */
    public static final String kConferenceRecName = "cRecName";

    /** The conference host name. */
    public static final String kConferenceRecHost = "cRecHost";

    /** The type of the Conference. */
    public static final String kConferenceRecType = "cRecType";

    /** The date/time of the Conference. */
    public static final String kConferenceRecAppleTime = "cRecAppleTime";

    /** The physical location of the Conference. */
    public static final String kConferenceRecLocation = "cRecLocation";

    /** Conference in progress. */
    public static final String kConferenceRecInProgress = "cRecInProgress";

    /**  Conference Type: In Progress. */
    public static final int kConferenceInProgress = 0;
    
    /** The URL to directly access the conference. */
    public static final String kConferenceRecURL = "cRecURL";

    /** The extension number. */
    public static final String kConferenceRecExtension = "cRecExtension";

    /** The local access number. */
    public static final String kConferenceRecLocal = "cRecLocal";

    /** The conference code. */
    public static final String kConferenceRecCode = "cRecCode";
    
    /** Default filter */
    public static final int kConferenceAll = 0;
    public static final int kConferenceToday = 0;
  /** The command request. */
    private JSONObject mCommand = null;
 
	/** Used to report results of the command back to the GUI. */
	protected ICASResponseListener mListener = null;

	/** Used to get command ID, sequence ID, and Logger. */
	protected ISessionHost mHost = null;
	
    /**
     * Constructor.
     */
    public ConferencesCommand() {
    	// nothing to do here.
    }

    /**
     * Start a command from the UI, starting at conference id "0".
     * @param host ISessionHost used to make sure objects are copied quickly.
     * @param callback ICASResponseListener to forward events to.
     * @param startPattern The e-mail address sent with the request.
     * @param max The maximum number of conferences to request.
     */
    public void getConferences(ISessionHost host,
    ICASResponseListener callback,String startPattern, int max) {
    	// Delegates with a start conference id of "0", so the request begins at the first
    	// conference.
    	getConferences(host,callback,startPattern,"0",max);
    }
    /**
     * Start a command from the UI.
     * @param host ISessionHost used to make sure objects are copied quickly.
     * @param callback ICASResponseListener to forward events to.
     * @param startPattern The e-mail address sent with the request.
     * @param confId The start conference id.
     * @param max The maximum number of conferences to request.
     */
    public void getConferences(ISessionHost host,
    ICASResponseListener callback, String startPattern, String confId, int max) {        
        //////////////////////////////////////////////////
        // Preflight
        //////////////////////////////////////////////////

		mListener = callback;
		// Listener and host are stored before the request is built because run(), onSuccess() and
		// onFailure() read them later from these fields on the command's own thread.
		mHost = host;
		
        // Concatenating with "" turns a null confId into the text "null" rather than putting null
        // into the request; any other string passes through unchanged.
        confId = "" + confId;

        //////////////////////////////////////////////////
        // Build command
        //////////////////////////////////////////////////
        mCommand = new JSONObject();

        try {
            mCommand.put("topic", "ucb");
            mCommand.put("message", "get-conferences");
            mCommand.put("email-address", startPattern);
            // filter-type is always 0, the value of kConferenceAll, whatever the caller passes.
            mCommand.put("filter-type", new Integer(0)); // Always all conferences
            mCommand.put("conf-id", confId);
            mCommand.put("max", new Integer(max));
            mCommand.put("forward", new Boolean(false));
            // Client id, timestamp and sequence id are taken when the request is built, not when
            // it is sent.
            mCommand.put("self-identification", host.getClientID());
            mCommand.put("timestamp", getTimestamp());
            mCommand.put("sequence-id", host.getSequenceID());
        }
        catch (Exception e) {
           	// If building the request throws, the thread is never started, so the listener gets
           	// neither a success nor a failure.
           	mHost.getLogger().e("ConferencesCommand.getConferences()", "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString());
           	return;
        }
        
        // A Thread can be started only once, so each ConferencesCommand instance serves a single
        // request.
        this.start();
    }

    /**
     * Main method of thread. Run the command as asynchronous command in a thread of its own.
     */
    public void run() {
    	mHost.getLogger().d("ConferencesCommand.run()", "mCommand=" + mCommand.toString());
    	// The request goes out as the JSON text of mCommand built in getConferences().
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
    		// After abort() has set the flag, the listener is not called at all.
    		return;
    	}
    	
    	mHost.getLogger().d("ConferencesCommand.onSuccess()", "result=" + result.toString());
     	CASResult cmdResponse = new CASResult();

     	// The command id lets a shared listener tell which command this response belongs to.
     	cmdResponse.put(kCmdResponseCommand, kCmdConferences);
        cmdResponse.put(kCmdResponseStatus, kConferencesStatusSuccess);

        Vector cRecords = new Vector();
        //fill with dummy values.
        StringToObjectHash cRecord1 = new StringToObjectHash();
        cRecord1.put(kConferenceRecConfID,"confID");
        cRecord1.put(kConferenceRecName,"Team Meeting");
        cRecord1.put(kConferenceRecHost,"Alex Morgan");
        cRecord1.put(kConferenceRecType, new Integer(1));
        cRecord1.put(kConferenceRecAppleTime, " <apple time>");
        cRecord1.put(kConferenceRecLocation,"Whistler");
        cRecord1.put(kConferenceRecInProgress,new Boolean(true));
        cRecord1.put(kConferenceRecURL,"https://conferences.example/conference/9622829");
        cRecord1.put(kConferenceRecExtension,"4200");
        cRecord1.put(kConferenceRecLocal,"15550100100");
        cRecord1.put(kConferenceRecCode,"9622829");
        cRecords.addElement(cRecord1);
        
        // Records go in as a Vector of StringToObjectHash, one per conference, each keyed by the
        // kConferenceRec names.
        cmdResponse.put(kConferenceResponseRecords, cRecords);        	       
     	//////////////////////////////////////////////////
           // Call back
           //////////////////////////////////////////////////
           mListener.commandResponseSuccess(cmdResponse);
       }

    /**
     * Process a failure of the command.
     * @param ex What went wrong.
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
