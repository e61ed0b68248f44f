/*
 * Carries the reply of GetRacConfigProxy: the AxSoapResponse status and reason plus a
 * client-disabled flag and a token string.
 */
package com.belneza.connect.jni.transmgr;

public class RacConfigRsp extends AxSoapResponse
{
    boolean clientDisabled;
    String cloudlinkToken = "";

    /**
     * Starts at status -1 with an empty reason and token; clientDisabled defaults to false.
     */
    RacConfigRsp()
    {
        setStatus(-1);
        setReason("");
        cloudlinkToken = "";
    }

    public void setClientDisabled(boolean clientDisabled)
    {
        this.clientDisabled = clientDisabled;
    }

    public boolean getClientDisabled()
    {
        return clientDisabled;
    }

    public String getCloudlinkToken() {
        return this.cloudlinkToken;
    }

    public void setCloudlinkToken(String cloudlinkToken) {
        this.cloudlinkToken = cloudlinkToken;
    }
}
