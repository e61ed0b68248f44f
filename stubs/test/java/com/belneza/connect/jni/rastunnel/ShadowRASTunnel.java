// Stand-in for the native RAS tunnel behind RASTunnel: the tunnel comes up when the remote server
// setting is a loopback address and the provisioned user's password or ticket is right; a flow
// through it is a TCP connection to the flow's target, carried in clear.
package com.belneza.connect.jni.rastunnel;

import com.belneza.connect.jni.ax.AxUtils;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.stubs.engine.EngineData;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@DoNotInstrument
@Implements(RASTunnel.class)
public class ShadowRASTunnel {

    private static class Tunnel {
        volatile boolean connected;
        int lastFlowId;
        final Map<Integer, Socket> flows = new ConcurrentHashMap<>();
    }

    private static Tunnel tunnel() {
        return EngineData.state("tunnel", Tunnel::new);
    }

    @Implementation
    protected boolean IsTunnelConnected() {
        return tunnel().connected;
    }

    /** Without a password the engine takes the one saved at provisioning. */
    @Implementation
    protected int StartTunnelWithPassword(String password) {
        if (password == null) {
            password = AxUtils.decryptData(configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CLIENT_USR_PASSWD));
        }
        if (password.isEmpty()) {
            return RASTunnel.RAST_RESPONSE_MISSING_PASSWORD;
        }
        return start(EngineData.login(userId(), password));
    }

    @Implementation
    protected int StartTunnelWithTicket(String ticket) {
        JSONObject user = EngineData.ticketUser(ticket);
        return start((user != null && user == EngineData.user(userId())) ? user : null);
    }

    @Implementation
    protected void StopTunnels(boolean stopProvisioningTunnel) {
        Tunnel tunnel = tunnel();
        tunnel.connected = false;
        for (Integer flowId : tunnel.flows.keySet()) {
            closeFlow(flowId);
        }
    }

    @Implementation
    protected void openFlow(int type, int protocol, String ip, int port, RASTunnel.FlowResponse result) {
        Tunnel tunnel = tunnel();
        if (!tunnel.connected) {
            result.setFields(-1, RASTunnel.RAST_RESPONSE_NETWORD_FAILURE);
            return;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, port), 5000);
        } catch (IOException e) {
            result.setFields(-1, RASTunnel.RAST_RESPONSE_CONNECTION_REFUSED);
            return;
        }
        int flowId;
        synchronized (tunnel) {
            flowId = ++tunnel.lastFlowId;
        }
        tunnel.flows.put(flowId, socket);
        result.setFields(flowId, RASTunnel.RAST_RESPONSE_SUCCESSFUL);
    }

    /** Waits for data; null once the other side has closed the flow. */
    @Implementation
    protected byte[] readFlow(int flowId, int bytesToReceive) {
        Socket socket = tunnel().flows.get(flowId);
        byte[] buffer = new byte[bytesToReceive];
        try {
            int n = (socket != null) ? socket.getInputStream().read(buffer) : -1;
            return (n < 0) ? null : Arrays.copyOf(buffer, n);
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected boolean sendFlow(int flowId, byte[] data, int dataLen) {
        Socket socket = tunnel().flows.get(flowId);
        if (socket == null) {
            return false;
        }
        try {
            socket.getOutputStream().write(data, 0, dataLen);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected boolean closeFlow(int flowId) {
        Socket socket = tunnel().flows.remove(flowId);
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            return false;
        }
        return socket != null;
    }

    private static String userId() {
        return configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_USR_ID);
    }

    private static int start(JSONObject user) {
        if (!EngineData.isLoopback(configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RASERVER_REMOTE_ADDRESS))) {
            return RASTunnel.RAST_RESPONSE_HOST_UNREACHABLE;
        }
        if (user == null) {
            return RASTunnel.RAST_RESPONSE_UNAUTHORIZED;
        }
        tunnel().connected = true;
        return RASTunnel.RAST_RESPONSE_SUCCESSFUL;
    }
}
