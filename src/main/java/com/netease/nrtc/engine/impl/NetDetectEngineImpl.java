/*
 * Runs HTTP reachability probes against one or more targets and reports loss and round-trip
 * statistics for each. Both public starters turn their inputs into an ordered list of target
 * addresses and pass it to start. start registers a Detect in the shared static map under its uuid
 * and spawns one worker thread, which probes the targets one after another. The volatile stopped
 * flag can be set by stopNetDetect from any thread. The worker checks it before and after each
 * target and between probes, so a stopped detect sends no more requests and reports nothing more.
 * The map entry is removed either by stopNetDetect or when the worker finishes its list.
 */
package com.netease.nrtc.engine.impl;

import android.content.Context;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.http.HttpClient;
import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;
import com.netease.nrtc.net.NetUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Network probes behind INetDetectEngine: each target gets PROBES timed HTTP round trips on a
 * worker thread; the loss and round-trip figures go to the handler on the main thread, code 200
 * when any probe came back, CODE_UNREACHABLE when none did.
 */
public class NetDetectEngineImpl {

    private static final String TAG = "NetDetect";
    /**
     * Number of GET requests sent per target. With 10 probes, each lost probe adds 10 to the loss
     * percentage.
     */
    static final int PROBES = 10;
    private static final int PROBE_INTERVAL_MS = 50;
    private static final int PROBE_TIMEOUT_MS = 1000;
    public static final int CODE_UNREACHABLE = 408;

    /**
     * Volatile because it may be set and read on different threads. It is used only when
     * startNetDetect gets no serverAddress.
     */
    private static volatile String customServer;
    /**
     * Running detects by uuid.
     */
    private static final Map<String, Detect> detects = new ConcurrentHashMap<>();

    private static class Detect {
        /**
         * Returned to the caller, used as the map key and as a stop key, and appended to every
         * probe URL.
         */
        final String uuid = UUID.randomUUID().toString();
        final String detectKey;
        volatile boolean stopped;

        Detect(String detectKey) {
            this.detectKey = detectKey;
        }
    }

    public static void setCustomNetDetectServer(String server) {
        customServer = server;
    }

    /**
     * Probes serverAddress, else the custom server, else the configured default.
     */
    public static String startNetDetect(Context context, String detectKey, String serverAddress, int type,
                                        int detectTypeSet, IRtcNetDetectHandler handler) {
        // Chooses the first non-empty candidate. For example, an empty serverAddress with
        // customServer "a:80" probes "a:80". With both empty, the context's default address is
        // used.
        String target = StringUtils.isNotEmpty(serverAddress) ? serverAddress
                : StringUtils.isNotEmpty(customServer) ? customServer : NetUtils.getDefaultServerAddress(context);
        List<String> targets = new ArrayList<>();
        targets.add(target);
        return start(detectKey, targets, "type=" + type + " types=" + detectTypeSet, handler);
    }

    /**
     * Probes every host and ip; a target without a port takes each non-zero port given. The
     * handler hears once per target.
     */
    public static String startNetDetect(Context context, String detectKey, IRtcNetDetectHandler handler,
                                        Set<String> hosts, Set<String> ips, Set<Integer> ports, int type, int netType) {
        // The LinkedHashSet drops an address that appears in both hosts and ips and keeps their
        // insertion order, so results arrive in that order.
        Set<String> addresses = new LinkedHashSet<>();
        if (hosts != null) addresses.addAll(hosts);
        if (ips != null) addresses.addAll(ips);
        List<String> targets = new ArrayList<>();
        for (String address : addresses) {
            boolean added = false;
            // Expands addresses by port. For example, host "a.com" with ports {80, 0, 443} gives
            // "a.com:80" and "a.com:443". An address that already has ':' or starts with "http" is
            // kept as it is. So is any address when no port is non-null and positive.
            if (ports != null && !address.startsWith("http") && address.indexOf(':') < 0) {
                for (Integer port : ports) {
                    if (port != null && port > 0) {
                        targets.add(address + ":" + port);
                        added = true;
                    }
                }
            }
            if (!added) {
                targets.add(address);
            }
        }
        return start(detectKey, targets, "type=" + type + " net=" + netType, handler);
    }

