/*
 * An activity that shows a presence error in an alert dialog, taking the message from the
 * launching intent's ERROR_STRING extra. A static instance reference lets closeErrorDialog finish
 * it from elsewhere. Resuming with a null or blank message finishes it at once. Pausing, pressing
 * OK and closeErrorDialog each finish it and clear the reference.
 */
package com.belneza.connect.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.belneza.connect.R;
import com.belneza.connect.RADActivity;
import com.belneza.connect.dialog.DialogManager;

public class PresenceErrorDialog extends RADActivity implements DialogInterface.OnClickListener {

    public static final String ERROR_STRING = "error_string";
    private String mError = null;
    
    private static PresenceErrorDialog instance = null;
    
    private static final int PRESENCE_ERROR_DIALOG = 1;
    
    public static void closeErrorDialog()
    {
        if(instance != null)
        {
            instance.finish();
            instance = null;
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        instance = this;
        
        mError = getIntent().getStringExtra(ERROR_STRING);
        
        if(mError == null || mError.trim().length() == 0)
        {
            finish();
            return;
        }
        
        showDialog(PRESENCE_ERROR_DIALOG);
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_dialog_presence_error);
        builder.setMessage(mError);
        builder.setPositiveButton(R.string.alert_dialog_ok, this);
        AlertDialog dialog = builder.create();
        // Each created dialog is also registered with the shared DialogManager.
        DialogManager.getInstance().addDialog(dialog);
        return dialog;
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Leaving the screen ends the activity, dropping its managed dialog first.
        removeDialog(PRESENCE_ERROR_DIALOG);
        finish();
        instance = null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        finish();
        instance = null;
    }
}
