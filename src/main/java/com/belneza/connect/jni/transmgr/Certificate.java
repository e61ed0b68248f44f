/*
 * Holds three certificate strings (server certificate, client certificate, client key), each
 * starting as an empty string; both constructors are package-private, so code outside this package
 * cannot call new on it.
 */
package com.belneza.connect.jni.transmgr;

public class Certificate
{
    private String serverCert = "";
    private String clientCert = "";
    private String clientCertKey = "";

    Certificate()
    {
    }

    /**
     * Stores the arguments as given, so a null argument replaces the empty-string default with
     * null.
     */
    Certificate(String serverCert, String clientCert, String clientCertKey)
    {
        this.serverCert = serverCert;
        this.clientCert = clientCert;
        this.clientCertKey = clientCertKey;
    }

    public void setServerCert(String serverCert) {
        this.serverCert = serverCert;
    }

    public String getServerCert() {
        return this.serverCert;
    }

    public void setClientCert(String clientCert) {
        this.clientCert = clientCert;
    }

    public String getClientCert() {
        return this.clientCert;
    }

    public void setClientCertKey(String clientCertKey) {
        this.clientCertKey = clientCertKey;
    }

    public String getClientCertKey() {
        return this.clientCertKey;
    }
}
