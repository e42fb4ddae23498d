/*
 * Uploads the three planes of an I420 frame into three single-channel GL_LUMINANCE textures on
 * texture units 0, 1 and 2, and keeps the same texture ids from one call to the next. Any plane
 * whose row stride is larger than its width is first repacked into a shared direct buffer, so the
 * data handed to glTexImage2D has tightly packed rows. release drops the buffer and deletes the
 * textures, and the next upload creates them again. All GL calls need a current GL context on the
 * calling thread.
 */
package com.netease.nrtc.video.gl;

import android.opengl.GLES20;

import com.netease.nrtc.sdk.common.YuvHelper;
import com.netease.nrtc.sdk.video.VideoFrame;

import java.nio.ByteBuffer;

public class YuvTextureUploader {
    private int[] textureIds;
    private ByteBuffer conversionBuffer;

    public void release() {
        conversionBuffer = null;
        if (textureIds != null) {
            // Deletes all three textures in one call, so this must also run on the thread that
            // owns the GL context.
            GLES20.glDeleteTextures(3, textureIds, 0);
            textureIds = null;
        }
    }

    public int[] upload(int width, int height, int[] strides, ByteBuffer[] planes) {
        ByteBuffer planeBuffer;
        // The chroma planes are half the luma size in each direction, so 640x480 gives 320x240 for
        // U and V. Integer division rounds odd sizes down, so 641 wide gives chroma 320 wide.
        int[] planeWidths = new int[]{width, width / 2, width / 2};
        int[] planeHeights = new int[]{height, height / 2, height / 2};
        // Largest plane that has to be repacked because its stride exceeds its width
        int copyCapacity = 0;
        for (int plane = 0; plane < 3; plane++) {
            if (strides[plane] > planeWidths[plane]) {
                copyCapacity = Math.max(copyCapacity, planeWidths[plane] * planeHeights[plane]);
            }
        }
        if (copyCapacity > 0) {
            // The buffer only ever grows. One buffer serves every plane in turn, because each
            // plane is fully uploaded before the next copy overwrites it.
            if (this.conversionBuffer == null || this.conversionBuffer.capacity() < copyCapacity) {
                this.conversionBuffer = ByteBuffer.allocateDirect(copyCapacity);
            }
        }
        if (this.textureIds == null) {
            this.textureIds = new int[3];
            for (int plane = 0; plane < 3; plane++) {
                this.textureIds[plane] = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
            }
        }
        for (int plane = 0; plane < 3; plane++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + plane);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[plane]);
            // When the stride equals the width, the source buffer is uploaded as it is; any other
            // stride goes through copyPlane into the packed buffer.
            if (strides[plane] == planeWidths[plane]) {
                planeBuffer = planes[plane];
            } else {
                YuvHelper.copyPlane(planes[plane], strides[plane], this.conversionBuffer, planeWidths[plane], planeWidths[plane], planeHeights[plane]);
                planeBuffer = this.conversionBuffer;
            }
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, planeWidths[plane], planeHeights[plane], 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planeBuffer);
        }
        // Returns the internal array itself, so after release or a later upload the caller's
        // reference may be null-backed or reused.
        return this.textureIds;
    }

    public int[] uploadFrame(VideoFrame.I420Buffer i420Buffer) {
        return upload(i420Buffer.getWidth(), i420Buffer.getHeight(), new int[]{i420Buffer.getStrideY(), i420Buffer.getStrideU(), i420Buffer.getStrideV()}, new ByteBuffer[]{i420Buffer.getDataY(), i420Buffer.getDataU(), i420Buffer.getDataV()});
    }

    public int[] getTextureIds() {
        return this.textureIds;
    }
}
