package com.netease.nrtc.video.model;

/**
 * Settings every remote video receiver starts with.
 */
public class ReceiverConfig {
    /** frames per second handed to the decoder before a rate is set */
    public int targetFrameRate = 15;
    /** asks the sender of a uid for a key frame; none asked when null */
    public KeyFrameRequester keyFrameRequester;

    public interface KeyFrameRequester {
        void requestKeyFrame(long uid);
    }
}
