/*
 * Carries the width, height and frame rate of a video publish request to native code, which reads
 * them through the three getters; the fields are set once in the constructor and have no setters,
 * though code in the same package can write them directly.
 */
package com.netease.nrtc.internal;

import com.netease.nrtc.base.annotation.CalledByNative;

@CalledByNative
public class PublishVideoProfile {

    int width;
    int height;
    int frameRate;

    public PublishVideoProfile(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    @CalledByNative
    public int getFrameRate() {
        return frameRate;
    }

    @CalledByNative
    public int getHeight() {
        return height;
    }

    @CalledByNative
    public int getWidth() {
        return width;
    }
}
