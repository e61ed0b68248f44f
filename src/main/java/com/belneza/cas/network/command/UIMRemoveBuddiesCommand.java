package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**<div>
 * Use this class to remove buddy entry from user's UIM.
 * This will achieve this method:
 *      remove-buddies-from-groups =
 *              [keep-buddies-not-in-any-group = (bool)]
 *              buddy-removals = [['group-id', 'ids'],
 *                                [group-id, [id, ...]]]
 *              ( keep-buddies-not-in-any-group is missing or false implies that all users who are removed from every
 *              group are removed from the buddy list. )
 * </div>
 */
public class UIMRemoveBuddiesCommand extends NetworkCommand {
    
    private JSONObject mCommand = null;
    protected ICASResponseListener mListener = null;
    protected ISessionHost mHost = null;
    
    /**
     * Remove user's buddies from groups.
     *  @param host The session entry point.
     *  @param listener Call back Interface.
     *  @param groupId The group id from which to remove the buddy.
     *  @param buddyIds Buddy ids to be removed.
	 */
    public void removeBuddiesFromGroups(ISessionHost host, ICASResponseListener listener, int groupId, int[] buddyIds)
    {
        // Kept for run() and the response callbacks, which use them after this method returns.
        mListener = listener;
        mHost = host;

        mCommand = new JSONObject();

        JSONArray buddiesRemovals = new JSONArray();
        JSONArray removalKeys = new JSONArray();

        JSONArray removalValues = new JSONArray();
        JSONArray ids = new JSONArray();

        try
        {
        	// A null buddyIds throws inside the try, so the error is logged and nothing is queued.
        	// An empty array sends an empty id list.
        	for(int i = 0; i < buddyIds.length; i++)
        	{
        		ids.put(buddyIds[i]);
        	}
        	
        	// header row of field names, followed by the row of values
        	removalKeys.put(0, "group-id");
        	removalKeys.put(1, "ids");
        	removalValues.put(0, groupId);
        	removalValues.put(1, ids);
        	
        	// buddy-removals is a header row followed by one value row. For example, groupId 5
        	// with ids {7, 9} gives [["group-id","ids"],[5,[7,9]]].
        	buddiesRemovals.put(removalKeys);
        	buddiesRemovals.put(removalValues);

            mCommand.put("topic", "presence");
            mCommand.put("message", "remove-buddies-from-groups");
            // Always true, so a buddy removed from every group stays on the buddy list.
            mCommand.put("keep-buddies-not-in-any-group", true);
            mCommand.put("buddy-removals", buddiesRemovals);
            mCommand.put("timestamp", getTimestamp());
            mCommand.put("sequence-id", mHost.getSequenceID());
            mCommand.put("pres-type", 2);
        }
        catch (Exception e)
        {
            mHost.getLogger().e("UIMRemoveBuddiesCommand.removeBuddiesFromGroups()", "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString());
            // Returning here skips start(), so the listener is never called for this request.
            return;
        }

        start();
    }
    
    /**
     * Execute the command.
     */
    public void run()
    {
        mHost.getLogger().d("UIMRemoveBuddiesCommand.run()", "mCommand=" + mCommand.toString());
        ProcessCAS.runFG(mHost, UIMRemoveBuddiesCommand.this, mCommand.toString());
    }
    
    /**
     * Handle the command's response.
     * @param result In JSON format.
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

        // This is the same cmd value that UIMSetGroupMembersCommand reports.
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
