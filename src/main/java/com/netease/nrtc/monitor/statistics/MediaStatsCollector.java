/*
 * Builds the periodic media report. Each monitor pass calls updateVoiceRxStats, then
 * updateVideoRxStats, then updateAvSyncStats. The first clears the per-uid records, the second
 * adds video and net figures to them, and the third serializes the records into one byte sample
 * and folds the pending sender JSON, set through the Listener, into per-key arrays in tx.
 * shouldReport becomes true at REPORT_PERIOD samples, and writeTo then parses every sample into
 * one rx object, writes tx and clears both. The byte totals, bitrates and MediaStats objects can
 * be read between reports.
 */
package com.netease.nrtc.monitor.statistics;

import android.util.LongSparseArray;

import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VideoRxSubscribeModel;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.monitor.statistics.record.RecordProvider;
import com.netease.nrtc.monitor.statistics.record.StatsRecord;
import com.netease.nrtc.monitor.statistics.record.model.AudioStats;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.NetStatInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects one sample per monitor pass: a record per receiving user (audio, video, net) kept as
 * serialized bytes, and the sender's figures handed in through the Listener. A report is due once
 * REPORT_PERIOD samples are held; writeTo hands them out and starts over.
 */
public class MediaStatsCollector implements StatsReporter, RecordProvider {

    /**
     * The data source calls this each pass with the sender's figures (info may be null; it is
     * recycled here) and the session's byte totals.
     */
    public interface Listener {
        void onTxStats(NetStatInfo info, long txBytes, long rxBytes);
    }

    /**
     * Packet rate and encoded bitrate of one direction and one media type; only this collector
     * sets the fields, and the getters read them without locking.
     */
    public static class MediaStats {
        private int packetsPerSecond;
        private long encodedBitrate;

        public int getPacketsPerSecond() {
            return packetsPerSecond;
        }

        public long getEncodedBitrate() {
            return encodedBitrate;
        }
    }

    /**
     * 15 samples of 2 s: one report every 30 s.
     */
    private static final int REPORT_PERIOD = 15;
    /**
     * Turns per-sample counts into per-second rates: 30 packets in one sample give 15 per second.
     */
    private static final int SAMPLE_SECONDS = 2;

    /**
     * Per-uid records of the pass in progress; clearing them at the start of each pass keeps a uid
     * from one pass out of the next.
     */
    private final LongSparseArray<StatsRecord> records = new LongSparseArray<>();
    /**
     * One serialized snapshot of the records per finished pass, in pass order.
     */
    private final List<ByteBuffer> samples = new ArrayList<>();
    /**
     * The videoCount of each pass, at the same index as its sample.
     */
    private final List<Integer> videoCounts = new ArrayList<>();
    /**
     * Handed out by getRecord; writeTo passes this collector to parseBuffer as the RecordProvider.
     */
    private final StatsRecord scratch = new StatsRecord();
    /**
     * Sender figures for the whole period, keyed by field name, with each key holding a JSONArray
     * that grows by one entry per sample.
     */
    private JSONObject tx = new JSONObject();
    /**
     * Sender figures of the current pass, set by onTxStats and consumed by updateAvSyncStats; null
     * means none arrived this pass.
     */
    private JSONObject pendingTx;
    /**
     * Number of video entries in the current pass, stored beside each sample.
     */
    private int videoCount;

    private final MediaStats rxAudioStats = new MediaStats();
    private final MediaStats txAudioStats = new MediaStats();
    private final MediaStats rxVideoStats = new MediaStats();
    private final MediaStats txVideoStats = new MediaStats();
    private long rxBytes;
    private long txBytes;
    private long txAudioSentBitrate;
    private long txVideoSentBitrate;

    /**
     * The method reference is kept in a field, so getListener always returns the same object.
     */
    private final Listener listener = this::onTxStats;

    public Listener getListener() {
        return listener;
    }

