/*
 * Copies one image plane with absolute get and put, so neither buffer's position moves. Each
 * buffer needs a limit of at least (height - 1) * stride + width bytes.
 */
package com.netease.nrtc.sdk.common;

import java.nio.ByteBuffer;

public class YuvHelper {
    /**
     * Copies a width x height plane row by row between buffers of different strides.
     */
    public static void copyPlane(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, int width, int height) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // For example, with width 4, srcStride 8 and dstStride 4, row 1 column 0 reads
                // source index 8 and writes destination index 4.
                dst.put(row * dstStride + col, src.get(row * srcStride + col));
            }
        }
    }
}
