package com.belneza.cas.CASConnect;

import com.belneza.cas.network.IUtils;

import java.io.UnsupportedEncodingException;

public class Md5 {

    public static String MD5StringToDigestString(IUtils utils, String text) {
        // Convert text to UTF-8 bytes.
        byte[] textUtf8;
        try {
            textUtf8 = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // This should NEVER happen.
            throw new RuntimeException("Bug! UTF-8 encoding should support all characters.");
        }

        // Determine the length of plain text.
        // That is, from the beginning to the first null value byte (if any).
        int textLength = 0;
        for (int i = 0; i < textUtf8.length && textUtf8[i] != 0; i++) {
            textLength++;
        }

        // MD5 digest the text.
        byte[] md5 = utils.md5Digest(textUtf8, textLength);

        return Jumble.bytesToHexString(md5).toString();
    }

}
