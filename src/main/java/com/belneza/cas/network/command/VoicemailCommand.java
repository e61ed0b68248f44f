package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import java.util.Vector;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Fetches voicemail records from CAS and turns each record row into a VoicemailEntry. It also
 * holds the voicemail flag bits, the folder ids and the call-back filter.
 */
public class VoicemailCommand extends NetworkCommand
{
    /**
     * The key value for the Voicemail records.
     */
    public static final String kVoicemailResponseRecords = "vmRecords";
    
    /**
     * The key value for each Voicemail's msgId.
     */
    public static final String kVoicemailRecMessageID = "vmRecMsgID";
    
    /**
     * The key value for each Voicemail's duration.
     */
    public static final String kVoicemailRecDuration = "vmRecDur";
    
    /**
     * The key value for each Voicemail's flags.
     */
    public static final String kVoicemailRecFlags = "vmRecFlags";
    
    /**
     * The key value for each Voicemail's folder ID.
     */
    public static final String kVoicemailRecFolder = "vmFolder";
    
    /**
     * The key value for each Voicemail's name.
     */
    public static final String kVoicemailRecName = "vmRecName";
    
    /**
     * The key value for each Voicemail's phone number.
     */
    public static final String kVoicemailRecPhoneNumber = "vmRecPhNumber";
    
    /**
     * The key value for each Voicemail's time.
     */
    public static final String kVoicemailRecAppleTime = "vmRecAppleTime";
    
    /**
     * The key value for each Voicemail's subject.
     */
    public static final String kVoicemailRecSubject = "vmSubject";
    
    /**
     * The key value for each Voicemail's canonical phone number.
     */
    public static final String kVoicemailRecPhoneNumCanonical = "vmRecPhNumCanonical";
    
    /**
     * The total number of fields in a Voicemail record.
     */
    public static final int kTotalVoicemailRecFields = 7;

    /** 
     * The success status of the get Voicemail records command(for CMD_STATUS). 
     */
    public static final int kVoicemailStatusSuccess = 0;
    
    /**
     * The number of times to retry a failed voicemail op.
     */
    public static final int kVoicemailRetryCount = 2;

    /**
     * Each flag is a single bit, and flags combine in one int. Test one with (flags &
     * kVoicemailFlagsHeard) != 0.
     */
    public static final int kVoicemailFlagsExternOrigin = 0x0004;
    public static final int kVoicemailFlagsAutoForward = 0x0010;
    public static final int kVoicemailFlagsBroadcast = 0x0008;

    public static final int kVoicemailFlagsPrivate = 0x0020;
    public static final int kVoicemailFlagsHeard = 0x0001;

    public static final int kVoicemailFlagsUrgent = 0x0002;
    /**
     * Folder ids are the values carried in the vm-folder field.
     */
    public static final int kVoicemailFolderAny = -1;
    public static final int kVoicemailFolderNew = 0;
    public static final int kVoicemailFolderSaved = 1;
    public static final int kVoicemailFolderSent = 2;
    public static final int kVoicemailFolderDeleted = 3;

    
    private JSONObject mCommand;
    protected ICASResponseListener mListener;
    protected ISessionHost mHost;

    /**
     * Get all Voicemail records on a UC device. 
     * @param host Current session instance.
     * @param listener Call back interface.
     */
    public void getVoicemail(ISessionHost host, ICASResponseListener listener)
    {
        mListener = listener;
        mHost = host;

        // Nothing is queued when either argument is null, and no callback follows.
        if (listener == null || host == null)
            return;

        mCommand = new JSONObject();

        try
        {
            mCommand.put("topic", "vm");
            mCommand.put("message", "get-msgs");
            // Only the new folder (kVoicemailFolderNew) is requested.
            mCommand.put("vm-folder", 0);
            mCommand.put("forward", false);
            mCommand.put("self-identification", mHost.getClientID());
            
            mCommand.put("timestamp", getTimestamp());
            mCommand.put("sequence-id", mHost.getSequenceID());
        }
        catch (Exception e)
        {
            mHost.getLogger().e("VoicemailCommand.getVoicemail()", "Exception when making JSON command. mCommand='" + mCommand + "' e=" + e);
            return;
        }

        // add the request to the queue
        start();
    }
    
