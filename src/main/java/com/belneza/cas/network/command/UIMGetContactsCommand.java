/*
 * Builds a "get-buddy-contacts" presence request, sends it, and turns the tabular reply into
 * per-contact lists for the listener. getContacts stores the host and listener, fills mCommand and
 * calls start(). run() logs mCommand and hands it to ProcessCAS.runFG with this object as the
 * callback, so the reply comes back through onSuccess or onFailure. onSuccess skips header row 0
 * of the "contacts" table and walks each later row. It reads fixed column positions and the nested
 * contact-point table, appends one entry per contact to each of many parallel lists, and puts them
 * into a CASResult under the kCmdResponse keys with cmd 30.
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

public class UIMGetContactsCommand extends NetworkCommand
{
private JSONObject mCommand = null;
protected ICASResponseListener mListener = null;
protected ISessionHost mHost = null;

/**
 * Type codes matched against column 1 of each contact-point row in onSuccess; a point with any
 * other type value is skipped.
 */
private final static int CONTACT_POINT_TYPE_NON_EXT_NUMBER = 1;
private final static int CONTACT_POINT_TYPE_IM = 2;
private final static int CONTACT_POINT_TYPE_EMAIL = 4;
private final static int CONTACT_POINT_TYPE_EXT_NUMBER = 16;

/**
 * Field codes matched against column 4 of a point whose type is CONTACT_POINT_TYPE_NON_EXT_NUMBER;
 * a point of that type with any other field value adds nothing.
 */
private final static int CONTACT_POINT_FIELD_WORK_NUMBER = 100;
private final static int CONTACT_POINT_FIELD_MOBILE_NUMBER = 200;
private final static int CONTACT_POINT_FIELD_HOME_NUMBER =  400;
private final static int CONTACT_POINT_FIELD_PRIMARY_NUMBER = 501;
private final static int CONTACT_POINT_FIELD_OTHER_NUMBER =  571;

/**
 * Result keys under which onSuccess stores its lists; listeners read the lists back by these exact
 * strings, so changing one value changes what consumers must look up.
 */
public static final String kCmdResponseUIMContactIDs = "uimContactIds";
public static final String kCmdResponseUIMContactFirstNames = "uimContactFirstNames";
public static final String kCmdResponseUIMContactMiddleNames = "uimContactMiddleNames";
public static final String kCmdResponseUIMContactLastNames = "uimContactLastNames";

/**
 * Each number key maps to a list of lists: one inner list per contact, which is empty when that
 * contact has no number of that kind.
 */
public static final String kCmdResponseUIMContactExtNumbers = "uimContactExtNumbers";
public static final String kCmdResponseUIMContactWorkNumbers = "uimContactWorkNumbers";
public static final String kCmdResponseUIMContactMobileNumbers = "uimContactMobileNumbers";
public static final String kCmdResponseUIMContactHomeNumbers = "uimContactHomeNumbers";
public static final String kCmdResponseUIMContactPrimaryNumbers = "uimContactPrimaryNumbers";
public static final String kCmdResponseUIMContactOtherNumbers = "uimContactOtherNumbers";

/**
 * Emails are a list of lists like the numbers, while IM addresses are a flat list holding exactly
 * one string per contact.
 */
public static final String kCmdResponseUIMContactEmails = "uimContactEmails";
public static final String kCmdResponseUIMContactIMAddresses = "uimContactIMAddesses";
public static final String kCmdResponseUIMContactCHMs = "uimContactCHMs";
public static final String kCmdResponseUIMContactCHMCustomNames = "uimContactCHMCustomNames";
public static final String kCmdResponseUIMContactCHMStatusIndicators = "uimContactCHMStatusIndicators";
public static final String kCmdResponseUIMContactCallStates = "uimContactCallStates";
public static final String kCmdResponseUIMContactAvatarUrls = "uimContactAvatarUrls";
public static final String kCmdResponseUIMContactCHMNotes = "uimContactCHMNotes";
public static final String kCmdResponseUIMContactInCallState = "uimContactInCallState";

public UIMGetContactsCommand() {
}

///////////////////////////////////////////////////////////////////////////////////////////////




/**
 * API : Get all the buddy contacts for client side application
 *
 * Request all the buddy contacts of CAS/UIM system
 * @param host the session object this command runs by
 * @param listener the response handler to receive the results
 */
