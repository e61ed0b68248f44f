/*
 * Holds the reply of the native ProvisioningGetRacAppProxy in TransMgrApi: a status and reason,
 * local and remote server addresses, the user's numbers, a device limit, an overwrite flag and a
 * list of devices. Scalar values arrive through setters, and the string overload of
 * addDeviceListEntry builds a ProvisioningRacDeviceEntry before handing it to the entry overload.
 */
package com.belneza.connect.jni.transmgr;

import java.util.ArrayList;

public class ProvisioningRacAppRsp
{
    /**
     * status starts at -1 and reason at null, so a reply that is never filled reads as -1 with no
     * reason.
     */
    private int status = -1;
    private String reason = null;

    private ArrayList<ProvisioningRacDeviceEntry> m_devList = new ArrayList<ProvisioningRacDeviceEntry>();

    /**
     * Fields left unset read as null, 0 or false by Java defaults.
     */
    private String m_LocalAddr;
    private String m_LocalFqdn;
    private String m_RemoteAddr;
    private String m_RemoteFqdn;
    private int m_RemoteTcpPort;
    private String m_CellNumber;
    private String m_EntNum;
    private String m_DirNum;
    /**
     * Stored as reported; nothing in this class limits m_devList to this count or consults the
     * overwrite flag.
     */
    private int m_MaxAllowedDeviceCount;
    private boolean m_isDeviceOverwriteAllowed;

    public void setStatus(int status)
    {
        this.status = status;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatusReason(String reason)
    {
        this.reason = reason;
    }

    public String getStatusReason()
    {
        return reason;
    }

    /**
     * Package-private, so code outside this package cannot call new on it.
     */
    ProvisioningRacAppRsp()
    {
    }

    public void setLocalAddr(String localAddr)
    {
        this.m_LocalAddr = localAddr;
    }

    public void setLocalFqdn(String localFqdn)
    {
        this.m_LocalFqdn = localFqdn;
    }

    public void setRemoteAddr(String remoteAddr)
    {
        this.m_RemoteAddr = remoteAddr;
    }

    public void setRemoteFqdn(String remoteFqdn)
    {
        this.m_RemoteFqdn = remoteFqdn;
    }

    public void setRemoteTcpPort(int remoteTcpPort)
    {
        this.m_RemoteTcpPort = remoteTcpPort;
    }

    public void setCellNumber(String cellNumber)
    {
        this.m_CellNumber = cellNumber;
    }

    public void setEntNum(String entNum)
    {
        this.m_EntNum = entNum;
    }

    public void setDirNum(String dirNum)
    {
        this.m_DirNum = dirNum;
    }

    public void setMaxAllowedDeviceCount(int count)
    {
        this.m_MaxAllowedDeviceCount = count;
    }

    public void setDeviceOverwriteAllowed(boolean overwriteAllowed) {
        this.m_isDeviceOverwriteAllowed = overwriteAllowed;
    }

    /**
     * isPrimary is boxed into the entry's Boolean, so entries made here always have a non-null
     * primary flag. Entries are appended without checking for duplicate devId values.
     */
    public void addDeviceListEntry(String devLabel, String devId, String devModelName, String romVersion, String mac, String imsi, String imei, String cellNumber, String celNetwork, boolean isPrimary)
    {
        ProvisioningRacDeviceEntry entry = new ProvisioningRacDeviceEntry();
        entry.setDevLabel(devLabel);
        entry.setDevId(devId);
        entry.setDeviceModelName(devModelName);
        entry.setRomVersion(romVersion);
        entry.setMac(mac);
        entry.setImsi(imsi);
        entry.setImei(imei);
        entry.setCellNumber(cellNumber);
        entry.setCellNetwork(celNetwork);
        entry.setPrimaryDevice(isPrimary);

        addDeviceListEntry(entry);
    }

    public void addDeviceListEntry(ProvisioningRacDeviceEntry entry)
    {
        m_devList.add(entry);
    }

    public String getLocalAddr() { return m_LocalAddr; }

    public String getLocalFqdn() { return m_LocalFqdn; }

    public String getRemoteAddr() { return m_RemoteAddr; }

    public String getRemoteFqdn() { return m_RemoteFqdn; }

    public int getRemoteTcpPort() { return m_RemoteTcpPort; }

    public String getCellNumber() { return m_CellNumber; }

    public String getEntNum() { return m_EntNum; }

    public String getDirNum() { return m_DirNum; }

    public int getMaxAllowedDeviceCount() { return m_MaxAllowedDeviceCount; }

    public boolean getDeviceOverwriteAllowed() { return m_isDeviceOverwriteAllowed; }

    /**
     * Returns the internal list, not a copy.
     */
    public ArrayList<ProvisioningRacDeviceEntry> getDevList() { return m_devList; }
}
