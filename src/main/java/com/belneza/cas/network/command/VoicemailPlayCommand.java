package com.belneza.cas.network.command;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.ISessionHost;
import com.belneza.cas.network.ProcessCAS;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Asks CAS to play one voicemail message, optionally to a given destination.
 */
public class VoicemailPlayCommand extends NetworkCommand {
    /**
     * The success status of the voicemail playback (for CMD_STATUS).
     */
    public static final int kVoicemailPlayStatusSuccess = 0;
    public static final int kNormalizeStatusNormalizationFail = 401;
    public static final int kVoicemailInvalidExtension = 402;
    public static final int kVoicemailPlayStatusFailure = -4;

    /**
     * These are CAS error codes compared against the "response" value in onSuccess.
     */
    private static final int E_CASVM_INVALID_EXTENSION = -268435328;
    private static final int E_CASVM_INVALID_OPERATION = -268435360;

    private JSONObject mCommand = null;

    protected ICASResponseListener mListener = null;
    protected ISessionHost mHost = null;

    /**
     * Play voicemail in CAS.
     * 
     * @param host Current session instance.
     * @param listener Call back interface.
     * @param nameNumbber Destination to play the message to; omitted when null or "null".
     * @param msgId Id of the voicemail message to play.
     */
    public void play(ISessionHost host, ICASResponseListener listener, String nameNumbber,
            String msgId) {
        mListener = listener;
        mHost = host;

        try {
            mCommand = new JSONObject();
            mCommand.put("topic", "vm");
            mCommand.put("message", "play");

            // The literal string "null" is treated like a missing destination, so no dest key is
            // sent.
            if (nameNumbber != null && !nameNumbber.equals("null"))
                mCommand.put("dest", nameNumbber);
            mCommand.put("msg-id", msgId);

            mCommand.put("drop-call", true);
            mCommand.put("no-auto-answer", true);

            mCommand.put("self-identification", mHost.getClientID());
            mCommand.put("timestamp", getTimestamp());
            mCommand.put("sequence-id", mHost.getSequenceID());
        } catch (Exception e) {
            mHost
                    .getLogger()
                    .e("VoicemailPlayCommand.play()",
                            "Exception when making JSON command. mCommand='" + mCommand.toString()
                                    + "' e=" + e.toString());
            // Returning here skips start(), so the listener is never called for this request.
            return;
        }

        // add the request to the queue
        start();
    }

    /**
     * Execute the play voicemail request.
     */
    public void run() {
        mHost.getLogger().d("VoicemailPlayCommand.run()", "mCommand=" + mCommand.toString());
        ProcessCAS.runFG(mHost, this, mCommand.toString());
    }

    /**
     * This method is called when the CAS successfully sent the voicemail play request.
     * 
     * @param response response from the CAS.
     */
    public void onSuccess(JSONObject response) {

        if (isAborting()) {
            return;
        }
        mHost.getLogger().d("VoicemailPlayCommand.onSuccess()",
                "CASResponse=" + response.toString());

        CASResult result = new CASResult();
        result.put("cmd", 4);

        // A missing or non-integer "response" keeps -1, which maps to kVoicemailPlayStatusFailure.
        int status = -1;
        try {
            status = response.getInt("response");
        } catch (JSONException e) {
        }

        // CAS codes are translated to client status values. Any other non-zero code becomes
        // kVoicemailPlayStatusFailure (-4).
        if (status == 0)
            result.put("cmdStatus", new Integer(kVoicemailPlayStatusSuccess));
        else if (status == E_CASVM_INVALID_EXTENSION)
            result.put("cmdStatus", new Integer(kVoicemailInvalidExtension));
        else if (status == E_CASVM_INVALID_OPERATION)
            result.put("cmdStatus", new Integer(kVoicemailInvalidExtension));
        else
            result.put("cmdStatus", kVoicemailPlayStatusFailure);

        // Play errors reported by CAS arrive here as a non-zero cmdStatus. commandResponseFail is
        // called only from onFailure.
        mListener.commandResponseSuccess(result);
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
};
