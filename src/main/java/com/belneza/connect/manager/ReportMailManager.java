/*
 * Builds alert dialogs that report connection, VPN and CAS problems, and on request starts a log
 * request that uses the issue title as its email subject. Title and message strings come from a
 * context held in a static field set by the constructor. An instance must therefore exist before
 * any dialog is shown, and the most recently constructed instance's context is the one used. Every
 * dialog is built on the RADialer instance and registered with DialogManager before it is shown.
 */
package com.belneza.connect.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import com.belneza.connect.LogfileRequest;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RAMPRequestTask;
import com.belneza.connect.dialog.DialogManager;

public class ReportMailManager
{

    /**
     * Static, so it is shared by all instances; the static helpers below read it.
     */
    private static Context mCtx ;
    
    /**
     * Title codes for getIssueTitle. The message codes below use the same numbers, so equal values
     * select a matching title and message pair.
     */
    public static final int CONNECTING_TITLE = 1 ;
    
    public static final int VPN_TITLE = 2; 
    
    public static final int CAS_TITLE = 3 ;
    
    public static final int CONNECTING_MESSAGE = 1 ;
    
    public static final int VPN_MESSAGE = 2 ;
    
    public static final int CAS_MESSAGE = 3 ;
    
    public ReportMailManager(Context context)
    {
        mCtx = context ;
    }
    
    /**
     * Maps a title code to a string resource and returns null for any code not listed.
     */
    private static String getIssueTitle(int titleType)
    {
        switch (titleType)
        {
            case CONNECTING_TITLE :
                return mCtx.getString(R.string.connection_title_report_this_issue) ;
                
            case CAS_TITLE :
                return mCtx.getString(R.string.cas_title_issue) ;
                
            case VPN_TITLE :
                return mCtx.getString(R.string.vpn_is_detected) ;
                
            default :
                return null ;
        }
    }
    
    /**
     * Maps a message code to a string resource and returns null for any code not listed.
     */
    private static String getMessageBody(int messageType)
    {
        switch (messageType)
        {
            case CONNECTING_MESSAGE :
                return mCtx.getString(R.string.connection_message_report_this_issue) ;
                
            case CAS_MESSAGE :
                return mCtx.getString(R.string.cas_message_issue) ;
                
            case VPN_MESSAGE :
                return mCtx.getString(R.string.unsupport_VPN_message) ;
                
            default :
                return null ;
        }
    }

    /**
     * Stores the subject in a static field on LogfileRequest, then starts a RAMPRequestTask with
     * request type 5 and an empty reason, in the same way as the feedback send path. Exceptions
     * raised while starting the task are caught here.
     */
    public void showSendMailScreen(Activity activity, String mailSubject)
    {
        try
        {
            LogfileRequest logRequest = new LogfileRequest(activity);
            LogfileRequest.setSendLogSubjectEmail(mailSubject);
            RAMPRequestTask ramprequestTaskQuery = new RAMPRequestTask(activity);
            logRequest.setLogfileRequestReason("");
            logRequest.setRequestType(5);
            ramprequestTaskQuery.setRequest(logRequest);
            ramprequestTaskQuery.execute(logRequest);
        } catch (Exception e)
        {
            
        }
    }

    /**
     * Connection-issue dialog. Cancel only dismisses, Report dismisses and then starts the log
     * request with the title as subject, and Exit calls RADialer.doExit.
     */
    public void showDialogSendMailReport(final Activity activity)
    {
        final String issueTitle = getIssueTitle(CONNECTING_TITLE) ;
        String messageBody = getMessageBody(CONNECTING_MESSAGE) ;
        AlertDialog.Builder builder =  new AlertDialog.Builder(RADialer.getInstance()) ;
        builder.setMessage(messageBody)
                .setTitle(issueTitle) 
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int id) 
                    {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.report, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int id) 
                    {
                        dialog.dismiss() ;
                        showSendMailScreen(activity, issueTitle) ;
                    }
                })
                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id) 
                    {
                        RADialer.doExit(RADialer.getInstance()) ;
                    }
                }) ;
         final AlertDialog dialog = builder.create();        
         // getButton returns the buttons only once the dialog is shown, so the neutral button is
         // recoloured in the show listener.
         dialog.setOnShowListener(new DialogInterface.OnShowListener()
         {
            
            @Override
            public void onShow(DialogInterface dialogInterface) 
            {
                Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                button.setTextColor(dialog.getContext().getResources().getColor(R.color.bg_black)) ;
            }
        });
        DialogManager.getInstance().addDialog(dialog);
        dialog.show();
    }
    /**
     * Not cancelable, so the OK button is the only way to close this dialog.
     */
    public void showDialogVPNConnect()
    {
        String issueTitle = getIssueTitle(VPN_TITLE) ;
        String messageBody = getMessageBody(VPN_MESSAGE) ;
        AlertDialog.Builder builder =  new AlertDialog.Builder(RADialer.getInstance()) ;
        builder.setMessage(messageBody)
                .setTitle(issueTitle)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int id) 
                    {
                        dialog.dismiss();
                    }
                });
         AlertDialog dialog = builder.create();
         DialogManager.getInstance().addDialog(dialog);
         dialog.show();
    }
    
    /**
     * The Integer codes are unboxed for the switch, so a null code throws NullPointerException.
     * Yes sits on the negative button and sends the report before dismissing; No sits on the
     * positive button and only dismisses.
     */
    public void showDialogReportCasIssue(final Activity activity, Integer issueTitle, Integer messageBody)
    {
        final String issueTitleString = getIssueTitle(issueTitle) ;
        String messageBodyString = getMessageBody(messageBody) ;
        AlertDialog.Builder builder =  new AlertDialog.Builder(RADialer.getInstance()) ;
        builder.setMessage(messageBodyString)
                .setTitle(issueTitleString) 
                .setNegativeButton(R.string.confirm_yes, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int id) 
                    {
                        showSendMailScreen(activity, issueTitleString) ;
                        dialog.dismiss() ;
                    }
                })
                .setPositiveButton(R.string.confirm_no, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int id) 
                    {
                        dialog.dismiss();
                    }
                }) ;
       AlertDialog dialog = builder.create();
       DialogManager.getInstance().addDialog(dialog);
       dialog.show();
    }
}
