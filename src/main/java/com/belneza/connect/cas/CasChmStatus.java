/*
 * Holds a mutable status snapshot: an integer mode, an enabled flag, an optional list of notes and
 * an optional custom indicator, all read and written through plain accessors, and it supports
 * cloning.
 */
package com.belneza.connect.cas;

import java.util.List;

public class CasChmStatus implements Cloneable
{
    /**
     * The mode is -1 until set, and the enabled flag defaults to true; the note list and indicator
     * stay null until set, so readers must handle null.
     */
    private int chmMode = -1;
    private boolean chmEnabled = true;
    private List<String> chmNoteList = null;
    private Integer chmCustomIndicator = null;

    public int getChmMode()
    {
        return chmMode;
    }

    public void setChmMode(int chmMode)
    {
        this.chmMode = chmMode;
    }

    public boolean isChmEnabled()
    {
        return chmEnabled;
    }

    public void setChmEnabled(boolean chmEnabled)
    {
        this.chmEnabled = chmEnabled;
    }

    public List<String> getChmNoteList() {
        return chmNoteList;
    }

    public void setChmNoteList(List<String> chmNoteList) {
        this.chmNoteList = chmNoteList;
    }

    public Integer getChmCustomIndicator() {
        return chmCustomIndicator;
    }

    public void setChmCustomIndicator(Integer chmCustomIndicator) {
        this.chmCustomIndicator = chmCustomIndicator;
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the same note list as the
     * original. The catch only wraps the checked exception, because the class implements
     * Cloneable.
     */
    @Override public CasChmStatus clone() {
        try {
            return (CasChmStatus) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Bug", e);
        }
    }
}
