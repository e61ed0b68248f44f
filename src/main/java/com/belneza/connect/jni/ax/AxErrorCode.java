package com.belneza.connect.jni.ax;

/**
 * Error of an engine request, filled in by the engine: code is the HTTP-like result (0 success,
 * 401 bad credentials, 422 refused) and extCode the server's detail code.
 */
public class AxErrorCode {
	public int code;
	public int extCode;
}
