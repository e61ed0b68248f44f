/*
 * Callbacks reporting playback start, completion and errors with a message.
 */
package com.belneza.connect.ui.mainscreen;

public interface PlaybackNotifications {
    void onPlayingComplete();
    void onPlaying();
    void onPlayerError(String errorMsg);
}
