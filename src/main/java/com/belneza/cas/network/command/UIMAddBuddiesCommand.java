package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Builds one "add-buddies-to-group" presence request and sends it. The listener gets a result
 * tagged cmd 32, carrying the server's "response" value as cmdStatus.
 */
public class UIMAddBuddiesCommand extends NetworkCommand
{
private JSONObject mCommand = null;
protected ICASResponseListener mListener = null;
protected ISessionHost mHost = null;



public UIMAddBuddiesCommand() {
}

///////////////////////////////////////////////////////////////////////////////////////////////


/**
 * API : Add buddies to a group.
 *
 * Add provided buddies (by ID) to the buddy group identified by the ID provided
 * @param host the session object this command runs by
 * @param listener the response handler to receive the results
 * @param groupId ID which to merge given buddy ids into
 * @param buddyIds array of the buddies ids to merge
 */
  public void
 addBuddiesToGroups( ISessionHost host, ICASResponseListener listener, int groupId, int []buddyIds ) {
    mListener = listener;
    mHost = host;
    mCommand = new JSONObject();

    JSONArray contactArray = new JSONArray();
    // buddyIds must not be null. An empty array sends an empty "ids" list. The IDs keep their
    // order.
    for( int i=0; i<buddyIds.length; i++ )
      contactArray.put( buddyIds[i] );
    try {
      mCommand.put( "topic", "presence" );
      mCommand.put( "message", "add-buddies-to-group" );

      mCommand.put( "ids", contactArray );
      mCommand.put( "group-id", groupId );
      mCommand.put( "timestamp", getTimestamp() );
      mCommand.put( "sequence-id", mHost.getSequenceID() );
      mCommand.put( "pres-type", 2 );
    }
    catch( Exception e ) {
      // When building fails, the method returns before start(), so the listener never gets a
      // success or failure callback.
      mHost.getLogger().e( "UIMAddBuddiesCommand.addBuddiesToGroups()", "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString() );
      return;
    }
    start(); 
  }



  ///////////////////////////////////////////////////////////////////////////////////////////////

  public void run() 
  {
    mHost.getLogger().d( "UIMAddBuddiesCommand.run()", "mCommand=" + mCommand.toString() );
    ProcessCAS.runFG( mHost, this, mCommand.toString() ); 
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////


  public void onSuccess( JSONObject responseMsg )
  {
    if( isAborting() ) return;
    CASResult result = new CASResult();

    int response = 0;
    try {
      // A missing or non-integer "response" leaves cmdStatus at 0. That case can't be told apart
      // from a reply that really sent 0.
      response = responseMsg.getInt( "response" );
    }
    catch( JSONException e ) {
      e.printStackTrace();
    }

    // Each command in this package uses its own cmd number (30 to 33), so listeners can tell the
    // replies apart.
    result.put( "cmd", 32 );
    result.put( "cmdStatus", response );
    mListener.commandResponseSuccess( result );
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////


  public void onFailure( CASException error ) 
  {
    if( isAborting() ) return;
    mListener.commandResponseFail( error );
  }
}
