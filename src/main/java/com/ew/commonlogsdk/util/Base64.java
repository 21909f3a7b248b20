/*
 * Wraps java.util.Base64 so callers can work with char arrays, using the standard alphabet.
 */
package com.ew.commonlogsdk.util;

/**
 * Standard Base64 text with padding and no line breaks.
 */
public final class Base64 {

    private Base64() {
    }

    public static char[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
    }

    /**
     * Throws IllegalArgumentException for text that is not Base64.
     */
    public static byte[] decode(char[] text) {
        // Builds a String from the chars first, because the JDK decoder takes text or bytes.
        return java.util.Base64.getDecoder().decode(new String(text));
    }
}
