/*
 * Blocking HTTP over HttpURLConnection. get and post both go through request, which applies the
 * headers, optional gzip and a single timeout for both connect and read, then reads the response
 * body as UTF-8 text. Any exception, from a bad URL to a timeout, returns null. An HTTP error
 * status still returns a response holding the error body. Every call waits on the network, so it
 * must run off Android's main thread.
 */
package com.netease.nrtc.base.http;

import com.netease.nrtc.base.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Plain blocking HTTP GET/POST. Returns null when the server cannot be reached.
 */
public class HttpClient {

    /**
     * code is the HTTP status. body stays null when the connection offers no stream to read.
     */
    public static class HttpResponse {
        public int code;
        public String body;

        @Override
        public String toString() {
            return "HttpResponse{code=" + code + ", body=" + body + "}";
        }
    }

    public static HttpResponse get(String url, int timeoutMs) {
        return request("GET", url, null, null, timeoutMs);
    }

    /**
     * A "Content-Encoding: gzip" header gzips the body before it is sent.
     */
    public static HttpResponse post(String url, Map<String, String> headers, byte[] body, int timeoutMs) {
        return request("POST", url, headers, body, timeoutMs);
    }

    private static HttpResponse request(String method, String url, Map<String, String> headers, byte[] body, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            boolean gzip = false;
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                    // Header name and value match without regard to case, so content-encoding:
                    // GZIP also turns gzip on. The header itself is still sent.
                    gzip |= "Content-Encoding".equalsIgnoreCase(e.getKey()) && "gzip".equalsIgnoreCase(e.getValue());
                }
            }
            if (body != null) {
                if (gzip) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    GZIPOutputStream gz = new GZIPOutputStream(bos);
                    gz.write(body);
                    // close writes the gzip trailer; reading bos before it would give an
                    // incomplete stream.
                    gz.close();
                    body = bos.toByteArray();
                }
                conn.setDoOutput(true);
                // The length is taken after compression, so the fixed Content-Length matches the
                // bytes actually written.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            HttpResponse response = new HttpResponse();
            response.code = conn.getResponseCode();
            // A status of 400 or above reads the error stream, so a 404 or 500 body is still
            // returned. A null error stream leaves body null.
            InputStream in = response.code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                IoUtils.closeQuietly(in);
                response.body = bos.toString("UTF-8");
            }
            return response;
        } catch (Exception e) {
            return null;
        } finally {
            // Disconnecting in finally releases the connection on success and failure alike.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
