package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import org.json.me.JSONObject;

/**
 * VoicemailPrepareCommand is subclass of NetworkCommand. This prepare a voicemail for download.
 */

public class VoicemailPrepareCommand extends NetworkCommand
{

    public static final int kVoicemailPrepareStatusSuccess = 0;

    public static final int kNormalizeStatusNormalizationFail = 601;

    private JSONObject mCommand = null;
    protected ICASResponseListener mListener = null;
    protected ISessionHost mHost = null;


    /**
     * Prepares a voicemail for download.
     *
     * @param host provides the ability to send commands to the CAS session host.
     * @param listener the response object that processes the results asynchronously
     * @param msgID the ID of the voice message to prepare for download.
     */
    public void prepareVoicemail(ISessionHost host, ICASResponseListener listener, String msgID)
    {

        mListener = listener;
        mHost = host;

        try
        {
            mCommand = new JSONObject();
            mCommand.put("topic", "vm");
            mCommand.put("message", "prepare-download");
            mCommand.put("msg-id", msgID);
            mCommand.put("self-identification", host.getClientID());
            mCommand.put("timestamp", getTimestamp());
            mCommand.put("sequence-id", mHost.getSequenceID());

			// ABC case
	        if (host.getActiveSession().isABCEnabled())
		        mCommand.put("ticket", host.getActiveSession().abcTicketBase64Encoding());


        }
        catch (Exception e)
        {

            mHost.getLogger().e("VoicemailPrepareCommand.prepareVoicemail()", "Exception when making JSON command. e=" + e.toString());
            return;
        }
        super.start();
    }


    public void run()
    {

        mHost.getLogger().d("VoicemailPrepareCommand.run()", "mCommand=" + mCommand.toString());
        ProcessCAS.runFG(mHost, this, mCommand.toString());
    }


    public void onSuccess(JSONObject CASResponse)
    {

        // Once aborting, the response is dropped and the listener is never called.
        if (isAborting())
        {

            return;
        }

        mHost.getLogger().d("VoicemailPrepareCommand.onSuccess()", "CASResponse=" + CASResponse.toString());

        CASResult cr = new CASResult();
        // 6 is this command's result code; cmdStatus is always success here, whatever the response
        // body holds.
        cr.put("cmd", 6);
        cr.put("cmdStatus", kVoicemailPrepareStatusSuccess);
        mListener.commandResponseSuccess(cr);
    }


    public void onFailure(CASException e)
    {

        if (isAborting())
        {

            return;
        }
        mListener.commandResponseFail(e);
    }

}
