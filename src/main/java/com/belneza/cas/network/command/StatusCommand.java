/*
 * Gathers the user's current telephony status in one batched request and flattens the replies into
 * a single CASResult for a listener. getStatus builds mCommands, a JSON array of sub-requests: the
 * active mode, an optional system config batch about the user, the server version, the extension
 * properties and the mailbox online state. It then starts the command once, and run sends the
 * array through ProcessCAS.runFG. onSuccess walks the returned sub-responses by topic and message,
 * copying fields under the kStatusResponse keys. The system config results are read by position,
 * so their order must match the action order built in getStatus, and any parsing exception turns
 * the whole result into a failure.
 */
package com.belneza.cas.network.command;

import android.text.TextUtils;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;
import com.belneza.connect.jni.configmgr.configMgr;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

/**
 * Encapsulate the Status command. An instance performs the command setting and receive the response update back to UI module.
 */
public class StatusCommand extends NetworkCommand
{
    public static final int kStatusStatusSuccess = 0;
    /**
     * Has the same value as the per-action error -7 that onSuccess treats as no external
     * assignment rather than as a failure.
     */
    public static final int kStatusStatusFailure = -7;
    /**
     * Replaces cmdStatus when the user record reports MCMAllowed false; the listener still
     * receives the result through commandResponseSuccess.
     */
    public static final int kStatusNoMobileAccess = 201;

    /**
     * Keys under which onSuccess stores values in the CASResult. kStatusResponseAddressID is also
     * the key field of the DirectoryEntry read request.
     */
    public static final String kStatusResponseServerCompat = "serverCompat";
    public static final String kStatusResponseServerBuild = "serverBuild";
    public static final String kStatusResponseMobileDN = "mobileDN";
    public static final String kStatusResponseServerProduct = "serverProduct";
    public static final String kStatusResponseUnheardVoicemails = "unheardVM";
    public static final String kStatusResponseMissedCalls = "missedCalls";
    public static final String kStatusResponseAllowExternalAssignment = "AllowExternalAssignment";
    public static final String kStatusResponseMailboxOnline = "MailboxOnline";
    public static final String kStatusResponsePrimaryNumber = "priNumber";
    public static final String kStatusResponseCHM = "CHM";
    public static final String kStatusResponseEAName = "name";
    public static final String kStatusResponseEANumber = "number";
    public static final String kStatusResponseCurrentMode = "CurrentMode";
    public static final String kStatusResponseEAList = "EAList";
    public static final String kStatusResponseExternalNumber = "extNumber";
    public static final String kStatusResponseUseExternalAssignment = "useExtAssn";
    public static final String kStatusResponseEADisplayNumber = "displayNumber";
    public static final String kStatusResponseExternalVM ="externalVM";
    public static final String kStatusResponseExtensionOnly = "extOnly";
    public static final String kStatusResponseEmailAddress ="EmailAddress";
    public static final String kStatusResponseAddressID = "AddressID";

    public static final String kStatusResponsechmNotes = "chmNotes";
    public static final String kStatusResponsecustomStatusIndicator = "customStatusIndicator";

    /**
     * These mode numbers run one lower than the kCHM constants in SetCHMCommand; for example,
     * custom is 4 here and 5 there.
     */
    public static final int kStatusResponseCHMStandard = 0;
    public static final int kStatusResponseCHMInAMeeting = 1;
    public static final int kStatusResponseCHMOutOfOffice = 2;
    public static final int kStatusResponseCHMExtendedAbsense = 3;
    public static final int kStatusResponseCHMCustom = 4;

    /**
     * Built by getStatus and serialized whole by run, so it holds every sub-request sent in one
     * batch.
     */
    private JSONArray mCommands;

    protected ICASResponseListener mListener = null;
    protected ISessionHost mHost = null;

    public static final int kStatusReturnValExternalVM = 1;
    public static final int kStatusReturnValExtensionOnly = 2;

    /** Initial the command with the Host and Listener instances. And go to send to JSON command. */
    public void getStatus(ISessionHost host, ICASResponseListener listener)
    {
        // Same as passing a null addressID, so no directory entry is requested and no EmailAddress
        // appears in the result.
        getStatus(host, listener, null);
    }

