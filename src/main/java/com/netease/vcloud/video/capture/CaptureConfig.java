/*
 * Describes one requested capture format: width, height, a frame rate range and the pixel format.
 * Frame rates are kept in thousandths of a frame per second, which FpsRange.toString divides back
 * out. The pixel format comes from CaptureSupportChecker at construction. Equality and hashing use
 * only size and frame rate, so two configs that differ only in format compare equal. frameSize
 * works only for NV21.
 */
package com.netease.vcloud.video.capture;

import android.graphics.ImageFormat;

import com.netease.vcloud.video.capture.camera.CaptureSupportChecker;

public class CaptureConfig {

    /**
     * Frame rate bounds in thousandths of fps; for example, 15000 and 30000 print as [15.0:30.0].
     */
    public static class FpsRange {
        public int minFps;
        public int maxFps;
        
        public FpsRange(int minFps,int maxFps){
            this.minFps = minFps;
            this.maxFps = maxFps;
        }
        
       
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FpsRange)) {
                return false;
            }
            
            FpsRange that = (FpsRange)o;
            return minFps == that.minFps && maxFps == that.maxFps;
        }

        @Override
        public int hashCode() {
            final int prime = 65537;
            return prime * minFps + 1 + maxFps;
        }

        @Override
        public String toString() {
            return "[" + (minFps / 1000.0f) + ":" + (maxFps / 1000.0f) + "]";
        }
    }
    
    public final int width;
    public final int height;
    public final FpsRange framerate;
    
    // Defaults to NV21; replaced when the support checker reports another format.
    private int imageFormat = ImageFormat.NV21;

    /**
     * Both constructors run the format probe, so each new config queries CaptureSupportChecker
     * again.
     */
    public CaptureConfig(int width, int height, FpsRange framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        if (CaptureSupportChecker.isSupported(0L)) {
            imageFormat = CaptureSupportChecker.getImageFormat();
        }
    }

    public CaptureConfig(int width, int height, int minFramerate, int maxFramerate) {
        this.width = width;
        this.height = height;
        this.framerate = new FpsRange(minFramerate, maxFramerate);
        if (CaptureSupportChecker.isSupported(0L)) {
            imageFormat = CaptureSupportChecker.getImageFormat();
        }
    }

    /**
     * NV21 is 12 bits per pixel, so 640x480 gives 640*480*12/8 = 460800 bytes; any other format
     * throws.
     */
    private static int frameSize(int width, int height, int imageFormat) {
        if (imageFormat != ImageFormat.NV21) {
            throw new UnsupportedOperationException("Don't know how to calculate "
                    + "the frame size of non-NV21 image formats.");
        }
        return (width * height * ImageFormat.getBitsPerPixel(imageFormat)) / 8;
    }

    /**
     * Ignores imageFormat, matching hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CaptureConfig)) {
            return false;
        }
        CaptureConfig that = (CaptureConfig) obj;
        return width == that.width
                && height == that.height
                && (framerate.equals(that.framerate));
    }

    public int frameSize() {
        return frameSize(width, height, imageFormat);
    }

    @Override
    public int hashCode() {
        final int prime = 0x0000FFD9;
        return (width * prime + height) * 251 + 1 + framerate.hashCode();
    }

    public int imageFormat() {
        return imageFormat;
    }

    @Override
    public String toString() {
        return width + "x" + height + "@" + framerate;
    }
}
