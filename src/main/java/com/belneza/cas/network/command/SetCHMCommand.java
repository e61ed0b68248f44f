/*
 * Builds and sends a request that changes the user's active call handling mode, then reports the
 * outcome to a listener. Either setCHM or setCustomCHM fills mCommand and calls start(). run then
 * sends the serialized JSON through ProcessCAS.runFG, and onSuccess or onFailure forward the
 * result to mListener unless the command is aborting. The two setters build different message
 * shapes. setCHM sends a config/set-active-chm message with a numeric mode. setCustomCHM sends a
 * system/config message carrying an update action on the CallHandlingMode object, keyed by the
 * user DN.
 */
package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;
import com.belneza.cas.network.Session;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

/**
 * Encapsulate the Call Handling Mode command. An instance performs the command setting and receive the response update back to UI module.
 */
public class SetCHMCommand extends NetworkCommand
{
    public static final int kSetCHMStatusSuccess  = 0;
    public static final int kSetCHMStatusFailed   = 1;

    /**
     * Mode numbers placed in the mode field by setCHM. kCHMCustom is also the CHMTypeID used in
     * the custom update key and the type StatusCommand checks for when reading custom notes.
     */
    public static final int kCHMNull              = 0;
    public static final int kCHMStandard          = 1;
    public static final int kCHMMeeting           = 2;
    public static final int kCHMOutOfOffice       = 3;
    public static final int kCHMExtendedAbsence   = 4;
    public static final int kCHMCustom            = 5;

    /**
     * Request built by one of the setters and read by run on the command's thread, so it must be
     * filled before start() is called.
     */
    private JSONObject mCommand = null;

    protected ICASResponseListener mListener = null;
    protected ISessionHost mHost = null;

    /** Initial the command with the Host and Listener instances. And go to send to JSON command. */
    public void setCHM(ISessionHost host, ICASResponseListener listener, int mode)
    {
        // Both fields are set first because the catch block logs through mHost and the response
        // callbacks report through mListener.
        mListener = listener;
        mHost = host;

        mCommand = new JSONObject();
        try
        {
            mCommand.put("topic", "config");
            mCommand.put("message", "set-active-chm");
            mCommand.put("mode", new Integer(mode));
            mCommand.put("self-identification", host.getClientID());
            mCommand.put("timestamp", getTimestamp());
            mCommand.put("sequence-id", host.getSequenceID());
        }
        catch (Exception e)
        {
            // If building fails the command is never started, so the listener receives neither
            // success nor failure.
            mHost.getLogger().e("SetCHMCommand.setCHM()", "Exception when making JSON command. mCommand='" +
                                mCommand.toString() + "' e=" + e.toString());
            return;
        }

        start();
    }

    /** Initial the command with the Host and Listener instances. And go to send to JSON command. Custom CHM */
    public void setCustomCHM(ISessionHost host, ICASResponseListener listener, int indicator, String name)
    {
        mListener = listener;
        mHost = host;

        try
        {
            // A null active session raises an exception on the next line, which the catch turns
            // into a log entry with no request sent.
            Session session = host.getActiveSession();
            String dn = session.userDn;
            mCommand = new JSONObject();

            JSONObject key = new JSONObject();
            key.put("UserDN", dn);
            key.put("CHMTypeID", kCHMCustom);

            JSONObject values = new JSONObject();
            // With an indicator of zero or less the values object stays empty, so the update
            // carries only the key with UserDN and CHMTypeID 5.
            if( indicator > 0)
            {
                values.put("VariableStateName",name);
                values.put("CustomStatusIndicator", indicator);
            }

            JSONObject action = new JSONObject();
            action.put("action", "update");
            action.put("object", "CallHandlingMode");
            action.put("key", key);
            action.put("values", values);

            JSONArray action_array = new JSONArray();
            action_array.put(action);

            mCommand.put("topic", "system");
            mCommand.put("message", "config");

            // Authentication depends on the session: an ABC ticket when enabled, otherwise the
            // short user name and auth token. The token must be non-empty, or the thrown
            // IllegalArgumentException is caught and nothing is sent.
            if (session.isABCEnabled())
            {
                mCommand.put("ticket", session.abcTicketBase64Encoding());
            }
            else
            {
                if (session.auth_token == null || session.auth_token.length() == 0)
                {
                    throw new IllegalArgumentException("auth_token not specified!");
                }

                mCommand.put("username", session.userNameShort);
                mCommand.put("user-auth-token", session.auth_token);
                mCommand.put("user-role", "user_role");
            }

            mCommand.put("actions", action_array);
            mCommand.put("timestamp", getTimestamp());
            mCommand.put("sequence-id", host.getSequenceID());
        }
        catch (Exception e)
        {
            mHost.getLogger().e("SetCHMCommand.setCHM()", "Exception when making JSON command. e=" + e.toString());
            return;
        }

        start();
    }

    /** Implement of interface for thread. */
    public void run()
    {
        mHost.getLogger().d("SetCHMCommand.run()", "mCommand=" + mCommand.toString());

        ProcessCAS.runFG(mHost, this, mCommand.toString());
    }

    public void onSuccess(JSONObject response)
    {
        // When the command is being aborted the response is dropped and the listener is not
        // called.
        if (isAborting())
        {
            // cancellation checkpoint.
            return;
        }

        CASResult casResult = new CASResult();
        // The result is cmd 13 with cmdStatus kSetCHMStatusSuccess; the response body itself is
        // not inspected.
        casResult.put("cmd", 13);
        casResult.put("cmdStatus", kSetCHMStatusSuccess);
        mListener.commandResponseSuccess(casResult);
    }

    public void onFailure(CASException e)
    {
        if (isAborting())
        {
            // cancellation checkpoint.
            return;
        }

        mListener.commandResponseFail(e);
    }
}
