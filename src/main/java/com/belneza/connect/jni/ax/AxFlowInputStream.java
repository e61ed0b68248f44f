/*
 * Presents a tunnel flow as an InputStream: bulk reads check their arguments, ask the tunnel for
 * up to the requested count and copy whatever comes back into the caller's array. Closing sets the
 * flow id to -1, and every later bulk read with a non-null buffer then fails with an IOException.
 */
package com.belneza.connect.jni.ax;

import com.belneza.connect.jni.rastunnel.RASTunnel;

import java.io.IOException;
import java.io.InputStream;

public class AxFlowInputStream extends InputStream  {
	private RASTunnel m_tunnel;
    private int m_flowID;
    
    public AxFlowInputStream(RASTunnel tunnel, int flowid) 
    {
    	super();
        this.m_tunnel = tunnel;
        this.m_flowID = flowid; 
    }
    public void close() throws IOException
    {
    	// -1 marks the flow closed; the bulk read compares against it before touching the tunnel.
    	m_flowID = -1;
        super.close();
    }
    
	@Override
	public int available() throws IOException {
	return 0;
	}
	@Override
	public int read() throws IOException {
	return 0;
	}
	
	public int read(byte[] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}
	
	
    @Override
    public int read(byte[] buffer, int offset, int nbytes) throws IOException {
    
        if (buffer == null) {
            throw new IOException("buffer == null");
        }
        if(m_flowID == -1) 
        {
        	throw new IOException("Flow is not open. m_flowID=-1");
        }
        // A zero count returns before the bounds checks, so even an out-of-range offset yields 0
        // here.
        if(nbytes==0)
        	return 0;
        if (offset < 0 || offset >= buffer.length) {
            throw new ArrayIndexOutOfBoundsException("Offset out of bounds: " + offset);
        }
        // Example: offset 10 and count 100 on a 100-byte array gives 110 > 100, so it throws.
        if (nbytes < 0 || (offset + nbytes) > buffer.length) {
            throw new ArrayIndexOutOfBoundsException("Offset + count out of bounds: offset=" + offset + " count=" + nbytes);
        }
        // The tunnel is asked for nbytes; a null answer is treated as a dropped connection.
        byte[] result = m_tunnel.readFlow(m_flowID, nbytes) ;
        if(result == null)
        {
        	throw new IOException("Error: server dropped connection on reset.");
        }
        
        int receivedBytes = result.length;
        if(receivedBytes > 0) {
        	System.arraycopy(result, 0, buffer, offset, receivedBytes);
        }

        // The caller gets the received length, which may be 0 or less than nbytes; -1 is never
        // returned from this path.
        return receivedBytes;
         
    }
    @Override
	public long skip(long n) throws IOException {
		return 0;
	}
}