    public void getStatus(ISessionHost host, ICASResponseListener listener, String addressID)
    {
        // Set before building because the catch block logs through mHost.
        mListener = listener;
        mHost = host;

        JSONObject command;
        JSONObject userCommand;
        JSONObject verCommand;
        JSONObject extPropsCommand;
        JSONObject onlineCommand;

        try
        {
            mCommands = new JSONArray();

            // CHM Command
            command = new JSONObject();
            command.put("topic", "config");
            command.put("message", "get-active-chm");
            command.put("self-identification", host.getClientID());
            command.put("timestamp", getTimestamp());
            command.put("sequence-id", host.getSequenceID());
            mCommands.put(command);

            // User Command
            if (host.getActiveSession() != null)
            {
                String dn = host.getActiveSession().userDn;

                if (dn != null)
                {
                    JSONObject extExtCmd = null;
                    JSONObject dnFollowsCmd = null;
                    JSONObject userCmd = null;
                    JSONObject mbCmd = null;
                    JSONObject chmCmd = null;
                    JSONObject directoryCmd = null;
                    JSONObject directoryKey;
                    JSONObject key;

                    userCommand = new JSONObject();

                    // User - External extensions
                    extExtCmd = new JSONObject();
                    key = new JSONObject();
                    key.put("UserDN", dn);
                    extExtCmd.put("key", key);
                    extExtCmd.put("action", "list");
                    extExtCmd.put("object", "ExternalExtension");

                    // User - DN follows
                    dnFollowsCmd = new JSONObject();
                    key = new JSONObject();
                    key.put("UserDN", dn);
                    dnFollowsCmd.put("key", key);
                    dnFollowsCmd.put("action", "read");
                    dnFollowsCmd.put("object", "DNFollowDestination");

                    // User Info
                    userCmd = new JSONObject();
                    key = new JSONObject();
                    key.put("UserDN", dn);
                    userCmd.put("key", key);
                    userCmd.put("action", "read");
                    userCmd.put("object", "User");

                    // Mailbox
                    mbCmd = new JSONObject();
                    key = new JSONObject();
                    key.put("UserDN", dn);
                    mbCmd.put("key", key);
                    mbCmd.put("action", "read");
                    mbCmd.put("object", "Mailbox");

                    // Call Handling Mode
                    chmCmd = new JSONObject();
                    chmCmd.put("action", "list");
                    chmCmd.put("object", "CallHandlingMode");

                    JSONArray flt = new JSONArray();
                    flt.put("UserDN=?");
                    flt.put(dn);

                    chmCmd.put("filter", flt);

                    // Directory entries
                    if (addressID != null)
                    {
                        // Requested only when an addressID is given, which makes it the sixth
                        // result that onSuccess checks for by length.
                        directoryCmd = new JSONObject();
                        directoryKey = new JSONObject();
                        directoryKey.put(kStatusResponseAddressID, addressID);
                        directoryCmd.put("key", directoryKey);
                        directoryCmd.put("action", "read");
                        directoryCmd.put("object", "DirectoryEntry");
                    }

                    // The order here fixes result positions: 0 external extensions, 1 DN follow
                    // destination, 2 user, 3 mailbox, 4 call handling modes, 5 directory entry.
                    JSONArray ary = new JSONArray();
                    ary.put(extExtCmd);
                    ary.put(dnFollowsCmd);
                    ary.put(userCmd);
                    ary.put(mbCmd);
                    ary.put(chmCmd);
                    if (directoryCmd != null)
                    {
                        ary.put(directoryCmd);
                    }

                    userCommand.put("topic", "system");
                    userCommand.put("message", "config");
                    userCommand.put("actions", ary);
                    userCommand.put("self-identification", host.getClientID());
                    userCommand.put("timestamp", getTimestamp());
                    userCommand.put("sequence-id", host.getSequenceID());

                    // Only the ABC ticket is attached here; no username or auth token is added to
                    // this batch.
                    if (host.getActiveSession().isABCEnabled())
                    {
                        userCommand.put("ticket", host.getActiveSession().abcTicketBase64Encoding());
                    }

                    mCommands.put(userCommand);
                }
            }

            // Version command
            verCommand = new JSONObject();
            verCommand.put("topic", "config");
            verCommand.put("message", "get-server-version");
            verCommand.put("self-identification", host.getClientID());
            verCommand.put("timestamp", getTimestamp());
            verCommand.put("sequence-id", host.getSequenceID());
            mCommands.put(verCommand);

            //External Properties Command
            extPropsCommand = new JSONObject();
            // Its reply comes back under topic tel and supplies the missed and unheard counts, the
            // flag bits and the assignment label.
            extPropsCommand.put("topic", "tel");
            extPropsCommand.put("message", "get-ext-props");
            extPropsCommand.put("self-identification", host.getClientID());
            extPropsCommand.put("timestamp", getTimestamp());
            extPropsCommand.put("sequence-id", host.getSequenceID());
            mCommands.put(extPropsCommand);

            // Mailbox online command
            onlineCommand = new JSONObject();
            onlineCommand.put("topic", "vm");
            onlineCommand.put("message", "get-online");
            onlineCommand.put("self-identification", host.getClientID());
            onlineCommand.put("timestamp", getTimestamp());
            onlineCommand.put("sequence-id", host.getSequenceID());
            mCommands.put(onlineCommand);
        }
        catch (Exception e)
        {
            // On a build failure nothing is sent and the listener is not told.
            mHost.getLogger().e("StatusCommand.getStatus()", "Failed to build JSON. mCommands='" +
                    mCommands + "' e=" + e);
            return;
        }

        // start() runs only while the thread state is NEW, so calling getStatus again on a started
        // instance rebuilds mCommands but does not start it a second time.
        if (getState() == State.NEW)
        {
            start();
        }
    }

