/*
 * Callback contract for call-state objects and audio-route events sent to the dialer UI.
 */
package com.belneza.connect;

import com.belneza.connect.jni.callcontrol.CcApi;

public interface RADialerUIListener {
	public void callStateObjectReceived(CcApi.callStateObject callState);
	public void audioRouteEventReceived(int onOff, int phone);
}
