/*
 * Sends a "get-buddy-groups" presence request and turns the reply table into four parallel lists
 * of group id, name, type id and member ids. getGroups stores the host and listener, builds
 * mCommand and calls start(). run() then passes the request to ProcessCAS.runFG with this object
 * as the callback. onSuccess skips key row 0 of "buddy-groups", reads each later row by column
 * position and reports cmd 31. It also echoes the flag set through setCheckPrevious as "checkPre".
 * The flag lasts for one reply only, since both onSuccess and onFailure clear it after notifying
 * the listener.
 */
package com.belneza.cas.network.command;

import android.text.TextUtils;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import java.util.ArrayList;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class UIMGetGroupsCommand extends NetworkCommand
{
private JSONObject mCommand = null;
protected ICASResponseListener mListener = null;
protected ISessionHost mHost = null;

public static final String kCmdResponseUIMGroupIDs = "uimGroupIds";
public static final String kCmdResponseUIMGroupNames = "uimGroupNames";
public static final String kCmdResponseUIMGroupTypeIds = "uimGroupTypeIds";
public static final String kCmdResponseUIMGroupMembers = "uimGroupMembers";

/**
 * One-shot flag: it is reported as checkPre in the next result, then reset to false by whichever
 * callback runs.
 */
private boolean checkPreviousGroup = false;

public UIMGetGroupsCommand() {
}

public void setCheckPrevious(boolean flag)
{
  checkPreviousGroup = flag;
}

///////////////////////////////////////////////////////////////////////////////////////////////

/**
 * API : Retrieve the buddy groups for client side application.
 *
 * Request the buddy groups data from CAS/UIM system for client side display
 * @param host the session object this command runs by
 * @param listener the response handler to receive the results
 */
public void getGroups( ISessionHost host, ICASResponseListener listener ) {
    // onSuccess and onFailure dereference these fields, so this method must run before the command
    // starts.
    mListener = listener;
    mHost = host;
    mCommand = new JSONObject();

    try {
      mCommand.put( "topic", "presence" );
      mCommand.put( "message", "get-buddy-groups" );
      mCommand.put( "timestamp", getTimestamp() );
      mCommand.put( "sequence-id", mHost.getSequenceID() );
      mCommand.put( "pres-type", 2 );
    }
    catch( Exception e ) {
      // A build error is logged and the method returns without start(), so the listener is never
      // called.
      mHost.getLogger().e( "UIMGetGroupsCommand.getContacts()", 
          "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString() );
      return;
    }
    
    start(); 
  }



  ///////////////////////////////////////////////////////////////////////////////////////////////

  public void run() 
  {
    mHost.getLogger().d( "UIMGetGroupsCommand.run()", "mCommand=" + mCommand.toString() );
    ProcessCAS.runFG( mHost, this, mCommand.toString() ); 
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////


  public void onSuccess( JSONObject responseMsg )
  {
    if( isAborting() ) return;
    CASResult result = new CASResult();

    ArrayList <Integer> groupIds = new ArrayList <Integer> ();
    ArrayList <String> groupNames = new ArrayList <String> ();
    ArrayList <Integer> groupTypeIds = new ArrayList <Integer> ();
    ArrayList <Integer []> groupMembers = new ArrayList <Integer[]> ();

    int groupSize = 0;
    try {
      // A JSONException anywhere in this block skips all four puts below, leaving the result
      // without group lists.
      JSONArray groupArray = responseMsg.getJSONArray("buddy-groups");

      groupSize = groupArray.length();
      //row 0 is keys, the following rows are actual data
      for( int i=1; i<groupSize; i++ )
      {    
        JSONArray group = groupArray.getJSONArray( i );
        
        int groupIdRecord = group.getInt( 0 );
        String groupNameRecord = group.getString( 1 );
        int groupTypeIdRecord = group.getInt( 2 );
        // Column 3 holds member ids, which are copied into an Integer array of the same length.
        // For example, [5,9] becomes {5,9}, and an empty array gives a zero-length one.
        JSONArray memberArray = group.getJSONArray( 3 );
        
        int memberSize = memberArray.length();
        Integer [] members = new Integer[memberSize];
        for( int j=0; j<memberSize; j++ )
          members[j] = memberArray.getInt( j );

        groupIds.add( groupIdRecord );
        // A null or empty name is stored as "", so the name list never holds null for a parsed
        // group.
        if(TextUtils.isEmpty(groupNameRecord))
          groupNameRecord = "";
        groupNames.add( groupNameRecord );
        groupTypeIds.add( groupTypeIdRecord );
        groupMembers.add( members );
      }

      mHost.getLogger().d( "UIMGetGroupsCommand.onSuccess()", "group len=" + groupSize );
      result.put( kCmdResponseUIMGroupIDs, groupIds );
      result.put( kCmdResponseUIMGroupNames, groupNames );
      result.put( kCmdResponseUIMGroupTypeIds, groupTypeIds );
      result.put( kCmdResponseUIMGroupMembers, groupMembers );
    }
    catch( JSONException e )
    {
      e.printStackTrace();
    } 

    // cmdStatus is 0 even when parsing failed; only the missing list keys show the failure.
    result.put( "cmd", 31 );
    result.put( "cmdStatus", 0 );
    result.put("checkPre", checkPreviousGroup);

    mListener.commandResponseSuccess( result ); 
    // Reset after the callback, so the listener still sees the flag's value. Later requests report
    // false unless setCheckPrevious is called again.
    checkPreviousGroup = false;
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////


  public void onFailure( CASException error ) 
  {
    if( isAborting() ) return;
    mListener.commandResponseFail( error );
    // The flag is also cleared on failure, so a flag set before a failed request does not leak
    // into the next reply.
    checkPreviousGroup = false;
  }
}
