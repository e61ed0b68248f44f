package com.belneza.connect;

/**
 * One connection status report, as the connection manager gives it: the network in use, whether
 * the client is registered, VPN and voice state, and the status texts.
 */
public class ConnectionObject {

    public final boolean bWifi;
    public final boolean bSuccessful;
    public final boolean bUsingVPN;
    public final boolean bVoice;
    public final String registration_status;
    public final String error_str;
    public final String time_str;
    public final String connectionType;

    public ConnectionObject(boolean wifi, boolean successful, boolean usingVPN, boolean voice,
                            String registrationStatus, String error, String time, String type) {
        bWifi = wifi;
        bSuccessful = successful;
        bUsingVPN = usingVPN;
        bVoice = voice;
        registration_status = registrationStatus;
        error_str = error;
        time_str = time;
        connectionType = type;
    }
}
