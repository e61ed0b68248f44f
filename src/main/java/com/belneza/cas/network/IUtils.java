/*
 * Utility hook for computing an MD5 digest of a byte array, given together with a length.
 */
package com.belneza.cas.network;

public interface IUtils {
    byte[] md5Digest(byte[] bytes, int length);

}
