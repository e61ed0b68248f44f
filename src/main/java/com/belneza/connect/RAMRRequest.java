/*
 * Holds one request type code and one server address, which callers set and read back. The type
 * starts as RAMP_REQUEST_NONE and the address as null.
 */
package com.belneza.connect;

public class RAMRRequest {
	/**
	 * These are result codes, kept apart from the request types. Success is 0, the same value as
	 * RAMP_REQUEST_NONE.
	 */
	protected static final int RAMP_REQUEST_FAIL = 1;
	protected static final int RAMP_REQUEST_SUCCESS = 0;
	
	public static final int RAMP_REQUEST_NONE = 0;
	public static final int RAMP_REQUEST_LOG_UPLOAD = 1;
	public static final int RAMP_REQUEST_LOG_CLEAR = 2;


	public static final int RAMP_REQUEST_SEND_LOG_BY_EMAIL = 5;
	
	public static final int RAMP_REQUEST_SYNC_CONFIGURATION = 6;
	public static final int RAMP_REQUEST_DIRECTORY_USER_QUERY = 7;
	public static final int RAMP_REQUEST_CHECK_FOR_UPDATE = 8;
	public static final int RAMP_REQUEST_PRESENCE_PASSWORD_UPDATE = 9;
	public static final int RAMP_REQUEST_CAS_PASSWORD_UPDATE = 10;
	public static final int RAMP_REQUEST_GROUP_UPDATE = 11;

	
	protected int requestType = RAMP_REQUEST_NONE;
	protected String param_server = null;
	
	public void setServerAddr(String server) {
		this.param_server = server;
	}
	
	public String getServerAddr() {
		return param_server;
	}

	public void setRequestType(int type) {
		this.requestType = type;
	}
	
	public int getRequestType() {
		return requestType;
	}
}
