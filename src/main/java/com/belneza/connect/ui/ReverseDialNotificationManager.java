/*
 * Builds the reverse-dial notification dialogs and decides, from a numeric dial-status code,
 * whether the notification should be turned off or may close when the call ends.
 * createNotificationDialog picks the message text and buttons for each status, reads the reverse
 * access number from configuration through getReverseAccessNumber for the two "request sent"
 * cases, and registers each dialog it creates with DialogManager. Unhandled statuses produce no
 * dialog and instead switch the UI engine's reverse-dial notification off, so callers must handle
 * a null return. The two status predicates do not depend on the dialog builder and share no state
 * with it.
 */
package com.belneza.connect.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belneza.connect.RegisterService;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.util.NewRelicHelpers;

public class ReverseDialNotificationManager {

    /**
     * Log prefix added to every message this class writes through AxUtils.axLog.
     */
    public static String tag = ReverseDialNotificationManager.class.getSimpleName();

    /**
     * Returns true only for status codes 7, 11 and 12; every other code, including 0 and negative
     * values, gives false.
     */
    public static boolean needRVNotificationOff(int rvDialStatusCode) {

        boolean needRVNotificationOff = false;

        //Check the dial-status-code
        switch (rvDialStatusCode) {
            case 7:
            case 11:
            case 12:
                needRVNotificationOff = true;
                break;
            default:
                break;
        }

        return needRVNotificationOff;
    }

        /**
         * Returns true only for status codes 1 and 9, the same two codes whose dialogs in
         * createNotificationDialog swallow the back key; any other code gives false.
         */
        public static boolean canCloseRvNotificationWhenCallEnds(int rvDialStatusCode) {
            boolean canCloseRvNotificationWhenCallEnds = false;

            //Check the dial-status-code
        switch (rvDialStatusCode) {
            case 1:
            case 9:
                canCloseRvNotificationWhenCallEnds = true;
                break;
            default:
                break;
        }
        return canCloseRvNotificationWhenCallEnds;
        }



    //Create notification dialog of Reverse Access
    public static AlertDialog createNotificationDialog(Context context, CcApi.reverseDialMsgObj rev)
    {

        // Checks both inputs before rev's fields are read, so a null argument yields the same null
        // result as an unhandled status instead of an exception.
        if (context == null || rev == null) {
            AxUtils.axLog(8, 1, tag+" context or reverseDialMsgObj is NULL");
            return null;
        }

        // Unpacks the message object's status code, call id, party and reason into the overload
        // that builds the dialog.
        return createNotificationDialog(context, rev.statusCode, rev.callId, rev.party, rev.reason);
    }



    //Strip the local country code from the reverse access number and prefix the national number code
    public static String getReverseAccessNumber()
    {

        StringBuilder reverseAccessNumber = new StringBuilder();

        // Reads the raw number from the call-control configuration group; a null value becomes an
        // empty string on the next line, so the prefix check and substring below cannot fail.
        String rawReverseNumber = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_CELL_REVERSEACCESSNUMBER);
        // Removes every plus sign and hyphen, so a formatted number can be compared digit for
        // digit against the bare country code.
        String ReverseNumber = rawReverseNumber != null ? rawReverseNumber.replace("+", "").replace("-", "") : "";

