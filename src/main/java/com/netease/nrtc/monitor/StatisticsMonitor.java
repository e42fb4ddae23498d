/*
 * Samples per-remote-user voice, video and A/V-sync receive statistics on its own handler thread
 * about every two seconds, merges them with CPU, memory and traffic samples into a SessionStats
 * handed to the DataSource, and at report points serializes every registered StatsReporter into a
 * JSON packet sent by HTTP POST. Per-uid entries live in LongSparseArrays guarded by lock:
 * addSession creates them, the audio listener callback refreshes their raw counters, the
 * collect*Stats methods copy entries for the uids reported active into the media collector, and
 * getRtcStats retires a uid, folding its packet counts into accumulatedStats. start creates the
 * thread that sampling and uploadNow use, and stop posts one last report before quitting that
 * thread's looper. reportState goes 1 while a call is active, 2 once it stops, and 3 after the
 * next report point; at 3, video tx keys are stripped from reports.
 */
package com.netease.nrtc.monitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.netease.nrtc.base.HandlerUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.callback.AudioListener;
import com.netease.nrtc.base.http.HttpClient;
import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.task.TaskManager;
import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VideoRxSubscribeModel;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceTxStatistics;
import com.netease.nrtc.monitor.statistics.AudioStatsCollector;
import com.netease.nrtc.monitor.statistics.MediaStatsCollector;
import com.netease.nrtc.monitor.statistics.MemoryStatsCollector;
import com.netease.nrtc.monitor.statistics.SdkInfoCollector;
import com.netease.nrtc.monitor.statistics.StatsReporter;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.AudioRxInfo;
import com.netease.nrtc.video.stats.VideoRxInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods run on the monitor thread or under lock. reportSessionState synchronizes on the
 * instance instead of lock.
 */
public class StatisticsMonitor {

    /**
     * The engine side that the monitor polls. The per-uid getters may return null, and the collect
     * methods then record nothing for that uid.
     */
    public interface DataSource {

        boolean isCallActive();

        boolean isRunning();

        void setMediaListener(MediaStatsCollector.Listener listener);

        void setAudioListener(AudioListener listener, boolean on);

        void setMemoryListener(MemoryStatsCollector.Listener listener);

        HashSet<Long> getSubscribedUids();

        /**
         * Fills the array it is given and returns the count of valid leading entries. The monitor
         * passes a 10-slot array.
         */
        int fillActiveUids(long[] uids);

        AudioRxInfo getAudioRxInfo(long uid);

        VideoRxInfo getVideoRxInfo(long uid);

        AVSyncStat getAvSyncStat(long uid);

        void onSessionStats(SessionStats stats);
    }

    private static final String TAG = "StatisticsMonitor";

    /**
     * Target sampling period in milliseconds. sampleTask subtracts its own run time from it when
     * rescheduling.
     */
    private static final long DELAY = 2000;

    /**
     * These video tx fields are deleted from a report's "tx" object in normalizeReport while
     * reportState is 3.
     */
    private static final ArrayList<String> removedTxKeys = new ArrayList<>();

    static {
        removedTxKeys.add("v_lost");
        removedTxKeys.add("v_cap_fps");
        removedTxKeys.add("set_v_fps");
        removedTxKeys.add("qos_v_fps");
        removedTxKeys.add("v_fps");
        removedTxKeys.add("set_v_quality");
        removedTxKeys.add("real_v_res");
        removedTxKeys.add("real_v_kbps");
        removedTxKeys.add("real_v_kbps_n");
        removedTxKeys.add("set_v_kbps");
        removedTxKeys.add("qos_v_kbps");
        removedTxKeys.add("v_p_k");
        removedTxKeys.add("v_p_n");
        removedTxKeys.add("vrr");
        removedTxKeys.add("vfkm");
        removedTxKeys.add("vdfn");
        removedTxKeys.add("vin");
        removedTxKeys.add("vljf");
        removedTxKeys.add("vtp");
        removedTxKeys.add("vap");
        removedTxKeys.add("vmrp");
        removedTxKeys.add("avg_qp");
    }


    /**
     * Guards the per-uid maps, the collector list and the sampleTask/monitorHandler lifecycle. A
     * thread that holds it may call buildRtcStats again because Java monitors are reentrant.
     */
    private final Object lock = new Object();
    private Handler monitorHandler;
    private Runnable sampleTask;
    private final DataSource dataSource;

    /**
     * Best and worst by freezeSessionRate among retired users only. getBestVoiceRxStats weighs
     * them against the users still present.
     */
    private VoiceRxStatistics worstVoiceRxStats;
    private VoiceRxStatistics bestVoiceRxStats;
    private VoiceTxStatistics voiceTxStats;