    /**
     * The byte totals are stored even when info is null; only the bitrates and rates depend on
     * info.
     */
    private synchronized void onTxStats(NetStatInfo info, long txBytes, long rxBytes) {
        this.txBytes = txBytes;
        this.rxBytes = rxBytes;
        if (info == null) {
            return;
        }
        txAudioSentBitrate = info.getAudioSendBitrateKbps();
        txVideoSentBitrate = info.getVideoSendBitrateKbps();
        // Divided by SAMPLE_SECONDS: 50 audio packets in a sample give 25 per second.
        txAudioStats.packetsPerSecond = (int) (info.getAudioN() / SAMPLE_SECONDS);
        txAudioStats.encodedBitrate = info.getAudioK();
        txVideoStats.packetsPerSecond = (int) ((info.getVideoIFrameN() + info.getVideoPFrameN()) / SAMPLE_SECONDS);
        txVideoStats.encodedBitrate = info.getVideoIFrameK() + info.getVideoPFrameK();
        try {
            JSONObject o = new JSONObject();
            o.put("rtt", info.getRtt());
            o.put("a_lost", info.getAudioLostRate());
            o.put("v_lost", info.getVideoLostRate());
            o.put("jitter", info.getJitter());
            o.put("up_bw", info.getUplinkBandwidthKbps());
            o.put("a_kbps", txAudioSentBitrate);
            o.put("real_v_kbps", txVideoSentBitrate);
            o.put("v_p_k", info.getVideoPFrameK());
            o.put("v_p_n", info.getVideoPFrameN());
            o.put("vrr", info.getVideoRedundancyRate());
            o.put("vfkm", info.getVideoFrameKMin());
            o.put("vdfn", info.getVideoDropFrameNum());
            o.put("vin", info.getVideoIFrameNum());
            o.put("vljf", info.getVideoLongJumpFlag());
            o.put("avg_qp", info.getAvgQp());
            o.put("tx_bytes", txBytes);
            // Only the last call before updateAvSyncStats counts, because an earlier pending
            // object is overwritten here.
            pendingTx = o;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Recycled after every read, even when a put failed, so the caller must not use info after
        // this call.
        info.recycle();
    }

    /**
     * Gets or creates a record; a new one is stamped with the wall-clock time at which it was
     * created.
     */
    private StatsRecord recordOf(long uid) {
        StatsRecord record = records.get(uid);
        if (record == null) {
            record = new StatsRecord();
            record.timeMillis = System.currentTimeMillis();
            records.put(uid, record);
        }
        return record;
    }

    /**
     * First of the three updates of a pass: starts a new sample.
     */
    public synchronized void updateVoiceRxStats(LongSparseArray<VoiceRxStatistics> stats) {
        // Clearing here makes this call the start of a pass; resetting videoCount means a pass
        // without video stats records 0.
        records.clear();
        videoCount = 0;
        int packets = 0;
        for (int i = 0; i < stats.size(); i++) {
            VoiceRxStatistics v = stats.valueAt(i);
            // Records are keyed by the map key, while the AudioStats uid comes from the value's
            // own uid field.
            StatsRecord record = recordOf(stats.keyAt(i));
            record.enableAudio();
            AudioStats audio = record.getAudioStats();
            audio.setUid(v.uid);
            audio.setGapPackets(v.gapPacketCountPeriod);
            audio.setNormalPackets(v.normalPacketCountPeriod);
            audio.setPlcPackets(v.plcPacketCountPeriod);
            audio.setOutOfDatePackets(v.outOfDatePacketCountPeriod);
            audio.setFreezeRate(v.freezeSessionRatePeriod);
            audio.setStuckTime(v.stuckTimeInterval);
            audio.setJitterBufferDelay(v.jbDelay);
            // Only gap, normal and PLC packets count toward the rate, and out-of-date packets are
            // left out: 20 + 60 + 4 = 84 per sample gives 42 per second.
            packets += v.gapPacketCountPeriod + v.normalPacketCountPeriod + v.plcPacketCountPeriod;
        }
        rxAudioStats.packetsPerSecond = packets / SAMPLE_SECONDS;
    }

    public synchronized void updateVideoRxStats(LongSparseArray<VideoRxStatistics> stats, LongSparseArray<VideoRxSubscribeModel> subscribeModels) {
        int packets = 0;
        for (int i = 0; i < stats.size(); i++) {
            VideoRxStatistics v = stats.valueAt(i);
            StatsRecord record = recordOf(stats.keyAt(i));
            record.setVideoEnabled(true);
            record.enableNet();
            // packetCount takes the running total, while the video stats below take the per-period
            // counts.
            record.packetCount = v.receivePacketCount;
            record.getNetStats().setUid(v.uid);
            record.getNetStats().setPackets(v.receivePacketCount);
            record.getVideoStats().setUid(v.uid);
            // Subscribe state is looked up by the value's uid, and a uid with no model counts as
            // unsubscribed.
            VideoRxSubscribeModel model = subscribeModels.get(v.uid);
            record.getVideoStats().setSubscribed(model != null && model.subscribed);
            record.getVideoStats().setReceivedPackets(v.receivePacketCountPeriod);
            record.getVideoStats().setDecodedPackets(v.decodedPacketCountPeriod);
            packets += v.receivePacketCountPeriod;
        }
        rxVideoStats.packetsPerSecond = packets / SAMPLE_SECONDS;
        // The pass's video count is the number of entries, whether or not each one was subscribed.
        videoCount = stats.size();
    }

    /**
     * Last of the three updates of a pass: closes the sample.
     */
    public synchronized void updateAvSyncStats(LongSparseArray<AVSyncStat> stats) {
        // A/V sync figures attach only to uids that already have a record in this pass; the others
        // are dropped.
        for (int i = 0; i < stats.size(); i++) {
            StatsRecord record = records.get(stats.keyAt(i));
            if (record != null) {
                record.getVideoStats().setAvTimestampDiff(stats.valueAt(i).getMaxAudioVideoTimestampDiff());
            }
        }
        // Serializing now freezes the pass, so the clearing of records in the next pass leaves
        // finished samples unchanged.
        samples.add(ByteBuffer.wrap(StatsRecord.serialize(records)));
        videoCounts.add(videoCount);
        try {
            // Without sender figures in this pass nothing is appended, so the tx arrays can end up
            // shorter than samples.
            JSONObject sample = pendingTx != null ? pendingTx : new JSONObject();
            for (java.util.Iterator<String> it = sample.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONArray array = tx.optJSONArray(key);
                // The first sample carrying a key creates its array, and later samples append to
                // it: rtt 40 and then 55 give [40,55].
                if (array == null) {
                    array = new JSONArray();
                    tx.put(key, array);
                }
                array.put(sample.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Cleared so that figures from this pass cannot be folded in again in the next pass.
        pendingTx = null;
    }

    public synchronized boolean shouldReport() {
        // True from the 15th sample on; only writeTo or reset brings the count back to 0.
        return samples.size() >= REPORT_PERIOD;
    }

    @Override
    public synchronized void writeTo(JSONObject json) throws JSONException {
        // Records the sample count before the buffers are cleared below.
        json.put("samples", samples.size());
        JSONObject rx = new JSONObject();
        for (int i = 0; i < samples.size(); i++) {
            // Each sample is parsed with the video count of its own pass, and all of them merge
            // into the single rx object.
            StatsRecord.parseBuffer(rx, this, samples.get(i), videoCounts.get(i));
        }
        json.put("rx", rx);
        json.put("tx", tx);
        // Clearing happens only after every write; if writeTo throws partway, all buffered samples
        // and tx stay held.
        samples.clear();
        videoCounts.clear();
        tx = new JSONObject();
    }

    @Override
    public StatsRecord getRecord() {
        return scratch;
    }

    /**
     * Drops everything buffered plus the byte totals; the sent bitrates and the MediaStats values
     * keep their last figures.
     */
    public synchronized void reset() {
        records.clear();
        samples.clear();
        videoCounts.clear();
        tx = new JSONObject();
        pendingTx = null;
        rxBytes = 0;
        txBytes = 0;
    }

    public synchronized long getRxBytes() {
        return rxBytes;
    }

    public synchronized long getTxBytes() {
        return txBytes;
    }

    public synchronized long getTxAudioSentBitrate() {
        return txAudioSentBitrate;
    }

    public synchronized long getTxVideoSentBitrate() {
        return txVideoSentBitrate;
    }

    /**
     * Returns the live object, which later passes keep updating in place.
     */
    public MediaStats getRxAudioStats() {
        return rxAudioStats;
    }

    public MediaStats getTxAudioStats() {
        return txAudioStats;
    }

    public MediaStats getRxVideoStats() {
        return rxVideoStats;
    }

    public MediaStats getTxVideoStats() {
        return txVideoStats;
    }
}
