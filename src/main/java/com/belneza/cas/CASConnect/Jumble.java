package com.belneza.cas.CASConnect;

import java.io.UnsupportedEncodingException;

public class Jumble {

    private static final byte JUMBLE_MARKER = (byte) 0x7f;

    public static String plainToHexJumble(String text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        if (text.charAt(0) == JUMBLE_MARKER) {
            return text;
        }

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
        byte jumbleByte = 0;
        for (int i = 0; i < textUtf8.length && textUtf8[i] != 0; i++) {
            textLength++;
            jumbleByte ^= textUtf8[i];
        }

        // Generate jumble byte, ensuring that it's 7-bits.
        jumbleByte = (byte)(((jumbleByte == 0) ? 0x55 : jumbleByte) & 0x7f);

        // Jumble the bytes.
        byte[] jumbled = new byte[textLength + 2];
        jumbled[0] = JUMBLE_MARKER;
        jumbled[1] = jumbleByte;
        for (int i = 0; i < textLength; i++) {
            jumbled[i + 2] = (byte)(textUtf8[i] + jumbleByte);
        }

        // Encode as hex string and return.
        return bytesToHexString(jumbled).toString();
    }

    public static StringBuffer bytesToHexString(byte[] bytes) {
        char[] hexChar = { '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        char ch1, ch2;
        byte b;
        StringBuffer sb = new StringBuffer(2 * bytes.length);
        for(int i=0; i<bytes.length; i++) {
            b = bytes[i];

            ch2 = hexChar[(b >>  0) & 0x0f];
            ch1 = hexChar[(b >>  4) & 0x0f];

            sb.append(ch1);
            sb.append(ch2);
        }
        return sb;
    }
}