    /**
     * Created on the first retirement. It sums the gap and total audio packets of users who have
     * left, so the session-wide freeze ratio still counts them.
     */
    private SessionStats accumulatedStats;
    private SessionStats sessionStats;

    private LongSparseArray<VoiceRxStatistics> activeVoiceRxStats;   //当前通话语音信息
    private LongSparseArray<VoiceRxStatistics> voiceRxStats;         //所有已加入用户的语音信息
    /**
     * Like the voice pair: active* is rebuilt on every sample from the uids fillActiveUids
     * returns, while the other map holds every added uid until it is retired.
     */
    private LongSparseArray<VideoRxStatistics> activeVideoRxStats;
    private LongSparseArray<VideoRxStatistics> videoRxStats;
    private LongSparseArray<AVSyncStat> activeAvSyncStats;
    private LongSparseArray<AVSyncStat> avSyncStats;
    /**
     * An entry is created in updateVideoSubscribe for each uid seen active, and no shown code
     * deletes entries.
     */
    private LongSparseArray<VideoRxSubscribeModel> videoSubscribeModels;

    /**
     * Loopback default. setUploadUrl replaces it only with a non-empty string that starts with
     * "http".
     */
    private String uploadUrl = "http://127.0.0.1:18651/statistics";

    /**
     * 1 = call active, 2 = call ended but no report point yet, 3 = report point passed. It starts
     * at 3, so tx stripping also applies before any call becomes active.
     */
    private AtomicInteger reportState;


    private final AudioStatsCollector audioStatsCollector = new AudioStatsCollector();

    private final MediaStatsCollector mediaStatsCollector;
    private final MemoryStatsCollector memoryStatsCollector = new MemoryStatsCollector();


    private CpuMonitor cpuMonitor;
    private MemoryMonitor memoryMonitor;
    private TrafficMonitor trafficMonitor;

    /**
     * writeTo runs in list order: media, SDK info, audio, then memory if addExtraCollector added
     * it.
     */
    private final List<StatsReporter> statsCollectors = new ArrayList<>();

    public StatisticsMonitor(String sdkInfo, String uploadUrl, DataSource dataSource) {
        Preconditions.requireNonNull(dataSource);
        this.dataSource = dataSource;
        reportState = new AtomicInteger(3);

        mediaStatsCollector = new MediaStatsCollector();
        statsCollectors.add(mediaStatsCollector);

        SdkInfoCollector sdkInfoCollector = new SdkInfoCollector(sdkInfo);
        statsCollectors.add(sdkInfoCollector);

        statsCollectors.add(audioStatsCollector);

        activeVoiceRxStats = new LongSparseArray<>();
        videoSubscribeModels = new LongSparseArray<>();
        voiceRxStats = new LongSparseArray<>();
        voiceTxStats = new VoiceTxStatistics();
        sessionStats = new SessionStats();
        videoRxStats = new LongSparseArray<>();
        activeVideoRxStats = new LongSparseArray<>();
        avSyncStats = new LongSparseArray<>();
        activeAvSyncStats = new LongSparseArray<>();

        cpuMonitor = new CpuMonitor();
        memoryMonitor = new MemoryMonitor();
        trafficMonitor = new TrafficMonitor();

        setUploadUrl(uploadUrl);
    }

    /**
     * Duration is measured from the local join set by setLocalUid, and is 0 if that was never
     * called. The DataSource gets a fork, so later changes to sessionStats do not reach the object
     * it was handed.
     */
    private synchronized void reportSessionState(int reportType) {
        long joinTimestamp = voiceTxStats.joinedTimestamp;
        sessionStats.sessionState = reportType;
        sessionStats.sessionDuration = joinTimestamp == 0 ? 0 : SystemClock.elapsedRealtime() - joinTimestamp;
        SessionStats stats = sessionStats.fork();
        dataSource.onSessionStats(stats);
    }

    /**
     * Removes the uid's voice entry and, if one existed, records its duration and freeze rate into
     * rtcStats. It updates the retired best and worst and adds its packets to accumulatedStats.
     * Example: gap 5, normal 90, plc 5 adds 5 to audioGapPacket and 100 to audioTotalPacket.
     * Strict comparisons mean a tie keeps the earlier best or worst.
     */
    private void retireVoiceStats(long uid, RtcStats rtcStats) {
        VoiceRxStatistics rxStatistics = voiceRxStats.get(uid);
        voiceRxStats.delete(uid);
        if (rxStatistics != null) {
            rxStatistics.sessionDuration = SystemClock.elapsedRealtime() - rxStatistics.joinedTimestamp;
            int freezeSessionRatio = rxStatistics.freezeSessionRate;
            rtcStats.freezeSessionRate = freezeSessionRatio;
            rtcStats.duration = rxStatistics.sessionDuration;
            if (worstVoiceRxStats == null || worstVoiceRxStats.freezeSessionRate < freezeSessionRatio) {
                worstVoiceRxStats = rxStatistics;
            }
            if (bestVoiceRxStats == null || bestVoiceRxStats.freezeSessionRate > rxStatistics.freezeSessionRate) {
                bestVoiceRxStats = rxStatistics;
            }

            if (accumulatedStats == null) {
                accumulatedStats = new SessionStats();
            }
            int packetGap = rxStatistics.gapPacketCount;
            int totalPacket = packetGap + rxStatistics.normalPacketCount + rxStatistics.plcPacketCount;

            accumulatedStats.audioGapPacket += packetGap;
            accumulatedStats.audioTotalPacket += totalPacket;
        }
    }

