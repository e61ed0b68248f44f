package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

/**
 * VoicemailSetHeardCommand is subclass of NetworkCommand. When a subscriber listens to a voicemail with cloud, the application should set heard for the voicemail.
 */

public class VoicemailSetHeardCommand extends NetworkCommand
{

    public static final int kVoicemailSetHeardStatusSuccess = 0;

    public static final int kSetHeardFail = 801;

    private JSONObject mCommand = null;
    protected ICASResponseListener mListener = null;
    protected ISessionHost mHost = null;


    /**
     * Sets a voice message to heard.
     *
     * @param host provides the ability to send commands to the CAS session host.
     * @param listener the response object that processes the results asynchronously
     * @param msgID the message id for the voice message to be marked heard.
     */
    public void setHeard(ISessionHost host, ICASResponseListener listener, String msgID)
    {
        mListener = listener;
        mHost = host;

        // The request carries ids as an array under "msg-ids"; this method always sends exactly
        // one.
        JSONArray msgArray = new JSONArray();
        msgArray.put(msgID);

        try
        {
            mCommand = new JSONObject();
            mCommand.put("topic", "vm");
            mCommand.put("message", "set-heard");
            mCommand.put("msg-ids", msgArray);
            // Always true: this command only marks messages heard, never unheard.
            mCommand.put("heard", new Boolean(true));
            mCommand.put("self-identification", host.getClientID());
            mCommand.put("timestamp", getTimestamp());
            mCommand.put("sequence-id", mHost.getSequenceID());
        }
        catch (Exception e)
        {
            mHost.getLogger().e("VoicemailSetHeardCommand.subscribe()", "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString());
            return;
        }
        super.start();
    }


    public void run()
    {

        mHost.getLogger().d("VoicemailSetHeardCommand.run()", "mCommand=" + mCommand.toString());
        ProcessCAS.runFG(mHost, this, mCommand.toString());
    }


    public void onSuccess(JSONObject CASResponse)
    {

        // Once aborting, the response is dropped and the listener is never called.
        if (isAborting())
        {

            return;
        }

        mHost.getLogger().d("VoicemailSetHeardCommand.onSuccess()", "CASResponse=" + CASResponse.toString());
        CASResult cr = new CASResult();
        // 8 is this command's result code; cmdStatus is always success regardless of the response
        // body.
        cr.put("cmd", 8);
        cr.put("cmdStatus", kVoicemailSetHeardStatusSuccess);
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
