/*
 * Chooses capture parameters from a camera's supported lists. The size methods sort the caller's
 * list in place by ascending area, so the first covering match is the smallest. When nothing
 * covers the request, they return the largest entry.
 */
package com.netease.vcloud.video.capture;

import com.netease.vcloud.video.capture.camera.SupportedVideoSize;

import java.util.Collections;
import java.util.List;

public class CaptureFormatSelector {

    /**
     * Scores each range by its total distance from the request in thousandths of fps and keeps the
     * first lowest score. For a request of 30, [15000,30000] scores 15000 and [30000,30000] scores
     * 0. Returns null for an empty list or when no score beats requestFps*100000.
     */
    public static CaptureConfig.FpsRange findClosestFpsRange(List<CaptureConfig.FpsRange> supportFpsRange, int requestFps){
        int targetFpsUnitFactor = 1000;
        int requestFpsUnit = requestFps * targetFpsUnitFactor;
        CaptureConfig.FpsRange targetRange = null;
        int crossFactor = requestFpsUnit * 100;
        for(CaptureConfig.FpsRange range : supportFpsRange){
            int rangeCrossFactor = Math.abs(requestFpsUnit - range.minFps) + Math.abs(requestFpsUnit - range.maxFps);
            if(rangeCrossFactor < crossFactor){
                crossFactor = rangeCrossFactor;
                targetRange = range;
            }
        }
        return targetRange;
    }

    public static SupportedVideoSize findBestSizeWithAspect(List<SupportedVideoSize> videoSizeList, int width, int height) {
        Collections.sort(videoSizeList, new PixelCountComparator());
        for(SupportedVideoSize size : videoSizeList) {
            // This pass also demands the same width-to-height ratio, compared as floats; the
            // second pass drops that demand.
            if(size.getWidth() >= width && size.getHeight() >= height
                    && size.getWidth() * 1.0f/size.getHeight() == width * 1.0f/height) {
                return size;
            }
        }

        for(SupportedVideoSize size : videoSizeList) {
            if(size.getWidth() >= width && size.getHeight() >= height) {
                return size;
            }
        }

        return videoSizeList.get(videoSizeList.size() - 1);
    }

    public static SupportedVideoSize findSmallestSizeAtLeast(List<SupportedVideoSize> videoSizeList, int width, int height) {
        Collections.sort(videoSizeList, new PixelCountOrderComparator());
        for(SupportedVideoSize size : videoSizeList) {
            if(size.getWidth() >= width && size.getHeight() >= height) {
                return size;
            }
        }
        return videoSizeList.get(videoSizeList.size() - 1);
    }
}