        String countryCode = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CELL_LOCAL_COUNTRY_CODE);
        String nationNumCode = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CELL_NAT_NUM_CODE);

        // The country code is removed only when the cleaned number starts with
        // it. A null country code strips nothing. Example: "+44-20-7946" becomes "44207946", a
        // country code "44" drops two characters, and a national code "0" gives "0207946".
        int codeLength = countryCode != null && ReverseNumber.startsWith(countryCode) ? countryCode.length() : 0;
        // The national number code is written first and a null code adds nothing, so with no codes
        // configured the result is just the cleaned number, or an empty string when no number is
        // configured either.
        reverseAccessNumber.append(nationNumCode != null ? nationNumCode : "");
        // The prefix check keeps codeLength within the cleaned number, so substring always
        // succeeds.
        reverseAccessNumber.append(ReverseNumber.substring(codeLength));

        return reverseAccessNumber.toString();
    }


    /**
     * Builds the dialog for a status but never shows it; the caller must call show. Statuses 1 and
     * 9 show the reverse access number and block back-key dismissal, 6 and 8 offer Continue to
     * call the party, 10 shows the failure reason with OK, and any other status returns null after
     * switching the notification off.
     */
    public static AlertDialog createNotificationDialog(Context context, int status, int callId, final String party, String reason) {

        AxUtils.axLog(8, 1, tag +" status="+status+" callID="+callId+" party="+party+" reason="+reason);

        AlertDialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(com.belneza.connect.R.string.title_reverse_dial_dialog);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reuses the voice-quality warning layout; its checkbox is hidden in every handled case
        // below, so only the warning text view is visible.
        View layout = inflater.inflate(com.belneza.connect.R.layout.voice_quality_warning, null);
        CheckBox chkReverseDialWarning = (CheckBox) layout.findViewById(com.belneza.connect.R.id.cbShowWarning);
        chkReverseDialWarning.setText(context.getString(com.belneza.connect.R.string.warning_reverse_dial_title));

        TextView tvWarning = (TextView) layout.findViewById(com.belneza.connect.R.id.tv_warning);
        String msgStr = "";

        switch (status) {

            //Show a prompt when the reverse dial request has been sent
            case 1:
                // The format argument is the number built by getReverseAccessNumber, for example
                // "0207946" in the example given there.
                msgStr = String.format(context.getString(com.belneza.connect.R.string.reverse_dial_request_sent_message), getReverseAccessNumber());
                chkReverseDialWarning.setVisibility(View.GONE);
                tvWarning.setText(msgStr);
                builder.setView(layout);
                //Consume the back key so it does not dismiss the dialog
                builder.setOnKeyListener(new DialogInterface.OnKeyListener(){
                            @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean result = true;
                        // Other keys return false, so they still reach the dialog's default key
                        // handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                    result = true;
                } else {
                                    result = false;
                                }
                                return result;
                            }});
                break;

            //Ask whether to place the call anyway
            case 6:
            case 8:
                // Statuses 6 and 8 share the layout and buttons and differ only in text; unlike
                // the other cases, this message is parsed as HTML, so the string resource may
                // contain markup.
                msgStr = status == 8 ? context.getString(com.belneza.connect.R.string.no_active_tunnel_cellular_message) : context.getString(com.belneza.connect.R.string.rv406_not_accepted);
                chkReverseDialWarning.setVisibility(View.GONE);
                tvWarning.setText(Html.fromHtml(msgStr) );
                builder.setView(layout);
                builder.setPositiveButton(com.belneza.connect.R.string.alert_dialog_continue, new DialogInterface.OnClickListener() {
                            @Override
    public void onClick(DialogInterface dialog, int which) {
                                // The final party parameter is captured here, so the click, which
                                // runs after this method has returned, calls the same party; the
                                // attempt is then recorded through NewRelicHelpers.
                                String callParty = party;
                                RegisterService.getService().getUIEngine().makeCall(callParty, false, 4, 1);
                                NewRelicHelpers.recordCallAttemptFromReverseDialNotificationDialog(party, 4);
                            }
                        });
                // Cancel has no listener, so pressing it only dismisses the dialog.
                builder.setNegativeButton(com.belneza.connect.R.string.alert_dialog_cancel, null);
                break;
            //Show a prompt when the handout request has been sent
            case 9:
                // Same flow as status 1, using the handout message text.
                msgStr = String.format(context.getString(com.belneza.connect.R.string.reverse_dial_handout_request_sent_message), getReverseAccessNumber());
                chkReverseDialWarning.setVisibility(View.GONE);
                tvWarning.setText(msgStr);
                builder.setView(layout);
                //Consume the back key so it does not dismiss the dialog
                builder.setOnKeyListener(new DialogInterface.OnKeyListener(){
                            @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean result = true;
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                    result = true;
                } else {
                                    result = false;
                                }
                                return result;
                            }});
                break;
            //Show a prompt if the reverse call is failed.
            case 10:

                // A null reason falls back to the unknown-failure string; an empty reason is shown
                // as it is, which leaves the text blank.
                msgStr = reason == null ? context.getString( com.belneza.connect.R.string.call_status_failed_reason_unknown ) : reason;
                chkReverseDialWarning.setVisibility(View.GONE);
                tvWarning.setText(msgStr);
                builder.setView(layout);
                builder.setPositiveButton(com.belneza.connect.R.string.alert_dialog_ok, null);
                break;
            default:
                // Every other status, including 7, 11 and 12, which needRVNotificationOff flags,
                // turns the notification off and creates no dialog.
                RegisterService.getService().getUIEngine().setRvNotificationOff(true);
                return null;
        }

        dialog = builder.create();
        // Only dialogs that were actually created are registered; the null paths above register
        // nothing.
        DialogManager.getInstance().addDialog(dialog);

        return dialog;
    }
}
