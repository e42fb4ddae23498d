/*
 * Validates a string by parsing it with java.net.URL and then testing its protocol and host; null
 * and empty input return false at once.
 */
package com.netease.nrtc.b;

import java.net.URL;

public class UrlValidator {
    /**
     * True for a well-formed http or https URL with a host.
     */
    public static boolean isValid(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        try {
            URL u = new URL(url);
            // An ftp URL fails the protocol test, and text with no scheme fails to parse and lands
            // in the catch.
            return ("http".equals(u.getProtocol()) || "https".equals(u.getProtocol())) && !u.getHost().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
