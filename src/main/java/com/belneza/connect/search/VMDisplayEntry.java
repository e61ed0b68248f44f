package com.belneza.connect.search;

import com.belneza.cas.network.command.NetworkCommand;

/**
 * A voicemail with the caller name and label shown for it.
 */
public class VMDisplayEntry {
    public String mUIName;
    public String mLabel;
    public NetworkCommand.VoicemailEntry mEntry;
}
