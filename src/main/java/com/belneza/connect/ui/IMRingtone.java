/*
 * Wraps the Ringtone that RingtoneManager resolves for a URI. When none is resolved the field
 * stays null: play then does nothing and isPlaying reports false.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * A notification sound for instant messages and reverse dial notices, played on the notification
 * stream.
 */
public class IMRingtone {

    private final Ringtone mRingtone;

    public IMRingtone(Context context, Uri uri) {
        // getRingtone can return null, so every method below checks the field before using it.
        mRingtone = RingtoneManager.getRingtone(context, uri);
        if (mRingtone != null) {
            mRingtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        }
    }

    public void play() {
        if (mRingtone != null) {
            mRingtone.play();
        }
    }

    public boolean isPlaying() {
        return mRingtone != null && mRingtone.isPlaying();
    }
}