    /** Implement of interface for thread. */
    public void run()
    {
        mHost.getLogger().d("StatusCommand.run()", "mCommands='" + mCommands.toString() + "'");

        // The whole batch goes out as one serialized JSON array, with this command passed along as
        // the handler.
        ProcessCAS.runFG(mHost, this, mCommands.toString());
    }

    public void onSuccess(JSONObject response)
    {
        // While aborting, the response is dropped and the listener hears nothing.
        if (isAborting() == true)
        {
            // cancellation checkpoint.
            return;
        }

        mHost.getLogger().d("StatusCommand.onSuccess()", "CASResponse=" + response.toString());

        CASResult cmdResponse = new CASResult();
        // cmd 2 tags the result. cmdStatus starts as success and may be replaced by
        // kStatusNoMobileAccess when the user record is read.
        cmdResponse.put("cmd", 2);
        cmdResponse.put("cmdStatus", kStatusStatusSuccess);

        try
        {
            // The reply must hold a field named array with one object per sub-response, each
            // carrying topic and message.
            JSONArray subCommands   = response.getJSONArray("array");
            int       subCommandCnt = subCommands.length();
            JSONObject subCommand;

            String topic;
            String message;

            // Filled from the ext-props reply and used after the loop to move the matching
            // assignment to the front; left empty, it skips the reordering.
            String statusResponseAssignmentLabel = "";

            // Each sub-response is dispatched by topic and message, compared ignoring case;
            // unknown combinations are skipped.
            for (int i = 0; i < subCommandCnt; i++)
            {
                subCommand = subCommands.getJSONObject(i);
                topic   = subCommand.getString("topic");
                message = subCommand.getString("message");
                if (topic.equalsIgnoreCase("config") == true)
                {
                    if (message.equalsIgnoreCase("get-active-chm") == true)
                    {
                        // Stores the raw mode number from get-active-chm under CHM.
                        cmdResponse.put(kStatusResponseCHM, subCommand.getInt("mode"));
                    }
                    else if (message.equalsIgnoreCase("get-server-version") == true)
                    {
                        String svrVersion = subCommand.getString("version");
                        String svrProduct = subCommand.getString("product");

                        cmdResponse.put(kStatusResponseServerBuild, svrVersion);
                        cmdResponse.put(kStatusResponseServerProduct, svrProduct);
                    }
                }
                else if (topic.equalsIgnoreCase("tel") == true)
                {
                    // Any tel reply is handled here whatever its message. The missed and unheard
                    // counts stay 0 when ext-status is null.
                    JSONObject extStatusDict = subCommand.getJSONObject("ext-status");
                    int missedCalls = 0;
                    int unheardCount = 0;

                    if (extStatusDict != null)
                    {
                        unheardCount = extStatusDict.getInt("unheard-msgs");
                        missedCalls = extStatusDict.getInt("missed-calls");
                    }

                    cmdResponse.put(kStatusResponseUnheardVoicemails, unheardCount);
                    cmdResponse.put(kStatusResponseMissedCalls, missedCalls);

                    JSONObject extPropsDict = subCommand.getJSONObject("ext-props");

                    //External Assignment and Current Mode
                    if (extPropsDict != null)
                    {
                        // Two bits of the actions value give the flags: 0x400 allows external
                        // assignment and 0x4000 sets CurrentMode. Example: 0x4400 gives both true,
                        // and 0x0400 gives only AllowExternalAssignment true.
                        int flagsVal = extPropsDict.getInt("actions");
                        boolean allowExternalAssignment = ((flagsVal & 0x400) == 0x400);
                        boolean currentMode = ((flagsVal & 0x4000) == 0x4000);
                        cmdResponse.put(kStatusResponseCurrentMode, currentMode);
                        cmdResponse.put(kStatusResponseAllowExternalAssignment, allowExternalAssignment);

                        // The label is kept only when present; otherwise the reorder step after
                        // the loop is skipped.
                        if (extPropsDict.has("phone-assignment-label"))
                        {
                            statusResponseAssignmentLabel = extPropsDict.getString("phone-assignment-label");
                        }
                    }
                }
                else if (topic.equalsIgnoreCase("vm") == true)
                {
                    if (message.equalsIgnoreCase("get-online") == true)
                    {
                        cmdResponse.put(kStatusResponseMailboxOnline, subCommand.getBoolean("online"));
                    }
                }
                else if (topic.equalsIgnoreCase("system") == true)
                {
                    if (message.equalsIgnoreCase("config") == true)
                    {
                        // Results are read only when the batch response code is 0. Any other code
                        // leaves the user fields out without raising a failure.
                        int responseCode = subCommand.getInt("response");
                        if (responseCode == 0)
                        {
                            JSONObject sysConfigResponse = subCommand.getJSONObject("system.config.response");
                            JSONArray  actionResults     = sysConfigResponse.getJSONArray("results");
                            // Positions in results match the action order built in getStatus, so
                            // index 0 is the external extension list.
                            JSONObject action1           = actionResults.getJSONObject(0);
                            JSONObject action6;
                            int        count;

                            // Extensions assignment list
                            if (action1 != null)
                            {
                                mHost.getLogger().d("StatusCommand.onSuccess()", "action1=" + action1.toString());
                                // A non-zero error hands the action to throwCASExceptionOnError,
                                // and any CASException it raises reaches the listener through the
                                // outer catch.
                                if (action1.getInt("error") == 0)
                                {
                                    count = action1.getInt("count");
                                    JSONArray rowSet = action1.getJSONArray("rowset");
                                    // Row 0 of rowset holds the column names. The scan finds where
                                    // the number and label columns sit, and an index stays 0 if
                                    // its name is absent.
                                    JSONArray columns = rowSet.getJSONArray(0);
                                    int len = columns.length();
                                    int numberIdx = 0;
                                    int labelIdx = 0;

                                    for (int k = 0; k < len; k++)
                                    {
                                        String col = columns.getString(k);
                                        if (col.equals("PSTNAnyphoneNumber"))
                                        {
                                            numberIdx = k;
                                        }
                                        else if (col.equals("PSTNAnyphoneLabel"))
                                        {
                                            labelIdx = k;
                                        }
                                    }

                                    Vector entries = new Vector();

                                    // Row 0 holds the column names, data rows follow
                                    for (int i1 = 0; i1 < count; i1++)
                                    {
                                        // Data rows start at index 1, so count rows occupy indexes
                                        // 1 to count. Example: count 2 reads rows 1 and 2.
                                        JSONArray data = rowSet.getJSONArray(i1 + 1);

                                        mHost.getLogger().d("StatusCommand.onSuccess()", "ea=" + data.toString());

                                        Hashtable entry = new Hashtable();
                                        String number = data.getString(numberIdx);
                                        String label = data.getString(labelIdx);

                                        // Rows whose number or label is empty or the text null are
                                        // dropped, so EAList may be shorter than count.
                                        if (number.equals("") == false
                                                && number.equals("null") == false
                                                && label.equals("") == false
                                                && label.equals("null") == false)
                                        {
                                            entry.put(kStatusResponseEAName, label);
                                            entry.put(kStatusResponseEANumber, number);

                                            entries.addElement(entry);
                                        }
                                    }

                                    cmdResponse.put(kStatusResponseEAList, entries);
                                }
                                else
                                {
                                    throwCASExceptionOnError(action1, mHost.getLogger());
                                }
                            }

                            // Index 1 is the DN follow destination read, which gives the external
                            // number and whether it is in use.
                            JSONObject action2 = actionResults.getJSONObject(1);

                            // External number assignment
                            if (action2 != null)
                            {
                                mHost.getLogger().d("StatusCommand.onSuccess()", "action2=" + action2.toString());
                                if (action2.getInt("error") == 0)
                                {
                                    JSONObject valueDict = action2.getJSONObject("values");
                                    String externalNumber = valueDict.getString("PSTNAnyphoneNumber");

                                    // Treat a null value as false
                                    boolean useExternalNum = (valueDict.isNull("PSTNAnyphoneInUse") == false) ? valueDict.getBoolean("PSTNAnyphoneInUse") : false;
                                    cmdResponse.put(kStatusResponseUseExternalAssignment, useExternalNum);
                                    cmdResponse.put(kStatusResponseExternalNumber, externalNumber);
                                }
                                else if (action2.getInt("error") == -7)
                                {
                                    cmdResponse.put(kStatusResponseUseExternalAssignment, false);
                                    cmdResponse.put(kStatusResponseExternalNumber, "");
                                }
                                else
                                {
                                    throwCASExceptionOnError(action2, mHost.getLogger());
                                }
                            }

                            // Index 2 is the user record.
                            JSONObject action3 = actionResults.getJSONObject(2);

                            // User information
                            if (action3 != null)
                            {
                                mHost.getLogger().d("StatusCommand.onSuccess()", "action3=" + action3.toString());
                                if (action3.getInt("error") == 0)
                                {
                                    // MCMAllowed, LicenseTypeID, UserDN and AddressID are read as
                                    // required fields, while SIPServerID and MobileDN are
                                    // optional.
                                    JSONObject valuesDict = action3.getJSONObject("values");
                                    boolean mcmAllowed = valuesDict.getBoolean("MCMAllowed");
                                    int licenseTypeId = valuesDict.getInt("LicenseTypeID");
                                    String priDN = valuesDict.getString("UserDN");
                                    String addressID = valuesDict.getString("AddressID");

                                    // External voicemail
                                    String svrID = (valuesDict.has("SIPServerID") == true) ? valuesDict.getString("SIPServerID")
                                            : "null";

                                    // A missing SIPServerID is read as the text null, so
                                    // externalVM is true only when a server id other than null is
                                    // present.
                                    cmdResponse.put(kStatusResponseExternalVM, svrID.equals("null") == false);

                                    // Only cmdStatus changes here; parsing continues and the
                                    // listener still gets the result as a success.
                                    if (mcmAllowed == false)
                                    {
                                        cmdResponse.put("cmdStatus", kStatusNoMobileAccess);
                                    }

                                    // LicenseTypeID 2 marks the user as extension only; any other
                                    // value gives false.
                                    cmdResponse.put(kStatusResponseExtensionOnly, (licenseTypeId == 2));

                                    // Primary DN
                                    cmdResponse.put(kStatusResponsePrimaryNumber, priDN);
                                    cmdResponse.put(kStatusResponseAddressID, addressID);

                                    // The Mobile DN
                                    if (valuesDict.has("MobileDN") == true)
                                    {
                                        // MobileDN is copied only when present, so listeners must
                                        // allow for the key being absent.
                                        cmdResponse.put(kStatusResponseMobileDN, valuesDict.getString("MobileDN"));
                                    }
                                }
                                else
                                {
                                    throwCASExceptionOnError(action3, mHost.getLogger());
                                }
                            }

                            // Index 3 is the mailbox read; its content is only logged, and nothing
                            // from it enters the result.
                            JSONObject action4 = actionResults.getJSONObject(3);

                            // Mailbox information
                            if (action4 != null)
                            {
                                mHost.getLogger().d("StatusCommand.onSuccess()", "action4=" + action4.toString());
                            }

                            // Index 4 is the call handling mode list, whose rows supply the notes.
                            JSONObject action5 = actionResults.getJSONObject(4);

                            // CHM notes
                            if(action5 != null)
                            {
                                mHost.getLogger().d("StatusCommand.onSuccess()", "action5=" + action5.toString());
                                if (action5.getInt("error") == 0)
                                {
                                    count = action5.getInt("count");
                                    JSONArray rowset = action5.getJSONArray("rowset");
                                    List chmNotesList = new ArrayList();
                                    String chmNote;

                                    // Rows are read only when configMgr.isServerCosmo() is true;
                                    // otherwise chmNotes is stored as an empty list.
                                    if(configMgr.isServerCosmo())
                                    {
                                        for( int i2 = 0; i2 < count; i2++)
                                        {
                                            // Columns are read by fixed position rather than by
                                            // name: 1 for the mode type, 9 for the note, 19 for
                                            // the custom indicator and 20 for the custom note.
                                            JSONArray data = rowset.getJSONArray(i2 + 1);
                                            Integer chmType = Integer.valueOf(data.getString(1));
                                            chmNote = data.getString(9);
                                            String customChmNote = data.getString(20);

                                            // For a type equal to SetCHMCommand.kCHMCustom (5),
                                            // the note comes from column 20 and the indicator from
                                            // column 19; if several custom rows appear, the last
                                            // indicator wins. A non-numeric type or indicator
                                            // throws NumberFormatException, failing the whole
                                            // result.
                                            if(chmType.intValue() == SetCHMCommand.kCHMCustom)
                                            {
                                                // store the custom status indicator in cmdResponse as well
                                                String customStatus = data.getString(19);
                                                Integer integerCustomStatus = Integer.valueOf(customStatus);
                                                cmdResponse.put(kStatusResponsecustomStatusIndicator, integerCustomStatus);
                                                //add the note to the notes list
                                                chmNotesList.add(customChmNote);
                                            }
                                            else
                                            {
                                                chmNotesList.add(chmNote);
                                            }
                                        }
                                    }
                                    // Notes are stored one per row in row order, so list position
                                    // i matches data row i+1.
                                    cmdResponse.put(kStatusResponsechmNotes, chmNotesList);
                                }
                                else
                                {
                                    throwCASExceptionOnError(action5, mHost.getLogger());
                                }
                            }

                            // User directory entry information
                            if (actionResults.length() > 5)
                            {
                                action6 = actionResults.getJSONObject(5);
                                if (action6 != null)
                                {
                                    mHost.getLogger().d("StatusCommand.onSuccess()", "action6=" + action6.toString());
                                    if (action6.getInt("error") == 0)
                                    {
                                        JSONObject valuesDict = action6.getJSONObject("values");
                                        // EmailAddress is read from the directory entry values
                                        // under the same key name it is stored with.
                                        cmdResponse.put(kStatusResponseEmailAddress, valuesDict.getString(kStatusResponseEmailAddress));
                                    }
                                    else
                                    {
                                        throwCASExceptionOnError(action6, mHost.getLogger());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // After all replies are read, the assignment whose name equals the ext-props label
            // moves to the front of EAList. Example: names A, B, C with label C become C, A, B;
            // with no match the order stays the same.
            if ((!TextUtils.isEmpty(statusResponseAssignmentLabel)) && (cmdResponse.containsKey("EAList")))
            {
                Vector entries  = (Vector)cmdResponse.get("EAList");
                int    entryCnt = entries.size();
                Hashtable entry = null;
                String entryValue = "";

                for (int i1 = 0; i1 < entryCnt; i1++)
                {
                    entry = (Hashtable)entries.elementAt(i1);
                    entryValue = (String)entry.get("name");

                    if (statusResponseAssignmentLabel.equals(entryValue) == true)
                    {
                        break;
                    }

                    // Cleared on each non-matching row, so entry is non-null after the loop only
                    // when a match broke out of it.
                    entry = null;
                } // for

                if (entry != null)
                {
                    entries.remove(entry);
                    entries.add(0, entry);
                    cmdResponse.put("EAList", entries);
                }
            }
        }
        catch (CASException e)
        {
            // A CASException raised while parsing, including from an action error, is passed on
            // unchanged, and no partial result is sent.
            mListener.commandResponseFail(e);
            return;
        }
        catch (Exception e)
        {
            // Any other exception, such as a bad number, is wrapped so the listener receives a
            // CASException here as well.
            mListener.commandResponseFail(new CASException(e));
            return;
        }
        mHost.getLogger().d("StatusCommand.onSuccess()", "cmdResponse=" + cmdResponse.toString());
        // Reached only when parsing finished without an exception; cmdStatus may still be
        // kStatusNoMobileAccess.
        mListener.commandResponseSuccess(cmdResponse);
    }

    public void onFailure(CASException e)
    {
        if (isAborting())
        {
            // cancellation checkpoint.
            return;
        }
        // Request failures go straight to the listener unless the command is aborting.
        mListener.commandResponseFail(e);
    }
}
