/*
 * Adapts one tunnel flow to HttpCore's session output buffer by wrapping it in an
 * AxFlowOutputStream passed to init; close marks that stream's flow closed.
 */
package com.belneza.connect.jni.ax;

import com.belneza.connect.jni.rastunnel.RASTunnel;

import java.io.IOException;

import org.apache.http.impl.io.AbstractSessionOutputBuffer;
import org.apache.http.params.HttpParams;

public class AxFlowOutputBuffer extends AbstractSessionOutputBuffer {
    private AxFlowOutputStream stream = null;
    
    public AxFlowOutputBuffer(RASTunnel tunnel,int flowId, int buffer, HttpParams params) throws IOException 
    {
        super();
        if (flowId == -1 || tunnel==null) {
            throw new IllegalArgumentException("Flow may not be null");
        } else {
            // Sizes of 1024 or more are kept, anything smaller becomes 5000, so 512 gives 5000 and
            // 1024 stays 1024.
            int size = buffer >= 1024 ? buffer : 5000;
            stream = new AxFlowOutputStream(tunnel, flowId);
            init(stream, size, params);
        }
    }

	public void close() throws IOException
    {
    	stream.close();	
    }
}
