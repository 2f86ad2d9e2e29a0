/*
 * Hashes a string with MessageDigest and renders the digest as text, two characters per byte taken
 * from the hexDigits table.
 */
package com.jalnotra.update.util;

import java.security.MessageDigest;

/**
 * 摘要工具类
 */
public final class HashUtil {

    private static final String hexDigits[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "", "", "", "", "", "" };

    public static String hash(String str) {
        String resultString = null;
        try {
            // If any step throws, the trace is printed and this copy of the input is returned; a
            // null input returns null.
            resultString = new String(str);
            MessageDigest md = MessageDigest.getInstance("");
            resultString = toHex(md.digest(resultString.getBytes()));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return resultString;
    }

    private static String toHex(byte[] bytes) {
        StringBuffer stringbuffer = new StringBuffer();
        int j = bytes.length;
        for (int i = 0; i < j; i++) {
            int k = bytes[i];
            // Java bytes are signed, so -128..-1 become 128..255 before splitting into high and
            // low halves; 37 gives 2 and 5, written "25".
            if (k < 0)
                k += 256;
            int d1 = k / 16;
            int d2 = k % 16;
            stringbuffer.append((new StringBuilder(String.valueOf(hexDigits[d1]))).append(hexDigits[d2]).toString());
        }
        return stringbuffer.toString();
    }
}
