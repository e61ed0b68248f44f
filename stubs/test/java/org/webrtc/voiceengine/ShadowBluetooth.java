// Stand-in for the native part of the voice engine's Bluetooth support: whether Bluetooth SCO
// audio can be used outside a call, as the AudioManager says.
package org.webrtc.voiceengine;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(Bluetooth.class)
public class ShadowBluetooth {

    @Implementation
    protected boolean isBluetoothScoAvailableOffCall(AudioManager audioManager) {
        return audioManager.isBluetoothScoAvailableOffCall();
    }
}
