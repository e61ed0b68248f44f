package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

/**
 * Moves one voicemail message to the deleted folder in CAS.
 */
public class VoicemailMoveCommand extends NetworkCommand {
    /** 
     * The success status of the voicemail move (for CMD_STATUS). 
     */
    public static final int kVoicemailMoveStatusSuccess = 0;
    /**
     * Sent as vm-folder in every move request.
     */
    public static int kVoicemailFolderDeleted = 3;
    public static final int kNormalizeStatusNormalizationFail = 501;
    
    private JSONObject mCommand = null;
    
    protected ICASResponseListener mListener = null;
    protected ISessionHost mHost = null;

    /**
     * Move voicemail in CAS to the folder given by kVoicemailFolderDeleted. 
     * @param host Current session instance.
     * @param listener Call back interface.
     * @param dest Requested destination folder; not used by the request.
     * @param msgId Id of the voicemail message to move.
     */
    public void moveVoicemail(ISessionHost host, ICASResponseListener listener, int dest,
            String msgId) {
        mListener = listener;
        mHost = host;
        
        try {
            JSONArray msgIds = new JSONArray();
            // The request carries a list of ids, but this command always sends exactly one.
            msgIds.put(msgId);

            mCommand = new JSONObject();
            mCommand.put("topic",
                    "vm");
            mCommand.put("message",
                    "move-msgs");
            mCommand.put("vm-folder",
                    new Integer(kVoicemailFolderDeleted));
            mCommand.put("msg-ids", msgIds);

            mCommand.put("self-identification",
                    mHost.getClientID());
            mCommand.put("timestamp", getTimestamp());
            mCommand.put("sequence-id", mHost
                    .getSequenceID());
        } catch (Exception e) {
            mHost.getLogger().e("VoicemailMoveCommand.moveVoicemail()",
                    "Exception when making JSON command. mCommand='" + mCommand.toString()
                            + "' e=" + e.toString());
            // Returning here skips start(), so the listener is never called for this request.
            return;
        }

        // add the request to the queue
        start();
    }
    
    /**
     * Execute the move voicemail request.
     */
    public void run() {
        mHost.getLogger().d("VoicemailMoveCommand.run()",
                "mCommand=" + mCommand.toString());
        ProcessCAS.runFG(mHost, this, mCommand.toString());
    }
    
    /**
     * This method is called when the CAS successfully sent the voicemail move request.
     * @param response response from the CAS.
     */
    public void onSuccess(JSONObject response) {

        if (isAborting()) {
            return;
        }
        mHost.getLogger().d("VoicemailMoveCommand.onSuccess()",
                "CASResponse=" + response.toString());

        // The response body is only logged. Any reply reaching this point reports
        // kVoicemailMoveStatusSuccess.
        CASResult result = new CASResult();
        result.put("cmd", 5);

        result.put("cmdStatus", kVoicemailMoveStatusSuccess);
        
        mListener.commandResponseSuccess(result);
    }
    
    /**
     * Handle execution failure.
     * @param exception Exception detail.
     */
    public void onFailure(CASException exception)
    {
        if (isAborting())
            return;

        mListener.commandResponseFail(exception);
    }
};
