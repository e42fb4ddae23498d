/*
 * Adds four event methods to NRtcCallback, so an implementer must supply these as well as every
 * inherited method.
 */
package com.netease.nrtc.sdk;

/**
 * NRtcCallback with the snapshot, recording and storage events.
 */
public interface NRtcCallbackEx extends NRtcCallback {
    void onTakeSnapshotResult(long uid, boolean success, String file);

    void onAVRecordingCompletion(long uid, String file);

    void onAudioRecordingCompletion(String file);

    void onLowStorageSpaceWarning(long availableSize);
}
