package com.belneza.connect;

import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;

/**
 * A short vibration for key presses. It only vibrates after init(context, true) and while the
 * system's "vibrate on touch" setting is on.
 */
public class HapticFeedback {

    private static final long DURATION_MS = 20;

    private Context mContext;
    private Vibrator mVibrator;
    private boolean mEnabled;

    public void init(Context context, boolean enabled) {
        mEnabled = enabled;
        if (enabled) {
            mContext = context;
            mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    public void vibrate() {
        if (!mEnabled || mVibrator == null || Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 0) {
            return;
        }
        mVibrator.vibrate(DURATION_MS);
    }
}
