/*
 * Holds one device's identity and cellular details (label, id, model, ROM version, MAC, IMSI,
 * IMEI, cell number and network) and whether it is the primary device, as listed in
 * ProvisioningRacAppRsp.
 */
package com.belneza.connect.jni.transmgr;

public class ProvisioningRacDeviceEntry
{
    private String m_devLabel;
    private String m_devId;
    private String m_deviceModelName;
    private String m_romVersion;
    private String m_mac;
    private String m_imsi;
    private String m_imei;
    private String m_cellNumber;
    private String m_cellNetwork;
    /**
     * A Boolean object rather than a boolean, so it is null until setPrimaryDevice runs; entries
     * from the string overload of ProvisioningRacAppRsp.addDeviceListEntry always set it.
     */
    private Boolean m_primaryDev;

    public void setDevLabel(String label)
    {
        this.m_devLabel = label;
    }

    public void setDevId(String devId)
    {
        this.m_devId = devId;
    }

    public void setDeviceModelName(String deviceModelName) { this.m_deviceModelName = deviceModelName; }

    public void setRomVersion(String romVersion)
    {
        this.m_romVersion = romVersion;
    }

    public void setMac(String mac)
    {
        this.m_mac = mac;
    }

    public void setImsi(String imsi)
    {
        this.m_imsi = imsi;
    }

    public void setImei(String imei)
    {
        this.m_imei = imei;
    }

    public void setCellNumber(String cellNumber)
    {
        this.m_cellNumber = cellNumber;
    }

    public void setCellNetwork(String celNetwork)
    {
        this.m_cellNetwork = celNetwork;
    }

    /**
     * Accepts null, which getPrimaryDevice then returns as is.
     */
    public void setPrimaryDevice(Boolean isPrimaryDevice)
    {
        this.m_primaryDev = isPrimaryDevice;
    }

    public String getDevLabel() { return m_devLabel; }

    public String getDevId() { return m_devId; }

    public String getDeviceModelName() { return m_deviceModelName; }

    public String getRomVersion() { return m_romVersion; }

    public String getMac() { return m_mac; }

    public String getImsi() { return m_imsi; }

    public String getImei() { return m_imei; }

    public String getCellNumber() { return m_cellNumber; }

    public String getCellNetwork() { return m_cellNetwork; }

    /**
     * May return null; unboxing it in a condition, as in if (getPrimaryDevice()), throws
     * NullPointerException in that case.
     */
    public Boolean getPrimaryDevice() { return m_primaryDev; }
}
