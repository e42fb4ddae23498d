/*
 * Keeps the latest audio figures as a JSON object built in update, and writes it into a report
 * only after enable has been called. All three methods share the instance lock, so an update never
 * interleaves with a write.
 */
package com.netease.nrtc.monitor.statistics;

import com.netease.nrtc.stats.AudioConfigStats;
import com.netease.nrtc.stats.AudioStats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Audio device and processing figures, written under "audio_dev" once enabled. The data source
 * hands in the voice engine's latest stats through update.
 */
public class AudioStatsCollector implements StatsReporter {

    /**
     * Starts false and is never set back, so nothing is written until enable has run once.
     */
    private boolean enabled;
    /**
     * Replaced whole on each successful update; it stays null until the first update, so writeTo
     * skips it even when enabled.
     */
    private JSONObject latest;

    public synchronized void enable() {
        enabled = true;
    }

    /**
     * Copies the figures and recycles both objects; either may be null.
     */
    public synchronized void update(AudioStats stats, AudioConfigStats config) {
        try {
            JSONObject o = new JSONObject();
            // With both arguments null, latest still becomes an empty object.
            if (stats != null) {
                o.put("cap_interval", stats.getCaptureInterval());
                o.put("play_interval", stats.getPlaybackInterval());
                o.put("max_sent_energy", stats.getMaxSentEnergy());
                o.put("max_cap_energy", stats.getMaxCapturedEnergy());
                o.put("max_play_energy", stats.getMaxPlayoutEnergy());
                // Recycled right after its values are read, so the caller must not touch stats
                // afterwards.
                stats.recycle();
            }
            if (config != null) {
                o.put("aec_delay", config.getApmAecDelay());
                o.put("aec_type", config.getApmAecType());
                o.put("ns_type", config.getApmNsType());
                o.put("ns_level", config.getApmNsLevel());
                config.recycle();
            }
            latest = o;
        } catch (JSONException e) {
            // On a put failure, latest keeps the figures of the previous successful update.
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void writeTo(JSONObject json) throws JSONException {
        if (enabled && latest != null) {
            // Puts the same object each time, so two reports without an update in between repeat
            // the same figures.
            json.put("audio_dev", latest);
        }
    }
}
