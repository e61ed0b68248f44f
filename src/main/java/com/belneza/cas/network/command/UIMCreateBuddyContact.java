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
 * Builds one "create-buddy-pointer" request that links endPointId to the given groups. The
 * listener gets a result tagged cmd 33 with the server's "response" value.
 */
public class UIMCreateBuddyContact extends NetworkCommand
{

private JSONObject mCommand = null;
protected ICASResponseListener mListener = null;
protected ISessionHost mHost = null;

public UIMCreateBuddyContact() 
{

}

///////////////////////////////////////////////////////////////////////////////////////////////

/**
 * API : Create buddy contact client side application
 *
 * Request a buddy contact be created inside the given buddy groups
 * @param host the session object this command runs by
 * @param listener the response handler to receive the results
 * @param endPointId a string indicating the name of a registered handset in UIM
 * @param groupIds an int array of buddy group ids of which this new buddy contact is a member
 */

 public void
 createBuddyContactThenAddToFavorite( ISessionHost host, ICASResponseListener listener, String endPointId, int []groupIds ) {
	    mListener = listener;
	    mHost = host;
	    mCommand = new JSONObject();

	    JSONArray contactArray = new JSONArray();
	    // groupIds must not be null. An empty array sends an empty "member-of" list. Each ID is
	    // boxed before it goes into the array.
	    for( int i=0; i<groupIds.length; i++ )
	      contactArray.put(Integer.valueOf(groupIds[i]));

	    try 
	    {
	      mCommand.put( "topic", "presence" );
	      mCommand.put( "message", "create-buddy-pointer" );

	      mCommand.put( "linked-id", endPointId );
	      mCommand.put( "member-of", contactArray );
	      mCommand.put( "require-unique", true );
	      mCommand.put( "timestamp", getTimestamp() );
	      mCommand.put( "sequence-id", mHost.getSequenceID() );
	      mCommand.put( "pres-type", 2 );
	    }
	    catch( Exception e ) 
	    {
	      // A build error is only logged. start() is never reached, so the listener gets no
	      // callback of any kind.
	      mHost.getLogger().e( "UIMCreateBuddyContact.createBuddyContactThenAddToFavorite()", 
	    		  "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString() );
	      return;
	    }

	    start(); 
	 }

  ///////////////////////////////////////////////////////////////////////////////////////////////

  public void run() 
  {
    mHost.getLogger().d( "UIMCreateBuddyContact.run()", "mCommand=" + mCommand.toString() );
    ProcessCAS.runFG( mHost, this, mCommand.toString() ); 
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////


  public void onSuccess( JSONObject responseMsg )
  {
    if( isAborting() ) return;
    CASResult result = new CASResult();

    int response = 0;
    try {
      // If "response" is missing or not an int, cmdStatus falls back to 0, and a reply that
      // actually sent 0 looks the same.
      response = responseMsg.getInt( "response" );
    }
    catch( JSONException e ) {
      e.printStackTrace();
    }

    // 33 is this command's tag; the other commands here use 30, 31 and 32.
    result.put( "cmd", 33 );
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
