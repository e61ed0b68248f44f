/*
 * Binds the twelve keys of a DTMFTwelveKeyDialerView by index: KEY_IDS, KEYS, LETTERS and TONES
 * are parallel arrays, so position i ties a view id to its character, its letter label and its
 * tone. A click appends the character to the digit line, plays a tone if a generator exists and
 * passes the character to RADialerUIEngine.keyPressed. Tones sound only between onDialerOpen and
 * onDialerClose.
 */
package com.belneza.connect;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.belneza.connect.ui.KeypadButton;

/**
 * Sends a DTMF digit to the active call for each key of a DTMFTwelveKeyDialerView, plays its tone
 * and shows it in the view's digit line. The tone generator lives while the dialer is open.
 */
public class DTMFTwelveKeyDialer implements View.OnClickListener {

    /**
     * The order must match KEYS, LETTERS and TONES; index 9 is R.id.star, '*', null letters and
     * TONE_DTMF_S.
     */
    private static final int[] KEY_IDS = {R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
            R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.zero, R.id.pound};
    private static final String KEYS = "123456789*0#";
    /**
     * Star and pound pass null as their letters; zero shows "+".
     */
    private static final String[] LETTERS = {"", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", null, "+", null};
    private static final int[] TONES = {ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3,
            ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
            ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_0,
            ToneGenerator.TONE_DTMF_P};
    private static final int TONE_LENGTH_MS = 150;

    private final DTMFTwelveKeyDialerView mView;
    private ToneGenerator mToneGenerator;

    public DTMFTwelveKeyDialer(Fragment screen, DTMFTwelveKeyDialerView view) {
        mView = view;
        for (int i = 0; i < KEY_IDS.length; i++) {
            KeypadButton key = (KeypadButton) view.findViewById(KEY_IDS[i]);
            // substring(i, i + 1) takes the one-character label, e.g. i 10 gives "0" with "+".
            key.setStringData(KEYS.substring(i, i + 1), LETTERS[i]);
            key.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        for (int i = 0; i < KEY_IDS.length; i++) {
            // A linear search over the twelve ids finds the index; a click from a view with no
            // matching id does nothing.
            if (view.getId() == KEY_IDS[i]) {
                char key = KEYS.charAt(i);
                mView.getDigitsView().append(String.valueOf(key));
                if (mToneGenerator != null) {
                    mToneGenerator.startTone(TONES[i], TONE_LENGTH_MS);
                }
                if (RADialerUIEngine.getInstance() != null) {
                    RADialerUIEngine.getInstance().keyPressed(key);
                }
                return;
            }
        }
    }

    public void onDialerOpen() {
        if (mToneGenerator == null) {
            try {
                // Volume 80 on ToneGenerator's 0 to 100 scale.
                mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
            } catch (RuntimeException e) {
                // No tones then; the digits are still sent.
                mToneGenerator = null;
            }
        }
    }

    public void onDialerClose() {
        if (mToneGenerator != null) {
            // Releasing frees the generator's resources; setting null lets the next onDialerOpen
            // build a new one.
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    public void clearDigits() {
        mView.getDigitsView().setText("");
    }
}