    /**
     * Execute the get voicemail request.
     */
    public void run()
    {
        mHost.getLogger().d("VoicemailCommand.run()", "mCommand=" + mCommand.toString());
        ProcessCAS.runFG(mHost, VoicemailCommand.this, mCommand.toString());
    }

    /**
     * Pass back the results from the get voicemail request to the listener.
     * 
     * @param result JSON containing get voicemail request response.
     */
    public void onSuccess(JSONObject result)
    {
        if (isAborting())
        {
            return;
        }

        mHost.getLogger().d("VoicemailCommand.onSuccess()", "result=" + result.toString());
        CASResult cas_result = new CASResult();
        cas_result.put("cmd", 3);

        cas_result.put("cmdStatus", kVoicemailStatusSuccess);

        Vector vmRecs = new Vector();

        try
        {
            // get the index of each value by name.
            // that allows the messages to be inspected even if the back end
            // changes the order that values
            // are provided
            int responseLoc = 0;
            int voicemailLoc = 0;

            // A key missing from the response leaves its index at 0, so the value at position 0 is
            // read in its place.
            JSONArray names = result.names();
            for (int i = 0; i < names.length(); i++)
            {
                String name = names.getString(i);
                if (name.equalsIgnoreCase("response"))
                    responseLoc = i;
                if (name.equalsIgnoreCase("vm-messages"))
                    voicemailLoc = i;
            }

            // Values come back in the order of names, so index i in vmValArray matches name i.
            JSONArray vmValArray = result.toJSONArray(names);
            int response = vmValArray.getInt(responseLoc);
            // Any non-zero response yields an empty record list that is still reported with
            // kVoicemailStatusSuccess.
            if (response == 0)
            {
                JSONArray voicemailRecs = vmValArray.getJSONArray(voicemailLoc);

                // the first row holds the field names, the following rows the values
                int msgIDLoc = 0;
                int durLoc = 0;
                int flagsLoc = 0;
                int folderLoc = 0;
                int nameLoc = 0;
                int timeLoc = 0;
                int phNumLoc = 0;
                int phNumCanonicalLoc = 0;
                int subjectLoc = 0;

                // Row 0 is the header. For example, ["msg-id","dur-msec",...] gives msgIDLoc 0 and
                // durLoc 1. A column absent from the header keeps index 0.
                JSONArray vmHeadArray = voicemailRecs.getJSONArray(0);
                for (int i = 0; i < vmHeadArray.length(); i++)
                {
                    String name = vmHeadArray.getString(i);
                    if (name.equalsIgnoreCase("msg-id"))
                        msgIDLoc = i;
                    else if (name.equalsIgnoreCase("dur-msec"))
                        durLoc = i;
                    else if (name.equalsIgnoreCase("vm-folder"))
                        folderLoc = i;
                    else if (name.equalsIgnoreCase("rcvd-timestamp"))
                        timeLoc = i;
                    else if (name.equalsIgnoreCase("sender-name"))
                        nameLoc = i;
                    else if (name.equalsIgnoreCase("sender-number"))
                        phNumLoc = i;
                    else if (name.equalsIgnoreCase("sender-canonical"))
                        phNumCanonicalLoc = i;
                    else if (name.equalsIgnoreCase("msg-flags"))
                        flagsLoc = i;
                    else if (name.equalsIgnoreCase("subject"))
                        subjectLoc = i;
                }

                // Rows from index 1 on are records, read through the column indexes found above. A
                // header-only list gives no entries.
                for (int i = 1; i < voicemailRecs.length(); i++)
                {
                    JSONArray vmValArray2 = voicemailRecs.getJSONArray(i);
                    mHost.getLogger().d("VoicemailCommand.onSuccess()", "vmValArray=" + vmValArray2.toString());
                    String msgID = vmValArray2.getString(msgIDLoc);
                    long time = vmValArray2.getLong(timeLoc);
                    long duration = vmValArray2.getLong(durLoc);
                    int flags = vmValArray2.getInt(flagsLoc);
                    String folder = vmValArray2.getString(folderLoc);
                    String name = vmValArray2.getString(nameLoc);
                    String phNum = vmValArray2.getString(phNumLoc);
                    String phNumCanonical = vmValArray2.getString(phNumCanonicalLoc);
                    String subject = vmValArray2.getString(subjectLoc);

                    NetworkCommand.VoicemailEntry entry = new NetworkCommand.VoicemailEntry(msgID, time, duration, flags, folder, name, phNum, phNumCanonical, subject);
                    vmRecs.addElement(entry);
                }
            }
        }
        catch (JSONException e)
        {
            // records parsed so far are still passed back
        }
        // cmdStatus stays kVoicemailStatusSuccess even when parsing stopped early.
        cas_result.put(kVoicemailResponseRecords, vmRecs);
        mListener.commandResponseSuccess(cas_result);
    }
    