    /**
     * Only drops the uid's video entry; nothing is written into rtcStats.
     */
    private void retireVideoStats(long uid, RtcStats rtcStats) {
        videoRxStats.delete(uid);
    }

    /**
     * Sets the reportState transitions described on the field, then marks each active uid as
     * subscribed or not in its VideoRxSubscribeModel. The model is created on first sight.
     */
    private void updateVideoSubscribe(HashSet<Long> subscribedUids, long[] joinedList, int rxJoinedCount, boolean callIsActive) {
        if (callIsActive) {
            reportState.set(1);
        } else {
            reportState.compareAndSet(1, 2);
        }
        // With no active uids, only the state transition happens.
        if (rxJoinedCount <= 0) return;
        for (int index = 0; index < rxJoinedCount; index++) {
            long uid = joinedList[index];
            VideoRxSubscribeModel subscribeModel = videoSubscribeModels.get(uid);
            if (subscribeModel == null) {
                subscribeModel = new VideoRxSubscribeModel(uid);
                videoSubscribeModels.put(uid, subscribeModel);
            }
            subscribeModel.updateStatus(subscribedUids.contains(uid));
        }
    }


    /**
     * The "http" prefix test also accepts "https" URLs. Any other value leaves the current URL
     * unchanged.
     */
    private void setUploadUrl(String url) {
        if (!TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("https")))
            uploadUrl = url;
    }

    /**
     * Rebuilds the active video map from the joined uids that still have an entry. A uid missing
     * from videoRxStats (not added, or already retired) is skipped.
     */
    private void collectActiveVideoStats(long[] uids, int rxJoinedCount) {
        activeVideoRxStats.clear();
        if (rxJoinedCount > 0) {
            for (int index = 0; index < rxJoinedCount; index++) {
                VideoRxStatistics videoRxStatistics = videoRxStats.get(uids[index]);
                if (videoRxStatistics != null) {
                    activeVideoRxStats.put(uids[index], videoRxStatistics);
                }
            }
        }
        mediaStatsCollector.updateVideoRxStats(activeVideoRxStats, videoSubscribeModels);
    }

    /**
     * The POST runs on the TaskManager handler rather than the monitor thread, with a 10000 ms
     * timeout. Any exception is printed and the packet is dropped, with no retry.
     */
    private void upload(final String packet) {
        ThreadUtils.runOnHandler(TaskManager.getInstance().getHandler(), () -> {
            try {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json;charset=utf-8");
                headers.put("Content-Encoding", "gzip");
                HttpClient.HttpResponse response = HttpClient.post(uploadUrl, headers, packet.getBytes("UTF-8"), 10000);
                Trace.info(TAG, "upload res:" + (response == null ? "null" : response.toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void collectActiveAvSync(long[] uids, int rxJoinedCount) {
        activeAvSyncStats.clear();
        if (rxJoinedCount > 0) {
            for (int index = 0; index < rxJoinedCount; index++) {
                AVSyncStat avSyncStat = avSyncStats.get(uids[index]);
                if (avSyncStat != null) {
                    activeAvSyncStats.put(uids[index], avSyncStat);
                }
            }
        }
        mediaStatsCollector.updateAvSyncStats(activeAvSyncStats);
    }

    /**
     * Pads each of rx "video", "audio" and "net" so its length matches "samples", putting empty
     * objects at the front. Example: samples 5, video length 3 gives diff 2 and [{}, {}, v0, v1,
     * v2]. If an array is longer than samples, diff is negative and the copy keeps the same
     * elements. The debug logs print the length of the original array, not the padded one.
     */
    private void normalizeReport(JSONObject jsonObject) {
        int sampleCount = jsonObject.optInt("samples");
        //本次没有正常采样, 不做处理
        if (sampleCount == 0) return;
        JSONObject rxJsonObj = (JSONObject) jsonObject.opt("rx");
        if (rxJsonObj != null) {
            try {
                JSONArray videoArray = (JSONArray) rxJsonObj.opt("video");
                if (videoArray != null) {
                    int len = videoArray.length();
                    if (len != sampleCount) {
                        JSONArray tempArray = new JSONArray();
                        int diff = sampleCount - len;
                        //空缺部分填充空对象
                        for (int i = 0; i < diff; i++) {
                            tempArray.put(i, new JSONObject());
                        }
                        for (int i = 0; i < len; i++) {
                            tempArray.put(videoArray.get(i));
                        }
                        //替换为填充后的数组
                        rxJsonObj.put("video", tempArray);
                    }
                    Log.d(TAG, "video array  len = " + videoArray.length() + " , samples = " + sampleCount);
                }
                JSONArray audioArray = (JSONArray) rxJsonObj.opt("audio");
                if (audioArray != null) {
                    int len = audioArray.length();
                    if (len != sampleCount) {
                        JSONArray tempArray = new JSONArray();
                        int diff = sampleCount - len;
                        //空缺部分填充空对象
                        for (int i = 0; i < diff; i++) {
                            tempArray.put(i, new JSONObject());
                        }
                        for (int i = 0; i < len; i++) {
                            tempArray.put(audioArray.get(i));
                        }
                        //替换为填充后的数组
                        rxJsonObj.put("audio", tempArray);
                    }
                    Log.d(TAG, "audio array  len = " + audioArray.length() + " , samples = " + sampleCount);
                }
                JSONArray netArray = (JSONArray) rxJsonObj.opt("net");
                if (netArray != null) {
                    int len = netArray.length();
                    if (len != sampleCount) {
                        JSONArray tempArray = new JSONArray();
                        int diff = sampleCount - len;
                        //空缺部分填充空对象
                        for (int i = 0; i < diff; i++) {
                            tempArray.put(i, new JSONObject());
                        }
                        for (int i = 0; i < len; i++) {
                            tempArray.put(netArray.get(i));
                        }
                        //替换为填充后的数组
                        rxJsonObj.put("net", tempArray);
                    }
                    Log.d(TAG, "net array  len = " + netArray.length() + " , samples = " + sampleCount);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Tx stripping runs only when an "rx" object exists and reportState is 3. The count is
            // logged and otherwise unused.
            if (reportState.get() == 3) {
                JSONObject txJsonObj = (JSONObject) jsonObject.opt("tx");
                int removedCount = 0;
                if (txJsonObj != null) {
                    for (String removedTxKey : removedTxKeys) {
                        Object remove = txJsonObj.remove(removedTxKey);
                        if (remove != null) {
                            removedCount++;
                        }
                    }
                }
                Log.d(TAG, "removed count  = " + removedCount);
            }
        }
    }

    /**
     * Rebuilds the active voice map and computes audioFreeze from the period counters of the
     * active users only. Example: gap 3, normal 57, plc 0 gives 300 / 60 = 5 (percent, integer
     * division). With no packets it is 0 rather than a division by zero.
     */
    private void collectActiveVoiceStats(long[] uids, int rxJoinedCount) {
        activeVoiceRxStats.clear();
        int audioTotalPacket = 0;
        int audioPacketGap = 0;
        if (rxJoinedCount > 0) {
            for (int index = 0; index < rxJoinedCount; index++) {
                VoiceRxStatistics voiceRxStatistics = voiceRxStats.get(uids[index]);
                if (voiceRxStatistics != null) {
                    activeVoiceRxStats.put(uids[index], voiceRxStatistics);
                    int gapPacketCountPeriod = voiceRxStatistics.gapPacketCountPeriod;
                    audioPacketGap += gapPacketCountPeriod;
                    audioTotalPacket += gapPacketCountPeriod + voiceRxStatistics.normalPacketCountPeriod + voiceRxStatistics.plcPacketCountPeriod;
                }
            }
        }
        sessionStats.rxBytes = mediaStatsCollector.getRxBytes();
        sessionStats.txBytes = mediaStatsCollector.getTxBytes();
        sessionStats.audioFreeze = audioTotalPacket != 0 ? (audioPacketGap * 100) / audioTotalPacket : 0;
        mediaStatsCollector.updateVoiceRxStats(activeVoiceRxStats);
    }

    /**
     * Posted after stop has removed sampleTask. The final report is sent, the collectors are
     * cleared, and then the looper that ran sampling is quit.
     */
    private void uploadLastPacket() {
        Trace.info(TAG, "upload  last packet");
        // The task quits the looper it was posted to, not one a later start() put in the field.
        final Handler handler = monitorHandler;
        handler.post(() -> {
            reportStats();
            resetCollectors();
            HandlerUtils.quitLooperOf(handler);
            Trace.info(TAG, "Statistic monitor stopped");
        });
    }

    /**
     * Moves state 2 to 3 only; states 1 and 3 are left as they are. Each subscribe model then
     * starts a new report interval.
     */
    private void advanceReportPoint() {
        reportState.compareAndSet(2, 3);
        int videoSubscribeCount = videoSubscribeModels.size();
        for (int index = 0; index < videoSubscribeCount; index++) {
            videoSubscribeModels.valueAt(index).nextReportPoint();
        }
    }

    /**
     * Runs on every sample while the DataSource is running. Listeners are registered again each
     * time, and the audio listener refreshes a uid's voice, video and A/V-sync entries when the
     * engine calls it. Subscription state is updated before the active maps are rebuilt. tick,
     * which may report, runs after the rebuild so a report sees this sample's users, and
     * fillSessionStats runs after tick so CPU and memory values are the ones just sampled.
     */
    private void collectAndReport() {
        synchronized (lock) {
            dataSource.setMediaListener(mediaStatsCollector.getListener());
            dataSource.setAudioListener((uid) -> {
                collectVoiceRawStats(uid);
                collectVideoRawStats(uid);
                collectAvSyncRawStats(uid);
            }, true);
            // At most 10 remote uids are considered per sample.
            long[] rxJoinedUids = new long[10];
            int rxJoinedCount = dataSource.fillActiveUids(rxJoinedUids);
            HashSet<Long> subscribedUids = dataSource.getSubscribedUids();
            updateVideoSubscribe(subscribedUids, rxJoinedUids, rxJoinedCount, dataSource.isCallActive());
            collectActiveVoiceStats(rxJoinedUids, rxJoinedCount);
            collectActiveVideoStats(rxJoinedUids, rxJoinedCount);
            collectActiveAvSync(rxJoinedUids, rxJoinedCount);
            tick();
            fillSessionStats();
        }
    }

    /**
     * Copies rates and bitrates from the media collector and the latest CPU and memory samples
     * into sessionStats.
     */
    private void fillSessionStats() {
        sessionStats.rxAudioPacketsPerSecond = mediaStatsCollector.getRxAudioStats().getPacketsPerSecond();
        sessionStats.txAudioPacketsPerSecond = mediaStatsCollector.getTxAudioStats().getPacketsPerSecond();
        sessionStats.txAudioEncodedBitrate = mediaStatsCollector.getTxAudioStats().getEncodedBitrate();
        sessionStats.txAudioSentBitrate = mediaStatsCollector.getTxAudioSentBitrate();

        sessionStats.rxVideoPacketsPerSecond = mediaStatsCollector.getRxVideoStats().getPacketsPerSecond();
        sessionStats.txVideoPacketsPerSecond = mediaStatsCollector.getTxVideoStats().getPacketsPerSecond();
        sessionStats.txVideoEncodedBitrate = mediaStatsCollector.getTxVideoStats().getEncodedBitrate();
        sessionStats.txVideoSentBitrate = mediaStatsCollector.getTxVideoSentBitrate();

        sessionStats.sysCpuRate = cpuMonitor.getTotalCpuUsage();
        sessionStats.appCpuRate = cpuMonitor.getAppCpuUsage();
        sessionStats.appCpuFreq = cpuMonitor.getCpuFreq();
        sessionStats.sysMemoryAvailable = memoryMonitor.getAvailMemory();
        sessionStats.appMemoryUse = memoryMonitor.getAppMemory();
    }

    /**
     * The CPU and memory monitors are not reset here, only media counters and traffic totals.
     */
    private void resetCollectors() {
        mediaStatsCollector.reset();
        trafficMonitor.reset();
    }

    /**
     * Each collector appends its section to one JSON object, which is padded and stripped, then
     * uploaded if its text is non-empty. On any exception the collectors are reset, so that
     * interval's data is discarded.
     */
    private void reportStats() {
        try {
            JSONObject jsonObject = new JSONObject();
            for (StatsReporter collector : statsCollectors) {
                collector.writeTo(jsonObject);
            }

            normalizeReport(jsonObject);
            String packet = jsonObject.toString();
            if (StringUtils.isNotEmpty(packet)) {
                upload(packet);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resetCollectors();
        }
    }

    /**
     * Retiring is destructive: after this the uid has no voice or video entry until addSession
     * recreates it. Its A/V-sync entry is left in place.
     */
    private RtcStats buildRtcStats(long uid) {
        RtcStats stats = new RtcStats();
        stats.uid = uid;
        synchronized (lock) {
            retireVoiceStats(uid, stats);
            retireVideoStats(uid, stats);
        }
        return stats;
    }

    /**
     * Turns cumulative counters into per-interval deltas. Example: stored receive 100, new 160
     * gives a period of 60. A counter that went backwards is clamped to 0. Totals are narrowed to
     * int when stored. A uid with no entry (never added or already retired) only logs a warning.
     */
    private void collectVideoRawStats(long uid) {
        VideoRxInfo videoRxInfo = dataSource.getVideoRxInfo(uid);
        if (videoRxInfo != null) {
            long receivePacketCount = videoRxInfo.receivePacketCount;
            long decodePacketCount = videoRxInfo.decodedPacketCount;
            synchronized (lock) {
                VideoRxStatistics videoRxStatistics = videoRxStats.get(uid);
                if (videoRxStatistics == null) {
                    videoRxStats.remove(uid);
                    Trace.warn(TAG, "collect video raw stats error, stat is null");
                    return;
                }
                long videoRxPacket = Math.max((receivePacketCount - videoRxStatistics.receivePacketCount), 0);
                long videoDecodePacket = Math.max((decodePacketCount - videoRxStatistics.decodedPacketCount), 0);

                videoRxStatistics.receivePacketCount = (int) receivePacketCount;
                videoRxStatistics.decodedPacketCount = (int) decodePacketCount;
                videoRxStatistics.receivePacketCountPeriod = (int) videoRxPacket;
                videoRxStatistics.decodedPacketCountPeriod = (int) videoDecodePacket;

                videoRxStats.put(uid, videoRxStatistics);
            }
        }
    }

    /**
     * Same delta scheme as video, for gap, out-of-date, normal and PLC packets. Example: period
     * gap 4, normal 92, plc 4 gives freezePeriodRate 400 / 100 = 4. The session freeze rate is
     * copied from the engine as given, not computed here. recycle is called after the lock is
     * released, on the path where an entry exists.
     */
    private void collectVoiceRawStats(long uid) {
        AudioRxInfo audioRxInfo = dataSource.getAudioRxInfo(uid);
        if (audioRxInfo != null) {
            int gapPacket = (int) audioRxInfo.getGapPacketCount();
            int outdataPacket = (int) audioRxInfo.getOutdataPacketCount();
            int normalPacket = (int) audioRxInfo.getNormalPacketCount();
            int plcPacket = (int) audioRxInfo.getPlcPacketCount();
            int freezeSessionRate = (int) audioRxInfo.getFreezeSessionRate();
            int stuckTimeInterval = (int) audioRxInfo.getStuckTimeInterval();
            synchronized (lock) {
                VoiceRxStatistics voiceRxStatistics = voiceRxStats.get(uid);
                if (voiceRxStatistics == null) {
                    voiceRxStats.remove(uid);
                    Trace.warn(TAG, "collect voice raw stats error, stat is null");
                    return;
                }
                int gapPacketPeriod = Math.max((gapPacket - voiceRxStatistics.gapPacketCount), 0);
                int outdataPacketPeriod = Math.max((outdataPacket - voiceRxStatistics.outOfDatePacketCount), 0);
                int normalPacketPeriod = Math.max((normalPacket - voiceRxStatistics.normalPacketCount), 0);
                int plcPacketPeriod = Math.max((plcPacket - voiceRxStatistics.plcPacketCount), 0);
                int totalPeriod = gapPacketPeriod + normalPacketPeriod + plcPacketPeriod;
                int freezePeriodRate = 0;
                if (totalPeriod > 0) {
                    freezePeriodRate = (gapPacketPeriod * 100) / totalPeriod;
                }

                voiceRxStatistics.gapPacketCount = gapPacket;
                voiceRxStatistics.normalPacketCount = normalPacket;
                voiceRxStatistics.plcPacketCount = plcPacket;
                voiceRxStatistics.outOfDatePacketCount = outdataPacket;
                voiceRxStatistics.freezeSessionRate = freezeSessionRate;

                voiceRxStatistics.gapPacketCountPeriod = gapPacketPeriod;
                voiceRxStatistics.normalPacketCountPeriod = normalPacketPeriod;
                voiceRxStatistics.plcPacketCountPeriod = plcPacketPeriod;
                voiceRxStatistics.outOfDatePacketCountPeriod = outdataPacketPeriod;
                voiceRxStatistics.freezeSessionRatePeriod = freezePeriodRate;

                voiceRxStatistics.stuckTimeInterval = stuckTimeInterval;

                voiceRxStatistics.sessionDuration = SystemClock.elapsedRealtime() - voiceRxStatistics.joinedTimestamp;

                //JB info
                voiceRxStatistics.jbFramelistSize = (int) audioRxInfo.getJbFrameListSize();
                voiceRxStatistics.jbEffLevel = (int) audioRxInfo.getJbEffLevel();

                voiceRxStatistics.jbNormal = (int)audioRxInfo.getJbNormal();
                voiceRxStatistics.jbPlc = (int)audioRxInfo.getJbPlc();
                voiceRxStatistics.jbCng = (int)audioRxInfo.getJbCng();
                voiceRxStatistics.jbBlank = (int)audioRxInfo.getJbBlank();
                voiceRxStatistics.jbFec = (int)audioRxInfo.getJbFec();

                voiceRxStatistics.jbMiss = (int)audioRxInfo.getJbMiss();
                voiceRxStatistics.jbDelay = (int)audioRxInfo.getJbBufferDelay();

                voiceRxStats.put(uid, voiceRxStatistics);
            }
            audioRxInfo.recycle();
        }
    }

    /**
     * Copies the engine's current A/V-sync values into the stored entry for the uid, then recycles
     * the engine object.
     */
    private void collectAvSyncRawStats(long uid) {
        AVSyncStat avRawStat = dataSource.getAvSyncStat(uid);
        if (avRawStat != null) {
            synchronized (lock) {
                AVSyncStat avSyncStat = avSyncStats.get(uid);
                if (avSyncStat == null) {
                    avSyncStats.remove(uid);
                    Trace.warn(TAG, "collect video raw stats error, avStat is null");
                    return;
                }
                avSyncStat.copyFrom(avRawStat);
                avSyncStats.put(uid, avSyncStat);
            }
            avRawStat.recycle();
        }
    }


    /**
     * Does nothing while a sample task exists, so repeated calls share one thread. After stop
     * clears sampleTask, a new HandlerThread is created. The first sample runs DELAY after start.
     */
    public void start() {
        synchronized (lock) {
            if (sampleTask == null) {
                HandlerThread thread = new HandlerThread("nrtc_monitor");
                thread.start();
                monitorHandler = new Handler(thread.getLooper());
                sampleTask = new Runnable() {
                    @Override
                    public void run() {
                        // currentThreadTimeMillis counts time this thread spent running, not
                        // wall-clock time. Example: 300 ms of run time gives a 1700 ms delay, and
                        // the delay never goes below 0.
                        long startTime = SystemClock.currentThreadTimeMillis();
                        // When the DataSource is not running, nothing is sampled but the task
                        // still reschedules itself.
                        if (dataSource.isRunning()) {
                            collectAndReport();
                            reportSessionState(SessionStats.State.RUNNING);
                        }
                        long endTime = SystemClock.currentThreadTimeMillis();
                        monitorHandler.postDelayed(this, Math.max(DELAY - (endTime - startTime), 0));
                    }
                };
                monitorHandler.postDelayed(sampleTask, DELAY);
                Trace.info(TAG, "start session stats");
            }
        }
        Trace.info(TAG, "Statistics monitor started");
    }

    /**
     * Retires any existing entries for the uid first, so a user who rejoins gets fresh counters
     * and their old packets are folded into accumulatedStats. Entries created here carry the same
     * join time.
     */
    public void addSession(long uid) {
        synchronized (lock) {
            buildRtcStats(uid);
            long now = SystemClock.elapsedRealtime();
            if (voiceRxStats.get(uid) == null) {
                VoiceRxStatistics voiceRxStatistics = new VoiceRxStatistics();
                voiceRxStatistics.uid = uid;
                voiceRxStatistics.joinedTimestamp = now;
                voiceRxStats.put(uid, voiceRxStatistics);
            }
            if (videoRxStats.get(uid) == null) {
                VideoRxStatistics videoRxStatistics = new VideoRxStatistics();
                videoRxStatistics.uid = uid;
                videoRxStatistics.joinedTimestamp = now;
                videoRxStats.put(uid, videoRxStatistics);
            }
            if (avSyncStats.get(uid) == null) {
                AVSyncStat avSyncStat = AVSyncStat.obtain();
                avSyncStat.setSyncDelay(uid);
                avSyncStat.setSyncOffset(now);
                avSyncStats.put(uid, avSyncStat);
            }
        }
    }

    /**
     * Only acts if start created a task. Clearing sampleTask lets a later start create a new
     * thread, while the final upload still goes to the old handler.
     */
    public void stop() {
        synchronized (lock) {
            if (sampleTask != null) {
                monitorHandler.removeCallbacks(sampleTask);
                reportSessionState(SessionStats.State.STOPPED);
                sampleTask = null;
                uploadLastPacket();
            }
        }
    }

    /**
     * This join time is the base for sessionDuration in reportSessionState and
     * getBestVoiceRxStats.
     */
    public void setLocalUid(long uid) {
        synchronized (lock) {
            voiceTxStats.uid = uid;
            voiceTxStats.joinedTimestamp = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Each call appends memoryStatsCollector to the report list again and enables audio stats.
     */
    public void addExtraCollector() {
        synchronized (lock) {
            dataSource.setMemoryListener(memoryStatsCollector.getListener());
            statsCollectors.add(memoryStatsCollector);
            audioStatsCollector.enable();
        }
    }


    public void collectVoiceStats(long uid) {
        collectVoiceRawStats(uid);
    }

    /**
     * Side effect: the uid's voice and video entries are removed.
     */
    public RtcStats getRtcStats(long uid) {
        return buildRtcStats(uid);
    }

    /**
     * Runs on the caller's thread under the instance monitor, with duration computed as in the
     * periodic reports.
     */
    public void markSessionConnected() {
        reportSessionState(SessionStats.State.SELF_LEAVING);
    }

    /**
     * An extra report outside the schedule, run on the monitor thread. It neither resets
     * collectors nor advances reportState.
     */
    public void uploadNow() {
        ThreadUtils.runOnHandler(monitorHandler, () -> {
            dataSource.setMediaListener(mediaStatsCollector.getListener());
            reportStats();
        });
    }

    /**
     * Scans live users for the lowest and highest session freeze rate. With <= and >=, later users
     * win ties. A retired best or worst replaces them when it is at least as extreme. Session-wide
     * audioFreeze combines live cumulative counts with accumulatedStats. Example: live gap 10 of
     * 200 plus retired gap 5 of 100 gives 1500 / 300 = 5. Returns the best; with no live or
     * retired users it is a new empty VoiceRxStatistics.
     */
    public VoiceRxStatistics getBestVoiceRxStats() {
        VoiceRxStatistics voiceRxStatistics = new VoiceRxStatistics(), bestSession = new VoiceRxStatistics();
        VoiceRxStatistics worstSession = new VoiceRxStatistics();

        synchronized (lock) {
            int totalAudioPacketGap = 0;
            int totalAudioNormalPacket = 0;
            int totalAudioPlcPacket = 0;
            int minimumFreeze = Integer.MAX_VALUE;
            int maxFreeze = 0;

            for (int index = 0; index < voiceRxStats.size(); index++) {
                voiceRxStatistics = voiceRxStats.valueAt(index);
                if (voiceRxStatistics.freezeSessionRate <= minimumFreeze) {
                    minimumFreeze = voiceRxStatistics.freezeSessionRate;
                    bestSession = voiceRxStatistics;
                }
                if (voiceRxStatistics.freezeSessionRate >= maxFreeze) {
                    maxFreeze = voiceRxStatistics.freezeSessionRate;
                    worstSession = voiceRxStatistics;
                }
                totalAudioPacketGap += voiceRxStatistics.gapPacketCount;
                totalAudioNormalPacket += voiceRxStatistics.normalPacketCount;
                totalAudioPlcPacket += voiceRxStatistics.plcPacketCount;
            }

            int audioTotalPacket = totalAudioPacketGap + totalAudioNormalPacket + totalAudioPlcPacket;
            int audioTotalPacketGap = totalAudioPacketGap;
            if (accumulatedStats != null) {
                audioTotalPacketGap += accumulatedStats.audioGapPacket;
                audioTotalPacket += accumulatedStats.audioTotalPacket;
            }

            if (bestVoiceRxStats != null && bestVoiceRxStats.freezeSessionRate <= minimumFreeze) {
                bestSession = bestVoiceRxStats;
            }

            if (worstVoiceRxStats != null && worstVoiceRxStats.freezeSessionRate >= maxFreeze) {
                worstSession = worstVoiceRxStats;
            }

            sessionStats.audioFreeze = audioTotalPacket != 0 ? (audioTotalPacketGap * 100) / audioTotalPacket : 0;
            sessionStats.rxBytes = mediaStatsCollector.getRxBytes();
            sessionStats.txBytes = mediaStatsCollector.getTxBytes();
            sessionStats.audioGapPacket = audioTotalPacketGap;
            sessionStats.audioTotalPacket = audioTotalPacket;
            sessionStats.sessionDuration = SystemClock.elapsedRealtime() -  voiceTxStats.joinedTimestamp;

            voiceRxStatistics = bestSession;
            Trace.info(TAG, "best " + bestSession.toString());
            Trace.info(TAG, "worst " + worstSession.toString());
            Trace.info(TAG, sessionStats.toString());
        }
        return voiceRxStatistics;
    }

    /**
     * Incremented before sampling, so TrafficMonitor sees the current tick. A report and
     * report-point advance happen only when the media collector says the interval is due.
     */
    void tick() {
        TickCounter.ticks += 1;
        cpuMonitor.sample();
        memoryMonitor.sample();
        trafficMonitor.sample();
        if (mediaStatsCollector.shouldReport()) {
            reportStats();
            advanceReportPoint();
        }
    }

    public MediaStatsCollector getMediaStatsCollector() {
        return mediaStatsCollector;
    }

    public AudioStatsCollector getAudioStatsCollector() {
        return audioStatsCollector;
    }
}
