// Stand-in for the native communication manager behind ComManager: it reports the connection
// status (registered with the server once the app is provisioned for a loopback server) to the
// ComManager object's listeners through onConnectionChange, from the main looper, judges the
// Wi-Fi signal for voice and keeps the app state it is told (1 awake, 0 background).
package com.belneza.connect.jni.commmgr;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.stubs.engine.EngineData;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(ComManager.class)
public class ShadowComManager {
    @RealObject
    private ComManager comManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Implementation
    protected int registerConnectionStatusObserver() {
        return requestConnectionStatus();
    }

    @Implementation
    protected int requestConnectionStatus() {
        handler.post(() -> {
            boolean registered = configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_APP_PROVISIONED, 0) == 1
                    && EngineData.isLoopback(configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_ADDRESS));
            int network = comManager.getConnectedNetworkType(true);
            boolean wifi = network == ComManager.CONNECTION_TYPE_WIFI;
            comManager.onConnectionChange(registered, false, wifi, registered, registered ? "Connected" : "Contacting Server...",
                    registered ? "" : "Connection error", "",
                    wifi ? "Local Wi-Fi" : (network == ComManager.CONNECTION_TYPE_CELL_DATA) ? "Cell Data" : "");
        });
        return 0;
    }

    @Implementation
    protected void setAppState(int appState) {
        EngineData.state("appState", java.util.concurrent.atomic.AtomicInteger::new).set(appState);
    }

    /** A signal above -80 dBm, or an unknown one (-127 dBm and below), carries voice. */
    @Implementation
    protected boolean checkVoiceRSSI() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info == null || info.getRssi() <= -127 || info.getRssi() > -80;
    }
}
