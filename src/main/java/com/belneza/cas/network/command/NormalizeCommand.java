package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import java.util.Hashtable;
import java.util.Vector;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

/**
 * A CAS command to normalize a phone number.
 * 
 */
public class NormalizeCommand extends NetworkCommand {
	/** The result has a phoneNumber attribute. */
	public static final String kNormalizeResponsePhoneNumber = "phoneNumber";
	
	/** The result has a phoneNumberDisplay attribute. */
	public static final String kNormalizeResponsePhoneNumberDisplay = "phoneNumberDisplay";
	
	/** The result has a phoneNumbers attribute. */
	public static final String kNormalizeResponsePhoneNumbers = "phoneNumbers";
	
	/** Everything is a-okay. */
	public static final int kNormalizeStatusSuccess = NetworkCommand.kNetworkStatusSuccess;
	
	/** Can't normalize the number because of some error. */
	public static final int kNormalizeStatusNormalizationFail = 101;
	
	/** The command request for 1 phone number. */
    private JSONObject mCommand = null;
    
    /** The command request for more than 1 phone number. */
    private JSONArray mCommands = null;

	/** Used to report results of the command back to the GUI. */
	protected ICASResponseListener mListener = null;

	/** Used to get command ID, sequence ID, and a Logger. */
	protected ISessionHost mHost = null;
	
    /**
	 * Constructor.
     */
    public NormalizeCommand() {
    	// nothing to do here.
    }

    /**
     * Issue a normalize command to the CAS for one phone number.
     * @param host Interface used for common state. This allows a copy operation that is quick.
     * @param callback The command sends the result to this callback.
     * @param phoneNumber The number to normalize.
     */
    public void normalize(ISessionHost host, ICASResponseListener callback, String phoneNumber) {        
		mListener = callback;
		// Stored first because run() and the callbacks read these fields on the command's thread.
		mHost = host;
        //////////////////////////////////////////////////
        // Build command
        //////////////////////////////////////////////////
        mCommand = new JSONObject();
        try {
        	mCommand.put("topic", "phone-number");
        	mCommand.put("message", "parse");
        	mCommand.put("input", phoneNumber);
        	mCommand.put("self-identification", host.getClientID());
            mCommand.put("timestamp", getTimestamp());
            mCommand.put("sequence-id", host.getSequenceID());
        }
        catch (Exception e) {
        	// On failure the thread is not started and the listener is never called.
        	String message = "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString();
           	mHost.getLogger().e("NormalizeCommand.normalize(phoneNumber)", message);
           	return;
        }
        // Start thread
        this.start();
    }

    /**
     * Issue a normalize command to the CAS for more than 1 phone number.
     * @param host Interface used for common state. This allows a copy operation that is quick.
     * @param callback The command sends the result to this callback.
     * @param phoneNumbers The phone numberS to normalize.
     */
    public void normalize(ISessionHost host, ICASResponseListener callback, Vector phoneNumbers) {        
		mListener = callback;
		mHost = host;
        //////////////////////////////////////////////////
        // Build command
        //////////////////////////////////////////////////
		mCommands = new JSONArray();
        try {
        	// Each number becomes its own parse request, in vector order; a non-String element
        	// makes the cast throw, and the thread is then not started.
        	for (int phoneNum = 0; phoneNum < phoneNumbers.size(); phoneNum++) {
        		String phoneNumber = (String)phoneNumbers.elementAt(phoneNum);
        		JSONObject command = new JSONObject();
        		command.put("topic", "phone-number");
            	command.put("message", "parse");
            	command.put("input", phoneNumber);
            	mCommands.put(command);
        	}
        }
        catch (Exception e) {
           	mHost.getLogger().e("NormalizeCommand.normalize(phoneNumbers)", "Exception when making JSON command. mCommands='" + mCommands.toString() + "' e=" + e.toString());
           	return;
        }
        // Start thread
        this.start();
    }

    /**
     * Main method running the thread.
     */
    public void run() {
    	if (mCommands == null && mCommand == null) {
    		mHost.getLogger().d("NormalizeCommand.run()", "Bug! mCommands is null.");
    	}
    	if (mHost == null) {
    		mHost.getLogger().d("NormalizeCommand.run()", "mHost is null.");
    	} else {
    		String request = (mCommands != null) ? mCommands.toString() : mCommand.toString();
    		mHost.getLogger().d("NormalizeCommand.run()", "mCommands=" + request);
    		// The whole array, or the single command, is sent as one JSON text.
    		ProcessCAS.runFG(mHost, this, request);
    	}        	
    }

