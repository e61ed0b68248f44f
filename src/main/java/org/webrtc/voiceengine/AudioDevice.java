/*
 * Declares the operations of an audio device controller: microphone source and echo canceller
 * queries, sample rates set as a list and read back by index, and speaker, microphone and earpiece
 * gain adjustments. It also holds stored init and restore state, and flags that steer
 * speakerphone, ring mode, power lock, Bluetooth and route-change handling, VoIP-end restore and
 * stereo mode. Most members come in query and setter pairs.
 */
package org.webrtc.voiceengine;

public interface AudioDevice {
    public int MicSource();

    public boolean HasEchoCanceller();

    public int GetDefaultSampleRate();

    public void SetSampleRates(int[] sampleRates);

    public int SampleRate(int index);

    public int SpeakerGainAdjust();

    public int MicGainAdjust();

    public int EarpieceGainAdjust();

    public int InitState();

    public void SetInitState(int state);

    public int RestoreMode();

    public void SetRestoreMode(int mode);

    public void SetMode(boolean enabled);

    public void SetSpeakerphone(boolean on);

    public int ResumeOnCellEnd();

    public void SetResumeOnCellEnd(int value);

    public void SetRingMode(boolean enabled);

    public void SetPowerLock(boolean enabled);

    public boolean RestartOnRouteChange();

    public void SetRestartOnRouteChange(boolean enabled);

    /**
     * Unlike the other setters, this one takes a force flag besides the on/off choice and returns
     * a boolean result.
     */
    public boolean SetBtRouteMode(boolean enabled, boolean force);

    public boolean RestartOnBtConnect();

    public void SetRestartOnBtConnect(boolean enabled);

    public boolean RouteBeforeStart();

    public void SetRouteBeforeStart(boolean enabled);

    public boolean DelayBtRoute();

    public void SetDelayBtRoute(boolean enabled);

    public boolean NeedPowerLock();

    public boolean RestoreOnVoipEnd();

    public void SetRestoreOnVoipEnd(boolean enabled);

    public boolean InCall();

    public void RestoreInCallMode();

    public boolean StereoMode();

    public void SetStereoMode(boolean enabled);
}
