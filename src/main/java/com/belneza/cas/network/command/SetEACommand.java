/*
 * Builds and sends a request that assigns calls either to the home extension or to an external
 * number, and reports the outcome to a listener. setEA fills mCommand and calls start(), and run
 * sends the JSON through ProcessCAS.runFG. onSuccess or onFailure then pass the result to
 * mListener unless the command is aborting.
 */
package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import org.json.me.JSONObject;

/**
 * Encapsulate the Extension Assignment command. An instance performs the command setting and receive the response update back to UI module.
 */
public class SetEACommand extends NetworkCommand
{
    public static final int kSetEAStatusSuccess = 0;

    /**
     * Only kEATypePrimary is tested by setEA: any other value, including kEATypeMobile, sends
     * assign-external with the given number.
     */
    public static final int kEATypePrimary  = 0;
    public static final int kEATypeMobile   = 1;
    public static final int kEATypeExternal = 2;

    private JSONObject mCommand = null;

    protected ICASResponseListener mListener = null;
    protected ISessionHost mHost = null;

    /** Initial the command with the Host and Listener instances. And go to send to JSON command. */
    public void setEA(ISessionHost host, ICASResponseListener listener, int eaType, String extNumber)
    {
        mListener = listener;
        mHost = host;

        mCommand = new JSONObject();
        try
        {
            mCommand.put("topic", "tel");
            // Example: eaType 0 sends message assign-home with no number, while eaType 2 with
            // "1234" sends assign-external and external-number "1234".
            if (eaType == kEATypePrimary)
            {
                mCommand.put("message", "assign-home");
            }
            else
            {
                mCommand.put("topic", "tel");
                mCommand.put("message", "assign-external");
                mCommand.put("external-number", extNumber);
            }
            mCommand.put("self-identification", host.getClientID());
            mCommand.put("timestamp", getTimestamp());
            mCommand.put("sequence-id", host.getSequenceID());
        }
        catch (Exception e)
        {
            // On a build failure the command is not started and the listener is never told.
            mHost.getLogger().e("SetEACommand.setEA()", "Exception when making JSON command. mCommand='" +
                                mCommand.toString() + "' e=" + e.toString());
            return;
        }

        start();
    }

    /** Implement of interface for thread. */
    public void run()
    {
        mHost.getLogger().d("SetEACommand.run()", "mCommand=" + mCommand.toString());

        ProcessCAS.runFG(mHost, this, mCommand.toString());
    }

    public void onSuccess(JSONObject response)
    {
        if (isAborting())
        {
            // cancellation checkpoint.
            return;
        }

        CASResult casResult = new CASResult();
        // Success reports cmd 12 with cmdStatus kSetEAStatusSuccess without reading the response.
        casResult.put("cmd", 12);
        casResult.put("cmdStatus", kSetEAStatusSuccess);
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
