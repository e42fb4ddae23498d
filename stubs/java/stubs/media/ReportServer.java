// Stand-in for the media statistics and report (function) servers: keeps every upload and shows them; answers net-detect probes.
package stubs.media;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReportServer implements AutoCloseable {

    /** The port of the code's loopback defaults (statistics, report and net-detect settings). */
    public static final int PORT = 18651;

    /** One kept upload: its path, its JSON (the statistics packet or a report's "event" part) and file parts. */
    public static final class Upload {
        public final String path;
        public final JSONObject json;
        public final Map<String, byte[]> files = new LinkedHashMap<>();

        Upload(String path, JSONObject json) {
            this.path = path;
            this.json = json;
        }

        /** "statistics" for a statistics packet, else the report's event name (feedback, quality, ...). */
        public String kind() {
            if (path.startsWith("/statistics")) return "statistics";
            for (String key : new String[]{"feedback", "quality", "login", "deviceinfo", "audioDump", "timeout", "function", "apm"}) {
                if (json.has(key)) return key;
            }
            return "unknown";
        }
    }

    private final HttpServer server;
    private final List<Upload> uploads = new ArrayList<>();
    private final List<String> probes = new ArrayList<>();

    private ReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ReportServer start() throws IOException {
        return new ReportServer(PORT);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    public synchronized int probes() {
        return probes.size();
    }

    /** The paths the net-detect probes went to, in order. */
    public synchronized List<String> probePaths() {
        return new ArrayList<>(probes);
    }

    /** Waits up to timeoutMs for an upload of that kind; null if none came. */
    public synchronized Upload await(String kind, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Upload u : uploads) {
                if (u.kind().equals(kind)) return u;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String answer = "{\"code\":200}";
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
                }
                String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                Upload upload = type.startsWith("multipart/form-data")
                        ? multipart(path, body, type.substring(type.indexOf("boundary=") + 9))
                        : new Upload(path, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                synchronized (this) {
                    uploads.add(upload);
                    notifyAll();
                }
            } else if (path.startsWith("/statistics") || path.startsWith("/report")) {
                JSONArray list = new JSONArray();
                for (Upload u : uploads()) {
                    JSONObject o = new JSONObject().put("path", u.path).put("kind", u.kind()).put("json", u.json);
                    for (Map.Entry<String, byte[]> f : u.files.entrySet()) o.put("file_" + f.getKey(), f.getValue().length);
                    list.put(o);
                }
                answer = list.toString();
            } else {
                synchronized (this) {
                    probes.add(path);
                }
            }
        } catch (Exception e) {
            code = 400;
            answer = "{\"code\":400,\"msg\":\"" + e.getMessage() + "\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Splits a multipart body: the part named "event" is the JSON, parts with a file name are files. */
    private static Upload multipart(String path, byte[] body, String boundary) throws Exception {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        JSONObject event = new JSONObject();
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            int n = head.indexOf("name=\"");
            String name = n < 0 ? "" : head.substring(n + 6, head.indexOf('"', n + 6));
            if (head.contains("filename=")) {
                files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            } else if (name.equals("event")) {
                event = new JSONObject(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        Upload upload = new Upload(path, event);
        upload.files.putAll(files);
        return upload;
    }
}
