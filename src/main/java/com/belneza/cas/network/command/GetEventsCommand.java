package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

/**
 * A CAS command to request a list of events such as voicemail URL from CAS.
 * 
 */
public class GetEventsCommand extends NetworkCommand {

	/** The result url is present. */
	public static final String kCmdResponseVoicemailURL = "voicemailURL";
	
	/** The result vm messages including the mailbox online event is present. */
	public static final String kCmdResponseVoicemailOnline = "voicemailOnline";
	
	/** The result vm messages including the mailbox modified event is present. */
	public static final String kCmdResponseVoicemailModified = "voicemailModified";
	/** The ids of the modified vm messages. */
	public static final String kCmdResponseVoicemailModifiedMessages = "voicemailModifiedMessages";	

    /** It completed. */
	public static final String kCmdResponseTelCompletion = "telCompletion";
	/** The device is changed. */
	public static final String kCmdResponseTelDeviceChange = "telDeviceChange";
	
	/** Everything is a-okay. */
	public static final int kGetEventsStatusSuccess = 0;

	/** Failure requesting events. */
	public static final int kGetEventsStatusFail = 1501;

	/** Used to report results of the command back to the GUI. */
	protected ICASResponseListener mListener = null;

	/** Used to get command ID, sequence ID, and Logger. */
	protected ISessionHost mHost = null;

    /**
	 * Constructor.
     */
    public GetEventsCommand() {
    	// nothing to do here.
    }

    /**
     * Start a command from the UI.
     * @param host The ISessionHost object that holds data needed for the command.
	 * @param callback ICASResponseListener to forward events to.
     */
    public void getEvents(ISessionHost host, ICASResponseListener callback) {        
        //////////////////////////////////////////////////
        // Preflight
        //////////////////////////////////////////////////

		mListener = callback;
		// Stored for run() and the callbacks, which execute on the new thread.
		mHost = host;

        //////////////////////////////////////////////////
        // Start thread
        //////////////////////////////////////////////////
        this.start();
    }

    /**
     * Main method of the thread.
     */
    public void run() {
		mHost.getLogger().d("GetEventsCommand.run()", "");
        // No JSON request is built for this command; the name "GetEvents" and a null argument are
        // handed to runFGImpl.
        ProcessCAS.runFGImpl(mHost, this, "GetEvents",null);
    }

    /**
	 * Process a successful result from the CAS.
	 * @param result The response from the server.
     */
    public void onSuccess(JSONObject result) {
    	//////////////////////////////////////////////////
        // If we are aborting or have aborted, don't complete this.
        //////////////////////////////////////////////////
    	if (isAborting()) {
    		return;
    	}

		mHost.getLogger().d("GetEventsCommand.onSuccess()", "CASResponse=" + result.toString());
		CASResult cmdResponse = new CASResult();

		cmdResponse.put(kCmdResponseCommand, kCmdGetEvents);
		// Status is success even when topic or message matches none of the branches; then only the
		// command id and status reach the listener.
		cmdResponse.put(kCmdResponseStatus, kGetEventsStatusSuccess);
	
		try {
			// getString throws if topic or message is missing; the generic catch below then
			// reports it as a failure.
			String topic = result.getString("topic");
			String message = result.getString("message");
			
			if (topic.equals("vm")) {
				if (message.equals("download-location-evt")) {
					cmdResponse.put(kCmdResponseVoicemailURL, result.getString("location"));
				}
				else if (message.equals("mbox-online-evt")) {
					cmdResponse.put(kCmdResponseVoicemailOnline, Boolean.valueOf(true));					
				}
				else if (message.equals("msg-modified-evt")) {
					cmdResponse.put(kCmdResponseVoicemailModified, Boolean.valueOf(true));
			        String msgs = ""; 
			        JSONArray jargs = result.getJSONArray("vm-messages");
			        int nargs = jargs.length();
			        // Row 0 is the header, so at least two rows are needed for any message id;
			        // with fewer, the modified flag is set but no id list is added.
			        if (nargs >= 2) {
			            int argsStartAt = 1;
			            // Scan the header for the column to use (the first array is the column name array).
			            // NB: While this protects against a column being added or removed in the future, it does
			            // not protect against a change of type.
			            JSONArray jHeader = jargs.getJSONArray(0);
			            // If no header column is named "msg-id", column 0 is used.
			            int msgIdColumn = 0;
			            for (int headerColumnIndex = 0; headerColumnIndex < jHeader.length(); headerColumnIndex++) {
			                String columnName = jHeader.getString(headerColumnIndex);
			                if (columnName.equals("msg-id")) {
			                    msgIdColumn = headerColumnIndex;
			                    break;
			                }
			            }
			            for (int arg = argsStartAt; arg < nargs; arg++) {        	            	
			                String msgIds = jargs.getJSONArray(arg).getString(msgIdColumn);
			                // Every id gets a leading space, so ids a and b give " a b".
			                msgs +=" " + msgIds;
			            } 				        				
						cmdResponse.put(kCmdResponseVoicemailModifiedMessages, msgs);
					}
				}
			}
			else if (topic.equals("tel")) {
				if (message.equals("tel-completion-evt")) {
					cmdResponse.put(kCmdResponseTelCompletion, Boolean.valueOf(true));					
				}
				else if (message.equals("device-change-evt")) {
					cmdResponse.put(kCmdResponseTelDeviceChange, Boolean.valueOf(true));				
				}
			}
		} catch (CASException ex) {
			// A CASException is passed on as is; any other exception is wrapped, so the listener
			// only ever sees CASException.
			mListener.commandResponseFail(ex);
			return;
		} catch (Exception ex) {
			mListener.commandResponseFail(new CASException(ex));
			return;
		}

		//////////////////////////////////////////////////
		// Call back
		//////////////////////////////////////////////////
		mListener.commandResponseSuccess(cmdResponse);
	}

	/**
	 * Process failure of a command.
	 * @param ex What went wrong.
	 */
	public void onFailure(CASException ex) {
    	//////////////////////////////////////////////////
        // If we are aborting or have aborted, don't complete this.
        //////////////////////////////////////////////////
    	if (isAborting()) {
    		return;
    	}

		mListener.commandResponseFail(ex);
	}
}
