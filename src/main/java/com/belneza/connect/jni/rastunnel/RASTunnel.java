/*
 * Java face of a native tunnel library. It holds integer constants for flow types, protocols and
 * response codes, plus a helper that sorts response codes. Native methods start and stop tunnels
 * and open, read, send on and close flows addressed by an integer flowId. The non-native overloads
 * only supply default arguments or build a result object for the native call.
 */
package com.belneza.connect.jni.rastunnel;

public class RASTunnel {
	
	public static final int RAST_FLOW_TYPE_NONE =0;
	public static final int RAST_FLOW_TYPE_PROV =5;
	public static final int RAST_FLOW_PROTOCOL_UDP = 0x11;
	public static final int RAST_FLOW_PROTOCOL_TCP = 0x08;
	public static final int RAST_FLOW_PROTOCOL_TLS = 0x38;
	
	public static final int RAST_RESPONSE_MISSING_PASSWORD = 100;
	public static final int RAST_RESPONSE_CREATE_SSL_FAILED = 101;
	public static final int RAST_RESPONSE_NETWORD_FAILURE = 102;
	public static final int RAST_RESPONSE_WAIT_SSL_READY_FAILED = 103;
	public static final int RAST_RESPONSE_CREATE_PROTOCOL_READER_FAILED = 105;
	public static final int RAST_RESPONSE_READING_HEADER_FAILED = 106;
	public static final int RAST_RESPONSE_INVALID_TLV = 107;
	public static final int RAST_RESPONSE_INCOMPLETE_RESPONSE =  109;
	public static final int RAST_RESPONSE_READER_DATA_FAILED = 108;
	public static final int RAST_RESPONSE_START_SESSION_FAILED = 110;
	
	public static final int RAST_RESPONSE_SUCCESSFUL = 200;

	public static final int RAST_RESPONSE_BAD_REQUEST = 400;
	public static final int RAST_RESPONSE_UNAUTHORIZED = 401;
	public static final int RAST_RESPONSE_FORBIDDEN = 403;
	public static final int RAST_RESPONSE_NOT_FOUND = 404;
	public static final int RAST_RESPONSE_METHOD_NOT_ALLOWED = 405;
	public static final int RAST_RESPONSE_AUTHENTICATION_REQUIRED = 407;
	public static final int RAST_RESPONSE_REQUEST_TIMEOUT = 408;



	public static final int RAST_RESPONSE_TEMPORARILY_UNAVAILABLE = 480;
	public static final int RAST_RESPONSE_TRANSACTION_DOES_NOT_EXIST = 481;
	public static final int RAST_RESPONSE_ADDRESS_INCOMPLETE = 484;
	public static final int RAST_RESPONSE_REQUEST_PENDING = 491;
	public static final int RAST_RESPONSE_NOT_ACCEPTABLE_HERE = 488;

	public static final int RAST_RESPONSE_SERVER_INTERNAL_ERROR=500;
	public static final int RAST_RESPONSE_NOT_IMPLEMENTED = 501;
	public static final int RAST_RESPONSE_SERVICE_UNAVAILABLE = 503;
	public static final int RAST_RESPONSE_SERVER_TIMEOUT  =504;
	public static final int RAST_RESPONSE_VERSION_NOT_SUPPORTED = 505;

	public static final int RAST_RESPONSE_NETWORK_UNREACHABLE= 495;
	public static final int RAST_RESPONSE_HOST_UNREACHABLE= 496;
	public static final int RAST_RESPONSE_CONNECTION_TIMEDOUT= 497;
	public static final int RAST_RESPONSE_CONNECTION_REFUSED= 498;

	
	/**
	 * Returns true for codes 101 to 110 and for 201 to 505 except 401 and 403. For example, 408
	 * and 497 give true, while 100, 200, 401 and 403 give false.
	 */
	public static boolean isNetworkError(int code)
	{
		// Among the local failure codes only 100 falls outside this range, so a missing password
		// does not count as a network error.
		if ((code >= 101) && (code <=110))
		{
			return true;
		}
		// This range covers the 4xx and 5xx constants above, including 495 to 498, but leaves out
		// the unauthorized and forbidden responses.
		if ((code >200) && (code <=505) && (code!=401) && (code!=403))
		{
			return true;
		}
		return false;
	}
	

	
	public native void	StopTunnels(boolean stopProvisioningTunnel);
	/**
	 * Passes true, so the no-argument form also asks to stop the provisioning tunnel.
	 */
	public void	StopTunnels(){
		StopTunnels(true);
	}
	public native void	StartProvisioning(boolean regenerateCAPoolCerts);
	public  void	StartProvisioning(){
		StartProvisioning(true);
	}
	public native boolean	IsRastTunnelConnected();
	public native boolean	IsTunnelConnected();
	public native int	StartTunnelWithPassword(java.lang.String	password);
	public native int	StartTunnelWithTicket(java.lang.String	ticket);
	public native byte[] readFlow(int flowId, int bytesToReceive);
	public native boolean sendFlow(int flowId,byte[] data,int dataLen);
	public native boolean closeFlow(int flowId);


	/**
	 * Non-static inner class, so each instance is bound to a RASTunnel; its defaults of id -1 and
	 * the success code stand unless setFields or direct writes change them.
	 */
	public class FlowResponse {
		  public int id = -1;
		  public int error = RAST_RESPONSE_SUCCESSFUL;

		  public void setFields(int id, int error) {
			  this.id = id;
			  this.error = error;
		  }
		  
	}

	/**
	 * The native overload returns void, so any id or error reaches the caller only through this
	 * object; fields left untouched come back as id -1 and success.
	 */
	public FlowResponse  openFlow(int type, int protocol, String ip, int port)
	{	
		FlowResponse flowResponse = new FlowResponse();
		openFlow(type, protocol, ip, port,flowResponse );
		return flowResponse;
	}

	public native void openFlow(int type, int protocol, String ip, int port,FlowResponse result );
}
