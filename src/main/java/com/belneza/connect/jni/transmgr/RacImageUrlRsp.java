/*
 * Carries the reply of GetRacImageUrlProxy: the offered image and configuration versions, the
 * image URL, an update priority and whether an update is available.
 */
package com.belneza.connect.jni.transmgr;

public class RacImageUrlRsp extends AxSoapResponse {

    /**
     * Values for m_updatePriority, from 0 (critical) to 5 (unknown).
     */
    public static final int RAMP_ProvisioningUpdatePriority__critical = 0;
    public static final int RAMP_ProvisioningUpdatePriority__high = 1;
    public static final int RAMP_ProvisioningUpdatePriority__normal = 2;
    public static final int RAMP_ProvisioningUpdatePriority__low = 3;
    public static final int RAMP_ProvisioningUpdatePriority__none = 4;
    public static final int RAMP_ProvisioningUpdatePriority__unknown = 5;
    private String m_imageVersion;
    private String m_configVersion;
    private String m_imageUrl;
    /**
     * Defaults to 0, the same value as __critical, when setUpdatePriority is never called;
     * setUpdatePriority stores any int without checking that it lies in 0..5.
     */
    private int m_updatePriority;
    /**
     * False by default, so a reply that never sets it reads as no update.
     */
    private boolean m_updateAvailable;

    public void setImageVersion(String imageVersion)
    {
        this.m_imageVersion = imageVersion;
    }

    public void setConfigVersion(String configVersion)
    {
        this.m_configVersion = configVersion;
    }

    public void setImageUrl(String imageUrl)
    {
        this.m_imageUrl = imageUrl;
    }

    public void setUpdatePriority(int priority)
    {
        this.m_updatePriority = priority;
    }

    public void setUpdateAvailable(boolean updateAvailable)
    {
        this.m_updateAvailable = updateAvailable;
    }

    public String getImageVersion() { return m_imageVersion; }

    public String getConfigVersion() { return m_configVersion; }

    public String getImageUrl() { return m_imageUrl; }

    public int getUpdatePriority() { return m_updatePriority; }

    public boolean isUpdateAvailable() { return m_updateAvailable; }
}
