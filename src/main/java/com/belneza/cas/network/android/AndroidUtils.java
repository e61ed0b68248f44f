/*
 * Computes MD5 digests for the CAS network layer with java.security.MessageDigest.
 */
package com.belneza.cas.network.android;

import com.belneza.cas.network.IUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AndroidUtils implements IUtils {
    @Override
    public byte[] md5Digest(byte[] input, int byteCount)
    {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new RuntimeException("MD5 algorithm not available!");
        }
        // Only the first byteCount bytes of input are hashed, using a new MessageDigest on each
        // call.
        md.update(input, 0, byteCount);
        return md.digest();
    }
}
