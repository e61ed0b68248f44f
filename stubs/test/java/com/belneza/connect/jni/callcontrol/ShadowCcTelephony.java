// Stand-in for the native side of CcTelephony: told the state of the phone's cellular calls, it
// puts the connected VoIP call on hold when a cellular call goes off hook.
package com.belneza.connect.jni.callcontrol;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;

@DoNotInstrument
@Implements(CcTelephony.class)
public class ShadowCcTelephony {

    @Implementation
    protected int CcTelephonyCallback(int state, String phoneNumber, int callId) {
        CcApi ccApi = CcApi.getInstance();
        if (state == TelephonyManager.CALL_STATE_OFFHOOK && ccApi != null) {
            ((ShadowCcApi) Shadow.extract(ccApi)).holdConnected();
        }
        return 0;
    }
}
