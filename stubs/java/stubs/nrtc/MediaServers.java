// Stand-in for the media channel-info and room servers on loopback (uploads and net-detect: stubs.media.ReportServer).
package stubs.nrtc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One HTTP server on the port of the manifest's media-server settings (http://127.0.0.1:18650):
 * GET /rtc/getChannelInfos.action gives one channel id per channel name; POST /room sets a channel's main area;
 * any other path answers code 404 (net-detect probes of the channel's detect addresses count it as reached).
 */
public final class MediaServers implements AutoCloseable {
    public static final String DEFAULT_ADDRESS = "http://127.0.0.1:18650";

    private final HttpServer server;
    private final Map<String, Long> channels = new ConcurrentHashMap<>();
    private final Map<Long, Long> mainAreas = new ConcurrentHashMap<>();
    private static final AtomicLong nextChannelId = new AtomicLong(100000001L);

    private MediaServers(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static MediaServers start() throws IOException {
        return new MediaServers(URI.create(DEFAULT_ADDRESS).getPort());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** The channel id this server gave a channel name, or 0. */
    public long channelId(String channelName) {
        Long cid = channels.get(channelName);
        return cid == null ? 0 : cid;
    }

    public long mainArea(long channelId) {
        Long uid = mainAreas.get(channelId);
        return uid == null ? 0 : uid;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject answer;
        try {
            if (path.equals("/rtc/getChannelInfos.action")) {
                answer = channelInfo(query(exchange.getRequestURI().getRawQuery()));
            } else if (path.startsWith("/room")) {
                answer = room(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else {
                answer = code(404, "no such request");
            }
        } catch (Exception e) {
            answer = code(400, "bad request: " + e.getMessage());
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Refuses an empty name or uid 0 (400); without a token (secureType 2) the checksum must be the SHA-1 hex of
     * "appkey.uid.curtime" (else 414). Every uid of a name gets the same channel id.
     */
    private JSONObject channelInfo(Map<String, String> q) throws Exception {
        String name = q.get("channelName");
        long uid = Long.parseLong(q.getOrDefault("uid", "0"));
        String appKey = q.get("appkey");
        if (name == null || name.isEmpty() || uid == 0 || appKey == null || appKey.isEmpty()) {
            return code(400, "channelName, uid and appkey are required");
        }
        if ("2".equals(q.get("secureType"))
                && !sha1(appKey + "." + uid + "." + q.get("curtime")).equals(q.get("checksum"))) {
            return code(414, "checksum error");
        }
        long cid = channels.computeIfAbsent(name, n -> nextChannelId.getAndIncrement());
        String self = "127.0.0.1:" + server.getAddress().getPort();
        return code(200, "")
                .put("cid", cid)
                .put("turnaddrs", new JSONArray().put(self))
                .put("proxyaddrs", new JSONArray().put(self))
                .put("detectaddrs", new JSONArray().put(self))
                .put("p2p", true)
                .put("record", true);
    }

    /** {"cid":..,"uid":..} makes uid the main area of a channel this server gave out. */
    private JSONObject room(JSONObject request) throws Exception {
        long cid = request.getLong("cid");
        if (!channels.containsValue(cid)) {
            return code(404, "no such channel");
        }
        mainAreas.put(cid, request.getLong("uid"));
        return code(200, "");
    }

    private static JSONObject code(int code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static String sha1(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
