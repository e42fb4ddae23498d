package com.netease.nrtc.voice;

/**
 * State of the file mixing: started, stopped and the position played, in ms.
 */
public class AudioMixing {

    private boolean playing;
    private long played;
    private long total;

    public synchronized void onStarted() {
        playing = true;
        played = 0;
        total = 0;
    }

    public synchronized void onStopped() {
        playing = false;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    /**
     * True when the length changed or the position moved by a second or more since the last report.
     */
    public synchronized boolean updateProgress(long pos, long total) {
        if (!playing || (total == this.total && Math.abs(pos - played) < 1000)) {
            return false;
        }
        this.played = pos;
        this.total = total;
        return true;
    }

    public synchronized long getPlayed() {
        return played;
    }

    public synchronized long getTotal() {
        return total;
    }
}
