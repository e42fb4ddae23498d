/*
 * Computes a hash of the text's UTF-8 bytes with MessageDigest.
 */
package com.netease.nrtc.base.a;

import java.security.MessageDigest;

/**
 * SHA-1 of a string as lower-case hex.
 */
public class ChecksumUtils {
    public static String compute(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff makes the byte unsigned, so -1 prints as ff rather than sign-extended.
                // Each byte gives two hex digits, 40 in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including a null text, gives an empty string.
            return "";
        }
    }
}
