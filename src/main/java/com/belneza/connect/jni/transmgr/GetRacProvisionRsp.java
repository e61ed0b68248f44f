package com.belneza.connect.jni.transmgr;

/**
 * Reply to the device provisioning request (GetRacProvisionProxy).
 */
public class GetRacProvisionRsp extends AxSoapResponse
{
    GetRacProvisionRsp()
    {
    }

    public String getStatusReason()
    {
        return getReason();
    }
}
