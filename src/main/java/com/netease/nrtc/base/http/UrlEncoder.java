/*
 * A thin wrapper over URLEncoder.encode; an unknown charset name throws, and the caller must
 * handle it.
 */
package com.netease.nrtc.base.http;

import java.net.URLEncoder;

/**
 * Form-encodes a query value.
 */
public class UrlEncoder {
    public static String encode(String value, String charset) throws Exception {
        return URLEncoder.encode(value, charset);
    }
}
