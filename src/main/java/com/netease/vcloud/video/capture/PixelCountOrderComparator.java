/*
 * Orders SupportedVideoSize values by ascending pixel area, the order findSmallestSizeAtLeast
 * scans; equal areas such as 4x3 and 3x4 compare as equal.
 */
package com.netease.vcloud.video.capture;

import com.netease.vcloud.video.capture.camera.SupportedVideoSize;

import java.util.Comparator;

final class PixelCountOrderComparator implements Comparator {

    public int compareArea(SupportedVideoSize size1, SupportedVideoSize size2){
        return Integer.compare(size1.getWidth() * size1.getHeight(), size2.getWidth() * size2.getHeight());
    }

    @Override
    public int compare(Object x, Object y){
        return compareArea((SupportedVideoSize)x,(SupportedVideoSize)y);
    }
}
