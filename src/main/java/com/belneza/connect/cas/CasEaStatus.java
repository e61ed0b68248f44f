/*
 * Holds a mutable status snapshot made of an allowed flag, a raw Vector of values, an external
 * assignment flag and a primary number, and it supports cloning.
 */
package com.belneza.connect.cas;

import java.util.Vector;

public class CasEaStatus implements Cloneable
{
    private boolean allowed;
    /**
     * A raw Vector, so any element type can be stored; it is null until setEaValues is called.
     */
    private Vector eaValues;
    private boolean useExternalAssignment;
    private String primaryNumber;

    public boolean isAllowed()
    {
        return allowed;
    }

    public void setAllowed(boolean allowed)
    {
        this.allowed = allowed;
    }

    public Vector getEaValues()
    {
        return eaValues;
    }

    public void setEaValues(Vector eaValues)
    {
        this.eaValues = eaValues;
    }

    public boolean getUseExternalAssignment() {
        return useExternalAssignment;
    }

    public void setUseExternalAssignment(boolean useExternalAssignment) {
        this.useExternalAssignment = useExternalAssignment;
    }

    public String getPrimaryNumber() {
        return primaryNumber;
    }

    public void setPrimaryNumber(String primaryNumber) {
        this.primaryNumber = primaryNumber;
    }

    /**
     * The clone is shallow, so the copy and the original share one eaValues Vector, and changing
     * its contents shows in both.
     */
    @Override
    public CasEaStatus clone() {
        try {
            return (CasEaStatus) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Bug", e);
        }
    }
}