    /**
     * Stops the detects whose uuid or detect key is given; they report nothing more.
     */
    public static void stopNetDetect(String detectKey) {
        // Removing through the iterator is allowed on ConcurrentHashMap values. One call can stop
        // several detects that share a detect key. A null argument matches none of them.
        for (Iterator<Detect> it = detects.values().iterator(); it.hasNext(); ) {
            Detect detect = it.next();
            if (detect.uuid.equals(detectKey) || (detect.detectKey != null && detect.detectKey.equals(detectKey))) {
                detect.stopped = true;
                it.remove();
            }
        }
    }

    private static String start(String detectKey, List<String> targets, String info, IRtcNetDetectHandler handler) {
        final Detect detect = new Detect(detectKey);
        // Registered before the thread starts, so a stop issued right after start still finds the
        // entry.
        detects.put(detect.uuid, detect);
        Trace.info(TAG, "start net detect " + detect.uuid + " " + targets + " " + info);
        new Thread(() -> {
            for (String target : targets) {
                if (detect.stopped) {
                    break;
                }
                final RtcNetDetectResult result = probe(detect, target, info);
                // Checked again after probing, so a stop that arrives during the probes suppresses
                // this target's result.
                if (detect.stopped) {
                    break;
                }
                // Loss is 100 only when every probe failed. For example, 10 sent and 0 received
                // gives code 408, while 10 sent and 1 received gives 200.
                final int code = result.loss < 100 ? 200 : CODE_UNREACHABLE;
                if (handler != null) {
                    // The handler runs on the UI thread, once per target and in target order. A
                    // null handler still lets the probes run.
                    ThreadUtils.runOnUiThread(() -> handler.onDetectResult(code, result));
                }
            }
            // Runs whether the loop finished or broke on a stop. After a stop, stopNetDetect has
            // already removed the entry, so this does nothing.
            detects.remove(detect.uuid);
        }, "nrtc_net_detect").start();
        return detect.uuid;
    }

    private static RtcNetDetectResult probe(Detect detect, String target, String info) {
        String url = target.startsWith("http") ? target : "http://" + target + "/";
        url += (url.indexOf('?') < 0 ? "?" : "&") + "uuid=" + detect.uuid;
        List<Long> rtts = new ArrayList<>();
        int sent = 0;
        // sent counts the attempts made. It can stay below PROBES when the detect is stopped
        // partway.
        for (int i = 0; i < PROBES && !detect.stopped; i++) {
            sent++;
            long start = System.nanoTime();
            HttpClient.HttpResponse response = HttpClient.get(url + "&seq=" + i, PROBE_TIMEOUT_MS);
            // A null response, for example after the 1000 ms timeout, counts as lost. Only
            // answered probes add a round trip.
            if (response != null) {
                // Nanoseconds are divided down to whole milliseconds.
                rtts.add((System.nanoTime() - start) / 1000000);
            }
            try {
                // There is a 50 ms gap between probes. An interrupt ends probing, and the counts
                // gathered so far are still reported.
                Thread.sleep(PROBE_INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        RtcNetDetectResult result = new RtcNetDetectResult();
        result.uuid = detect.uuid;
        // Integer percent. For example, 10 sent and 7 received gives (3*100)/10 = 30. sent is 0
        // only when the detect was stopped before the first probe, which counts as 100.
        result.loss = sent == 0 ? 100 : (sent - rtts.size()) * 100 / sent;
        if (!rtts.isEmpty()) {
            // Round-trip fields are filled only when at least one probe came back. Otherwise they
            // keep their defaults.
            long min = Long.MAX_VALUE, max = 0, sum = 0;
            for (long rtt : rtts) {
                min = Math.min(min, rtt);
                max = Math.max(max, rtt);
                sum += rtt;
            }
            double avg = (double) sum / rtts.size();
            double dev = 0;
            // Mean absolute deviation from the average. For example, round trips 10, 20 and 30 ms
            // give an average of 20 and a deviation of (10+0+10)/3 ≈ 6.67, which rounds to 7.
            for (long rtt : rtts) {
                dev += Math.abs(rtt - avg);
            }
            result.rttMin = (int) min;
            result.rttMax = (int) max;
            result.rttAvg = (int) Math.round(avg);
            result.rttMdev = (int) Math.round(dev / rtts.size());
        }
        result.detailInfo = target + " " + info + " sent=" + sent + " received=" + rtts.size();
        return result;
    }
}
