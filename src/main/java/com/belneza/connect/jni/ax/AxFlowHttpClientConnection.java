package com.belneza.connect.jni.ax;

import com.belneza.connect.jni.rastunnel.RASTunnel;

import java.io.IOException;

import org.apache.http.impl.AbstractHttpClientConnection;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP client connection carried by a flow of the RAS tunnel: bind opens the flow to the target
 * host, and requests and replies pass through AxFlowOutputBuffer and AxFlowInputBuffer.
 */
public class AxFlowHttpClientConnection extends AbstractHttpClientConnection {
	private final RASTunnel mTunnel = new RASTunnel();
	private final String mScheme;
	private final int mFlowType;
	private volatile int mFlowId = -1;
	private AxFlowInputBuffer mInBuffer;
	private AxFlowOutputBuffer mOutBuffer;
	private int mSocketTimeout;

	public AxFlowHttpClientConnection(String scheme) {
		this(scheme, RASTunnel.RAST_FLOW_TYPE_NONE);
	}

	public AxFlowHttpClientConnection(String scheme, int flowType) {
		mScheme = scheme;
		mFlowType = flowType;
	}

	/**
	 * Opens the flow; a port below 1 means the default port of the scheme.
	 */
	public void bind(String host, int port, HttpParams params) throws IOException {
		boolean tls = "https".equalsIgnoreCase(mScheme);
		if (port < 1) {
			port = tls ? 443 : 80;
		}
		RASTunnel.FlowResponse flow = mTunnel.openFlow(mFlowType,
				tls ? RASTunnel.RAST_FLOW_PROTOCOL_TLS : RASTunnel.RAST_FLOW_PROTOCOL_TCP, host, port);
		if (flow.id == -1) {
			throw new IOException("Failed to open tunnel flow to " + host + ":" + port + ". error=" + flow.error);
		}
		int bufferSize = HttpConnectionParams.getSocketBufferSize(params);
		mInBuffer = new AxFlowInputBuffer(mTunnel, flow.id, bufferSize, params);
		mOutBuffer = new AxFlowOutputBuffer(mTunnel, flow.id, bufferSize, params);
		init(mInBuffer, mOutBuffer, params);
		mFlowId = flow.id;
	}

	@Override
	protected void assertOpen() {
		if (mFlowId == -1) {
			throw new IllegalStateException("Tunnel flow is not open");
		}
	}

	public boolean isOpen() {
		return mFlowId != -1;
	}

	public void setSocketTimeout(int timeout) {
		mSocketTimeout = timeout;
	}

	public int getSocketTimeout() {
		return mSocketTimeout;
	}

	/**
	 * Sends what is still buffered, then closes the flow.
	 */
	public void close() throws IOException {
		if (mFlowId == -1) {
			return;
		}
		try {
			doFlush();
		} finally {
			shutdown();
		}
	}

	public void shutdown() throws IOException {
		int flowId = mFlowId;
		mFlowId = -1;
		if (flowId != -1) {
			mInBuffer.close();
			mOutBuffer.close();
			mTunnel.closeFlow(flowId);
		}
	}
}
