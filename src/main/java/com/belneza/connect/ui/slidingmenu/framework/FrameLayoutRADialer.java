/*
 * Gives each new FrameLayout a pseudo-random id derived from a fresh UUID. Static helpers convert
 * a UUID to 16 big-endian bytes and back.
 */
package com.belneza.connect.ui.slidingmenu.framework;

import android.content.Context;
import android.util.Base64;
import android.widget.FrameLayout;

import java.util.UUID;

/**
 * FrameLayout that assigns itself a random, non-negative id on creation
 *
 */
public class FrameLayoutRADialer extends FrameLayout {


    public FrameLayoutRADialer(Context context) {
        super(context);
        // The 16 bytes encode to 24 Base64 characters, the suffix is added before hashing, and a
        // negative hash is negated.
        int uniqueId = (generateUUID()+"radialer_").hashCode();
        uniqueId = uniqueId < 0?(uniqueId * -1):uniqueId;
        setId(uniqueId);
    }


    private String generateUUID(){
        // Flag 0 is Base64.DEFAULT, which ends the output with a newline that trim removes.
        String value = Base64.encodeToString(asByteArray(UUID.randomUUID()), 0);
        return value.trim();
    }

    public static byte[] asByteArray(UUID uuid)
    {
        long mostSigBits = uuid.getMostSignificantBits();
        long leastSigBits = uuid.getLeastSignificantBits();
        byte[] buffer = new byte[16];
        for (int i = 0; i < 8; i++) {
            buffer[i] = (byte) (mostSigBits >>> 8 * (7 - i));
        }
        for (int i = 8; i < 16; i++) {
            // For i from 8 to 15 the shift 8*(7-i) is negative, but Java uses only its low six
            // bits for a long. So i=8 gives -8, read as 56, down to i=15 giving -64, read as 0,
            // which makes these bytes big-endian too.
            buffer[i] = (byte) (leastSigBits >>> 8 * (7 - i));
        }

        return buffer;
    }

    public static UUID toUUID(byte[] byteArray)
    {
        // Rebuilds both halves in the order asByteArray writes them. Masking with 0x00FF stops
        // negative bytes from sign-extending over the higher bits. The array needs at least 16
        // bytes.
        long msl = 0;
        long lsl = 0;
        /**
         * Making longs from the first and last 8 bytes
         */

        for (int i = 0; i < 8; i++)
            msl = (msl << 8) | (byteArray[i] & 0x00FF);
        for (int i = 8; i < 16; i++)
            lsl = (lsl << 8) | (byteArray[i] & 0x00FF);

        UUID mUUID = new UUID(msl, lsl);
        return mUUID;
    }

}
