/*
 * Routes the system ringtone picker to IMRingtonePickerDialog instead of the platform picker and
 * lets outside code close that picker.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

public class IMRingtonePreference extends RingtonePreference {


    public IMRingtonePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IMRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IMRingtonePreference(Context context) {
        super(context,null);
    }


    @Override
    protected void onPrepareRingtonePickerIntent(Intent intent) {
        // The class is redirected before super runs, so the base class adds its ringtone extras to
        // the intent that now targets the app's own picker.
        intent.setClass(getContext() , IMRingtonePickerDialog.class);
        super.onPrepareRingtonePickerIntent(intent);
        // This runs after super, so any title extra the base class set under the same key is
        // replaced by this preference's title.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getTitle());
    }

     /**
      * Closes the open picker if there is one; when getInstance returns null, nothing happens.
      */
     public void removeDialog(){
        IMRingtonePickerDialog imRingtonePickerDialog = IMRingtonePickerDialog.getInstance();
        if(imRingtonePickerDialog != null){
            imRingtonePickerDialog.finishActivity();
        }
    }
}
