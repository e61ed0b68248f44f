/*
 * Reads the total memory size once through MemInfoReader and caches it in a static field; the
 * initial -1 means it has not been read yet.
 */
package com.belneza.connect.contact.util;

public final class MemoryUtils {

    private static long sTotalMemorySize = -1;

    private MemoryUtils() {
    }

    public static long getTotalMemorySize() {
        if (sTotalMemorySize < 0) {
            final MemInfoReader memoryInfoReader = new MemInfoReader();
            memoryInfoReader.readMemInfo();
            sTotalMemorySize = memoryInfoReader.getTotalSize();
        }
        return sTotalMemorySize;
    }
}
