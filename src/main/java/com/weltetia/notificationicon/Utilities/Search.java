package com.weltetia.notificationicon.Utilities;

/**
 * Byte searches in received packets.
 */
public class Search {

    public static int indexOf(byte[] data, byte b) {
        return indexOf(data, b, 0);
    }

    /**
     * Index of the first such byte at or after start, else -1.
     */
    public static int indexOf(byte[] data, byte b, int start) {
        for (int i = Math.max(start, 0); i < data.length; i++) {
            if (data[i] == b) {
                return i;
            }
        }
        return -1;
    }
}
