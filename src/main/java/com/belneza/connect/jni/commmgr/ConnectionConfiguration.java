/*
 * Immutable holder for a connection's numeric ID and SSID, plus a mutable preferred flag that
 * starts false.
 */
package com.belneza.connect.jni.commmgr;

public class ConnectionConfiguration {
	
	private int uid;
	private String ssid;
	public boolean preferred;
	
	public ConnectionConfiguration(int uid, String ssid) {
		this.uid = uid;
		this.ssid = ssid;
		preferred = false;
	}
	
	public String GetSSID() {
		return ssid;
	}
	
	public int GetUID() {
		return uid;
	}
	
}