    /**
     * Return if the entry can call back and not be blocked.
     * 
     * @param entryNumber to call back.
     * @return true if the entry can be called back
     */
    public static boolean canCallBack(String entryNumber)
    {
        // entryNumber must be non-null. Matching is exact and case-sensitive, so "Private" does
        // not match the "private" check, and any string not listed here can be called back.
        if (entryNumber.equals("_NamePlaceholder_"))
        {
            return false;
        }
        if (entryNumber.equals("private"))
        { // do not allow "Private" (Cisco) calls to be called back
            return false;
        }
        if (entryNumber.equals("Caller ID Unknown")) // do not allow "Caller ID Unknown"
        { // (MCS) calls to be called back
            return false;
        }
        if (entryNumber.equals("Caller ID Blocked")) // do not allow "Caller ID
        { // Blocked" (MCS) calls to be called
            // back
            return false;
        }
        if (entryNumber.equals("Caller Out of Area")) // do not allow "Caller Out of
        { // Area" (MCS) calls to be called back
            return false;
        }
        if (entryNumber.equals("Caller ID Unavail")) // do not allow "Caller ID
        { // Unavail" (MCS) calls to be called
            // back
            return false;
        }
        if (entryNumber.equals("Caller ID Unavailable")) // do not allow "Caller ID
        { // Unavailable" (MCS) calls to be
            // called back
            return false;
        }
        if (entryNumber.equals("Anonymous Phone")) // do not allow "Anonymous Phone"
        { // (MCS) calls to be called back
            return false;
        }
        if (entryNumber.equals("AADN")) // do not allow "AADN" (UC) calls to be called
        { // back
            return false;
        }
        if (entryNumber.equals("BkpAADN")) // do not allow "BkpAADN" (UC) calls to be
        { // called back
            return false;
        }
        if (entryNumber.equals("Backup AA")) // do not allow "Backup AA" (MCS) calls to
        { // be called back
            return false;
        }
        if (entryNumber.equals("VmDN")) // do not allow "VmDN" (UC) calls to be called
        { // back
            return false;
        }
        if (entryNumber.equals("VMLoginDN")) // do not allow "VMLoginDN" (UC) calls to
        { // be called back
            return false;
        }
        if (entryNumber.equals("NightBellDN")) // do not allow "NightBellDN" (UC)
        { // calls to be called back
            return false;
        }
        if (entryNumber.equals("PagingDN")) // do not allow "PagingDN" (UC) calls to be
        { // called back
            return false;
        }
        if (entryNumber.equals("AccSvcDN")) // do not allow "AccSvcDN" (UC) calls to be
        { // called back
            return false;
        }
        if (entryNumber.equals("LocalAccSvcDN")) // do not allow "LocalAccSvcDN" (UC)
        { // calls to be called back
            return false;
        }
        if (entryNumber.equals("ConfDN")) // do not allow "ConfDN" (UC) calls to be
        { // called back
            return false;
        }
        if (entryNumber.equals("SipDN")) // do not allow "SipDN" (UC) calls to be called
        { // back
            return false;
        } // Empty caller names can not be called back.
        if (entryNumber.equals(""))
        {
            return false;
        }

        // nothing prevents this entry from being called back
        return true;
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
