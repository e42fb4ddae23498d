package com.netease.nrtc.video.model;

/**
 * Counters of one remote video receiver since it was created.
 */
public class ReceiverStats {
    public long uid;
    public long receivedFrames;
    public long decodedFrames;
    public long droppedFrames;
    /** measured rate of the frames arriving */
    public int inputFps;
    /** rate of the frames passed on to the decoder */
    public int outputFps;
    public int targetFps;

    @Override
    public String toString() {
        return "uid:" + uid + ", received:" + receivedFrames + ", decoded:" + decodedFrames + ", dropped:" + droppedFrames
                + ", fps in/out/target:" + inputFps + "/" + outputFps + "/" + targetFps;
    }
}
