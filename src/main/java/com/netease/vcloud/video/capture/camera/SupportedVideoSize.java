/*
 * Immutable width and height of a camera capture size; toString renders it as width, x and height,
 * for example 1280x720.
 */
package com.netease.vcloud.video.capture.camera;

/**
 * A capture size that a camera supports.
 */
public class SupportedVideoSize {
    private final int width;
    private final int height;

    public SupportedVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