public void getContacts( ISessionHost host, ICASResponseListener listener ) {
    // run(), onSuccess and onFailure all use mHost and mListener, so this method must run before
    // the command starts.
    mListener = listener;
    mHost = host;
    mCommand = new JSONObject();

    // If any put throws, the error is logged and the method returns before start(), so no request
    // is sent and the listener is never called.
    try {
      mCommand.put( "topic", "presence" );
      mCommand.put( "message", "get-buddy-contacts" );
      mCommand.put( "sort-last", false );
      mCommand.put( "fields", 65535 );
      mCommand.put( "pres-type", 2 );
      mCommand.put( "max", 500 ); 
      mCommand.put( "recid-begin", 0 );
      mCommand.put( "timestamp", getTimestamp() );
      mCommand.put( "sequence-id", mHost.getSequenceID() );
    }
    catch( Exception e ) {
      mHost.getLogger().e( "UIMGetContactsCommand.getContacts()", "Exception when making JSON command. mCommand='" + mCommand.toString() + "' e=" + e.toString() );
      return;
    }
    
    start(); 
  }



  ///////////////////////////////////////////////////////////////////////////////////////////////

  public void run() 
  {
    mHost.getLogger().d( "UIMGetContactsCommand.run()", "mCommand=" + mCommand.toString() );
    // Passing this as the callback routes the server reply to onSuccess or onFailure below.
    ProcessCAS.runFG( mHost, this, mCommand.toString() ); 
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////


  public void onSuccess( JSONObject responseMsg )
  {
    // Once the command is aborting, the reply is dropped and the listener hears nothing.
    if( isAborting() ) return;
    CASResult result = new CASResult();

    // These lists are parallel: index k in each one describes the same contact, the k-th data row
    // of the reply.
    ArrayList <Integer> contactIds = new ArrayList <Integer> ();
    ArrayList <String> contactFirstNames = new ArrayList <String> ();
    ArrayList <String> contactMiddleNames = new ArrayList <String> ();
    ArrayList <String> contactLastNames = new ArrayList <String> ();

    ArrayList <ArrayList<String>> contactExtNumbers = new ArrayList <ArrayList<String>> ();
    ArrayList <ArrayList<String>> contactWorkNumbers = new ArrayList <ArrayList<String>> ();
    ArrayList <ArrayList<String>> contactMobileNumbers = new ArrayList <ArrayList<String>> ();
    ArrayList <ArrayList<String>> contactHomeNumbers = new ArrayList <ArrayList<String>> ();
    ArrayList <ArrayList<String>> contactPrimaryNumbers = new ArrayList <ArrayList<String>> ();
    ArrayList <ArrayList<String>> contactOtherNumbers = new ArrayList <ArrayList<String>> ();

    ArrayList <ArrayList<String>> contactEmails = new ArrayList <ArrayList<String>> ();
    ArrayList <String> contactIMAddresses = new ArrayList <String> ();

    ArrayList <Integer> contactCHMs = new ArrayList <Integer> ();
    ArrayList <String> contactCHMCustomNames = new ArrayList <String> ();
    ArrayList <Integer> contactCHMStatusIndicators = new ArrayList <Integer> ();

    ArrayList <Integer> contactCallStates = new ArrayList <Integer> ();
    ArrayList <String> contactAvatarUrls = new ArrayList <String> ();
    ArrayList <String> contactCHMNotes = new ArrayList <String> ();
    ArrayList <Integer> contactInCallState = new ArrayList <Integer> ();
    try 
    {	
      // Any JSONException from here on skips to the catch, and no list is put into the result.
      // That covers a missing "contacts" key and a row shorter than a column index read below.
      JSONArray contactsArray = responseMsg.getJSONArray( "contacts" );

      int contactSize = (int)contactsArray.length();
      //row 0 is table headers, the following rows are actual data
      for( int i=1; i<contactSize; i++ )
      {
        JSONArray contact = contactsArray.getJSONArray( i );
        mHost.getLogger().d( "UIMGetContactsCommand.onSuccess()", "onSuccess=" + contact.toString() );
        
        // Columns are read by fixed position. Column 0 is the record id, columns 4 to 6 are the
        // name parts, and later indices feed the notes, custom name, counts and avatar.
        int contactsRecord = contact.getInt(0);
        String firstNameStr = contact.getString(4);
        String middleNameStr = contact.getString(5);
        String lastName = contact.getString(6);

        int chmFlagsRecord = 0;
        try
        {
          chmFlagsRecord = contact.getInt(15); // keeps 0 when the value can't be read as an int
        }
        catch(Exception e){
          
        }
        
        String buddyText17Record = contact.getString(17);

        // -1 marks a column-17 text that is not a decimal integer: "3" yields 3, while "" or "abc"
        // leaves -1.
        int buddyText17 = -1;
        try
        {
          buddyText17 = Integer.parseInt(buddyText17Record); 
        }
        catch( Exception e )
        {       
        }
        String buddyNote = contact.getString(18);
        String customName = contact.getString(16);
        int serviceCallCount = contact.getInt( 30 );
        int rscUserState = contact.getInt( 31 );
        
        String avatarUrl = contact.getString(36);
        // Column 12 is a nested table of contact points whose row 0 is a label. The buckets below
        // are created anew for each contact, so nothing carries over between rows.
        JSONArray contactPoints = contact.getJSONArray(12);
        int size = contactPoints.length();

        ArrayList<String> contactExtNs = new ArrayList<String> ();
        ArrayList<String> contactWorkNs = new ArrayList<String>();
        ArrayList<String> contactMobileNs = new ArrayList<String>();
        ArrayList<String> contactHomeNs = new ArrayList<String>();
        ArrayList<String> contactPrimaryNs = new ArrayList<String>();
        ArrayList<String> contactOtherNs = new ArrayList<String>();

        ArrayList<String> contactEmailList = new ArrayList<String>();
        // Starting from "" gives a contact with no IM point an entry too, which keeps
        // contactIMAddresses aligned with the other lists.
        String contactIM = "";
        //row 0 is label, others are data
        for (int j=1; j<size; j++)
        {
          JSONArray points = contactPoints.getJSONArray(j);
          // The type in column 1 picks the bucket. Every branch takes the value from column 2, or
          // from column 3 when column 2 is empty; if both are empty, nothing is added.
          int set = points.getInt(1);
          switch(set)
          {
            case CONTACT_POINT_TYPE_EXT_NUMBER:
              String extensionNs = points.getString(2);
              if(!TextUtils.isEmpty(extensionNs))
                contactExtNs.add(extensionNs);
              else
              {
                extensionNs = points.getString(3);
                if(!TextUtils.isEmpty(extensionNs))
                  contactExtNs.add(extensionNs);
              }
            break;
            case CONTACT_POINT_TYPE_NON_EXT_NUMBER:
            {
              // Column 4 picks which number list receives the value. For example, field 200
              // (CONTACT_POINT_FIELD_MOBILE_NUMBER) goes to contactMobileNs.
              int number = points.getInt(4);
              switch(number)
              {
                case CONTACT_POINT_FIELD_WORK_NUMBER:
                {
                  String workNs = points.getString(2);
                  if( !TextUtils.isEmpty( workNs ))
                    contactWorkNs.add( workNs );
                  else
                  {
                    workNs = points.getString( 3 );
                    if( !TextUtils.isEmpty( workNs ))
                      contactWorkNs.add( workNs );
                  }
                }
                break;
                case CONTACT_POINT_FIELD_MOBILE_NUMBER:
                {
                  String mobileNs = points.getString(2);
                  if( !TextUtils.isEmpty( mobileNs ))
                    contactMobileNs.add( mobileNs );
                  else 
                  {
                    mobileNs = points.getString( 3 );
                    if( !TextUtils.isEmpty( mobileNs ))  
                      contactMobileNs.add( mobileNs );
                  }
                }
                break;
                case CONTACT_POINT_FIELD_HOME_NUMBER:
                {
                  String homeText = points.getString(2);
                  if( !TextUtils.isEmpty( homeText ))
                    contactHomeNs.add( homeText );
                  else 
                  {
                    homeText = points.getString( 3 );
                    if( !TextUtils.isEmpty( homeText ))  
                      contactHomeNs.add( homeText );
                  }
                }
                break;
                case CONTACT_POINT_FIELD_PRIMARY_NUMBER:
                {
                  String primaryNs = points.getString(2);
                  if( !TextUtils.isEmpty( primaryNs ))
                    contactPrimaryNs.add( primaryNs );
                  else 
                  {
                    primaryNs = points.getString( 3 );
                    if( !TextUtils.isEmpty( primaryNs ))  
                      contactPrimaryNs.add( primaryNs );
                  }
                }             
                break;
                case CONTACT_POINT_FIELD_OTHER_NUMBER:
                {
                  String otherNs = points.getString(2);
                  if( !TextUtils.isEmpty( otherNs ))
                    contactOtherNs.add( otherNs );
                  else 
                  {
                    otherNs = points.getString( 3 );
                    if( !TextUtils.isEmpty( otherNs ))  
                    	contactOtherNs.add( otherNs );
                  }
                }                
                break;
              }
            }
            break;
            case CONTACT_POINT_TYPE_EMAIL:
              String emailStr = points.getString(2);
              if( !TextUtils.isEmpty( emailStr ))
                contactEmailList.add( emailStr );
              else 
              {
                emailStr = points.getString( 3 );
                if( !TextUtils.isEmpty( emailStr ))  
                  contactEmailList.add( emailStr );
              }
            break;
            case CONTACT_POINT_TYPE_IM:
              // Unlike the other types, IM keeps a single string, so a later IM point with a value
              // overwrites an earlier one.
              String imStr = points.getString( 2 );
              if( !TextUtils.isEmpty( imStr ))
                contactIM = imStr; 
              else 
              {
                String imStrUri = points.getString( 3 );
                if( !TextUtils.isEmpty( imStrUri ))  
                  contactIM = imStrUri;
              }
            break;
         }
        }

        // Every list is appended exactly once per row, after the point loop, which keeps all lists
        // the same length.
        contactIds.add( contactsRecord );
        contactFirstNames.add( firstNameStr );
        contactMiddleNames.add( middleNameStr );
        contactLastNames.add( lastName );

        contactExtNumbers.add( contactExtNs );
        contactWorkNumbers.add( contactWorkNs );
        contactMobileNumbers.add( contactMobileNs );
        contactHomeNumbers.add( contactHomeNs );
        contactPrimaryNumbers.add( contactPrimaryNs );
        contactOtherNumbers.add( contactOtherNs );

        contactEmails.add( contactEmailList );
        contactIMAddresses.add( contactIM );

        contactCHMs.add( chmFlagsRecord );
        contactCHMNotes.add( buddyNote );
        contactCHMCustomNames.add( customName );
        contactCHMStatusIndicators.add( buddyText17 );

        contactCallStates.add( serviceCallCount );
        contactAvatarUrls.add( avatarUrl );
        contactInCallState.add( rscUserState );
      }

      // contactSize counts the header row too, so a reply with three rows logs len=3 for two
      // contacts.
      mHost.getLogger().d( "UIMGetContactsCommand.onSuccess()", "contacts len=" + contactSize);

      result.put( kCmdResponseUIMContactIDs, contactIds );
      result.put( kCmdResponseUIMContactFirstNames, contactFirstNames );
      result.put( kCmdResponseUIMContactMiddleNames, contactMiddleNames );
      result.put( kCmdResponseUIMContactLastNames, contactLastNames );

      result.put( kCmdResponseUIMContactExtNumbers, contactExtNumbers );
      result.put( kCmdResponseUIMContactWorkNumbers, contactWorkNumbers );
      result.put( kCmdResponseUIMContactMobileNumbers, contactMobileNumbers );
      result.put( kCmdResponseUIMContactHomeNumbers, contactHomeNumbers );
      result.put( kCmdResponseUIMContactPrimaryNumbers, contactPrimaryNumbers );
      result.put( kCmdResponseUIMContactOtherNumbers, contactOtherNumbers );

      result.put( kCmdResponseUIMContactEmails, contactEmails );
      result.put( kCmdResponseUIMContactIMAddresses, contactIMAddresses );

      result.put( kCmdResponseUIMContactCHMs, contactCHMs );
      result.put( kCmdResponseUIMContactCHMCustomNames, contactCHMCustomNames );
      result.put( kCmdResponseUIMContactCHMStatusIndicators, contactCHMStatusIndicators );

      result.put( kCmdResponseUIMContactCallStates, contactCallStates );
      result.put( kCmdResponseUIMContactAvatarUrls, contactAvatarUrls );
      
      result.put( kCmdResponseUIMContactCHMNotes, contactCHMNotes );
      result.put( kCmdResponseUIMContactInCallState, contactInCallState );
    }
    catch(JSONException e) {
      e.printStackTrace();
      mHost.getLogger().d( "UIMGetContactsCommand.onSuccess()", " - parse error:" + e.getMessage() );
    }

    // These lines are reached after a parse error as well, and cmdStatus is 0 either way. After a
    // parse error, the result simply lacks the list keys.
    result.put( "cmd", 30 );
    result.put( "cmdStatus", 0 );
    mListener.commandResponseSuccess( result );  
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////


  public void onFailure( CASException error ) 
  {
    // Transport or server failures are handed to the listener unchanged.
    if( isAborting() ) return;
    mListener.commandResponseFail( error );
  }
}
