/*
 * Builds a presence-event subscription request, sends it, and reports the outcome to a listener.
 * subcribe turns a list of type codes into [topic, message] pairs, builds the JSON command and
 * calls start(). run then sends that command through ProcessCAS.runFG. The back end answers
 * through onSuccess or onFailure, and each forwards to the listener unless the command is
 * aborting. run and both callbacks use mCommand, mHost and mListener, which only subcribe sets, so
 * subcribe must run first.
 */
package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import java.util.ArrayList;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

/**<div>
 * 
 * This class is used to subscribe to UIM presence events.
 * Using the command:
 * subscribe-events:
{
  topic : "subscribe",
  message : "subscribe-events",
  subscribe : [[subscribe-topic, subscribe-message], ...]
  report : bool(true)
}
 * </div>
 */
public class UIMSubscribeCommand extends NetworkCommand
{
	/**
     * Subscribe type.
     */
    public static final int SUBSCRIBE_TYPE_PRESENCE_DATA = 1;
    public static final int SUBSCRIBE_TYPE_PRESENCE_BUDDY = 2;
    public static final int SUBSCRIBE_TYPE_PRESENCE_DATA_GROUP = 3;
    
    private JSONObject mCommand = null;
    protected ICASResponseListener mListener = null;
    protected ISessionHost mHost = null;
    
    /**
     * Subscribe to UIM presence events.
     *  @param host The entry point of this session.
     *  @param listener Call back interface.
     *  @param array subscribe types to request.
	 */
    public void subcribe(ISessionHost host, ICASResponseListener listener, ArrayList<Integer> array)
    {
    	// A null or empty list returns before mHost and mListener are set, so nothing is started
    	// and the listener is never called back.
    	if (array == null || array.size() == 0) {
    		host.getLogger().d("UIMSubscribeCommand.subcribe()", "subcribe list is empty");
    		return;
    	}
        
        mListener = listener;
        mHost = host;

        mCommand = new JSONObject();

        JSONArray sub = new JSONArray();
        // Each element is unboxed to int, so a null element throws NullPointerException. Each
        // known code adds one pair, and duplicates add duplicate pairs. Unknown codes are skipped,
        // so [1, 3, 7] gives [["presence","data.>"],["presence","data.groups"]]. A list of only
        // unknown codes still sends an empty subscribe array.
        for (int data: array){
        	switch (data){
        	case SUBSCRIBE_TYPE_PRESENCE_DATA:
        		JSONArray item1 = new JSONArray();
        		item1.put("presence");
        		item1.put("data.>");
        		sub.put(item1);
        		break;
        	case SUBSCRIBE_TYPE_PRESENCE_BUDDY:
        		JSONArray item2 = new JSONArray();
        		item2.put("presence");
           		item2.put("buddy.>");
           		sub.put(item2);
        		break;
        	case SUBSCRIBE_TYPE_PRESENCE_DATA_GROUP:
        		JSONArray item3 = new JSONArray();
        		item3.put("presence");
           		item3.put("data.groups");
           		sub.put(item3);
        		break;
			default:
				break;
        	}
        }
        
        try
        {
        	mCommand.put("topic", "subscribe");
            mCommand.put("message", "subscribe-events");
            mCommand.put("subscribe", sub);
            mCommand.put("report", true);
            mCommand.put("timestamp", getTimestamp());
            mCommand.put("sequence-id", mHost.getSequenceID());
        }
        catch (Exception e)
        {
            // When building fails, start() is never called, so the listener gets no callback.
            mHost.getLogger().e("UIMSubscribeCommand.subcribe()", "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString());
            return;
        }

        start();
    }
    
    /**
     * Execute command.
     */
    public void run()
    {
        mHost.getLogger().d("UIMSubscribeCommand.run()", "mCommand=" + mCommand.toString());
        ProcessCAS.runFG(mHost, UIMSubscribeCommand.this, mCommand.toString());
    }
	
    /**
     * handle the response of command.
     * @param result response.
     */
    public void onSuccess(JSONObject result)
    {
        if (isAborting())
            return;

        CASResult cas_result = new CASResult();
        
        mHost.getLogger().d("UIMSubscribeCommand.onSuccess()", "result:" + result.toString());

        // The status is always 0; the response body is only logged, never checked.
        cas_result.put("cmd", 40);
        cas_result.put("cmdStatus", 0);

        mListener.commandResponseSuccess(cas_result);
    }
    
    /**
     * Handle execution failure.
     * @param exception Exception detail.
     */
    public void onFailure(CASException exception)
    {
        // While aborting, failures are dropped too, so the listener hears nothing.
        if (isAborting())
            return;

        mListener.commandResponseFail(exception);
    }
}
