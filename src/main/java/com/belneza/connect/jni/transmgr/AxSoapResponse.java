package com.belneza.connect.jni.transmgr;

/**
 * Status and reason text of a reply of the provisioning server; status 0 is success.
 */
public class AxSoapResponse
{
    private int status;
    private String reason;

    public void setStatus(int status)
    {
        this.status = status;
    }

    public int getStatus()
    {
        return status;
    }

    public void setReason(String reason)
    {
        this.reason = reason;
    }

    public String getReason()
    {
        return reason;
    }
}