    /**
     * What to do on success.
     * @param result returned from the CAS.
     */
    public void onSuccess(JSONObject result) {
    	//////////////////////////////////////////////////
        // If we are aborting or have aborted, don't complete this.
        //////////////////////////////////////////////////
    	if (isAborting()) {
    		return;
    	}

    	mHost.getLogger().d("NormalizeCommand.onSuccess()", "CASResponse=" + result.toString());
		CASResult cmdResponse = new CASResult();

		cmdResponse.put(kCmdResponseCommand, kCmdNormalize);
		cmdResponse.put(kCmdResponseStatus, kNormalizeStatusSuccess);

		//////////////////////////////////////////////////
        // Handle result of the command
        //////////////////////////////////////////////////
		boolean results = true;
		// The presence of "array" chooses batch or single parsing; a missing or non-array value
		// takes the single path.
		try {
			result.getJSONArray("array");
		} catch (Exception ex) {
			results = false;
		}
		
		//////////////////////////////////////////////////
        // Process results
        //////////////////////////////////////////////////
		try {
			if (results) {
		    	JSONArray normalizeArray = result.getJSONArray("array");
		    	Vector phoneNumbers = new Vector();
		    	for (int i = 0; i < normalizeArray.length(); i++) {
		    		JSONObject resultObj = normalizeArray.getJSONObject(i);
		    		// Every entry must have an integer response; if one is missing, the whole
		    		// command fails.
		    		int response = resultObj.getInt("response");
		    		// Successful entries with another topic or message are skipped, so the result
		    		// vector can be shorter than the input.
		    		if (response == kNetworkStatusSuccess) {
		    			String topic = resultObj.getString("topic");
		    			String message = resultObj.getString("message");
		    			if (topic.equals("phone-number") && message.equals("parse")) {
		    				Hashtable number = new Hashtable();
		    				// Batch entries take the display form from "canonical", single results
		    				// from "displayable"; a missing key gives an empty string.
		    				number.put(kNormalizeResponsePhoneNumber, (resultObj.has("tac-plus-canonical") ? resultObj.getString("tac-plus-canonical") : ""));
		    				number.put(kNormalizeResponsePhoneNumberDisplay, (resultObj.has("canonical") ? resultObj.getString("canonical") : ""));
		        			phoneNumbers.addElement(number);
		    			}
		    		} else {
		    			// If this does not throw, for example on a positive response with no
		    			// negative error, the entry is skipped and the loop continues.
		    			throwCASExceptionOnError(resultObj, mHost.getLogger());
		    		}
		    	}
		    	// The result is a Vector of Hashtables, each holding the phone number and display
		    	// keys.
		    	cmdResponse.put(kNormalizeResponsePhoneNumbers, phoneNumbers);
			} else {
				int response = result.getInt("response");
				if (response == kNetworkStatusSuccess) {
					String topic = result.getString("topic");
					String message = result.getString("message");
					if (topic.equals("phone-number") && message.equals("parse")) {
	    				// A single result puts the two keys directly on the response instead of in
	    				// a vector.
	    				cmdResponse.put(kNormalizeResponsePhoneNumber, (result.has("tac-plus-canonical") ? result.getString("tac-plus-canonical") : ""));
	    				cmdResponse.put(kNormalizeResponsePhoneNumberDisplay, (result.has("displayable") ? result.getString("displayable") : ""));
	    			}
				} else {
	    			throwCASExceptionOnError(result, mHost.getLogger());
				}        				
        	}
		} catch (CASException ex) {
			mListener.commandResponseFail(ex);
			return;
		} catch (Exception ex) {
			// Non-CAS exceptions are wrapped so the listener only ever sees CASException.
			mListener.commandResponseFail(new CASException(ex));
			return;
		}

		//////////////////////////////////////////////////
		// Call back
		//////////////////////////////////////////////////
		 mHost.getLogger().d("NormalizeCommand.onSuccess()", "cmdResponse=" + cmdResponse.toString());
		mListener.commandResponseSuccess(cmdResponse);
	}

	/**
	 * What to do on failure.
	 * @param ex the reason for the failure.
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
