/*
 * Measures bytes this app's Linux uid sent and received through android.net.TrafficStats, adding
 * the difference between consecutive samples to running totals until reset. The first sample after
 * construction or reset only records a baseline, and every 30th tick the totals are logged in KB.
 */
package com.netease.nrtc.monitor;

import android.net.TrafficStats;

import com.netease.nrtc.base.Trace;

import java.util.Locale;

public class TrafficMonitor {

    /**
     * False until a baseline reading exists. reset clears it, so the next sample adds nothing.
     */
    private boolean started;

    private long lastRxBytes;
    private long currentRxBytes;
    private long lastTxBytes;
    private long currentTxBytes;

    /**
     * Running totals since the last reset. A total is set to -1 when the previous reading was -1,
     * the value TrafficStats returns when per-uid stats are unsupported.
     */
    private long txBytesTotal;
    private long rxBytesTotal;

    private int sampleCount;

    private int uid;

    public TrafficMonitor() {
        this.started = false;
        this.sampleCount = 0;
        this.uid = android.os.Process.myUid();
    }

    private long readRxBytes() {
        return TrafficStats.getUidRxBytes(this.uid);
    }

    private long readTxBytes() {
        return TrafficStats.getUidTxBytes(this.uid);
    }

    /**
     * Integer division: 3000 bytes reports as 2 KB.
     */
    private long getTxKb() {
        return this.txBytesTotal / 1024;
    }

    private long getRxKb() {
        return this.rxBytesTotal / 1024;
    }

    public void reset() {
        this.started = false;
        this.txBytesTotal = 0;
        this.rxBytesTotal = 0;
        this.lastRxBytes = 0;
        this.currentRxBytes = 0;
        this.lastTxBytes = 0;
        this.currentTxBytes = 0;
    }

    public void sample() {
        long newRxBytes = readRxBytes();
        if (!this.started) {
            this.lastRxBytes = newRxBytes;
            this.lastTxBytes = readTxBytes();
            this.started = true;
        } else {
            currentRxBytes = newRxBytes;
            currentTxBytes = readTxBytes();

            // Checks the previous reading, not the new one. The new reading becomes the baseline
            // for the next sample either way.
            if (this.lastRxBytes == -1) {
                this.rxBytesTotal = -1;
            } else {
                this.rxBytesTotal += (currentRxBytes - lastRxBytes);
            }

            if (this.lastTxBytes == -1) {
                this.txBytesTotal = -1;
            } else {
                this.txBytesTotal += (currentTxBytes - lastTxBytes);
            }
            this.lastRxBytes = currentRxBytes;
            this.lastTxBytes = currentTxBytes;
        }

        // TickCounter.ticks is advanced by StatisticsMonitor.tick. With its 2000 ms period, this
        // logs about once a minute.
        if (TickCounter.ticks % 30 == 0) {
            Trace.info("Monitor", String.format(
                    Locale.US,
                    "traffic monitor stats [rx traffic: %s kb, tx traffic: %s kb]",
                    getRxKb(),
                    getTxKb()));
        }
    }
}
