package com.belneza.connect.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.belneza.connect.R;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;

/**
 * Listening to voicemail by calling the voicemail access number the server provisioned.
 */
public class VoicemailUtils {

    private final Context mContext;

    public VoicemailUtils(Context context) {
        mContext = context;
    }

    /**
     * Calls the voicemail number. An extension-only user or an external voicemail box can't be
     * reached that way, and neither can a missing number: a toast says so instead.
     */
    public void callToListenVoicemail() {
        int messageId = -1;
        String number = configMgr.getStringValue(configMgr.RAConfigGroupCallControl, configParams.RA_S_CC_LINE1_EVM_NUMBER);
        if (configMgr.getIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_BELNEZA_EXT_ONLY) == 1) {
            messageId = R.string.toast_vm_not_available_for_extension_only;
        } else if (configMgr.getIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_BELNEZA_EXTERNAL_VM) == 1) {
            messageId = R.string.toast_vm_not_available_for_external_voicemail;
        } else if (TextUtils.isEmpty(number) || RADialerUIEngine.getInstance() == null) {
            messageId = R.string.toast_error_voicemail_not_available;
        }
        if (messageId != -1) {
            Toast.makeText(mContext, messageId, Toast.LENGTH_SHORT).show();
            return;
        }
        AxLog.i("VoicemailUtils.callToListenVoicemail(): calling %s\n", number);
        RADialerUIEngine.getInstance().makeAudioCall(number);
    }
}
