/*
 * Holds a mutable mailbox status snapshot: an online flag, an extension-only flag, an external
 * flag, an unheard count, a major version number and a mobile number string, read and written
 * through plain accessors, and it supports cloning.
 */
package com.belneza.connect.cas;

public class CasVmStatus implements Cloneable
{
    /**
     * Unlike CasChmStatus, no field has an explicit initializer, so a new instance reads false, 0
     * and null until its setters are called.
     */
    private boolean mailboxOnline;
    private boolean extensionOnlyUser;
    private boolean externalVm;
    /**
     * The setter performs no range check, so any int, including a negative one, is stored as
     * given.
     */
    private int unheardVmCount;
    private int shorewareMajorVersion;
    private String mobileDn;

    public boolean isMailboxOnline()
    {
        return mailboxOnline;
    }

    public void setMailboxOnline(boolean mailboxOnline)
    {
        this.mailboxOnline = mailboxOnline;
    }

    public boolean isExtensionOnlyUser()
    {
        return extensionOnlyUser;
    }

    public void setExtensionOnlyUser(boolean extensionOnlyUser)
    {
        this.extensionOnlyUser = extensionOnlyUser;
    }

    public boolean isExternalVm()
    {
        return externalVm;
    }

    public void setExternalVm(boolean externalVm)
    {
        this.externalVm = externalVm;
    }

    public int getUnheardVmCount()
    {
        return unheardVmCount;
    }

    public void setUnheardVmCount(int unheardVmCount)
    {
        this.unheardVmCount = unheardVmCount;
    }

    public int getShorewareMajorVersion()
    {
        return shorewareMajorVersion;
    }

    public void setShorewareMajorVersion(int shorewareMajorVersion)
    {
        this.shorewareMajorVersion = shorewareMajorVersion;
    }

    public String getMobileDn()
    {
        return mobileDn;
    }

    public void setMobileDn(String mobileDn)
    {
        this.mobileDn = mobileDn;
    }

    /**
     * Although the copy is shallow, every field is a primitive or an immutable String, so the
     * clone is fully independent of the original.
     */
    @Override public CasVmStatus clone() {
        try {
            return (CasVmStatus) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Bug", e);
        }
    }
}
