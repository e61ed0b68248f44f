package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import java.util.Vector;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

/**
 * VoicemailSubscribeCommand is subclass of NetworkCommand. 
 * Only when a subscriber sends a successful subscribe voicemail command to subscribe voicemail topic, 
 * can this subscriber get the incremental download and voicemail controller events. Conversely the subscriber can send a unsubscribe voicemail command to unsubscribe voicemail topic.
 */

public class VoicemailSubscribeCommand extends NetworkCommand
{

    public static final int kVoicemailSubscribeStatusSuccess = 0;
    public static final int kSubscribeFail = 701;

    private JSONObject mCommand = null;
    protected ICASResponseListener mListener = null;
    protected ISessionHost mHost = null;

    
    /**
     * Subscribes to the "vm" topic only.
     */
    public void subscribe(ISessionHost host, ICASResponseListener listener)
    {
        Vector msgType = new Vector();
        msgType.addElement("vm");
        subscribe(host, listener, msgType);
    }


    /**
     * Subscribes to multiple topics.  This sends a single Subscribe-Events command.  The CAS server responds with one Subscribe-Event command for each topic.
     *
     * @param host provides the ability to send commands to the CAS session host.
     * @param listener the response object that processes the results asynchronously.
     * @param topics list of topics(ex: new-call, ps, vm)
     */
    public void subscribe(ISessionHost host, ICASResponseListener listener, Vector topics)
    {
        mListener = listener;
        mHost = host;

        JSONArray topicArray = new JSONArray();
        JSONArray subscribeArray = new JSONArray();

        
        String topicname = null;
        // topics must be non-null and hold only Strings; a bad element throws ClassCastException
        // here, outside the try, so it reaches the caller.
        for (int i = 0; i < topics.size(); i++)
        {

            topicname = (String)topics.elementAt(i);
            topicArray.put(topicname);
        }
        // The topic array is nested once more, so ["vm", "ps"] is sent as [["vm","ps"]]; an empty
        // Vector still sends [[]].
        subscribeArray.put(topicArray);

        try
        {
            mCommand = new JSONObject();
            mCommand.put("topic", "subscribe");
            mCommand.put("message", "subscribe-events");
            mCommand.put("subscribe", subscribeArray);
            mCommand.put("self-identification", host.getClientID());
            mCommand.put("timestamp", getTimestamp());
            mCommand.put("sequence-id", mHost.getSequenceID());
        }
        catch (Exception e)
        {
            mHost.getLogger().e("VoicemailSubscribeCommand.subscribe()",
                "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString());

            return;
        }
        super.start();
    }


    /**
     * Removes this user from subscribing to the given topics.
     *
     * @param host provides the ability to send commands to the CAS session host.
     * @param listener Processes the results asynchronously
     * @param topics List of topics(ex: new-call, ps, vm)
     */
    public void unsubscribe(ISessionHost host, ICASResponseListener listener, Vector topics)
    {

        mListener = listener;
        mHost = host;

        JSONArray topicArray = new JSONArray();
        JSONArray subscribeArray = new JSONArray();

        String topicname = null;
        for (int i = 0; i < topics.size(); i++)
        {

            topicname = (String)topics.elementAt(i);
            topicArray.put(topicname);
        }
        subscribeArray.put(topicArray);

        try
        {
            mCommand = new JSONObject();
            mCommand.put("topic", "subscribe");
            mCommand.put("message", "subscribe-events");
            // Uses the same nested shape as subscribe, e.g. [["vm"]].
            mCommand.put("unsubscribe", subscribeArray);
            mCommand.put("self-identification", host.getClientID());
            mCommand.put("timestamp", getTimestamp());
            mCommand.put("sequence-id", mHost.getSequenceID());
        }
        catch (Exception e)
        {

            mHost.getLogger().e("VoicemailSubscribeCommand.unsubscribe()",
                "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString());

            return;
        }
        super.start();
    }


    public void run()
    {

        mHost.getLogger().d("VoicemailSubscribeCommand.run()", "mCommand=" + mCommand.toString());
        ProcessCAS.runFG(mHost, this, mCommand.toString());
    }


    /**
     * @param CASResponse CAS response object
     */
    public void onSuccess(JSONObject CASResponse)
    {

        // Once aborting, the response is dropped and the listener is never called.
        if (isAborting())
        {

            return;
        }
        mHost.getLogger().d("VoicemailSubscribeCommand.onSuccess()", "CASResponse=" + CASResponse.toString());
        CASResult cr = new CASResult();
        // 7 is reported for both subscribe and unsubscribe, so the listener cannot tell them apart
        // by cmd.
        cr.put("cmd", 7);
        cr.put("cmdStatus", kVoicemailSubscribeStatusSuccess);
        mListener.commandResponseSuccess(cr);
    }


    /**
     * @param e CASException encapsulates the exceptions that is thrown when there is an error doing request from a CAS server
     */

    public void onFailure(CASException e)
    {

        // Once aborting, the failure is dropped as well.
        if (isAborting())
        {

            return;
        }
        mListener.commandResponseFail(e);
    }

}
