/*
 * Thin wrapper: initialize() only forwards to the native initializeJni() method.
 */
package com.belneza.connect.jni.fpdatamgr;

public class FpDataMgr
{

	public void initialize() {
		initializeJni();
	}

	// JNI interfaces
	public native void initializeJni();

}
