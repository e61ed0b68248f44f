/*
 * Adapts one tunnel flow to HttpCore's session input buffer: the constructor wraps the flow in an
 * AxFlowInputStream and passes it to init, so buffered HTTP reads pull bytes from the tunnel, and
 * close ends that flow.
 */
package com.belneza.connect.jni.ax;

import com.belneza.connect.jni.rastunnel.RASTunnel;

import java.io.IOException;

import org.apache.http.impl.io.AbstractSessionInputBuffer;
import org.apache.http.params.HttpParams;

public class AxFlowInputBuffer extends AbstractSessionInputBuffer {
    private AxFlowInputStream stream = null;

    public AxFlowInputBuffer(RASTunnel tunnel, int flowid, int buffer, HttpParams params) throws IOException {
        super();
        if (flowid == -1) {
            throw new IllegalArgumentException("Socket may not be null");
        } else {
            // Sizes under 2048 are raised to it, so a request of 512 gives 2048 while 4096 stays
            // 4096.
            int size = buffer >= 2048 ? buffer : 2048;
            stream = new AxFlowInputStream(tunnel, flowid);
            init(stream, size, params);
        }
    }
    
    public void close() throws IOException
    {
    	stream.close();
    }

    /**
     * Returns true for any timeout without asking the tunnel.
     */
    public boolean isDataAvailable(int timeout) throws IOException {
        return true;
    }    
}
