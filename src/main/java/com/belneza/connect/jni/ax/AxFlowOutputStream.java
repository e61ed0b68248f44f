/*
 * Presents a tunnel flow as an OutputStream whose array writes go straight to sendFlow, with a
 * false result turned into an IOException. Closing sets the flow id to -1, after which array
 * writes throw.
 */
package com.belneza.connect.jni.ax;

import com.belneza.connect.jni.rastunnel.RASTunnel;

import java.io.IOException;
import java.io.OutputStream;

public class AxFlowOutputStream extends OutputStream{
    private RASTunnel m_tunnel;
    private  int m_flowID;
    byte [] mData = null;
    public boolean send;
    
    public AxFlowOutputStream(RASTunnel tunnel, int flowid) 
    {
    	super();
        this.m_tunnel = tunnel;
        this.m_flowID = flowid; 
        send = false;
    }
    
    public void close() throws IOException
    {
        m_flowID = -1;
        super.close();
    }

	/**
	 * Single bytes are dropped here; only the array overloads reach the tunnel.
	 */
	@Override
	public void write(int buffer) throws IOException 
	{
		
	}
	
	/**
	 * Sends the whole array; a null array fails with NullPointerException on buffer.length once
	 * the flow is known to be open.
	 */
	public void write(byte[] buffer) throws IOException
	{
	
		if(m_flowID == -1)
		{
			throw new IOException("The flow is not open. m_flowID=-1");
		}
		else if(!m_tunnel.sendFlow(m_flowID, buffer, buffer.length))
		{
			throw new IOException("Error: failed to send data.");
		}
	}
		
    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {

        if (buffer == null) 
        {
            throw new NullPointerException("buffer == null");
        }
        if(m_flowID == -1)
        {
        	throw new IOException("Flow is not open. m_flowID=-1");
        }
    	// Rejects ranges outside the array, e.g. offset 8 and count 4 on a 10-byte array, since 4
    	// > 10 - 8.
    	if ( (offset < 0) || (offset > buffer.length) || (count < 0) || 
                (count > buffer.length - offset)) {
            throw new ArrayIndexOutOfBoundsException();
        } 
    	// sendFlow takes an array and a length but no offset, so a nonzero offset copies the slice
    	// first: offset 4 and count 6 send bytes 4 to 9 as a new 6-byte array.
    	if(offset != 0) 
    	{
    		byte [] newBuf = new byte[count];
    		System.arraycopy(buffer, offset, newBuf, 0, count);
    		boolean sendResult = m_tunnel.sendFlow(m_flowID, newBuf, newBuf.length);
			if(!sendResult)
			{
				throw new IOException("Error: failed to send data.");
			}
    	}
    	else 
    	{
			// With offset 0 the first count bytes of the caller's array are sent without a copy.
			boolean sendResult = m_tunnel.sendFlow(m_flowID, buffer, count);
			if(!sendResult)
			{
				throw new IOException("Error: failed to send data.");
			}
		}
    }
}
