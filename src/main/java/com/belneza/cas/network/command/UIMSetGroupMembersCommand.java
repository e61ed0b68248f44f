package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;
import com.belneza.connect.uim.UIMGroup;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**<div>
 * Use this class to Send user defined update of groups events to targeted destination devices.
 * Command defined as in: update-buddy-group:
 * {
 *   topic : "presence",
 *   message : "update-buddy-group",
 *   id : (int),
 *   name : (string),
 *   members : [id, ...]
 * }
 * </div>
 */
public class UIMSetGroupMembersCommand extends NetworkCommand
{
    public static final String kCmdResponseUIMGroupMembers = "uimGroupMembers";
    public static final String kCmdResponseUIMGroupIDs = "uimGroupIds";
    public static final String kCmdResponseUIMGroupNames = "uimGroupNames";
    public static final String kCmdResponseUIMGroupTypeIds = "uimGroupTypeIds";
    
    private JSONObject mCommand = null;
    protected ICASResponseListener mListener = null;
    protected ISessionHost mHost = null;
    
    /**
     * Update the members of a UIM group.
     *  @param host The entry point of this session.
     *  @param listener Call back interface.
     *  @param uimGroup UIMGroup object.
	 */
    public void setGroupMembers(ISessionHost host, ICASResponseListener listener, UIMGroup uimGroup)
    {
        mListener = listener;
        mHost = host;

        mCommand = new JSONObject();

        JSONArray members = new JSONArray();
        
        
        // uimGroup must be non-null, because it is dereferenced outside the try. A null member
        // list is sent as an empty members array.
        if (uimGroup.getMembers() != null) {
        	Integer[] group_members = uimGroup.getMembers();
        	
        	for (Integer data : group_members){
        		members.put(data);
            }
        }

        try
        {
        	mCommand.put("topic", "presence");
            mCommand.put("message", "update-buddy-group");
            mCommand.put("id", uimGroup.getId());
            mCommand.put("name", uimGroup.getName());
            mCommand.put("members", members);
            mCommand.put("timestamp", getTimestamp());
            mCommand.put("sequence-id", mHost.getSequenceID());
            mCommand.put("pres-type", 2);
        }
        catch (Exception e)
        {
            mHost.getLogger().e("UIMSetGroupMembersCommand.getContacts()", "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString());
            // Returning here skips start(), so the listener is never called for this request.
            return;
        }

        start();
    }
    
    /**
     * Execute command.
     */
    public void run()
    {
        mHost.getLogger().d("UIMSetGroupMembersCommand.run()", "mCommand=" + mCommand.toString());
        ProcessCAS.runFG(mHost, UIMSetGroupMembersCommand.this, mCommand.toString());
    }
    
    /**
     * Get back end response to client.
     * @param result JSON format results.
     */
    public void onSuccess(JSONObject result)
    {
        // Once aborting, neither listener callback fires.
        if (isAborting())
            return;

        CASResult cas_result = new CASResult();

        int status = 0;

        try
        {
            // A missing "response" leaves status at 0, the same value a success reports.
            status = result.getInt("response");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // This is the same cmd value that UIMRemoveBuddiesCommand reports.
        cas_result.put("cmd", 32);
        cas_result.put("cmdStatus", status);

        mListener.commandResponseSuccess(cas_result);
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
}
